/*
 * Declares one XML-RPC client call that builds a PIN PDF from mailer, PIN and coordinate-text
 * settings plus an untyped context map. Remote failures surface as XmlRpcException.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IPDFMailerService {

    PDFMailerResultTO generatePinPdf(PDFMailerConfig pdfMailerConfig,
            PDFMailerPinConfig pinConfig,
            PDFMailerMessageCoordinateText[] coordinateText, Map contextProperties)
            throws XmlRpcException;
    
}

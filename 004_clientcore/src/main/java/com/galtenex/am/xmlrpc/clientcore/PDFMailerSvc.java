/*
 * Client stub for the remote PDF mailer. generatePinPdf converts its arguments to XML-RPC types
 * through ApiProxy and calls the remote method named after the module. It then converts the
 * returned Map into a PDFMailerResultTO.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A PDFMailer service.<br><br>
 *
 */
public class PDFMailerSvc implements IPDFMailerService
{
    private String module;
    private final ApiProxy proxy;

    /**
     * Constructs a PDFMailerSvc.
     */
	PDFMailerSvc(ApiProxy proxy, String module)
    {
        this.proxy = proxy;
        this.module = module;
    }
    
    public PDFMailerResultTO generatePinPdf(
    		PDFMailerConfig mailConfig,
    		PDFMailerPinConfig pinConfig,
    		PDFMailerMessageCoordinateText[] freeMessageList,
    		Map userAttrsMap) 
    		throws XmlRpcException
    {
        Object arg1 = ApiProxy.translateToXmlRpcType(mailConfig);
        Object arg2 = ApiProxy.translateToXmlRpcType(pinConfig);
        // userAttrsMap is passed as it is, without translation, as the fourth parameter.
        Object arg3 = ApiProxy.translateToXmlRpcType(freeMessageList);
        
        // With module pdfMailer, the remote method is pdfMailer.generatePinPdf, and a reply that
        // is not a Map fails the cast with ClassCastException.
        Map ret = (Map) proxy.execWithTimeout(
                module + ".generatePinPdf", 
                new Object[] {arg1, arg2, arg3, userAttrsMap});
        // The result class is looked up by name on first use and then cached in the static field.
        return (PDFMailerResultTO) ApiProxy.fromXmlRpcType(pdfMailerResultTOClass!=null?pdfMailerResultTOClass:(pdfMailerResultTOClass = loadClass("com.galtenex.am.xmlrpc.clientcore.PDFMailerResultTO")), null, ret);
    }
	
    // lazily resolved result class
    static Class pdfMailerResultTOClass;
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause, so a
     * failed lookup surfaces as an Error.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        } 
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}

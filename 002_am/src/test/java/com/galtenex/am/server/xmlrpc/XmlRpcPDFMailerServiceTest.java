/*
 * Exercises generatePinPdf, which places text entries at page coordinates on a PDF, optionally on
 * a template, and protects it with a configured or generated password. It returns the bytes in a
 * result map. The tests open the output with iText's PdfReader and text extractor to check the
 * text and the password. They also check that a failure comes back in the map as an exception name
 * and stack trace instead of being thrown.
 */
package com.galtenex.am.server.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * PIN documents of the XML-RPC PDFMailerService the clients' PDFMailerSvc calls.
 */
public class XmlRpcPDFMailerServiceTest {

    private final XmlRpcPDFMailerService service = new XmlRpcPDFMailerService();

    @Test
    public void pinTextOnAPdfProtectedByAGeneratedPassword() throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("systemGeneratedPDFPassword", Boolean.TRUE);
        Map<String, Object> result = service.generatePinPdf(config, new HashMap<String, Object>(),
                new Object[] { text(72, 720, "Dear Alice,"), text(72, 690, "Your PIN: 482913") }, new HashMap<String, Object>());

        // With systemGeneratedPDFPassword set, the password the service made is returned under
        // pdfPassword, and it opens the document as its user password.
        String password = (String) result.get("pdfPassword");
        PdfReader pdf = new PdfReader((byte[]) result.get("pdf"), password.getBytes("UTF-8"));
        // The line at y 720 lies above the one at 690, since PDF y grows upward, so it is
        // extracted first.
        assertEquals("Dear Alice,\nYour PIN: 482913", new PdfTextExtractor(pdf).getTextFromPage(1).trim());
        try {
            new PdfReader((byte[]) result.get("pdf"), "guess".getBytes("UTF-8"));
            fail("the PDF is password protected");
        } catch (IOException e) {
            assertEquals("Bad user password", e.getMessage());
        }
    }

    @Test
    public void pinTextOnTheTemplateAndAMessageWithoutCoordinates() throws Exception {
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, template);
        document.open();
        document.add(new Paragraph("Letterhead"));
        document.close();
        Map<String, Object> config = new HashMap<String, Object>();
        // The template is a one-page PDF built with iText; the PIN text is drawn onto that page,
        // so both texts come out of page 1.
        config.put("PDFTemplate", template.toByteArray());
        config.put("userPassword", "user-pw");
        Map<String, Object> result = service.generatePinPdf(config, new HashMap<String, Object>(),
                new Object[] { text(100, 500, "PIN 7731") }, new HashMap<String, Object>());
        PdfReader pdf = new PdfReader((byte[]) result.get("pdf"), "user-pw".getBytes("UTF-8"));
        assertEquals("Letterhead\nPIN 7731", new PdfTextExtractor(pdf).getTextFromPage(1).trim());

        Map<String, Object> text = new HashMap<String, Object>();
        text.put("message", "PIN 7731");
        // A text without coordinateX and coordinateY, given with an empty config, makes the
        // service fail inside print; the failure is returned, not thrown.
        result = service.generatePinPdf(new HashMap<String, Object>(), new HashMap<String, Object>(), new Object[] { text },
                new HashMap<String, Object>());
        assertNull(result.get("pdf"));
        assertEquals(NullPointerException.class.getName(), result.get("exception"));
        assertTrue(((String) result.get("stackTrace")).contains("XmlRpcPDFMailerService.print"));
    }

    /**
     * Builds one text entry; the coordinates are stored as boxed Integer values.
     */
    private static Map<String, Object> text(int x, int y, String message) {
        Map<String, Object> text = new HashMap<String, Object>();
        text.put("coordinateX", x);
        text.put("coordinateY", y);
        text.put("message", message);
        return text;
    }
}

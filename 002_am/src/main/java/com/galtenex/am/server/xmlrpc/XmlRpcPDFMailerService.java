/*
 * Returns a result map and never throws. generatePinPdf takes the user password, or makes a
 * 12-character one and returns it as pdfPassword. Unless skipPDF is set, print then writes the
 * messages on page one of the template, or on a new A4 page, and returns the bytes. A failure
 * fills the exception fields instead, and freeMemory is added in every case.
 */
package com.galtenex.am.server.xmlrpc;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * XML-RPC PDF mailer service (PDFMailerService) of the clients' PDFMailerSvc: builds a PIN
 * document, the messages written at their coordinates on the first page of the given PDF template
 * or of a blank A4 page, password protected as UCMPdfDocument protects the credential backups.
 * Failures are reported in the result's exception fields, as PDFMailerResultTO expects.
 */
public class XmlRpcPDFMailerService {

  private static final Logger logger = Logger.getLogger(XmlRpcPDFMailerService.class);

  /**
   * 57 characters, with no I, O, l, 0 or 1.
   */
  private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

  /**
   * One generator is shared by all calls.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public Map<String, Object> generatePinPdf(Map<String, Object> mailConfig, Map<String, Object> pinConfig,
      Object[] messages, Map<String, Object> contextProperties) {
    Map<String, Object> result = new HashMap<String, Object>();
    try {
      String password = (String) mailConfig.get("userPassword");
      // Only Boolean.TRUE turns this on, not the string "true"; the generated password replaces
      // userPassword.
      if (Boolean.TRUE.equals(mailConfig.get("systemGeneratedPDFPassword"))) {
        StringBuilder generated = new StringBuilder();
        for (int i = 0; i < 12; i++) {
          generated.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        password = generated.toString();
        result.put("pdfPassword", password);
      }
      // With skipPDF set, the result has no pdf entry, though a generated password is still
      // returned.
      if (!Boolean.TRUE.equals(mailConfig.get("skipPDF"))) {
        result.put("pdf", print(mailConfig, messages, password));
      }
    } catch (Throwable t) {
      logger.error("Failed to generate the PIN PDF", t);
      StringWriter trace = new StringWriter();
      t.printStackTrace(new PrintWriter(trace));
      result.put("exception", t.getClass().getName());
      // String.valueOf turns a null message into "null".
      result.put("exceptionMessage", String.valueOf(t.getMessage()));
      result.put("stackTrace", trace.toString());
    }
    result.put("freeMemory", String.valueOf(Runtime.getRuntime().freeMemory()));
    return result;
  }

  private byte[] print(Map<String, Object> mailConfig, Object[] messages, String password) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] template = (byte[]) mailConfig.get("PDFTemplate");
    // With no ownerPassword, the owner password is the user password; it is read only when
    // password is not null.
    String ownerPassword = mailConfig.get("ownerPassword") != null ? (String) mailConfig.get("ownerPassword") : password;
    Document document = null;
    PdfStamper stamper = null;
    PdfContentByte page;
    if (template != null) {
      stamper = new PdfStamper(new PdfReader(template), out);
      if (password != null) {
        // Readers may only print, and the file is encrypted with AES-128.
        stamper.setEncryption(password.getBytes("UTF-8"), ownerPassword.getBytes("UTF-8"), PdfWriter.ALLOW_PRINTING,
            PdfWriter.ENCRYPTION_AES_128);
      }
      // The over content of page 1 is drawn on top of the template's own content.
      page = stamper.getOverContent(1);
    } else {
      document = new Document(PageSize.A4);
      PdfWriter writer = PdfWriter.getInstance(document, out);
      if (password != null) {
        writer.setEncryption(password.getBytes("UTF-8"), ownerPassword.getBytes("UTF-8"), PdfWriter.ALLOW_PRINTING,
            PdfWriter.ENCRYPTION_AES_128);
      }
      // Encryption is set before open, because iText fixes the encryption when the document opens.
      document.open();
      page = writer.getDirectContent();
    }
    page.beginText();
    page.setFontAndSize(BaseFont.createFont(BaseFont.COURIER, BaseFont.WINANSI, false), 12);
    // Each message is a map with message, coordinateX and coordinateY; the coordinates are PDF
    // points measured from the lower-left corner.
    for (Object m : messages) {
      Map<?, ?> text = (Map<?, ?>) m;
      page.showTextAligned(Element.ALIGN_LEFT, (String) text.get("message"), ((Number) text.get("coordinateX")).floatValue(),
          ((Number) text.get("coordinateY")).floatValue(), 0);
    }
    page.endText();
    // Closing writes the finished PDF into out, so the bytes are read only after close.
    if (stamper != null) {
      stamper.close();
    } else {
      document.close();
    }
    return out.toByteArray();
  }
}

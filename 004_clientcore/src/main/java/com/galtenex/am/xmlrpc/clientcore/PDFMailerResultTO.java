/*
 * Carries the outcome of PDF generation: the PDF bytes, its password and the encrypted PIN. It
 * also holds the exception name, message and stack trace as strings for failure reporting, and the
 * free memory as a string.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * a result of generating PDFMailer pdf.
 */
public class PDFMailerResultTO extends DataTransferObject
{
    // getters/setters
    public String getException() { return getString("exception"); }
    public void setException(String exception){set("exception", exception);}

    public String getExceptionMessage() { return getString("exceptionMessage"); }
    public void setExceptionMessage(String exceptionMessage){set("exceptionMessage", exceptionMessage);}

    public String getStackTrace() { return getString("stackTrace"); }
    /**
     * The setter is spelled setstackTrace in lower case, but it writes the stackTrace key that
     * getStackTrace reads.
     */
    public void setstackTrace(String stackTrace){set("stackTrace", stackTrace);}
    
    public String getEncryptedPIN() {return getString("encryptedPIN");}
    public void setEncryptedPIN(String encryptedPIN) {set("encryptedPIN",encryptedPIN );}
    
    public String getFreeMemory() {return getString("freeMemory");}
    public void setFreeMemory(String v) {set("freeMemory",v );}

    public byte[] getPDF() {return getByteArray("pdf");}
    public void setPDF(byte[] pdf) {set("pdf", pdf);}
    
    public String getPdfPassword() {return getString("pdfPassword");}
    public void setPdfPassword(String v) {set("pdfPassword", v);}
}

/*
 * Holds PDF mailer settings as keyed entries: two boolean switches, the user and owner passwords
 * as strings, and the PDF template as a byte array.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * mailer configuration.
 */
public class PDFMailerConfig extends DataTransferObject
{
	public boolean getSystemGeneratedPDFPassword() { return getboolean("systemGeneratedPDFPassword"); }
	/**
	 * The setter name ends in Passwords, but it writes the same systemGeneratedPDFPassword key
	 * that the getter reads.
	 */
	public void setSystemGeneratedPDFPasswords(boolean v) { set("systemGeneratedPDFPassword", v); }

	public boolean getSkipPDF() { return getboolean("skipPDF"); }
	public void setSkipPDF(boolean v) { set("skipPDF", v); }

	public String getUserPassword() {return getString("userPassword");}
	public void setUserPassword(String userPassword) {set("userPassword", userPassword);}
    
	public String getOwnerPassword() {return getString("ownerPassword");}
	public void setOwnerPassword(String ownerPassword) { set("ownerPassword", ownerPassword);}

    public byte[] getPDFTemplate() {return getByteArray("PDFTemplate");}
    public void setPDFTemplate(byte[] template){ set("PDFTemplate", template);}
}

/*
 * Places one message string at an X/Y position for the PDF mailer, stored as keyed entries.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * pdf mailer message coordinate text.
 */
public class PDFMailerMessageCoordinateText extends DataTransferObject
{
	public int getCoordinateX() { return getint("coordinateX"); }
	public int getCoordinateY() { return getint("coordinateY");}
    public String getMessage(){return getString("message");}
    
    /**
     * Setters take a boxed Integer and return this for chaining, e.g. new
     * PDFMailerMessageCoordinateText().setCoordinateX(10).setCoordinateY(20).setMessage(text).
     */
    public PDFMailerMessageCoordinateText setCoordinateX( Integer v){ set("coordinateX", v); return this;}
    public PDFMailerMessageCoordinateText setCoordinateY(Integer v) {set("coordinateY", v); return this;}
    public PDFMailerMessageCoordinateText setMessage(String v) {set("message", v); return this;}
}

package com.galtenex.am.xmlrpc.clientcore;

/**
 * UAFResultTO base class
 */
public class UAFResultTO extends DataTransferObject {
    
    /**
     * Get status code
     * @return status code
     */
    public int getStatusCode() { return getint("statusCode"); }
    
    /**
     * Set status code
     * @param statusCode
     */
    public void setStatusCode(int statusCode) { set("statusCode", statusCode); }
    
    /**
     * Get status message
     * @return status message
     */
    public String getStatusMessage() { return getString("statusMessage"); }

    /**
     * Set status message
     * @param statusMessage
     */
    public void setStatusMessage(String statusMessage) { set("statusMessage", statusMessage); }
    
    /**
     * Get the FIDO request in JSON
     * @return the FIDO request in JSON
     */
    public String getFidoRequest() { return getString("fidoRequest"); }
    
    /**
     * Set the FIDO request in JSON
     * @param fidoRequest the FIDO request in JSON
     */
    public void setFidoRequest(String fidoRequest) { set("fidoRequest", fidoRequest); }
    
    /**
     * Get the FIDO response in JSON
     * @return the FIDO response in JSON
     */
    public String getFidoResponse() { return getString("fidoResponse"); }
    
    /**
     * Set the FIDO response in JSON
     * @param fidoResponse the FIDO response in JSON
     */
    public void setFidoResponse(String fidoResponse) { set("fidoResponse", fidoResponse); }
}

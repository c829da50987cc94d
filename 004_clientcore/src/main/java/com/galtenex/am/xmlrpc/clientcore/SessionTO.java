package com.galtenex.am.xmlrpc.clientcore;

/**
 * This is a holder to hold the session information of an authentication.
 */
public class SessionTO extends DataTransferObject {
    /**
     * The setter
     * @param value The session token
     */
    public void setSessionToken(String value) {
        set("sessionToken", value);
    }

    /**
     * The getter
     * @return The session token
     */
    public String getSessionToken() {
        return getString("sessionToken");
    }

    /**
     * The setter
     * @param value Whether or not it is authenticated.
     */
    public void setAuthenticated(boolean value) {
        set("authenticated", value);
    }

    /**
     * The getter
     * @return true or false
     */
    public boolean getAuthenticated() {
        // Read through the base class boolean getter; what an unset key yields depends on that
        // getter.
        return getboolean("authenticated");
    }

    /** For java bean tools like JSTL etc */
    public boolean isAuthenticated() {
        // Kept so bean tools that look for the "is" form see the same value as the getter.
        return getAuthenticated();
    }

    /**
     * The setter
     * @param value The id of the server
     */
    public void setServerId(String value) {
        set("serverId", value);
    }

    /**
     * The getter
     * @return The id of the server
     */
    public String getServerId() {
        return getString("serverId");
    }

    /**
     * The setter
     * @param value The uuid of the user
     */
    public void setUserUUID(String value) {
        set("userUUID", value);
    }

    /**
     * The getter
     * @return The uuid of the user
     */
    public String getUserUUID() {
        return getString("userUUID");
    }

    /**
     * The setter method
     * @param value The IID of this entry
     */
    public void setIid(String value) {
        set("iid", value);
    }

    /**
     * The getter method
     * @return the IID of this entry
     */
    public String getIid() {
        return getString("iid");
    }

    /**
     * Returns the uuid of the impersonator user if there is one. The
     * impersonator user occurs only when this session is used to authenticate
     * one user as some other user.
     * @return The uuid of the impersonator user; null if there is none.
     */
    public String getImpersonatorUUID() {
        // There is no setter for this key; it is only filled from data set through the base class.
        return getString("impersonatorUUID");
    }
}

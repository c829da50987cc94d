package com.galtenex.am.dto.bean;

/**
 * Instance of this class represents the current application.
 */
public class CurrentESSOApplicationTO extends ESSOResourceTO {

    private static final long serialVersionUID = 1L;

    private static final CurrentESSOApplicationTO instance = new CurrentESSOApplicationTO();
    /**
     * The short UUID is returned by every identity getter, so the id, UUID and name of this
     * placeholder are all the same value.
     */
    private static final String CURRENT_APP_UUID = "@A";

    /**
     * Get the singleton instance of this type.
     *
     * @return the singleton instance
     */
    public static CurrentESSOApplicationTO getInstance() {
        return instance;
    }

    /**
     * Test whether input UUID is CURRENT_APP_UUID
     * 
     * @param uuid
     * @return whether input UUID is a Current Application UUID.
     */
    public static boolean isCurrentAppUUID(String uuid) {
        // Throws NullPointerException for a null uuid; both the current and the old form match.
        return uuid.equals(CURRENT_APP_UUID) || uuid.equals(CURRENT_APP_UUID_OLD);
    }

    @Override
    public String getUUID() {
        return CURRENT_APP_UUID;
    }

    @Override
    public String getId() {
        return CURRENT_APP_UUID;
    }

    @Override
    public String getName() {
        return CURRENT_APP_UUID;
    }

    /***
     * Old form of the current application UUID, still accepted by isCurrentAppUUID.
     */
    private static final String CURRENT_APP_UUID_OLD = "__CURRENT_APP__";
}

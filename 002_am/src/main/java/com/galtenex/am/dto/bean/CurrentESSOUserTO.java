package com.galtenex.am.dto.bean;

/**
 * Instance of this class represents the current user.
 */
public class CurrentESSOUserTO extends PrincipalTO {

    private static final long serialVersionUID = 1L;

    private static final CurrentESSOUserTO instance = new CurrentESSOUserTO();

    /**
     * The short UUID is returned as the id, UUID and name of this placeholder.
     */
    private static final String CURRENT_USER_UUID = "@U";

    public CurrentESSOUserTO() {
        super();
    }

    /**
     * Get the singleton instance of this type.
     *
     * @return the singleton instance
     */
    public static CurrentESSOUserTO getInstance() {
        return instance;
    }

    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        // Reports the object class as User.
        return EnumConstant.ObjectClass.User;
    }


    /**
     * Test whether input UUID is CURRENT_USER_UUID
     * 
     * @param uuid
     * @return whether input UUID is a Current User UUID.
     */
    public static boolean isCurrentUserUUID(String uuid) {
        // Throws NullPointerException for a null uuid; both the current and the old form match.
        return uuid.equals(CURRENT_USER_UUID) || uuid.equals(CURRENT_USER_UUID_OLD);
    }

    @Override
    public String getUUID() {
        return CURRENT_USER_UUID;
    }

    @Override
    public String getId() {
        return CURRENT_USER_UUID;
    }

    @Override
    public String getName() {
        return CURRENT_USER_UUID;
    }

    /***
     * Old form of the current user UUID, still accepted by isCurrentUserUUID.
     */
    private static final String CURRENT_USER_UUID_OLD = "__CURRENT_USER__";
}

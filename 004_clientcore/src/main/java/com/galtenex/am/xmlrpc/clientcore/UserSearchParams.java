package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
* Data Transfer Object used for searching users.
*
*/
public class UserSearchParams extends BaseObjectSearchParams
{
    /**
     * The map is stored under "attributes_eq", for attributes the search must match.
     */
    public void setAttributes_eq(Map value) {
        set("attributes_eq", value);
    }

    public Map getAttributes_eq() {
        return getMap("attributes_eq");
    }
}

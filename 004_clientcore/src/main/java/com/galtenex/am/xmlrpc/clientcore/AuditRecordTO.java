package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * Transfer Object for Audit Record Details.
 * 
 */
public class AuditRecordTO extends AuditSimpleRecordTO {    
    /**
     * Set the 'attributes' value
     * @param value Map 
     */
    public void setAttributes(Map value) {
        set("attributes", value);
    }

    /**
     * Get the 'attributes' value
     * @return Map
     */
    public Map getAttributes() {
        // The attributes map holds the extra fields of the detailed audit record.
        return getMap("attributes");
    }
    
    
}

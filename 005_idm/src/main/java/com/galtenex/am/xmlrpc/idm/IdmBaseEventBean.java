/*
 * Read-only view of an event map: source, session, notification recipients, error state, priority,
 * title and type, with no setters. convertIdmBaseEventBean copies the map into the idmcore class
 * of the same name.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdmBaseEventBean extends AbstractMapTO {
    // Wrapper presenting the entries of the underlying map as properties

    public String getEventSourceId() { return $m.getString("eventSourceId"); } // getEventSourceId()
    public String getIdmSessionUuid() { return $m.getString("idmSessionUuid"); } // getIdmSessionUuid()
    public String[]getEmailNotificationRecipients() { return $m.getStrings("emailNotificationRecipients"); } // getEmailNotificationRecipients()
    /**
     * Reads only the error key; errorMessage is read separately, and nothing in this class ties
     * the two together.
     */
    public boolean isError() { return $m.getboolean("error"); } // isError()
    public String getErrorMessage() { return $m.getString("errorMessage"); } // getErrorMessage()
    /**
     * Reads priority as an int through getint.
     */
    public int getPriority() { return $m.getint("priority"); } // getPriority()
    public String getTitle() { return $m.getString("title"); } //  getTitle()
    public String getEventType() { return $m.getString("eventType"); } // getEventType()

    
    public com.galtenex.am.xmlrpc.idmcore.IdmBaseEventBean convertIdmBaseEventBean() {
        com.galtenex.am.xmlrpc.idmcore.IdmBaseEventBean b = new com.galtenex.am.xmlrpc.idmcore.IdmBaseEventBean();
        b.setFrom($m.toMap());
        return b;
    } // convertIdmBaseEventBean()
    
    
} // class IdmBaseEventBean

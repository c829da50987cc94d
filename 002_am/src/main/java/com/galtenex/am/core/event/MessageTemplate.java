/*
 * Holds a message template as a BaseObject whose recipients, sender, subject and body live as
 * attributes under the keys to, cc, bcc, from, subject and body. Every setter writes its attribute
 * and returns the same instance, so calls can be chained, and each getter reads the attribute
 * back. validate requires a name and an id, and edit passes the object to the update service using
 * the session of the J2seServerContext singleton.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class MessageTemplate extends BaseObject implements IEditableMessageTemplate {
    
    private static final long serialVersionUID = 1L;
    
    @Override
    public EnumConstant.ObjectClass getObjectClass() {
        return EnumConstant.ObjectClass.MessageTemplate;
    }

    /**
     * Recipient lists are stored as multi-valued string attributes, while sender, subject and body
     * are single string values.
     */
    @Override
    public String[] getRecipientsTo() {
        return getAttributeStringMultiValues("to");
    }
    
    @Override
    public IEditableMessageTemplate setRecipientsTo(String[] to) {
        setAttribute("to", to);
        return this;
    }

    @Override
    public String[] getRecipientsCc() {
        return getAttributeStringMultiValues("cc");
    }
    
    @Override
    public IEditableMessageTemplate setRecipientsCc(String[] cc) {
        setAttribute("cc", cc);
        return this;
    }

    @Override
    public String[] getRecipientsBcc() {
        return getAttributeStringMultiValues("bcc");
    }
    
    @Override
    public IEditableMessageTemplate setRecipientsBcc(String[] bcc) {
        setAttribute("bcc", bcc);
        return this;
    }
    
    /**
     * Blank counts as missing: a name of only spaces such as "  " trims to "" and throws
     * DataValidationException naming the object class. Name is checked before id, so when both are
     * missing only the name error is raised.
     */
    @Override
    public void validate() {
        String name = getName();
        if (name == null || name.trim().equals(""))
            throw new DataValidationException("Name of " + getObjectClass() + " object cannot be empty/null");
        
        String id = getId();
        if (id == null || id.trim().equals(""))
            throw new DataValidationException("Id of " + getObjectClass() + " object cannot be empty/null");
    }
    
    /**
     * The sender is kept under the attribute key from, not sender.
     */
    @Override
    public String getSender() {
        return getAttributeStringValue("from");
    }

    @Override
    public IEditableMessageTemplate setSender(String sender) {
        setAttribute("from", sender);
        return this;
    }

    
    @Override
    public String getSubject() {
        return getAttributeStringValue("subject");
    }

    @Override
    public IEditableMessageTemplate setSubject(String subject) {
        setAttribute("subject", subject);
        return this;
    }

    @Override
    public String getBody() {
        return getAttributeStringValue("body");
    }
    
    @Override
    public IEditableMessageTemplate setBody(String body) {
        setAttribute("body", body);
        return this;
    }
    
    /**
     * Both definition accessors return the same ATTRIBUTE_DEFINITIONS_MAP and
     * ATTRIBUTE_DEFINITIONS fields on every call rather than building anything per call.
     */
    @Override
    public Map<String,IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }
    
    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    
	/**
	 * Passes null as the third argument to the update service's edit and casts what comes back, so
	 * a result that is not an IEditableMessageTemplate raises ClassCastException.
	 */
	public IEditableMessageTemplate edit() {
    	final BaseServerContext cx = J2seServerContext.getInstance();
    	return (IEditableMessageTemplate) getUpdateService().edit(cx.getServerSession(), this, null);
	}
    
}

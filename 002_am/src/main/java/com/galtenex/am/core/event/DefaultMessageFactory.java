/*
 * Builds outgoing messages from a message template by rendering its sender, recipients, subject
 * and body with an Apache Velocity engine. initialize must run first: it checks the template type,
 * loads the complete template if needed and starts the engine, and every later call shares those
 * fields. createNewMessage and resolveRecipientsOnly both build a context through
 * prepareVelocityContext from the message context, event, actor user, target user and pin mailer.
 * Each attaches a reference insertion tracker and sends address strings through evaluateArray and
 * evaluate, which drop any address whose references the tracker reported. Subject and body go
 * through evaluateRaw without that check, and validate separately requires non-blank To recipients
 * on a modified template.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.core.pinmailer.PinMailer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.VelocityReferenceInsertionTracker;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.context.Context;
import org.apache.velocity.tools.generic.DateTool;

/**
 * Default message factory, based on Apache Velocity.
 * 
 */
public class DefaultMessageFactory implements
		IMessageFactory, IModuleFeature.IValidator<IMessageTemplate> {

    /**
     * Shared by all instances; used for debug and trace output of engine start-up, evaluation
     * input and result, and unresolved references.
     */
    private static final Logger log = Logger.getLogger(DefaultMessageFactory.class);
    
    protected IServerContext serverContext;
    /**
     * Set by initialize and possibly replaced there by the complete template; every message built
     * afterwards reads sender, recipients, subject and body from this instance.
     */
    protected IMessageTemplate template;
    
	/**
	 * Created and initialized in initialize; evaluateRaw dereferences it, so evaluating before
	 * initialize ends in a NullPointerException.
	 */
	private VelocityEngine ve;
    
	/**
	 * Initialize default message factory.
	 * 
	 * @param context
	 * @param baseObjectTemplate
	 * @throws IllegalArgumentException
	 */
	public void initialize(IServerContext context,
			IBaseObject baseObjectTemplate) {
        // instanceof is false for null, so a null template is rejected here as well.
        if (!(baseObjectTemplate instanceof IMessageTemplate)) {
            throw new IllegalArgumentException("baseObject must be an instance of "
            		+ IMessageTemplate.class.getName() + ", baseObject="+baseObjectTemplate);
        }
        this.serverContext = context;
        this.template = (IMessageTemplate) baseObjectTemplate;
        // An incomplete template is replaced by the object the query service completes under the
        // server session.
        if (!this.template.isComplete()) {
            this.template = (IMessageTemplate) serverContext.getQueryService().getCompleteObject(
            		serverContext.getServerSession(), this.template, null, null);
        }
        
        // initialize velocity engine
        this.ve = new VelocityEngine();
        try {
            if (log.isDebugEnabled()) {
                log.debug("Initialize velocity engine");
            }
            // Started with default settings; any failure is rethrown as an unchecked
            // SystemException.JavaRuntimeException, so initialize either completes or throws.
            ve.init();
        } 
        catch (Exception ex) {
            throw new SystemException.JavaRuntimeException("Exception while initializing velocity engine", ex);
        }
	}
	 
	/**
	 * @param pinMailer
	 * @param ctx
	 */
	protected VelocityContext prepareVelocityContextForPinMailer(IPinMailer pinMailer, VelocityContext ctx) {
		// put transient attributes available for pin mailer (e.g. new password)
        for(Map.Entry<String, Object> i: pinMailer.getTransientVars().entrySet()) {
        	// Transient variables go in first, so a transient variable named pinmailerObj or
        	// pinmailer is overwritten by the two puts below.
        	ctx.put(i.getKey(), i.getValue());
        }
        
        // pin mailer context
        ctx.put("pinmailerObj", pinMailer);
        // The cast requires the PinMailer class itself; any other IPinMailer implementation throws
        // ClassCastException here.
        ctx.put("pinmailer", ((PinMailer)pinMailer).toMap());
        return ctx;
	}
    
	/**
	 * Create new velocity context
	 * 
	 * @return
	 */
	protected VelocityContext prepareVelocityContext(IMessageContext context) {
		
        // A fresh context on each call, so values from one message never leak into the next.
        VelocityContext ctx = new VelocityContext();
        
        // context attributes exposed as transient key-value
        for(Map.Entry<String, Object> i: context.getFieldsAsMap().entrySet()) {
        	// Message context fields are put first, so any later key with the same name, such as
        	// otp, user or currentDate, overwrites them.
        	ctx.put(i.getKey(), i.getValue());
        }
        
        // Stays null unless an event is present; it only gets a value from the event's actor
        // session further down.
        ISession session = null;
        
        // event context
        IEvent event = context.getEvent();
        
        // using date tool from velocity-tools
        ctx.put("dateTool", new DateTool());
        
		// event related context
		if (event!=null) {
		    Password otp = event.getFieldAsPassword("otp");
		    // Templates receive the clear text of the one-time password, or null when the event
		    // has none.
		    ctx.put("otp", otp!=null ? otp.getClearValue() : null);
		    
		    ctx.put("pac", event.getFieldAsString("pac"));
		    ctx.put("timeout", event.getFieldAsString("timeout"));
		    ctx.put("issuetime", event.getFieldAsString("issuetime"));
		    ctx.put("issuedate", event.getFieldAsString("issuedate"));
		    
		    String isssueTimeMillis = event.getFieldAsString("issueTimeMilis");
			// The field must hold epoch milliseconds: "0" gives the epoch itself, "60000" one
			// minute later; a non-numeric value makes Long.parseLong throw NumberFormatException
			// out of this method.
			ctx.put("issueDateObj", isssueTimeMillis!=null ? new Date(Long.parseLong(isssueTimeMillis)) : null);
		    
			String expiredTimeMillis = event.getFieldAsString("expiredTimeMilis");
			ctx.put("expiredDateObj", expiredTimeMillis!=null ? new Date(Long.parseLong(expiredTimeMillis)) : null);
			
		    ctx.put("eventCategory", event.getCategory());
			ctx.put("eventType", event.getType());
			ctx.put("eventTime", event.getReportedTime());
			ctx.put("eventResult", event.getResult());
			ctx.put("serverId", event.getServerId());
			ctx.put("event", event.getFieldsAsProperties());
			
			ctx.put("eventMsg", event.getMessage());
			ctx.put("eventResultCode", event.getResultCode());
			ctx.put("eventExtCode", event.getExtendedResultCode());
			
			ctx.put("eventObj", event);
		    ctx.put("actor", event.getActorUUID());
		    ctx.put("actorId", event.getActorId());
		    ctx.put("actorClass", event.getActorClass());
		    
		    ctx.put("target", event.getTargetUUID());
		    ctx.put("targetId", event.getTargetId());
		    ctx.put("targetClass", event.getTargetClass());
		    
		    // The target user is looked up only when the target class is User and a UUID is set;
		    // otherwise no targetUser keys exist in the context.
		    if (event.getTargetUUID()!=null && 
		    	event.getTargetClass()!=null && 
		    	event.getTargetClass().equals(EnumConstant.ObjectClass.User)) {
		    
		    	IUser targetUser = (IUser)serverContext.getQueryService().findObjectByUUID(
		    			session, event.getTargetUUID(), null);
		    	if (targetUser!=null) {
		    		if (!targetUser.isComplete()) {
				    	targetUser = serverContext.getQueryService().getCompleteUser(
				    			serverContext.getServerSession(), 
				    			targetUser, null, null);
		    		}
				    
				    Map<String, Object> targetUserAttr = new HashMap<String, Object>();
				    for(String i:targetUser.getAttributeNames()) {
				    	// Encrypted attributes are left out, so templates can read only
				    	// non-encrypted attribute values (with defaults applied).
				    	if (!targetUser.isAttributeEncrypted(i)) {
				    		targetUserAttr.put(i, targetUser.getAttributeValueWithDefault(i));
				    	}
				    }
					ctx.put("targetUserName", targetUser.getName());
				    ctx.put("targetUserDN", targetUser.getDN());
				    ctx.put("targetUserMobile", targetUser.getMobilePhoneNumber());
				    ctx.put("targetUserEmail", targetUser.getEmailAddress());
				    ctx.put("targetUserAttr", targetUserAttr);
		    	} // ends targetUser
		    }
		    // ends targetUUID
		    
		    // actor session maybe available from the event
		    session = event.getActorSession();
		}
	    // ends null-check event
		
        IUser user = session!=null ? session.getUser() : null;
        
	    // check on real user id
	    if (user!=null && !user.isInteractive() && 
	    	event!=null && 
	    	event.getRealActorId()!=null && 
			event.getRealActorUserStore()!=null) {
	    	// For a non-interactive session user, when the event names a real actor id and user
	    	// store, the user is replaced by a lookup of that id; the store is only null-checked,
	    	// not passed to the lookup, and a failed lookup leaves user null so no user keys are
	    	// set.
	    	Map params = new HashMap();
	    	IBaseObject userObj = serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), 
				event.getRealActorId(), 
				EnumConstant.ObjectClass.User, 
				params);
	    	user = userObj!=null ? (IUser)userObj : null;
	    }
	    // ends reference user
	    
	    if (user!=null) {
	    	
        	// Completed before reading attributes so getAttributeNames covers the full attribute
        	// set.
        	if (!user.isComplete()) {
            	user = serverContext.getQueryService().getCompleteUser(
            		serverContext.getServerSession(), user, null, null);
        	}

        	Map<String, Object> userAttr = new HashMap<String, Object>();
		    for(String i:user.getAttributeNames()) {
		    	// Same rule as for the target user: encrypted attributes never reach the template.
		    	if (!user.isAttributeEncrypted(i)) {
		    		userAttr.put(i, user.getAttributeValueWithDefault(i));
		    	}
		    }
		    ctx.put("user", user.getUUID());
		    ctx.put("userId", user.getId());
		    ctx.put("userName", user.getName());
		    ctx.put("userDN", user.getDN());
		    ctx.put("userMobile", user.getMobilePhoneNumber());
		    ctx.put("userEmail", user.getEmailAddress());
		    ctx.put("userAttr", userAttr);
	    }
	    
	    // if pinmailer available from message context
	    IPinMailer pinMailer = context.getPinMailer();
	    if (pinMailer!=null) {
	    	// Pin mailer values are added after the event and user keys, so a pin mailer variable
	    	// named like one of them takes its place.
	    	prepareVelocityContextForPinMailer(pinMailer, ctx);
	    }
	    
        // Put last, so these two keys always hold the current time and the message context,
        // whatever earlier maps contained.
        ctx.put("currentDate", new Date());
		ctx.put("context", context);
		
		// return ctx
		return ctx;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.event.IMessageFactory#resolveRecipientsOnly(com.galtenex.am.core.event.IMessageContext)
	 */
	public IMessage resolveRecipientsOnly(IMessageContext context) {

		// Only recipients are set on the returned message; sender, subject and body stay as the
		// new Message leaves them.
		IMessage msg = new Message();
		String[] mRecepientsTo = template.getRecipientsTo();
        String[] mRecepientsCc = template.getRecipientsCc();
        String[] mRecepientsBcc = template.getRecipientsBcc();
        
		VelocityContext ctx = prepareVelocityContext(context);

		// nul tracker for recipients, so we only know if specified recipient is just a static string or not
        VelocityReferenceInsertionTracker nullTracker = new VelocityReferenceInsertionTracker(null);
        // A new cartridge per context ties the tracker only to evaluations done with this context.
        ctx.attachEventCartridge(new EventCartridge());
        ctx.getEventCartridge().addEventHandler(nullTracker);

		// evaluate recipients            
		mRecepientsTo = evaluateArray(ctx, nullTracker, mRecepientsTo);
        // A recipient list that is null in the template stays null; otherwise blank and unresolved
        // entries are dropped.
        mRecepientsCc = evaluateArray(ctx, nullTracker, mRecepientsCc);
        mRecepientsBcc = evaluateArray(ctx, nullTracker, mRecepientsBcc);
    
        msg.setRecepientsTo(mRecepientsTo);
        msg.setRecepientsCc(mRecepientsCc);
        msg.setRecepientsBcc(mRecepientsBcc);
        
        return msg;
	}

	/* (non-Javadoc)
	 * @see com.galtenex.am.core.event.IMessageFactory#createNewMessage(com.galtenex.am.core.event.IMessageContext)
	 */
	public IMessage createNewMessage(IMessageContext context) {
        
        IMessage msg = new Message();
        String mSender = template.getSender();
        String[] mRecepientsTo = template.getRecipientsTo();
        String[] mRecepientsCc = template.getRecipientsCc();
        String[] mRecepientsBcc = template.getRecipientsBcc();
        String mSubject = template.getSubject();
        String mBody = template.getBody();
        
		VelocityContext ctx = prepareVelocityContext(context);

		// nul tracker for recipients, so we only know if specified recipient is just a static string or not
        VelocityReferenceInsertionTracker nullTracker = new VelocityReferenceInsertionTracker(null);
        // Same tracker setup as resolveRecipientsOnly; the tracker stays attached while body and
        // subject render, but evaluate clears it before each address.
        ctx.attachEventCartridge(new EventCartridge());
        ctx.getEventCartridge().addEventHandler(nullTracker);
        
		// evaluate sender
		mSender = evaluate(ctx, nullTracker, mSender);
		// evaluate recipients            
        mRecepientsTo = evaluateArray(ctx, nullTracker, mRecepientsTo);
        mRecepientsCc = evaluateArray(ctx, nullTracker, mRecepientsCc);
        mRecepientsBcc = evaluateArray(ctx, nullTracker, mRecepientsBcc);
   		//evaluate body and subject
   		mBody = evaluateRaw(ctx, mBody);
   		// Subject and body skip the tracker check: unresolved references do not drop them, and a
   		// null template value becomes "".
   		mSubject = evaluateRaw(ctx, mSubject);
    
   		// The sender may be null here when it was blank or any reference in it was reported by the
   		// tracker.
   		msg.setSender(mSender);
        msg.setRecepientsTo(mRecepientsTo);
        msg.setRecepientsCc(mRecepientsCc);
        msg.setRecepientsBcc(mRecepientsBcc);
        msg.setSubject(mSubject);
        msg.setBody(mBody);
        
        return msg;
	}

	/**
	 * @param ctx
	 * @param nullTracker
	 * @param inputs
	 * @return
	 */
	protected String[] evaluateArray(Context ctx,
			VelocityReferenceInsertionTracker nullTracker, String[] inputs) {
		if (inputs!=null) {
			List<String> evaluated = new ArrayList<String>(inputs.length);
			for(String i:inputs) {
				if (!TypeUtil.stringEmpty(i,true)) {
					String value = evaluate(ctx, nullTracker, i);
					if (value!=null) {
						evaluated.add(value);
					}
				}
			}
			return evaluated.toArray(new String[evaluated.size()]);
		}
		return null;
	}

	/**
	 * @param ctx
	 * @param nullTracker
	 * @param input
	 * @return
	 */
	protected String evaluate(Context ctx, VelocityReferenceInsertionTracker nullTracker, String input) {
		String evaluated = null;
		if (!TypeUtil.stringEmpty(input, true)) {
			// The tracker is shared by the sender, every recipient and the body, so clearing it
			// first keeps an earlier failure from nulling every later address.
			nullTracker.clear();
				
			// Only the input is trimmed; the rendered result is returned as the engine writes it.
			String value = evaluateRaw(ctx, input.trim());
			// Any reference the tracker recorded during this render makes the whole value null,
			// even if the rest rendered.
			if (!nullTracker.getReferences().isEmpty()) {
				log.debug("Failed to resolve the following references: "+nullTracker.getReferences());
			}
			else {
				evaluated = value;					
			}
		}
		return evaluated;
	}

	/**
	 * @param ctx
	 * @param inString
	 */
	protected String evaluateRaw(Context ctx, String inString) {
        if (log.isTraceEnabled()) {
        	log.trace("Evaluating velocity context in string: "+inString);
        }
		// The trace log above runs before this check, so it can print a null input.
		if (inString == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        try {
            // The class name is passed as the log tag Velocity uses when reporting template
            // errors.
            ve.evaluate(ctx, sw, this.getClass().getName(), inString);
        } 
        catch (Exception ex) {
            // Every engine failure surfaces as an unchecked exception, which aborts the whole
            // message build.
            throw new SystemException.JavaRuntimeException("Exception while evaluating velocity context, msg="+ex.getMessage(), ex);
        } finally {
            sw.flush();
            try {
            	sw.close();
            } catch (IOException ex) {
            	log.warn("Exception when closing StringWriter, msg="+ex.getMessage(), ex);
            }
        }
             
        // The writer's content is still read after close; closing a StringWriter does not discard
        // its buffer.
        String result = sw.toString();
        if (log.isTraceEnabled()) {
        	log.trace("Done evaluation, result: "+result);
        }
        return result;
	}	

    
    /* (non-Javadoc)
     * @see com.galtenex.am.core.IModuleFeature.IValidator#validate(com.galtenex.am.server.IServerContext, com.galtenex.am.core.IBaseObject, java.util.Map)
     */
    public void validate(IServerContext serverContext, IMessageTemplate modifiedBaseObject, Map<String, String> params) {
        // Only the To list is checked: it must be non-null, non-empty and hold no blank entry; Cc
        // and Bcc are not validated.
        String[] to = modifiedBaseObject.getRecipientsTo();
        if (to==null || to.length==0) {
            throw new DataValidationException("At least one recipient (To) must be specified and not empty");
        }
        for(String i:to) {
            if (TypeUtil.stringEmpty(i,true)) {
                throw new DataValidationException("Empty recipient is not allowed");
            }
        }
    }
	
}
// ends default message factory

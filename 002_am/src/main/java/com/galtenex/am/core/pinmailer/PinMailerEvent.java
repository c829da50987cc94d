/*
 * Wraps an Event of the PinMailer category and stores a pin mailer's status, content, delivery and
 * workflow details in its named fields. The constructor creates the event with the session as its
 * only session entry, then copies the pin mailer's data and the action. Setters write through
 * setEventField and return this for chaining. setException records result codes and the
 * exception's short class name, and getEvent hands out the wrapped event.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.util.ClassUtil;

import java.util.Arrays;

/**
 * This class wraps an AM event carrying pin mailer info.
 */
public class PinMailerEvent {
    /**
     * Keys under which values are stored in the event through setField.
     */
    public static final String FIELD_action          = "action";
    public static final String FIELD_oldStatus       = "oldStatus";
    public static final String FIELD_status          = "status";
    public static final String FIELD_isEnded         = "isEnded";
    public static final String FIELD_moduleId        = "moduleId";
    public static final String FIELD_workflowType    = "workflowType";
    public static final String FIELD_contentUUID     = "contentUUID";
    public static final String FIELD_contentType     = "contentType";
    public static final String FIELD_entryUId        = "entryUId";

    public static final String FIELD_comment         = "comment";

    public static final String FIELD_contentSummary  = "contentSummary";
    public static final String FIELD_deliverySummary = "deliverySummary";

    private Event              event;

    /**
     * The pin mailer must be non-null, since setPinMailerInformation reads its id and fields right
     * away.
     */
    public PinMailerEvent(ISession session, EventTypeTO eventType, PinMailer pinMailer, String action, String message) {
        event = new Event(null, EventCategoryTO.PinMailer, eventType, message, pinMailer, null, Arrays
                .asList(session));
        setPinMailerInformation(pinMailer);
        setAction(action);
    }

    /**
     * Sets target and target id and copies nine pin mailer values; calling it again overwrites
     * them with the pin mailer's current state. The old status isn't copied here and must be set
     * through setOldStatus.
     */
    PinMailerEvent setPinMailerInformation(PinMailer pinMailer) {
        event.setTarget(pinMailer);
        event.setTargetId(pinMailer.getId());

        setContentSummary(pinMailer.getContentSummary());
        setContentType(pinMailer.getContentType());
        setContentUUID(pinMailer.getContentUUID());
        setDeliverySummary(pinMailer.getDeliverySummary());
        setEnded(pinMailer.isEnded());
        setEntryUId(pinMailer.getEntryUId());
        setModuleId(pinMailer.getModuleId());
        setStatus(pinMailer.getStatus());
        setWorkflowType(pinMailer.getWorkflowType());

        return this;
    }

    PinMailerEvent setAction(String action) {
        return setEventField(FIELD_action, action);
    }

    PinMailerEvent setComment(String comment) {
        return setEventField(FIELD_comment, comment);
    }

    private PinMailerEvent setContentType(String contentType) {
        return setEventField(FIELD_contentType, contentType);
    }

    private PinMailerEvent setContentUUID(String contentUUID) {
        return setEventField(FIELD_contentUUID, contentUUID);
    }

    private PinMailerEvent setContentSummary(String contentSummary) {
        return setEventField(FIELD_contentSummary, contentSummary);
    }

    private PinMailerEvent setDeliverySummary(String deliverySummary) {
        return setEventField(FIELD_deliverySummary, deliverySummary);
    }

    private PinMailerEvent setEntryUId(String entryUId) {
        return setEventField(FIELD_entryUId, entryUId);
    }

    /**
     * The boolean is stored boxed in the event's field map.
     */
    private PinMailerEvent setEnded(boolean isEnded) {
        return setEventField(FIELD_isEnded, isEnded);
    }

    private PinMailerEvent setModuleId(String moduleId) {
        return setEventField(FIELD_moduleId, moduleId);
    }

    PinMailerEvent setOldStatus(String oldStatus) {
        return setEventField(FIELD_oldStatus, oldStatus);
    }

    private PinMailerEvent setStatus(String status) {
        return setEventField(FIELD_status, status);
    }

    private PinMailerEvent setWorkflowType(String workflowType) {
        return setEventField(FIELD_workflowType, workflowType);
    }

    /**
     * Every named field write goes through here, so a subclass can change how fields are stored.
     */
    protected PinMailerEvent setEventField(String fieldName, Object fieldValue) {
        event.setField(fieldName, fieldValue);
        return this;
    }

    PinMailerEvent setResult(EventResult result) {
        event.setResult(result);
        return this;
    }

    PinMailerEvent setMessage(String message) {
        event.setMessage(message);
        return this;
    }

    /**
     * Result and extended codes are set only for the two base exception types, e.g. a code of 12
     * becomes "12"; other throwables set just the class name, and null clears all three values.
     */
    PinMailerEvent setException(Throwable t) {
        String resultCode = null;
        String extCode = null;
        String exceptionClass = null;
        if (t != null) {
            if (t instanceof BaseException) {
                resultCode = String.valueOf(((BaseException) t).getCode());
                extCode = String.valueOf(((BaseException) t).getExtendedCode());
            } else if (t instanceof BaseRuntimeException) {
                resultCode = String.valueOf(((BaseRuntimeException) t).getCode());
                extCode = String.valueOf(((BaseRuntimeException) t).getExtendedCode());
            }
            exceptionClass = ClassUtil.getClassShortName(t.getClass());
        }
        event.setResultCode(resultCode);
        event.setExtendedResultCode(extCode);
        event.setField("exceptionClass", exceptionClass);

        return this;
    }

    /**
     * Returns the wrapped event itself, so later setter calls stay visible to whoever holds it.
     */
    public IEvent getEvent() {
        return event;
    }
}

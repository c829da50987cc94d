/*
 * Read-only view of a pin mailer workflow object. It exposes references to its module, content,
 * template and delivery channel, a set of numbered typed fields, attribute lookups by name with
 * typed conversions, transient variables, state checks, and conversion to a PinMailerTO transfer
 * object.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.core.event.IMessage;
import com.galtenex.am.dto.bean.PinMailerTO;

import java.util.Date;
import java.util.Map;

public interface IPinMailer extends IWorkflowObject, IHasTO {

    String getModuleId();

    String getContentUUID();

    String getContentSummary();

    String getTemplateUUID();

    String getDeliveryChannelUUID();

    String getDeliverySummary();

    boolean isEnded();

    String getAttr1Char16();

    String getAttr2Char16();

    String getAttr3Char32();

    String getAttr4Char32();

    String getAttr5Char64();

    String getAttr6Char64();

    String getAttr7Char128();

    String getAttr8Char256();

    Boolean getFlag1();

    Boolean getFlag2();

    Long getNumber1();

    Long getNumber2();

    Date getTime1();

    Date getTime2();

    /**
     * Primitive counterparts of getFlag1 and getFlag2, which return a nullable Boolean.
     */
    boolean isFlagged1();

    boolean isFlagged2();

    /**
     * Typed readers of a named attribute; getAttributeValue returns it untyped.
     */
    String[] getAttributeValueAsMultiString(String attribute);

    String getAttributeValueAsString(String attribute);

    int getAttributeValueAsInteger(String attribute);

    long getAttributeValueAsLong(String attribute);

    boolean getAttributeValueAsBoolean(String attribute);

    Date getAttributeValueAsDate(String attribute);

    Object getAttributeValue(String attribute);

    Map<String, Object> getTransientVars();

    boolean isEditable();

    boolean isComplete();

    boolean isNew();

    PinMailerTO toPinMailerTO();

    IMessage getResolvedMessage();
}

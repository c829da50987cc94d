/*
 * Writable counterpart of IPinMailer, with setters for the module, content, template and delivery
 * channel references and for the numbered attribute, flag, number and time fields. It also sets
 * attributes by name and replaces transient variables. Workflow editing comes from
 * IEditableWorkflowObject.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.IEditableWorkflowObject;

import java.util.Date;
import java.util.Map;

public interface IEditablePinMailer extends IPinMailer, IEditableWorkflowObject {
    void setModuleId(String moduleId);

    void setContentUUID(String contentUUID);

    void setContentSummary(String contentSummary);

    void setTemplateUUID(String templateUUID);

    void setDeliveryChannelUUID(String deliveryChannelUUID);

    void setAttr1Char16(String attr1Char16);

    void setAttr2Char16(String attr2Char16);

    void setAttr3Char32(String attr3Char32);

    void setAttr4Char32(String attr4Char32);

    void setAttr5Char64(String attr5Char64);

    void setAttr6Char64(String attr6Char64);

    void setAttr7Char128(String attr7Char128);

    void setAttr8Char256(String attr8Char256);

    void setFlag1(Boolean flag1);

    void setFlag2(Boolean flag2);

    void setNumber1(Long number1);

    void setNumber2(Long number2);

    void setTime1(Date time1);

    void setTime2(Date time2);

    /**
     * Sets an attribute by name, the write side of getAttributeValue.
     */
    void setAttributeValue(String name, Object value);

    void setTransientVars(Map<String, Object> transientVars);
}

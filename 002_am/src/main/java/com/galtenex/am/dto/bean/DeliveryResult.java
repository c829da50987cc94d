package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.MapXmlAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <code>DeliveryResult</code> represents a result report of a delivery request.
 * <code>DeliveryResult</code> could provide following information:<br/>
 * 
 * <ul>
 *   <li>The status of the delivery request (one of the STATUS_ constants)</li>
 *   <li>The deliverer id (getDelivererId)</li>
 *   <li>The result code of the delivery request (getResultCode)</li>
 *   <li>The result message description of the delivery request (getResultMessage)</li>
 * </ul>
 *
 */
public class DeliveryResult implements ITransferObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Field name.
	 */
	public static final String FIELD_delivererId = "delivererId";

	/**
	 * Field name.
	 */
	public static final String FIELD_resultCode = "resultCode";

	/**
	 * Field name.
	 */
	public static final String FIELD_resultMessage = "resultMessage";

	/**
	 * Field name.
	 */
	public static final String FIELD_status = "status";
	/**
	 * Field name.
	 */
	public static final String FIELD_templateId = "templateId";

	/**
	 * Field name.
	 */
	public static final String FIELD_eventCategory = "eventCategory";

	/**
	 * Field name.
	 */
	public static final String FIELD_eventType = "eventType";

	/**
	 * Predefined status.
	 */
	public static final String STATUS_delivered = "Delivered";

	/**
	 * Predefined status.
	 */
	public static final String STATUS_sentAndPending = "SentAndPending";

	/**
	 * Predefined status.
	 */
	public static final String STATUS_failedInDelivery = "FailedDelivery";

	/**
	 * Predefined status.
	 */
	public static final String STATUS_failedInCreatingMessage = "FailedCreateMsg";

	/**
	 * Every value, including status and codes, is kept in this one string map under its FIELD_
	 * name.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(type=SoapMap.class, value=MapXmlAdapter.class)
	@Property(type = HashMap.class, entryType = String.class)
	private Map<String, String> fields = new HashMap<String, String>();

	public DeliveryResult() {
	}

	public DeliveryResult(String templateId, String delivererId, String status, String resultCode, String resultMessage,
						  String eventCategory, String eventType) {
		// Each setter goes through setField, so a blank or null argument leaves that field absent
		// rather than empty.
		setTemplateId(templateId);
		setDelivererId(delivererId);
		setStatus(status);
		setResultCode(resultCode);
		setResultMessage(resultMessage);
		setEventCategory(eventCategory);
		setEventType(eventType);
	}

	/**
	 * Get template ID.
	 * @return template ID
	 */
	public String getTemplateId() {
		return fields.get(FIELD_templateId);
	}

	private DeliveryResult setTemplateId(String templateId) {
		return setField(FIELD_templateId, templateId);
	}

	/**
	 * Get deliverer ID.
	 * @return deliverer ID
	 */
	public String getDelivererId() {
		return fields.get(FIELD_delivererId);
	}


	private DeliveryResult setDelivererId(String deliverId) {
		return setField(FIELD_delivererId, deliverId);
	}

	/**
	 * The status is one of STATUS_... constants (STATUS_delivered, STATUS_failedInDelivery etc).
	 */
	public String getStatus() {
		return fields.get(FIELD_status);
	}

	private DeliveryResult setStatus(String status) {
		return setField(FIELD_status, status);
	}

	/**
	 * Get delivery-related result code.
	 */
	public String getResultCode() {
		return fields.get(FIELD_resultCode);
	}

	private DeliveryResult setResultCode(String resultCode) {
		return setField(FIELD_resultCode, resultCode);
	}

	/**
	 * Get delivery-related result message.
	 */
	public String getResultMessage() {
		return fields.get(FIELD_resultMessage);
	}

	private DeliveryResult setResultMessage(String resultMessage) {
		return setField(FIELD_resultMessage, resultMessage);
	}

	/**
	 * Get the event category.
	 * @return event category
	 */
	public String getEventCategory() {
		return fields.get(FIELD_eventCategory);
	}

	private DeliveryResult setEventCategory(String eventCategory) {
		return setField(FIELD_eventCategory, eventCategory);
	}

	/**
	 * Get the event type.
	 *
	 * @return event type
	 */
	public String getEventType() {
		return fields.get(FIELD_eventType);
	}

	private DeliveryResult setEventType(String eventType) {
		return setField(FIELD_eventType, eventType);
	}


	/**
	 * Get field value of type String
	 * @param field -- a string field
	 * @return a <code>String</code> object if the string field exists, otherwise <code>null</code>
	 */
	public String getField(String field) {
		return fields.get(field);
	}

	/**
	 *
	 * Get a custom field value
	 * @param field
	 * @return the custom field value
	 */
	public String getCustomField(String field) {
		// Custom fields are stored under the "custom." prefix, e.g. "x" is read from "custom.x".
		return getField("custom." + field);
	}

	/**
	 * Set a field with a specified value. <b>If new value is blank, this field is also considered to be reset.</b>
	 * If a field is being reset, the effect of this call is the same as removing the field.
	 * @param fieldName  -- a predefined field name
	 * @param value      -- new field value
	 * @return -- reference to current object for chained-call.
	 */
	public DeliveryResult setField(String fieldName, String value) {
		// A value of only whitespace counts as blank, so the field is removed rather than stored.
		if (value == null || value.trim().length() == 0)
			return removeField(fieldName);

		fields.put(fieldName, value);
		return this;
	}

	private DeliveryResult removeField(String field) {
		fields.remove(field);
		return this;
	}

	/**
	 * Get a copy of the field map.
	 */
	public Map<String, String> getFieldsAsMap() {
		// A copy is returned, so caller changes do not alter this result.
		return new HashMap<String, String>(fields);
	}
}

/*
 * Records the outcome of one delivery attempt (template, deliverer, message, status, codes and
 * exception) as named fields. It can also hold any number of custom audit entries whose names
 * carry the "custom." prefix. The status, extended result code and result message setters truncate
 * to fixed lengths. isSuccess treats Delivered and SentAndPending as success. toDeliveryResult
 * copies the fields and custom entries into a DeliveryResult tagged as an Event Notification.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.FieldBasedObject;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.DeliveryResult;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MessageDeliveryResult extends FieldBasedObject {
	private static final Logger log = LogManager.getLogger(MessageDeliveryResult.class);

	public static final String FIELD_delivererId = "delivererId";
	public static final String FIELD_exception = "exception";
	public static final String FIELD_message= "message";
	public static final String FIELD_resultCode = "resultCode";
	public static final String FIELD_resultMessage = "resultMessage";
	public static final String FIELD_status = "status";
	public static final String FIELD_templateId = "templateId";
	
	public static final String STATUS_delivered = "Delivered";
	public static final String STATUS_sentAndPending = "SentAndPending";
	public static final String STATUS_failedInDelivery = "FailedDelivery";
	public static final String STATUS_failedInCreatingMessage = "FailedCreateMsg";

	/**
	 * Limits applied by setExtendedResultCode, setStatus and setResultMessage respectively.
	 */
	public static final int LENGTH_EXT_RESULT_CODE=16;
	public static final int LENGTH_STATUS=16;
	public static final int LENGTH_MESSAGE=256;
	
	public MessageDeliveryResult()
	{
		
	}
	
	public MessageDeliveryResult(IMessage message, String templateId, String delivererId, String status)
	{
		// Same as the full constructor with no exception.
		this(message, templateId, delivererId, status, null);
	}
	
	public MessageDeliveryResult(IMessage message, String templateId, String delivererId, String status, Exception exception)
	{
		setMessage(message);
		setTemplateId(templateId);
		setDelivererId(delivererId);
		setStatus(status);
		setException(exception);
	}
	
	MessageDeliveryResult setDelivererId(String delivererId)
	{ 
		setFieldInternal(FIELD_delivererId, delivererId);
		return this;
	}
	
	/**
	 * Stores the value under "custom." plus the name, so ("gateway", "x") becomes the field
	 * "custom.gateway". Names that TypeUtil.stringEmpty counts as empty are ignored without error.
	 * Only these entries are picked up by getCustomAuditAttrNames and toDeliveryResult.
	 */
	public MessageDeliveryResult setCustomAudit(String customName, String value)
	{
		if(!TypeUtil.stringEmpty(customName, true))
		{
			setFieldInternal("custom."+customName, value);
		}
		return this;
	}
	
	public MessageDeliveryResult setException(Exception exception) 
	{ 
		setFieldInternal(FIELD_exception, exception);
		return this;
	}
	
	MessageDeliveryResult setMessage(IMessage message)
	{
		setFieldInternal(FIELD_message, message);
		return this;
	}

	public void clearMessage()
	{
		setFieldInternal(FIELD_message, null);
	}
	
	/**
	 * A code longer than 16 characters is logged and cut to its first 16; for example, a
	 * 20-character code keeps characters 0 to 15. Null is passed through unchanged.
	 */
	public MessageDeliveryResult setExtendedResultCode(String resultCode) 
	{
		if(resultCode!=null)
		{
			if(resultCode.length()>LENGTH_EXT_RESULT_CODE)
			{
				log.warn("Result code maximum length is "+LENGTH_EXT_RESULT_CODE+", it will be truncated, resultCode="+resultCode);
				resultCode=resultCode.substring(0, LENGTH_EXT_RESULT_CODE);
			}
		}
		setFieldInternal(FIELD_resultCode, resultCode);
		return this;
	}
	
	public MessageDeliveryResult setResultMessage(String resultMessage)
	{
		if(resultMessage!=null)
		{
			// Messages over 256 characters are cut silently, without the warning the other two
			// setters log.
			if(resultMessage.length()>LENGTH_MESSAGE)
			{
				resultMessage=resultMessage.substring(0, LENGTH_MESSAGE);
			}
		}
		setFieldInternal(FIELD_resultMessage, resultMessage);
		return this;
	}
	public MessageDeliveryResult setStatus(String status)
	{
		if(status!=null)
		{
			if(status.length()>LENGTH_STATUS)
			{
				log.warn("Result code maximum length is "+LENGTH_STATUS+", it will be truncated, resultCode="+status);
				status=status.substring(0, LENGTH_STATUS);
			}
		}
		setFieldInternal(FIELD_status, status);
		return this;
	}
	MessageDeliveryResult setTemplateId(String templateId) 
	{ 
		setFieldInternal(FIELD_templateId, templateId);
		return this;
	}

	void lock()
	{
		super.lockInternal();
	}
	
	/**
	 * Returns the full names, prefix included, in a new set on each call; a name matches only when
	 * it starts with "custom.".
	 */
	public Set<String> getCustomAuditAttrNames()
	{
		Set<String> customFieldNames=new HashSet<String>();
		for(String f : getFieldNames())
		{
			if(f.indexOf("custom.")==0)
				customFieldNames.add(f);
		}
		return customFieldNames;
	}
	
	public String getDelivererId()
	{
		return getFieldAsString(FIELD_delivererId);
	}

	public Exception getException() {
		return (Exception) getField(FIELD_exception);
	}

	public IMessage getMessage()
	{
		return (IMessage) getField(FIELD_message);
	}
	
	public String getExtendedResultCode()
	{
		return getFieldAsString(FIELD_resultCode);
	}
	
	public String getResultMessage()
	{
		return getFieldAsString(FIELD_resultMessage);
	}
	
	public String getStatus()
	{
		return getFieldAsString(FIELD_status);
	}
	
	public String getTemplateId()
	{
		return getFieldAsString(FIELD_templateId);
	}

	/**
	 * A null or unknown status, and both failure statuses, count as failure.
	 */
	public boolean isSuccess()
	{
		String status = getStatus();
		return (STATUS_sentAndPending.equals(status) || STATUS_delivered.equals(status)); 
	}

	@Override
	public String toString()
	{
		Exception e=getException();
		
		StringBuffer sb =new StringBuffer();
		sb.append(super.toString()).append(":")
		.append("delivererId=").append(getDelivererId())
		.append(", templateId=").append(getTemplateId())	
		.append(", message=").append(getMessage())	
		.append(", status").append(getStatus())
		.append(", resultCode").append(getExtendedResultCode())
		.append(", resultMessage").append(getResultMessage());
		
		if(e!=null)
			sb.append(", exception.message=").append(e.getMessage());
		
		return sb.toString();
	}
	
	public DeliveryResult toDeliveryResult()
	{
		// Category and type are always Event and Notification. Besides the fixed fields, only
		// entries under the "custom." prefix are copied, each cast to String, which holds for
		// values added through setCustomAudit.
		DeliveryResult result = new DeliveryResult(getTemplateId(), getDelivererId(), getStatus(), getExtendedResultCode(), getResultMessage(), EnumConstant.EventCategoryTO.Event.name(), EnumConstant.EventTypeTO.Notification.name());
		for(String name : getFieldNames())
		{
			if(name.indexOf("custom.")==0)
				result.setField(name,(String)getField(name));
		}
		return result;
	}
}

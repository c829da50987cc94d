/*
 * Builds an AdminRequest-category event that describes a workflow request and what was done to it.
 * The constructor creates the Event and copies the request's target, content, entry, status and
 * type, plus the newest modification entry when asked. The package-level setters then add the old
 * status, comment, result, message, content UUIDs or exception details. Each setter writes into
 * the one wrapped Event and returns this, so calls can be chained before getEvent hands the event
 * on.
 */
package com.galtenex.am.core.workflow;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SaveableInfoTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.infra.ModifiedFieldsEntry;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AdminRequestEvent
{


	/**
	 *
	 * create a new AdminRequestEvent
	 *
	 * @param session
	 * @param eventTO
	 * @param wobj
	 * @param action
	 * @param message
	 */
	public AdminRequestEvent(ISession session,EnumConstant.EventTypeTO eventTO,IWorkflowRequest wobj,String action,String message)
	{
		// The session is the only one attached to the event. The target and field values are
		// filled in by the calls below, so those calls must follow this assignment.
		event = new Event(null,EnumConstant.EventCategoryTO.AdminRequest,eventTO,message,wobj,null,Arrays.asList(session));

		setWorkflowRequestInformation(wobj);
		setAction(action);
	}

	AdminRequestEvent setWorkflowRequestInformation(IWorkflowRequest wobj)
	{
		event.setTarget(wobj);
		event.setTargetId(wobj.getId());

		setContentSummary(wobj.getContent());
		setContentType(wobj.getContentType());
		setContentAction(wobj.getContentAction());
		setEntryUId(wobj.getEntryUId());
		setStatus(wobj.getStatus());
		setWorkflowType(wobj.getWorkflowType());

		// Only the last history entry is published, and only when the request asks for it and has
		// at least one entry; otherwise neither modified field is set.
		if(wobj.getIncludeNewModificationHistory() && wobj.getModificationHistories() != null && !wobj.getModificationHistories().isEmpty())
		{
			ModifiedFieldsEntry mEntry = wobj.getModificationHistories().getLast();

			setModifiedIndex(mEntry.getindex());
			setModifiedFieldsEntry(mEntry.toJsonObject());
		}

		return this;
	}

	AdminRequestEvent setSaveableInfos(IServerContext serverContext,IWorkflowRequest wobj)
	{
		// Requests that are not WorkflowRequest instances leave contentUUID unset.
		if(wobj instanceof WorkflowRequest)
		{
			SaveableInfoTO[] infos = ((WorkflowRequest)wobj).getSaveableInfos(serverContext);
			List<String> uuids = new ArrayList<String>(infos.length);
			for(SaveableInfoTO i : infos)
			{
				ITransferObject to = i.getTO();
				// Saveable infos whose transfer object is not a BaseObjectTO contribute no UUID,
				// so the array may be shorter than infos, or empty.
				if(to instanceof BaseObjectTO)
				{
					uuids.add(((BaseObjectTO)to).getUUID());
				}
			}

			setContentUUID(uuids.toArray(new String[uuids.size()]));
		}

		return this;
	}


	AdminRequestEvent setAction(String action)
	{
		return setEventField(FIELD_action,action);
	}

	AdminRequestEvent setComment(String comment)
	{
		return setEventField(FIELD_comment,comment);
	}

	private AdminRequestEvent setContentType(String contentType)
	{
		return setEventField(FIELD_contentType,contentType);
	}

	private AdminRequestEvent setContentAction(String contentAction)
	{
		return setEventField(FIELD_contentAction,contentAction);
	}

	private AdminRequestEvent setContentUUID(String[] contentUUID)
	{
		return setEventField(FIELD_contentUUID,contentUUID);
	}

	private AdminRequestEvent setContentSummary(String[] contentSummary)
	{
		return setEventField(FIELD_contentSummary,contentSummary);
	}

	private AdminRequestEvent setEntryUId(String entryUId)
	{
		return setEventField(FIELD_entryUId,entryUId);
	}

	private AdminRequestEvent setEnded(boolean isEnded)
	{
		return setEventField(FIELD_isEnded,isEnded);
	}

	AdminRequestEvent setOldStatus(String oldStatus)
	{
		return setEventField(FIELD_oldStatus,oldStatus);
	}

	private AdminRequestEvent setStatus(String status)
	{
		return setEventField(FIELD_status,status);
	}

	private AdminRequestEvent setWorkflowType(String workflowType)
	{
		return setEventField(FIELD_workflowType,workflowType);
	}


	/**
	 * Shared by the field setters. It is protected so subclasses can add fields under their own
	 * names.
	 */
	protected AdminRequestEvent setEventField(String fieldName,Object fieldValue)
	{
		event.setField(fieldName,fieldValue);
		return this;
	}


	AdminRequestEvent setResult(EventResult result)
	{
		event.setResult(result);
		return this;
	}

	AdminRequestEvent setMessage(String message)
	{
		event.setMessage(message);
		return this;
	}

	AdminRequestEvent setModifiedIndex(Long modifiedIndex)
	{
		// The Long index is stored as its decimal string; for example, 12 becomes "12".
		event.setField(FIELD_modifiedFieldsEntryIndex,modifiedIndex.toString());
		return this;
	}

	AdminRequestEvent setModifiedFieldsEntry(JSONObject modificationHistory)
	{
		event.setField(FIELD_modifiedFieldsEntry,modificationHistory);
		return this;
	}

	/**
	 * Codes are read only from BaseException and BaseRuntimeException; any other throwable records
	 * just its short class name. A null throwable sets result code, extended code and
	 * exceptionClass all to null.
	 */
	AdminRequestEvent setException(Throwable t)
	{
		String resultCode = null;
		String extCode = null;
		String exceptionClass = null;
		if(t != null)
		{
			if(t instanceof BaseException)
			{
				// Codes go through String.valueOf, so a code of 7 is recorded as "7".
				resultCode = String.valueOf(((BaseException)t).getCode());
				extCode = String.valueOf(((BaseException)t).getExtendedCode());
			}
			else if(t instanceof BaseRuntimeException)
			{
				resultCode = String.valueOf(((BaseRuntimeException)t).getCode());
				extCode = String.valueOf(((BaseRuntimeException)t).getExtendedCode());
			}

			exceptionClass = ClassUtil.getClassShortName(t.getClass());
		}

		event.setResultCode(resultCode);
		event.setExtendedResultCode(extCode);
		event.setField("exceptionClass",exceptionClass);
		return this;
	}

	public IEvent getEvent()
	{
		return event;
	}


	/**
	 * The single event that the setters update and getEvent returns.
	 */
	private Event event;
	public static final String FIELD_action = "action";
	public static final String FIELD_oldStatus = "oldStatus";
	public static final String FIELD_status = "status";
	public static final String FIELD_isEnded = "isEnded";

	public static final String FIELD_workflowType = "workflowType";
	public static final String FIELD_contentUUID = "contentUUID";
	public static final String FIELD_contentType = "contentType";
	public static final String FIELD_contentAction = "contentAction";
	public static final String FIELD_entryUId = "entryUId";
	public static final String FIELD_comment = "comment";
	public static final String FIELD_contentSummary = "contentSummary";


	public static final String FIELD_modifiedFieldsEntryIndex = "modifiedFieldsEntryIndex";
	public static final String FIELD_modifiedFieldsEntry = "modifiedFieldsEntry";

}

/*
 * Builds audit events for actions on privileged credentials by wrapping a BaseEvent and converting
 * it into an IEvent in toEvent. The target fields come either from a credential, in the first two
 * constructors, or from explicit target strings, in the third. When a request is attached, toEvent
 * also adds request, device, approver and custodian fields, looking up objects through the server
 * context's query service. Exceptions, event info and messages are forwarded to the wrapped
 * BaseEvent.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class UCMEvent implements IDomainEvent {

	private Logger logger =Logger.getLogger(UCMEvent.class);
	private BaseEvent baseEvent;
	private IUCMCredential credential;	
	private String targetId;
	private String targetUUID;
	private String targetUserStore;
	private String targetSegmentUUID;
	private UCMRequestTO request;
	
	public UCMEvent(ISession session, IUCMCredential credential) {
		this(session, credential, null);
	}

	public UCMEvent(ISession session, IUCMCredential credential, UCMRequestTO request) {
		baseEvent = new BaseEvent();
		// The event carries exactly one session, the one passed in.
		baseEvent.setSessionList(Arrays.asList(session));
		this.credential = credential;	
		// A request is only ever set together with a credential, and toEvent reads the
		// credential's target resource whenever the request is present.
		this.request = request;
	}
	
	public UCMEvent(ISession session, String targetId,
			String targetUUID, String targetUserStore, String targetSegmentUUID) {
		this.baseEvent = new BaseEvent();
		baseEvent.setSessionList(Arrays.asList(session));
		this.targetId = targetId;
		this.targetUUID = targetUUID;
		this.targetUserStore = targetUserStore;
		this.targetSegmentUUID = targetSegmentUUID;
	}
	
	
	@Override
	public void setBaseEventInfo(EnumConstant.EventCategoryTO eventCategory,
			EnumConstant.EventTypeTO eventType, IHasUUID target, IHasUUID actor,
			EventResult eventResult) {
		this.baseEvent.setBaseEventInfo(eventCategory, eventType, target, actor, eventResult);

	}

	@Override
	public void setBaseException(BaseException baseException) {
		this.baseEvent.setBaseException(baseException);

	}
	
	public void setBaseRuntimeException(BaseRuntimeException runtimeException) {
		this.baseEvent.setBaseRuntimeException(runtimeException);

	}

	@Override
	public IEvent toEvent(IResponse res) {
		
		IServerContext context = J2seServerContext.getInstance();
		String targetResourceHost = null;
		IEvent event = baseEvent.toEvent(res, true);
		// When a credential is set, its values overwrite the target fields passed to the third
		// constructor, and they stay in those fields after this call.
		if (credential != null)
		{
			IPasswordTargetResource targetResource = credential.getTargetResource();
			// An empty store id is shown as "-", so resource "srv1" with store "" gives the user
			// store "srv1@-".
			String targetResourceStoreId  = targetResource.getTargetResourceStoreId().length() > 0? targetResource.getTargetResourceStoreId() : "-";
			String targetUserStore = targetResource.getId()+"@"+targetResourceStoreId;
			targetId = credential.getId();
			targetUUID = credential.getUUID();
			this.targetUserStore = targetUserStore;
			targetSegmentUUID = targetResource.getParentUUID();
			targetResourceHost = getTargetResourceHost(targetResource);
			event.setField("credentialId", credential.getId());
		}
		event.setTargetId(targetId);
		event.setField("targetUUID", targetUUID);
		event.setTargetUserStore(targetUserStore);
		event.setTargetSegmentUUID(targetSegmentUUID);
		// getTargetResourceHost returns an empty string rather than null, so the lookup by
		// targetId runs only when there is no credential.
		targetResourceHost = targetResourceHost == null ? getTargetResourceHostByTargetId() : targetResourceHost;
		if (targetResourceHost != null) event.setField("host", targetResourceHost);
		
		if (request != null)
		{
			event.setField("requestUUID", request.getUUID());
			event.setField("requestTitle", request.getTitle());
			IPasswordTargetResource resource = credential.getTargetResource();
			if (resource != null)
			{
				// The resource is reloaded in full through the query service so that its "device"
				// attribute is available.
				resource = (IPasswordTargetResource) context.getQueryService().getCompleteObject(context.getServerSession(), resource, null, null);
				Device deviceObj = (Device) resource.getAttributeBaseObjectValueWithDefault("device");
				if (deviceObj != null)
				{	
					event.setField("deviceId", deviceObj.getId());
				}
			}
			
			String nextApproverUuid = request.getNextApproverUuid();
			if (nextApproverUuid != null && !nextApproverUuid.isEmpty())
			{
				// With no colon, indexOf gives -1 and pos becomes 0, so the store prefix is empty;
				// "ad:u1" gives pos 3 and the prefix "ad:", and the result is that prefix followed
				// by the looked-up object's id.
				int pos = nextApproverUuid.indexOf(":") + 1;
				String store = pos > -1 ? nextApproverUuid.substring(0, pos) : "";
				IBaseObject approver = context.getQueryService().getObjectByUUID(context.getServerSession(), nextApproverUuid, null);
				event.setField("nextApprover", store + approver.getId());
			}
			
			String custodianUuid = request.getCustodianUuid();
			if (custodianUuid != null && !custodianUuid.isEmpty())
			{
				int pos = custodianUuid.indexOf(":") + 1;
				String store = pos > -1 ? custodianUuid.substring(0, pos) : "";
				IBaseObject custodian = context.getQueryService().getObjectByUUID(context.getServerSession(), custodianUuid, null);
				event.setField("custodian", store + custodian.getId());
			}

		}
		
		event.setField("targetClass", EnumConstant.ObjectClass.UCMCredential);
		
		baseEvent.setExternalAuditValues(event);
		// the system user may carry no IP address; use the local host's
		if (event.getActorIpAddress() == null && "$SYSTEM-USER".equals(event.getActorId()))
		{
			try {
				InetAddress addr = InetAddress.getLocalHost();
				event.setActorIpAddress(addr.getHostAddress());
			} catch (UnknownHostException e) {
				logger.info(e.getMessage(), e);
			}
		}
		// drop the leading '$' from the system user id
		if (event.getActorId() != null && event.getActorId().equals("$SYSTEM-USER"))
		{
			event.setActorId(event.getActorId().substring(1));
		}
		return event;
	}

	@Override
	public IResponse toEventResponseData(IResponse res) {
		// A null response is replaced by a new Challenge, so callers always get a non-null
		// response back.
		if (res == null){
			res = new Challenge();
		}
		return res;
	}
	
	public void setMessage(String message) {
		baseEvent.setMessage(message);
	}
	
	public String getMessage() {
		return baseEvent.getMessage();
	}
	
	public IUCMCredential getCredential() {
		return credential;
	}

	private String getTargetResourceHost(IPasswordTargetResource resource)
	{
		StringBuffer serverIpAndPort =new StringBuffer("");
		if(resource.getAttributeStringValueWithDefault("host") != null){
			serverIpAndPort.append(
					resource.getAttributeStringValueWithDefault("host"))
					.append(":")
					.append(resource.getAttributeStringValueWithDefault("port"));
		}
		else if(resource.getAttributeStringValueWithDefault("JdbcUrl") != null){
			serverIpAndPort.append(
					resource.getAttributeStringValue("JdbcUrl"));
		}
		else if(resource.getAttributeStringValueWithDefault("serverName") != null){
			serverIpAndPort.append(
					resource.getAttributeStringValue("serverName"));
		}
		return serverIpAndPort.toString();
	}
	
	/**
	 * Looks up the target as a BaseObject by its id and returns null when nothing is found.
	 */
	private String getTargetResourceHostByTargetId()
	{
		BaseServerContext context = J2seServerContext.getInstance();
		IPasswordTargetResource resource = 
			(IPasswordTargetResource) context.getQueryService().findObjectByIdClass(context.getServerSession(),
					targetId, EnumConstant.ObjectClass.BaseObject, null);
		if (resource != null)
			return getTargetResourceHost(resource);
		return null;
	}
}

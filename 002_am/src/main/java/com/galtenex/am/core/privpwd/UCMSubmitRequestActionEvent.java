/*
 * Records a workflow action on a UCM credential request as an audit event. The constructor wraps
 * the session, credential and request in a UCMEvent and tags it with the action's event type and
 * result. It attaches any exception and builds the message from the approval level, the caller's
 * message, the request reason and the comment. report then turns that into an IEvent, adds
 * checkout expiry, credential and title fields and a UCMEventNotification naming requester, next
 * approver and custodian, and passes it to the server's event service.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.util.Date;
import java.util.List;

public class UCMSubmitRequestActionEvent {

	private UCMEvent ucmEvent;
	private IUCMConstant.WorkflowAction workflowAction;
	private UCMRequestTO request;
	private ISession session;

	public UCMSubmitRequestActionEvent(ISession session, IUCMCredential credential,
			UCMRequestTO request, IUCMConstant.WorkflowAction workflowAction,
			EventResult eventResult, String message, BaseException exception,
			BaseRuntimeException runtimException) {
		ucmEvent = new UCMEvent(session, credential, request);
		// The session user fills both user slots of the event.
		ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM,
				workflowAction.getEventType(), session.getUser(), session.getUser(), eventResult);
		// A checked exception takes precedence; the runtime exception is recorded only when no
		// checked one was passed.
		if(exception != null) ucmEvent.setBaseException(exception);
		else if(runtimException != null) ucmEvent.setBaseRuntimeException(runtimException);
		this.workflowAction = workflowAction;
		this.request = request;
		this.session = session;
		
		StringBuilder eventMessage = new StringBuilder();
		// Actions are matched by name. Example: with 3 required levels, current level 2 and the
		// request not yet approved for checkout, the text reads "Approval Level 1/3", one below
		// the counter. Once current equals required and the state is APPROVED_FOR_CHECKOUT, it
		// reads "3/3".
		if (workflowAction.getName().equals(IUCMConstant.WorkflowAction.APPROVE.getName()) && request.getCurrentApprovalLevel() > 0) {
			int currentLevel;
			if (request.getCurrentApprovalLevel() == request.getRequiredApprovalLevels() && request.getIntWorkflowState() == IUCMConstant.WorkflowState.APPROVED_FOR_CHECKOUT.code()) {
				currentLevel = request.getCurrentApprovalLevel();
			}
			else currentLevel = request.getCurrentApprovalLevel() - 1;
			eventMessage.append("Approval Level ").append(currentLevel + "/" + request.getRequiredApprovalLevels()).append(". Comment: ");
		}
		eventMessage.append(message);
		boolean hasReason = false;
		String reason = request.getReason();
		if (request.getReason() != null && request.getReason().length() > 0) {
			hasReason = true;
			eventMessage.append("Reason: ").append(reason).append(" ");
		}
		else {
			// With no reason on the request, the change history is scanned and the last non-null
			// reason found is written back onto the request; it is not added to this message.
			LazyLoadedList<UCMRelationTO> rels = request.getChangeHistory();
			for (int i = 0; i < rels.size(); i++ ) {
				UCMRelationTO rel = rels.get(i);
				String r = rel.asChangeHistory.getReason();
				if(r != null) {
					request.setReason(r);
				}
			}
		}
		if (request.getComment() != null && request.getComment().length() > 0) {
			// The Comment label is added only when a reason comes before it, so a comment on its
			// own is appended without a label.
			if (hasReason) eventMessage.append("Comment: ");
			eventMessage.append(request.getComment()).append(" ");
		}
		ucmEvent.setMessage(eventMessage.toString());
	}

	public void report(IServerContext context) {
		IResponse res = this.ucmEvent.toEventResponseData(null);
		IEvent event = this.ucmEvent.toEvent(res);

		IUser user = this.session.getUser();
		// The notification's requester is the request creator, loaded in full, rather than the
		// acting session user.
		if(this.request != null) user = (IUser) QueryUtil.getCompleteObject(this.request.getCreatorUUID());

		Date checkoutExpiryTime = getCheckoutExpiryTime();
		if (checkoutExpiryTime != null) event.setField("checkoutExpiryTime", checkoutExpiryTime);
		event.setField("credentialId", this.ucmEvent.getCredential().getId());
		event.setField("credentialUID", this.ucmEvent.getCredential().getUserId());
		event.setField("requestTitle", request.getTitle());

		String reqTitle = (this.request != null) ? this.request.getTitle() : "";
		String reqReason = (this.request != null) ? this.request.getReason() : "-";
		String reqComment = (this.request != null) ? this.request.getComment() : "-";
		int reqCurAppLvl = (this.request != null) ? this.request.getCurrentApprovalLevel() : 0;
		int workflowState = (this.request != null) ? this.request.getIntWorkflowState() : 0;

		UCMEventNotification ucmEN = new UCMEventNotification(
				this.ucmEvent.getCredential(), reqTitle, reqReason, reqComment,
				this.workflowAction.getName(), reqCurAppLvl, workflowState,
				this.session.getUser(), user,this.request.getNextApproverUuid(),this.request.getCustodianUuid());
		ucmEN.setUcmAutoLoginUrl(this.request.getUcmAutoLoginUrl());
		event.setField("UCMEventNotification",ucmEN);
		context.getEventService().reportEvent(event);
	}

	private Date getCheckoutExpiryTime() {
		// Expiry is reported only for checkout requests; any other action, a missing credential or
		// request, or an empty checkout list yields null.
		if (this.workflowAction == null || this.workflowAction.getEventType() != EnumConstant.EventTypeTO.CheckOutCredentialRequest) return null;
		IUCMCredential credential = this.ucmEvent.getCredential();
		if (credential == null || this.request == null) return null;
		List<UCMCheckoutEntryTO> checkoutEntries = credential.toCredentialTO().getCheckoutEntries();
		if (checkoutEntries == null || checkoutEntries.isEmpty()) return null;
		for (UCMCheckoutEntryTO entry : checkoutEntries) {
			// Picks the checkout entry locked by this request and owned by its creator, and
			// returns a new Date holding its expiry time.
			if (this.request.getCreatorUUID().equals(entry.getRequestorUUID()) && this.request.getUUID().equals(entry.getLockingRequest())) {
				long expiryTime = entry.getExpiryTime().getTime();
				return new Date(expiryTime);
			}
		}
		return null;
	}
}

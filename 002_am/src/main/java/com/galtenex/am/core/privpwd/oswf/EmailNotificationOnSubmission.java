/*
 * Workflow function that, while a request is pending approval, builds a message from a configured
 * template and sends it over a configured delivery channel. The template and channel ids come from
 * the step's properties, and the action id comes from the transient map. The message context is
 * filled with the credential, request, requester, action, time and actor. Recipients set by the
 * template are kept and the requester is copied. Approver-role users at the request's current
 * approval level are added to the To list before sending.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.IDeliveryChannelHandler;
import com.galtenex.am.core.event.IEventNotifier;
import com.galtenex.am.core.event.IMessage;
import com.galtenex.am.core.event.IMessageFactory;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.MessageContext;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

/**
 * Sends an email notification while a request is pending approval.
 *
 * The approvers (users) of the request's current approval level are added as recipients,
 * and the requester is copied.
 * 
 *
 */


public class EmailNotificationOnSubmission implements FunctionProvider{

	private Logger logger = Logger.getLogger(EmailNotificationOnSubmission.class);
	
	public void execute(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		UCMRequestTO request = workflowContext.getRequest();
		
		ISession session = workflowContext.getUserSession();
				
		// In any other workflow state the function does nothing.
		if ( request.getIntWorkflowState() == IUCMConstant.WorkflowState.PENDING_APPROVAL.code() ) {
			String msgTemplateId = MapUtils.getString(properties, "msgTemplateId", null);  
			String deliveryChannelId = MapUtils.getString(properties, "deliveryChannelId", null);
			int actionId;
			try {
				// A missing actionId and a non-numeric one both surface as NumberFormatException,
				// since parseInt throws it for null.
				actionId = Integer.parseInt(MapUtils.getString(transientMap, "actionId", null));
			}catch (NumberFormatException e) {
				throw new UCMException.UCMWorkflowException("Action id in DefaultUCMApprovalFlow.xml must be integer and cannot null", e);
			}
			
			Preconditions.checkNull(msgTemplateId, "message template not specified");
			Preconditions.checkNull(deliveryChannelId, "delivery channel not specified");
			
			IServerContext context = workflowContext.getServerContext();
			IEventNotifier eventNotifier = context.getEventNotifierService();
			IMessageFactory msgFactory = eventNotifier.getMessageFactory(msgTemplateId);
			// Only the first credential of the request is read.
			IUCMCredential credential = new UCMCredential(request.getCredentials().get(0));
			// The requester and the template are loaded with the server session rather than the
			// acting user's session.
			IUser requester = UserRepository.findCompleteUserByUUID(Session.SERVER_SESSION, request.getCreatorUUID());
			MessageRepository msgRepository = new MessageRepository(context);
			IMessageTemplate template = msgRepository.findCompleteTemplateById(Session.SERVER_SESSION, msgTemplateId);
			MessageContext messageContext = new MessageContext();
			
			// The factory is initialized with the template before createNewMessage builds the
			// message from the filled context.
			msgFactory.initialize(context, template);
			
			messageContext.setField("credential", credential);
			messageContext.setField("request", request);
			messageContext.setField("requester", requester);
			messageContext.setField("requestAction", IUCMConstant.WorkflowAction.valueOf(actionId));
			messageContext.setField("eventTime", new Date());
			messageContext.setField("actor", session.getUserUUID());
			
			String actorName = session.getUser().getId();
			
			messageContext.setField("actorId", actorName);
			
			IMessage emailMsg = msgFactory.createNewMessage(messageContext);
			
			
			StringBuffer sb = new StringBuffer();
			sb.append(EmailNotificationOnSubmission.class.getSimpleName()).
				append("{actionId:")
				.append(messageContext.getFieldAsString("requesterAction"))
				.append(",deliveryChannel=")
				.append(deliveryChannelId)
				.append(",msgTemplateId=")
				.append(msgTemplateId).append("}");
			logger.info(sb);
			
			List<String> recipientsTo = new ArrayList<String>();
			// Recipients already set on the message are kept; a null or empty array adds none.
			if (emailMsg.getRecepientsTo() != null && emailMsg.getRecepientsTo().length > 0) {
				recipientsTo.addAll(Arrays.asList(emailMsg.getRecepientsTo()));
			}
			List<String> recipientsCc = new ArrayList<String>();
			if (emailMsg.getRecepientsCc() != null && emailMsg.getRecepientsCc().length > 0) {
				recipientsCc.addAll(Arrays.asList(emailMsg.getRecepientsCc()));
			}
			
			
			// include requestor email as CC email.  
			if (requester.getEmailAddress() != null && requester.getEmailAddress().length() > 1) {
				recipientsCc.add(requester.getEmailAddress());
			}
			emailMsg.setRecepientsCc(recipientsCc.toArray(new String[0]));
			
			
			Collection<UCMCredentialPrivilege> entitlements = credential.getRoleAssignments();
			for (UCMCredentialPrivilege entitlement: entitlements) {
				IPrincipal approver = null; 
				// Only entitlements with the Approver role at the request's current approval level
				// name an approver; all others leave approver null and are skipped.
				if (entitlement.getRole() == IUCMConstant.Role.Approver && 
						(entitlement.getApprovelLevel() == request.getCurrentApprovalLevel())) {
					approver = entitlement.getPrincipal();
				}
				//TODO: to support group base notification
				if (approver != null && approver.getObjectClass() == EnumConstant.ObjectClass.User) {
					String approverEmail = ((IUser)approver).getEmailAddress();
					if (approverEmail != null && approverEmail.length() > 1) {
						recipientsTo.add(approverEmail);
					}
				}
			}
			
			emailMsg.setRecepientsTo(recipientsTo.toArray(new String[0]));
			
			// The finished message is placed in the context because the channel sends from the
			// context.
			messageContext.setMessage(emailMsg);
			IDeliveryChannelHandler channel = eventNotifier.getDeliverer(deliveryChannelId); 
			
			try {
				channel.send(messageContext);
			}catch (Exception e) {
				throw new UCMException("Failed to send notification, msg="+e.getMessage(), e);
			}
		}
	}

}

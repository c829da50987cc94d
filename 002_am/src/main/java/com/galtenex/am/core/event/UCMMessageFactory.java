/*
 * Builds outgoing notification messages for credential events from a message template, rendering
 * sender, Bcc, subject and body with Apache Velocity and choosing the To and Cc addresses from the
 * template's recipient-type attributes. initialize must run first, because it stores the server
 * context, loads a complete template and starts the Velocity engine. Each createNewMessage or
 * resolveRecipientsOnly call begins with prepareVelocityContext, which copies event, user and
 * UCMEventNotification data into a Velocity context. That call also stores the notification,
 * credential and requester in instance fields, and getRecipients and resolveApproversEmail then
 * read those fields. Approver addresses come from the credential's roles, the requester's manager
 * and, when enabled, nested approver groups.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.ManagerRepository;
import com.galtenex.am.core.privpwd.INestedGroup;
import com.galtenex.am.core.privpwd.IPasswordSafe;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.core.privpwd.UCMEventNotification;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.VelocityReferenceInsertionTracker;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.context.Context;

/**
 * One instance serves one template; the notification, credential and requester fields set by
 * prepareVelocityContext stay in place between calls until the next context replaces them.
 */
public class UCMMessageFactory implements IMessageFactory, IModuleFeature.IValidator<IMessageTemplate> {
	private static Logger log = Logger.getLogger(UCMMessageFactory.class);
	protected IServerContext serverContext;
	protected IMessageTemplate template;
	private VelocityEngine ve;
	private UCMEventNotification ucmEventNotificationTO;
	private IUCMCredential credential;
	private IUser requester;
	private UCMRepository repository;
    
    /**
     * Recipient-type codes as stored in the template's To and Cc attributes; getRecipients matches
     * them with equals, so they must be these exact strings.
     */
    public static final String RECIPIENTS_APPROVER = "0";
    public static final String RECIPIENTS_REQUESTER = "1";
    public static final String RECIPIENTS_BOTH = "2";
    public static final String RECIPIENTS_NONE = "3";
    
	public static final String ATTR_To = "UCMMessageFactory_to";
	public static final String ATTR_Cc= "UCMMessageFactory_cc";
	
	/* 0. Approvers only (default)
	   1. Requester only
	   2. Both approvers and requestor
	   3. None (Accessibility To Web applications and services)
	*/
	public static final AttributeDefinition DEF_TO = new AttributeDefinition(ATTR_To, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
	.setDefaultValue(RECIPIENTS_APPROVER)
	.setChoiceList(new String [] { RECIPIENTS_APPROVER, RECIPIENTS_REQUESTER, RECIPIENTS_BOTH });
	
	/**
	 * Unlike the To choices, the Cc choices include RECIPIENTS_NONE, so Cc can be switched off. Cc
	 * defaults to the requester ("1"), while To defaults to approvers ("0").
	 */
	public static final AttributeDefinition DEF_CC = new AttributeDefinition(ATTR_Cc, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
	.setDefaultValue(RECIPIENTS_REQUESTER)
	.setChoiceList(new String [] { RECIPIENTS_NONE, RECIPIENTS_APPROVER, RECIPIENTS_REQUESTER, RECIPIENTS_BOTH });
	
	
	public static final IAttributeDefinition [] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition [] {  
		DEF_TO, 
		DEF_CC
	};

	
	/**
	 * Lookup form of ATTRIBUTE_DEFINITIONS, built once when the class loads.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	/**
	 * Returns the shared static array itself, so any change to its elements is seen by every
	 * instance.
	 */
	public IAttributeDefinition [] getAttributeDefinitions() {
		return UCMMessageFactory.ATTRIBUTE_DEFINITIONS;
	}
	
	public static Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return UCMMessageFactory.ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	public UCMMessageFactory() {
		super();
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:initialize", baseObj.getId());
		// The type check runs before any field is set, so a wrong object leaves the factory
		// uninitialized. ml.exit is called by hand here because this branch sits outside the try
		// whose finally closes the method log.
		if (!(baseObj instanceof IMessageTemplate)) {
			log.error("baseObject must be an instance of "+IMessageTemplate.class.getName()+", baseObject="+baseObj);
			ml.exit();
			throw new IllegalArgumentException("baseObject must be an instance of "+IMessageTemplate.class.getName()+", baseObject="+baseObj);
		}
		serverContext = ctx;
		repository = new UCMRepository(serverContext);
		template = (IMessageTemplate)baseObj;
		// An incomplete template is replaced by the full object from the query service, so later
		// reads of sender, subject, body and the recipient attributes use fully loaded data.
		if (!template.isComplete()) {
			// complete template
			template = (IMessageTemplate)serverContext.getQueryService().getCompleteObject(serverContext.getServerSession(), template, null, null);
		}
		
		// prepare velocity engine
		ve = new VelocityEngine();
		try {
			if (log.isDebugEnabled()) {
				log.debug("Initialize velocity engine");
			}
			// With no properties set, Velocity starts with its default configuration. Any failure
			// is rethrown as an unchecked SystemException, so initialize never returns with an
			// engine that failed to start.
			ve.init();
		} catch (Exception e) {
			log.error("Exception while initializing velocity engine. Message : "+e.getLocalizedMessage());
			throw new SystemException.JavaRuntimeException("Exception while initializing velocity engine", e);
		} finally {
			ml.exit();
		}
	}
	
	
	protected VelocityContext prepareVelocityContext(IMessageContext context) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:prepareVelocityContext");
		// prepare velocity context
		VelocityContext ctx = new VelocityContext();
		
		// expose all context fields
		for (Map.Entry<String, Object> i : context.getFieldsAsMap().entrySet()) {
			// Context fields are copied first, so the event and user entries put below replace any
			// context field that has the same key.
			ctx.put(i.getKey(), i.getValue());
		}
		
		ISession session = null;
		IEvent event = context.getEvent();
		if (event!=null) {
			// expose event specific fields
			ctx.put("eventCategory", event.getCategory());
			ctx.put("eventType", event.getType());
			ctx.put("eventTime", event.getReportedTime());
			ctx.put("eventResult", event.getResult());
			ctx.put("serverId", event.getServerId());
			ctx.put("event", event.getFieldsAsProperties());
			ctx.put("eventObj", event);
	
			ctx.put("actor", event.getActorUUID());
			// Strips one leading dollar sign from the actor id, so "$admin" is exposed as "admin"
			// and "admin" stays unchanged.
			ctx.put("actorId", event.getActorId().startsWith("$")?event.getActorId().substring(1):event.getActorId());
			ctx.put("actorClass", event.getActorClass());
			ctx.put("target", event.getTargetUUID());
			ctx.put("targetId", event.getTargetId());
			ctx.put("targetClass", event.getTargetClass());
	
			session = event.getActorSession();
		}
		// The user is the event actor's session user; it stays null when there is no event or no
		// actor session, and then no user entries are added.
		IUser user = session!=null?session.getUser():null;
	
		if (user!=null) {
			// Attribute names and values are read from the full user object, so an incomplete user
			// is first reloaded from the query service.
			if (!user.isComplete()) {
				user = serverContext.getQueryService().getCompleteUser(serverContext.getServerSession(), user, null, null);
			}
			// expose user object fields
			Map<String, Object> userAttr = new HashMap<String, Object>();
			for (String i : user.getAttributeNames()) {
				// Encrypted attributes are left out of userAttr, so a template cannot render their
				// values.
				if (!user.isAttributeEncrypted(i)) {
					userAttr.put(i, user.getAttributeValueWithDefault(i));
				}
			}
			ctx.put("user", user.getUUID());
			ctx.put("userId", user.getId().startsWith("$")?user.getId().substring(1):user.getId());
			ctx.put("userName", user.getName());
			ctx.put("userDN", user.getDN());
			ctx.put("userMobile", user.getMobilePhoneNumber());
			ctx.put("userEmail", user.getEmailAddress());
			ctx.put("userAttr", userAttr);
		}
		
		// Credential events must carry a UCMEventNotification; without one, no context is returned
		// and a UCMException tells the caller to use the generic template.
		if(event.getFieldAsObject("UCMEventNotification") != null){
			ucmEventNotificationTO = (UCMEventNotification)event.getFieldAsObject("UCMEventNotification");
			
			// Fallback values for the template. A null reason or comment from the notification is
			// turned back into "-" when it is put into the context.
			String requestId = "";
			String requestComment = "-";
			String requestReason = "-";
			String requestAction = "";
			String trId = "";
			String ucmAutoLoginUrl="";
			
			if(ucmEventNotificationTO != null){
				credential = ucmEventNotificationTO.getCredential();
				requestId = ucmEventNotificationTO.getRequestId();
				requestComment = ucmEventNotificationTO.getRequestComment();
				requestReason = ucmEventNotificationTO.getRequestReason();
				requester = ucmEventNotificationTO.getRequester();
				requestAction = ucmEventNotificationTO.getRequestAction();
				
				// The target resource id is read through the credential, so this step needs the
				// notification to hold a credential.
				trId = credential.getTargetResource().getId();
				ucmAutoLoginUrl = ucmEventNotificationTO.getUcmAutoLoginUrl();
			}
			// put credential into context
			ctx.put("credential", credential);
			ctx.put("targetResourceId", trId);
			
			ctx.put("requestId", requestId);
			ctx.put("requestReason", requestReason==null?"-":requestReason);
			ctx.put("requestComment", requestComment==null?"-":requestComment);			
			ctx.put("requester", requester);
			ctx.put("requestAction", requestAction);
			// Exposes the phone numbers of the credential's Approver role, so a template can list
			// them.
			ctx.put("approverMobilePhoneNumbers", credential.getPhoneNumbers(IUCMConstant.Role.Approver));
			ctx.put("ucmAutoLoginUrl", ucmAutoLoginUrl);
			
			// Replaces the raw result put earlier with a readable word, matched without regard to
			// case: "S" becomes "Succeed" and "f" becomes "Failed", while any other code passes
			// through unchanged.
			String eventResult = event.getResult().getEnumValue();
			if(eventResult.equalsIgnoreCase("s")){
				eventResult = "Succeed";
			}else if(eventResult.equalsIgnoreCase("f")){
				eventResult = "Failed";			
			}
			ctx.put("eventResult", eventResult);
						
			// put message context
			ctx.put("context", context);
			
			ml.exit();
			return ctx;			
		}else{
			log.error("UCMEventNotification is null. For credential based event, please use generic template");
			ml.exit();
			throw new UCMException("UCMEventNotification is null. For credential based event, please use generic template");
		}
	}

	
	/**
	 * Builds a message that carries only recipients, with no sender, subject or body. Bcc is
	 * rendered from the template, while To and Cc are chosen by the DEF_TO and DEF_CC recipient
	 * types.
	 */
	@Override
	public IMessage resolveRecipientsOnly(IMessageContext context) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:resolveRecipientsOnly");
		IMessage msg = new Message();

		String[] mRecepientsTo = template.getRecipientsTo();
		String[] mRecepientsCc = template.getRecipientsCc();
		String[] mRecepientsBcc = template.getRecipientsBcc();
		
		// prepare velocity context
		VelocityContext ctx = prepareVelocityContext(context);
		
		// track all references which are not resolved from context
		VelocityReferenceInsertionTracker nullTracker = new VelocityReferenceInsertionTracker(null);
		
		// The cartridge must be attached before any evaluation, so the tracker sees every
		// reference inserted while Bcc entries are rendered.
		ctx.attachEventCartridge(new EventCartridge());
		ctx.getEventCartridge().addEventHandler(nullTracker);
		
		// velocity template evaluation
		mRecepientsBcc = evaluateArray(ctx, nullTracker, mRecepientsBcc);

		// To and Cc are resolved from the configured recipient types
		mRecepientsTo = getRecipients(template.getAttributeStringValueWithDefault(DEF_TO.getName())); 
		// The attribute falls back to its definition default when unset. For example, an untouched
		// template gives To = "0" (approvers) and Cc = "1" (requester).
		mRecepientsCc = getRecipients(template.getAttributeStringValueWithDefault(DEF_CC.getName())); 
		
		msg.setRecepientsTo(mRecepientsTo);
		msg.setRecepientsCc(mRecepientsCc);
		msg.setRecepientsBcc(mRecepientsBcc);
		
		ml.exit();
		return msg;
	}

	/**
	 * To get recipients list for the given recipients type
	 */
	private String[] getRecipients(String type){
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:getRecipients", "type : "+type);
		Set<String> recipients = new HashSet<String>();
		// The requester's own Requester assignment on the credential is looked up once, for every
		// type. When it exists, only the requester's address is added; otherwise every
		// Requester-role address is added. Example: type "2" with an assignment gives the approver
		// addresses plus the requester's address, with duplicates merged by the set.
		UCMCredentialPrivilege credentialRequester = credential.getRoleAssignment(requester.getUUID(), IUCMConstant.Role.Requester, credential.getRequiredApprovalLevels());
		if(type.equals(RECIPIENTS_APPROVER)){
			//Approvers only
			recipients.addAll(resolveApproversEmail());
		}else if(type.equals(RECIPIENTS_REQUESTER)){
			//Requester only
			if(credentialRequester != null){
				recipients.add(requester.getEmailAddress());
			}else{
				recipients.addAll(getAllRequestersEmail());
			}
		}else if(type.equals(RECIPIENTS_BOTH)){
			//Both approvers and requestor
			recipients.addAll(resolveApproversEmail());
			if(credentialRequester != null){
				recipients.add(requester.getEmailAddress());
			}else{
				recipients.addAll(getAllRequestersEmail());
			}
		}else if(type.equals(RECIPIENTS_NONE)){
			//Accessibility To Web applications and services
			log.info("Recipients type = "+type+", ignoring to get recipients");
		}else{
			// An unknown type is only logged, and the result is an empty array.
			log.info("Invalid recipients type: "+type);
		}
		log.info("Resolving recipients for type "+type+", returning "+recipients);
		ml.exit();
		// The set does not keep order, so the array order can vary between calls.
		return recipients.toArray(new String[0]);
	}

	/**
	 * Gathers approver addresses in three stages. The first stage works from the credential's
	 * roles according to the configured notification mode. The second stage always adds the
	 * requester's manager. When nested-group workflow is enabled and the requester belongs to that
	 * group, the third stage adds members of the approver groups.
	 */
	private Set<String> resolveApproversEmail() {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:resolveApproversEmail");
		
		Map<String, String> params=new HashMap<String, String>();
		// The same params map is reused later for group member lookups, which is why it is cleared
		// there.
		params.put("paramSkipChecking", "true");
		BaseObjectTO ucmConfiguration = repository.findUCMConfiguration(serverContext.getServerSession(), true, params);
	
		Set<String> recipients = new HashSet<String>();
		// The notification holds the workflow state as a number; it is turned into the enum here
		// so it can be compared with APPROVED_FOR_CHECKOUT below.
		IUCMConstant.WorkflowState requestWorkflowState = ucmEventNotificationTO != null ? 
				IUCMConstant.WorkflowState.valueOf(ucmEventNotificationTO.getWorkflowState().intValue()) : null;
		
		String approversEventNotification = 
				ucmConfiguration.getAttributeStringValueWithDefault("ApproversEventNotification");
		
		// Custodians are added to a broadcast only when the off-business-hours approval action is
		// configured as CUSTODIAN_APPROVE.
		boolean isApprovedByCustodianInOffBiz = IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName().equals(
				ucmConfiguration.getAttributeStringValueWithDefault("ApprovalActionDuringOffBizHours"));

		if(credential != null) {
			String [] emails = null;
			IPasswordSafe safe = credential.getPasswordSafe();
			boolean allowSelectNextApprover = safe.getAttributeBooleanValueWithDefault("AllowApproverSelection");
			
			if (IUCMConstant.EventNotificationType.ONLY_NEXT_LEVEL_OF_APPROVER.name().equals(approversEventNotification)) {
				// next level of approver(s)
				if (requestWorkflowState != null && 
						requestWorkflowState != IUCMConstant.WorkflowState.APPROVED_FOR_CHECKOUT) {
					// When the safe lets an approver be chosen, only the chosen next approver and
					// the custodian (those that are non-null) are passed along, limited to the
					// request's current approval level. Otherwise every approver at that level is
					// used.
					if (allowSelectNextApprover) { // if administrator allow to select approver 
													// we will send notification to next approver only
						
						List<String> nextApproverUUID = new ArrayList<String>();

						if (ucmEventNotificationTO.getNextApproverUUID()!=null) {
							nextApproverUUID.add(ucmEventNotificationTO.getNextApproverUUID());
						}
							
						if (ucmEventNotificationTO.getCustodianUUID()!=null) {
							nextApproverUUID.add(ucmEventNotificationTO.getCustodianUUID());
						}
						
						emails = credential.getEmails(IUCMConstant.Role.Approver, ucmEventNotificationTO.getRequestCurrentAppLvl(), 
								nextApproverUUID);
					} else {
						emails = credential.getEmails(IUCMConstant.Role.Approver, ucmEventNotificationTO.getRequestCurrentAppLvl());
					}					
				}
			} else if (IUCMConstant.EventNotificationType.BROADCAST_TO_ALL.name().equals(approversEventNotification)) {
				// broadcast to all approvers
				List<String> listApproverEmail = new ArrayList<String>();
				// Broadcast mode gathers every approver on the credential, whatever the level.
				String [] arrApproverEmail = credential.getEmails(IUCMConstant.Role.Approver);
				if(arrApproverEmail != null && arrApproverEmail.length > 0){
					listApproverEmail.addAll(Arrays.asList(arrApproverEmail));
				}
				
				String [] arrCustodianEmail = credential.getEmails(IUCMConstant.Role.Custodian);
				if(arrCustodianEmail != null && arrCustodianEmail.length > 0){
					if(isApprovedByCustodianInOffBiz){
						listApproverEmail.addAll(Arrays.asList(arrCustodianEmail));
					}
				}
				
				if(!listApproverEmail.isEmpty()){
					emails = listApproverEmail.toArray(new String[0]); 
				}
			}

			// No address was found when the state is null or APPROVED_FOR_CHECKOUT in next-level
			// mode, when the mode has any other value, or when the role lists are empty. In each
			// of these cases the notice goes to the requester instead.
			if (emails == null || emails.length < 1) {
				// no approver resolved, send to original requestor
				recipients.addAll(Arrays.asList(new String[] { requester.getEmailAddress() }));
			} else {
					recipients.addAll(Arrays.asList(emails));
			}
		}
		
		// If subordinate has manager, send recipients to manager
		IUser manager = ManagerRepository.getManagerOfSubordinate(serverContext.getServerSession(), requester.getUUID());
		// The manager is added even when there is no credential, and in every notification mode.
		if (manager != null) {
			recipients.add(manager.getEmailAddress());
		}
		// Nested Group
		boolean isNestedGroupEnable = ucmConfiguration.getAttributeBooleanValueWithDefault("EnableNestedGroupWorkflow");

		if (isNestedGroupEnable) { 
			// The nested group is read under the fixed id "NestedGroupId" and completed, which
			// gives its user store and top group. The full group tree is then loaded through the
			// UCM service, using the user store's handler class.
			INestedGroup nestedGroup = (INestedGroup)serverContext.getQueryService()
					.findObjectByIdClass(serverContext.getServerSession(), 
							"NestedGroupId", EnumConstant.ObjectClass.NestedGroup, null);
			nestedGroup = (INestedGroup)serverContext.getQueryService().getCompleteObject(
					serverContext.getServerSession(), nestedGroup, null, null);
			String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
			String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");
			String handlerClass = RealmRepository.getInstance()
					.getCompleteUserStore(userStoreId).getHandlerClass();
			nestedGroup = serverContext.getUCMService().findNestedGroupCompleteTreeByUserStoreIdAndTopGroupId(
					serverContext.getServerSession(), handlerClass, userStoreId, topGroupId);
			
			// Approver groups are only consulted when the requester belongs to the nested group
			// tree.
			if (nestedGroup.isMember(requester)) {
				List<IGroup> approverGroups = null;
				if(IUCMConstant.EventNotificationType.ONLY_NEXT_LEVEL_OF_APPROVER.name().
						equals(approversEventNotification)){
					if (requestWorkflowState != null && requestWorkflowState != IUCMConstant.WorkflowState.APPROVED_FOR_CHECKOUT) {
						IUser sessionUser = ucmEventNotificationTO.getSessionUser();
						// In next-level mode, groups are looked up for the session user with a
						// level count of 1. In broadcast mode, they are looked up for the
						// requester with the credential's required approval levels.
						approverGroups = nestedGroup.getApproverGroups(sessionUser, 1);
					}
				}else if(IUCMConstant.EventNotificationType.BROADCAST_TO_ALL.name().
						equals(approversEventNotification)){
					approverGroups = nestedGroup.getApproverGroups(requester, credential.getRequiredApprovalLevels());
				}
				
				if (approverGroups!=null && approverGroups.size()>0) {
					for (IGroup group : approverGroups) {
						// Clearing drops paramSkipChecking, so only NestedGroupsLevels=0 is passed
						// to getMembers.
						params.clear();
						params.put("NestedGroupsLevels", "0");
						IBaseObject [] approvers = serverContext.getQueryService()
								.getMembers(serverContext.getServerSession(), group, params);
						if (approvers != null && approvers.length > 0) {
							for (int i = 0; i < approvers.length; i++) {
								// A single member that is not a user aborts the whole resolution
								// with a UCMException, so no partial set is returned.
								if (!(approvers[i] instanceof IUser)) {
									log.error("Member has to be user");
									throw new UCMException("Member has to be user");
								}
								IUser approver = (IUser)approvers[i];
								approver = serverContext.getQueryService().getCompleteUser(
										serverContext.getServerSession(), approver, null, null);
								recipients.add(approver.getEmailAddress());
							}//for
						}//if
					}//for
				}//if
			}//if	
		}//if	
		
		ml.exit();
		return recipients;
	}
	

	/**
	 * Collects every Requester-role address on the credential. When no credential is set, the set
	 * stays empty.
	 */
	private Set<String> getAllRequestersEmail() {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:getAllRequestersEmail");
		Set<String> recipients = new HashSet<String>();
		if(credential != null) {
			String [] emails = credential.getEmails(IUCMConstant.Role.Requester);
			recipients.addAll(Arrays.asList(emails));
		}
	
		ml.exit();
		return recipients;
	}
	
	
	/**
	 * Builds the full message. Sender and Bcc are rendered with reference tracking, To and Cc come
	 * from the recipient types, and subject and body are rendered without tracking.
	 */
	@Override
	public IMessage createNewMessage(IMessageContext context) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:createNewMessage");
		IMessage msg = new Message();

		String mSender = template.getSender();
		String[] mRecepientsTo = template.getRecipientsTo();	
		String[] mRecepientsCc = template.getRecipientsCc();
		String[] mRecepientsBcc = template.getRecipientsBcc();
		String mSubject = template.getSubject();
		String mBody = template.getBody();
		
		// prepare velocity context
		VelocityContext ctx = prepareVelocityContext(context);
		
		// track all references which are not resolved from context
		VelocityReferenceInsertionTracker nullTracker = new VelocityReferenceInsertionTracker(null);
		
		ctx.attachEventCartridge(new EventCartridge());
		ctx.getEventCartridge().addEventHandler(nullTracker);
		
		// velocity template evaluation
		mSender = evaluate(ctx, nullTracker, mSender);
		
		mRecepientsBcc = evaluateArray(ctx, nullTracker, mRecepientsBcc);
		
		mRecepientsTo = getRecipients(template.getAttributeStringValueWithDefault(DEF_TO.getName())); 
		mRecepientsCc = getRecipients(template.getAttributeStringValueWithDefault(DEF_CC.getName())); 
		
		// Body and subject bypass the tracker check, so an unresolved reference stays in the text
		// as its literal Velocity form rather than dropping the text. A null body or subject
		// becomes "".
		mBody = evaluateRaw(ctx, mBody);
				
		mSubject = evaluateRaw(ctx, mSubject);
		msg.setSender(mSender);
		msg.setRecepientsTo(mRecepientsTo);
		msg.setRecepientsCc(mRecepientsCc);
		msg.setRecepientsBcc(mRecepientsBcc);
		msg.setSubject(mSubject);
		msg.setBody(mBody);
		ml.exit();
		return msg;
	}
	
	/**
	 * Renders each non-blank entry and keeps only those that render fully. Example: ["  ",
	 * "$userEmail", "$unknownRef"] gives one element when userEmail is in the context. A null
	 * array stays null.
	 */
	protected String [] evaluateArray(Context ctx, VelocityReferenceInsertionTracker nullTracker, String [] inputs) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:evaluateArray");
		if (inputs!=null) {
			List<String> evaluated = new ArrayList<String>(inputs.length);
			for (String i : inputs) {
				if (!TypeUtil.stringEmpty(i, true)) {
					String value = evaluate(ctx, nullTracker, i);
					if (value!=null) {
						evaluated.add(value);
					}
				}
			}
			ml.exit();
			return evaluated.toArray(new String[evaluated.size()]);
		}
		ml.exit();
		return null;
	}
	protected String evaluate(Context ctx, VelocityReferenceInsertionTracker nullTracker, String input) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:evaluate");
		String evaluated = null;
		if (!TypeUtil.stringEmpty(input, true)) {
			// The tracker is cleared for each string, so references left unresolved by an earlier
			// string do not reject this one.
			nullTracker.clear();
			String value = evaluateRaw(ctx, input.trim());
			// Any reference left unresolved rejects the whole string, so a partly rendered value
			// is never returned.
			if (!nullTracker.getReferences().isEmpty()) {
				log.debug("Failed to resolve the following references: "+nullTracker.getReferences());
			} else {
				evaluated = value;
			}
		}
		ml.exit();
		return evaluated;
	}
	
	protected String evaluateRaw(Context ctx, String inString) {
		MethodLogger ml = MethodLogger.enter(log, "UCMMessageFactory:evaluateRaw");
		if (log.isTraceEnabled()) {
			log.trace("Evaluating velocity context in string: "+inString);
		}
		// Null input becomes an empty string rather than null, so callers can set the result
		// directly.
		if (inString==null ) {
			ml.exit();
			return "";
		}
		StringWriter sw = new StringWriter();
		try {
			// The class name is passed as the log tag for this evaluation; any parse or render
			// error becomes an unchecked SystemException.
			ve.evaluate(ctx, sw, this.getClass().getName(), inString);
		} catch (Exception e) {
			log.error("Exception while evaluating velocity context, msg="+e.getMessage());
			throw new SystemException.JavaRuntimeException("Exception while evaluating velocity context, msg="+e.getMessage(), e);
		} finally {
			// Closing a StringWriter has no effect on its buffer, so the rendered text is still
			// read below.
			sw.flush();
			try {
				sw.close();
			} catch (IOException e) {
				log.warn("Exception when closing StringWriter, msg="+e.getMessage(), e);
			}
			ml.exit();
		}
		String result = sw.toString();
		if (log.isTraceEnabled()) {
			log.trace("Done evaluation, result: "+result);
		}
		ml.exit();
		return result;
	}
	
	/**
	 * No validation is done here, so any modified template is accepted.
	 */
	@Override
	public void validate(IServerContext serverContext, IMessageTemplate modifiedBaseObject, Map<String, String> params) {
	}
}

/*
 * Implements the credential-management service on top of UCMRepository: credential lookup and
 * save, password reset and update on target resources (including two-part and linked-connector
 * credentials), checkout and checkin, the request workflow run through an OSWorkflow instance,
 * password consumers, PSM logs and gateway session video records. Most methods hand their work to
 * the repository held in a field. Methods that change state report an event through the context's
 * event service from a finally block, so an event goes out whatever the outcome. Request actions,
 * checkout and credential saves open a Hibernate session wrapper, commit after the work and close
 * it in finally. Password changes end by calling onSuccess or onFailure of
 * OnPasswordUpdateToTargetResourceBlockingEventListener for each credential touched.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAccessRestriction;
import com.galtenex.am.core.accmgmt.IAccessRestrictionHandler;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.LocationRestriction;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.oswf.BackupCredentialFunction;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandRestrictionTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PSMTargetResourceEventTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMAuditObject;
import com.galtenex.am.dto.bean.UCMAuditSearchCriteria;
import com.galtenex.am.dto.bean.UCMCheckinResult;
import com.galtenex.am.dto.bean.UCMCheckoutResult;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMGwParams;
import com.galtenex.am.dto.bean.UCMGwSessionReportTO;
import com.galtenex.am.dto.bean.UCMRecordedAppTO;
import com.galtenex.am.dto.bean.UCMRecordedCommandTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestSearchCriteria;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UCMSaveParamRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.UCMTestScriptParam;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.csv.UCMCsvService;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.Table;
import com.opensymphony.workflow.Workflow;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Transaction;

/**
 * Holds one server context, one repository and the licence read at construction. Every instance
 * method uses these three and keeps no per-call state in fields, so one instance can serve any
 * number of sessions.
 */
public class UCMService implements IUCMService  {
    /**
     * Server context passed at construction. It supplies module handlers, the query and update
     * services, the event service, the cached object repository and the server session used by
     * several methods.
     */
    private IServerContext context;

    private static final Logger logger = Logger.getLogger(UCMService.class);

    /**
     * Workflow name passed to workflow.initialize in prepareNewRequest, so every request prepared
     * there starts in this flow.
     */
    public static final String WF_NAME = "DefaultUCMApprovalFlow";

    private UCMRepository repository;

    /**
     * Licence of the complete server, read once in the constructor. validateLicenceCreateConnector
     * reads its UCM module resource limit from here, so a licence change is seen only by a new
     * instance.
     */
    private LicenceModule.Licence licence;

    /**
     * The repository is built from the same context, so the service and its repository work
     * against the same server.
     */
    public UCMService(IServerContext cx) {
        this.context = cx;
        this.repository = new UCMRepository(cx);
        this.licence = LicenceModule.getLicence(cx, cx.getCompleteServer());
    }

    public IUCMCredential prepareNewCredential(ISession s, PasswordTargetResource resource, IPasswordSafe safe, EnumConstant.ObjectClass credentialType, String id) {
        return repository.prepareNewCredential(s,resource,safe,credentialType,id);
    }

    /**
     * A copy of the new password is stored on the credential and encrypted before verifyLogin
     * runs, so the login check uses the candidate password rather than the stored one. verifyLogin
     * reports a VerifyPassword event and throws CredVerificationException if the target rejects
     * the login.
     */
    public void verifyNewCredentialPassword(ISession session, IUCMCredential credential, Password newPassword) {
        credential.setPassword(new Password(newPassword));
        new UCMCredentialEncryptor().encrypt(credential);
        this.verifyLogin(session, credential);
    }

    public List<UCMUserTO> retrieveTargetResourceCredentials(ISession session,
                                                    PasswordTargetResource resource,
                                                    String functionalId, String functionalPwd) {
        try {
            // The handler is obtained without initialization, and the feature check comes first,
            // so an unsupported resource fails before initialize is called. Every exception,
            // including the UnsupportedOperationException below, is rethrown as UCMException
            // carrying the same message.
            IPasswordTargetResourceHandler handler = (IPasswordTargetResourceHandler) ((BaseServerContext) this.context).getModuleHandler(resource, false);
            if (!(handler instanceof IConnectorFeature.IRetrieveTargetResourceCredentials)) {
                throw new UnsupportedOperationException("Target resource " + resource.getName() + " doesn't support 'RetrieveTargetResourceCredentials'");
            }
            handler.initialize(this.context, resource);
            return ((IConnectorFeature.IRetrieveTargetResourceCredentials) handler).retrieveTargetResourceCredentials(functionalId, functionalPwd);
        } catch (Exception e) {
            throw new UCMException(e.getMessage(), e);
        }
    }

    public List<UCMGroupTO> retrieveTargetResourceGroups(ISession session,
                                                    PasswordTargetResource resource,
                                                    String functionalId, String functionalPwd) {
        try {
            // Same pattern as retrieveTargetResourceCredentials, applied to the group-listing
            // feature of the handler.
            IPasswordTargetResourceHandler handler = (IPasswordTargetResourceHandler) ((BaseServerContext) this.context).getModuleHandler(resource, false);
            if (!(handler instanceof IConnectorFeature.IRetrieveTargetResourceGroups)) {
                throw new UnsupportedOperationException("Target resource " + resource.getName() + " doesn't support 'RetrieveTargetResourceGroups'");
            }
            handler.initialize(this.context, resource);
            return ((IConnectorFeature.IRetrieveTargetResourceGroups) handler).retrieveTargetResourceGroups(functionalId, functionalPwd);
        } catch (Exception e) {
            throw new UCMException(e.getMessage(), e);
        }
    }

    /**
     * Fills the base event info and the message on the given UCMEvent, then converts it into an
     * event. The arguments are passed in the order setBaseEventInfo expects, with target before
     * actor. Callers add fields such as credentialId to the returned event before reporting it.
     */
    public IEvent createEvent(UCMEvent ucmEvent, EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type, IHasUUID actor, IHasUUID target, String message, EventResult result) {
        ucmEvent.setBaseEventInfo(category, type, target, actor, result);
        ucmEvent.setMessage(message);
        IResponse res = ucmEvent.toEventResponseData(null);
        return ucmEvent.toEvent(res);
    }

    @Override
    public Password generateRandomPassword(ISession session, IUCMCredential credential) {
        // The random password follows the password mask of the safe the credential belongs to. The
        // session is not used.
        IPasswordSafe safe = credential.getPasswordSafe();
        return safe.generateNewRandomPasswordUsingPasswordMask();
    }

    public IUCMCredentialTag createCredentialTag(ISession session, String id, Map<String, String> params) {
        return repository.createCredentialTag(session,id,params);
    }

    public void saveCredentialTag(ISession session, IUCMCredentialTag tag, Map<String, String> params) {
        this.repository.saveCredentialTag(session, tag, params);
    }

    public List<IUCMCredentialTag> listCredentialTags(ISession session, Criterion criteria, boolean complete, Map<String, String> params) {
        return repository.listCredentialTag(session, criteria, complete, params);
    }

    /**
     * Wraps the repository's transfer object in a UCMCredential, or returns null when no
     * credential has that id. checkOutEx and checkInEx use it to reload a credential after saving.
     */
    public IUCMCredential findCredentialById(ISession session, String id, UCMSearchParams searchParams) {
        UCMCredentialTO cred = repository.findCredentialById(session, id, searchParams);
        if (cred == null) {
            return null;
        }
        return new UCMCredential(cred);
    }

    @Deprecated
    public IUCMCredential findCredentialByUUID(ISession session, String uuid, UCMSearchParams searchParams) {
        UCMCredentialTO cred = repository.findCredentialByUUID(session,uuid, searchParams);
        if (cred == null) {
            return null;
        }
        return new UCMCredential(cred);
    }

    public IUCMCredentialTag findCredentialTagByUUID(ISession session, String uuid, boolean complete, Map<String, String> params) {
        return repository.findCredentialTagByUUID(session, uuid, complete, params);
    }

    public List<UCMAuditObject> findAuditByCriteria(ISession session, UCMAuditSearchCriteria criteria, Map<String, String> params) {
        return repository.findAuditByCriteria(session, criteria, params);
    }

    /**
     * Unlike findCredentials, this method runs no right check of its own. It only logs entry and
     * exit around the repository query, and the exit is logged even when the query throws; a null
     * session is logged as "-".
     */
    @Override
    public Collection<UCMCredentialTO> listCredentials(ISession session, List<IUCMConstant.Role> roles,
                                                       EnumConstant.ObjectClass credentialType, List<IPasswordSafe> safe,
                                                       List<IPasswordTargetResource> targetResource, List<IUCMCredentialTag> tag,
                                                       List<IUCMConstant.WorkflowState> credentialState, UCMSearchParams searchParams)
            throws BaseException {

        MethodLogger ml = MethodLogger.enter(logger, "UCMService:listCredentials", session != null ? session.getUserId() : "-");
        Collection<UCMCredentialTO> res= null;
        try{
            res=this.repository.listCredentials(session, roles, credentialType, safe, targetResource, tag, credentialState, searchParams);
        } finally {
            ml.exit();
        }
        return res;
    }

    public Collection<UCMCredentialTO> findCredentials(ISession session, List<IUCMConstant.Role> roles, EnumConstant.ObjectClass credentialType,
                                                       List<IPasswordSafe> safe,
                                                       List<IPasswordTargetResource> targetResource,
                                                       List<IUCMCredentialTag> tag, List<IUCMConstant.WorkflowState> credentialState,
                                                       UCMSearchParams searchParams)
            throws BaseException {

        MethodLogger ml = MethodLogger.enter(logger, "UCMService:findCredentials", session != null ? session.getUserId() : "-");
        Collection<UCMCredentialTO> res= null;
        try{
            // RBAC check: the session needs the View_UCMObject right
            boolean hasRight = false;
            // The session's rights are copied into a fresh list before they are scanned.
            List<IRight.RightBean> privileges = new ArrayList<IRight.RightBean>();

            privileges.addAll(session.getRights());

            // The scan stops at the first right bean whose admin operation is View_UCMObject and
            // whose privilege is set. A bean with a null privilege is ignored even when its
            // operation matches.
            for (IRight.RightBean rb : privileges) {
                if (rb != null && rb.privilege != null &&
                        rb.right.getAdminOperation() == AdminOperationTO.OpIdTO.View_UCMObject) {
                    hasRight = true;
                    break;
                }
            }
            // Without that right the caller gets an empty list instead of an exception, so an
            // unauthorized search looks the same as a search with no matches.
            res = hasRight ? this.repository.listCredentials(session, roles, credentialType, safe, targetResource, tag, credentialState, searchParams)
                    : new ArrayList<UCMCredentialTO>();
        } finally {
            ml.exit();
        }
        return res;
    }

    /**
     * Uses the same View_UCMObject check as findCredentials, but queries the repository with the
     * search parameters only, and returns an empty list when the right is missing.
     */
    public Collection<UCMCredentialTO> findCredentialsByHosts(ISession session, UCMSearchParams searchParams)
            throws BaseException {

        MethodLogger ml = MethodLogger.enter(logger, "UCMService:findCredentialsByHosts", session != null ? session.getUserId() : "-");
        Collection<UCMCredentialTO> res= null;
        try{
            // RBAC check: the session needs the View_UCMObject right
            boolean hasRight = false;
            List<IRight.RightBean> privileges = new ArrayList<IRight.RightBean>();

            privileges.addAll(session.getRights());

            for (IRight.RightBean rb : privileges) {
                if (rb != null && rb.privilege != null &&
                        rb.right.getAdminOperation() == AdminOperationTO.OpIdTO.View_UCMObject) {
                    hasRight = true;
                    break;
                }
            }
            res = hasRight ? this.repository.listCredentials(session, searchParams)
                    : new ArrayList<UCMCredentialTO>();
        } finally {
            ml.exit();
        }
        return res;
    }

    public Collection<IPasswordTargetResource> listTargetResource(ISession session, String storeId, Criterion criteria, Map<String, String> params) {
        return repository.listTargetResource(session, storeId, criteria, params);
    }

    /**
     * The requester passes if the access-policy check allows it or, when that check denies, the
     * requester-role check allows it; the role check runs only after a denial. workflowRequest may
     * be null when the checkout request id was not found. The AuthorizationException names the
     * user, the role and the credential.
     */
    private void ensureAuthorizedRequester(ISession session, IUCMCredential credential, UCMRequestTO workflowRequest) throws AuthorizationException {
        // Check access control
        IUCMConstant.Role role = IUCMConstant.Role.Requester;
        logger.info("Checking access control for role: " + role);
        UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, credential, role, workflowRequest);
        AuthorizationResult authzResult = J2seServerContext.getInstance().getServerAuthzContext().onCredentialCheckUserHasPassedAccessPolicy(ucmAuthzCtx);
        if (!authzResult.isAllowed())
            authzResult = J2seServerContext.getInstance().getServerAuthzContext().onCredentialCheckUserHasRole(ucmAuthzCtx);

        if (!authzResult.isAllowed())
            throw new AuthorizationException("User id " + session.getUserId() + " don't have " + role + " role for credential " + credential.getId());
    }

    /**
     * Accepts only an authenticated session and a credential in PENDING_RESET with no checkout
     * entries. It then calls only the listener's success handling, not
     * updateNewPasswordToTargetResource. Any failure, including the state check, becomes
     * CredResetPwdException, and a ManualResetPassword event with the final result is reported in
     * every case.
     */
    public void manualResetPassword(ISession session, UCMCredentialTO credential, UCMSearchParams searchParams) {
        EventResult eventResult = EventResult.INCONCLUSIVE;
        String eventMessage = null;
        try {
            Preconditions.checkNull(session, "Session is null");
            Preconditions.checkNull(credential, "Credential is null");

            if (!session.isAuthenticated()) {
                throw new IllegalArgumentException("Session is not authenticated");
            }

            // Example: a PENDING_RESET credential that still has one checkout entry is rejected
            // here, and so is a credential in any other state even with no entries.
            if (credential.getWorkflowState() != IUCMConstant.WorkflowState.PENDING_RESET || !credential.getCheckoutEntries().isEmpty()) {
                throw new UCMException.CredResetPwdException("Invalid credential state or entries is not empty. State: " + credential.getWorkflowState());
            }

            updatePasswordAndClearCheckOutEntriesForManualReset(session, new UCMCredential(credential),searchParams);

            eventResult = EventResult.SUCCESSFUL;
            logger.info("ManualResetPassword will be reported, please wait UpdatePasswordAgent to do the password update");
        } catch (Exception e) {
            eventMessage = e.getMessage();
            eventResult = EventResult.FAILED;
            throw new UCMException.CredResetPwdException(e.getMessage(), e);
        } finally {
            // The event is built in finally, so it is sent for failures too, and eventMessage
            // stays null on success. Actor and target are both the session user; the credential
            // travels in the UCMEvent and in the notification field.
            UCMEvent ucmEvent = new UCMEvent(session, new UCMCredential(credential));
            IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.ManualResetPassword, session.getUser(), session.getUser(), eventMessage, eventResult);
            event.setField("credentialId",credential.getId());
            event.setField("UCMEventNotification", new UCMEventNotification(new UCMCredential(credential),EnumConstant.EventTypeTO.ManualResetPassword.name(),session.getUser()));
            context.getEventService().reportEvent(event);
        }
    }

    /**
     * Runs only the listener's success handling for the credential. If that throws, the listener's
     * failure handling runs and the error is rethrown as UCMException, so whatever state change
     * happens is done by the listener. The method logger is exited in finally.
     */
    public void updatePasswordAndClearCheckOutEntriesForManualReset(ISession session, IUCMCredential credential, UCMSearchParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmService.updatePasswordAndClearCheckOutEntriesForManualReset", credential.getId());
        try {
            new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onSuccess(credential, searchParams);
        } catch (Throwable e) {
            new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onFailure(credential, e, searchParams);
            throw new UCMException(e.getMessage(), e);
        } finally {
            ml.exit();
        }
    }

    /**
     * The safe regenerates its backup files from the given parameters. The session is not used,
     * and any exception is wrapped in UCMException.
     */
    public void backupCredentials(ISession session, IPasswordSafe safe, Map<String,String> params) {
        try {
            safe.regenerateBackupFilesOnChangeOfCredentialBackupPassword(params);
        } catch (Exception e) {
            throw new UCMException(e.getMessage(), e);
        }
    }

    /**
     * Requests reachable through access policy are appended to the user's own requests without
     * removing duplicates, so a request found both ways may appear twice. The collection returned
     * by listMyRequests is modified in place.
     */
    public Collection<UCMRequestTO> listMyRequests(ISession session) {
        List<UCMRequestTO> requestsByAccessPolicy = repository.listMyRequestsByAccessPolicy(session);
        Collection<UCMRequestTO> requests = repository.listMyRequests(session);
        if(requestsByAccessPolicy != null && !requestsByAccessPolicy.isEmpty()){
            requests.addAll(requestsByAccessPolicy);
        }
        return requests;
    }

    /**
     * Multipart and part credentials go to the multipart routine. For any other credential, the
     * new password (given or random) is set on its target resource first. Each credential linked
     * through a UCMLinkedConnector then gets the same password, either on its own target or only
     * in the database, depending on the connector's flag. A failure on the main credential aborts
     * with UCMException; failures on linked credentials are logged and skipped.
     */
    public void updatePasswordAndClearCheckOutEntries(ISession session, IUCMCredential credential,UCMSearchParams searchParams) throws UCMException {

        // A null searchParams is replaced so that the later getNewPassword and
        // isFromBackgroundTask calls have an object to read. The replacement carries no new
        // password, so a random one is generated.
        if(searchParams == null){
            searchParams = new UCMSearchParams();
        }

        if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart ||
                credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPart){
            updatePasswordAndClearCheckOutEntriesForMultipart(session,credential,searchParams);
        }else{
            // If any linked connector still has this credential checked out, the password is left
            // unchanged. The checkout entries are only cleared, and the credential is saved with
            // the server session before returning.
            if (credential.getCredentialInLinkedConnector(IUCMConstant.WorkflowState.CHECKED_OUT).size() != 0) {
                logger.info("Skip update password for credential " + credential.getId() + " as there are still credential checked out in linked connector");
                credential.makeAvailableForCheckoutNClearCheckOutEntries();
                new UCMRepository(this.context).updateCredential(this.context.getServerSession(), credential,searchParams);
                return;
            }

            // The method logger is exited by hand on every exit path below, because this block has
            // no finally.
            MethodLogger ml = MethodLogger.enter(logger, "ucmService.updatePwdNClearCheckoutEntry", credential.getId());
            Password newPassword = null;
            try {
                // use the given new password, otherwise generate a random one
                if(searchParams.getNewPassword() == null || searchParams.getNewPassword().getClearValue().equals("")){
                    newPassword = credential.getPasswordSafe().generateNewRandomPasswordUsingPasswordMask();
                }else{
                    newPassword = searchParams.getNewPassword();
                }

                updateNewPasswordToTargetResource(session,credential,newPassword,searchParams);
            } catch (Throwable e) {
                ml.exit();
                new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onFailure(credential, e, searchParams);
                throw new UCMException(e.getMessage(), e);
            }

            //Update Linked connector
            // Check if target server password update is disabled
            Map<IUCMCredential, Boolean> linkedCredentialToUpdate = getLinkedCredentialToUpdate(session, credential, searchParams);


            // An empty map means no linked credential exists, so the main update is all that
            // happens.
            if(linkedCredentialToUpdate == null || linkedCredentialToUpdate.isEmpty()){
                ml.exit();
                return;
            }

            Set<IUCMCredential> linkedCredentials = linkedCredentialToUpdate.keySet();

            for (IUCMCredential linkedCredential : linkedCredentials) {
                //Updated credential already update
                if(credential.getUUID().equals(linkedCredential.getUUID())){
                    continue;
                }

                try {
                    if (linkedCredentialToUpdate.get(linkedCredential)) {
                        updateNewPasswordToTargetResource(session,linkedCredential,newPassword,searchParams);
                    } else {
                        logger.debug("Skip update password to the target server for credential " + linkedCredential.getId()
                                + " because update password to the target server is disabled in linked connector" +
                                ", update password will be in database only.");
                        // With the target update disabled, the password is set only on the object
                        // and saved through onSuccess. The linked target server is not contacted.
                        linkedCredential.setPassword(newPassword);
                        new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onSuccess(linkedCredential,searchParams);
                    }
                } catch (Throwable e) {
                    new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onFailure(linkedCredential, e, searchParams);
                    logger.error("Update credential password failed, id='" + linkedCredential.getId() + "'" , e);
                }
            }
            ml.exit();
        }
    }

    /**
     * Order matters here. The recovery file is initialized with the new password before the target
     * is changed, and it is finalized only after the change returns. If the change throws,
     * finalizeRecoveryFile and onSuccess are both skipped, and callers then run onFailure.
     */
    private void updateNewPasswordToTargetResource(ISession session, IUCMCredential credential, Password newPassword,UCMSearchParams searchParams) throws IOException {
        //prepare recovery function
        CredentialRecoveryFunction credRecoveryFunc = new CredentialRecoveryFunction();
        credRecoveryFunc.initializeRecoveryFile(session, credential, newPassword);

        // Change password to target server
        credential.updateNewPasswordToTargetResource(session, newPassword,searchParams.isFromBackgroundTask());

        //finalize recovery
        credRecoveryFunc.finalizeRecoveryFile();

        //fire success
        new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onSuccess(credential,searchParams);
    }

    /**
     * Finds linked-connector objects whose handler equals this credential's target handler and
     * whose connector attribute contains the target's id anywhere. For each other connector id
     * listed in them, it loads the credential with the same user id on that resource. The result
     * maps each such credential, reloaded by id, to the connector's update-target-server flag. The
     * map is empty when there is no target resource or nothing matches.
     */
    private Map<IUCMCredential,Boolean> getLinkedCredentialToUpdate(ISession session, IUCMCredential credential,UCMSearchParams searchParams){
        // Check if target server password update is disabled
        Map<IUCMCredential, Boolean> result = new HashMap<IUCMCredential, Boolean>();
        IPasswordTargetResource targetResource = credential.getTargetResource();

        // A credential without a target resource has nothing to link, so the empty map skips the
        // query.
        if(targetResource == null){
            return result;
        }

        Criterion criteria = Restrictions.conjunction()
                .add(Restrictions.eq("attr_target.resource.handler", targetResource.getHandlerClass()))
                .add(Restrictions.like("attr_connector", targetResource.getId(), LikeExpression.MatchMode.anywhere));

        Map<String,String> params = new HashMap<String,String>();

        Collection<UCMLinkedConnector> listLinkedConnector =
                (Collection<UCMLinkedConnector>) this.findBaseObjectsByCriteria(session, null, criteria, EnumConstant.ObjectClass.UCMLinkedConnector, true, true, params);

        if (listLinkedConnector != null && !listLinkedConnector.isEmpty()) {
            // Update password to the linked connector as well
            for (UCMLinkedConnector linkedConnector : listLinkedConnector) {

                // Verify associated connector that has the same userid and handler
                // If found associated connector
                String[] connectorIds = linkedConnector.getConnectorIds();
                if (connectorIds == null || connectorIds.length < 1)
                    continue;

                // The logged count subtracts one for the connector that is this credential's own
                // resource. Example: ids [A, B, C] found for resource A log 2.
                logger.info("Found " + (connectorIds.length - 1) + " connector(s) linked to '" + credential.getId() + "'@" + targetResource.getId());
                for (String connectorId : connectorIds) {
                    // The credential's own resource is skipped. Every other id is resolved as a
                    // PasswordTargetResource, and ids that do not resolve, or resources with no
                    // credential for this user id, are ignored.
                    if (targetResource.getId().equals(connectorId))
                        continue;

                    IBaseObject connectorObj = QueryUtil.getObject(connectorId, EnumConstant.ObjectClass.PasswordTargetResource, false);
                    if (connectorObj != null) {
                        IUCMCredential lnkCredential = this.findCredentialByUserIdAndTargetResourceUUID(credential.getUserId(), connectorObj.getUUID());
                        if (lnkCredential != null) {
                            logger.debug("Credential '" + lnkCredential.getId() + "'@" + connectorObj.getId() + " has link with '" + credential.getId() + "'@" +  targetResource.getId());
                            // The credential found by user id is reloaded by id with the caller's
                            // search params, so the map holds the repository's full transfer
                            // object.
                            UCMCredentialTO to = this.repository.findCredentialById(session, lnkCredential.getId(), searchParams);
                            IUCMCredential completeCredential = new UCMCredential(to);
                            result.put(completeCredential,linkedConnector.isUpdateTargetServerPassword());
                        }
                    }
                }
            }
            return result;
        }else{
            return result;
        }
    }

    /**
     * Works for a multipart credential or either of its parts. It resolves the multipart parent
     * and its parts, then takes or generates one new password and splits it in half between part 1
     * and part 2. It writes a recovery file for each part and changes the password on the target
     * as the multipart credential, whose current password is the parts' passwords joined. Finally
     * it records success on the parent and on each part with its half.
     */
    private void updatePasswordAndClearCheckOutEntriesForMultipart(ISession session, IUCMCredential credential,UCMSearchParams searchParams){
        MethodLogger ml = MethodLogger.enter(logger, "ucmService.updatePasswordAndClearCheckOutEntriesForMultipart", credential.getId());

        UCMCredentialMultipartTO credentialMultipart = null;
        List<UCMCredentialPartTO> credentialParts = null;
        // Parts in either of these two states count as still in use. They are looked up first
        // under the parent UUID.
        List<IUCMConstant.WorkflowState> states = new ArrayList<IUCMConstant.WorkflowState>();
        states.add(IUCMConstant.WorkflowState.CHECKED_OUT);
        states.add(IUCMConstant.WorkflowState.CHECKIN_OVERDUE);

        logger.info("Checking if parts are ready to update");
        // Both branches rebuild credential from its transfer object so that the concrete class
        // matches the object class. For a part, the parent is loaded by the part's parent UUID.
        if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart) {
            credentialMultipart = (UCMCredentialMultipartTO) credential.toCredentialTO();
            credential = new UCMCredentialMultipart(credentialMultipart);
            credentialParts = repository.findCredentialByParentUUIDandStates(credential.getUUID(),states);
        } else {
            UCMCredentialPartTO credentialPart = (UCMCredentialPartTO) credential.toCredentialTO();
            credential = new UCMCredentialPart(credentialPart);
            credentialMultipart = (UCMCredentialMultipartTO) repository.findCredentialByUUID(session, credentialPart.getParentCredentialUUID(), null);
            credentialParts = repository.findCredentialByParentUUIDandStates(credentialPart.getParentCredentialUUID(),states);
        }

        try {
            //0. Checkout entry must empty
            if(credentialParts != null){
                logger.error("One or more credential parts are still in check out or checkin overdue state");
                throw new UCMException.CredResetPwdException("One or more credential parts are still in check out or checkin overdue state");
            }
            // The parts to update are all parts of the parent for a multipart credential, or, for
            // a part, that part plus its sibling.
            if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart) {
                credentialParts = repository.findCredentialByParentUUID(credentialMultipart.getUUID());
            } else {
                credentialParts = new ArrayList<UCMCredentialPartTO>();
                UCMCredentialPartTO credentialPart = (UCMCredentialPartTO) credential.toCredentialTO();
                credentialParts.add(credentialPart);

                // The sibling index assumes two parts: part 1 looks up part 2, and any other index
                // looks up part 1. Example: a part with index 2 loads part 1.
                int numPart = credentialPart.getPartIndex() == 1 ? 2 : 1;
                credentialPart = repository.findCredentialByParentAndPart(credentialMultipart.getUUID(), numPart);
                credentialParts.add(credentialPart);
            }
            //2. Sort the parts
            Collections.sort(credentialParts);
            //3. Generate new password for the multi part credential
            logger.info("Generate new password");
            IUCMCredential credentialMulti = new UCMCredentialMultipart(credentialMultipart);
            Password newPassword = null;

            // As in the single-credential path, a null or empty given password is replaced by one
            // generated from the parent's safe mask.
            if(searchParams.getNewPassword() == null || searchParams.getNewPassword().getClearValue().equals("")){
                newPassword = credentialMulti.getPasswordSafe().generateNewRandomPasswordUsingPasswordMask();
            }else{
                newPassword = searchParams.getNewPassword();
            }

            //4. Create backup file before updating password
            logger.info("Creating backup file before updating password");
            List<CredentialRecoveryFunction> credRecoveries = new ArrayList<CredentialRecoveryFunction>();
            String currentPasw = "";
            String clearPassw = newPassword.getClearValue();
            // Integer division puts the shorter half first when the length is odd. Example: a
            // 9-character password gives part 1 its first 4 characters and part 2 the remaining 5.
            int part1Length = clearPassw.length() / 2;
            String pasw1 = clearPassw.substring(0,part1Length);
            String pasw2 = clearPassw.substring(part1Length,clearPassw.length());
            for(UCMCredentialPartTO credPart : credentialParts){
                // currentPasw collects each part's stored clear password in sorted order. Example:
                // parts holding "ab" and "cd" yield "abcd", which is used below as the multipart
                // credential's current password.
                currentPasw = currentPasw.concat(credPart.getPassword().getClearValue());

                CredentialRecoveryFunction credRecoveryFunc = new CredentialRecoveryFunction();
                Password newPasw = null;
                // Index 1 gets the first half and every other index gets the second half.
                if(credPart.getPartIndex() == 1){
                    newPasw = new Password(pasw1);
                }else{
                    newPasw = new Password(pasw2);
                }
                // A recovery file is initialized for each part with that part's new half before
                // the target is touched.
                credRecoveryFunc.initializeRecoveryFile(session, new UCMCredential(credPart),newPasw);
                credRecoveries.add(credRecoveryFunc);
            }

            //5. Do update password to target resource
            logger.info("Updating password");
            // The parent object receives the joined current password, so its target update starts
            // from the parts' stored passwords.
            Password currentPassword = new Password(currentPasw);
            credentialMulti.setPassword(currentPassword);
            credentialMulti.updateNewPasswordToTargetResource(session,newPassword,searchParams.isFromBackgroundTask());


            //6. Finalize backup file
            logger.info("Finalizing backup file");
            // The recovery files are finalized only after the target change returned without
            // error.
            for(CredentialRecoveryFunction credentialRecoveryFunction : credRecoveries){
                credentialRecoveryFunction.finalizeRecoveryFile();
            }
            //7. Update state and others
            logger.info("Updating state and others");
            // Success is recorded on the parent first, then on each part after its password field
            // is set to its half.
            new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onSuccess(new UCMCredentialMultipart(credentialMultipart),searchParams);

            for(UCMCredentialPartTO credPart : credentialParts){
                Password newPasw = null;
                if(credPart.getPartIndex() == 1){
                    newPasw = new Password(pasw1);
                }else{
                    newPasw = new Password(pasw2);
                }

                credPart.setPassword(newPasw);
                new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onSuccess(new UCMCredentialPart(credPart),searchParams);
            }
        } catch (Throwable e) {
            logger.error("Update Password and Clear Checkout Entries for Multipart is failed. Message : " + e.getLocalizedMessage());
            if(credentialParts.size() > 1){
                new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onFailure(new UCMCredentialMultipart(credentialMultipart), e,searchParams);
                for(UCMCredentialPartTO credPart : credentialParts){
                    new OnPasswordUpdateToTargetResourceBlockingEventListener(this.context).onFailure(new UCMCredentialPart(credPart), e,searchParams);
                }
            }
            throw new UCMException("Update Password and Clear Checkout Entries for Multipart is failed. Message : " + e.getLocalizedMessage(), e);
        } finally {
            ml.exit();
        }
    }
    
    /**
     * The stored safe is read before the save so that its backup password can be compared with the
     * client's value afterwards. A CredBackupPasswordChange event is reported only when the
     * client's safe is complete and the two passwords differ. A failed save is rethrown as
     * UCMException and reports no event.
     */
    public void updatePasswordSafe(ISession session, IPasswordSafe passwordSafe, Map<String, String> params) {
        IPasswordSafe safeFromDb = (IPasswordSafe) GenericRepository.getInstance().findObjectByUUID(session, passwordSafe.getUUID(), true, params);
        String passwdFromDb = safeFromDb.getCredentialBackupPassword();
        String passwdFromClient = passwordSafe.getCredentialBackupPassword();
        boolean isChanged = false;

        try {

            GenericRepository.getInstance().save(session, AdminOperationTO.ActionTO.Edit,EnumConstant.ObjectClass
                     .PasswordSafe
                    , (ISaveable) passwordSafe);
            
            if (passwordSafe.isComplete()) {
                // Example: a complete safe whose client backup password differs from the stored
                // one sets isChanged. An incomplete safe never raises the event, whatever its
                // value.
                if (!passwdFromClient.equals(passwdFromDb)) {
                    isChanged = true;
                }
            } else {
                // incomplete safe from the client: the backup password is not treated as changed
                isChanged = false;
            }
        } catch (Throwable e) {
             logger.error("Failed to save password safe. Message : " + e.getLocalizedMessage());
             throw new UCMException("Failed to save password safe. Message : " + e.getLocalizedMessage(), e);
        } finally {
            if(isChanged) {
                // No credential is involved, so the event target is set to the safe id and the
                // safe itself travels as a field.
                UCMEvent ucmEvent = new UCMEvent(session, passwordSafe.getId(),passwordSafe.getUUID(),passwordSafe.getParentUUID(),"");
                IEvent event = this.createEvent(ucmEvent, 
                        EnumConstant.EventCategoryTO.UCM,
                        EnumConstant.EventTypeTO.CredBackupPasswordChange, 
                        session.getUser(), 
                        session.getUser(), 
                        "", 
                        EventResult.SUCCESSFUL);
                event.setField("safe",passwordSafe);
                event.setField("CredBackupPasswordChange",isChanged);
                event.setTargetId(passwordSafe.getId());
                context.getEventService().reportEvent(event);
            }
        }
    }
    
    public Collection<? extends IBaseObject> findBaseObjectsByCriteria(ISession session, String storeId, Criterion criteria, EnumConstant.ObjectClass objectClass, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
        return this.repository.findBaseObjectsByCriteria(session, storeId, criteria, objectClass, makeComplete, useServerSession, params);
    }

    public void deleteBaseObject(ISession session, IBaseObject baseObject, boolean useServerSession, UCMSearchParams searchParams) {
        this.repository.deleteBaseObject(session,  baseObject,  useServerSession, searchParams);
    }

    @Override
	public Collection<UCMCredentialTO> listCredentialsByMultiClass(ISession session,
			Collection<EnumConstant.ObjectClass> credentialType) {
		// Failures are rethrown as UCMException with the localized message and the cause of the
		// original exception, not the exception itself.
		try {
			return  this.repository.listCredentialsByMultiClass(session, credentialType);
		} catch (Exception e) {
			throw new UCMException(e.getLocalizedMessage(), e.getCause());
		}
	}

	@Override
	public Collection<UCMCredentialTO> listCredentialsByTypeAndTargetResource(ISession session, Collection<EnumConstant.ObjectClass> credentialTypes, Collection<String> targetResourceUUIDs){
		// Uses the same wrapping as listCredentialsByMultiClass.
		try {
			return this.repository.listCredentialsByTypeAndTargetResource(session, credentialTypes, targetResourceUUIDs);
		} catch (Exception e) {
			throw new UCMException(e.getLocalizedMessage(), e.getCause());
		}
	}

    @Override
	public Collection<IPrincipal> findPrincipalsHavingCredPrivilege(ISession session, String targetResUUID, String ucmCredentialId) {
        try {
        	return 	this.repository.findPrincipalsHavingCredPrivilege(session, targetResUUID, ucmCredentialId);
        } catch (Exception e) {
            throw new UCMException(e.getMessage(), e);
		}
	}

    @Override
    public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivilegeByUserId(ISession session,String userStore, List<String> userId,String role,String userType,String locale){
        // Any Throwable, errors included, is logged and rethrown as UCMException.
        try {
            return this.repository.findUCMCredentialPrivilegeByUserId(session,userStore,userId,role,userType,locale);
        }catch(Throwable e){
            logger.error(e.getMessage(), e);
            throw new UCMException(e.getMessage(), e);
        }
    }

    @Override
    public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivByUserStoreAndUserId(ISession session, String userStore, String userId,IUCMConstant.Role role){
        try {
            return this.repository.findUCMCredentialPrivByUserStoreAndUserId(session,userStore,userId,role);
        }catch(Throwable e){
            logger.error(e.getMessage(), e);
            throw new UCMException(e.getMessage(), e);
        }
    }
    @Override
    public UCMRequestTO findUCMRequestBySearchCriteria(ISession session, UCMRequestSearchCriteria criteria) {
        return repository.findUCMRequestBySearchCriteria(session,criteria);
    }

    @Override
    public ResultTO deleteADFTemplate(ISession s, String adfTpl){
        // Resolves the template by UUID through the query service of the singleton server context,
        // not this instance's context, then has the repository delete it. Any failure, including a
        // cast failure when the UUID names another object class, becomes UCMException.
        try {
            ADFTemplate adfTemplate = (ADFTemplate)J2seServerContext.getInstance().getQueryService().findObjectByUUID(s,adfTpl,null);
            return repository.deleteADFTemplate(s,adfTemplate);
        } catch (Exception e) {
           throw new UCMException(e.getMessage(),e);
        }
    }

    @Override
    public void testChangePassword(UCMCredentialTO credentialTO,Password newPassword, PasswordTargetResource resource, boolean isReset) {
        IUCMCredential credential = new UCMCredential(credentialTO);
        GenericTargetResource genericResource = null;

        //initialize generic resource handler
        String handler = resource.getHandlerClass().toString();
        if(handler.contains("SSH")){
            genericResource = new GenericSSHTargetResource();
        }else if(handler.contains("Telnet")){
            genericResource = new GenericTelnetTargetResource();
        }

        genericResource.initialize(context,resource);

        //for testing update password or reset password
        if(isReset) {
            genericResource.testResetPassword(credential,newPassword);
        }else{
            genericResource.changePassword(credential,newPassword);
        }

    }

    @Override
    public Result updateLastLoginVerificationHistory(ISession session, IUCMCredential credential, IUCMConstant.Result result, String message) {
        Result res = null;
        try{
            res = this.repository.updateLastLoginVerificationHistory(session, credential, result, message);
        } catch (Exception e) {
            logger.error("Failed to update last login verification history");
        }
        return res;
    }

    @Override
    public String getAllowedCharsetforCredentialId() {
        try {
            return J2seServerContext.getInstance().getUCMConfguration().getAllowedCharsetForCredentialId();
        } catch (Exception e) {
            logger.error("Retrieveng attribute AllowedCharsetforCredentialId failed");
            throw new UCMException("Retrieveng attribute AllowedCharsetforCredentialId failed");
        }
    }

    @Override
    public boolean isPsmEnabled(){
        try {
            return J2seServerContext.getInstance().getUCMConfguration().isPanskyEnabled();
        } catch (Exception e) {
            logger.error("Retrieveng attribute PanskyEnabled failed");
            throw new UCMException("Retrieveng attribute PanskyEnabled failed");
        }
    }

    @Override
    public IUCMCredential findCredentialByUserIdAndTargetResourceUUID(String userId ,String resourceUUID){
        UCMCredentialTO credTO = repository.findCredentialByUserIdAndTargetResourceUUID(userId,resourceUUID);

        if (credTO != null) {
            return new UCMCredential(credTO);
        } else {
            return null;
        }
    }

    /**
     * Used by updateCredential's duplicate check for linked-account credentials, which are matched
     * by linked account instead of user id.
     */
    public IUCMCredential findCredentialByLinkAccountAndTargetResourceUUID(String linkAccountUUID ,String resourceUUID){
        UCMCredentialTO credTO = repository.findCredentialByLinkAccountAndTargetResourceUUID(linkAccountUUID,resourceUUID);

        if (credTO != null) {
            return new UCMCredential(credTO);
        } else {
            return null;
        }
    }

    @Override
    public Collection<UCMRequestTO> findUCMRequestByState(ISession session, IUCMConstant.WorkflowState state) {
        return repository.findUCMRequestByState(session, state);
    }

    /**
     * Acts only when PSM is enabled. It loads the credential's target resource and, if that
     * resource has SSO protocols, replaces the request's checkout SSO protocol and port with the
     * first entry the key set's iterator yields. The old values are removed before the new key is
     * checked, so an empty first key leaves the request with neither attribute.
     */
    private UCMRequestTO setSsoProtoclInRequest(ISession session, UCMCredentialTO credTO, UCMRequestTO requestTO){
        if(isPsmEnabled()){
            BaseObjectTO bto = repository.findBaseObjectTOByUUID(session,credTO.getTargetResourceUUID(),true,true,null);
            PasswordTargetResourceTO trTO = new PasswordTargetResourceTO(bto);
            Map<String,String> ssoProtocols = trTO.getAttrSsoProtocol();
            if(ssoProtocols != null && ssoProtocols.size() > 0){
                Set<String> keys = ssoProtocols.keySet();
                Iterator<String> itr = keys.iterator();
                if(itr.hasNext()){
                    if(requestTO.getAttribute("checkout.ssoProtocol") != null){
                        requestTO.removeAttribute("checkout.ssoProtocol");
                    }
                    if(requestTO.getAttribute("checkout.ssoProtocolPort") != null){
                        requestTO.removeAttribute("checkout.ssoProtocolPort");
                    }

                    String key = itr.next();
                    if(key != null && !key.equals("")){
                        requestTO.setCheckOutSsoProtocol(key);
                        requestTO.setCheckOutSsoProtocolPort(ssoProtocols.get(key));
                    }
                }
            }
        }
        return requestTO;
    }

    @Override
    public Collection<UCMCredentialTO> findCredentialsbyUUIDs(ISession session,Collection<String> UUIDs){
        if(UUIDs != null && UUIDs.size() > 0){
            return repository.findCredentialsbyUUIDs(session,UUIDs);
        }
        throw new UCMException("Credential is null");
    }

    @Override
    public Collection<UCMCredentialTO> listCheckedOutCredentials(IUser user, UCMSearchParams searchParams) throws BaseException {
        try {
            return  this.repository.ListCheckedOutCredentials(user, searchParams);
        } catch (Exception e) {
            throw new UCMException(e.getLocalizedMessage(), e.getCause());
        }
    }

    @Override
    public INestedGroup findNestedGroupCompleteTreeByUserStoreIdAndTopGroupId(ISession session, String handlerClass, String userStoreId, String topGroupId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmService.findNestedGroupCompleteTreeByUserStoreIdAndTopGroupId", "handler class : " + handlerClass + " ,user store id : " + userStoreId);
        INestedGroup nestedGroup = NestedGroupFactory.getNestedGroupObject(handlerClass, userStoreId, topGroupId);
        ml.exit();
        return nestedGroup;
    }

    @Override
    public Result createOrEditNestedGroup(ISession session, String handlerClass, String userStoreId, String topGroupId) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmService.createOrEditNestedGroup", "handler class : " + handlerClass + " ,user store id : " + userStoreId + " ,top group id : " + topGroupId);
        INestedGroup nestedGroup = NestedGroupFactory.prepareNewNestedGroup(handlerClass, userStoreId, topGroupId);
        IBaseObject baseObject = context.getQueryService().findObjectByIdClass(session, "NestedGroupId", EnumConstant.ObjectClass.NestedGroup, null);

        GenericRepository genericRepository = GenericRepository.getInstance();
        AdminOperationTO.ActionTO action = null;
        NestedGroup saveable = null;

        if (baseObject != null) {
            logger.info("Edit nested group");
            action = AdminOperationTO.ActionTO.Edit;
            saveable = (NestedGroup) context.getUpdateService().edit(session, baseObject, null);
        } else {
            logger.info("Create nested group");
            action = AdminOperationTO.ActionTO.Create;
            saveable = (NestedGroup) context.getUpdateService().create(session, EnumConstant.ObjectClass.NestedGroup, null);
        }

        saveable.setFrom(nestedGroup);
        ml.exit();

        return genericRepository.saveAndGetResult(session, action, ResourceClassMap.getObjectClassForAuthz(saveable.getObjectClass()), saveable);
    }

    @Override
    public void deleteNestedGroup() {
        logger.info("Delete nested group");
        repository.deleteNestedGroup();
    }

    @Override
    public void deleteUserFromUCMRelation(String userUUID) {
        logger.info("Delete User From UCM Relation");
        repository.deleteUserFromUCMRelation(userUUID);
    }

    @Override
    public void manualUpdatePassword(ISession session, IUCMCredential credential, Password newPassword) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmService.manualUpdatePassword", "Credential : " + credential.getId());
        EventResult eventResult = EventResult.INCONCLUSIVE;
        String eventMessage = null;
        try {
            logger.info("Checking preconditions");
            Preconditions.checkNull(session, "Session is null");
            Preconditions.checkNull(credential, "Credential is null");

            logger.info("Checking if session authenticated");
            if (!session.isAuthenticated()) {
                logger.error("Session is not authenticated");
                throw new IllegalArgumentException("Session is not authenticated");
            }

            if (credential.getWorkflowState() != IUCMConstant.WorkflowState.PENDING_RESET || !credential.getCheckoutEntries().isEmpty()) {
                logger.error("Invalid credential state or entries is not empty. State: " + credential.getWorkflowState());
                throw new UCMException.CredResetPwdException("Invalid credential state or entries is not empty. State: " + credential.getWorkflowState());
            }

            logger.info("Setting new password");
            UCMSearchParams searchParams = new UCMSearchParams();
            searchParams.setNewPassword(newPassword);
            // Setting fromBackgroundTask to true passes that flag on to the target update of each
            // credential changed below.
            searchParams.setFromBackgroundTask(true);

            logger.info("Update password");
            updatePasswordAndClearCheckOutEntries(session, credential,searchParams);

            eventResult = EventResult.SUCCESSFUL;
            logger.info("ManualResetPassword will be reported, please wait UpdatePasswordAgent to do the password update");
        } catch (Exception e) {
            eventMessage = e.getMessage();
            eventResult = EventResult.FAILED;
            logger.error("Manual update password failed. Message : " + e.getMessage());
            throw new UCMException.CredResetPwdException(e.getMessage(), e);
        } finally {
            logger.info("Report event");
            UCMEvent ucmEvent = new UCMEvent(session, credential);
            IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.ManualResetPassword, session.getUser(), session.getUser(), eventMessage, eventResult);
            event.setField("credentialId",credential.getId());
            event.setField("UCMEventNotification", new UCMEventNotification(credential, EnumConstant.EventTypeTO.ManualResetPassword.name(),session.getUser()));
            context.getEventService().reportEvent(event);
            ml.exit();
        }
    }

    @Override
    public UCMExternalLoginLogTO findExternalLoginLogById(ISession session, String id) {
        return this.repository.findExternalLoginLogById(session, id);
    }

    @Override
    public UCMExternalSessionLogTO findExternalSessionLogById(ISession session, String id) {
        return this.repository.findExternalSessionLogById(session, id);
    }

    @Override
    public List<UCMExternalLoginLogTO> findExternalLoginLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        return this.repository.findExternalLoginLogs(session, searchParam);
    }

    @Override
    public List<UCMExternalSessionLogTO> findExternalSessionLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        return this.repository.findExternalSessionLogs(session, searchParam);
    }

    @Override
    public List<UCMExternalCommandLogTO> findExternalCommandLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        return this.repository.findExternalCommandLogs(session, searchParam);
    }

    @Override
    public boolean savePSMLoginLogs(ISession session, List<UCMExternalLoginLogTO> extnLoginLogs, boolean reportEventOnly) {
        boolean returnValue = true;
        if ( extnLoginLogs != null && !extnLoginLogs.isEmpty() ) {
            try {
                for ( UCMExternalLoginLogTO loginLog : extnLoginLogs ) {
                    this.repository.saveExternalLoginLog(loginLog);
                }
            } catch (Exception e) {
                returnValue = false;
                logger.error("Save external login logs failed. Message : " + e.getMessage(), e);
            }
            return returnValue;
        } else {
            logger.info("No login logs to be saved.");
            return returnValue;
        }
    }

    @Override
    public boolean savePSMSessionStartLogs(ISession session, List<UCMExternalSessionLogTO> extnSessionLogs, boolean reportEventOnly) {
        boolean returnValue = true;
        if ( extnSessionLogs != null && !extnSessionLogs.isEmpty() ) {
            try {
                for ( UCMExternalSessionLogTO sessionStartLog : extnSessionLogs ) {
                    this.repository.saveExternalSessionLog(sessionStartLog);
                }
            } catch (Exception e) {
                returnValue = false;
                logger.error("Save external session logs failed. Message : " + e.getMessage(), e);
            }
            return returnValue;
        } else {
            logger.info("No session logs to be saved.");
            return returnValue;
        }
    }

    @Override
    public boolean savePSMCommandLogs(ISession session, List<UCMExternalCommandLogTO> extnCommandLogs, boolean reportEventOnly) {
        boolean returnValue = true;
        if ( extnCommandLogs != null && !extnCommandLogs.isEmpty() ) {
            try {
                for ( UCMExternalCommandLogTO commandLog : extnCommandLogs ) {
                    this.repository.saveExternalCommandLog(commandLog);
                }
            } catch (Exception e) {
                returnValue = false;
                logger.error("Save external command logs failed. Message : " + e.getMessage(), e);
            }
            return returnValue;
        } else {
            logger.info("No command logs to be saved.");
            return returnValue;
        }
    }

    @Override
    public boolean savePSMLogoutLogs(ISession session, List<UCMExternalLoginLogTO> extnLogoutLogs, boolean reportEventOnly) {
        boolean returnValue = true;
        if ( extnLogoutLogs != null && !extnLogoutLogs.isEmpty() ) {
            // The array only holds the loaded records; i advances only after a save succeeds.
            UCMExternalLoginLogTO[] logsToBeUpdated = new UCMExternalLoginLogTO[extnLogoutLogs.size()];
            try {
                int i = 0;
                for ( UCMExternalLoginLogTO logoutLog : extnLogoutLogs ) {
                    if ( logoutLog.getLoginId() != null && !logoutLog.getLoginId().equals("") ) {
                        logsToBeUpdated[i] = this.repository.findExternalLoginLogById(session, logoutLog.getLoginId());
                        logsToBeUpdated[i].setEndTime(logoutLog.getEndTime());
                        logsToBeUpdated[i].setLoginpid(logoutLog.getLoginpid());
                        this.repository.saveExternalLoginLog(logsToBeUpdated[i]);
                        i++;
                    } else {
                        throw new Exception("LoginId is required for logout log: " + logoutLog);
                    }
                }
            } catch (Exception e) {
                returnValue = false;
                logger.error("Update external login logs failed. Message : " + e.getMessage(), e);
            }
            return returnValue;
        } else {
            logger.info("No login logs to be updated.");
            return returnValue;
        }
    }

    @Override
    public boolean savePSMSessionEndLogs(ISession session, List<UCMExternalSessionLogTO> extnSessionLogs, boolean reportEventOnly) {
        boolean returnValue = true;
        if ( extnSessionLogs != null && !extnSessionLogs.isEmpty() ) {
            UCMExternalSessionLogTO[] logsToBeUpdated = new UCMExternalSessionLogTO[extnSessionLogs.size()];
            try {
                int i = 0;
                for ( UCMExternalSessionLogTO sessionLog : extnSessionLogs ) {
                    if ( sessionLog.getSessionId() != null && !sessionLog.getSessionId().equals("") ) {
                        logsToBeUpdated[i] = this.repository.findExternalSessionLogById(session, sessionLog.getSessionId());
                        logsToBeUpdated[i].setEndTime(sessionLog.getEndTime());
                        logsToBeUpdated[i].setOnOffFlag(sessionLog.getOnOffFlag());
                        logsToBeUpdated[i].setCommLogFileMd5(sessionLog.getCommLogFileMd5());
                        logsToBeUpdated[i].setScreenLogFileMd5(sessionLog.getScreenLogFileMd5());
                        this.repository.saveExternalSessionLog(logsToBeUpdated[i]);
                        i++;
                    } else {
                        logger.error("Can not update session log without SessionId, UCMExternalSessionLog:" + sessionLog);
                    }
                }
            } catch (Exception e) {
                returnValue = false;
                logger.error("Update external login logs failed. Message : " + e.getMessage(), e);
            }
            return returnValue;
        } else {
            logger.info("No session logs to be updated.");
            return returnValue;
        }
    }

    @Override
    public boolean reportEventForPSMTargetResource(String sessionToken, PSMTargetResourceEventTO event, Map<String, String> params) {
        Session session = Session.restore(sessionToken, false);
        if(event.getEventType().equals("1")) {
            PSMTargetResourceSessionStartEvent sessionStartEvent = new PSMTargetResourceSessionStartEvent(session, event);
            sessionStartEvent.report(context);
        }else if(event.getEventType().equals("2")) {
            PSMTargetResourceSessionEndEvent sessionEndEvent = new PSMTargetResourceSessionEndEvent(session, event);
            sessionEndEvent.report(context);
        }else if(event.getEventType().equals("3")){
            PSMCommandEvent commandEvent = new PSMCommandEvent(session, event);
            commandEvent.report(context);
        }else{
            throw new UCMException("PSM Event type not recognized: " + event.getEventType());
        }

        return true;
    }

    public Collection<UCMRequestTO> findRequestByCredentialUUID(ISession session, String uuid){
        return this.repository.findRequestByCredentialUUID(session, uuid);
    }

    @Override
    public Collection<UCMRequestTO> findCheckedOutRequestsByUserAndCredUuid(ISession session, IUser user, String credUuid) {
        return this.repository.findCheckedOutRequestsByUserAndCredUuid(session, user, credUuid);
    }

    /**
     * Checks in order that the consumer exists, that the logged user matches the consumer's user
     * or group, that the location restriction allows the session, and that the credential id is
     * registered. Each failure throws its own UCMProgrammaticException subtype, so the method
     * returns normally only with true.
     */
    private boolean validateConsumer(ISession session, String consumerId,String credId) throws UCMException.UCMProgrammaticException {
       boolean res = false;
       PasswordConsumer consumer = repository.findPasswordConsumerById(session, consumerId);
       if(consumer != null) {
            if(validateConsumerUserId(session, consumer)) {
                if(validateConsumerLocation(session, consumer)) {
                    res = validateConsumerCredId(consumer, credId);
                    if(!res){
                        throw new UCMException.UCMProgrammaticException.InvalidCredentialId("Credential id '" + credId + "' not registered in " + consumerId);
                    }
                } else {
                    throw new UCMException.UCMProgrammaticException.InvalidLocation();
                }
            } else {
                throw new UCMException.UCMProgrammaticException.InvalidUserId("User id '" + session.getUserId() + "' not registered in " + consumerId);
            }
       } else {
           throw new UCMException.UCMProgrammaticException.InvalidConsumerId("Consumer id '" + consumerId + "' not found");
       }
       return res;
    }

    /**
     * Each registered id is compared with equals, which is case-sensitive. A consumer with no id
     * list matches nothing and logs an error.
     */
    private boolean validateConsumerCredId(PasswordConsumer consumer, String credId) {
        String[] credIds = consumer.getCredIds();
        if (credIds != null) {
            for (String tmpCredId : credIds) {
                if (tmpCredId.equals(credId))
                    return true;
            }
        } else {
            logger.error("Consumer credential ids not found!");
        }
        return false;
    }

    /**
     * An empty consumer user id turns this check off. Otherwise the value is read as type, dash,
     * id. Example: "User-admin@StoreA" gives type "User" and id "admin@StoreA", and a logged user
     * "admin" in store "StoreA" matches, because the store is appended only when the id has an "@"
     * after its first character. Any other type is treated as a group: "Group-ops@StoreA" checks
     * membership of group "ops" in store "StoreA".
     */
    private boolean validateConsumerUserId(ISession session, PasswordConsumer consumer) {
        String consumerUserId = consumer.getAuthenticatedUserId();
        if(consumerUserId == null || consumerUserId.equals("")) {
            logger.debug("Skip consumer validation by User Id"); // skip checking
            return true;
        } else {
            String loggedUserId = session.getUserId();
            int pos = consumerUserId.indexOf("-");
            // With no dash, indexOf gives -1, so type is the whole value, and after pos++ the id
            // is the whole value too.
            String type = pos > 0 ? consumerUserId.substring(0, pos) : consumerUserId;
            pos ++;
            String id = "";
            if(consumerUserId.length() > pos) {
                id = consumerUserId.substring(pos);
            }
            if(type.equals("User")) {
                String loggedStoreId = session.getUser().getUserStore().getId();
                logger.debug("logged user: " + loggedUserId + "@" + loggedStoreId);
                logger.debug("consumer user: " + id);
                return (loggedUserId + (id.lastIndexOf("@") > 0 ? "@" + loggedStoreId : "" )).equals(id);
            } else { // check for group membership
                // Without an "@", the group id is the whole id and the store defaults to
                // "DefaultStore". The group lookup and the member listing use the server session,
                // not the caller's.
                pos = id.lastIndexOf("@");
                String groupId = pos > 0 ? id.substring(0,pos) : id;
                pos ++;
                String userStoreId = "DefaultStore";
                if(id.length()>pos) {
                    userStoreId = id.substring(pos);
                }
                IUserStore userStore = RealmRepository.getInstance().findUserStoreById(context.getServerSession(), userStoreId);
                UserRepository userRepository = new UserRepository(userStore);
                IGroup group = userRepository.findGroupById(context.getServerSession(), groupId);
                IBaseObject[] members = context.getQueryService().getMembers(context.getServerSession(), group, null);
                // Only members that are users are compared by id; a member that is itself a group
                // is not expanded here.
                for(IBaseObject baseObject : members) {
                    if(baseObject instanceof IUser && ((IUser)baseObject).getId().equals(loggedUserId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the consumer has no location restriction UUID, when the UUID is not in the
     * cached object repository (a warning is logged), or when the object is another kind of access
     * restriction. Only a LocationRestriction is evaluated, through its handler: the deny/allow
     * result when the handler supports those rules, otherwise isFulfilled.
     */
    private boolean validateConsumerLocation(ISession session, PasswordConsumer consumer) {
        String uuid = consumer.getLocationRestriction();
        if (uuid != null && !uuid.equals("")) {
            IAccessRestriction bo = (IAccessRestriction)context.getCachedObjectRepository().getObjectByUUID(uuid);
            if (bo == null) {
                logger.warn("LoginRestriction module object is null for uuid="+ uuid);
            } else {
                if (bo instanceof LocationRestriction) {
                    // The handler is fetched by object class and id and initialized with the
                    // restriction before either check runs.
                    IAccessRestrictionHandler h = (IAccessRestrictionHandler)context.getModuleHandler(bo.getObjectClass(), bo.getId());

                    h.initialize(context, bo);

                    IAccessRestrictionHandler.UsingDenyAllowRules.Result rs2 = null;

                    logger.debug("Condition checking " + bo.getObjectClass() + ' ' + bo.getId() + ' ' + bo.getHandlerClass() + " " + h);
                    boolean b;
                    if (h instanceof IAccessRestrictionHandler.UsingDenyAllowRules) {
                        IAccessRestrictionHandler.UsingDenyAllowRules h2 = null;
                        h2 = (IAccessRestrictionHandler.UsingDenyAllowRules)h;
                        rs2 = h2.fulfill(context,  null, bo, session, null);
                        b = rs2.isAllowed();
                    } else {
                        b = h.isFulfilled(context, null, bo, session, null);
                    }

                    logger.debug("Condition fulfilled=" + b + " for " + bo.getObjectClass() + ' ' + bo.getId() + ' ' + bo.getHandlerClass());
                    return b;
                } else {
                    logger.debug("Skip consumer validation by location"); // skip checking for other access restriction modules
                }

            }
        }
        return true;
    }

    /**
     * After validateConsumer passes, the credential is loaded by id and returned. A missing
     * credential returns null with a FAILED event rather than an exception. Any exception,
     * including the specific validation errors, is wrapped in BaseException. A ConsumePassword
     * event carrying the credential, or null when none was loaded, is reported in finally.
     */
    public UCMCredentialTO consumePassword(ISession session, String consumerId,String credId) throws BaseException {
        UCMCredentialTO cred = null;
        String eventMessage = "";
        EventResult eventResult = EventResult.INCONCLUSIVE;
        MethodLogger ml = MethodLogger.enter(logger, "ucmSvc.consumePassword",session.getUserId(), "consumerId=" + consumerId, "credId=" + credId);
        try {
            if(!validateConsumer(session, consumerId, credId)){
                AuthenticationException err = new AuthenticationException();
                eventResult = EventResult.FAILED;
                eventMessage = err.getMessage();
                throw  err;
            }

            cred = repository.findCredentialById(session, credId, null);
            if(cred == null){
                eventMessage = "Credential " + credId + " not found";
                eventResult = EventResult.FAILED;
            }else{
                eventResult = EventResult.SUCCESSFUL;
            }
        } catch (Exception e) {
            eventResult = EventResult.FAILED;
            eventMessage = e.getMessage();
            throw new BaseException(e);
        }finally {
            // setup event
            UCMEvent ucmEvent = new UCMEvent(session,(cred != null? new UCMCredential(cred) : null));
            ucmEvent.setBaseEventInfo(
                    EnumConstant.EventCategoryTO.UCM,
                    EnumConstant.EventTypeTO.ConsumePassword,session.getUser(), session.getUser(), eventResult);
            ucmEvent.setMessage(eventMessage);
            IResponse res = ucmEvent.toEventResponseData(null);
            IEvent event = ucmEvent.toEvent(res);
            event.setField("credentialId",(cred != null? cred.getId() : ""));
            event.setField("UCMEventNotification", new UCMEventNotification((cred != null? new UCMCredential(cred) : null),EnumConstant.EventTypeTO.ConsumePassword.name(),session.getUser()));
            context.getEventService().reportEvent(event);
            ml.exit();
        }
        return cred;
    }

    @Override
    public ResultTO deleteCredential(ISession session, UCMCredentialTO credential, Map<String, String> params) throws BaseException {
        String eventMessage = "";
        EventResult eventResult = EventResult.INCONCLUSIVE;
        try{
            ResultTO ucmResult = repository.deleteCredential(session, credential, params);
            eventResult = EventResult.SUCCESSFUL;
            return ucmResult;
        } catch (UCMException ucme){
            throw ucme;
        }
        catch (BaseException e) {
            eventResult = EventResult.FAILED;
            eventMessage = e.getMessage();
            logger.error("Delete Credential is failed, credId=" + credential.getId());
            throw new UCMException("Delete Credential is failed, credId=" + credential.getId());
        } finally {
            UCMEvent ucmEvent = new UCMEvent(session, new UCMCredential(credential));

            ucmEvent.setBaseEventInfo(
                    EnumConstant.EventCategoryTO.UCM,
                    EnumConstant.EventTypeTO.DeleteCredential,
                    session.getUser(),
                    session.getUser(),
                    eventResult
            );
            ucmEvent.setMessage(eventMessage);
            IResponse res = ucmEvent.toEventResponseData(null);
            IEvent event = ucmEvent.toEvent(res);
            event.setField("credentialId",credential.getId());
            event.setField("UCMEventNotification", new UCMEventNotification(new UCMCredential(credential),EnumConstant.EventTypeTO.DeleteCredential.name(), session.getUser()));
            context.getEventService().reportEvent(event);
        }
    }

    @Override
    public List<UCMExternalLogTO> findPsmLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        return this.repository.findPsmLogs(session,searchParam);
    }

    @Override
    public void saveLatestRelationsByRelationAndCreator(ISession s, UCMRequestTO request) {
        UCMRequestAttributeHistory requestAttributeHistory = new UCMRequestAttributeHistory(s, request);
        List<UCMRelationTO> lst = requestAttributeHistory.genUCMRelationTOForRequestAttributeHistory();
        if(lst != null && lst.size() > 0) {
            LazyLoadedList<UCMRelationTO> tmpLst =  new LazyLoadedList<UCMRelationTO>();
            for( int nI =0; nI < lst.size(); nI ++) {
                tmpLst.add(lst.get(nI));
            }
            this.repository.saveLatestRelationsByRelationAndCreator(s, tmpLst);
        }
    }

    @Override
    public List<UCMRelationTO> getLatestRelationsByRelationAndCreator(ISession session, UCMRequestTO request) {
        return this.repository.getLatestRelationsByRelationAndCreator(session, request);
    }

    @Override
    public void testShellScriptUpdatePassword(ShellScriptTemplate shellScriptTemplate, UCMCredentialTO credentialTO, Password newPassword, boolean isReset, UCMTestScriptParam param) {
        if(shellScriptTemplate == null) {
            throw new UCMException.CredVerificationException("Test shell script update password failed, shellScriptTemplate must be specified!");
        }
        if(param == null) {
            param = new UCMTestScriptParam();
        }
        // create connection & login
        int timeout = shellScriptTemplate.getAttributeIntegerValueWithDefault("timeout");
        // The template timeout is in seconds and is converted to milliseconds for the connection.
        // Example: 30 becomes 30000.
        timeout = timeout * 1000; // in millisecond
        TelnetSshConnection connection = new TelnetSshConnection(timeout, null);
        UCMCredentialTO superuserCredential = new UCMCredentialTO();
        superuserCredential.setUserId(param.getSuperuserId());
        superuserCredential.setPassword(param.getSuperuserPassword());

        int port = param.getPort();
        String host = param.getHost();
        String userId = isReset ? param.getTestConnectionUser() : credentialTO.getUserId();
        String password = isReset ? (param.getTestConnectionPassword() != null ? param.getTestConnectionPassword().getClearValue() : null) : (credentialTO.getPassword() != null ? credentialTO.getPassword().getClearValue() : null);
        String loginPrompt = shellScriptTemplate.getAttributeStringValueWithDefault("prompt.loginUsername");
        String passwordPrompt = shellScriptTemplate.getAttributeStringValueWithDefault("prompt.loginPassword");
        String shellPrompt = shellScriptTemplate.getAttributeStringValueWithDefault("prompt.shellPrompt");
        String connectionProtocol = shellScriptTemplate.getAttributeStringValueWithDefault("connection.protocol");
        // Only the exact SSH name selects SSH; any other or missing value falls back to Telnet.
        IUCMConstant.TargetResourceProtocol protocol = IShellScriptTemplate.ConnectionProtocol.SSH.name().equals(connectionProtocol) ? IUCMConstant.TargetResourceProtocol.SSH : IUCMConstant.TargetResourceProtocol.Telnet;

        ConnectorSession session = null;
        try {
            // The last login argument is false here, while testShellScriptConnection passes true.
            session = connection.login(protocol, new AMListener(protocol), userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, false);

            // perform update password task
            if(isReset) {
                 // The script is handed the SSH or Telnet session object that matches the chosen
                 // protocol.
                 shellScriptTemplate.executeBeanShell((protocol == IUCMConstant.TargetResourceProtocol.SSH ? session.getSshSession() : session.getTelnetSession()),
                        new UCMCredential(credentialTO),
                        newPassword,
                        shellScriptTemplate.getAttributeStringValueWithDefault("script.reset.password"),
                        new UCMCredential(superuserCredential)
                );
            }else{
                shellScriptTemplate.executeBeanShell((protocol == IUCMConstant.TargetResourceProtocol.SSH ? session.getSshSession() : session.getTelnetSession()),
                        new UCMCredential(credentialTO),
                        newPassword,
                        shellScriptTemplate.getAttributeStringValueWithDefault("script.change.password"),
                        new UCMCredential(superuserCredential)
                );
            }

        } catch (Exception e) {
            logger.error("Test shell script update password failed, please check configuration for host{host=" + host
                    + "}, port{port=" + port
                    + "}, protocol={" + protocol.name()
                    + "}, userId={" + userId
                    + "}, and password!",e);
            throw new UCMException.CredVerificationException("Test shell script update password failed, please check configuration for host{host=" + host
                    + "}, port{port=" + port
                    + "}, protocol={" + protocol.name()
                    + "}, userId={" + userId
                    + "}, and password!",e);
        }finally {
            if(session != null) {
                connection.disconnect(session);
            }
        }

    }

    @Override
    public void testShellScriptConnection(ShellScriptTemplate shellScriptTemplate, UCMTestScriptParam param) {
        if(shellScriptTemplate == null) {
            throw new UCMException.CredVerificationException("Test shell script connection failed, shellScriptTemplate must be specified!");
        }
        if(param == null) {
            param = new UCMTestScriptParam();
        }

        int timeout = shellScriptTemplate.getAttributeIntegerValueWithDefault("timeout");
        timeout = timeout * 1000; // in millisecond
        TelnetSshConnection connection = new TelnetSshConnection(timeout, null);
        int port = param.getPort();
        String host = param.getHost();
        String userId = param.getTestConnectionUser();
        String password = param.getTestConnectionPassword() != null ? param.getTestConnectionPassword().getClearValue() : null;
        String loginPrompt = shellScriptTemplate.getAttributeStringValueWithDefault("prompt.loginUsername");
        String passwordPrompt = shellScriptTemplate.getAttributeStringValueWithDefault("prompt.loginPassword");
        String shellPrompt = shellScriptTemplate.getAttributeStringValueWithDefault("prompt.shellPrompt");
        String connectionProtocol = shellScriptTemplate.getAttributeStringValueWithDefault("connection.protocol");
        IUCMConstant.TargetResourceProtocol protocol = IShellScriptTemplate.ConnectionProtocol.SSH.name().equals(connectionProtocol) ? IUCMConstant.TargetResourceProtocol.SSH : IUCMConstant.TargetResourceProtocol.Telnet;

        try {
            connection.login(protocol, new AMListener(protocol), userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, true);
        } catch (Exception e) {
            logger.error("Test shell script connection failed, please check configuration for host{host=" + host
                    + "}, port{port=" + port
                    + "}, protocol={" + protocol.name()
                    + "}, userId={" + userId
                    + "}, and password!",e);
            throw new UCMException.CredVerificationException("Test shell script connection failed, please check configuration for host{host=" + host
                    + "}, port{port=" + port
                    + "}, protocol={" + protocol.name()
                    + "}, userId={" + userId
                    + "}, and password!",e);
        }
    }

    @Override
    public UCMRequestTO findCompleteUCMRequestByUUID(ISession session, String reqUuid) {
        return repository.findCompleteUCMRequestByUUID(session, reqUuid);
    }

    @Override
    public IPasswordSafe findPasswordSafeByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
        return this.repository.findPasswordSafeByUUID(session, uuid, makeComplete, params);
    }

    @Override
    public WorkflowRequestTO saveModifiedTargetResource(ISession session, PasswordTargetResourceTO targetResourceTO, Map<String, String> params) {
        return this.repository.saveModifiedTargetResource(session, targetResourceTO, params);
    }
    
    @Override
    public WorkflowRequestTO addNewTargetResource(ISession ses, PasswordTargetResourceTO targetResourceTO, Map<String, String> params) {
        return repository.addNewTargetResource(ses, targetResourceTO, params);
    }

    @Override
    public int validateLicenceCreateConnector(ISession session, String storeId, String connectorHandler) {
        int maxAllowedCreateConnector = this.licence.getUCMModule().getMaxResources();
        if(maxAllowedCreateConnector !=0){
            logger.info("Licence.getUCMModule().getMaxResource={" + maxAllowedCreateConnector + "}");
            if(maxAllowedCreateConnector  == -1){
                return -1;
            }
            Map<String, String> params = new HashMap<String, String>();
            if(storeId != null) {
                params.put("persistence.store.id", storeId);
            }
            Criterion criteria = null;
            if(connectorHandler!=null){
                criteria = Restrictions.eq("handlerClass", connectorHandler);
            }
            // Only the UUID column is fetched, since only the row count is used.
            Table t = context.getQueryService().retrieveDetails(session, EnumConstant.ObjectClass.PasswordTargetResource, criteria, new String[]{"UUID"}, params);
            int recordsFound = t.getData().length;
            if(recordsFound < maxAllowedCreateConnector){
                return 0;
            }
        }
        return maxAllowedCreateConnector;
    }

    @Override
    public void saveAccountDiscovery(ISession session, List<AccountDiscovery> accounts) {
        this.repository.saveAccountDiscovery(session, accounts);
    }

    @Override
    public ArrayList<UCMRequestTO> listMyTasks(ISession session) {
        List<UCMRequestTO> requests = repository.listMyTasks(session);
        Set<UCMRequestTO> requestSet = new HashSet<UCMRequestTO>(requests);
        UCMConfiguration configuration = J2seServerContext.getInstance().getUCMConfguration();
        if(configuration.isEnableNestedGroupWorkflow()){
            logger.info("Nested group workflow is enabled");
            List<UCMRequestTO> nestedRequests = repository.listMyTasksForNestedGroup(session);
            requestSet.addAll(nestedRequests);
        }
        return new ArrayList<UCMRequestTO>(requestSet);
    }

    @Override
    public Collection<IPasswordTargetResource> getPasswordTargetResourceByType(ISession session, String targetRscType, Map<String, String> params) {
        return this.repository.getPasswordTargetResourceByType(session, targetRscType, params);
    }

    @Override
    public List<UCMUserTO> listUCMCredUserIdByTargetRscUUID(ISession session, String targetRscUUID,List<String> excludedUserIds) {
        return this.repository.listUCMCredUserIdByTargetRscUUID(session, targetRscUUID,excludedUserIds);
    }

    @Override
    public boolean validateServerDirectory(String path, boolean autoCreate) {
        File file = new File(path);
        if (!file.exists()) {
            try {
                if(autoCreate) {
                    if(file.mkdirs()){
                        logger.info("New directory created: " + file.getAbsolutePath());
                    }else {
                        return false;
                    }
                }else {
                    return false;
                }
            } catch (Exception e) {
                logger.error("Failed to create directory: " + file.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean validateBackupDirectory(String backupFolder, String safeId, boolean autoCreate) {
        UCMHelper helper = new UCMHelper();
        String path = helper.genBackupFolder(backupFolder, safeId);
        return validateServerDirectory(path, autoCreate);
    }

    @Override
    public Map<String,String> retrieveDynamicCredTagIdsByHandlerClass(ISession session, String handlerClass) {
        return this.repository.retrieveDynamicCredTagIdsByHandlerClass(session, handlerClass);
    }

    public List<IDynamicCredTag> listDynamicCredTag(ISession session, Criterion criteria, boolean complete, Map<String, String> params){
        return repository.listDynamicCredTag(session, criteria, complete, params);
    }

    /**
     * The UUID list is converted into the array form the repository method takes.
     */
    public List<String> findBaseObjectUUIDsByDynamicCredTagUUIDs(ISession session, EnumConstant.ObjectClass objectClass, List<String> tagUUIDs, Map<String, String> params){
        String []uuids = tagUUIDs.toArray(new String[0]);
        return repository.findBaseObjectUUIDsByDynamicCredTagUUIDs(session,objectClass,uuids,params);
    }

    @Override
    public UCMGwSessionTO saveGwSession(ISession ses, UCMGwSessionTO gwSession) {
        return this.repository.saveGwSession(ses, gwSession);
    }

    @Override
    public int updateHasFinishedRecordingGwSession(ISession ses, int inactiveDuration) {
        return this.repository.updateHasFinishedRecordingGwSession(ses, inactiveDuration);
    }

    @Override
    public int updateEndtimeGwSession(ISession ses, String shortSessionId) {
        return this.repository.updateEndtimeGwSession(ses, shortSessionId);
    }

    @Override
    public int updateLastHeartbeatGwSession(ISession ses, String shortSessionId) {
        return this.repository.updateLastHeartbeatGwSession(ses, shortSessionId);
    }

    @Override
    public int updateVideoGwSession(ISession ses, String shortSessionId, File file) throws IOException {
        return this.repository.updateVideoGwSession(ses, shortSessionId, file);
    }

    @Override
    public int updateVideoGwSessionAsArchived(ISession ses, String shortSessionId) throws IOException {
        return this.repository.updateVideoGwSessionAsArchived(ses, shortSessionId);
    }

    @Override
    public int updateIsConvertingGwSession(ISession ses, String shortSessionId) {
        return this.repository.updateIsConvertingGwSession(ses, shortSessionId, true);
    }

    @Override
    public boolean isRecordingFinished(ISession ses, String shortSessionId) {
        return this.repository.isRecordingFinished(ses, shortSessionId);
    }

    @Override
    public UCMGwSessionTO findGwSessionById(ISession ses, String shortSessionId) {
        UCMGwParams prm = new UCMGwParams();
        prm.setShortSessionId(shortSessionId);
        List<UCMGwSessionTO> gwSessions = this.repository.findGwSessions(ses, prm);
        return gwSessions != null && gwSessions.size() > 0 ? gwSessions.get(0) : null;
    }

    @Override
    public List<UCMGwSessionTO> findGwSessionForConverting(ISession ses) {
        UCMGwParams prm = new UCMGwParams();
        prm.setHasFinishRecording(1);
        prm.setIsConverting(0);
        prm.setIsHasFailed(0);
        prm.setProcessedBy(context.getCompleteServer().getId());
        return this.repository.findGwSessionsNoVideo(ses, prm, 1);
    }

    @Override
    public List<UCMGwSessionTO> findUnfinishedVideoConversionOlderThan(ISession ses, Date date) {
        UCMGwParams prm = new UCMGwParams();
        prm.setHasFinishRecording(1);
        prm.setIsHasFailed(0);
        prm.setIsVideoExisted(0);
        prm.setSessionEndTime(date);
        return this.repository.findGwSessionsNoVideo(ses, prm, -1);
    }

    @Override
    public int claimGwSessionForConverting(ISession ses) {
        // find first record with proper params
        UCMGwParams prm = new UCMGwParams();
        prm.setHasFinishRecording(1);
        prm.setIsConverting(0);
        prm.setIsHasFailed(0);
        List<UCMGwSessionTO> gwSessions = this.repository.findGwSessionsNoVideo(ses, prm, 1);
        if(gwSessions != null && !gwSessions.isEmpty()){
            String shortSessionId = gwSessions.get(0).getShortSessionId();
            // update ProcessedBy making sure no other VC Server or AM Server doing this process
            String serverId = context.getCompleteServer().getId();
            this.repository.updateGwSessionProcessedBy(ses, shortSessionId, serverId);
        }
        return 0;
    }

    @Override
    public List<UCMGwSessionTO> findFailedGwSession(ISession ses) {
        UCMGwParams prm = new UCMGwParams();
        prm.setHasFinishRecording(1);
        prm.setIsConverting(0);
        prm.setIsHasFailed(1);
        prm.setProcessedBy(context.getCompleteServer().getId());
        return this.repository.findGwSessionsNoVideo(ses, prm, 1);
    }

    @Override
    public List<UCMGwSessionTO> findGwSessionForVideoArchiving(ISession ses, int daysOlder) {
        UCMGwParams prm = new UCMGwParams();
        prm.setHasFinishRecording(1);
        prm.setIsConverting(1);
        prm.setIsVideoExisted(1);

        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date());
        c1.add(Calendar.DATE, -1 * daysOlder);
        prm.setSessionEndTime(c1.getTime());

        return this.repository.findGwSessions(ses, prm);
    }

    @Override
    public int updateHashGwSession(ISession ses, String shortSessionId) {
        if (logger.isDebugEnabled()){
            logger.debug("Updating gw_hash value where short session id = " + shortSessionId + ".");
        }
        return this.repository.updateHashGwSession(ses, shortSessionId);
    }

    @Override
    public int updateIsConvertingGwSession(ISession ses, String shortSessionId, boolean isConverting) {
        return this.repository.updateIsConvertingGwSession(ses, shortSessionId, isConverting);
    }

    @Override
    public void deleteGwSession(String shortSessionId) {
        this.repository.deleteGwSession(shortSessionId);
    }

    @Override
    public List<UCMGwSessionReportTO> findGwSessionReports(ISession session, UCMGwParams searchParams) {
        return repository.findGwSessionReports(session, searchParams);
    }

    @Override
    public File getVideoByShortSessionId(ISession session, String shortSessionId, String tmpFolder, String archiveFolder) {
        return this.repository.getVideoByShortSessionId(session, shortSessionId, tmpFolder, archiveFolder);
    }

    @Override
    public List<String> archiveVideo(ISession session, String archiveFolder, int daysOlder) {
        return this.repository.archiveVideo(session, archiveFolder, daysOlder);
    }

    @Override
    public int updateTmpVideoIsProcessedInArchiveFolder(ISession ses, String shortSessionId, int fromSeq, int toSeq, boolean isConverting, File chunkFolder) throws IOException {
        return this.repository.updateTmpVideoIsProcessedInArchiveFolder(ses, shortSessionId, fromSeq, toSeq, isConverting, chunkFolder);
    }

    @Override
    public int updateTmpVideoIsProcessed(ISession ses, String shortSessionId, int fromSeq, int toSeq, boolean isConverting) {
        return this.repository.updateTmpVideoIsProcessed(ses, shortSessionId, fromSeq, toSeq, isConverting);
    }

    @Override
    public int updateTmpVideoIsProcessed(ISession ses, String shortSessionId, int fromSeq, int toSeq) {
        return this.repository.updateTmpVideoIsProcessed(ses, shortSessionId, fromSeq, toSeq, true);
    }

    @Override
    public List<String> findGwTmpVideoToProceedInArchiveFolder(ISession ses, int numberOfChunk, File chunkFolder) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMService.findGwTmpVideoToProceedInArchiveFolder()", "numberOfChunk=" + numberOfChunk);
        try {
            UCMGwParams prm = new UCMGwParams();
            prm.setNumberOfChunk(numberOfChunk);
            prm.setIsHasFailed(0);
            prm.setProcessedBy(this.context.getCompleteServer().getId());
            return this.repository.findGwTmpVideoToProceedInArchiveFolder(ses, prm, chunkFolder);
        } catch (Exception e) {
            logger.error("Exception thrown during find temporary video to process in archive folder", e);
            throw new UCMException("Exception thrown during find temporary video to process in archive folder", e);
        } finally {
            ml.exit();
        }
    }

    @Override
    public int claimGwSessionForPartialConversion(ISession ses, int numberOfChunk) {
        // find first record with proper params
        UCMGwParams prm = new UCMGwParams();
        prm.setNumberOfChunk(numberOfChunk);
        prm.setIsHasFailed(0);
        List<String> shortSessionIds = this.repository.listShortSessionIdToProceed(ses, prm);
        if(shortSessionIds != null && !shortSessionIds.isEmpty()){
            String shortSessionID = shortSessionIds.get(0);

            // update ProcessedBy making sure no other VC Server or AM Server doing this process
            String serverId = context.getCompleteServer().getId();
            return this.repository.updateGwSessionProcessedBy(ses, shortSessionID, serverId);
        }
        return 0;
    }

    @Override
    public List<String> findGwTmpVideoToProceed(ISession ses, int numberOfChunk) {
        UCMGwParams prm = new UCMGwParams();
        prm.setNumberOfChunk(numberOfChunk);
        prm.setIsHasFailed(0);
        prm.setProcessedBy(this.context.getCompleteServer().getId());
        return this.repository.listShortSessionIdToProceed(ses, prm);
    }

    @Override
    public int claimGwSessionForPartialConversionInArchiveFolder(ISession ses, int numberOfChunk, File chunkFolder) {
        // find first record with proper params
        UCMGwParams prm = new UCMGwParams();
        prm.setNumberOfChunk(numberOfChunk);
        prm.setIsHasFailed(0);
        List<String> shortSessionIds = this.repository.findGwTmpVideoToProceedInArchiveFolder(ses, prm, chunkFolder);
        if(shortSessionIds != null && !shortSessionIds.isEmpty()){
            String shortSessionID = shortSessionIds.get(0);

            // update ProcessedBy making sure no other VC Server or AM Server doing this process
            String serverId = context.getCompleteServer().getId();
            return this.repository.updateGwSessionProcessedBy(ses, shortSessionID, serverId);
        }
        return 0;
    }

    @Override
    public UCMTmpVideoTO saveGwTemporaryVideo(ISession ses, UCMTmpVideoTO tmpVideo) {
        return this.repository.saveGwTemporaryVideo(ses, tmpVideo);
    }

    @Override
    public File saveGwTemporaryVideoInArchiveFolder(ISession session, UCMTmpVideoTO tmpVideo, File chunkFolder) throws IOException {
        return this.repository.saveGwTemporaryVideoInArchiveFolder(session, tmpVideo, chunkFolder);
    }

    @Override
    public List<UCMTmpVideoTO> findGwTmpVideoById(ISession ses, String shortSessionId, boolean isRaw, int numberOfChunk) {
        UCMGwParams prm = new UCMGwParams();
        prm.setShortSessionId(shortSessionId);
        prm.setNumberOfChunk(numberOfChunk);
        prm.setIsRaw(isRaw ? 1 : 0);
        prm.setIsBeingProcessed(0);
        return this.repository.findGwTemporaryVideo(ses, prm);
    }

    @Override
    public List<UCMTmpVideoTO> findGwTmpVideoByIdInArchiveFolder(ISession session, String shortSessionId, boolean isRaw, int numberOfChunk, File chunkFolder) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMService.findGwTmpVideoByIdInArchiveFolder()",
                "shortSessionId=" + shortSessionId, "isRaw=" + isRaw, "numberOfChunk" + numberOfChunk);
        try {
            UCMGwParams searchParam = new UCMGwParams();
            searchParam.setShortSessionId(shortSessionId);
            searchParam.setNumberOfChunk(numberOfChunk);
            searchParam.setIsRaw(isRaw ? 1 : 0);
            searchParam.setIsBeingProcessed(0);
            return this.repository.findGwTmpVideoByIdInArchiveFolder(session, chunkFolder, searchParam);
        } catch (Exception e) {
            logger.error("Exception thrown during find temporary video in archive folder.", e);
            throw new UCMException("Exception thrown during find temporary video in archive folder.", e);
        } finally {
            ml.exit();
        }
    }

    @Override
    public int deleteGwTmpVideoById(ISession ses, String shortSessionId) {
        return this.repository.deleteGwTemporaryVideoById(ses, shortSessionId);
    }

    @Override
    public int updateTmpVideosNotProcessed(ISession session, String shortSessionId) {
        return this.repository.updateTmpVideosNotProcessed(session, shortSessionId);
    }

    @Override
    public int updateTmpVideosNotProcessedInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
        return this.repository.updateTmpVideosNotProcessedInArchiveFolder(session, shortSessionId, chunkFolder);
    }

    @Override
    public int deleteTmpPartialMP4ById(ISession ses, String shortSessionId) {
        return this.repository.deleteTmpPartialMP4ById(ses, shortSessionId);
    }

    @Override
    public int deleteTmpPartialMP4ByIdInArchiveFolder(ISession ses, String shortSessionId, File chunkFolder) throws IOException {
        return this.repository.deleteTmpPartialMP4ByIdInArchiveFolder(ses, shortSessionId, chunkFolder);
    }

    @Override
    public UCMRecordedAppTO saveGwRecordedApplication(ISession ses, UCMRecordedAppTO recordedApplication) {
        return this.repository.saveGwRecordedApplication(ses, recordedApplication);
    }

    @Override
    public UCMRecordedAppTO updateEndtimeGwRecordedApplication(ISession ses, String shortSessionId , int pid) {
        return this.repository.updateEndtimeGwRecordedApplication(ses, shortSessionId, pid);
    }

    @Override
    public List<UCMRecordedAppTO> findGwRecordedApplications(ISession session, UCMGwParams searchParams) {
        return this.repository.findGwRecordedApplications(session, searchParams);
    }

    @Override
    public List<UCMRecordedCommandTO> findGwRecordedCommand(ISession session, UCMGwParams searchParams) {
        return this.repository.findGwRecordedCommand(session, searchParams);
    }

    @Override
    public UCMRecordedCommandTO saveGwRecordedCommand(ISession ses, UCMRecordedCommandTO recordedCommand) {
        return this.repository.saveGwRecordedCommand(ses, recordedCommand);
    }

    @Override
    public int updateGwSessionReviewedBy(ISession session, String shortSessionId, String reviewerId, Date reviewTime) {
        if (logger.isDebugEnabled()) {
            logger.debug("update reviewer of GwSession["+shortSessionId+"] by " + reviewerId);
        }
        return this.repository.updateGwSessionReviewedBy(session, shortSessionId, reviewerId, reviewTime);
    }

    @Override
    public int updateHasFailedGwSession(ISession ses, String shortSessionId, boolean isHasFailed) {
        return this.repository.updateHasFailedGwSession(ses, shortSessionId, isHasFailed);
    }

    @Override
    public void cleanResultFileInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) {
        this.repository.cleanResultFileInArchiveFolder(session, shortSessionId, chunkFolder);
    }

    @Override
    public void prepareVideoManualConversion(ISession session, String shortSessionId) throws IOException {
        this.repository.prepareVideoManualConversion(session, shortSessionId);
    }

    @Override
    public void prepareVideoManualConversionInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
        this.repository.prepareVideoManualConversionInArchiveFolder(session, shortSessionId, chunkFolder);
    }

    @Override
    public int restoreFailedVideo(ISession session, UCMConfiguration ucmConfig, IHousekeepingPolicy policy) {
        return this.repository.restoreFailedVideo(session, ucmConfig, policy);
    }

    @Override
    public int updateAndClaimGwSession(ISession session, int numOfSession) {
        return this.repository.updateAndClaimGwSession(session, numOfSession);
    }

    @Override
    public UCMRequestTO setAvailableLoginStrategy(ISession session, UCMRequestTO request) throws BaseException{

        UCMCredentialTO credential = request.getCredentials().get(0);
        BaseObjectTO configuration = this.repository.findUCMConfiguration(session, true, null);

        IPasswordSafe safe = this.repository.getPasswordSafeByUuid(session, credential.getSafeUUID(), true, true, null);

        request.setAvailableLoginStrategy(UCMRequestCheckoutPolicy.getLoginStrategyMap(this.context, session, request, configuration,safe));

        return request;
    }

    @Override
    public  List<UCMRequestTO> prepareNewRequests(ISession session, String title, List<String> credentialUuids) throws BaseException {
        if(credentialUuids != null && credentialUuids.size() > 0) {
            List<UCMRequestTO> res = new ArrayList<UCMRequestTO>();
            UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(true);
            resultCriteria.setIncludePassword(false);
            resultCriteria.setIncludeStaticTag(false);
            List<UCMCredentialTO> credentialTOs = this.repository.getCredentialTOByUuids(session, credentialUuids.toArray(new String[credentialUuids.size()]), resultCriteria);
            // A missing title becomes "request-" plus the current time in
            // year-month-day_hour-minute-second form. As a result, the configured
            // DefaultRequestTitle in prepareNewRequest is not applied to these requests.
            if(title == null || title.isEmpty()) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    title = "request-" + dateFormat.format(new java.util.Date());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for(UCMCredentialTO credentialTO : credentialTOs){
                UCMRequestTO requestTO = null;
                try {
                    logger.debug("Preparing request for credential id: "+credentialTO.getId());
                    requestTO = this.prepareNewRequest(session, title, credentialTO);
                } catch (Exception e) {
                    logger.error("Failed when preparing checkout request for credential: " + credentialTO.getId(), e);
                }
                if(requestTO != null){
                    res.add(requestTO);
                }
            }
            if(res.size() == 0){
                throw new UCMException("Preparing Checkout Request is failed. Please see server log for details");
            }
            return res;
        } else {
            throw new UCMException("No credential is selected");
        }
    }

    @Override
    public UCMRequestTO prepareNewRequest(ISession session, String title, String credentialUuid) throws BaseException {
        UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(true);
        resultCriteria.setIncludePassword(true);
        resultCriteria.setIncludeStaticTag(false);
        UCMCredentialTO credential = this.repository.getCredentialTOByUuid(session, credentialUuid, resultCriteria);

        if(credential == null){
            throw new QueryException.ObjectNotFound() ;
        }
        return prepareNewRequest(session, title, credential);
    }

    /**
     * Creates the request and starts a new workflow for it in a fresh Hibernate session wrapper.
     * It fills the title, comment rules, checkout reasons and login strategies from the
     * configuration, stores the workflow id and name, injects the actions available now and
     * commits. It then adds next approvers and custodians from the authorization context. Any
     * exception becomes UCMWorkflowException, and the wrapper is always closed.
     */
    public UCMRequestTO prepareNewRequest(ISession session, String title, UCMCredentialTO credential) throws BaseException {

        HibernatePersistenceProvider.SessionWrapper wrapper = null;
        try{
            // a single, non-null credential is required
            if(credential == null){
                throw new UCMException.UCMWorkflowException.MultiCredNotSupportedOrNullCred("credential is null");
            }

            MethodLogger ml = MethodLogger.enter(logger, "ucmSvc.prepareCheckoutReq",  session.getUserId(), "reqTitle=" + title, credential.getId());

            UCMRequestTO request = new UCMRequestFactory().createRequest(session, credential, title);

            wrapper = this.repository.getSessionWrapper(false, null, null);
            UCMWorkflowContext workflowContext = new UCMWorkflowContext(session, wrapper, request);

            Workflow workflow = workflowContext.getWorkflow();
            // The workflow is initialized with initial action 0 and the transient map that carries
            // the context. Its returned id links the request to the workflow instance.
            long id = workflow.initialize(WF_NAME, 0, workflowContext.getTransientMap());// start workflow

            BaseObjectTO configuration = this.repository.findUCMConfiguration(session, true, null);

            // Only for an empty title, the macros in DefaultRequestTitle are replaced with the
            // credential's user id, its target resource id and the current time formatted as
            // hour-day-month.
            if(title == null || title.length() < 1) {
                String defaultRequestTitle =  configuration.getAttributeStringValueWithDefault("DefaultRequestTitle");
                defaultRequestTitle = defaultRequestTitle.replace(IUCMConstant.RequestTitleMacro.CRED_USER_ID.getMacroName(), credential.getUserId());
                IPasswordTargetResource targetRsc =  this.repository.findPasswordTargetResourceByUUID(session, credential.getTargetResourceUUID(), false, true, null);
                defaultRequestTitle = defaultRequestTitle.replace(IUCMConstant.RequestTitleMacro.TARGET_RES_ID.getMacroName(), targetRsc.getId());
                SimpleDateFormat reqTime = new SimpleDateFormat("HH-dd-MM");
                defaultRequestTitle = defaultRequestTitle.replace(IUCMConstant.RequestTitleMacro.TIME.getMacroName(),reqTime.format(Calendar.getInstance().getTime()));
                request.setTitle(defaultRequestTitle);
            }

            request.setRequestCommentMandatory(configuration.getAttributeBooleanValueWithDefault("IsCreateRequestCommentMandatory"));
            request.setApproveRejectCommentMandatory(configuration.getAttributeBooleanValueWithDefault("IsApproveRejectRequestCommentMandatory"));
            request.setHideVerifyLoginInCreatingRequest(configuration.getAttributeBooleanValueWithDefault("HideVerifyLoginInCreatingRequest"));
            request.setAvailableCheckoutReason(configuration.getAttributeStringMultiValuesWithDefault("CheckoutReason"));

            IPasswordSafe safe = this.repository.getPasswordSafeByUuid(session, credential.getSafeUUID(), true, true, null);

            request.setAvailableLoginStrategy(UCMRequestCheckoutPolicy.getLoginStrategyMap(this.context, session, request, configuration,safe));

            request.setWorkflowId(id); //save workflow id
            request.setWorkflowName(workflow.getWorkflowName(id));

            // The actions available right after initialization are computed from the workflow and
            // stored on the request held by the context.
            UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(workflowContext.getRequest());
            workflowRequest.injectAvailableActions(session, workflow, workflowContext.getTransientMap());

            // The commit happens before the approver lists are computed, so a failure in those
            // lookups still leaves the workflow entry saved while the call throws.
            wrapper.commit();

            //Next Level Approver Data
            UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, new UCMCredential(credential), IUCMConstant.Role.Requester, request);
            // A null set from the approver lookup sets the list to null instead of leaving it
            // empty, so callers must handle both a null list and an empty one.
            Set<IPrincipal> listApproverForBizHour = J2seServerContext.getInstance().getServerAuthzContext().listNextLevelApproverForBizHour(ucmAuthzCtx);
            if (listApproverForBizHour != null) {
                for(IPrincipal approver : listApproverForBizHour){
                    request.getListNextApprovers().add(approver.toPrincipalTO());
                }
            }else{
                request.setListNextApprovers(null);
            }
            //Custodian Data
            Set<IPrincipal> listApproverForOffBizHour = J2seServerContext.getInstance().getServerAuthzContext().listNextLevelApproverForOffBizHour(ucmAuthzCtx);
            if (listApproverForOffBizHour != null) {
                for(IPrincipal approver : listApproverForOffBizHour){
                    request.getListNextCustodians().add(approver.toPrincipalTO());
                }
            }else{
                request.setListNextCustodians(null);
            }

            ml.exit();

            return request;

        }catch (Exception e){
            throw new UCMException.UCMWorkflowException(e.getMessage(), e);
        }finally {
            if( wrapper != null) {
                wrapper.close();
            }
        }
    }

    /**
     * Method for retrieving and saving Processed WorkflowRequest (Approve, Reject or cancel actions)
     * @param session - Session of User which processes the Request
     * @param action - Workflow action
     * @param request - Request transport object
     * @param saveParam - saveRequest param
     * @return - Saved (after update) Request transport object
     * @throws UCMException.UCMWorkflowException - When workflow exception occurs
     */

    @Override
    public UCMRequestTO submitRequestAction(ISession session, UCMRequestTO request, IUCMConstant.WorkflowAction action) throws UCMException {
        return this.submitRequestAction(session,request,action,null);
    }

    @Override
    public UCMRequestTO submitRequestAction(ISession session, UCMRequestTO request, IUCMConstant.WorkflowAction action, UCMSaveParamRequestTO saveParam) throws UCMException {

        EventResult result = EventResult.INCONCLUSIVE;
        StringBuffer eventMessage = new StringBuffer();

        HibernatePersistenceProvider.SessionWrapper sessionWrapper = null;

        if(saveParam == null){
            saveParam = new UCMSaveParamRequestTO();
        }
        LazyLoadedList<UCMCredentialTO> credentials = request.getCredentials();
        if (credentials.size() > 1) {
            throw new UCMException.UCMWorkflowException.MultiCredNotSupportedOrNullCred("Multiple credential in one request is not supported");
        }else if(credentials.size() > 0){
            BaseException exception = null;
            BaseRuntimeException runtimeException = null;

            UCMCredentialTO credential = credentials.get(0);

            MethodLogger ml = MethodLogger.enter(logger, "ucmSvc.submitReqAction",  session.getUserId(), "credId=" + credential.getId(), "reqTitle=" + request.getTitle(), "action=" + action.getName());

            try{
                IUCMCredential iucmcredential = new UCMCredential(credential);
                // Displaying the password of an RDP-restricted credential is refused when the
                // normal target has an ADF template but the gateway target has none.
                if (iucmcredential.isRestrictedUsageOnRDPTargetResource()
                        && action == IUCMConstant.WorkflowAction.DISPLAY_PASSWORD) {

                    PasswordTargetResourceTO normalResource = iucmcredential.getTargetResource().toPasswordTargetResourceTO();
                    PasswordTargetResourceTO gatewayResource = iucmcredential.getGatewayTargetResource().toPasswordTargetResourceTO();

                    if (normalResource.getADFTemplateUUID() != null
                            && gatewayResource.getADFTemplateUUID() == null) {
                        throw new UCMException.CredVerificationException("No ESSO template is assigned to the RDP Target Resource: " +
                                gatewayResource.getId() + ".\n" + "This action cannot be performed.");
                    }
                }

                // Titles are cut to 256 characters before saving. Example: a 300-character title
                // keeps its first 256.
                if (request.getTitle() != null && request.getTitle().length() > 256) {
                    logger.warn("Attempt to save Request Title longer than 256 chars:" + request.getTitle());
                    request.setTitle(request.getTitle().substring(0,256));
                }

                sessionWrapper = this.repository.getSessionWrapper(false, null, null); // create sessionWrapper which will be used to save to DB the request at the very end

                // The check-in-overdue flag from saveParam goes into the workflow context, which
                // the workflow functions read.
                UCMWorkflowContext workflowContext = new UCMWorkflowContext(session, sessionWrapper, request, saveParam.isCheckInByCheckInOverdueTask());
                Workflow workflow = workflowContext.getWorkflow();

                // The context must be the very instance recovered from its own transient map;
                // otherwise no action is run.
                if (workflowContext != UCMWorkflowContext.fromTransientMap(workflowContext.getTransientMap())) {//valid workflow context
                    throw new UCMException.UCMWorkflowException("Invalid workflow context!");
                }

                // A change-history relation recording this action is added before the workflow
                // runs, so it is saved together with the request.
                UCMRequestChangeHistory changeHistory = new UCMRequestChangeHistory(session,request,action);
                request.getChangeHistory().add(changeHistory.toUCMRelationTO()); // add ucmRelation

                request.setLastModifierUUID(session.getUserUUID());

                workflow.doAction(request.getWorkflowId(), action.getActionId(), workflowContext.getTransientMap()); //run workflow action
                request.setLastModifiedTime(new Date());

                //Save Credential form  workflowContext
                if(credential.isDirty()){
                    // updateCredential opens and commits its own session wrapper, separate from
                    // the one used for the request, and reports its own Create or Edit event.
                    this.updateCredential(session, new UCMCredential(credential), new UCMSaveParamCredentialTO(false));
                }

                //save to db and remove workflow entry
                this.repository.saveRequest(sessionWrapper.getSession(), request);
                // In PENDING_APPROVAL, a relation is saved for the next approver and another for
                // the custodian when their UUIDs are set, with the roles Approver and Custodian.
                if(request.getIntWorkflowState() == IUCMConstant.WorkflowState.PENDING_APPROVAL.code()) {
                    //auto create relation CONTEXT.NEXT
                    LazyLoadedList<UCMRelationTO> nextApprover = new LazyLoadedList<UCMRelationTO>();
                    if(request.getNextApproverUuid() != null && !request.getNextApproverUuid().isEmpty()) {
                        UCMRelationTO relNextApprover = new UCMRelationTO().asNextApprover.init(request, credential, session.getUserUUID());
                        relNextApprover.asNextApprover.setApprover(request.getNextApproverUuid(), session.getUser().getObjectClass(), IUCMConstant.Role.Approver);
                        nextApprover.add(relNextApprover);
                    }
                    if(request.getCustodianUuid() != null && !request.getCustodianUuid().isEmpty()) {
                        UCMRelationTO relCustodian = new UCMRelationTO().asNextApprover.init(request, credential, session.getUserUUID());
                        relCustodian.asNextApprover.setApprover(request.getCustodianUuid(), session.getUser().getObjectClass(), IUCMConstant.Role.Custodian);
                        nextApprover.add(relCustodian);
                    }
                    this.repository.saveRelations(sessionWrapper.getSession(), nextApprover);
                }

                UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
                workflowRequest.injectAvailableActions(session, workflow, workflowContext.getTransientMap());

                // step 6: commit the transaction
                sessionWrapper.commit();
                result = EventResult.SUCCESSFUL;

                // The auto-login URL is kept only when the request is still pending approval, and
                // it is also cleared on failure.
                if(!(request.getIntWorkflowState() == IUCMConstant.WorkflowState.PENDING_APPROVAL.code())){
                    request.setUcmAutoLoginUrl("");
                }

                return request;
            }catch (Exception e){

                request.setUcmAutoLoginUrl("");

                result = EventResult.FAILED;

                eventMessage.append(e.getMessage());
                // BaseRuntimeExceptions propagate unchanged. All other exceptions are wrapped in
                // UCMWorkflowException, and BaseExceptions are also kept for the event.
                if(e instanceof BaseException){
                    exception = (BaseException)e;
                } else if(e instanceof  BaseRuntimeException){
                    runtimeException=(BaseRuntimeException) e;
                    throw runtimeException;
                }

                throw new UCMException.UCMWorkflowException(e.getMessage(), e);
            }finally {
                // The wrapper is closed before the event is reported, so event listeners do not
                // see this transaction.
                if( sessionWrapper != null){
                    sessionWrapper.close();
                }
                // step 6: report event
                UCMSubmitRequestActionEvent event = new UCMSubmitRequestActionEvent(session, new UCMCredential(credential), request, action, result, eventMessage.toString(), exception, runtimeException);
                event.report(this.context);
                if(ml!= null){
                    ml.exit();
                }
            }
        }

        return  request;
    }

    /**
     * Method for approve/reject/cancel given list of Requests
     * @param session - Session of User which processes the Request
     * @param action - Workflow action
     * @param requests - Requests do be processed (Approve, Reject or cancel actions)
     * @return - Saved (after update) Requests transport objects
     * @throws BaseException - When no request could be submitted
     **/

    public List<UCMRequestTO> submitRequests(ISession session, Collection<UCMRequestTO> requests, IUCMConstant.WorkflowAction action)
            throws BaseException {
        if (requests != null && requests.size() > 0) {
            List<UCMRequestTO> requestsTO = new ArrayList<UCMRequestTO>();
            for (UCMRequestTO request : requests) {
                UCMRequestTO requestTO = null;
                try {
                    // If the custodian is approving the request, need to change the action to custodian approve.
                    IUCMConstant.WorkflowAction requestAction = action;
                    // Example: APPROVE on a request whose validated actions include
                    // CUSTODIAN_APPROVE is sent as CUSTODIAN_APPROVE, while REJECT is always sent
                    // as given.
                    if ((action == IUCMConstant.WorkflowAction.APPROVE || action == IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE) &&
                            request.getWorkflowInfo().getValidatedActions().contains(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE)) {
                        requestAction = IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE;
                    }
                    requestTO = submitRequestAction(session, request, requestAction);
                } catch (Exception e) {
                    // log and continue with the next request
                    logger.error("Failed when submitting request for credential : " + request.getCredentials().get(0).getId() + ". Message : " + e.getLocalizedMessage());
                }
                if(requestTO != null){
                    requestsTO.add(requestTO);
                }
            }
            if(requestsTO.size() == 0){
                throw new UCMException("Submitting request is failed. Please see server log for details");
            }else{
                return requestsTO;
            }
        } else {
            throw new UCMException("Request is null");
        }
    }


    /**
     * Retrieves the requests of the session's user, together with the requests granted by access policy.
     * @param session - Session of requesting user
     * @return - List of retrieved Requests
     * @throws BaseException - when unexpected exception occurs
     */

    public List<UCMRequestTO> getMyRequests(ISession session) throws BaseException {

        List<UCMRequestTO> requestsByAccessPolicy = repository.listMyRequestsByAccessPolicy(session);

        List<UCMRequestTO> requests = repository.getMyRequests(session);
        if(requestsByAccessPolicy != null && !requestsByAccessPolicy.isEmpty()){
            requests.addAll(requestsByAccessPolicy);
        }
        return requests;
    }

    /**
     * Saves the request with a new change history entry; reports an event when vetting is added.
     * @param s
     * @param request
     */

    @Override
    public void saveRequest(ISession s, UCMRequestTO request) {

        // step 0. add a new entry in change history
        UCMRequestChangeHistory changeHistory = new UCMRequestChangeHistory(s, request, null);
        request.getChangeHistory().add(changeHistory.toUCMRelationTO()); // add ucmRelation

        // step 1: save to db
        this.repository.saveRequest(s, request);

        // step 2: generate event and send audit/alert
        if(request.getRequestSavePurpose() == IUCMConstant.RequestSavePurpose.ADD_VETTING.getCode()){
            UCMRequestSaveEvent event = new UCMRequestSaveEvent(s, request);
            event.report(this.context);
        }
    }


    /**
     * Extended method for checking out credential from Request
     * @param checkOutCtx - check out context (session, credential, request, expiry)
     * @return - Checked out credential in Result transport object
     */

    @Override
    public UCMCheckoutResult checkOutEx(UCMCheckoutContext checkOutCtx) {

        UCMRequestTO workflowRequest = null;

        ISession session = checkOutCtx.getSession();
        IUCMCredential credential = checkOutCtx.getCredential();
        String workflowRequestUUID = checkOutCtx.getWorkflowRequestUUID();
        Date expiryTime = checkOutCtx.getExpiryDate();

        EventResult eventResult = EventResult.INCONCLUSIVE;
        MethodLogger ml = MethodLogger.enter(logger, "ucmSvc.checkOutEx",
                session.getUserId(),
                "credId=" + credential.getId(),
                "reqUUID=" + workflowRequestUUID, "checkOutExpiredAt=" + expiryTime);

        IUCMCredential gatewayCredential = null;

        BaseException exception = null;
        BaseRuntimeException runtimeException = null;
        String eventMsg = null;
        try {
            // step 0: check basic session, input parameters and ensure workflow context info present
            Preconditions.checkNull(session, "Session is null");
            Preconditions.checkNull(credential, "Credential is null");

            if (!session.isAuthenticated()) {
                throw new AuthenticationException("Session is not authenticated");
            }
            //Find and verify request by workflowRequestUUID
            if (workflowRequestUUID != null && workflowRequestUUID.length() > 3) {
                workflowRequest = new UCMRepository().findUCMRequestByUUID(session, workflowRequestUUID);
            }
            if (workflowRequest == null) {
                logger.info("Workflow request " + workflowRequestUUID + " not found in internal store, could be external workflow id that cannot be verified");
            }

            ensureAuthorizedRequester(session, credential, workflowRequest);
            // init result, by default use the original credential
            UCMCheckoutResult result = new UCMCheckoutResult(credential.toCredentialTO(), credential.getTargetResource().toPasswordTargetResourceTO(), null);

            if (!checkOutCtx.isViewPasswordOnlyWithoutCheckout()) {

                logger.info("Check out credential: " + credential.getId());

                // step 1. validate session and credential state to checkout
                credential.validateCheckout(checkOutCtx);

                // step 2. checkout policy
                CheckedoutCredential checkoutCredential = new CheckedoutCredential(checkOutCtx);

                // step 3. perform the checkout
                checkoutCredential.performCheckout();

                // The gateway credential is kept for the event, so the checkout event can name it.
                gatewayCredential = checkoutCredential.getGatewayCredentialAssociatedToThisRequest();

                Collection<IUCMCredential> credentialsToCheckout = checkoutCredential.toUCMCredentials();
                // step 4. save the credential to database
                logger.info("Checking out ..." + checkoutCredential);
                // The checkout entries of all credentials in the checkout, gateway included, are
                // saved in one repository call.
                this.repository.updateCredentialCheckOutEntries(session, credentialsToCheckout.toArray(new IUCMCredential[0]));
                // The reload copies the stored state and version back into the caller's credential
                // object, so that object carries the saved version.
                IUCMCredential updatedCredential = findCredentialById(session, credential.getId(), null);
                credential.toCredentialTO().setFrom(updatedCredential.toCredentialTO());
                credential.toCredentialTO().setVersion(updatedCredential.getVersion());
                // step 5. preparing the result which may come from the original and the gateway credential
                result = new UCMCheckoutResult(credential.toCredentialTO(), credential.getTargetResource().toPasswordTargetResourceTO(), checkoutCredential.getCheckoutEntries());

                repository.updateCredentialsUsage(session, credentialsToCheckout.toArray(new IUCMCredential[0]));
            }
            eventResult = EventResult.SUCCESSFUL;
            eventMsg = EventResult.SUCCESSFUL.getLabel();

            return result;
        } catch (Exception e) {
            eventResult = EventResult.FAILED;
            eventMsg = e.getMessage();

            // BaseRuntimeExceptions propagate unchanged; everything else becomes
            // CredCheckoutException, and BaseExceptions are also kept for the event.
            if (e instanceof BaseException) {
                exception = (BaseException) e;
            } else if (e instanceof BaseRuntimeException) {
                runtimeException = (BaseRuntimeException) e;
                throw runtimeException;
            }

            throw new UCMException.CredCheckoutException(e.getMessage(), e);
        } finally {

            // step 7 notify any listener to generate event
            UCMCheckOutEvent checkOutEvent = new UCMCheckOutEvent(session, credential, eventResult, eventMsg, exception, runtimeException, checkOutCtx, gatewayCredential);
            checkOutEvent.report(this.context);
            ml.exit();
        }
    }

    /**
     * Method for checking out a credential by authorised requester according to given request
     * @param session - User Session
     * @param credentialTO - Credential to be checked out
     * @param workflowRequestUUID - Checking out credential request UUID
     * @param expiryTime - Expiry time
     * @param searchParams - Additional information regarding credential check out process
     * @return - Checked out credential attributes
     */

    public UCMCheckoutResult checkOut(ISession session, UCMCredentialTO credentialTO, String workflowRequestUUID, Date expiryTime, UCMSearchParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "UCMService:checkOut",session != null ? session.getUserId() : "-", credentialTO.getId());

        UCMCheckoutResult result = null;
        try {
            searchParams = searchParams == null ? new UCMSearchParams() : searchParams;
            // prepare check out context; the user's privilege for the credential is checked again in checkOutEx
            UCMCheckoutContext checkoutCtxtTO = new UCMCheckoutContext(session, new UCMCredential(credentialTO), workflowRequestUUID, expiryTime);
            boolean isSharedRootAccess = searchParams.isSharedRootAccess();
            boolean isViewPasswordOnly = searchParams.isViewPasswordOnly();
            checkoutCtxtTO.setSharedRootAccess(isSharedRootAccess);
            checkoutCtxtTO.setViewPasswordOnlyWithoutCheckout(isViewPasswordOnly);

            result = this.checkOutEx(checkoutCtxtTO);
        }
        finally {
            ml.exit();
        }
        return result;
    }

    /**
     * Method for checking in credential
     * @param checkInContext - Information with what elements is the credential checked in e.g session, credential
     * @return - Checked in credential status
     * @throws UCMException - when unexpected exception (Credential invalid to checkin etc.) occurs during check in process
     */

    @Override
    public UCMCheckinResult checkInEx(UCMCheckInContextTO checkInContext) {
        UCMRequestTO workflowRequest = null;
        UCMCredentialTO credentialTO = checkInContext.getCredentialTO();
        ISession session = checkInContext.getSession();
        String workflowRequestUUID = checkInContext.getWorkflowRequestUUID();

        // The null check on the transfer object runs before the try, so such a call reports no
        // event.
        Preconditions.checkNull(credentialTO, "Credential is null");
        IUCMCredential credential = new UCMCredential(credentialTO);

        String eventMsg = null;
        EventResult checkinEventResult = EventResult.INCONCLUSIVE;
        BaseException exception = null;
        BaseRuntimeException runtimeException = null;
        Collection<IUCMCredential> credentialsToCheckIn = new ArrayList<IUCMCredential>();
        HibernatePersistenceProvider.SessionWrapper workflowSessionWrapper = checkInContext.getSessionWrapper();

        MethodLogger ml = MethodLogger.enter(logger, "ucmSvc.checkInEx", session.getUserId(),
                "credId=" + credential.getId(),
                "byCheckinOverdueTask=" + checkInContext.isCheckInByCheckInOverdueTask() +
                        ",reqUUID=" + checkInContext.getWorkflowRequestUUID());

        try {
            // step 1: authenticate session
            Preconditions.checkNull(session, "Session is null");
            if (!session.isAuthenticated()) {
                throw new AuthenticationException("Session is not authenticated");
            }
            //Find and verify request by workflowRequestUUID
            if (workflowRequestUUID != null && workflowRequestUUID.length() > 3) {
                workflowRequest = new UCMRepository().findUCMRequestByUUID(session, workflowRequestUUID);
            }
            if (workflowRequest == null) {
                logger.info("Workflow request " + workflowRequestUUID + " not found in internal store, could be external workflow id that cannot be verified");
            }

            // step 2: validate the credential state
            IUCMConstant.WorkflowState state = credential.getWorkflowState();
            if (!credential.isValidCheckInState()) {
                throw new UCMException.CredCheckinException("Invalid credential state to checkin: " + state);
            }

            // step 3: checkin credential, removing the gateway and the normal checkout entries
            CheckedinCredential checkInCredential = new CheckedinCredential(checkInContext);
            checkInCredential.removeAssociatedGatewayCredentialCheckoutEntry();
            checkInCredential.removeNormalCredentialsCheckoutEntry();

            credentialsToCheckIn = checkInCredential.getCheckInCredentialsToSave();

            // step 5: saving ...
            this.repository.updateCredentialCheckOutEntries(session, credentialsToCheckIn.toArray(new IUCMCredential[0]));

            IUCMCredential updatedCredential = findCredentialById(session, credential.getId(), null);
            credentialTO.setFrom(updatedCredential.toCredentialTO());
            credentialTO.setVersion(updatedCredential.getVersion());
            // Marking the refreshed object clean keeps a later submitRequestAction from saving it
            // again as dirty.
            credentialTO.markClean();

            checkinEventResult = EventResult.SUCCESSFUL;
            eventMsg = EventResult.SUCCESSFUL.getLabel();
            return new UCMCheckinResult(credential.getId(), credential.getWorkflowState().name());
        }catch (Exception e){
            checkinEventResult = EventResult.FAILED;
            eventMsg = e.getMessage();

            if(e instanceof BaseException){
                exception = (BaseException) e;
            } else if(e instanceof BaseRuntimeException){
                runtimeException=(BaseRuntimeException) e;
                throw runtimeException;
            }
            throw new UCMException.CredCheckinException(e.getMessage(), e);
        }finally {
            // The suffix marks check-ins done by the overdue task. On success the message becomes
            // the success label followed by this suffix.
            if(checkInContext.isCheckInByCheckInOverdueTask()) {
                eventMsg = eventMsg + ", Checkin by CheckinOverdueTask";
            }
            // step 6: notify any listener to generate event
            UCMCheckInEvent checkInEvent = new UCMCheckInEvent(session, credential, workflowRequest, checkinEventResult, eventMsg, exception, runtimeException);
            checkInEvent.report(this.context,  credentialsToCheckIn, workflowSessionWrapper);
            ml.exit();
        }
    }

    /**
     * Method for checking in credential
     * @param session - User session which will check in credential
     * @param credentialTO - Credential to check in
     * @param workflowRequestUUID - Credential checkin request UUID
     * @return - Checked in credential attributes
     */
    public UCMCheckinResult checkIn(ISession session, UCMCredentialTO credentialTO, String workflowRequestUUID) {
        // Builds a check-in context from the three arguments and delegates to checkInEx.
        MethodLogger ml = MethodLogger.enter(logger, "UCMService:checkIn", session != null ? session.getUserId() : "-", credentialTO.getId());
        UCMCheckinResult result= null;
        try {
            UCMCheckInContextTO checkInContext = new UCMCheckInContextTO(session, credentialTO, workflowRequestUUID);
            result = this.checkInEx(checkInContext);
        }
        finally {
            ml.exit();
        }
        return result;
    }

    public List<UCMRequestTO> getRequestTOs(ISession session, UCMSearchCriteriaRequestTO criteria, UCMResultCriteriaRequestTO resultCriteria) {
        return this.repository.getRequestTOs(session, criteria, resultCriteria);
    }

    public boolean updateRequest(ISession session, UCMRequestTO request) {
        return this.repository.updateRequest(session, request);
    }

    public List<UCMRequestTO> getNewRequestTOsForApproval(ISession session, String quickSearch) {
        return this.repository.getNewRequestTOsForApproval(session, quickSearch);
    }

    public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, UCMResultCriteriaRequestTO resultCriteria) {
        return this.repository.getRequestTOByUuid(session, uuid, resultCriteria);
    }

    /**
     * Rejects duplicates before saving. A linked-account credential may not share its linked
     * account on the same target with another credential. Other credentials may not share a user
     * id on the same target, though parts are exempt. A new credential's id must be unused. It
     * then saves in its own committed session wrapper and writes a backup when the credential is
     * new or its clear password changed; a failed backup is only logged. A Create or Edit event is
     * reported in finally.
     */
    public ResultTO updateCredential(ISession session, IUCMCredential credential, UCMSaveParamCredentialTO saveParam) throws BaseException {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        UCMCredentialTO oldCred = null;
        String eventMessage = "";
        EventResult eventResult = EventResult.INCONCLUSIVE;
        try{
            // do not allow duplicate entry for user id
            IUCMCredential credCheck = null;
            if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialLinkedAccount) {
                credCheck = this.findCredentialByLinkAccountAndTargetResourceUUID(credential.toCredentialTO().getAttrLinkedAccount(), credential.getTargetResource().getUUID());
                if (credCheck != null &&
                        credCheck.toCredentialTO().getAttrLinkedAccount().equals(credential.toCredentialTO().getAttrLinkedAccount()) &&
                        !credCheck.getUUID().equals(credential.getUUID())) {
                    // The duplicate message names the linked account's id, loaded by the UUID
                    // stored on the credential.
                    UCMCredentialTO linkedAccount = this.repository.getCredentialTOByUuid(session, credential.toCredentialTO().getAttrLinkedAccount(), false);
                    eventMessage = "Duplicate entry for linked account [" +linkedAccount.getId() + "] already exists";
                    eventResult = EventResult.FAILED;
                    throw new UCMException("Duplicate entry for linked account [" +linkedAccount.getId() + "] already exists");
                }
            } else {
                credCheck = this.findCredentialByUserIdAndTargetResourceUUID(credential.getUserId(), credential.getTargetResource().getUUID());
                // Example: editing a credential to user id "root" on a target where another
                // credential already uses "root" fails, while saving the same credential again
                // matches its own UUID and passes.
                if (credCheck != null &&
                        credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialPart &&
                        credCheck.getUserId().equals(credential.getUserId()) &&
                        !credCheck.getUUID().equals(credential.getUUID())) {
                    eventMessage = "Duplicate entry for user id [" + credential.getUserId() + "] already exists";
                    eventResult = EventResult.FAILED;
                    throw new UCMException("Duplicate entry for user id [" + credential.getUserId() + "] already exists");
                }
            }
            if (credential.isNew()) {
                if (this.repository.getCredentialTOById(session, credential.getId(), false) != null) {
                    eventMessage = "Duplicate entry for Credential id [" + credential.getId() + "] already exists";
                    eventResult = EventResult.FAILED;
                    throw new UCMException("Duplicate entry for Credential id [" + credential.getId() + "] already exists");
                }
                // A new credential starts with a successful last-password-update record.
                credential.setLastPasswordUpdate(IUCMConstant.Result.Successful, "");
            } else {
                // The stored copy is kept only to compare passwords after the save.
                oldCred = this.repository.getCredentialTOByUuid(session, credential.getUUID(), false);
            }
            // save the credential together with role assignments
            sw = this.repository.getSessionWrapper(false, null, null);
            ResultTO result = this.repository.updateCredential(sw.getSession(), credential, saveParam);
            sw.commit();
            try {
                if (oldCred != null){
                    // A stored credential without a password counts as "", so setting any
                    // non-empty password creates a backup.
                    String oldPwd =  oldCred.getPassword() != null ? oldCred.getPassword().getClearValue() : "";
                    if(!oldPwd.equals(credential.getPassword().getClearValue())) {
                        BackupCredentialFunction backupCredFunc = new BackupCredentialFunction();
                        backupCredFunc.createBackup(session, credential);
                    }
                }else{
                    BackupCredentialFunction backupCredFunc = new BackupCredentialFunction();
                    backupCredFunc.createBackup(session, credential);
                }
            } catch (Exception e) {
                logger.error("Failed to generate backup for credential " + credential, e);
            }
            eventResult = EventResult.SUCCESSFUL;
            return result;
        }finally{
            try{
                UCMEvent ucmEvent = new UCMEvent(session,credential);
                // The event type is chosen from isNew when the event is built, after the save
                // attempt. An exception not caught above leaves the result INCONCLUSIVE in the
                // event.
                EnumConstant.EventTypeTO ucmEventType = credential.isNew()? EnumConstant.EventTypeTO.CreateCredential : EnumConstant.EventTypeTO.EditCredential;
                IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, ucmEventType, session.getUser(), session.getUser(), eventMessage, eventResult);
                event.setField("credentialId",credential.getId());
                event.setField("UCMEventNotification",new UCMEventNotification(credential, ucmEventType.name(), session.getUser()));
                context.getEventService().reportEvent(event);
            } finally {
                // The session wrapper is closed even when event reporting throws.
                if( sw != null){
                    sw.close();
                }
            }
        }
    }

    /**
     * Creates a credential only when none with the CSV's credential id exists; otherwise, or when
     * preparation fails, it returns null. Roles and tags from the CSV are attached, and the save
     * goes through updateCredential with the server session, always saving roles and saving tags
     * only when the CSV lists some. The local context and repository variables shadow the fields.
     */
    public IUCMCredential createCredentialFromCsv(ISession session,UCMCsvCredential ucmCsv) throws  BaseException {
        logger.info("Create credential from csv " + ucmCsv.getCredentialId());
        IServerContext context = J2seServerContext.getInstance();
        UCMRepository repository = new UCMRepository(context);
        UCMCsvService csvService = new UCMCsvService();
        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
        saveCriteria.setSaveRoleAssignment(true);
        saveCriteria.setSaveCredentialTag(ucmCsv!= null && ucmCsv.getCredentialTag() != null && ucmCsv.getCredentialTag().length > 0 ? true : false);
        UCMCredentialTO credentialTO = repository.getCredentialTOById(session,ucmCsv.getCredentialId(),false);
        IPasswordSafe safe = repository.getPasswordSafeById(session,ucmCsv.getCredentialPasswordSafeId(), false,true,null);
        // target resource
        String storeId = ucmCsv.getCredentialTargetResourceStoreId().length() > 0 ? ucmCsv.getCredentialTargetResourceStoreId() : null;
        IPasswordTargetResource  resource = (IPasswordTargetResource) GenericRepository.getInstance().findObjectByIdClass(session,
                storeId, ucmCsv.getCredentialTargetResourceId(), EnumConstant.ObjectClass.PasswordTargetResource, false, null);

        if(credentialTO == null){
            IUCMCredential cred = UCMCredentialFactory.prepareCredentialFromCSV(Session.SERVER_SESSION, ucmCsv,resource,safe);
            if(cred != null){
                Collection<UCMCredentialPrivilege> privileges = csvService.listUCMPrivilegeFromCsv(session, ucmCsv,  cred);
                if(privileges != null && privileges.size() > 0) {
                    cred.assignRolesToPrincipal(session, privileges);
                }

                Collection<UCMCredentialTagDescriptor> ucmTags = csvService.listCredentialDescriptorFromCsv(session,ucmCsv,cred.getUUID());
                if(ucmTags != null && ucmTags.size() > 0) {
                    cred.addCredentialTagDescriptors(ucmTags);
                }

                this.updateCredential(context.getServerSession(), cred, saveCriteria);
                return cred;
            } else {
                logger.error("could not create credential " + ucmCsv.getCredentialId() + " , caused: prepare credential failed");
            }
        }
        return null;
    }


    /**
     * Method for setting Credential Role Assignment
     * @param session - User session
     * @param credential - whose role assignment is changed
     * @param roles - Roles that will be assigned to principal in credential
     * @throws BaseException - when unexpected exception occurs during set/update role assignment process
     */

    public void setCredentialRoleAssignment(ISession session, IUCMCredential credential, Collection<UCMCredentialPrivilege> roles)throws BaseException {
        // The save goes through updateCredential with role assignment turned on, so the duplicate
        // checks, the backup and the Create or Edit event all apply.
        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
        saveCriteria.setSaveRoleAssignment(true);

        this.updateCredential(session, credential, saveCriteria);
    }

    /**
     * Updates the password safe of a credential (and of its parts for a multipart credential)
     * and creates backups in the new safe.
     *
     * @param session Login session
     * @param credential Credential with modified password safe id
     */

    public void updateSafeOnCredential(ISession session, IUCMCredential credential)throws BaseException{
        String eventMessage = "";
        EventResult eventResult = EventResult.INCONCLUSIVE;
        HibernatePersistenceProvider.SessionWrapper sw = null;
        MethodLogger ml = MethodLogger.enter(logger, "ucmSvc.updateSafeOnCredential",  session.getUserId(), "credId=" + credential.getId() );
        try{
            UCMCredentialTO oldCredTO = this.repository.getCredentialTOByUuid(session, credential.getUUID(), true);
            sw = UCMRepositoryHelper.getSessionWrapper(this.context, false, null, null);
            if(oldCredTO != null&& !Objects.equals(oldCredTO.getSafe().getUUID(), credential.getPasswordSafe().getUUID())){  //is password safe changed?
                logger.debug("Credential's safe is changed, old safe: " + oldCredTO.getSafe().getId() +
                        ", new safe:" + credential.getPasswordSafe().getId());
                eventMessage = "old safe: " + oldCredTO.getSafe().getId() +
                        ", new safe:" + credential.getPasswordSafe().getId();
                if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart){ //is multipart
                    Collection<UCMCredentialPartTO> credParts = this.repository.findCredentialByParentUUID(credential.getUUID());
                    if(credParts != null){  // are there any credential parts?
                        Transaction trx = sw.getSession().beginTransaction();
                        // Backup file names are collected so that they can be deleted if a later
                        // part fails.
                        ArrayList<String> backupFiles = new ArrayList<>();
                        try {
                            for (UCMCredentialPartTO credPart : credParts) {
                                IUCMCredential cred = new UCMCredential(credPart);
                                cred.setPasswordSafe(credential.getPasswordSafe());
                                try {
                                    this.repository.updateCredential(sw.getSession(), cred, new UCMSaveParamCredentialTO(false));  //update the password safe
                                } catch (Exception e) {
                                    String msgError ="Failed update credential part " + cred.getId();
                                    eventMessage = eventMessage + ", "+ msgError;
                                    throw new BaseException(msgError, e);
                                }
                                try {
                                    BackupCredentialFunction backupCredFunc = new BackupCredentialFunction();
                                    backupCredFunc.createBackup(session, cred); // create backup to the new safe
                                    backupFiles.add(backupCredFunc.getFullBackupFileName());
                                } catch (Exception e) {
                                    String msgError = "Failed to generate credential backup file";
                                    eventMessage = eventMessage + ", "+ msgError;
                                    throw new BaseException(msgError, e);
                                }
                            }
                            // The multipart's own record is updated after the parts' transaction
                            // commits, outside that transaction.
                            trx.commit();
                            this.repository.updateMultiPartCredential(session, credential, null);  // update the password safe ID in the multipart safe
                            logger.debug("Credential's safe is changed, old safe: " + oldCredTO.getSafe().getId() +
                                    ", new safe:" + credential.getPasswordSafe().getId());
                            eventResult = EventResult.SUCCESSFUL;
                        } catch (Exception e) {
                            logger.warn("Update credential safe failed, execute rollback");
                            (new UCMHelper()).deleteFiles(backupFiles);
                            trx.rollback();
                            logger.error(e);
                            eventResult = EventResult.FAILED;
                            throw new BaseException(e);
                        } finally{
                            UCMRepositoryHelper.closeSessionWrapper(sw);
                        }
                    } else {
                        // no credential parts found
                        logger.warn("Credential parts of " + credential.getId() + " not found");
                    }
                } else {  //if not multipart
                    Transaction trx = sw.getSession().beginTransaction();
                    try {
                        try {
                            this.repository.updateCredential(sw.getSession(), credential, new UCMSaveParamCredentialTO(false));
                        } catch (Exception e) {
                            String msgError = "Failed to update credential";
                            eventMessage = eventMessage + ", "+ msgError;
                            throw new BaseException(msgError, e);
                        }
                        try {
                            BackupCredentialFunction backupCredFunc = new BackupCredentialFunction();
                            backupCredFunc.createBackup(session, credential);
                            // The commit follows the backup, so a backup failure rolls the safe
                            // change back.
                            trx.commit();
                        } catch (Exception e) {
                            String msgError ="Failed to generate credential backup file";
                            eventMessage = eventMessage + ", "+ msgError;
                            throw new BaseException(msgError, e);
                        }
                        eventResult = EventResult.SUCCESSFUL;
                    } catch (Exception e) {
                        logger.warn("Update credential safe failed, execute rollback");
                        trx.rollback();
                        logger.error(e);
                        eventResult = EventResult.FAILED;
                        throw new BaseException(e);
                    }
                }
            }
        }catch (Exception e){
            // Any exception reaching this point is rethrown as BaseException, with "Unhandled
            // exception" appended to the event message.
            eventMessage = eventMessage + (eventMessage != null && !eventMessage.isEmpty() ?  ", " : "") + "Unhandled exception";
            eventResult = EventResult.FAILED;
            throw new BaseException(e);
        }finally {
            try{
                UCMEvent ucmEvent = new UCMEvent(session,credential);
                IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.ChangeSafe, session.getUser(), session.getUser(), eventMessage, eventResult);
                event.setField("credentialId",credential.getId());
                event.setField("UCMEventNotification",new UCMEventNotification(credential, EnumConstant.EventTypeTO.ChangeSafe.name(), session.getUser()));
                context.getEventService().reportEvent(event);
            } finally {
                UCMRepositoryHelper.closeSessionWrapper(sw);
                ml.exit();
            }
        }
    }

    /**
     * Method created when Multipart credential is updated
     * @param session - User Session
     * @param credential - which is created/updated
     * @param searchParams - Search parameters
     * @throws BaseException - When unexpected exception occurs during update credential proccess
     */
    public void updateMultiPartCredential(ISession session, IUCMCredential credential, UCMSearchParams searchParams) throws BaseException {

        String eventMessage = "";
        EventResult eventResult = EventResult.INCONCLUSIVE;
        try{

            // prohibit duplicate credential user ids on a target resource
            UCMSearchCriteriaCredentialTO criteria = new UCMSearchCriteriaCredentialTO();
            criteria.setUserId(UCMSearchCriteriaTO.OPERATOR.equal, LikeExpression.MatchMode.exact, credential.getUserId());
            criteria.setConnectorUuid(UCMSearchCriteriaTO.OPERATOR.equal, credential.getTargetResource().getUUID());
            List<UCMCredentialTO> credCheckTO = this.repository.getCredentialTOs(session, criteria, false);

            if (credCheckTO != null && credCheckTO.size() > 0) {
                //remove credParts from match. username duplication can be checked only on credentialMultipart
                Collection<UCMCredentialTO> credsTOs = new ArrayList<UCMCredentialTO>(credCheckTO);
                for (UCMCredentialTO credentialTO : credsTOs) {
                    if(credentialTO.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPart){
                        credCheckTO.remove(credentialTO);
                    }
                }
                if(credCheckTO.size() > 1){
                    //should never ever happen.
                    eventMessage = "Duplicate entry for user id [" + credential.getUserId() + "] already exists";
                    eventResult = EventResult.FAILED;
                    throw new UCMException("Duplicate entry for user id [" + credential.getUserId() + "] already exists");
                }
                IUCMCredential credCheck = credCheckTO.isEmpty() ? null : new UCMCredential(credCheckTO.get(0));
                if (credCheck != null && credCheck.getUserId().equals(credential.getUserId()) && !credCheck.getUUID().equals(credential.getUUID())) {
                    // the same user id on another multipart credential is a duplicate
                    eventMessage = "Duplicate entry for user id [" + credential.getUserId() + "] already exists";
                    eventResult = EventResult.FAILED;
                    throw new UCMException("Duplicate entry for user id [" + credential.getUserId() + "] already exists");
                }
            }
            if (credential.isNew()) {
                if (this.findCredentialById(session, credential.getId(), searchParams) != null) {
                    eventMessage = "Duplicate entry for Credential id [" + credential.getId() + "] already exists";
                    eventResult = EventResult.FAILED;
                    throw new UCMException("Duplicate entry for Credential id [" + credential.getId() + "] already exists");
                }
                credential.setLastPasswordUpdate(IUCMConstant.Result.Successful, "");
            }
            eventResult = EventResult.SUCCESSFUL;
            this.repository.updateMultiPartCredential(session, credential, searchParams);

        }finally{

            UCMEvent ucmEvent = new UCMEvent(session,credential);
            EnumConstant.EventTypeTO ucmEventType = credential.isNew()? EnumConstant.EventTypeTO.CreateCredential : EnumConstant.EventTypeTO.EditCredential;
            IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, ucmEventType, session.getUser(), session.getUser(), eventMessage, eventResult);
            event.setField("credentialId",credential.getId());
            event.setField("UCMEventNotification",new UCMEventNotification(credential, ucmEventType.name(), session.getUser()));
            context.getEventService().reportEvent(event);
        }
    }

    /**
     * Delete all parts of UCMCredentialMultipart including itself
     * @param session
     * @param credential
     * @return
     */
    @Override
    public ResultTO deleteCredentialMultipartAndParts(ISession session, IUCMCredential credential){
        String eventMessage = "";
        EventResult eventResult = EventResult.INCONCLUSIVE;
        try{
            ResultTO deleteResult = repository.deleteCredentialMultipartAndParts(session, credential);
            eventResult = EventResult.SUCCESSFUL;
            return deleteResult;
        } catch (BaseException e) {
            eventResult = EventResult.FAILED;
            eventMessage = e.getMessage();
            logger.error("Delete Credential Multipart and Parts are failed");
            throw new UCMException("Delete Credential Multipart and Parts are failed",e);
        } finally {
            UCMEvent ucmEvent = new UCMEvent(session, credential);

            ucmEvent.setBaseEventInfo(
                    EnumConstant.EventCategoryTO.UCM,
                    EnumConstant.EventTypeTO.DeleteCredential,
                    session.getUser(),
                    session.getUser(),
                    eventResult
            );
            ucmEvent.setMessage(eventMessage);
            IResponse res = ucmEvent.toEventResponseData(null);
            IEvent event = ucmEvent.toEvent(res);
            event.setField("credentialId",credential.getId());
            event.setField("UCMEventNotification", new UCMEventNotification(credential,EnumConstant.EventTypeTO.DeleteCredential.name(), session.getUser()));
            context.getEventService().reportEvent(event);
        }
    }


    /**
     * Method for verifying if user's password for given credential is still valid on target resource
     * @param session - User session
     * @param credentialUuid - Credential with password for verification
     * @throws BaseException - when unexpected exception occurs during verify credential password process
     * @throws UCMException.CredVerificationException - when credential password is no longer valid or verify login is not supported
     */
    public void verifyLogin(ISession session,String credentialUuid) throws BaseException{
        // Loads the credential with password, connector and attributes before delegating to the
        // credential-based verifyLogin.
        UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
        resultCriteria.setIncludePassword(true);
        resultCriteria.setIncludeConnector(true);
        resultCriteria.setIncludeAttribute(true);

        IUCMCredential credential = this.repository.getCredentialByUuid(session, credentialUuid, resultCriteria);

        this.verifyLogin(session, credential);
    }

    @Override
    public List<UCMCredentialTO> findWindowsCredentialByTargetRscHostOrDomain(ISession session, String host, String domain, UCMSearchParams searchParams) {
        return this.repository.findWindowsCredentialByTargetRscHostOrDomain(session,host,domain,searchParams);
    }

    @Override
    public List<UCMCredentialLinkedAccountTO> findUCMCredentialLinkedAccountsByCredUUID(ISession session, String credUUID, UCMSearchParams searchParams) {
        return this.repository.findUCMCredentialLinkedAccountsByCredUUID(session,credUUID,searchParams);
    }

    /**
     * Loads the credential with the parts selected by the result criteria.
     * @param session
     * @param uuid
     * @param resultCriteria
     * @return
     */
    public IUCMCredential getCredentialByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria){
        return this.repository.getCredentialByUuid(session, uuid, resultCriteria);
    }

    /**
     * Method for verifying if user's password for given credential is still valid on target resource. Handling Multipart and Part Credentials as well
     * @param session - User session
     * @param credential - Credential with password for verification
     * @throws UCMException.CredVerificationException - when credential password is no longer valid or verify login is not supported
     */

    public void verifyLogin(ISession session,IUCMCredential credential)throws  UCMException{
        EventResult result = EventResult.INCONCLUSIVE;
        String eventMessage = null;
        Preconditions.ensureParametersNotNull(credential, credential.getUUID());
        List<UCMCredentialPartTO> credentialPartTOs = new ArrayList();
        try {
            // get target resource

            IPasswordTargetResource res = credential.getTargetResource();

            // For multipart and part credentials, join the passwords of all parts
            if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart ||
                    credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPart) {
                UCMCredentialMultipartTO credentialMultipartTO = null;
                String passwd = "";
                int part = 0;
                if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart){
                    credentialMultipartTO = (UCMCredentialMultipartTO) credential.toCredentialTO();
                } else if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPart) {
                    UCMCredentialPartTO credentialPartTOx = (UCMCredentialPartTO) credential.toCredentialTO();
                    part = credentialPartTOx.getPartIndex();
                    credentialMultipartTO = (UCMCredentialMultipartTO) this.repository.findCredentialByUUID(session, credentialPartTOx.getParentCredentialUUID(), null);
                }
                // Example: a two-part credential with parts "abc" and "def" is verified with
                // "abcdef". Verifying part 2 with an unsaved new half uses that half in place of
                // the stored one.
                for (int i = 1; i <= credentialMultipartTO.getNumOfParts(); i++) {
                    UCMCredentialPartTO credentialPartTO = null;
                    // use the given part credential for its own part
                    if(part != 0 && part == i){
                         credentialPartTO = (UCMCredentialPartTO) credential.toCredentialTO();
                    }else{
                        credentialPartTO = this.repository.findCredentialByParentAndPart(credentialMultipartTO.getUUID(), i);
                    }
                    passwd = passwd.concat(credentialPartTO.getPassword().getClearValue());
                    credentialPartTOs.add(credentialPartTO);
                }
                Password password = new Password(passwd);
                // The joined password replaces the password on the credential object itself, so
                // the caller's object holds it after the call.
                credential.setPassword(password);
            }

            // check the credential login on target resource
            IModuleHandler handler = ((BaseServerContext) this.context).getModuleHandler(res, false);
            handler.initialize(this.context, res);
            if (handler instanceof IConnectorFeature.IVerifyLogin) {
                ((IConnectorFeature.IVerifyLogin) handler).verifyLogin(credential);
            } else {
                throw new UCMException.CredVerificationException("Target resource handler: " + handler.getClass().getName() + " is not supporting verify login");
            }
            result = EventResult.SUCCESSFUL;
        } catch (Throwable e) {
            result = EventResult.FAILED;
            eventMessage = e.getMessage();
            throw new UCMException.CredVerificationException(eventMessage, e);
        } finally {
            // A part credential takes the else branch and reports a single event for itself, while
            // a multipart credential reports only its parts.
            if(credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart){
                Collections.sort(credentialPartTOs);
                for (UCMCredentialPartTO credentialPartTO : credentialPartTOs) {
                    // call the event.report to create event
                    UCMEvent ucmEvent = new UCMEvent(session, new UCMCredentialPart(credentialPartTO));
                    IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.VerifyPassword, session.getUser(), session.getUser(), eventMessage, result);
                    event.setField("credentialId", credentialPartTO.getId());
                    event.setField("credential", new UCMCredentialPart(credentialPartTO));
                    context.getEventService().reportEvent(event);
                }
            }else{
                // call the event.report to create event
                UCMEvent ucmEvent = new UCMEvent(session, credential);
                IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.VerifyPassword, session.getUser(), session.getUser(), eventMessage, result);
                event.setField("credentialId", credential.getId());
                event.setField("credential", credential);
                context.getEventService().reportEvent(event);
            }
        }
    }

    /**
     * Method for testing connection to the target resource
     * @param session - User session
     * @param resource - Target resource to test connection with
     * @throws UCMException - When the test fails or the target resource is not supporting test connection
     */
    @Override
    public void testConnection(ISession session, PasswordTargetResource resource) {

        EventResult result = EventResult.INCONCLUSIVE;
        String eventMessage = "Target resource connection test.";
        try{
            IPasswordTargetResourceHandler handler = (IPasswordTargetResourceHandler)((BaseServerContext)this.context).getModuleHandler(resource, false);
            // As in the other connector features, the feature check comes before initialize. An
            // unsupported resource ends as a UCMException.
            if (handler instanceof IConnectorFeature.ITestConnection) {
                handler.initialize(context, resource);
                ((IConnectorFeature.ITestConnection)handler).testConnection();
            } else {
                throw new UnsupportedOperationException("Target resource is not supporting test connection");
            }
            result = EventResult.SUCCESSFUL;
        }catch(Exception e) {
            result = EventResult.FAILED;
            eventMessage = eventMessage + " " + e.getMessage();
            throw new UCMException(e.getMessage(), e);
        } finally {

            String resourceId = resource.getId();
            String targetUserStore = resourceId + '@' + resource.getTargetResourceStoreId();
            // call the event.report to create event
            UCMEvent ucmEvent = new UCMEvent(session, resource.getId(),resource.getUUID(),targetUserStore,resource.getParentUUID());

            IEvent event = this.createEvent(ucmEvent, EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.VerifyPassword, session.getUser(), session.getUser(), eventMessage, result);
            event.setField("targetResouceId", resource.getId());
            context.getEventService().reportEvent(event);
        }
    }

    /**
     * Method for testing the update password feature
     * @param session - User session
     * @param connectorUuid - Target resource's UUID
     * @param userId
     * @param oldPassword - Password with what the user is actually logged on
     * @param newPassword - New password to set
     * @throws UCMException - when unexpected exception occurs during test update password process
     */
    @Override
    public void testUpdatePassword(ISession session, String connectorUuid, String userId, Password oldPassword, Password newPassword) {
        // Delegates to a new UpdatePasswordAgent with this context and wraps any exception in
        // UCMException.
        try{
            new UpdatePasswordAgent().testUpdatePassword(session, this.context, connectorUuid, userId, oldPassword, newPassword);
        } catch (Exception e) {
            throw new UCMException(e.getMessage(), e);
        }
    }

    /**
     * A null array does nothing, and an empty array sends an empty array to the repository.
     */
    public void updateCredentialUsage(ISession session, UCMCredentialTO[] credentialTOs) {
        List<UCMCredential> credentials = new ArrayList<UCMCredential>();
        if(credentialTOs != null){
            for(UCMCredentialTO credentialTO : credentialTOs){
                UCMCredential credential = new UCMCredential(credentialTO);
                credentials.add(credential);
            }
            this.repository.updateCredentialsUsage(session,credentials.toArray(new UCMCredential[credentials.size()]));
        }
    }

    public CommandRestriction getCommandRestrictionByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
        return this.repository.getCommandRestrictionByUuid(session, uuid, makeComplete, useServerSession, params);
    }

    public CommandRestrictionTO getCommandRestrictionTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
        return this.repository.getCommandRestrictionTOByUuid(session, uuid, makeComplete, useServerSession, params);
    }

    /**
     *
     * @param session - user 's session
     * @param credentialUuid - crential uuid
     * @param requesterUuid - requester uuid
     * @param currentApprovalLevel - current approve level
     * @return
     */
    public List<UCMCredentialPrivilegeTO> getNextApprover(ISession session, String credentialUuid, String requesterUuid, int currentApprovalLevel) {
         return repository.getNextApprover(session, credentialUuid, requesterUuid, currentApprovalLevel);
    }
}

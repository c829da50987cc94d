/*
 * Runs the PIN mailer lifecycle. It creates mailers through PinMailerRepository, moves them
 * through OSWorkflow transitions and checks who may view or process them. Each submit or action
 * opens its own Hibernate session wrapper, builds a fresh Workflow on it and fills the
 * transient-vars map with the mailer, the session and the registered module's data. It then saves
 * and commits, reports a success or failure event and runs the on-commit workflow functions. After
 * that it reloads the mailer through the server session. A mailer must be submitted, which sets
 * its workflow entry id, before doAction or getNextActions can use that id.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IWorkflowObject;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.AbstractWorkflowFunction;
import com.galtenex.am.core.workflow.TypeInfo;
import com.galtenex.am.core.workflow.WorkflowResult;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.config.DefaultConfiguration;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * PIN mailer service manages resources associated to a PIN mailer, such as
 * providing PIN mailer lifecycle API using database and workflow engine for a
 * PIN mailer: CRUD and state transition.
 *
 */
public class PinMailerService implements IPinMailerService {
    private final static Logger log = LogManager.getLogger(PinMailerService.class);
    
    /**
     * Action labels. doAction callers pass names like these, which are resolved against the
     * descriptor per current status; ACTION_SUBMIT is the label submit records in history, events
     * and the transient vars.
     */
    public final static String ACTION_APPROVE = "Approve";
    public final static String ACTION_REJECT = "Reject";
    public final static String ACTION_WITHDRAW = "Withdraw";
    public final static String ACTION_DELETE = "Delete";
    public final static String ACTION_EDIT = "Edit";
    public final static String ACTION_SUBMIT = "Submit";
    
    /**
     * Fallbacks that createPinMailer applies when the caller's content action or content type is
     * empty.
     */
    public static final String DEFAULT_CONTENT_ACTION = "Print";
    public static final String DEFAULT_CONTENT_TYPE = EnumConstant.ObjectClass.PinMailer.name();
    
    /**
     * Prefix for the parameter key to get attributes caller supplies when creating or editing a PIN mailer.
     * Name without this prefix is ignored except in validation phase.
     */
    public static final String CALLER_SUPPLIED_PARAM_PREFIX = "pinmailer.attr.";
    
    /**
     * Descriptor location resolved once; createNewConfiguration reloads from it each time a
     * Workflow is built.
     */
    private final URL confUrl;
    private final PinMailerRepository pmr;
    private final IServerContext serverContext;
    /**
     * Explicitly registered modules by moduleId; register and unregister update it while holding
     * its monitor.
     */
    private final Map<String, IPinMailerModule> modules = new HashMap<>();
    /**
     * Built once from the descriptor and unmodifiable; its keys are the only workflow types
     * createPinMailer accepts.
     */
    private final Map<String, TypeInfo> workflowTypes;
    
    /**
     * Fails construction with JavaRuntimeException when the descriptor cannot be located, so a
     * service instance always has a usable confUrl and type map.
     */
    public PinMailerService(IServerContext serverContext) {
        this.serverContext = serverContext;
        pmr = new PinMailerRepository(serverContext);
        String confFile = SystemProperties.getPinMailerWorkflowConfigFile();
        FileUtil.LoadedFile file = FileUtil.getFileInputStream(confFile, null);
        if (file == null) {
            log.error("PIN Mailer workflow configuration file cannot be found for: " + confFile);
            throw new SystemException.JavaRuntimeException("PIN Mailer workflow configuration file cannot be found for: " + confFile);
        }
        log.info("PIN Mailer workflow configuration file is loaded from" + (file.isLoadedFromClassPath ? " classpath" : "") + ": " + file.fullPath);
        this.confUrl = file.url;
        // get info from the workflow descriptor file
        final Configuration conf = createNewConfiguration();
        // Parses the descriptor once here to extract per-type action ids, action names and
        // statuses used by every later lookup.
        workflowTypes = Collections.unmodifiableMap(TypeInfo.extractWorkflowTypeInfos(conf));
    }
    
    /**
     * Checks the workflow type before calling the repository, so an unknown type creates nothing.
     * The mailer returned only has its fields set here; its workflow entry is started later by
     * submit.
     */
    @Override
    public IEditablePinMailer createPinMailer(ISession session, String workflowType,
            String contentAction, String contentType, String moduleId,
            Map<String, String> params) {
        Preconditions.ensureParametersNotNull(workflowType);
        if (!workflowTypes.containsKey(workflowType)) {
            throw new IllegalArgumentException("WorkflowType cannot be found. Available workflowType: "
                    + workflowTypes.keySet());
        }
        PinMailer pinMailer = (PinMailer) pmr.createPinMailer(session, params);
        pinMailer.setWorkflowType(workflowType);
        // For example, a null or empty contentAction becomes "Print" and an empty contentType
        // becomes the PinMailer object-class name. moduleId is stored as given, and an empty one
        // later makes getModule return null, so prepareWorkflowParams fails.
        contentAction = TypeUtil.stringEmpty(contentAction, true)? DEFAULT_CONTENT_ACTION : contentAction;
        contentType = TypeUtil.stringEmpty(contentType, true)? DEFAULT_CONTENT_TYPE : contentType;
        pinMailer.setContentAction(contentAction);
        pinMailer.setContentType(contentType);
        pinMailer.setModuleId(moduleId);
        return pinMailer;
    }
    
    /**
     * A non-editable mailer is first turned into an editable one by the repository; an editable
     * instance is used directly. Authorization and the transition itself happen in
     * doActionInternal.
     */
    @Override
    public IPinMailer doAction(ISession session, IPinMailer pinMailer,
            String action, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(session, pinMailer, action);
        PinMailer epm;
        if (!pinMailer.isEditable()) {
            epm = (PinMailer) pmr.editPinMailer(session, pinMailer, params);
        } else {
            epm = (PinMailer) pinMailer;
        }
        return doActionInternal(session, epm, action, params);
    }
    
    /**
     * Read-only query of the transitions the workflow engine currently allows. The session wrapper
     * is closed without a commit. The module's prepareTransientVars still runs, with a null
     * action. Any failure, including an unmapped action id or an entry id that parseLong rejects,
     * is rethrown as JavaRuntimeException.
     */
    @Override
    public List<String> getNextActions(ISession session, IPinMailer pinMailer, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(session, pinMailer);
        HibernatePersistenceProvider.SessionWrapper sessionWrapper = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("GetNextActions PinMailer: pinMailer=" + pinMailer);
            }
            
            // start a transaction and create a workflow
            sessionWrapper = pmr.getSessionWrapper(false, UUIDUtil.nextUUID(HibernatePersistenceProvider.SessionWrapper.class), null);
            Session hSession = sessionWrapper.getSession();
            Workflow workflow = createWorkflow(session, hSession);
            // For a type missing from workflowTypes this is null, and the getActionName call below
            // then fails as soon as any action id comes back.
            TypeInfo workflowInfo = workflowTypes.get(pinMailer.getWorkflowType());
            Map<String, Object> workflowParams = prepareWorkflowParams(null/*workflowParams*/, (PinMailer) pinMailer,
                    session, null/*action*/, workflowInfo, params);
            // The entry id is the decimal string stored by startNewWorkflow, e.g. "42" parses to
            // 42; the engine returns numeric action ids that are mapped back to names below.
            int[] actionIds = workflow.getAvailableActions(Long.parseLong(pinMailer.getEntryUId()), workflowParams);
            List<String> actions = new ArrayList<>(actionIds.length);
            for (int i : actionIds) {
                String action = workflowInfo.getActionName(i);
                if (action == null) {
                    throw new SystemException.JavaRuntimeException(
                            "The next actions are not registered properly; failed to find action name based on id=" + i);
                }
                actions.add(action);
            }
            return actions;
            
        } catch (Exception e) {
            log.error("Exception in getNextActions, pinMailer=" + pinMailer + ", msg=" + e.getMessage(), e);
            throw new SystemException.JavaRuntimeException("Exception in getNextActions, pinMailer=" + pinMailer + ", msg=" + e.getMessage(), e);
        } finally {
            if (sessionWrapper != null) {
                sessionWrapper.close();
            }
        }
    }
    
    /**
     * Registering a different instance under an existing id replaces it with a warning;
     * registering the same instance again only logs the info line.
     */
    @Override
    public void registerModule(String moduleId, IPinMailerModule module) {
        Preconditions.ensureParametersNotNull(moduleId, module);
        synchronized (modules) {
            IPinMailerModule existing = this.modules.get(moduleId);
            if (existing != null && existing != module) {
                log.warn("An existing module has been registered under the same moduleId=" + moduleId +
                        ", it will be replaced, existing module=" + existing);
            }
            this.modules.put(moduleId, module);
            log.info("A module has been registered to moduleId=" + moduleId + ", module=" + module);
        }
    }
    
    /**
     * Only mailers still reporting isNew may be submitted. The mailer must also be an
     * IEditablePinMailer and a PinMailer, because of the casts below.
     */
    @Override
    public IPinMailer submit(ISession session, IPinMailer pinMailer, Map<String, String> params) {
        if (!pinMailer.isNew()) {
            log.error("Only newly created PinMailer can be submitted, pinMailer=" + pinMailer);
            throw new SystemException.JavaRuntimeException("Only newly created PinMailer can be submitted, pinMailer=" + pinMailer);
        }
        // Only parameters picked out by the caller-supplied prefix become attributes; the complete
        // params map is still handed to the workflow in startNewWorkflow.
        Map<String, String> attrMap = MapUtil.filterByPrefix(params, CALLER_SUPPLIED_PARAM_PREFIX, true, false);
        if (attrMap != null) {
            for (Map.Entry<String, String> i : attrMap.entrySet()) {
                // Attribute names beginning with an underscore are skipped with an info log rather
                // than rejected, so submission continues.
                if (i.getKey().startsWith("_")) {
                    log.info("Attribute name prefixed with '_' is not allowed for PIN Mailer, attrName=" + i.getKey());
                    continue;
                }
                ((IEditablePinMailer) pinMailer).setAttributeValue(i.getKey(), i.getValue());
            }
        }
        return this.startNewWorkflow(session, (PinMailer) pinMailer, params);
    }
    
    /**
     * Removes whatever is registered under moduleId, even when it is a different instance from the
     * one passed; a mismatch is only logged.
     */
    @Override
    public void unregisterModule(String moduleId, IPinMailerModule module) {
        Preconditions.ensureParametersNotNull(moduleId, module);
        synchronized (modules) {
            IPinMailerModule existing = this.modules.remove(moduleId);
            if (existing != null) {
                if (existing != module) {
                    log.warn("An existing module has been registered under moduleId=" + moduleId +
                            ", but it is different than the instance in the parameter, module in parameter=" + module);
                }
                log.info("A module has been unregistered with moduleId=" + moduleId + ", removed module=" + existing);
            }
        }
    }
    
    /**
     * Explicit registrations win. Otherwise an id of the form "ObjectClass:handlerId" is split at
     * the first colon. For example "PinMailer:abc" asks the server context for the PinMailer
     * handler "abc", and "PinMailer:a:b" yields handler id "a:b". The handler is used only if it
     * implements IPinMailerModule, and the result is not stored in modules. An id without a colon
     * returns null, and a prefix that is no ObjectClass constant makes valueOf throw
     * IllegalArgumentException.
     */
    @Override
    public IPinMailerModule getModule(String moduleId) {
        if (TypeUtil.stringEmpty(moduleId, true)) {
            return null;
        }
        IPinMailerModule module = this.modules.get(moduleId);
        if (module == null) {
            final String[] s = moduleId.split(":", 2);
            if (s.length == 2) {
                IModuleHandler handler = serverContext.getModuleHandler(EnumConstant.ObjectClass.valueOf(s[0]), s[1]);
                if (handler instanceof IPinMailerModule) {
                    module = (IPinMailerModule)handler;
                }
            }
        }
        return module;
    }
    
    /**
     * Returns a mutable copy for a known type but the immutable empty set for an unknown one, so
     * callers must not rely on adding to the result.
     */
    @Override
    public Set<String> getPendingStatuses(String workflowType) {
        TypeInfo info = this.workflowTypes.get(workflowType);
        if (info == null) {
            return Collections.emptySet();
        }
        return new HashSet<>(info.getPendingStatuses());
    }
    
    /**
     * Status names are the keys of the type's name-to-id map; the copy is new on each call.
     */
    @Override
    public Set<String> getAllStatuses(String workflowType) {
        TypeInfo info = this.workflowTypes.get(workflowType);
        if (info == null) {
            return Collections.emptySet();
        }
        return new HashSet<>(info.getRawStatusIdByName().keySet());
    }
    
    /**
     * A key-set view of the unmodifiable map, so callers cannot change the registered types
     * through it.
     */
    @Override
    public Set<String> getWorkflowTypes() {
        return this.workflowTypes.keySet();
    }
    
    /**
     * Each Workflow gets its own Configuration carrying the given Hibernate session as the
     * "session" persistence argument. The engine can then work in the same session that the caller
     * later commits or closes.
     */
    private Workflow createWorkflow(ISession session, Session hibernateSession) {
        Preconditions.ensureParametersNotNull(session, hibernateSession);
        Configuration config = this.createNewConfiguration();
        config.getPersistenceArgs().put("session", hibernateSession);
        // OSWorkflow 2.7 stores make each entry's property set themselves (PropertySetManager), so no
        // property set delegate is passed.
        // The workflow acts as the authenticated user's UUID, so that user must be present in the
        // session.
        Workflow workflow = new BasicWorkflow(session.getAuthenticatedUser().getUUID());
        workflow.setConfiguration(config);
        return workflow;
    }
    
    /**
     * Order matters here. The event is created before the session opens, so a failure at any later
     * step can still be reported. The old status is captured before initialize moves the entry.
     * Save and commit happen only after initialize returns, and the success event and on-commit
     * functions follow the commit.
     */
    private IPinMailer startNewWorkflow(ISession session, PinMailer pinMailer, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(session, pinMailer);
        PinMailerEvent pme = null;
        HibernatePersistenceProvider.SessionWrapper sessionWrapper = null; 
        try {
            if (log.isDebugEnabled()) {
                log.debug("Submitting PinMailer: pinMailer=" + pinMailer);
            }
            // prepare event first, it is discarded once the success event is reported
            pme = new PinMailerEvent(session, EnumConstant.EventType.PinMailer.Add, pinMailer, ACTION_SUBMIT, "PIN Mailer created");
            
            // start a transaction and create a workflow
            sessionWrapper = pmr.getSessionWrapper(false, UUIDUtil.nextUUID(HibernatePersistenceProvider.SessionWrapper.class), null);
            Session hSession = sessionWrapper.getSession();
            final Workflow workflow = createWorkflow(session, hSession);
            
            String status = pinMailer.getStatus();
            TypeInfo workflowInfo = workflowTypes.get(pinMailer.getWorkflowType());
            Map<String, Object> workflowParams = prepareWorkflowParams(null, pinMailer, session, ACTION_SUBMIT, workflowInfo, params);
            // Starts a new entry of the mailer's workflow type with initial action id 0; the
            // transient vars give the workflow functions access to the mailer and the session.
            long entryId = workflow.initialize(pinMailer.getWorkflowType(), 0, workflowParams);
            
            pinMailer.setEntryUId(String.valueOf(entryId));
            // The engine's entry id becomes both the entry reference and the display id padded to
            // eight digits, e.g. 42 gives "00000042"; an id of nine or more digits is printed
            // unpadded.
            pinMailer.setId(String.format("%1$08d", entryId));
            
            // Creation and modification share one timestamp and one user, so a freshly submitted
            // mailer shows identical created and modified values.
            Date modifiedTime = new Date();
            pinMailer.setModifiedTime(modifiedTime);
            pinMailer.setModifier(session.getAuthenticatedUser().getUUID());
            pinMailer.setCreatedTime(modifiedTime);
            pinMailer.setCreator(session.getAuthenticatedUser().getUUID());
            pinMailer.addHistoryEntry(modifiedTime, ACTION_SUBMIT, session.getAuthenticatedUser().getUUID(), "");
            
            // Computed after every field above is set, so the hash covers them; doActionInternal
            // checks it with validateContentHash before any later transition.
            pinMailer.calculateAndSetHashForContent();
            
            // save object, only happens when workflow returned successfully
            pmr.save(session, pinMailer);
            if (log.isTraceEnabled()) {
                log.trace("Committing database transaction for PinMailer " + pinMailer);
            }
            // Commits both the repository save and whatever the workflow engine wrote in the same
            // session.
            sessionWrapper.commit();
            if (log.isDebugEnabled()) {
                log.debug("PinMailer: status=" + pinMailer.getStatus());
            }
            
            pme.setPinMailerInformation(pinMailer).setResult(EventResult.SUCCESSFUL);
            this.serverContext.getEventService().reportEvent(pme.getEvent());
            pme = null; // prevent re-publish in catch
            
            // Runs after the commit and the success event. If it throws, the catch below sees pme
            // already null, so no failure event is sent, yet the exception still propagates even
            // though the data is committed.
            executeFunctionsAfterCommit(workflowParams, pinMailer, status, ACTION_SUBMIT);
            
        } catch (Exception e) {
            log.error("Exception in startNewWorkflow, pinMailer=" + pinMailer + ", msg=" + e.getMessage(), e);
            
            // A failure while reporting the failure event is only logged, so the original
            // exception is the one rethrown.
            try {
                if (pme != null) {
                    pme.setPinMailerInformation(pinMailer).setResult(EventResult.FAILED);
                    pme.setMessage("Failed to create PIN Mailer: " + e.getMessage());
                    pme.setException(e);
                    this.serverContext.getEventService().reportEvent(pme.getEvent());
                }
            } catch (Throwable t) {
                log.warn("Exception occured when reporting failure event, msg=" + t.getMessage(), t); 
            }
            
            // Wrapped in a plain RuntimeException that keeps the cause. The finally block closes
            // the session wrapper, which holds the uncommitted work when the failure came before
            // the commit.
            throw new RuntimeException("Exception while starting new workflow entry, workflowType=" + pinMailer.getWorkflowType(), e);
            
        } finally {
            if (sessionWrapper != null) {
                sessionWrapper.close();
            }
        }
        
        // the PinMailer has extra transient data set in the workflow function, must not be returned
        // reload the PinMailer just to be safe
        pinMailer = (PinMailer) pmr.findByUUID(serverContext.getServerSession(), pinMailer.getUUID(), true);
        return pinMailer;
    }
    
    /**
     * Authorization runs before the try with throwIfUnauthorized set. An unauthorized caller
     * therefore gets the AuthorizationException itself, not a wrapped one, and no event is
     * reported.
     */
    private IPinMailer doActionInternal(ISession session, PinMailer pinMailer, String action, Map<String, String> params) {
        Preconditions.ensureParametersNotNull(session, pinMailer, action);
        this.checkAuthorizationOnPinMailer(session, AdminOperationTO.ActionTO.Process, pinMailer, true);
        PinMailerEvent pme = null;
        HibernatePersistenceProvider.SessionWrapper sessionWrapper = null; 
        try {
            if (log.isDebugEnabled()) {
                log.debug("Processing PinMailer: action=" + action + ", pinMailer=" + pinMailer);
            }
            pme = new PinMailerEvent(session, EnumConstant.EventType.PinMailer.Process, pinMailer, action, "PIN Mailer processed, action=" + action);
            // Old status is recorded before the transition so the event can show both the previous
            // status and the one after the transition.
            pme.setOldStatus(pinMailer.getStatus());
            // A hash mismatch throws inside the try, so it is reported as a failed event before
            // any session is opened.
            pinMailer.validateContentHash();
            
            sessionWrapper = pmr.getSessionWrapper(false, UUIDUtil.nextUUID(HibernatePersistenceProvider.SessionWrapper.class), null);
            Session hSession = sessionWrapper.getSession();
            final Workflow workflow = createWorkflow(session, hSession);
            
            String status = pinMailer.getStatus();
            TypeInfo workflowInfo = workflowTypes.get(pinMailer.getWorkflowType());
            Map<String, Object> workflowParams = prepareWorkflowParams(null, pinMailer, session, action, workflowInfo, params);
            // Actions are resolved by the pair of current status and action name, so the same name
            // can map to different ids in different statuses. A name not valid for the current
            // status fails here before the engine is called.
            Integer actionId = workflowInfo.getActionIdByStatusNameActionName(status, action);
            if (actionId == null) {
                throw new SystemException.JavaRuntimeException("Failed to resolve action, actions is not registered, action=" + action);
            }
            workflow.doAction(Long.parseLong(pinMailer.getEntryUId()), actionId, workflowParams);
            
            Date modifiedTime = new Date();
            pinMailer.setModifiedTime(modifiedTime);
            pinMailer.setModifier(session.getAuthenticatedUser().getUUID());
            pinMailer.addHistoryEntry(modifiedTime, action, session.getAuthenticatedUser().getUUID(), "");
            
            pmr.save(session, pinMailer);
            if (log.isTraceEnabled()) {
                log.trace("Committing database transaction for PinMailer " + pinMailer);
            }
            sessionWrapper.commit();
            if (log.isDebugEnabled()) {
                log.debug("PinMailer: status=" + pinMailer.getStatus());
            }
            pme.setPinMailerInformation(pinMailer).setResult(EventResult.SUCCESSFUL);
            this.serverContext.getEventService().reportEvent(pme.getEvent());
            pme = null;
            executeFunctionsAfterCommit(workflowParams, pinMailer, status, action);
            
        } catch (Exception e) {
            log.error("Exception in doAction, action=" + action + ", pinMailer=" + pinMailer + ", msg=" + e.getMessage(), e);
            
            try {
                if (pme != null) {
                    pme.setResult(EventResult.FAILED);
                    pme.setMessage("Failed to process PIN Mailer, action=" + action + ": " + e.getMessage());
                    // Prefers a BaseException found in the cause chain for the event's exception,
                    // falling back to the exception caught here.
                    BaseException baseExc = BaseException.extractBaseException(e);
                    pme.setException(baseExc != null ? baseExc : e);
                    this.serverContext.getEventService().reportEvent(pme.getEvent());
                }
            } catch (Throwable t) {
                log.warn("Exception occured when reporting failure event, msg=" + t.getMessage(), t); 
            }
            
            // Every failure, including workflow and save errors, leaves as JavaRuntimeException
            // carrying the action and mailer in its message.
            throw new SystemException.JavaRuntimeException("Exception in doAction, pinMailer=" + pinMailer + ", action=" + action + ", msg=" + e.getMessage(), e);
            
        } finally {
            if (sessionWrapper != null) {
                sessionWrapper.close();
            }
        }
        
        // the PinMailer has extra transient data set in the workflow function, must not be returned
        // reload the PinMailer just to be safe
        pinMailer = (PinMailer) pmr.findByUUID(serverContext.getServerSession(), pinMailer.getUUID(), true);
        return pinMailer;
    }
    
    /**
     * Builds the transient-vars map shared by the workflow engine, its functions and
     * executeFunctionsAfterCommit. Caller params are copied in first, so the fixed keys set
     * afterwards overwrite any caller entry with the same name. A missing module aborts before any
     * workflow call.
     */
    private Map<String, Object> prepareWorkflowParams(Map<String, Object> workflowParams,
            PinMailer pinMailer, ISession session, String action, TypeInfo workflowInfo, Map<String, String> params) {
        if (workflowParams == null) {
            workflowParams = new HashMap<>();
        }
        
        if (params != null) {
            workflowParams.putAll(params);
        }
        
        workflowParams.put("amWorkflow", pinMailer);
        workflowParams.put("session", session);
        workflowParams.put("serverContext", this.serverContext);
        workflowParams.put("workflowInfo", workflowInfo);
        IPinMailerModule module = this.getModule(pinMailer.getModuleId());
        if (module == null) {
            throw new SystemException.JavaRuntimeException("The PIN mailer module, " + pinMailer.getModuleId() + ", is not currently registered");
        }
        // A failure in the module's preparation does not stop the transition. The flag and the
        // exception are stored so that workflow functions can decide for themselves, and any
        // function that needs the data may fail later.
        try {
            module.prepareTransientVars(pinMailer, action);
            workflowParams.put("isTransientDataPrepared", Boolean.TRUE);
        } catch (Exception e) {
            workflowParams.put("isTransientDataPrepared", Boolean.FALSE);
            workflowParams.put("transientDataPreparationException", e);
            log.warn("Exception occurred when preparing transient data for PIN mailer. " +
                    "The process may proceed but if there is a workflow function depending on it, the process may fail. " +
                    "pinMailer=" + pinMailer + ", action=" + action, e);
        }
        
        // A fresh result holder and function log are made per call. The log is insertion-ordered,
        // so a class added twice keeps its first position.
        WorkflowResult result = new WorkflowResult();
        LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>> executedFunctions = new LinkedHashSet<>();
        workflowParams.put("result", result);
        workflowParams.put("executedFunctions", executedFunctions);
        return workflowParams;
    }
    
    /**
     * Reads back the executedFunctions, result and session entries that prepareWorkflowParams
     * stored, so it must receive the same map that was used in the transition. The new status is
     * read from the mailer after the transition and paired with the status captured before it.
     */
    private void executeFunctionsAfterCommit(Map<String, Object> workflowParams, PinMailer pinMailer, String oldStatus, String action) {
        LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>> executedFunctions =
                (LinkedHashSet<Class<? extends AbstractWorkflowFunction<IWorkflowObject>>>) workflowParams.get("executedFunctions");
        WorkflowResult result = (WorkflowResult) workflowParams.get("result");
        ISession session = (ISession) workflowParams.get("session");
        AbstractWorkflowFunction.executeOnCommit(executedFunctions, serverContext, session, pinMailer, oldStatus, pinMailer.getStatus(), action, result, workflowParams);
    }
    
    /**
     * A new DefaultConfiguration is loaded from confUrl on every call, so each Workflow gets its
     * own persistence arguments. A FactoryException from loading is rethrown as
     * JavaRuntimeException.
     */
    private Configuration createNewConfiguration() {
        final Configuration config;
        try {
            config = new DefaultConfiguration();
            config.load(this.confUrl);
        } catch (FactoryException e) {
            throw new SystemException.JavaRuntimeException("while initialize workflow," + e.getMessage(), e);
        }
        return config;
    }
 
    /**
     * Never changes the map it is given. A null value returns baseParams as is, which may be null;
     * otherwise it returns a copy with the entry added. For example (null, "reportOnFailure",
     * "false") gives {reportOnFailure=false}.
     */
    private <V> Map<String, V> createParams(Map<String, V> baseParams, String key, V value) {
        if (value == null) {
            return baseParams;
        }
        baseParams = baseParams == null ? new HashMap<>(): new HashMap<>(baseParams);
        baseParams.put(key, value);
        return baseParams;
    }
    
    @Override
    public IAuthorizationResult checkAuthorizationOnPinMailer(ISession session,
            AdminOperationTO.ActionTO action, IPinMailer pinMailer, boolean throwIfUnauthorized) {
        if (session == serverContext.getServerSession()) {
            // the server session is always authorized
            return new AuthorizationResult(true);
        }
        // View maps to View_PinMailer; every other ActionTO, including Process, maps to
        // Process_PinMailer.
        final AdminOperationTO.OpIdTO opId =  (AdminOperationTO.ActionTO.View == action) ? AdminOperationTO.OpIdTO.View_PinMailer : AdminOperationTO.OpIdTO.Process_PinMailer; 
        // check if caller is authorized on the content to be printed
        final String contentUUID = pinMailer.getContentUUID();
        // When the mailer names content that can be found, the authorization on that object
        // decides the outcome and the role check below is skipped; the content lookup itself uses
        // the server session, not the caller's.
        if (!TypeUtil.stringEmpty(contentUUID, true)) {
            IBaseObject baseObject = serverContext.getQueryService().findObjectByUUID(serverContext.getServerSession(), contentUUID, null);
            if (baseObject != null) {
                // When the caller wants no exception, the authorization service is passed
                // reportOnFailure=false; otherwise no extra params are passed.
                final Map<String, String> params = throwIfUnauthorized? null : createParams(null, "reportOnFailure", Boolean.FALSE.toString());
                try {
                    IAuthorizationResult result = serverContext.getAuthorizationService().authorize(
                            session, opId, baseObject, baseObject.getObjectClass(), params);
                    return result; // authorized or not, but return the result or unchanged AuthorizationException
                } catch (AuthorizationException e) {
                    if (throwIfUnauthorized) {
                        throw e;
                    }
                    // not authorized on the content, no role check is made
                    if (log.isTraceEnabled()) {
                        log.trace("AuthorizationException, actorId=" + session.getUserId() + ", target=" + baseObject.getObjectClass() + "-"
                                + baseObject.getId() + ", msg=" + e.getMessage(), e);
                    }
                    // In non-throwing mode a denial on the content yields null rather than a
                    // result, so callers must treat null as not authorized.
                    return null;
                }
            }
        }
        // Reached when the mailer has no content UUID or the content object is not found; the
        // caller's roles alone then decide.
        IAuthorizationResult result = this.serverContext.getAuthorizationService().checkRoleBySessionAndOpId(session, opId);
        if (result.isAllowed()) {
            return result;
        } else if (throwIfUnauthorized) {
            // The message uses the mailer's display id, such as "00000042", set at submit.
            throw new AuthorizationException("Not authorized to " + opId.getActionTO() + " PIN mailer: " + pinMailer.getId());
        }
        return null;
    }
    
}

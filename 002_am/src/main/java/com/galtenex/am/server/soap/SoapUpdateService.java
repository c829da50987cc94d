/*
 * Exposes user, segment and group create, modify and delete operations as a SOAP web service.
 * Create and modify calls wrap the caller's sub-instructions in an InstructionBean named after the
 * operation, add identifying string parameters, and pass it to one GeneralizedUpdateService.
 * Delete calls restore the session, look the object up in a repository, delete it and convert the
 * outcome to a transfer object; editUser hands its whole change set to a lazily created
 * UpdateService. Every operation logs entry and exit with a shortened session token, times its
 * steps with a StopWatch, and sends any Throwable through handleException.
 */
package com.galtenex.am.server.soap;

import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPersistenceProvider;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.instruction.Utils;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.GeneralizedUpdateService;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.server.soap.dto.IdentifierBean;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.dto.SubInstruction;
import com.galtenex.am.server.soap.util.SoapHelper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@javax.jws.WebService(
        name = "UpdateService",
        serviceName = "UpdateService",
        portName = "UpdateServicePort",
        targetNamespace = "http://service.am.galtenex.com/")
public class SoapUpdateService {

    /**
     * Empty until getUpdateService first runs; compareAndSet keeps one stored instance even when
     * several requests race to create it.
     */
    private final AtomicReference<UpdateService> updateServiceRef = new AtomicReference<UpdateService>();
    /**
     * Filled lazily by getSegmentRepository; only deleteSegment reads it.
     */
    private final AtomicReference<SegmentRepository> segmentRepoRef = new AtomicReference<SegmentRepository>();

    /**
     * A single instance per service object, shared by all create and modify operations, which
     * differ only in the instruction they build.
     */
    private GeneralizedUpdateService generalizedUpdateSvc = new GeneralizedUpdateService();
    /**
     * Passed to SegmentRepository.newInstance when the segment repository is first created.
     */
    private IServerContext serverContext = J2seServerContext.getInstance();

    private static final Logger log = LogManager.getLogger(SoapUpdateService.class);

    /**
     * A single default-constructed instance that editUser returns to every caller whose update
     * produced no workflow, so that operation never answers with null on success.
     */
    static final WorkflowRequestTO NO_WORKFLOW = new WorkflowRequestTO();

    /**
     * Unlike the other operations, editUser builds no instruction: realm, group and application
     * assignment arrays go unchanged to UpdateService.editUser along with the converted params. A
     * null result is replaced with NO_WORKFLOW, whereas deleteUser and deleteGroup return null in
     * the same situation.
     */
    @javax.jws.WebMethod(operationName = "editUser")
    @javax.jws.WebResult(name = "editUserResponse")
    public WorkflowRequestTO editUser(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "userStoreId") String userStoreId,
            @javax.jws.WebParam(name = "userId") String userId,
            @javax.jws.WebParam(name = "assignedRealmId") String[] assignedRealmId,
            @javax.jws.WebParam(name = "unassignedRealmId") String[] unassignedRealmId,
            @javax.jws.WebParam(name = "assignedGroupId") String[] assignedGroupId,
            @javax.jws.WebParam(name = "unassignedGroupId") String[] unassignedGroupId,
            @javax.jws.WebParam(name = "entitledApps") String[] entitledApps,
            @javax.jws.WebParam(name = "removedApps") String[] removedApps,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        // Only the shortened token is logged, so at most its first 16 characters appear in the
        // entry and exit lines.
        MethodLogger ml = MethodLogger.enter(log, "editUser", getShorterSessionToken(session), userStoreId, userId);

        // Enabling and resetting at the start means later laps and the total measure only this
        // call.
        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            // Every operation that uses params converts them with the same SoapHelper.toMap
            // arguments, so all services receive the same kind of map.
            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            WorkflowRequestTO to = this.getUpdateService().editUser(
                    session, userStoreId, userId, assignedRealmId,
                    unassignedRealmId, assignedGroupId, unassignedGroupId,
                    entitledApps, removedApps, lparams);

            // The lap label names the delegated step, so the timing log shows how long the update
            // service took.
            sw.lapse("editUser");

            if (to == null) {
                to = NO_WORKFLOW;
            }

            return to;
        } catch (Throwable t) {
            handleException("editUser", t);
        } finally {
            // The finally block runs on both success and failure, so exit logging and the timing
            // total are always written and the watch is left reset.
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }
        // Reached only when handleException returns without throwing; the success path has already
        // returned from inside the try.
        return null;
    }

    /**
     * Builds a "ModifyUser" instruction whose storeId, segmentId and userId parameters locate the
     * user, then appends one child instruction per SubInstruction in array order.
     */
    @javax.jws.WebMethod(operationName = "modifyUser")
    @javax.jws.WebResult(name = "modifyUserResponse")
    public ResultTO modifyUser(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "userStoreId") String userStoreId,
            @javax.jws.WebParam(name = "userId") String userId,
            @javax.jws.WebParam(name = "segmentId") String segmentId,
            @javax.jws.WebParam(name = "subInstructions") SubInstruction[] subInstructions,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "modifyUser", getShorterSessionToken(session), userStoreId, userId, segmentId);

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            // The check sits inside the try, so a null or empty array produces an
            // IllegalArgumentException that is logged and converted by handleException like any
            // other failure.
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("ModifyUser");
            instruction.setStringParam("storeId", userStoreId);
            instruction.setStringParam("segmentId", segmentId);
            instruction.setStringParam("userId", userId);
            // Array order becomes child order in the instruction; a null element throws
            // NullPointerException at sub.toBean(), and the whole call then fails through the
            // catch.
            for (SubInstruction sub : subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            // The raw session string, not a restored Session, goes to the generalized service
            // together with the converted params.
            ResultTO result = this.generalizedUpdateSvc.execute(session, instruction, lparams);

            sw.lapse("execute");

            return result;
        } catch (Throwable t) {
            handleException("modifyUser", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Same flow as modifyUser, but storeId is the only identifying parameter, because no user or
     * segment id is taken.
     */
    @javax.jws.WebMethod(operationName = "createUser")
    @javax.jws.WebResult(name = "createUserResponse")
    public ResultTO createUser(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "userStoreId") String userStoreId,
            @javax.jws.WebParam(name = "subInstructions") SubInstruction[] subInstructions,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "createUser", getShorterSessionToken(session), userStoreId);

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("CreateUser");
            instruction.setStringParam("storeId", userStoreId);
            for (SubInstruction sub : subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            ResultTO result = this.generalizedUpdateSvc.execute(session, instruction, lparams);

            sw.lapse("execute");

            return result;
        } catch (Throwable t) {
            handleException("createUser", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Works directly on the repository rather than through an instruction: restore the session,
     * pick the user repository for the store, compute the segment criterion from store, segment
     * and user ids, find the user, then delete it.
     */
    @javax.jws.WebMethod(operationName = "deleteUser")
    @javax.jws.WebResult(name = "deleteUserResponse")
    public WorkflowRequestTO deleteUser(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "userStoreId") String userStoreId,
            @javax.jws.WebParam(name = "userId") String userId,
            @javax.jws.WebParam(name = "segmentId") String segmentId,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "deleteUser", getShorterSessionToken(session), userStoreId, userId, segmentId);

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            // Restoring first means an invalid session string fails before any repository lookup.
            Session tsession = Session.restore(session);

            UserRepository repo = Utils.getUserRepository(userStoreId);

            IPersistenceProvider.SegmentCriterionFlag flag = Utils.getSegmentCriterionFlag(userStoreId, segmentId, userId);
            // The lookup result is cast to User, so any other IUser implementation would raise
            // ClassCastException, which is handled like any other failure.
            IUser user = (User) repo.findUserById(tsession, flag, userId, true);

            sw.lapse("findUser");

            // A missing user becomes UpdateException.ObjectNotFound, so the SOAP caller gets an
            // error rather than a silent success.
            if (user == null) {
                throw new UpdateException.ObjectNotFound();
            }

            IWorkflowRequest workflow = repo.deletePrincipal(tsession, user);

            sw.lapse("deleteUser");

            // No workflow means null is returned to the caller; the finally block still logs and
            // resets the timer.
            if (workflow == null) {
                return null;
            }

            WorkflowRequestTO result = workflow.toWorkflowRequestTO();

            sw.lapse("toTO");

            return result;
        } catch (Throwable t) {
            handleException("deleteUser", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Splits the identifier into instruction parameters: for a store "s1", segment "root" and id
     * "sales", the instruction carries storeId=s1, parentSegmentId=root and id=sales.
     */
    @javax.jws.WebMethod(operationName = "modifySegment")
    @javax.jws.WebResult(name = "modifySegmentResponse")
    public ResultTO modifySegment(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "identifier") IdentifierBean identifier,
            @javax.jws.WebParam(name = "subInstructions") SubInstruction[] subInstructions,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        // A null identifier is logged as the text "null", but conversion later calls a method on
        // it and throws NullPointerException, which reaches handleException.
        MethodLogger ml = MethodLogger.enter(log, "modifySegment", getShorterSessionToken(session), identifier == null ? "null" : identifier.toString());

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("ModifySegment");
            // Runs after the sub-instruction check, so an empty array is reported before a null
            // identifier.
            Identifiers.BaseObjectIdentifier identifier2 = identifier.toBaseObjectIdentifier();
            instruction.setStringParam("storeId", identifier2.getStoreId());
            instruction.setStringParam("parentSegmentId", identifier2.getSegmentId());
            instruction.setStringParam("id", identifier2.getId());
            for (SubInstruction sub : subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            ResultTO result = this.generalizedUpdateSvc.execute(session, instruction, lparams);

            sw.lapse("execute");

            return result;
        } catch (Throwable t) {
            handleException("modifySegment", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * No storeId is set here; the new segment is placed using only parentSegmentId and the
     * caller's segmentId sent as id.
     */
    @javax.jws.WebMethod(operationName = "createSegment")
    @javax.jws.WebResult(name = "createSegmentResponse")
    public ResultTO createSegment(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "segmentId") String segmentId,
            @javax.jws.WebParam(name = "parentSegmentId") String parentSegmentId,
            @javax.jws.WebParam(name = "subInstructions") SubInstruction[] subInstructions,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "createSegment", getShorterSessionToken(session), segmentId, parentSegmentId);

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("CreateSegment");
            instruction.setStringParam("parentSegmentId", parentSegmentId);
            instruction.setStringParam("id", segmentId);
            for (SubInstruction sub : subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            ResultTO result = this.generalizedUpdateSvc.execute(session, instruction, lparams);

            sw.lapse("execute");

            return result;
        } catch (Throwable t) {
            handleException("createSegment", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Restores the session, finds the segment through the lazily created SegmentRepository,
     * deletes it and converts the Result to a ResultTO.
     */
    @javax.jws.WebMethod(operationName = "deleteSegment")
    @javax.jws.WebResult(name = "deleteSegmentResponse")
    public ResultTO deleteSegment(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "identifier") IdentifierBean identifier,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "deleteSegment", getShorterSessionToken(session), identifier == null ? "null" : identifier.toString());
        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            Session tsession = Session.restore(session);

            SegmentRepository repo = this.getSegmentRepository();

            // The identifier is converted inline, so a null identifier fails here with
            // NullPointerException; the result is cast to Segment.
            Segment segment = (Segment) repo.findSegment(tsession, identifier.toBaseObjectIdentifier(), false);

            sw.lapse("findSegment");

            // As in the other deletes, a missing object is reported as ObjectNotFound instead of a
            // no-op.
            if (segment == null) {
                throw new UpdateException.ObjectNotFound();
            }

            // Unlike the principal deletes, this returns a Result and not a workflow, so the
            // operation always answers with a ResultTO on success.
            Result result = repo.deleteSegment(tsession, segment, null);

            sw.lapse("deleteSegment");

            ResultTO resultTO = result.toResultTO();

            sw.lapse("toTO");

            return resultTO;
        } catch (Throwable t) {
            handleException("deleteSegment", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Copies four values from the identifier into the instruction: uuid, storeId, segmentId and
     * groupId. The group's segment goes under segmentId, whereas modifySegment sends its segment
     * under parentSegmentId.
     */
    @javax.jws.WebMethod(operationName = "modifyGroup")
    @javax.jws.WebResult(name = "modifyGroupResponse")
    public ResultTO modifyGroup(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "identifier") IdentifierBean identifier,
            @javax.jws.WebParam(name = "subInstructions") SubInstruction[] subInstructions,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "modifyGroup", getShorterSessionToken(session), (identifier == null) ? "null" : identifier.toString());

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("ModifyGroup");
            // A null identifier fails here, after the sub-instruction check, and goes through
            // handleException.
            Identifiers.BaseObjectIdentifier identifer2 = identifier.toBaseObjectIdentifier();
            instruction.setStringParam("uuid", identifer2.getUUID());
            instruction.setStringParam("storeId", identifer2.getStoreId());
            instruction.setStringParam("segmentId", identifer2.getSegmentId());
            instruction.setStringParam("groupId", identifer2.getId());
            for (SubInstruction sub : subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            ResultTO result = this.generalizedUpdateSvc.execute(session, instruction, lparams);

            sw.lapse("execute");

            return result;
        } catch (Throwable t) {
            handleException("modifyGroup", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Mirrors createUser with a "CreateGroup" instruction; storeId is the only identifying
     * parameter.
     */
    @javax.jws.WebMethod(operationName = "createGroup")
    @javax.jws.WebResult(name = "createGroupResponse")
    public ResultTO createGroup(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "userStoreId") String userStoreId,
            @javax.jws.WebParam(name = "subInstructions") SubInstruction[] subInstructions,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "createGroup", getShorterSessionToken(session), userStoreId);

        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            if (subInstructions == null || subInstructions.length == 0) {
                throw new IllegalArgumentException("subInstructions must be specified");
            }

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            InstructionBean instruction = new InstructionBean();
            instruction.setName("CreateGroup");
            instruction.setStringParam("storeId", userStoreId);
            for (SubInstruction sub : subInstructions) {
                instruction.addInstruction(sub.toBean());
            }

            ResultTO result = this.generalizedUpdateSvc.execute(session, instruction, lparams);

            sw.lapse("execute");

            return result;
        } catch (Throwable t) {
            handleException("createGroup", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * The user repository is chosen by the identifier's store id, the converted params go to
     * findGroup, and the group is deleted as a principal just like a user.
     */
    @javax.jws.WebMethod(operationName = "deleteGroup")
    @javax.jws.WebResult(name = "deleteGroupResponse")
    public WorkflowRequestTO deleteGroup(
            @javax.jws.WebParam(name = "session") String session,
            @javax.jws.WebParam(name = "identifier") IdentifierBean identifier,
            @javax.jws.WebParam(name = "params") SoapMap params) throws SoapException {

        MethodLogger ml = MethodLogger.enter(log, "deleteGroup", getShorterSessionToken(session), (identifier == null) ? "null" : identifier.toString());
        StopWatch sw = StopWatch.getInstance().setEnabled(true).reset();

        try {
            Session tsession = Session.restore(session);

            Map<String, String> lparams = SoapHelper.toMap(params, null, true);

            Identifiers.BaseObjectIdentifier identifer2 = identifier.toBaseObjectIdentifier();

            UserRepository repo = Utils.getUserRepository(identifer2.getStoreId());

            // Params reach the lookup here, unlike deleteUser, which passes none to findUserById.
            IGroup group = repo.findGroup(tsession, identifer2, false, lparams);

            sw.lapse("findGroup");

            if (group == null) {
                throw new UpdateException.ObjectNotFound();
            }

            IWorkflowRequest workflow = repo.deletePrincipal(tsession, group);

            sw.lapse("deleteGroup");

            // Returns null when deletion produced no workflow, matching deleteUser but not
            // editUser.
            if (workflow == null) {
                return null;
            }

            WorkflowRequestTO result = workflow.toWorkflowRequestTO();

            sw.lapse("toTO");

            return result;
        } catch (Throwable t) {
            handleException("deleteGroup", t);
        } finally {
            ml.exit();
            sw.totalAndLog("", 5000, log).reset();
        }

        return null;
    }

    /**
     * Two threads may both see null and each build an UpdateService; compareAndSet stores only the
     * first, and both return the stored one via the final get.
     */
    private UpdateService getUpdateService() {
        if (this.updateServiceRef.get() == null) {
            UpdateService updateService = new UpdateService();
            this.updateServiceRef.compareAndSet(null, updateService);
        }

        return this.updateServiceRef.get();
    }

    /**
     * Same lazy pattern as getUpdateService; a losing thread's repository is discarded, and every
     * caller gets the instance held in segmentRepoRef.
     */
    private SegmentRepository getSegmentRepository() {
        if (this.segmentRepoRef.get() == null) {
            SegmentRepository repo = SegmentRepository.newInstance(this.serverContext);
            this.segmentRepoRef.compareAndSet(null, repo);
        }

        return this.segmentRepoRef.get();
    }

    // Only the first 16 characters of the token are written to the log.
    private final String getShorterSessionToken(String token) {
        // Null gives the literal "null", so logging works and the length check below does not
        // throw.
        if (token == null) {
            return "null";
        }
        // Tokens shorter than 16 characters are returned whole because substring(0, 16) would
        // throw for them; a 10-character token stays unchanged.
        if (token.length() < 16) {
            return token;
        }
        // A 40-character token is cut to its first 16 characters; a token of exactly 16 comes back
        // whole.
        return token.substring(0, 16);
    }

    /**
     * Shared by every operation: logs the throwable with the operation name at error level, then
     * leaves the conversion to SoapException.handleException, whose SoapException is what the
     * operations declare to callers.
     */
    private static void handleException(String methodName, Throwable t) throws SoapException {
        log.error("Exception occurred in " + methodName, t);
        SoapException.handleException(t);
    }
}

/*
 * Serves PIN mailer requests by turning each session token into a session, loading PIN mailers
 * through the repository and returning them as transfer objects. Workflow work is handed to the
 * PIN mailer service: running actions, listing next actions, and listing workflow types and
 * statuses. The pending-list queries are built as query strings from every workflow type and its
 * pending statuses, then narrowed by maker or content. Each public method restores its own
 * session, and no state is kept between calls beyond the two delegates.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.core.pinmailer.IPinMailerService;
import com.galtenex.am.core.pinmailer.PinMailerRepository;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PinMailerService extends AbstractService {

    /**
     * Workflow delegate: supplies workflow types, pending and full status sets, modules, next
     * actions, and carries out actions.
     */
    private IPinMailerService pms;

    /**
     * Repository that runs the lookups and queries; it is built once per service instance from the
     * shared server context.
     */
    private PinMailerRepository pmr;

    public PinMailerService() {
        super();
        this.pms = serverContext.getPinMailerService();
        this.pmr = new PinMailerRepository(serverContext);
    }

    /**
     * The mailer is reloaded by UUID with makeComplete set, so the workflow sees stored state
     * rather than the client's copy; only the UUID of the passed object is read.
     */
    public PinMailerTO doAction(String sessionToken, PinMailerTO pinMailer, String action, Map<String, String> params) {
        ISession session = Session.restore(sessionToken);
        IPinMailer pm = pmr.findByUUID(session, pinMailer.getUUID(), true);
        // The object returned by the workflow, not the one loaded, is converted and returned, so
        // any replacement made by the action reaches the caller.
        pm = pms.doAction(session, pm, action, params);
        return pm.toPinMailerTO();
    }

    public PinMailerTO doAction(String sessionToken, String uuid, String action, Map<String, String> params) {
        ISession session = Session.restore(sessionToken);
        IPinMailer pm = pmr.findByUUID(session, uuid, true);
        pm = pms.doAction(session, pm, action, params);
        return pm.toPinMailerTO();
    }

    public PinMailerTO findPinMailerByUUID(String sessionToken, String uuid, boolean makeComplete,
            Map<String, String> params) {
        ISession session = Session.restore(sessionToken);
        // Unlike doAction, a missing mailer becomes ObjectNotFound here instead of being used
        // further.
        IPinMailer pm = pmr.findByUUID(session, uuid, makeComplete);
        if (pm == null) {
            throw new QueryException.ObjectNotFound("PIN mailer not found for uuid=" + uuid);
        }
        return pm.toPinMailerTO();
    }

    public List<PinMailerTO> findPendingPinMailers(String sessionToken, Map<String, String> params)
            throws BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        // Null maker and content leave only the status and type filter, so every pending mailer of
        // every workflow type is returned.
        Collection<IPinMailer> pinMailers = this.findPendingByMakerAndContent(session, null, null, false, params);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }

    public List<PinMailerTO> findPendingPinMailersToDo(String sessionToken, Map<String, String> params)
            throws BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        // Pending mailers whose maker is anyone but the caller, that is, work other users have
        // left for this user.
        Collection<IPinMailer> pinMailers = this.findPendingWhereMakerisNotSelf(session, session.getUserUUID(), false,
                params);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }

    public List<PinMailerTO> findPendingPinMailersToTrack(String sessionToken, Map<String, String> params)
            throws BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        // Same pending filter, restricted to mailers the caller made.
        Collection<IPinMailer> pinMailers = this.findPendingByMakerAndContent(session, session.getUserUUID(), null,
                false, params);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }

    public List<PinMailerTO> findPendingPinMailersByContent(String sessionToken, String contentUUID,
            Map<String, String> params) throws BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        Collection<IPinMailer> pinMailers = this.findPendingByMakerAndContent(session, null, contentUUID, false,
                params);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }

    public List<PinMailerTO> findPinMailersToTrack(String sessionToken, Map<String, String> params)
            throws BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        // Unlike findPendingPinMailersToTrack, no status filter is applied, so mailers the caller
        // made are returned in any state.
        Collection<IPinMailer> pinMailers = this.findByMaker(session, session.getUserUUID(), false, params);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }

    /**
     * Builds one OR clause per workflow type that has pending statuses. For example, if types A
     * and B iterate in that order with A pending {S1,S2} and B pending {S3}, the text is "from
     * PinMailer where( (status in (?,?) and workflowType = ?) or (status in (?) and workflowType =
     * ?))" with parameters [S1,S2,A,S3,B], and the placeholders match the parameters in order.
     */
    private Collection<IPinMailer> findPendingByMakerAndContent(ISession session, String maker, String contentUUID,
            boolean makeComplete, Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();
        List<Object> queryParams = new ArrayList<Object>();
        Set<String> statuses;
        queryString.append("from PinMailer where");
        Set<String> types = this.pms.getWorkflowTypes();
        boolean firstCriteria = true;
        // With more than one type, the OR group is wrapped in parentheses so that a later "and
        // maker" or "and contentUUID" filter applies to the whole group and not just the last
        // clause.
        if (types.size() > 1) {
            queryString.append("(");
        }
        for (String type : types) {
            statuses = this.pms.getPendingStatuses(type);
            if (!statuses.isEmpty()) {
                if (firstCriteria) {
                    firstCriteria = false;
                } else {
                    queryString.append(" or");
                }
                queryString.append(" (status in ").append(buildInExpr(statuses.size()))
                        .append(" and workflowType = ?)");
                // Parameters are added in the same order as the placeholders just appended:
                // statuses first, then the type.
                queryParams.addAll(statuses);
                queryParams.add(type);
            }
        }
        if (types.size() > 1) {
            queryString.append(")");
        }
        // No type has pending statuses, including the case of no types at all. The text would end
        // at "where", so an empty list is returned without querying.
        if (firstCriteria) {
            return Collections.emptyList();
        }
        // Blank or null maker and content add no filter; each filter given adds one more "and"
        // term and one parameter.
        if (!TypeUtil.stringEmpty(maker, true)) {
            queryString.append(" and");
            queryString.append(" maker = ?");
            queryParams.add(maker);
        }
        if (!TypeUtil.stringEmpty(contentUUID, true)) {
            queryString.append(" and");
            queryString.append(" contentUUID = ?");
            queryParams.add(contentUUID);
        }
        return pmr.findByQuery(session, queryString.toString(), queryParams, makeComplete, params);
    }

    /**
     * Same OR-of-pending-statuses construction as findPendingByMakerAndContent, but the maker test
     * excludes the given user instead of selecting them.
     */
    private Collection<IPinMailer> findPendingWhereMakerisNotSelf(ISession session, String maker, boolean makeComplete,
            Map<String, String> params) {
        StringBuilder queryString = new StringBuilder();
        List<Object> queryParams = new ArrayList<Object>();
        Set<String> statuses;
        queryString.append("from PinMailer where");
        Set<String> types = this.pms.getWorkflowTypes();
        boolean firstCriteria = true;
        if (types.size() > 1) {
            queryString.append("(");
        }
        for (String type : types) {
            statuses = this.pms.getPendingStatuses(type);
            if (!statuses.isEmpty()) {
                if (firstCriteria) {
                    firstCriteria = false;
                } else {
                    queryString.append(" or");
                }
                queryString.append(" (status in ").append(buildInExpr(statuses.size()))
                        .append(" and workflowType = ?)");
                queryParams.addAll(statuses);
                queryParams.add(type);
            }
        }
        if (types.size() > 1) {
            queryString.append(")");
        }
        if (firstCriteria) {
            return Collections.emptyList();
        }
        if (!TypeUtil.stringEmpty(maker, true)) {
            queryString.append(" and");
            queryString.append(" maker <> ? ");
            queryParams.add(maker);
        }
        return pmr.findByQuery(session, queryString.toString(), queryParams, makeComplete, params);
    }

    private Collection<IPinMailer> findByMaker(ISession session, String maker, boolean makeComplete,
            Map<String, String> params) {
        // The maker is required here, since the whole query is the single maker equality.
        Preconditions.ensureParametersNotNull(session, maker);
        StringBuilder queryString = new StringBuilder();
        List<Object> queryParams = new ArrayList<Object>();
        queryString.append("from PinMailer where maker = ?");
        queryParams.add(maker);
        return pmr.findByQuery(session, queryString.toString(), queryParams, makeComplete, params);
    }

    public List<String> getNextActions(String sessionToken, String pinMailerUUID, Map<String, String> params)
            throws BaseRuntimeException {
        ISession session = Session.restore(sessionToken);
        // Loaded complete so the workflow can judge which actions are allowed next from the full
        // mailer.
        IPinMailer pinMailer = pmr.findByUUID(session, pinMailerUUID, true);
        return pms.getNextActions(session, pinMailer, params);
    }

    public String[] getPinMailerWorkflowTypes(Map<String, String> params) throws BaseRuntimeException {
        // Needs no session; the set of workflow types is copied into an array in the set's
        // iteration order.
        return this.pms.getWorkflowTypes().toArray(new String[0]);
    }

    public Set<String> getAllStatuses(String workflowType) {
        return this.pms.getAllStatuses(workflowType);
    }

    public List<PinMailerTO> listPinMailersByCriteria(String sessionToken, Criterion criteria,
            Map<String, String> params) throws BaseRuntimeException {
        Collection<IPinMailer> pinMailers = this.pmr.listByCriteria(Session.restore(sessionToken), criteria, false,
                params);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }
    
    public List<PinMailerTO> findPinMailersByStatus(String sessionToken, String moduleId, String status,
            Map<String, String> params) {
        // The module id must be non-empty and must name a module known to the workflow service.
        // Otherwise the call fails before the repository is queried.
        Preconditions.checkEmptyString(moduleId, true, "moduleId must be specified");
        if (this.pms.getModule(moduleId) == null) {
            throw new IllegalArgumentException("PinMailer module with id=" + moduleId + " cannot be found");
        }
        Collection<IPinMailer> pinMailers = pmr.findByModuleIdAndStatus(Session.restore(sessionToken), moduleId, status,
                false);
        return IHasTO.Factory.toTO(pinMailers, PinMailerTO.class);
    }

    // Builds a parenthesised list of "?" placeholders, e.g. "(?,?,?)"
    private String buildInExpr(int count) {
        // Callers pass only non-empty status sets, so count is at least one and the result is
        // never "()".
        String[] paramString = new String[count];
        Arrays.fill(paramString, "?");
        return "(" + TypeUtil.stringJoin(paramString, ',', (char) 0) + ")";
    }
}

package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestSearchCriteria;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class UCMRepository {

    private Logger logger = Logger.getLogger(UCMRepository.class);
    private final IServerContext context;



    public List<UCMCredentialTO> findAvailableCredentials(ISession s, UCMSearchParams searchParams) throws BaseException {

        searchParams = searchParams==null?new UCMSearchParams():searchParams;

        UCMAccessPolicy accessPolicy = (UCMAccessPolicy) context
                .getModuleHandler(EnumConstant.ObjectClass.Configuration,
                        "DynamicRequesterAccessPolicy");

        // Every "?" appended to the query string must have its value added to qparms in the same
        // order, because parameters are bound positionally from index 0. The four workflow-state
        // codes here fill the first four slots.
        final StringBuffer sql = new StringBuffer("from UCMCredentialTO u where "
                + "(u.intWorkflowState=?"
                + " or u.intWorkflowState=? "
                + " or u.intWorkflowState=?"
                + " or u.intWorkflowState=?)");

        final ArrayList<Serializable> qparms = new ArrayList<>();

        qparms.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code());
        qparms.add(IUCMConstant.WorkflowState.CHECKED_OUT.code());
        qparms.add(IUCMConstant.WorkflowState.PENDING_RESET.code());
        qparms.add(IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code());

        if (searchParams.getObjectClasses() != null) {

            sql.append(" and u.class in (");

            final EnumConstant.ObjectClass[] objs = searchParams
                    .getObjectClasses();

            for (int i = 0; i < objs.length; i++) {

                sql.append("?");

                if (i < objs.length - 1) {
                    sql.append(",");
                }

                qparms.add(objs[i].name());
            }

            sql.append(")");
        }

        if (searchParams.getCredentialId() != null) {
            String id = searchParams.getCredentialId();

            // A "*" wildcard in the credential id becomes the SQL "%", so "srv*" matches every id
            // that starts with "srv".
            id = id.replace("*", "%");

            sql.append(" and u.id like ? ");

            qparms.add(id);

        }
        if (searchParams.getCriteriaCredId() != null) {

            final String credIdKeyword = searchParams.getCriteriaCredId()
                    .getKeyword();
            final LikeExpression.MatchMode credIdMatchMode = searchParams
                    .getCriteriaCredId().getMatchMode();


            sql.append(" and u.id like ?");

            // Match mode decides where "%" goes around the keyword. With keyword "db", anywhere
            // gives "%db%", end gives "%db", start gives "db%", and exact or any other mode binds
            // "db" as is, which still uses LIKE.
            switch (credIdMatchMode) {
                case anywhere:
                    qparms.add("%" + credIdKeyword + "%");
                    break;
                case end:
                    qparms.add("%" + credIdKeyword);
                    break;
                case start:
                    qparms.add(credIdKeyword + "%");
                    break;
                case exact:
                    qparms.add(credIdKeyword);
                    break;
                default:
                    qparms.add(credIdKeyword);
            }

        }

        if (searchParams.getUsageMode() != null) {
            String usage = searchParams.getUsageMode().name();

            // The usage-mode name is matched against IUCMConstant.UsageMode, and the condition is
            // added only when a constant of that name exists. The bound value is that constant's
            // numeric code, not its name.
            for (IUCMConstant.UsageMode usageMode : IUCMConstant.UsageMode
                    .values()) {
                if (usageMode.name().equals(usage)) {
                    sql.append(" and u.intUsageMode = ? ");
                    qparms.add(usageMode.code());
                }
            }
        }

        if (searchParams.getObjectStatus() != null) {
            String usage = searchParams.getObjectStatus().name();

            sql.append(" and u.status = ? ");
            qparms.add(usage);
        }

        if (searchParams.getTargetResourceUUIDs() != null) {
            final String[] uuid = searchParams.getTargetResourceUUIDs();

            sql.append(" and (");
            int i = 0;
            for (String u : uuid) {
                sql.append("u.targetResourceUUID = ? "); // selected rsc

                qparms.add(u);

                i++;
                if (i < uuid.length) {
                    sql.append(" or ");
                }
            }
            sql.append(")");
        }

        List<String> uuids = null;

        // uuids stays null when the user has no group collection, and a null list is still passed
        // to getRules.
        if (s.getAuthenticatedUser().getGroups() != null) {
            uuids = new ArrayList<>();
            for (IGroup group : s.getAuthenticatedUser().getGroups()) {
                uuids.add(group.getUUID());
            }
        }

        List<String> dynamicTagsUUID = new ArrayList<>();

        if (accessPolicy != null) {
            final List<UCMRule> rules = accessPolicy.getRules(uuids);
            if (rules != null && !rules.isEmpty()) {
                for (UCMRule rule : rules) {
                    final IBaseObject dynamicTag = rule
                            .getAttributeBaseObjectValueWithDefault("dynamicTagSelection");
                    if (dynamicTag != null) {
                        dynamicTagsUUID.add(dynamicTag.getUUID());
                    }
                }
            }
        }

        // This access clause opens a parenthesis that is closed only at line 241. The
        // direct-assignment, group, dynamic safe and dynamic resource alternatives are all OR-ed
        // inside it, so any one of them admits a credential.
        sql.append(" and (u.UUID in (select UUID1 from UCMRelationTO where UUID2=? and relation=? and attr1Char16=?) ");
        qparms.add(s.getUserUUID());
        // The number 1 is bound as the relation code for both the user and the group requester
        // subqueries.
        qparms.add(1);
        qparms.add(IUCMConstant.Role.Requester.name());

        // Group UUIDs are inlined into the query text by QueryHelper rather than bound, so they
        // add no entries to qparms. Only the two values after the inlined list are bound here.
        if (uuids != null && !uuids.isEmpty()) {
            sql.append(" or u.UUID in (select UUID1 from UCMRelationTO where UUID2 in ");
            sql.append(QueryHelper.buildInQuery(uuids));
            sql.append(" and relation=? and attr1Char16=? )");
            qparms.add(1);
            qparms.add(IUCMConstant.Role.Requester.name());

        }

        List<String> pwdSafeUUIDs = new ArrayList<>();
        List<String> targetRscUUID = new ArrayList<>();
        if (dynamicTagsUUID != null && !dynamicTagsUUID.isEmpty()) {
            pwdSafeUUIDs = findBaseObjectUUIDsByDynamicCredTagUUIDs(s,
                    EnumConstant.ObjectClass.PasswordSafe,
                    dynamicTagsUUID.toArray(new String[0]), new HashMap<>());

            targetRscUUID = findBaseObjectUUIDsByDynamicCredTagUUIDs(s,
                    EnumConstant.ObjectClass.PasswordTargetResource,
                    dynamicTagsUUID.toArray(new String[0]), new HashMap<>());
        }

        if (!pwdSafeUUIDs.isEmpty()) {
            sql.append(" or (");
            int i = 0;
            for (String u : pwdSafeUUIDs) {
                sql.append("u.safeUUID=? ");
                qparms.add(u);
                i++;
                if (i < pwdSafeUUIDs.size()) {
                    sql.append(" or ");
                }
            }
            sql.append(")");
        }
        if (!targetRscUUID.isEmpty()) {
            sql.append(" or (");
            int i = 0;
            for (String u : targetRscUUID) {
                sql.append("u.targetResourceUUID = ? ");
                qparms.add(u);
                i++;
                if (i < targetRscUUID.size()) {
                    sql.append(" or ");
                }
            }
            sql.append(")");
        }
        sql.append(")");


        if (searchParams.getTags() != null) {
            final String[] tags = searchParams.getTags();

            boolean firstInnerParam = true;
            sql.append(" and ( u.UUID in ");
            sql.append(" (select t.credentialUUID from UCMCredentialTagDescriptor t ");

            for (String tag : tags) {

                // Each tag is written as "tagId-tagValue", split on "-". "env-prod" matches tagId
                // "env" with tagValue "prod". "env" alone matches any value, and only the first
                // two parts are used.
                final String[] tagValues = tag.split("-");

                // Tag conditions are OR-ed, so a credential is returned if it carries any of the
                // requested tags.
                sql.append(firstInnerParam ? " where " : " or ");
                sql.append(" (t.tagId = ? ");
                qparms.add(tagValues[0]);
                sql.append(" and t.credentialUUID = u.UUID ");

                if (tagValues.length > 1) {
                    sql.append(" and t.tagValue = ? ");
                    qparms.add(tagValues[1]);
                }

                sql.append(")");

                firstInnerParam = false;
            }
            sql.append(" ))");
        }

        if (searchParams.getDynamicCredTags() != null) {

            // When dynamic credential tags are given, these calls replace the safe and resource
            // lists found from the access policy. The lists below then narrow the result with AND
            // instead of widening access with OR.
            pwdSafeUUIDs = findBaseObjectUUIDsByDynamicCredTagUUIDs(s,
                    EnumConstant.ObjectClass.PasswordSafe,
                    searchParams.getDynamicCredTags(), new HashMap<>());


            targetRscUUID = findBaseObjectUUIDsByDynamicCredTagUUIDs(s,
                    EnumConstant.ObjectClass.PasswordTargetResource,
                    searchParams.getDynamicCredTags(), new HashMap<>());
        }

        // qparms always holds at least the four workflow-state values at this point. The " where
        // (" branch is therefore never taken, and the condition is always joined with " and (".
        if (!pwdSafeUUIDs.isEmpty()) {
            if (qparms.size() == 0) {
                sql.append(" where (");
            } else if (qparms.size() > 0) {
                sql.append(" and (");
            }
            int i = 0;
            for (String u : pwdSafeUUIDs) {
                sql.append("u.safeUUID=? ");
                qparms.add(u);

                i++;
                if (i < pwdSafeUUIDs.size()) {
                    sql.append(" or ");
                }
            }
            sql.append(")");
        }

        // This reuses targetRscUUID from the access-policy step when getDynamicCredTags() is null.
        // In that case a credential must also belong to one of those resources, not only match
        // them as an OR alternative.
        if (!targetRscUUID.isEmpty()) {
            sql.append(" and (");
            int i = 0;
            for (String u : targetRscUUID) {
                sql.append("u.targetResourceUUID = ? ");
                qparms.add(u);

                i++;
                if (i < targetRscUUID.size()) {
                    sql.append(" or ");
                }
            }
            sql.append(")");
        }



        sql.append(" order by u.id");

        ArrayList<UCMCredentialTO> tos = new ArrayList<>();

        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            logger.trace("findAvailableCredentials[" + sql.toString()
                    + "], params" + qparms);
            sw = getSessionWrapper(true, null, null);


            // At most 201 rows are read, so callers cannot tell whether more credentials matched
            // beyond that limit.
            final Query q = sw.getSession().createQuery(sql.toString())
                    .setMaxResults(201);

            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }

            List list = q.list();


            // Each credential gets its role assignments and attributes loaded, is marked clean,
            // and only then has its decrypted password and multiple-request flag set.
            for (Object o : list) {
                UCMCredentialTO cr = (UCMCredentialTO) o;

                Collection<UCMCredentialPrivilegeTO> privileges = getUCMPrivilegesTO(sw.getSession(),
                        new UCMCredential(cr));
                cr.getRoleAssignments().loadAll(privileges);
                cr.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), cr.getUUID()));

                tos.add(cr);
                // Because of this order, the password and multiple-request flag set below are
                // added after markClean.
                cr.markClean();
                Password pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(cr)));

                cr.setPassword(pwd);
                cr.setAllowMultipleRequest(this.isAllowMultipleRequest(s, cr));
            }

        } finally {
            // The session wrapper is always closed, including when loading or decrypting throws.
            if (sw != null) {
                sw.close();
            }
        }
        return (tos);
    }

    /**
     * returns true if specified credential allow multiple request to existing on-going request,
     * for example, allow two pending requests for the same credential.
     */
    private boolean isAllowMultipleRequest(ISession session, UCMCredentialTO credential) {
        UCMAuthzContext authzContext = new UCMAuthzContext(session, new UCMCredential(credential));
        AuthorizationResult authResult = J2seServerContext.getInstance().getServerAuthzContext().onAllowMultipleRequestCredential(authzContext);
        return authResult.isAllowed();
    }

    /**
     * Loads only the request, its attributes and its credential relations. Credentials, workflow
     * actions and change history are skipped.
     */
    public UCMRequestTO findUCMRequestByUUID(ISession sess, String reqUuid) {
        UCMRequestSearchCriteria reqCriteria = new UCMRequestSearchCriteria(reqUuid);
        reqCriteria.setChgHistory(false);
        reqCriteria.setCredentials(false);
        reqCriteria.setWorkflow(false);

        return findUCMRequestBySearchCriteria(sess, reqCriteria);
    }

    /**
     * Loads the request with its credentials, available workflow actions and change history.
     */
    public UCMRequestTO findCompleteUCMRequestByUUID(ISession sess, String reqUuid) {
        UCMRequestSearchCriteria reqCriteria = new UCMRequestSearchCriteria(reqUuid);
        reqCriteria.setChgHistory(true);
        reqCriteria.setCredentials(true);
        reqCriteria.setWorkflow(true);

        return findUCMRequestBySearchCriteria(sess, reqCriteria);
    }

    @Deprecated
    public UCMRequestTO findUCMRequestBySearchCriteria(ISession s, UCMRequestSearchCriteria criteria) {
        UCMSearchParams searchParams = new UCMSearchParams();
        String reqUuid = criteria.getRequestUUID();

        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {

            sw = getSessionWrapper(true, null, null);

            StringBuffer strbufQuery = new StringBuffer("from UCMRequestTO");
            final ArrayList<Serializable> qparms = new ArrayList<>();

            // With a null or empty UUID no filter is added, and the first UCMRequestTO the query
            // returns is used.
            if (reqUuid != null && !reqUuid.isEmpty()) {
                appendSqlLikeFilter("UUID", reqUuid, qparms, strbufQuery);
            }

            Query query = sw.getSession().createQuery(strbufQuery.toString());

            for (int i = 0; i < qparms.size(); i++) {
                query.setParameter(i, qparms.get(i));
            }


            final List list = query.list();

            // A missing request is logged and returned as null rather than thrown.
            if (list == null || list.size() == 0) {
                logger.warn("request not found");
                return (null);
            }
            final UCMRequestTO req = (UCMRequestTO) list.get(0);
            req.getAttributes().addAll(getAttributesByUUID(context, sw.getSession(), req.getUUID()));
            // Relation type 11 links a request to its credentials, and type 31 below holds its
            // change history. Both are looked up by the reqUuid that was passed in.
            req.getCredentialRelations().loadAll(getRelationsByObj1(sw.getSession(), reqUuid, 11));

            if (criteria.isIncludeCredentials()) {
                searchParams.setRequestUUID(req.getUUID());
                searchParams.setComplete(true);
                final List<UCMCredentialTO> c = findCredentials(s, searchParams);
                req.getCredentials().loadAll(c);
                for (UCMCredentialTO credentialTO : c) {
                    logger.debug("findRequestByUUID - CheckoutEntries " + credentialTO.getCheckoutEntries());
                }
            }

            if (criteria.isIncludeWorkflow()) {

                final UCMWorkflowContext c = new UCMWorkflowContext(s, sw, req, false);
                final UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(req);
                workflowRequest.injectAvailableActions(s, c.getWorkflow(),
                        c.getTransientMap());
            }
            if (criteria.isIncludeChgHistory()) {
                final List<UCMRelationTO> rels = getRelationsByObj1(sw.getSession(), reqUuid, 31);
                final LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<>();
                for (UCMRelationTO rel : rels) {
                    lazyList.add(rel);
                }
                req.setChangeHistory(lazyList);
            }
            req.markClean();

            // The commit runs before the configuration and approver lookups below, but the same
            // session is still used afterwards by genCheckoutAttribute and
            // getSelectedNextApprover.
            sw.commit();

            LazyLoadedList<UCMRelationTO> rels = req.getChangeHistory();

            // The request IP is taken from the first change-history entry that has a non-empty IP.
            // It stays unset when change history was not loaded.
            if (rels != null && rels.size() > 0) {
                for (int i = 0; i < rels.size(); i++) {
                    final UCMRelationTO rel = rels.get(i);
                    if (rel.asChangeHistory.getRequestIP() != null && rel.asChangeHistory.getRequestIP().length() > 0) {
                        req.setRequestIP(rel.asChangeHistory.getRequestIP());
                        break;
                    }
                }
            }

            Map<String, String> params = new HashMap<>();
            // paramSkipChecking is passed so that the configuration can be read for any caller.
            params.put("paramSkipChecking", "true");
            BaseObjectTO configuration = findUCMConfiguration(s, true, params);
            req.setRequestCommentMandatory(configuration.getAttributeBooleanValueWithDefault("IsCreateRequestCommentMandatory"));
            req.setApproveRejectCommentMandatory(configuration.getAttributeBooleanValueWithDefault("IsApproveRejectRequestCommentMandatory"));
            req.setPwdDisplayTime(configuration.getAttributeIntegerValueWithDefault("PwdDisplay.timeoutInMS"));
            req.setAvailableCheckoutReason(configuration.getAttributeStringMultiValuesWithDefault("CheckoutReason"));

            req.setCheckoutAttribute(genCheckoutAttribute(sw.getSession(), req));

            // Maximum checkout duration, approver selection and checkout expiry come from the
            // first credential only. These values are set only when credentials were loaded.
            if (req.getCredentials() != null && req.getCredentials().size() > 0) {
                final UCMCredentialTO cred = (UCMCredentialTO) req.getCredentials().get(0);
                if (cred != null) {
                    final IPasswordSafe safe = findPasswordSafeByUUID(s, cred.getSafeUUID(), true, null);
                    req.setMaxCheckoutDuration(safe.getAttributeIntegerValueWithDefault("MaxCheckOutDuration"));
                    req.setAllowApproverSelection(this.approverSelectionAllowed(s, cred, req, safe));

                    // The checkout expiry is taken from the first checkout entry of the current
                    // user, filtered by s.getUserUUID().
                    final List<UCMCheckoutEntryTO> entries = cred.getCheckoutEntries(s.getUserUUID(), null, null, -1L);

                    if (entries != null && !entries.isEmpty()) {
                        if (entries != null && !entries.isEmpty()) {
                            req.setCheckoutExpiryTime(entries.get(0).getExpiryTime());
                        }
                    }
                    UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(s, new UCMCredential(cred), IUCMConstant.Role.Requester, req);
                    Set<IPrincipal> listApproverForBizHour = J2seServerContext.getInstance().getServerAuthzContext().listNextLevelApproverForBizHour(ucmAuthzCtx);
                    // A null approver set clears the list, while an empty set leaves the existing
                    // list unchanged.
                    if (listApproverForBizHour != null) {
                        for (IPrincipal approver : listApproverForBizHour) {
                            req.getListNextApprovers().add(approver.toPrincipalTO());
                        }
                    } else {
                        req.setListNextApprovers(null);
                    }

                    List<UCMRelationTO> nextApprovers = getSelectedNextApprover(sw.getSession(),
                            req.getUUID(), req.getCurrentApprovalLevel());

                    if (nextApprovers != null) {
                        // When several relations share a role, the last one wins for the next
                        // approver and for the custodian.
                        for (UCMRelationTO nextApprover : nextApprovers) {
                            if (IUCMConstant.Role.Approver.name().equals(nextApprover.getAttr1Char16())) {
                                req.setNextApproverUuid(nextApprover.getUUID2());
                            } else if (IUCMConstant.Role.Custodian.name().equals(nextApprover.getAttr1Char16())) {
                                req.setCustodianUuid(nextApprover.getUUID2());
                            }
                        }
                    }
                }
            }

            return (req);
        } catch (Exception e) {
            throw new UCMException(e.getMessage(), e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }

    }
}

package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMObjectClassPersistenceMapping;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.util.i18n.ServerLabelManager;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository for managed credentials.
 * 
 * Handles the database interaction for credential management.
 */
public class UCMRepository {

    /**
     * Log4j logger for this class; trace output carries full query text and parameters, and debug
     * output carries each returned credential.
     */
    private Logger logger = Logger.getLogger(UCMRepository.class);

    private final IServerContext context;

    /**
     * Builds an HQL query from whichever search fields are set, then loads the matching
     * credentials with their decrypted passwords, attributes and tag descriptors. A null
     * searchParams is replaced by an empty one. Filters are combined in the order they are
     * appended, and the positional parameters must stay in that same order.
     */
    public Collection<UCMCredentialTO> listCredentials(final ISession session,
            UCMSearchParams searchParams) {
        searchParams = (searchParams == null ? new UCMSearchParams()
                : searchParams);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            ArrayList<Serializable> queryParams = new ArrayList<Serializable>();
            StringBuffer sql = new StringBuffer();
            sql.append("from ").append("UCMCredentialTO c ");
            EnumConstant.ObjectClass[] objClass = searchParams.getObjectClasses();
            if (objClass != null) {
                List<String> arrTmp = new ArrayList<String>();
                for (int nI = 0; nI < objClass.length; nI++) {
                    arrTmp.add(objClass[nI].name());
                }
                appendSqlInFilter("c.class", arrTmp, queryParams, sql);
            }

            EnumConstant.ObjectStatus objStatus = searchParams
                    .getObjectStatus();
            if (objStatus != null) {
                appendSqlEqualFilter("c.status", objStatus.name(), queryParams,
                        sql);
            }
            appendSqlEqualFilter("c.safeUUID", searchParams.getSafeUUID(),
                    queryParams, sql);

            List<String> arrTrUuids = new ArrayList();
            if (searchParams.getTargetResourceUUIDs() != null) {
                Collections.addAll(arrTrUuids,
                        searchParams.getTargetResourceUUIDs());
            }
            String[] arrHosts = searchParams.getTargetResourceHosts();
            if (arrHosts != null) {
                List<String> trHosts = Arrays.asList(arrHosts);
                if (trHosts != null) {
                    trHosts = removeDuplicates(trHosts);
                    int sizeList = trHosts.size();
                    int sizeBulk = 20;
                    // Hosts are resolved in batches of 20. For example, 45 distinct hosts give
                    // nRes = 45/20 + 1 = 3 passes of 20, 20 and 5 hosts.
                    int nRes = sizeList / sizeBulk + 1;
                    int nEnd = sizeBulk;
                    for (int nI = 0; nI < nRes; nI++) {
                        nEnd = nEnd >= trHosts.size() ? trHosts.size() : nEnd;

                        // Each pass takes the first nEnd hosts as a subList view of trHosts.
                        List<String> tmp = trHosts.subList(0, nEnd);
                        arrTrUuids.addAll(findTargetResourceUuidByHost(session,
                                searchParams.getTargetResourceStoreId(), tmp));

                        // Clearing the view also removes those hosts from trHosts, so the next
                        // pass starts at the following batch. trHosts must therefore be a
                        // resizable list here; a fixed-size Arrays.asList list would reject the
                        // clear.
                        tmp.clear();
                    }
                }
            }

            if ((arrTrUuids != null) && (arrTrUuids.size() > 0)) {
                arrTrUuids = removeDuplicates(arrTrUuids);
                // At most 500 target resource UUIDs go into the IN filter. Any beyond that are
                // dropped with a warning, so matches for them are not returned.
                int max = 500;
                List<String> tmpList = null;

                if (arrTrUuids.size() > max) {
                    this.logger
                            .warn("Target resources search list = "
                                    + arrTrUuids.size() + " . Will be truncated to " + max);
                    // subList keeps the first 500 entries in their de-duplicated order.
                    tmpList = arrTrUuids.subList(0, max);
                } else {
                    tmpList = arrTrUuids;
                }

                appendSqlInFilter("c.targetResourceUUID", tmpList, queryParams,
                        sql);
            } else if ((arrTrUuids != null) && (arrHosts != null)
                    && (arrHosts.length > 0)) {
                this.logger.warn("hosts " + QueryHelper.buildInQuery(Arrays.asList(arrHosts)) + " not found ");
                appendSqlInFilter("c.targetResourceUUID", "", queryParams, sql);
            }

            String targetRscStoreId = searchParams.getTargetResourceStoreId();
            if (targetRscStoreId != null) {
                // A non-empty store id keeps only UUIDs prefixed with "storeId:". An empty string
                // keeps only UUIDs that contain no colon at all. Null applies no store filter.
                if (targetRscStoreId.length() > 0) {
                    appendSqlLikeFilter("c.targetResourceUUID",
                            targetRscStoreId + ":%", queryParams, sql);
                } else {
                    appendSqlNotLikeFilter("c.targetResourceUUID", "%:%",
                            queryParams, sql);
                }
            }

            String id = searchParams.getCredentialId();
            if (id != null) {
                // The credential id is matched as a substring, so "adm" matches any id containing
                // it.
                appendSqlLikeFilter("c.id", "%" + id + "%", queryParams, sql);
            }

            appendSqlEqualFilter("c.userId",
                    searchParams.getCredentialUserId(), queryParams, sql);

            this.logger.trace("listCredentials [" + sql.toString()
                    + "], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sql.toString());
            // Parameters bind by position starting at 0, in the same order the filter helpers
            // added them.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
            List<Object> result = query.list();

            UCMCredentialEncryptor encryptor = new UCMCredentialEncryptor();
            for (Object o1 : result) {
                UCMCredentialTO credential = null;
                // A result row may come back as a tuple; the credential is always its first
                // element.
                if ((o1 instanceof Object[])) {
                    Object[] o2 = (Object[]) (Object[]) o1;
                    credential = (UCMCredentialTO) o2[0];
                } else {
                    credential = (UCMCredentialTO) o1;
                }

                // Each returned credential gets its cleartext password set on the transfer object.
                String clearPwd = encryptor
                        .getDecryptedPassword(new UCMCredential(credential));
                credential.setPassword(new Password(clearPwd));

                credential.getAttributes().loadAll(
                        getAttributesByUUID(this.context, sw.getSession(),
                                credential.getUUID()));

                List<UCMCredentialTagDescriptor> desc = getCredentialTagDescriptorByUUID(
                        sw.getSession(), credential.getUUID());
                if (desc != null) {
                    for (UCMCredentialTagDescriptor d : desc) {
                        credential.addCredentialTagDescriptor(d);
                    }
                }

                credentials.add(credential);
            }

            this.logger.trace("Returned credentials before role checking: "
                    + credentials.size());
            for (UCMCredentialTO credential : credentials) {
                this.logger.debug(credential.toString());
            }
            return credentials;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Appends a time-of-day window filter on fieldname, repeated for each calendar day from
     * dtFrom's date to dtTo's date and joined with "or". Nothing is appended if either date is
     * null. The filter opens with "where" when no parameters exist yet, otherwise with "and", so
     * it must run after any earlier filters that added parameters.
     */
    private void genTimeSegmentFilter(final Date dtFrom, final Date dtTo,
            final String fieldname, final ArrayList<Serializable> qparms,
            StringBuffer sql) {
        if ((dtFrom == null) || (dtTo == null)) {
            return;
        }

        if (qparms.size() == 0) {
            sql.append(" where ");
        } else if (qparms.size() > 0) {
            sql.append(" and ");
        }
        sql.append("(");

        String FORMAT_DATE = "dd-MM-yyyy";
        String FORMAT_TIME = "HH:mm:ss";
        try {
            SimpleDateFormat dateFormatTo = new SimpleDateFormat(
                    FORMAT_DATE + " " + FORMAT_TIME);
            // Formatting sets the formatter's internal calendar to dtTo, which is then read back
            // as calTo.
            dateFormatTo.format(dtTo);
            Calendar calTo = dateFormatTo.getCalendar();

            SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE);
            SimpleDateFormat timeFormat = new SimpleDateFormat(FORMAT_TIME);
            // Round-tripping through the date-only format strips the time, leaving midnight of
            // each day.
            Date dateStart = dateFormat.parse(dateFormat.format(dtFrom));
            Date dateEnd = dateFormat.parse(dateFormat.format(dtTo));
            String timeStart = timeFormat.format(dtFrom);
            String timeEnd = timeFormat.format(dtTo);

            SimpleDateFormat dateFormatStart = new SimpleDateFormat(FORMAT_DATE);
            dateFormatStart.format(dateStart);
            Calendar calStart = dateFormatStart.getCalendar();

            SimpleDateFormat dateFormatEnd = new SimpleDateFormat(FORMAT_DATE);
            dateFormatEnd.format(dateEnd);
            Calendar calEnd = dateFormatEnd.getCalendar();

            while (calStart.compareTo(calEnd) <= 0) {
                SimpleDateFormat dateFormatStartTmp = new SimpleDateFormat(
                        FORMAT_DATE + " " + FORMAT_TIME);
                dateFormatStartTmp.parse(dateFormat.format(calStart.getTime())
                        + " " + timeStart);
                Calendar calStartTmp = dateFormatStartTmp.getCalendar();

                SimpleDateFormat dateFormatEndTmp = new SimpleDateFormat(
                        FORMAT_DATE + " " + FORMAT_TIME);
                dateFormatEndTmp.parse(dateFormat.format(calStart.getTime())
                        + " " + timeEnd);
                Calendar calEndTmp = dateFormatEndTmp.getCalendar();

                // Stop once a day's window would start after dtTo.
                if (calStartTmp.compareTo(calTo) > 0) {
                    break;
                }
                sql.append("(");
                sql.append(fieldname + " >= ? and ");
                qparms.add(calStartTmp.getTime());

                // The start time is later than the end time, so the window crosses midnight. For
                // example, 22:00 to 02:00 on 1 Mar becomes [1 Mar 22:00, 1 Mar 23:59:59] or [2 Mar
                // 00:00:00, 2 Mar 02:00].
                if (calStartTmp.compareTo(calEndTmp) > 0) {
                    SimpleDateFormat dateFormatEndMidnightTmp = new SimpleDateFormat(
                            FORMAT_DATE + " " + FORMAT_TIME);
                    dateFormatEndMidnightTmp.parse(dateFormat.format(calStart
                            .getTime()) + " " + "23:59:59");
                    Calendar calEndMidnightTmp = dateFormatEndMidnightTmp
                            .getCalendar();

                    SimpleDateFormat dateFormatStartMidnightTmp = new SimpleDateFormat(
                            FORMAT_DATE + " " + FORMAT_TIME);
                    dateFormatStartMidnightTmp.parse(dateFormat.format(calStart
                            .getTime()) + " " + "00:00:00");
                    Calendar calStartMidnightTmp = dateFormatStartMidnightTmp
                            .getCalendar();
                    calStartMidnightTmp.add(Calendar.DAY_OF_MONTH, 1);

                    sql.append(fieldname + " <= ?) or (");
                    qparms.add(calEndMidnightTmp.getTime());

                    sql.append(fieldname + " >= ? and ");
                    qparms.add(calStartMidnightTmp.getTime());
                    // The end moves to the next day to match the second half of the split window.
                    calEndTmp.add(Calendar.DAY_OF_MONTH, 1);
                    sql.append(fieldname + " <= ?");
                    qparms.add(calEndTmp.getTime());
                } else {
                    sql.append(fieldname + " <= ?");
                    qparms.add(calEndTmp.getTime());
                }

                sql.append(") ");
                calStart.add(Calendar.DAY_OF_MONTH, 1);

                // "or" is only appended when another day follows.
                if (calStart.compareTo(calEnd) <= 0) {
                    sql.append("or ");
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A trailing "or" near the end of the buffer is removed before the closing parenthesis is
        // added.
        int pos = sql.lastIndexOf("or");
        if (pos >= sql.length() - 3) {
            sql.delete(pos - 1, sql.length());
        }
        sql.append(")");
    }

    public WorkflowRequestTO saveModifiedTargetResource(final ISession ses,
            final PasswordTargetResourceTO targetResourceTO,
            final Map<String, String> params) {
        if ((targetResourceTO != null) && (targetResourceTO.getName() != null)) {
            // The check throws IllegalArgumentException on a bad name, which aborts the save
            // before UpdateService is called.
            isPureASCIIString(targetResourceTO.getName());
        }
        UpdateService us = new UpdateService();
        // A regenerated session token is passed to the update rather than the caller's session
        // itself.
        return us.saveModifiedBaseObject(ses.regenerateSessionToken(), targetResourceTO,
                params);
    }

    public WorkflowRequestTO addNewTargetResource(final ISession ses,
            final PasswordTargetResourceTO targetResourceTO,
            final Map<String, String> params) {
        if ((targetResourceTO != null) && (targetResourceTO.getName() != null)) {
            isPureASCIIString(targetResourceTO.getName());
        }
        UpdateService us = new UpdateService();
        return us
                .addNewBaseObject(ses.regenerateSessionToken(), targetResourceTO, params);
    }

    /**
     * Accepts only printable ASCII, codes 32 (space) to 126 ('~'). Any other character throws
     * IllegalArgumentException with the localized Err_TargetResourceNameEncode message. An empty
     * string passes.
     */
    private static void isPureASCIIString(final String str) {
        for (int i = 0; i < str.length(); i++) {
            int charCode = str.charAt(i);
            if ((charCode < 32) || (charCode > 126)) {
                String errTREncode = ServerLabelManager
                        .getProperty("Err_TargetResourceNameEncode");
                throw new IllegalArgumentException(errTREncode);
            }
        }
    }

    /**
     * Creates a query on sw's session and binds qparams positionally from index 0.
     */
    private Query setHibernateQuery(final HibernatePersistenceProvider.SessionWrapper sw,
            final StringBuffer sql, final ArrayList<Serializable> qparams) {
        Query query = sw.getSession().createQuery(sql.toString());
        for (int i = 0; i < qparams.size(); i++) {
            query.setParameter(i, qparams.get(i));
        }
        return query;
    }

    /**
     * Saves all accounts in one transaction, committed once after the loop. A failure while saving
     * a single account is logged and skipped inside the per-account method, so the other accounts
     * are still committed. Failures in opening or committing are logged, not rethrown.
     */
    public void saveAccountDiscovery(final ISession session,
            final List<AccountDiscovery> accounts) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);
            Session hSession = sw.getSession();
            for (AccountDiscovery account : accounts) {
                saveAccountDiscovery(hSession, account);
            }
            sw.commit();
        } catch (Exception e) {
            this.logger.error("Failed to save account", e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    private void saveAccountDiscovery(final Session hSession,
            final AccountDiscovery account) {
        try {
            this.logger.debug("Discover and save account " + account.getUserId() + " into database.");
            hSession.saveOrUpdate(account);
        } catch (Exception e) {
            this.logger.error("Failed to save account", e);
        }
    }

    /**
     * Sets the decrypted password and loads attributes, but does not load tag descriptors, unlike
     * listCredentials.
     */
    private void setCredPasswordAndAttributes(final Session hSession,
            final UCMCredentialTO credential) {
        UCMCredentialEncryptor encryptor = new UCMCredentialEncryptor();
        String clearPwd = encryptor
                .getDecryptedPassword(new UCMCredential(credential));
        credential.setPassword(new Password(clearPwd));
        credential.getAttributes().loadAll(
                getAttributesByUUID(this.context, hSession,
                        credential.getUUID()));
    }

    /**
     * Returns active credentials in PENDING_RESET state, excluding linked accounts. A plain
     * credential matches on its own workflow state. A multipart credential matches when any of its
     * parts is pending reset; part objects themselves are never returned.
     */
    public Collection<UCMCredentialTO> listPendingResetCredentials(
            final ISession session) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<String> multipartBaseObjects = new ArrayList();
            multipartBaseObjects.add(EnumConstant.ObjectClass.UCMCredentialMultipart
                    .toString());
            multipartBaseObjects.add(EnumConstant.ObjectClass.UCMCredentialPart
                    .toString());
            List<String> excludedObjectClass = new ArrayList<String>();
            excludedObjectClass.add(EnumConstant.ObjectClass.UCMCredentialLinkedAccount
                    .name());
            // Parameter order: the pending state for plain credentials, the pending state for
            // parts, then Activated.
            ArrayList<Serializable> qparms = new ArrayList<Serializable>();

            StringBuffer bufSql = new StringBuffer();
            bufSql.append("from ");
            bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(EnumConstant.ObjectClass.UCMCredential)
                    .getSimpleName() + " cred ");

            bufSql.append("where ((");
            bufSql.append("cred.class not in ");
            bufSql.append(QueryHelper.buildInQuery(multipartBaseObjects) + " ");

            bufSql.append("and cred.intWorkflowState in (?) ");
            qparms.add(Integer
                    .valueOf(IUCMConstant.WorkflowState.PENDING_RESET.code()));
            bufSql.append(") ");

            bufSql.append("or (");
            bufSql.append("cred.class in ('"
                    + EnumConstant.ObjectClass.UCMCredentialMultipart
                            .toString() + "') ");
            bufSql.append("and cred.UUID in (");

            bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");

            bufSql.append("part.intWorkflowState in (?) ");
            qparms.add(Integer
                    .valueOf(IUCMConstant.WorkflowState.PENDING_RESET.code()));
            bufSql.append(") ");

            bufSql.append(")) ");

            bufSql.append("and cred.status = ? ");
            qparms.add(EnumConstant.ObjectStatus.Activated.name());

            bufSql.append("and (cred.class not in ");
            bufSql.append(QueryHelper.buildInQuery(excludedObjectClass));

            bufSql.append(")");

            this.logger.trace("listPendingResetCredentials ["
                    + bufSql.toString() + "], params=" + qparms);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(bufSql.toString());
            for (int i = 0; i < qparms.size(); i++) {
                query.setParameter(i, qparms.get(i));
            }
            List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
            List<Object> result = query.list();
            for (Object o1 : result) {
                UCMCredentialTO credential = null;
                if ((o1 instanceof Object[])) {
                    Object[] o2 = (Object[]) (Object[]) o1;
                    credential = (UCMCredentialTO) o2[0];
                } else {
                    credential = (UCMCredentialTO) o1;
                }
                setCredPasswordAndAttributes(hSession, credential);
                credentials.add(credential);
            }
            return credentials;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Like listPendingResetCredentials, but also accepts AVAILABLE_FOR_CHECKOUT, and optionally
     * restricts results to one safe. A null safeUUID returns matches from every safe.
     */
    public Collection<UCMCredentialTO> listCredentialsBySafe(
            final ISession session, final String safeUUID) {

        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<String> multipartBaseObjects = new ArrayList();
            multipartBaseObjects.add(EnumConstant.ObjectClass.UCMCredentialMultipart
                    .toString());
            multipartBaseObjects.add(EnumConstant.ObjectClass.UCMCredentialPart
                    .toString());
            List<String> excludedObjectClass = new ArrayList<String>();
            excludedObjectClass.add(EnumConstant.ObjectClass.UCMCredentialLinkedAccount
                    .name());
            List<String> includedWorkflowStates = new ArrayList<String>();
            includedWorkflowStates.add(String
                    .valueOf(IUCMConstant.WorkflowState.PENDING_RESET.code()));
            includedWorkflowStates.add(String
                    .valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT
                            .code()));
            ArrayList<Serializable> qparms = new ArrayList<Serializable>();

            StringBuffer bufSql = new StringBuffer();
            bufSql.append("from ");
            bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(EnumConstant.ObjectClass.UCMCredential)
                    .getSimpleName() + " cred ");

            bufSql.append("where ((");
            bufSql.append("cred.class not in ");
            bufSql.append(QueryHelper.buildInQuery(multipartBaseObjects) + " ");

            bufSql.append("and cred.intWorkflowState in ");
            // Quotes are stripped so the workflow state codes compare as numeric literals rather
            // than strings.
            bufSql.append(QueryHelper.buildInQuery(includedWorkflowStates)
                    .replace("\'", ""));
            bufSql.append(") ");

            bufSql.append("or (");
            bufSql.append("cred.class in ('"
                    + EnumConstant.ObjectClass.UCMCredentialMultipart
                            .toString() + "') ");
            bufSql.append("and cred.UUID in (");

            bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");

            bufSql.append("part.intWorkflowState in ");
            bufSql.append(QueryHelper.buildInQuery(includedWorkflowStates)
                    .replace("\'", ""));
            bufSql.append(") ");

            bufSql.append(")) ");

            bufSql.append("and cred.status = ? ");
            qparms.add(EnumConstant.ObjectStatus.Activated.name());

            bufSql.append("and (cred.class not in ");
            bufSql.append(QueryHelper.buildInQuery(excludedObjectClass));

            bufSql.append(")");

            if (safeUUID != null) {
                // This clause directly follows the closing parenthesis added above.
                bufSql.append("and cred.safeUUID = ? ");
                qparms.add(safeUUID);
            }

            this.logger.trace("listCredentialsBySafe ["
                    + bufSql.toString() + "], params=" + qparms);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(bufSql.toString());
            for (int i = 0; i < qparms.size(); i++) {
                query.setParameter(i, qparms.get(i));
            }
            List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
            List<Object> result = query.list();
            for (Object o1 : result) {
                UCMCredentialTO credential = null;
                if ((o1 instanceof Object[])) {
                    Object[] o2 = (Object[]) (Object[]) o1;
                    credential = (UCMCredentialTO) o2[0];
                } else {
                    credential = (UCMCredentialTO) o1;
                }
                setCredPasswordAndAttributes(hSession, credential);
                credentials.add(credential);
            }
            return credentials;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Collects expired credentials safe by safe. A safe that returns null contributes nothing. If
     * no safes are found, the result is an empty list.
     */
    public Collection<UCMCredentialTO> listExpiredCredentials(
            final ISession session) {
        List<UCMCredentialTO> creds = new ArrayList();

        Collection<? extends IBaseObject> safes = findBaseObjectsByCriteria(
                session, "", null, EnumConstant.ObjectClass.PasswordSafe, true, true, null);
        if (safes != null) {
            for (IBaseObject safe : safes) {
                this.logger.debug("search credentials under safe '" + safe.getId() + "'");
                Collection<UCMCredentialTO> credsTmp = listExpiredCredentialsBySafe(
                        session, safe);
                if (credsTmp != null) {
                    this.logger.debug("found " + credsTmp.size()
                            + " credentials under safe '" + safe.getId() + "'");

                    creds.addAll(credsTmp);
                } else {
                    this.logger.debug("credentials under safe '" + safe.getId()
                            + "' is empty");
                }
            }
        } else {
            this.logger.warn("listExpiredCredentials: safe not found");
        }

        return creds;
    }

    /**
     * Returns the cut-off date: now plus the configured tolerance in hours, minus the safe's
     * expiry days. For example, 90 days with a tolerance of 2 gives 90 days ago plus 2 hours.
     */
    private Date calculatePasswordExpirationDateBySafe(final ISession session,
            final IBaseObject boSafe) {
        IPasswordSafe safe = (IPasswordSafe) boSafe;
        int pwdExpDays = safe.getPasswordExpiryDays();

        if (pwdExpDays > 0) {
            Calendar now = Calendar.getInstance();

            Map<String, String> params = new HashMap();
            // Passed when loading the UCM configuration with the server session.
            params.put("paramSkipChecking", "true");
            BaseObjectTO configuration = findUCMConfiguration(
                    this.context.getServerSession(), true, params);

            now.add(Calendar.HOUR_OF_DAY,
                    configuration.getAttributeIntegerValueWithDefault("CredentialUpdaterToleranceTime"));

            now.add(Calendar.DAY_OF_YEAR, pwdExpDays * -1);

            return now.getTime();
        }
        // Zero or negative expiry days give the epoch (1 Jan 1970 UTC).
        return new Date(0L);
    }
}

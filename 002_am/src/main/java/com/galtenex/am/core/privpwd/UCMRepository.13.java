package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMGwParams;
import com.galtenex.am.dto.bean.UCMGwSessionReportTO;
import com.galtenex.am.dto.bean.UCMObjectClassPersistenceMapping;
import com.galtenex.am.dto.bean.UCMRecordedAppTO;
import com.galtenex.am.dto.bean.UCMRecordedCommandTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository for UCM credentials, target resources and gateway recording data. Credential queries
 * are built here as HQL with positional parameters; every gateway session, video, application and
 * command method only forwards to repositoryGateway.
 */
public class UCMRepository
{
    private Logger                logger                   = Logger.getLogger(UCMRepository.class);

    private final IServerContext context;

    private UCMRepositoryGateway  repositoryGateway;

    /**
     * Lists activated credentials in the safe that are available for checkout and whose password
     * is older than the safe's expiry date. Returns null, not an empty collection, when the safe's
     * password expiry days is zero or less, so callers must check for null.
     */
    private Collection<UCMCredentialTO> listExpiredCredentialsBySafe(
        ISession session,
        IBaseObject boSafe
    )
    {
        IPasswordSafe safe = (IPasswordSafe) boSafe;
        int pwdExpDays = safe.getPasswordExpiryDays();

        // The whole query depends on a positive expiry; without it there is no expiration date to
        // compare against.
        if (pwdExpDays > 0)
        {
            HibernatePersistenceProvider.SessionWrapper sw = null;
            try
            {
                Date dateExpired = calculatePasswordExpirationDateBySafe(session, boSafe);

                List<String> multipartBaseObjects = new ArrayList<String>();
                multipartBaseObjects.add( EnumConstant.ObjectClass.UCMCredentialMultipart.toString() );
                multipartBaseObjects.add( EnumConstant.ObjectClass.UCMCredentialPart.toString() );

                List<String> excludedObjectClass = new ArrayList<String> ();
                excludedObjectClass.add( EnumConstant.ObjectClass.UCMCredentialLinkedAccount.name() );

                // Each "?" appended to bufSql gets its value added to qparms right after it.
                // Parameters are bound by index, so the order of appends and adds must stay in
                // step.
                ArrayList<Serializable> qparms = new ArrayList<Serializable>();
                StringBuffer bufSql = new StringBuffer();

                bufSql.append("from ");
                bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(
                        EnumConstant.ObjectClass.UCMCredential).getSimpleName() + " cred ");

                appendSqlEqualFilter("cred.safeUUID", safe.getUUID(), qparms, bufSql);
                appendSqlEqualFilter("cred.status", EnumConstant.ObjectStatus.Activated.name(), qparms, bufSql);
                bufSql.append(" and cred.intWorkflowState in (?) ");
                qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                // A single-part credential matches on its own update time. A multipart credential
                // matches through its parts. Linked accounts are removed afterwards.
                bufSql.append(" and ((");
                {
                    // Select single part credential which password is expired
                    bufSql.append("cred.class not in " + QueryHelper.buildInQuery(multipartBaseObjects) + " ");
                    bufSql.append("and cred.lastPasswordUpdateTime < ? ");
                    qparms.add(dateExpired);
                }
                bufSql.append(") ");
                bufSql.append("or (");
                {
                    // Select multi part credential which all part are valid
                    bufSql.append("cred.class in ('" + EnumConstant.ObjectClass.UCMCredentialMultipart.toString() + "') ");
                    // The parent matches when at least one part is expired and available for
                    // checkout, and no part is in any other workflow state.
                    bufSql.append("and cred.UUID in (");
                    bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
                    {
                        // Select credential's part which password is expired
                        bufSql.append("part.lastPasswordUpdateTime < ? ");
                        qparms.add( dateExpired );
                    }
                    bufSql.append("and part.intWorkflowState in (?) ");
                    qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                    {
                        // This inner subquery drops any multipart credential that has a part
                        // outside AVAILABLE_FOR_CHECKOUT, even if another part is expired.
                        bufSql.append("and cred.UUID not in (");
                        bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
                        {
                            // Select credential's part which is in invalid state
                            bufSql.append("part.intWorkflowState not in (?) ");
                            qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                        }
                        bufSql.append(")");
                    }
                    bufSql.append(")");
                }
                // These two closing brackets end the single/multipart disjunction and the "and (("
                // group opened above. Changing either side breaks the HQL.
                bufSql.append(")");
                bufSql.append(")");

                // Filter: exclude linked account
                bufSql.append( " and (cred.class not in " );
                bufSql.append( QueryHelper.buildInQuery( excludedObjectClass ) );
                bufSql.append( ")" );

                logger.trace("listExpiredCredentialsBySafe [" + bufSql.toString()
                        + "], params=" + qparms);

                // The session is opened only after the HQL is complete. The finally block closes
                // it on every path, including when query or mapping fails.
                sw = getSessionWrapper(true, null, null);
                Session hSession = sw.getSession();
                Query query = hSession.createQuery(bufSql.toString());
                // Set parameters
                for (int i = 0; i < qparms.size(); i++)
                {
                    query.setParameter(i, qparms.get(i));
                }

                List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
                List<Object> result = (List<Object>)query.list();
                // A row may come back as an Object[] tuple, depending on how Hibernate maps the
                // query. In that case the credential is always the first element.
                for (Object o1 : result)
                {
                    UCMCredentialTO credential = null;
                    if (o1 instanceof Object[])
                    {
                        Object[] o2 = (Object[])o1;
                        credential = (UCMCredentialTO)o2[0];
                    }
                    else
                    {
                        credential = (UCMCredentialTO)o1;
                    }
                    // Each credential gets its password and attributes loaded while hSession is
                    // still open.
                    setCredPasswordAndAttributes(hSession, credential);
                    credentials.add(credential);
                }
                return credentials;
            }
            finally
            {
                if (sw != null)
                    sw.close();
            }
        }

        logger.debug("Credential under safe '" + safe.getId() + "' will be skipped, safe's password expiry days = 0");
        return null;
    }

    /**
     * Collects password target resources from the default store (empty store id) first, then from
     * each target resource store in turn. The same resource can appear more than once if several
     * lookups return it.
     */
    public List<IBaseObject> listAllTargetResources()
    {
        List<IBaseObject> bos = new ArrayList<IBaseObject>();

        // This result is iterated without a null check, unlike the per-store lookups below.
        Collection<? extends IBaseObject> trs = findBaseObjectsByCriteria(context.getServerSession(),
                "" // storeId
                , null // criteria
                , EnumConstant.ObjectClass.PasswordTargetResource
                , false // makeComplete
                , true // useServerSession
                , null // params
                );
        for (IBaseObject tr : trs)
        {
            bos.add(tr);
        }

        Collection<? extends IBaseObject> trStores = findBaseObjectsByCriteria(
                context.getServerSession(),
                "" // storeId
                , null // criteria
                , EnumConstant.ObjectClass.TargetResourceStore
                , false // makeComplete
                , true // useServerSession
                , null // params
                );
        if (trStores != null)
        {
            for (IBaseObject trStore : trStores)
            {
                logger.debug("search target resource under store '" + trStore.getId() + "'");

                Collection<? extends IBaseObject> trsTmp = findBaseObjectsByCriteria(
                        context.getServerSession(),
                        trStore.getId() // storeId
                        , null // criteria
                        , EnumConstant.ObjectClass.PasswordTargetResource
                        , false // makeComplete
                        , true // useServerSession
                        , null // params
                        );
                if (trsTmp != null)
                {
                    logger.debug("found " + trsTmp.size() + " target resource under store '" + trStore.getId() + "'");
                    for (IBaseObject trTmp : trsTmp)
                    {
                        bos.add(trTmp);
                    }
                }
                else
                {
                    logger.debug("target resource under store '" + trStore.getId() + "' is empty");
                }
            }
        }
        return bos;
    }

    /**
     * Return an unsorted collection of UCMCredentialTO under the selected target resource and safe.<br>
     * This method will query the activated credentials that have one of the criteria
     * as follows:<br>
     * <ul>
     * <li>WorkflowState = checked out
     * <li>WorkflowState = overdue
     * <li>WorkflowState = available for check out AND
     *  PasswordExpiryDays > 0 AND
     *   [LastPasswordUpdateTime >= (expiration date calculated from the safe)]
     * <li>credential is multipart and one of the part has the same conditions as above
     * </ul>
     * And the result should EXCLUDE the following conditions:
     * <ul>
     * <li>multi part credential that has a part in another workflow state, or a part
     * available for check out whose password is expired
     * <li>credential is linked account
     * </ul>
     *
     * @param session
     * @param boTargetResource
     *            the selected target resource
     * @param boSafe
     *            the selected safe
     * @return an unsorted collection of {@link UCMCredentialTO}
     */
    @SuppressWarnings("unchecked")
    public Collection<UCMCredentialTO> listCredentialsToVerify( ISession session, IBaseObject boTargetResource, IBaseObject boSafe)
    {
        IPasswordSafe safe = (IPasswordSafe) boSafe;
        PasswordTargetResource tr = (PasswordTargetResource) boTargetResource;
        int pwdExpDays = safe.getPasswordExpiryDays();

        HibernatePersistenceProvider.SessionWrapper sw = null;
        try
        {
            Date dateExpired = calculatePasswordExpirationDateBySafe(session, boSafe);
            List<String> multipartBaseObjects = new ArrayList<String>();
            multipartBaseObjects.add( EnumConstant.ObjectClass.UCMCredentialMultipart.toString() );
            multipartBaseObjects.add( EnumConstant.ObjectClass.UCMCredentialPart.toString() );

            List<String> excludedObjectClass = new ArrayList<String> ();
            excludedObjectClass.add( EnumConstant.ObjectClass.UCMCredentialLinkedAccount.name() );

            // As in listExpiredCredentialsBySafe, qparms must be filled in exactly the order the
            // "?" placeholders are appended, because they are bound by index.
            ArrayList<Serializable> qparms = new ArrayList<Serializable>();
            StringBuffer bufSql = new StringBuffer();

            bufSql.append("from ");
            bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(
                    EnumConstant.ObjectClass.UCMCredential).getSimpleName() + " cred ");

            appendSqlEqualFilter("cred.targetResourceUUID", tr.getUUID(), qparms, bufSql);
            appendSqlEqualFilter("cred.safeUUID", safe.getUUID(), qparms, bufSql);
            appendSqlEqualFilter("cred.status", EnumConstant.ObjectStatus.Activated.name(), qparms, bufSql);
            // This bracket stays open until the expiry branch is optionally added, and it is
            // closed at 283.
            bufSql.append(" and (cred.intWorkflowState in (?,?) ");
            qparms.add( IUCMConstant.WorkflowState.CHECKED_OUT.code() );
            qparms.add( IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code() );
            if (pwdExpDays > 0)
            {
                bufSql.append("or (cred.intWorkflowState in (?) ");
                qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                bufSql.append("and cred.lastPasswordUpdateTime >= ? ");
                qparms.add(dateExpired);
                bufSql.append(") ");
            }
            bufSql.append(") ");
            // The first branch accepts single-part credentials with no further check. The second
            // accepts a multipart parent only if it passes both part subqueries.
            bufSql.append("and ((");
            {
                // Select single part credential
                bufSql.append("cred.class not in "
                        + QueryHelper.buildInQuery(multipartBaseObjects) + " ");
            }
            bufSql.append(") ");
            bufSql.append("or (");
            {
                // Select multi part credential which all part are valid
                bufSql.append("cred.class in ('" + EnumConstant.ObjectClass.UCMCredentialMultipart.toString() + "') ");
                bufSql.append("and cred.UUID in (");
                bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
                // A part qualifies when it is checked out or overdue, or, with a positive expiry,
                // when it is available and updated on or after dateExpired.
                bufSql.append("(part.intWorkflowState in (?,?) ");
                qparms.add( IUCMConstant.WorkflowState.CHECKED_OUT.code() );
                qparms.add( IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code() );

                // Select credential's part which the password was not expired
                if (pwdExpDays > 0)
                {
                    bufSql.append("or (part.lastPasswordUpdateTime >= ? ");
                    qparms.add(dateExpired);
                    bufSql.append("and part.intWorkflowState in (?) ");
                    qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                    bufSql.append(")");
                }
                bufSql.append(") ");
                bufSql.append(") ");
                // This drops the parent if any part is in an unexpected state, or, with a positive
                // expiry, if any part is available but expired. It is the complement of the part
                // condition above.
                bufSql.append("and cred.UUID not in (");
                bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
                {
                    // Select credential's part which is in invalid state
                    bufSql.append("part.intWorkflowState not in (?,?,?) ");
                    qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                    qparms.add( IUCMConstant.WorkflowState.CHECKED_OUT.code() );
                    qparms.add( IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code() );

                    // Select credential's part which password is expired
                    if (pwdExpDays > 0)
                    {
                        bufSql.append("or (part.lastPasswordUpdateTime < ? ");
                        qparms.add(dateExpired);
                        bufSql.append("and part.intWorkflowState in (?) ");
                        qparms.add( IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() );
                        bufSql.append(")");
                    }
                }
                bufSql.append(")");
                bufSql.append(")");
            }
            bufSql.append(")");

            // Filter: exclude linked account
            bufSql.append( "and (cred.class not in " );
            bufSql.append( QueryHelper.buildInQuery( excludedObjectClass ) );
            bufSql.append( ")" );

            logger.trace("listCredentialsToVerify [" + bufSql.toString() + "], params=" + qparms);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(bufSql.toString());
            // Set parameters
            for (int i = 0; i < qparms.size(); i++)
            {
                query.setParameter(i, qparms.get(i));
            }

            List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
            List<Object> result = (List<Object>)query.list();
            for (Object o1 : result)
            {
                UCMCredentialTO credential = null;
                if (o1 instanceof Object[])
                {
                    Object[] o2 = (Object[])o1;
                    credential = (UCMCredentialTO)o2[0];
                }
                else
                {
                    credential = (UCMCredentialTO)o1;
                }
                setCredPasswordAndAttributes(hSession, credential);
                credentials.add(credential);
            }
            return credentials;
        }
        finally
        {
            if (sw != null)
                sw.close();
        }
    }

	public Collection<IPasswordTargetResource> getPasswordTargetResourceByType(ISession session,
			String targetRscType, Map<String, String> params) {
        Collection<IPasswordTargetResource> targetResources = new ArrayList<IPasswordTargetResource>();
        // A disjunction with one term is just an equality on handlerClass. Further handler types
        // could be OR-ed into it.
        Disjunction criteria = Restrictions.disjunction();
        criteria.add(Restrictions.eq("handlerClass", targetRscType));
        IBaseObject[] oo = context.getQueryService().listObjects(session, EnumConstant.ObjectClass.PasswordTargetResource, criteria, params);

        // A null result from listObjects gives an empty collection, never null.
        if (oo != null)
        {
            for (IBaseObject o : oo)
            {
                targetResources.add((IPasswordTargetResource) o);
            }

        }
        return targetResources;
	}

	/**
     * Obtain the list of userId of {@link UCMUserTO} from a specified target resource of UUID <code>targetRscUUID</code>
     * if the {@link UCMUserTO} has any associated {@link UCMCredentialTO} under the specified target
     * resource.
     *
     * For a Windows target resource, excluded user ids are matched case-insensitively.
     *
     * @param session
     * @param targetRscUUID
     *            target resource UUID
     * @param excludedUserIds
     *            if not null, exclude the user which userid matched the data within this list
     *
     * @return {@link UCMUserTO} which is linked to the specified target resource
     */
	public List<UCMUserTO> listUCMCredUserIdByTargetRscUUID(ISession session, String targetRscUUID, List<String> excludedUserIds) {
	    // Returns the users holding activated, non-linked-account credentials on the target
	    // resource, minus the excluded user ids. Any exception is logged and swallowed, and an
	    // empty list is returned.
	    UCMTargetResourceUtil util = new UCMTargetResourceUtil();
   		List<UCMUserTO> result = new ArrayList<UCMUserTO>();

   		HibernatePersistenceProvider.SessionWrapper sw = null;
   		try
   		{
   		    sw = getSessionWrapper(true, null, null);
   			Session hSession = sw.getSession();

   			Query query = null;

   			query = hSession.createQuery(
   			        "select userId from UCMCredentialTO cred"
   			        + " where cred.targetResourceUUID=? and cred.status=? and cred.class != ? ");
   			query.setParameter(0, targetRscUUID);
   			query.setParameter(1, EnumConstant.ObjectStatus.Activated.name());
   			query.setParameter(2, EnumConstant.ObjectClass.UCMCredentialLinkedAccount.name() );

   			@SuppressWarnings("unchecked")
            List<String> ids = query.list();
   			// The target resource is looked up only to decide which matching rule applies to the
   			// exclusions.
   			IBaseObject targetRsc = QueryUtil.getObject(targetRscUUID, false);

   			if(excludedUserIds != null && !excludedUserIds.isEmpty())
   			{
   			    // For Windows, ids matching any exclusion regardless of case are removed. For
   			    // example, with "Admin" excluded, both "admin" and "ADMIN" are dropped.
   			    if (IUCMConstant.TargetResource.isWindows(targetRsc.getHandlerClass())) // case insensitive
   			    {
   			        // The removals go to a copy, because removing from ids while iterating over it
   			        // would throw ConcurrentModificationException. Duplicate ids are each visited,
   			        // so every occurrence of an excluded id is removed.
   			        List<String> processedIds = new ArrayList<>(ids);

   			        for (String id:ids)
   			        {
                        for (String excludeStr : excludedUserIds )
                        {
                            if (id.equalsIgnoreCase(excludeStr))
                            {
                                processedIds.remove(id);
                                break;
                            }
                        }
   			        }

   			        ids = processedIds;
   			    }

   			    else
   			    ids.removeAll(excludedUserIds);
   			}

   			// Only ids that exist as UCM users are turned into the returned UCMUserTO list.
   			result = util.checkUserExistInUcm(targetRscUUID, ids);
   		}
   		catch (Exception e)
   		{
   			logger.error("Failed to list credential users from target resource, UUID=" + targetRscUUID, e);
   		}
   		finally
   		{
   			if (sw != null)
   				sw.close();
   		}
   		return result;
   }

    /**
     * Maps DynamicCredTag uuid to id for the given handler class. Returns an empty map when
     * nothing matches.
     */
    public Map<String, String> retrieveDynamicCredTagIdsByHandlerClass( ISession session, String handlerClass )
    {
       Map<String, String> result = new HashMap<String, String>();
       HibernatePersistenceProvider.SessionWrapper sw = null;

       try
       {
           sw = getSessionWrapper( true, null, null );
           Session hSession = sw.getSession();
           StringBuilder sql = new StringBuilder();
           ArrayList<Serializable> qparms = new ArrayList<Serializable>();

           sql.append( "select " + "credTag." + "uuid, credTag.id" + " from " + "DynamicCredTag" );
           sql.append( " where " + "handlerClass=?" );
           qparms.add( handlerClass );

           Query query = hSession.createQuery( sql.toString() );

           // set parameters
           for (int i = 0; i < qparms.size(); i++)
           {
               query.setParameter( i, qparms.get(i) );
           }

           List<Object[]> list = query.list();

           if (list != null && !list.isEmpty())
           {
               for (Object[] uuidIdPair : list)
               {
                    // Rows with a null uuid or id are skipped. If a uuid appears twice, the last
                    // row read wins.
                    if (uuidIdPair[0] != null && uuidIdPair[1] != null)
                        result.put( uuidIdPair[0].toString(), uuidIdPair[1].toString() );
               }
           }
       }
       finally
       {
           if (sw != null)
               sw.close();
       }

       return result;
    }

   /**
    * All methods from here on forward unchanged to repositoryGateway. This class adds no checks,
    * transactions or session handling of its own to them.
    */
   public void deleteGwSession(String shortSessionId) {
	   repositoryGateway.deleteGwSession(shortSessionId);
   }

   public List<UCMGwSessionTO> findGwSessionsNoVideo(ISession session, UCMGwParams searchParams, int maxResult) {
	   return repositoryGateway.findGwSessionsNoVideo(session, searchParams, maxResult);
   }

   public UCMGwSessionTO findGwSessionByShortSessionId(ISession session, String shortSessionId) {
	   return repositoryGateway.findGwSessionByShortSessionId(session, shortSessionId);
   }

   public List<String> archiveVideo(ISession session, String archiveFolder, int daysOlder) {
	   return repositoryGateway.archiveVideo(session, archiveFolder, daysOlder);
   }

   public File getVideoByShortSessionId(ISession session, String shortSessionId, String tmpFolder, String archiveFolder) {
	   return repositoryGateway.getVideoByShortSessionId(session, shortSessionId, tmpFolder, archiveFolder);
   }

   public List<UCMGwSessionTO> findGwSessions(ISession session, UCMGwParams searchParams) {
	   return repositoryGateway.findGwSessions(session, searchParams);
   }

   public List<UCMGwSessionReportTO> findGwSessionReports(ISession session,UCMGwParams searchParams) {
	   return repositoryGateway.findGwSessionReports(session,searchParams);
   }

   /**
    * Save an instance of {@link UCMGwSessionTO}
    *
    * @param ses
    * @param gwSession
    */
   public UCMGwSessionTO saveGwSession(ISession ses, UCMGwSessionTO gwSession) {
	   return repositoryGateway.saveGwSession(ses, gwSession);
   }

   /**
    * Update hasFinishedRecording of {@link UCMGwSessionTO} to true
    * for all sessions that have been inactive for more than
    * the specified time given by the parameter inactiveDuration.
    * @param ses
    * @param inactiveDuration
    * @return number of rows updated
    */
   public int updateHasFinishedRecordingGwSession(ISession ses, int inactiveDuration) {
	   return repositoryGateway.updateHasFinishedRecordingGwSession(ses, inactiveDuration);
   }

   /**
    * Update the endtime column of the session identified by
    * the shortSessionId
    *
    * @param ses
    * @param shortSessionId
    * @return row updated
    */
   public int updateEndtimeGwSession(
        ISession ses, String shortSessionId
   ) {
	   return repositoryGateway.updateEndtimeGwSession(ses, shortSessionId);
   }

   /**
    * Update lastHeartbeat of the session identified by
    * the shortSessionId to the current system time.
    *
    * @param ses
    * @param shortSessionId
    * @return row updated
    */
   public int updateLastHeartbeatGwSession(
           ISession ses, String shortSessionId
           ) {
	   return repositoryGateway.updateLastHeartbeatGwSession(ses, shortSessionId);
   }

   public boolean isRecordingFinished(
           ISession ses, String shortSessonId
           ) {
	   return repositoryGateway.isRecordingFinished(ses, shortSessonId);
   }

   public int updateVideoGwSession(ISession ses, String shortSessionId, File file) throws IOException {
	   return repositoryGateway.updateVideoGwSession(ses, shortSessionId, file);
   }

   public int updateVideoGwSessionAsArchived(ISession ses, String shortSessionId) throws IOException {
	   return repositoryGateway.updateVideoGwSessionAsArchived(ses, shortSessionId);
   }

   public int updateIsConvertingGwSession(ISession ses, String shortSessionId, boolean isConverting) {
	   return repositoryGateway.updateIsConvertingGwSession(ses, shortSessionId, isConverting);
   }

   /**
    * Update UCMGwSessionTO.hash for specified shortSessionId
    * @param ses
    * @param shortSessionId
    * @return Number of record updated
    */
   public int updateHashGwSession(ISession ses, String shortSessionId) {
	   return repositoryGateway.updateHashGwSession(ses, shortSessionId);
   }

   /**
    * Find a list of UCMTmpVideoTO matching the specified criteria
    *
    * @param session
    * @param searchParams
    * @return list of UCMTmpVideoTO satisfy the criteria
    */
   public List<UCMTmpVideoTO> findGwTemporaryVideo(ISession session, UCMGwParams searchParams) {
	   return repositoryGateway.findGwTemporaryVideo(session, searchParams);
   }

   /**
    * Find temporary videos matching the specified criteria
    * using the chunks in the given folder.
    *
    * @param session
    * @param chunkFolder
    * @param searchParams
    * @return a list of matching UCMTmpVideoTO
    */
   public List<UCMTmpVideoTO> findGwTmpVideoByIdInArchiveFolder(ISession session, File chunkFolder, UCMGwParams searchParams) {
	   return repositoryGateway.findGwTmpVideoByIdInArchiveFolder(session, chunkFolder, searchParams);
   }

   public UCMTmpVideoTO saveGwTemporaryVideo(ISession ses, UCMTmpVideoTO tmpVideo) {
	   return repositoryGateway.saveGwTemporaryVideo(ses, tmpVideo);
   }

   /**
    * Save an instance of {@link UCMTmpVideoTO} as a file into
    * the specified folder instead of the database.
    *
    * @param ses
    * @param tmpVideo
    * @param chunkFolder
    *            the folder to store the file in
    *
    * @return {@link File} object representing the stored video.
    * @throws IOException
    */
   public File saveGwTemporaryVideoInArchiveFolder(ISession ses, UCMTmpVideoTO tmpVideo, File chunkFolder) throws IOException {
	   // This forwards to saveGwTemporaryVideoAsFile; the public name differs from the gateway
	   // method it calls.
	   return repositoryGateway.saveGwTemporaryVideoAsFile(ses, tmpVideo, chunkFolder);
   }

   /**
    * Delete a {@link UCMTmpVideoTO} identified by the short session id
    * @param ses
    * @param shortSessionId
    * @return number of row updated
    */
   public int deleteGwTemporaryVideoById(ISession ses, String shortSessionId) {
	   return repositoryGateway.deleteGwTemporaryVideoById(ses, shortSessionId);
   }

   /**
    * Save an instance of {@link UCMRecordedAppTO}
    * @param ses
    * @param recordedApplication
    */
   public UCMRecordedAppTO saveGwRecordedApplication(ISession ses, UCMRecordedAppTO recordedApplication) {
	   return repositoryGateway.saveGwRecordedApplication(ses, recordedApplication);
   }

   /**
    *
    * @param session
    * @param searchParams
    * @return a list of UCMRecordedAppTO satisfying the specified criteria
    */
   public List<UCMRecordedAppTO> findGwRecordedApplications(ISession session, UCMGwParams searchParams) {
	   return repositoryGateway.findGwRecordedApplications(session, searchParams);
   }

   public UCMRecordedAppTO updateEndtimeGwRecordedApplication(ISession ses, String shortSessonId, int pid) {
	   return repositoryGateway.updateEndtimeGwRecordedApplication(ses, shortSessonId, pid);
   }

   /**
    * Save an instance of {@link UCMRecordedCommandTO}
    *
    * @param ses
    * @param recordedCommand
    */
   public UCMRecordedCommandTO saveGwRecordedCommand(ISession ses, UCMRecordedCommandTO recordedCommand) {
	   return repositoryGateway.saveGwRecordedCommand(ses, recordedCommand);
   }

   /**
    * @param session
    * @param searchParams
    * @return a list of UCMRecordedCommandTO satisfying the specified criteria
    */
   public List<UCMRecordedCommandTO> findGwRecordedCommand(ISession session, UCMGwParams searchParams) {
	   return repositoryGateway.findGwRecordedCommand(session, searchParams);
   }

   /**
    * @param session
    * @param searchParams
    * @param chunkFolder
    * @return a list of short session id of UCMTmpVideoTO satisfying the specified criteria and stored in the archive folder
    */
   public List<String> findGwTmpVideoToProceedInArchiveFolder(ISession session, UCMGwParams searchParams, File chunkFolder) {
	   return repositoryGateway.findGwTmpVideoToProceedInArchiveFolder(session, searchParams, chunkFolder);
   }

   /**
    * @param session
    * @param searchParams
    * @return a list of short session id related to the specified criteria
    */
   public List<String> listShortSessionIdToProceed(ISession session, UCMGwParams searchParams) {
	   return repositoryGateway.listShortSessionIdToProceed(session, searchParams);
   }

   /**
    * Update the {@link UCMTmpVideoTO} records of the given session within the
    * sequence range, using the chunks in the given folder.
    *
    * @param ses
    * @param shortSessionId
    * @param fromSeq
    * @param toSeq
    * @param isConverting
    * @param chunkFolder
    *            the folder that contains chunks in binary format
    * @return number of row updated or inserted
    * @throws IOException
    */
   public int updateTmpVideoIsProcessedInArchiveFolder(
           ISession ses,
           String shortSessionId,
           int fromSeq,
           int toSeq,
           boolean isConverting,
           File chunkFolder
   ) throws IOException {
	   return repositoryGateway.updateTmpVideoIsProcessedInArchiveFolder(ses, shortSessionId, fromSeq, toSeq, isConverting, chunkFolder);
   }
}

package com.galtenex.am.core.privpwd;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public class UCMRepository {

	private Logger logger = Logger.getLogger(UCMRepository.class);
	private final IServerContext context;

		
	/**
	 * Delete Nested Group
	 */
	public void deleteNestedGroup() {
		MethodLogger ml = MethodLogger.enter(logger, "UCMRepository:deleteNestedGroup");
		BaseObject baseObject = (BaseObject) context.getQueryService()
				.findObjectByIdClass(context.getServerSession(), "NestedGroupId", EnumConstant.ObjectClass.NestedGroup, null);
		if (baseObject != null) {
			logger.debug("BaseObject is not null. Proceed to deletion process");
			baseObject = (BaseObject) context.getUpdateService().edit(context.getServerSession(), baseObject, null);
			baseObject.removeAttribute("UserStoreId");
			baseObject.removeAttribute("TopGroupId");
			logger.debug("Remove BaseObject Attributes");
			GenericRepository.getInstance().saveAndGetResult(context.getServerSession(), AdminOperationTO.ActionTO.Edit, ResourceClassMap.getObjectClassForAuthz(baseObject.getObjectClass()), baseObject);
			logger.debug("Remove the actual BaseObject");
			GenericRepository.getInstance().delete(context.getServerSession(), baseObject);
		}
		ml.exit();
	}
	
	/**
	 * Delete User UCM Relations
	 */
	public void deleteUserFromUCMRelation(String userUUID){
		MethodLogger ml = MethodLogger.enter(logger, "UCMRepository:deleteUserFromUCMRelation");
		HibernatePersistenceProvider.SessionWrapper sw = getSessionWrapper(false, null, null);
		try {
			org.hibernate.Query delrel = sw.getSession().createQuery("delete from UCMRelationTO where " +
					"UUID2 = ? and relation = ?");
			delrel.setParameter(0, userUUID);
			delrel.setParameter(1, 1);
			delrel.executeUpdate();
			sw.commit();
		} finally {
			if (sw != null)
				sw.close();
		}
		ml.exit();
	}

	private class CredentialAuthz {
		private ISession session;
		private HashSet<String> allowed = new HashSet<String>();
		private HashSet<String> denied = new HashSet<String>();
		CredentialAuthz(ISession session) {
			this.session = session;
		}
		boolean isAuthorized(UCMCredentialTO cred) {
			if (ThreadLocalClientInfo.getInstance().getClientType() != 1) return true;
			// auditors holding the view report right may see every credential
			List<IRight.RightBean> viewReportRight = session.getRightsByOpId(AdminOperationTO.OpIdTO.View_Report);
			if (viewReportRight != null && !viewReportRight.isEmpty()) {
				for (IRight.RightBean rb : viewReportRight) {
					IRole role = rb.privilege.getRole();
					if (role != null && EnumConstant.DefaultAdminRole.AuditorRole.toString().equals(role.getId())) {
						return true;
					}	
				}
			}
			// Per-instance cache keyed by credential UUID, so one CredentialAuthz should be reused
			// across a list of credentials and dropped afterwards; a decision is never
			// re-evaluated for the life of the instance.
			if (allowed.contains(cred.getUUID())) return true;
			if (denied.contains(cred.getUUID())) return false;
			// Access is granted if either the target resource or the safe is viewable; the safe
			// lookup runs only when the resource is missing or its check fails.
			IPasswordTargetResource rsc = findPasswordTargetResourceByUUID(session, cred.getTargetResourceUUID(), false, true, null);
			boolean b = false;
			if (rsc != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("UUID", rsc.getUUID());
				b = context.getAuthorizationService().isAuthorized(session, AdminOperationTO.OpIdTO.View_PasswordTargetResource, rsc.getId(), rsc.getObjectClass(), params);
			}
			if (b) {
				allowed.add(cred.getUUID());
				return b;
			}
			IPasswordSafe safe = findPasswordSafeByUUID(session, cred.getSafeUUID(), false, null);
			if (safe != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("UUID", safe.getUUID());
				b = context.getAuthorizationService().isAuthorized(session, AdminOperationTO.OpIdTO.View_PasswordSafe, safe.getId(), safe.getObjectClass(), params);
			}
			if (b) {
				allowed.add(cred.getUUID());
			}
			else denied.add(cred.getUUID());
			return b;
		};
	}

	/**
	 * Adds " where " before the first filter and " and " before later ones, using the parameter
	 * count as the signal; filters that add no parameter (appendSqlFieldEqualFilter) leave the
	 * count at zero, hence the extra check for an existing "where" here.
	 */
	private boolean prepareFilter(Serializable fieldvalue,
			ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if (fieldvalue != null) {
			// If a "where" already exists but no parameter was added yet, nothing is appended, so
			// a second parameterless filter would be joined without a connector.
			if (qparms.size() == 0 && sql.indexOf("where") == -1) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Unlike the scalar version, this one does not look for an existing "where", so it must not
	 * follow a parameterless filter.
	 */
	private boolean prepareFilter(List<String> fieldvalue,
			ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if (fieldvalue != null && fieldvalue.size() > 0) {
			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			bRes = true;
		}
		return bRes;
	}
	
	private boolean appendSqlFilter(String expression, String fieldname, List<String> fieldvalue,
			ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter(expression, fieldname, fieldvalue, qparms, false, sql);
	}
		
	private boolean appendSqlFilter(String expression, String fieldname, List<String> fieldvalue, ArrayList<Serializable> qparms, boolean isUseWildCard, StringBuffer sql) {
		boolean bRes = false;
		if (prepareFilter(fieldvalue, qparms, sql)) {
			// Regex match means both "in" and "not in" take the IN-list branch; an empty list
			// never gets here because prepareFilter rejects it.
			boolean isInOpr = expression.matches(".*in.*");
			if (isInOpr) {
				sql.append(fieldname).append(" " + expression + " (");
				for (int nI = 0; nI < fieldvalue.size(); nI++) {
					sql.append("?");
					if (nI < fieldvalue.size() - 1) sql.append(",");
					qparms.add(fieldvalue.get(nI));
				}
				sql.append(")");
			} else {
				//assume array parameter are OR'ed
				sql.append(" (");
				for (int nI = 0; nI < fieldvalue.size(); nI++) {
					sql.append(fieldname).append(" " + expression + " ?");
					if (expression.equalsIgnoreCase("like".trim())) {
						if (isUseWildCard) {
						    // With wildcard on, any "*" is dropped and the value is wrapped, so
						    // "ab*" becomes "%ab%"; without it "*" maps to "%" and "ab*" becomes
						    // "ab%".
						    String tmp = "%" + fieldvalue.get(nI).replace("*", "") + "%";
						    qparms.add(tmp);
						} else {
							qparms.add(fieldvalue.get(nI).replace("*", "%"));
						}
					} else {
						qparms.add(fieldvalue.get(nI));
					}
					if (nI < fieldvalue.size() - 1)
						sql.append(" or ");
				}
				sql.append(")");
			}
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * A scalar value containing a comma is split and treated as several values, e.g. "x,y" with
	 * "=" gives "( f = ? or f = ?)"; this applies to any Serializable whose toString has a comma.
	 */
	private boolean appendSqlFilter(String expression, String fieldname, Serializable fieldvalue,
			ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if (prepareFilter(fieldvalue, qparms, sql)) {
			// Only exact "in" (any case) takes the IN branch here; "not in" with a comma-separated
			// value falls into the OR branch instead.
			boolean isInOpr = expression.equalsIgnoreCase("in".trim());
			boolean isMultiValue = fieldvalue.toString().contains(",");
			if (isMultiValue && !isInOpr) {
				//assume array parameter are OR'ed
				String[] arrFieldValue = (fieldvalue + "").split(",");
				sql.append(" (");
				for (int nI = 0; nI < arrFieldValue.length; nI++) {
					sql.append(fieldname).append(" " + expression + " ?");
					if (expression.equalsIgnoreCase("like".trim())) {
						qparms.add(arrFieldValue[nI].replace("*", "%"));
					} else {
						qparms.add(arrFieldValue[nI]);
					}
					if (nI < arrFieldValue.length - 1)
						sql.append(" or ");
				}
				sql.append(")");
				
			} else if (isInOpr) {
				//use "IN" instead of "OR"
				String[] arr = fieldvalue.toString().split(",");
				sql.append(fieldname).append(" " + expression + " (");
				for (int nI = 0; nI < arr.length; nI++) {
					sql.append("?");
					if (nI < arr.length - 1) sql.append(",");
					qparms.add(arr[nI]);
				}
				sql.append(")");
			} else {
				sql.append(fieldname).append(" " + expression + " ?");
				if (expression.equalsIgnoreCase("like".trim())) {
					String value = fieldvalue + "";
					qparms.add(value.replace("*", "%"));
				} else {
					qparms.add(fieldvalue);
				}
			}
			bRes = true;
		}
		return bRes;
	}

	private boolean appendSqlGreaterThanFilter(String fieldname,
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter(">", fieldname, fieldvalue, qparms, sql);
	}


	private boolean appendSqlGreaterEqualFilter(String fieldname,
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter(">=", fieldname, fieldvalue, qparms, sql);
	}
	
	private boolean appendSqlLessThanFilter(String fieldname, Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("<", fieldname, fieldvalue, qparms, sql);
	}

	private boolean appendSqlLessEqualFilter(String fieldname, Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("<=", fieldname, fieldvalue, qparms, sql);
	}
	
	private boolean appendSqlEqualFilter(String fieldname,
			Serializable fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("=", fieldname, fieldvalue, qparms, sql);
	}

	private boolean appendSqlLikeFilter(String fieldname, String fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("like", fieldname, fieldvalue, qparms, sql);
	}
	
	private boolean appendSqlLikeFilter(String fieldname,
			List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql, boolean isUseWildCard) {
		return appendSqlFilter("like", fieldname, fieldvalue, qparms, isUseWildCard, sql);
	}
	
	private boolean appendSqlNotLikeFilter(String fieldname, String fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("not like", fieldname, fieldvalue, qparms, sql);
	}

	private boolean appendSqlInFilter(String fieldname, String fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("in", fieldname, fieldvalue, qparms, sql);
	}
	
	private boolean appendSqlInFilter(String fieldname, List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("in", fieldname, fieldvalue, qparms, sql);
	}
	
	private boolean appendSqlNotInFilter(String fieldname, List<String> fieldvalue, ArrayList<Serializable> qparms, StringBuffer sql) {
		return appendSqlFilter("not in", fieldname, fieldvalue, qparms, sql);
	}
	
	private boolean appendSqlFieldEqualFilter(String field1, String field2, ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		// field2 is appended verbatim as a second field name, not bound as a parameter, so qparms
		// does not grow and the next filter sees a zero count.
		if (prepareFilter(field2, qparms, sql)) {
			sql.append(field1).append(" = ").append(field2);
			bRes = true;
		}
		return bRes;
	}

	private boolean appendSqlLikeIgnoreCaseFilter(String field1, String field2, ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if (prepareFilter(field2, qparms, sql)) {
			sql.append("lower(").append(field1).append(") like lower(").append("?").append(")");
			String value = field2.replace("*", "%");
			qparms.add(value);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Bulk HQL delete bypasses the session cache and cascades; it returns the number of rows
	 * removed.
	 */
	public static int deleteAllExternalLoginLog(Session hs) {
		org.hibernate.Query delrel = hs.createQuery("delete from UCMExternalLoginLogTO");
		return delrel.executeUpdate();
	}
	
	/**
	 * No commit is issued here, so whether the delete persists depends on how the session
	 * wrapper's close handles an open write transaction.
	 */
	public int deleteAllExternalLoginLog() {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Session hSession = sw.getSession();
			return deleteAllExternalLoginLog(hSession);
		} finally {
			if (sw != null)
				sw.close();
		}
	}
	
	private void saveExternalLoginLog(Session hs, UCMExternalLoginLogTO extnLoginLog) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveExternalLoginLog", extnLoginLog.toString());
		hs.saveOrUpdate(extnLoginLog);
		ml.exit();
	}
	
	
	/**
	 * All logs are saved in one session and committed together; an exception on any one skips the
	 * commit for all of them.
	 */
	public void saveExternalLoginLog(UCMExternalLoginLogTO... extnLoginLogs) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Session hSession = sw.getSession();
			for (UCMExternalLoginLogTO extnLoginLog : extnLoginLogs) {
				saveExternalLoginLog(hSession, extnLoginLog);
			}
			sw.commit();
		} finally {
			if (sw != null)
				sw.close();
		}
	}
	
	public UCMExternalLoginLogTO findExternalLoginLogById(ISession session, String loginId) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(true, null, null);
			logger.debug("findExternalLoginLogById[" + loginId + "]");
			return (UCMExternalLoginLogTO) sw.getSession().get(UCMExternalLoginLogTO.class, loginId);
		} finally {
			if (sw != null)
				sw.close();
		}
	}
	
	public List<UCMExternalLoginLogTO> findExternalLoginLogs(ISession session, UCMExternalLogSearchParam searchParam) {
		ArrayList<UCMExternalLoginLogTO> arrRes = new ArrayList<UCMExternalLoginLogTO>(); 
		HibernatePersistenceProvider.SessionWrapper sw = null;
		StringBuffer sql = new StringBuffer("from UCMExternalLoginLogTO lgn");
		ArrayList<Serializable> qparms = new ArrayList<Serializable>();
		// Order of these calls fixes the order of positional parameters, which must match the "?"
		// placeholders bound below by index.
		appendSqlLikeFilter("lgn.clientIp", searchParam.getClientIp(), qparms, sql);
		appendSqlLikeFilter("lgn.relayIp", searchParam.getRelayIp(), qparms, sql);
		appendSqlLikeFilter("lgn.userId", searchParam.getUserId(), qparms, sql);
		appendSqlLikeFilter("lgn.loginId", searchParam.getLoginId(), qparms, sql);
		appendSqlGreaterEqualFilter("lgn.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
		appendSqlLessEqualFilter("lgn.beginTime", searchParam.getBeginTimeTo(), qparms, sql);
		sql.append(" order by lgn.beginTime");
		try {
			sw = getSessionWrapper(true, null, null);
			logger.debug("findExternalLoginLogs[" + sql.toString() + "], params" + qparms);
			Query q = sw.getSession().createQuery(sql.toString());
			for (int i = 0; i < qparms.size(); i++) {
				q.setParameter(i, qparms.get(i));
			}
			// The row count is taken over the whole table with no search filters, so totalRow is
			// the unfiltered total, not the number of matches.
			Criteria criteria = sw.getSession().createCriteria(UCMExternalLoginLogTO.class);
			criteria.setProjection(Projections.rowCount());
			int totalRow = 0;
			// The query limit is applied only when the count query returns a row.
			if (criteria.list()!=null&&criteria.list().size()>0)
			{
			  totalRow = ((Integer) criteria.list().get(0)).intValue();
			  if (searchParam.getQueryLimit()>0)
			    q.setMaxResults(searchParam.getQueryLimit());
			}
			List list = q.list();
			if (list != null) {
				// The total is carried on the first result only; an empty result carries no total.
				if (list.size() > 0)
					((UCMExternalLoginLogTO) list.get(0)).setTotalRow(totalRow);
				arrRes.addAll(list);
			}
		} finally {
			if (sw != null)
				sw.close();
		}
		return arrRes;
	}

	
	public static int deleteAllExternalSessionLog(Session hs) {
		org.hibernate.Query delrel = hs.createQuery("delete from UCMExternalSessionLogTO");
		return delrel.executeUpdate();
	}
	
	
	public int deleteAllExternalSessionLog() {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Session hSession = sw.getSession();
			return deleteAllExternalSessionLog(hSession);
		} finally {
			if (sw != null)
				sw.close();
		}
	}
	
	
	private UCMExternalSessionLogTO saveExternalSessionLog(Session hs, UCMExternalSessionLogTO extnSessionLog) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveExternalSessionLog", extnSessionLog.toString());
		hs.saveOrUpdate(extnSessionLog);
		ml.exit();
		return extnSessionLog;
	}
	
	private int countExternalSessionLogs(ISession session, UCMExternalLogSearchParam searchParam) {
		int res = 0;
		HibernatePersistenceProvider.SessionWrapper sw = null;
		StringBuffer sql = new StringBuffer("select count(*) from UCMExternalSessionLogTO ses");
		ArrayList<Serializable> qparms = new ArrayList<Serializable>();
		appendSqlLikeFilter("ses.sessionId", searchParam.getSessionId(), qparms, sql);
		appendSqlLikeFilter("ses.loginLog.loginId", searchParam.getLoginId(), qparms, sql);
		appendSqlLikeFilter("ses.loginLog.userId", searchParam.getUserId(), qparms, sql);
		appendSqlGreaterEqualFilter("ses.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
		appendSqlLessEqualFilter("ses.beginTime", searchParam.getBeginTimeTo(), qparms, sql);
		try {
			sw = getSessionWrapper(true, null, null);
			logger.debug("countExternalSessionLogs[" + sql.toString() + "], params" + qparms);
			Query q = sw.getSession().createQuery(sql.toString());
			for (int i = 0; i < qparms.size(); i++) {
				q.setParameter(i, qparms.get(i));
			}
			// count(*) comes back as a Long and is narrowed to int; a count above
			// Integer.MAX_VALUE would wrap.
			res = (int) (long) ((Long) q.iterate().next());
		} finally {
			if (sw != null)
				sw.close();
		}
		return res;
	}
	
	
	
	public void saveExternalSessionLog(UCMExternalSessionLogTO... extnSessionLogs) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Session hSession = sw.getSession();
			for (UCMExternalSessionLogTO extnSessionLog : extnSessionLogs) {
				if (extnSessionLog.getLoginLog() == null) {
					// load returns a proxy without hitting the database, so a missing login id
					// only fails at flush or first access, not here.
					extnSessionLog.setLoginLog((UCMExternalLoginLogTO) hSession.load(UCMExternalLoginLogTO.class, extnSessionLog.getLoginId()));
				}
				saveExternalSessionLog(hSession, extnSessionLog);
			}
			sw.commit();
		} finally {
			if (sw != null)
				sw.close();
		}
	}
	
	public UCMExternalSessionLogTO findExternalSessionLogById(ISession session, String sessionId) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(true, null, null);
			logger.debug("findExternalSessionLogById[" + sessionId + "]");
			return (UCMExternalSessionLogTO) sw.getSession().get(UCMExternalSessionLogTO.class, sessionId);
		} finally {
			if (sw != null)
				sw.close();
		}
	}

}

package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAuditObject;
import com.galtenex.am.dto.bean.UCMAuditSearchCriteria;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class UCMRepository {

	private Logger logger = Logger.getLogger(UCMRepository.class);

	public List<IUCMCredentialTag> listCredentialTag(ISession session, Criterion criteria, boolean complete, Map<String, String> params) {
		List<IUCMCredentialTag> tag = new ArrayList<IUCMCredentialTag>();
		IQueryService qs = J2seServerContext.getInstance().getQueryService();

		IBaseObject[] oo = qs.listObjects(session, EnumConstant.ObjectClass.UCMCredentialTag, criteria, params);
		for (IBaseObject o : oo) {
			if (complete) {
				o = qs.getCompleteObject(session, o, null, null);
			}
			tag.add((IUCMCredentialTag) o);
		}
		return tag;
	}

	public List<UCMCheckoutEntry> listCheckoutEntries(ISession session, Collection<String> credentialUUID, Collection<String> requesterUUIDsFilter, Collection<String> workflowRequestUUIDsFilter,
			Collection<String> gatewayCredUUIDsFilter) {

		HibernatePersistenceProvider.SessionWrapper sw = null;
		StringBuffer sb = new StringBuffer("from UCMCheckoutEntry e ");
		try {

			// values within one filter are OR-ed, separate filters are AND-ed
			List<Object> queryParams = new ArrayList<Object>();
			boolean orClause = false;

			if (credentialUUID != null) {
				boolean orClauseInner = false;
				for (String uuid : credentialUUID) {

					// orClause spans all filters: once any filter has added a value, the next
					// filter's first value opens " and (" instead of " where (". An empty
					// collection adds nothing and leaves orClause unchanged, the same as null.
					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					// The first value of the first non-empty filter opens "where (" and later
					// values add only the field test; the "or"/"and (" joiner comes from the check
					// above, so values chain as OR inside one pair of parentheses.
					sb.append(orClause ? " e.credentialUUID = ? " : " where (e.credentialUUID = ? ");

					orClauseInner = true;
					orClause = true;
					queryParams.add(uuid);
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}

			if (requesterUUIDsFilter != null) {
				boolean orClauseInner = false;
				for (String uuid : requesterUUIDsFilter) {

					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					sb.append(orClause ? " e.requestorUUID = ? " : " where (e.requestorUUID = ? ");

					orClauseInner = true;
					orClause = true;
					queryParams.add(uuid);
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}

			if (workflowRequestUUIDsFilter != null) {
				boolean orClauseInner = false;
				for (String target : workflowRequestUUIDsFilter) {

					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					sb.append(orClause ? " e.lockingRequest = ? " : " where (e.lockingRequest = ? ");

					orClauseInner = true;
					orClause = true;
					queryParams.add(target);
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}

			if (gatewayCredUUIDsFilter != null) {
				boolean orClauseInner = false;
				for (String uuid : gatewayCredUUIDsFilter) {

					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					sb.append(orClause ? " e.attrJson = ? " : " where (e.attrJson = ? ");

					orClauseInner = true;
					orClause = true;
					// The gateway filter compares the whole attrJson column with the JSON built
					// from the UUID, so a stored value matches only if its text equals that exact
					// serialization.
					queryParams.add(UCMCheckoutEntry.toJSONObject(uuid).toString());
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}

			logger.trace("listCheckoutEntries [" + sb.toString() + "], params=" + queryParams);
			// The Hibernate session is opened only after the query text is built and is always
			// closed in the finally block, so the returned list is read before close.
			sw = this.getSessionWrapper(true, null, null);
			Session hSession = sw.getSession();

			Query query = hSession.createQuery(sb.toString());
			// Parameters are bound by position, so queryParams must be filled in the same order as
			// the "?" markers appended above.
			for (int i = 0; i < queryParams.size(); i++) {
				query.setParameter(i, queryParams.get(i));
			}

			return query.list();
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
	}

	/**
	 * Filters are ANDed; a null argument drops its condition, and with all three null every
	 * checkout entry is returned.
	 */
	public List<UCMCheckoutEntry> listCheckoutEntries(Session session, UCMCredentialTO credential, String workflowRequestUUIDFilter, IUser requester) {
		List<Object> listParams = new ArrayList<Object>();
		boolean andClause = false;
		StringBuffer sb = new StringBuffer("from UCMCheckoutEntry e ");
		if (credential != null) {
			sb.append(andClause ? "and " : "where ");
			sb.append("credentialUUID = ? ");
			listParams.add(credential.getUUID());
			andClause = true;
		}
		if (workflowRequestUUIDFilter != null) {
			sb.append(andClause ? "and " : "where ");
			sb.append("lockingRequest = ? ");
			listParams.add(workflowRequestUUIDFilter);
			andClause = true;
		}
		if (requester != null) {
			sb.append(andClause ? "and " : "where ");
			sb.append("requestorUUID = ? ");
			listParams.add(requester.getUUID());
			andClause = true;
		}

		HibernatePersistenceProvider.SessionWrapper new_sw = null;
		try {
			// A caller-supplied session is used as-is and left open; only a session opened here is
			// closed in the finally block.
			if (session == null) {
				new_sw = getSessionWrapper(true, null, null);
				session = new_sw.getSession();
			}
			logger.trace("listCheckoutEntries: " + sb + "\nparams: " + listParams);
			Query query = session.createQuery(sb.toString());
			for (int i = 0; i < listParams.size(); i++) {
				query.setParameter(i, listParams.get(i));
			}

			List<UCMCheckoutEntry> entries = new ArrayList<UCMCheckoutEntry>();
			entries = query.list();
			logger.debug("listCheckoutEntries size: " + entries.size());

			return entries;
		} finally {
			if (new_sw != null) {
				new_sw.close();
			}
		}
	}

	/**
	 * A null criteria is replaced by an empty one, which still restricts results to UCM events or
	 * Authentication events from client type 8.
	 */
	public List<UCMAuditObject> findAuditByCriteria(ISession session, UCMAuditSearchCriteria criteria, Map<String, String> params) {
		if (criteria == null) {
			criteria = new UCMAuditSearchCriteria();
		}

		HibernatePersistenceProvider.SessionWrapper sw = null;

		try {
			ArrayList<Serializable> queryParams = new ArrayList<Serializable>();
			StringBuffer sb = new StringBuffer("from Audit a ");
			sb.append("where (a.category = ? ");
			queryParams.add(EnumConstant.EventCategoryTO.UCM);
			sb.append("or (a.clientType = ? ");
			// 8 is the client type that mapClientType renders as "UCM".
			queryParams.add(8);
			sb.append("and a.category = ?)) ");
			queryParams.add(EnumConstant.EventCategoryTO.Authentication);
			if (criteria.getId() > 0) {
				sb.append("and a.id = ? ");
				queryParams.add(criteria.getId());
			}
			if (criteria.getResult() != null) {
				sb.append("and a.result = ? ");
				queryParams.add(criteria.getResult());
			}
			// An empty user store or "all" (any case) applies no user store filter; "*" in the
			// value becomes the LIKE wildcard "%".
			if (criteria.getActorUserStore() != null && criteria.getActorUserStore().length() > 0 && !criteria.getActorUserStore().equalsIgnoreCase("all")) {
				sb.append("and a.actorUserStore like ? ");
				queryParams.add(criteria.getActorUserStore().replace("*", "%"));
			}

			String critActorUserId = criteria.getActorUserId();

			if (critActorUserId != null && critActorUserId.length() > 0) {
				// A comma-separated value becomes an exact IN list with one parameter per item,
				// e.g. "a,b" gives "in (?,?)"; a single value is a LIKE pattern where "*" maps to
				// "%". Items are not trimmed, so spaces after commas remain part of the value.
				if (critActorUserId.contains(",")) {
					sb.append("and a.actorId in (");

					String[] arrCritActorUserId = critActorUserId.split(",");
					for (int nI = 0; nI < arrCritActorUserId.length; nI++) {
						sb.append("?");
						if (nI < (arrCritActorUserId.length - 1)) {
							sb.append(",");
						}
						queryParams.add(arrCritActorUserId[nI]);
					}

					sb.append(") ");
				} else {
					sb.append("and a.actorId like ? ");
					queryParams.add(critActorUserId.replace("*", "%"));
				}
			}

			String critTRId = criteria.getTargetResourceId();

			if (critTRId != null && critTRId.length() > 0) {

				if (critTRId.contains(",")) {
					sb.append("and a.targetUserStore in (");

					String[] arrCritTRId = critTRId.split(",");
					for (int nI = 0; nI < arrCritTRId.length; nI++) {
						sb.append("?");
						if (nI < (arrCritTRId.length - 1)) {
							sb.append(",");
						}
						queryParams.add(arrCritTRId[nI]);
					}

					sb.append(") ");

				} else {
					sb.append("and a.targetUserStore like ? ");
					queryParams.add(critTRId.replace("*", "%"));
				}
			}

			String critCredId = criteria.getCredentialId();

			if (critCredId != null && critCredId.length() > 0) {

				if (critCredId.contains(",")) {
					sb.append("and a.attr6Char64 in (");

					String[] arrCritCredId = critCredId.split(",");
					for (int nI = 0; nI < arrCritCredId.length; nI++) {
						sb.append("?");
						if (nI < (arrCritCredId.length - 1)) {
							sb.append(",");
						}
						queryParams.add(arrCritCredId[nI]);
					}

					sb.append(") ");
				} else {
					sb.append("and a.attr6Char64 like ? ");
					queryParams.add(critCredId.replace("*", "%"));
				}
			}

			// Time segment search
			boolean isUseDate = false;
			// With time segments on, the range is built by genTimeSegmentFilter; otherwise a bound
			// of 0 or less is skipped.
			if (criteria.isUseTimeSegment()) {
				genTimeSegmentFilter(new Date(criteria.getDateFrom()), new Date(criteria.getDateTo()), "a.reportedTime", queryParams, sb);
			} else {

				if (criteria.getDateFrom() > 0) {
					// The "(" opened here is closed below only when dateFrom was set, so a
					// dateTo-only filter adds no parentheses and stays balanced.
					sb.append("and (a.reportedTime >= ? ");
					queryParams.add(new Date(criteria.getDateFrom()));
					isUseDate = true;
				}
				if (criteria.getDateTo() > 0) {
					sb.append("and a.reportedTime <= ? ");
					queryParams.add(new Date(criteria.getDateTo()));
				}
				if (isUseDate) {
					sb.append(") ");
				}
			}

			Set<EnumConstant.EventTypeTO> eventTypes = criteria.getEventTypes();
			if (eventTypes != null && !eventTypes.isEmpty()) {
				// Event types are ORed inside one pair of parentheses; n counts items so "or "
				// goes only between them, e.g. three types give "a.type = ? or a.type = ? or
				// a.type = ?".
				sb.append("and (");
				int n = 1;
				for (EnumConstant.EventTypeTO eventType : eventTypes) {
					sb.append("a.type = ? ");
					queryParams.add(eventType);
					if (n < eventTypes.size()) {
						sb.append("or ");
					}
					n++;
				}
				sb.append(")");
			}

			// Ordering by server id and id after time gives a stable order for events reported at
			// the same time.
			sb.append(" order by a.reportedTime desc, a.serverId desc, a.id desc");
			StopWatch w = StopWatch.getInstance();
			logger.trace("findAuditByCriteria [" + sb.toString() + "], params=" + queryParams);
			w.lapse("getUCMAuditByCriteria");

			List<Audit> results = J2seServerContext.getInstance().getQueryService().findByQuery(J2seServerContext.getInstance().getServerSession(), sb.toString(), queryParams, params);
			results = getCompleteAudits(results.toArray(new Audit[0]), criteria.getLocale(), criteria.getUserStore());
			List<UCMAuditObject> audits = new ArrayList<UCMAuditObject>();

			w.lapse("getUCMAuditByCriteria.returned");

			for (Audit result : results) {

				UCMAuditObject audit = new UCMAuditObject(result.getId(), result.getReportedTime().getTime(), result.getType().name());
				audit.setCredentialId(result.getAttr6Char64());
				audit.setRemark("");
				String actorId = result.getActorId();
				// A leading "$" on the actor id is removed before display.
				audit.setUserName(actorId.startsWith("$") ? actorId.substring(1) : actorId);
				audit.setEventResult(result.getResult().equals("S") ? "Success" : "Fail");
				audit.setEventMessage(result.getMessage());
				String actorIpAddress = result.getActorIpAddress();
				actorIpAddress = actorIpAddress == null ? "-" : actorIpAddress;
				// The IPv6 loopback is shown as the IPv4 loopback; a null address is shown as "-".
				actorIpAddress = actorIpAddress.equals("0:0:0:0:0:0:0:1") ? "127.0.0.1" : actorIpAddress;
				audit.setActorIpAddress(actorIpAddress);
				String clientId = result.getClientId();
				clientId = clientId == null ? "-" : clientId;
				clientId = clientId.equals("0:0:0:0:0:0:0:1") ? "127.0.0.1" : clientId;
				audit.setClientId(clientId);
				audit.setClientType(mapClientType(result.getClientType()));
				audit.setUserStore(result.getActorUserStore());
				String targetUserStore = result.getTargetUserStore();
				targetUserStore = (targetUserStore == null ? "-" : targetUserStore);

				// A one-character target user store is shown as "-"; otherwise any text from the
				// last "@" on is removed, provided "@" is not the first character.
				targetUserStore = targetUserStore.length() == 1 ? "-" : (result.getTargetUserStore().lastIndexOf("@") > 0 ? targetUserStore.substring(0, result.getTargetUserStore().lastIndexOf("@")) : targetUserStore);

				audit.setTargetResourceId(targetUserStore);
				audit.setDeviceId(result.getAttr2Char16());
				audit.setNextApprover(result.getFieldAsString("nextApprover"));
				audit.setCustodian(result.getFieldAsString("custodian"));
				audit.setCheckoutExpiryTime(result.getTime3());
				if (result.getType() == EnumConstant.EventTypeTO.AutoLauncherLogin || result.getType() == EnumConstant.EventTypeTO.AutoLauncherLogout) {
					audit.setAutoLauncherHost(result.getAttr8Char128());
				}

				if (result.getServerId() != null) {
					IServer s = ServerRepository.getInstance().getCompleteServerByIdIntegerFromCache(result.getServerId());

					if (s != null) {
						audit.setServerId(String.valueOf(s.getId()));
					}
				}

				String gatewayId = result.getAttr7Char64();
				if (gatewayId != null && !gatewayId.equals("")) {
					audit.setGatewayId(gatewayId);
				}

				String funcId = result.getAttr4Char32();
				if (funcId != null && !funcId.equals("")) {
					audit.setFunctionalId(funcId);
				}

				String sharedRootId = result.getAttr5Char64();
				if (sharedRootId != null && !sharedRootId.equals("")) {
					audit.setSharedRootId(sharedRootId);
				}

				// When both attr4 and attr5 are non-empty they are also used as request UUID and
				// request title, in addition to functional id and shared root id.
				if (funcId != null && !funcId.equals("") && sharedRootId != null && !sharedRootId.equals("")) {
					audit.setRequestUUID(result.getAttr4Char32());
					audit.setRequestTitle(result.getAttr5Char64());
				}

				audits.add(audit);
			}

			return audits;

		} finally {
			if (sw != null) {
				sw.close();
			}
		}
	}

	/**
	 * Fills each audit with its attributes in place, keyed by audit id, and returns the same
	 * objects in input order; locale and userStore are not used.
	 */
	private List<Audit> getCompleteAudits(Audit[] au, String locale, String userStore) {
		Map<Long, List<AuditAttribute>> auditAttrs = AuditUtil.getAuditAttributeByReportCriteria(au);
		Audit audit = null;
		List<AuditAttribute> auditAttrList = null;

		List<Audit> auditList = new ArrayList<Audit>();
		for (int i = 0; i < au.length; i++) {
			audit = au[i];
			auditAttrList = auditAttrs.get(audit.getId());
			audit.makeCompleteAuditFieldsByAuditAttributesSelectively(auditAttrList);
			auditList.add(audit);
		}

		return auditList;
	}

	/**
	 * Codes outside 0 to 8 are shown as an empty string.
	 */
	private String mapClientType(int clientType) {

		switch (clientType) {
		case 0:
			return "SYSTEM";
		case 1:
			return "ADMIN CONSOLE";
		case 2:
			return "XML RPC";
		case 3:
			return "RADIUS";
		case 4:
			return "USO";
		case 5:
			return "SSF";
		case 6:
			return "TIU";
		case 7:
			return "SOAP";
		case 8:
			return "UCM";
		default:
			return "";
		}

	}

	/**
	 * Same filter building as listCheckoutEntries: values within one collection are ORed and
	 * collections are ANDed. User sessions match on the creator UUID and states on their numeric
	 * code.
	 */
	public Collection<UCMRequestTO> listRequests(ISession session, Collection<ISession> userSessions, Collection<IUCMConstant.WorkflowState> states, Collection<Integer> currentApprovalLevels) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {

			List<Object> queryParams = new ArrayList<Object>();
			StringBuffer sb = new StringBuffer();
			sb.append("from UCMRequestTO r ");
			boolean orClause = false;
			if (userSessions != null) {
				boolean orClauseInner = false;
				for (ISession userSession : userSessions) {

					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					sb.append(orClause ? " r.creatorUUID = ? " : " where (r.creatorUUID = ? ");

					orClauseInner = true;
					orClause = true;
					queryParams.add(userSession.getUserUUID());
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}
			if (states != null) {
				boolean orClauseInner = false;
				for (IUCMConstant.WorkflowState state : states) {

					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					sb.append(orClause ? " r.intWorkflowState = ? " : " where (r.intWorkflowState = ? ");

					orClauseInner = true;
					orClause = true;
					queryParams.add(state.code());
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}
			if (currentApprovalLevels != null) {
				boolean orClauseInner = false;
				for (int level : currentApprovalLevels) {

					if (orClause) {
						sb.append(orClauseInner ? " or " : " and (");
					}
					sb.append(orClause ? " r.currentApprovalLevel = ? " : " where (r.currentApprovalLevel = ? ");

					orClauseInner = true;
					orClause = true;
					queryParams.add(level);
				}
				if (orClauseInner) {
					sb.append(")");
				}
			}

			logger.trace("listRequests [" + sb.toString() + "], params=" + queryParams);
			sw = this.getSessionWrapper(true, null, null);
			Session hSession = sw.getSession();

			Query query = hSession.createQuery(sb.toString());
			for (int i = 0; i < queryParams.size(); i++) {
				query.setParameter(i, queryParams.get(i));
			}

			List<UCMRequestTO> requests = query.list();
			// The session is committed after the read and then closed in the finally block.
			sw.commit();
			return requests;
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
	}

}

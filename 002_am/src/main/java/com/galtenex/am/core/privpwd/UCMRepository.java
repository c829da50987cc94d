package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandRestrictionTO;
import com.galtenex.am.dto.bean.DeviceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.ShellScriptTemplateTO;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMAuditObject;
import com.galtenex.am.dto.bean.UCMAuditSearchCriteria;
import com.galtenex.am.dto.bean.UCMCheckoutAttributeTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMConfigurationTO;
import com.galtenex.am.dto.bean.UCMCredCommandRestrictionTO;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialSearchResultTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMCredentialUsageTO;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.bean.UCMExternalCommandLogTO;
import com.galtenex.am.dto.bean.UCMExternalLogSearchParam;
import com.galtenex.am.dto.bean.UCMExternalLogTO;
import com.galtenex.am.dto.bean.UCMExternalLoginLogTO;
import com.galtenex.am.dto.bean.UCMExternalSessionLogTO;
import com.galtenex.am.dto.bean.UCMGwParams;
import com.galtenex.am.dto.bean.UCMGwSessionReportTO;
import com.galtenex.am.dto.bean.UCMLauncherTO;
import com.galtenex.am.dto.bean.UCMObjectClassPersistenceMapping;
import com.galtenex.am.dto.bean.UCMRecordedAppTO;
import com.galtenex.am.dto.bean.UCMRecordedCommandTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMReqApprovalTO;
import com.galtenex.am.dto.bean.UCMRequestSearchCriteria;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMResourceTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaRequestTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.Attribute;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

/**
 * A wrapper class around persistence mechanism. Its purpose is to implement atomic data access operations as
 * necessary for the server as identified in the methods' signatures.
 * 
 * Repository for UCM credentials, requests, target resources and gateway recording data. Credential queries
 * are built here as HQL with positional parameters, mixing GenericRepository calls with direct Hibernate
 * queries; each query method opens its own session wrapper and closes it in a finally block, so no Hibernate
 * session outlives the call. Every gateway session, video, application and command method only forwards to
 * repositoryGateway.
 * 
 * It is also a facade over the credential, request, base object, usage, gateway and relation repositories.
 * Most of those methods delegate directly. The request lookups also work out each request's current approvers
 * and whether the session user may approve it.
 */
public class UCMRepository {

	private Logger logger = Logger.getLogger(UCMRepository.class);

	private final IServerContext context;
	private UCMRepositoryBaseObject repositoryBaseObject;
	private UCMRepositoryCredential repositoryCredential;
	private UCMRepositoryRequest repositoryRequest;
	private UCMRepositoryCredentialUsage repositoryCredUsage;
	private UCMRepositoryGateway repositoryGateway;
	private UCMRepositoryRelation repositoryRelation;

	public UCMRepository() {
		this(J2seServerContext.getInstance());
	}

	public UCMRepository(IServerContext context) {
		this.context = context;

		this.repositoryBaseObject = new UCMRepositoryBaseObject(context);
		this.repositoryCredential = new UCMRepositoryCredential(context);
		this.repositoryRequest = new UCMRepositoryRequest(context);
		this.repositoryCredUsage = new UCMRepositoryCredentialUsage(context);
		this.repositoryGateway = new UCMRepositoryGateway(context);
		this.repositoryRelation = new UCMRepositoryRelation(context);
	}


	HibernatePersistenceProvider.SessionWrapper getSessionWrapper(boolean readOnly,
			String txnId, Map<String, String> params) {
		return ((PersistenceManager) context.getPersistenceManager()).getSessionWrapper(readOnly, txnId, params);
	}

	/**
	 * find credential by credential id
	 * 
	 * @param s
	 * @param id
	 * @param searchParams
	 * @return
	 */
	public UCMCredentialTO findCredentialById(ISession s, String id, UCMSearchParams searchParams) {
		// When searchParams is given, its credential id is overwritten, so the caller's object is
		// changed. The id is matched with LIKE, so "*" wildcards can match several credentials,
		// and only the first by id order is returned.
		if (searchParams == null) {
			searchParams = new UCMSearchParams();
		}
		searchParams.setCredentialId(id);

		List<UCMCredentialTO> crs = findCredentials(s, searchParams);
		if (crs.size() > 0) {
			return crs.get(0);
		}
		return null;
	}

	/**
	 * Find credentials by credential Ids
	 * 
	 * @param s
	 * @param ids
	 * @return
	 */
	public List<UCMCredentialTO> findCredentialsByIds(ISession s, List<String> ids) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		StringBuffer sql = new StringBuffer("from UCMCredentialTO cred");
		ArrayList<Serializable> qparms = new ArrayList<Serializable>();
		// The final false argument is passed through to appendSqlLikeFilter. This query adds no
		// ordering, so the results come back in database order.
		this.appendSqlLikeFilter("cred.id", ids, qparms, sql, false);
		
		ArrayList<UCMCredentialTO> tos = new ArrayList<UCMCredentialTO>();
		try {
			sw = getSessionWrapper(true, null, null);
			logger.trace("findCredentials[" + sql.toString() + "], params" + qparms);
			Query q = sw.getSession().createQuery(sql.toString());
			for (int i = 0; i < qparms.size(); i++) {
				q.setParameter(i, qparms.get(i));
			}
			List list = q.list();

			// Unlike findCredentials, this loads no tags, no checkout entries and no linked
			// credentials.
			CredentialAuthz crauthz = new CredentialAuthz(context, this, s);
			for (Object o : list) {
				UCMCredentialTO cr = (UCMCredentialTO) o;
				if (!crauthz.isAuthorized(cr)) {
					continue;
				}
				Collection<UCMCredentialPrivilegeTO> privileges = getUCMPrivilegesTO(sw.getSession(),
						new UCMCredential(cr));

				cr.getRoleAssignments().loadAll(privileges);
				cr.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), cr.getUUID()));
				Password pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(cr)));
				cr.setPassword(pwd);
				
				tos.add(cr);
				cr.markClean();
			}
			return tos;
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
	}
	
	@Deprecated
	public UCMCredentialTO findCredentialByUUID(ISession s, String uuid, UCMSearchParams searchParams) {
		// The caller's searchParams is changed in place. Any other filters already set on it still
		// apply.
		searchParams = (searchParams == null) ? new UCMSearchParams() : searchParams;
		searchParams.setCredentialUUID(uuid);

		List<UCMCredentialTO> crs = this.findCredentials(s, searchParams);
		if (crs.size() > 0) {
			return crs.get(0);
		}
		return null;
	}
	
	public List<UCMCredentialTO> findCredentials(ISession session, UCMSearchParams searchParams) {
		return findCredentials(session, UCMCredentialTO.class, searchParams);
	}
	
	/**
	 * 
	 * FuncId To FuncCred, SuId To SuCred ==> FuncCred uuid and SuCred uuid, FuncCred To FuncId, SuCred
	 * To SuId ==> FuncId, SuId,
	 * 
	 * @param session
	 * @param clazz
	 * @param searchParams
	 * @return
	 */
	public List<UCMCredentialTO> findCredentials(ISession session, Class<?> clazz, UCMSearchParams searchParams) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		// Builds an HQL query by appending one clause per non-null search field; each clause adds
		// its positional parameters to qparms in the same order as its "?" marks, so the binding
		// loop below can set parameter i from qparms.get(i). Clauses must keep that pairing.
		StringBuffer sql = new StringBuffer("from " + clazz.getSimpleName() + " u");
		ArrayList<Serializable> qparms = new ArrayList<Serializable>();
		if (searchParams == null) {
			searchParams = new UCMSearchParams();
		}
		
		if (searchParams.getSafeUUID() != null) {
			// Whether to open with " where " or " and " is decided by qparms being empty, which
			// works only because every clause so far adds at least one parameter. A clause that
			// adds none would leave the next clause starting with a second " where ".
			if(qparms.size() == 0) {
				sql.append(" where ");
			}else if(qparms.size() > 0){
				sql.append(" and ");
			}
			sql.append("u.safeUUID=?");
			qparms.add(searchParams.getSafeUUID());
		}
		
		if (searchParams.getTargetResourceUUIDs() != null) {
			if(qparms.size() == 0) {
				sql.append(" where (");
			}else if(qparms.size() > 0){
				sql.append(" and (");
			}
			// An empty array yields " where ()" or " and ()", which is not valid HQL, so callers
			// should pass null rather than an empty array to skip this filter.
			String[] uuid = searchParams.getTargetResourceUUIDs();
			int i = 0;
			for(String u : uuid) {
				sql.append("targetResourceUUID = ? ");
				qparms.add(u);
				i++;
				if(i < uuid.length) {
					sql.append(" or ");
				}
			}
			sql.append(")");
		}
		
		if (searchParams.getCredentialUUID() != null) {
			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			sql.append("u.UUID=?");
			qparms.add(searchParams.getCredentialUUID());
		}
		
		if (searchParams.getCredentialUserId() != null) {
			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			sql.append("u.userId=?");
			qparms.add(searchParams.getCredentialUserId());
		}
		
		if (searchParams.getRequestUUID() != null) {
			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			// Matches credentials linked to the request through a UCMRelationTO row of relation
			// type 11, where the request is UUID1 and the credential is UUID2.
			sql.append("u.UUID in (select UUID2 from UCMRelationTO where UUID1=? and relation=?)");
			qparms.add(searchParams.getRequestUUID());
			qparms.add(Integer.valueOf(UCMRelationTO.REL_REQCRED));
		}
		
		if (searchParams.getCredentialId() != null) {
			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			sql.append("u.id like ?");
			// A "*" wildcard in the id becomes the SQL "%" wildcard, for example "srv*" becomes
			// "srv%". Any "%" or "_" already in the id also acts as a wildcard.
			String id = searchParams.getCredentialId().replace("*", "%");
			qparms.add(id);
		}
		
		if (searchParams.getCriteriaCredId() != null) {
			String credIdKeyword = searchParams.getCriteriaCredId().getKeyword();
			LikeExpression.MatchMode credIdMatchMode = searchParams.getCriteriaCredId().getMatchMode();

			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			sql.append("u.id like ?");
			
			// A null match mode throws NullPointerException when the switch runs. Exact and any
			// unknown mode both bind the keyword unchanged.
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
				qparms.add( credIdKeyword);
				break;
			default:
				qparms.add( credIdKeyword);
				break;
			}
		}
		if (searchParams.getObjectClasses() != null) {
			if (qparms.size() == 0) {
				sql.append(" where ");
			} else if (qparms.size() > 0) {
				sql.append(" and ");
			}
			sql.append("u.class in (");
			EnumConstant.ObjectClass[] objs = searchParams.getObjectClasses();
			for (int i = 0; i < objs.length; i++) {
				sql.append("?");
				if (i < objs.length - 1) {
					sql.append(",");
				}
				qparms.add(objs[i].name());
			}
			sql.append(")");
		}

		// Retrieve credential by tag
		if (searchParams.getTags() != null) {
			String[] tags = searchParams.getTags();

			boolean firstOuterParam = qparms.size() == 0;
			boolean firstInnerParam = true;

			sql.append(firstOuterParam ? " where " : " and ");
			sql.append("( u.UUID in ");
			sql.append(" (select t.credentialUUID from UCMCredentialTagDescriptor t ");

			for (String tag : tags) {
				// Each tag is "tagId" or "tagId-tagValue". Only the part before the second "-" is
				// used as the value, so "env-prod-east" matches tagId "env" with tagValue "prod".
				// The tags are ORed, so a credential matches if it has any one of them.
				String[] tagValues = tag.split("-");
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
		
		// Restrict to password safes and target resources matching the dynamic credential tags
		List<String> pwdSafeUUIDs = new ArrayList<String>();
		List<String> targetRscUUID = new ArrayList<String>();
		// If no object matches the dynamic tags, the lists stay empty and the query adds no safe
		// or target-resource restriction at all, so the filter does not narrow the results to
		// zero.
		if(searchParams.getDynamicCredTags() != null) {
			pwdSafeUUIDs = findBaseObjectUUIDsByDynamicCredTagUUIDs(session, EnumConstant.ObjectClass.PasswordSafe, searchParams.getDynamicCredTags(), new HashMap<String, String>());
			targetRscUUID = findBaseObjectUUIDsByDynamicCredTagUUIDs(session, EnumConstant.ObjectClass.PasswordTargetResource, searchParams.getDynamicCredTags(), new HashMap<String, String>());
		}
		
		if(!pwdSafeUUIDs.isEmpty()) {
			if(qparms.size() == 0) {
				sql.append(" where (");
			}else if(qparms.size() > 0){
				sql.append(" and (");
			}
			int i = 0;
			for(String u : pwdSafeUUIDs) {
				sql.append("u.safeUUID=? ");
				qparms.add(u);
				i++;
				if(i < pwdSafeUUIDs.size()) {
					sql.append(" or ");
				}
			}
			sql.append(")");
		}
		
		if (!targetRscUUID.isEmpty()) {
			if (qparms.size() == 0) {
				sql.append(" where (");
			} else if (qparms.size() > 0) {
				sql.append(" and (");
			}
			int i = 0;
			for (String u : targetRscUUID) {
				sql.append("targetResourceUUID = ? ");
				qparms.add(u);
				i++;
				if (i < targetRscUUID.size()) {
					sql.append(" or ");
				}
			}
			sql.append(")");
		}

		// Ordering by id keeps the result stable, which matters when queryLimit cuts it short.
		sql.append(" order by u.id");

		boolean retrieveTag = searchParams.isRetrieveTag();
		
		ArrayList<UCMCredentialTO> tos = new ArrayList<UCMCredentialTO>();
		try {
			sw = getSessionWrapper(true, null, null);
			logger.trace("findCredentials[" + sql.toString() + "], params" + qparms);
			Query q = sw.getSession().createQuery(sql.toString());
			for (int i = 0; i < qparms.size(); i++) {
				q.setParameter(i, qparms.get(i));
			}
			// A limit of 0 means no limit. The limit is applied before the authorization filter
			// below, so fewer than queryLimit rows can be returned.
			if (searchParams.getQueryLimit() != 0) {
				q.setMaxResults(searchParams.getQueryLimit());
			}
			List list = q.list();

			CredentialAuthz crauthz = new CredentialAuthz(context, this, session);
			for (Object o : list) {
				UCMCredentialTO cr = (UCMCredentialTO) o;
				// Rows the session is not authorized to see are dropped and are never decrypted or
				// enriched.
				if (!crauthz.isAuthorized(cr)) {
					continue;
				}
				Collection<UCMCredentialPrivilegeTO> privileges = getUCMPrivilegesTO(sw.getSession(),
						new UCMCredential(cr));

				cr.getRoleAssignments().loadAll(privileges);
				// Load attributes
				cr.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), cr.getUUID()));
				// The password is decrypted and put on the TO, so the returned objects hold the
				// cleartext password.
				Password pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(cr)));
				cr.setPassword(pwd);
				// Add tag descriptors for display
				if (retrieveTag) {
				    List<UCMCredentialTagDescriptor> desc = getCredentialTagDescriptorByUUID(sw.getSession(), cr.getUUID());
					if (desc != null) {
						for (UCMCredentialTagDescriptor d : desc) {
							cr.addCredentialTagDescriptor(d);
						}
					}
				}
				
				// Load checkout entries
				List<UCMCheckoutEntry> entries = listCheckoutEntries(sw.getSession(), cr,
						null, null);
				List<UCMCheckoutEntryTO> entriesTO = new ArrayList<UCMCheckoutEntryTO>();
				for (UCMCheckoutEntry entry : entries) {
					entriesTO.add(entry.toCheckoutEntryTO());
				}
				cr.setCheckoutEntries(entriesTO);
				
				cr.setAllowMultipleRequest(isAllowMultipleRequest(session, cr));
				logger.trace("findCredentials - complete: " + searchParams.isComplete());
				if (searchParams.isComplete()) {
					// The complete mode calls findPasswordTargetResourceByUUID and
					// findBaseObjectByUUID through the same session. A null result from either
					// would throw NullPointerException here.
					IPasswordTargetResource tr = findPasswordTargetResourceByUUID(session,
							cr.getTargetResourceUUID(), true, true, null);
					PasswordTargetResourceTO trTo = new PasswordTargetResourceTO(tr.toBaseObjectTO());
					IBaseObject device = tr.getAttributeBaseObjectValue("device");
					if (device != null) {
						IBaseObject deviceComplete = findBaseObjectByUUID(session, device.getUUID(),
								EnumConstant.ObjectClass.Device, true, true, null);
						trTo.setDevice(new DeviceTO(deviceComplete.toBaseObjectTO()));
					}
					
					IBaseObject shellScriptTemplate = tr.getAttributeBaseObjectValue("shell.script.template");
					if (shellScriptTemplate != null) {
						IBaseObject shellScriptTemplateComplete = findBaseObjectByUUID(session,
								shellScriptTemplate.getUUID(), EnumConstant.ObjectClass.ShellScriptTemplate, true,
								true, null);
						trTo.setShellScriptTemplate(new ShellScriptTemplateTO(shellScriptTemplateComplete.toBaseObjectTO()));
					}
					
					cr.setTargetResource(trTo);
					cr.setCredIsSu(EnumConstant.ObjectClass.UCMCredentialRoot.equals(cr.getObjectClass())
							|| EnumConstant.ObjectClass.UCMCredentialPrivileged.equals(cr.getObjectClass()));
					
					// The linked su and functional credentials are looked up with complete=false,
					// so their own linked credentials are not loaded and the lookup does not
					// recurse.
					String suCredUuid = cr.getSharedRootCredential();
					UCMSearchParams searchPrms = new UCMSearchParams();
					searchPrms.setComplete(false);
					if ((suCredUuid != null) && (!suCredUuid.isEmpty())) {
						UCMCredentialTO suCred = findCredentialByUUID(session, suCredUuid, searchPrms);
						if (suCred != null) {
							cr.setHasSuCred(true);
							cr.setSuId(suCred.getUserId());
							cr.setSuPwd(suCred.getPassword());
						}
					}

					String funcCredUuid = cr.getFunctionalIdCredential();
					if ((funcCredUuid != null) && (!funcCredUuid.isEmpty())) {
						UCMCredentialTO funcCred = findCredentialByUUID(session, funcCredUuid, searchPrms);
						if (funcCred != null) {
							cr.setHasFunctCred(true);
							cr.setFunctId(funcCred.getUserId());
							cr.setFunctPwd(funcCred.getPassword());
						}
					}
					
					cr.setSupportCommandRestriction(isCredSupportCommandRestriction(cr));
					// Command restriction support
					if (cr.isSupportCommandRestriction()) {
						cr.setCommandRestriction(genCredCommandRestriction(cr.getAttrCommandRestriction()));
					}
				}
				
				tos.add(cr);
				// markClean is called after every setter so the loaded values are not seen as
				// pending changes.
				cr.markClean();
			}
		} finally {
			if (sw != null) {
				sw.close();
			}
		}
		return tos;
	}
	
	/**
	 * Command restriction is supported only when the global Pansky setting is on and the target
	 * resource handler is SSH or Telnet.
	 */
	private boolean isCredSupportCommandRestriction(UCMCredentialTO cred) {
		boolean res = false;
		if (J2seServerContext.getInstance().getUCMConfguration().isPanskyEnabled()) {
			if (IUCMConstant.TargetResource.isSSHTargetResource(cred.getTrHandlerClass())
					|| IUCMConstant.TargetResource.isTelnetTargetResource(cred.getTrHandlerClass())) {
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Builds the selected and available command restrictions of a credential.
	 * 
	 * @param selectedCommandRestrictionUuid
	 * @return
	 */
	private UCMCredCommandRestrictionTO genCredCommandRestriction (String selectedCommandRestrictionUuid) {
		UCMCredCommandRestrictionTO res = new UCMCredCommandRestrictionTO();
		
		// This uses the server session rather than the caller's, so the available restrictions
		// listed do not depend on what the caller may see.
		ISession session = this.context.getServerSession();
		if ((selectedCommandRestrictionUuid != null)
				&& (!selectedCommandRestrictionUuid.isEmpty())) {
			// A UUID that cannot be found makes bo null, and the next line then throws
			// NullPointerException.
			IBaseObject bo = findBaseObjectByUUID(session, selectedCommandRestrictionUuid,
					EnumConstant.ObjectClass.CommandRestriction, true, true, null);
			res.setSelectedCommandRestriction(bo.toBaseObjectTO());
		}
		
		// Get available command restrictions
		Collection<? extends IBaseObject> commandRestriction = findBaseObjectsByCriteria(session, null, null,
				EnumConstant.ObjectClass.CommandRestriction, false, true, null);
		List<BaseObjectTO> availableCommandRestriction = new ArrayList<BaseObjectTO>();
		if (commandRestriction != null) {
			for (IBaseObject bo : commandRestriction) {
				availableCommandRestriction.add(bo.toBaseObjectTO());
			}
		}
		res.setAvailableCommandRestriction(availableCommandRestriction);

		return res;
	}
    
    /**
     * Lists pending-approval requests on credentials tied to the user or the user's groups,
     * skipping the user's own requests. Each returned request carries its attributes, credential
     * links, change history, request IP, credentials and available actions. The whole method runs
     * inside one session wrapper, which the finally block always closes.
     */
    public List<UCMRequestTO> listMyTasks(ISession session) {
        String userUUID = session.getUserUUID();

        //get group UUIDs of the current user
        List<String> groupUUIDList = new ArrayList<String>();
        // If getGroups() is null, the group list stays empty and only direct user links are
        // matched.
        if (session.getAuthenticatedUser().getGroups() != null) {
            groupUUIDList = new ArrayList<String>();
            for (IGroup group : session.getAuthenticatedUser().getGroups()) {
                groupUUIDList.add(group.getUUID());
            }
        }
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        StringBuffer sb = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        try {
            sb.append("from UCMRequestTO req where req.UUID in ");
            sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and rel.UUID1 in ");
            // Relation 11 links a request (UUID1) to its credentials (UUID2); relation 1 then
            // links each credential to users or groups, so a request shows only when one of its
            // credentials names this user or one of the user's groups.
            queryParams.add(UCMRelationTO.REL_REQCRED);
            sb.append("(select req.UUID from UCMRequestTO req where req.intWorkflowState in (?)) ");
            queryParams.add(IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
            sb.append("and rel.UUID2 in ");
            sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and (rel.UUID2 = ? ");
            // With no groups the clause is left out entirely, since an empty IN list cannot be
            // written in the query.
            if (!groupUUIDList.isEmpty()) {
                sb.append(" or rel.UUID2 in ");
                sb.append(QueryHelper.buildInQuery(groupUUIDList));
            }
            // Closes the inner select, the relation subselect and the outer IN, so the parentheses
            // stay balanced whether or not the group clause was added.
            sb.append("))) ");
            queryParams.add(UCMRelationTO.REL_ROLEASSG);
            queryParams.add(userUUID);
            // Requests the user created are never listed as the user's own tasks, even when the
            // user holds an approving role on them.
            sb.append("and req.creatorUUID != ? ");
            queryParams.add(session.getUserUUID());
            
            logger.trace("listMyTasks [" + sb.toString() +"], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Query query = sw.getSession().createQuery(sb.toString());
            // Positional parameters are bound in list order, so each queryParams.add must follow
            // the placeholder it fills; the group IN list is inlined, not bound, and so adds no
            // entry.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMRequestTO> requests = query.list();
            List<UCMRequestTO> returnedRequests = new ArrayList<UCMRequestTO>();
            
            for (UCMRequestTO request : requests) {
                request.getAttributes().addAll(getAttributesByUUID(context, sw.getSession(), request.getUUID()));
                request.getCredentialRelations().addAll(getRelationsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_REQCRED));

                //take the request IP from the first change history entry that has one
                List<UCMRelationTO> rels = getRelationsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_CHGHIST);
                if (rels != null && rels.size() > 0) {
                    for (int i = 0; i < rels.size(); i++) {
                        UCMRelationTO rel = rels.get(i);
                        if (rel.asChangeHistory.getRequestIP() != null && rel.asChangeHistory.getRequestIP().length() > 0) {
                            request.setRequestIP(rel.asChangeHistory.getRequestIP());
                            break;
                        }
                    }
                }
                LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<UCMRelationTO>();
                // rels is iterated here without a null check, so getRelationsByObj1 must return a
                // non-null list.
                for (UCMRelationTO rel : rels) {
                    lazyList.add(rel);
                }
                request.setChangeHistory(lazyList);
                
                UCMSearchParams searchParams = new UCMSearchParams();
                searchParams.setRequestUUID(request.getUUID());
                searchParams.setComplete(true);
                List<UCMCredentialTO> credentials = findCredentials(session, searchParams);
                
                // credentials.get(0) assumes the request has at least one credential; an empty
                // result throws IndexOutOfBoundsException.
                AuthorizationResult authzResult = J2seServerContext.getInstance().getServerAuthzContext()
                        .onCheckAddRequestToMyTasks(sw.getSession(), session, credentials.get(0), request);
                if (authzResult.isAllowed()) {
                    // Each credential overwrites the max checkout duration, so the value from the
                    // last credential's safe is the one kept.
                    for (UCMCredentialTO credential : credentials) {
                        IPasswordSafe safe = findPasswordSafeByUUID(session, credential.getSafeUUID(), true, null);
                        request.setMaxCheckoutDuration(safe.getAttributeIntegerValueWithDefault("MaxCheckOutDuration"));
                        request.addCredentials(credential);
                    }
                    UCMCredentialTO cred = request.getCredentials().get(0);
                    String safeUUID = cred.getSafeUUID();
                    IPasswordSafe safe = findPasswordSafeByUUID(session, safeUUID, true, null);
                    boolean isAllowApproverSelection = safe.getAttributeBooleanValueWithDefault("AllowApproverSelection");
                    // When the safe does not allow approver selection, the request is skipped only
                    // if both lookups return lists, neither containing the current approval level
                    // nor the request UUID. A null from either lookup keeps the request.
                    if (!isAllowApproverSelection) {
                        //skip requests where the user is neither approver at the current level nor custodian
                        List<Integer> currentApproverLevels = getCurrentApprovalLevel(sw.getSession(), groupUUIDList, request, userUUID);
                        List<String> custodianUUID = getCustodianUUID(sw.getSession(), groupUUIDList, request, userUUID);
                        if (currentApproverLevels != null && custodianUUID != null
                                && !currentApproverLevels.contains(request.getCurrentApprovalLevel())
                                && !custodianUUID.contains(request.getUUID())) {
                            continue;
                        }
                    }
                    // If preparing the available actions fails, the error is logged and the
                    // request is still returned, just without those actions.
                    try {
                        UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request, false);
                        UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
                        workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
                    }
                    catch (Exception e) {
                        logger.warn(e);
                    }
                    returnedRequests.add(request);
                }
            }
            return returnedRequests;
        }
        finally {
            if (sw != null) {
                sw.close();
            }
        }
    }
    
    /////////////////////////////////////////////////////
    //Private Methods for Business Logic
    /////////////////////////////////////////////////////
    private List<String> getCustodianUUID(Session hs, List<String> groupUUIDList, UCMRequestTO req, String userUUID) {
        StringBuffer sb = new StringBuffer("select rel.UUID1 from UCMRelationTO rel ");
        
        sb.append("where rel.relation = ? and rel.UUID2 in ");
        sb.append("(select rel.UUID1 from UCMRelationTO rel where rel.relation = ? and rel.attr1Char16 = ? and (rel.UUID2 = ? ");
        if (!groupUUIDList.isEmpty()) {
            sb.append(" or rel.UUID2 in ");
            sb.append(QueryHelper.buildInQuery(groupUUIDList));
        }
        sb.append(")) ");
        
        // This OR sits outside the parenthesised subselect, at the top level of the WHERE clause,
        // so it binds looser than "rel.relation = ? and ...".
        if (!groupUUIDList.isEmpty()) {
            sb.append(" or rel.UUID2 in ");
            sb.append(QueryHelper.buildInQuery(groupUUIDList));
        }
        
        Query q = hs.createQuery(sb.toString());
        q.setParameter(0, UCMRelationTO.REL_REQCRED);
        q.setParameter(1, UCMRelationTO.REL_ROLEASSG);
        q.setParameter(2, IUCMConstant.Role.Custodian.name());
        q.setParameter(3, userUUID);
        
        return q.list();
    }
    /**
     * Returns attr1Int of the approver role relations that belong to this request's credentials
     * and name the user or one of the user's groups. The caller compares these values with the
     * request's current approval level.
     */
    private List<Integer> getCurrentApprovalLevel(Session hs, List<String> groupUUIDList, UCMRequestTO req, String userUUID) {
        StringBuffer sb = new StringBuffer("select rel.attr1Int from UCMRelationTO rel ");
        
        sb.append("where rel.UUID1 in(");
        sb.append("select rel.UUID2 from UCMRelationTO rel where rel.relation = ? and rel.UUID1 = ?");
        sb.append(") ");
        sb.append("and rel.attr1Char16 = ? and (rel.UUID2 = ?");
        if (!groupUUIDList.isEmpty()) {
            sb.append(" or rel.UUID2 in ");
            sb.append(QueryHelper.buildInQuery(groupUUIDList));
        }
        sb.append(") ");
        
        Query q = hs.createQuery(sb.toString());
        q.setParameter(0, UCMRelationTO.REL_REQCRED);
        q.setParameter(1, req.getUUID());
        q.setParameter(2, IUCMConstant.Role.Approver.name());
        q.setParameter(3, userUUID);
        
        return q.list();
    }
    
    private boolean approverSelectionAllowed(ISession sess, UCMCredentialTO cred, IPasswordSafe safe) {
        if (safe == null) {
            safe = findPasswordSafeByUUID(sess, cred.getSafeUUID(), true, null);
        }
        // Approver selection needs both the safe flag and at least one required approval level;
        // the safe is looked up from the credential when none is passed.
        return safe.allowApproverSelection() && cred.getRequiredApprovalLevels() > 0;
    }
    
    private boolean approverSelectionAllowed(ISession sess, UCMCredentialTO cred, UCMRequestTO req, IPasswordSafe safe) {
        // Also requires that the request has not gone past the credential's last required level,
        // so a request at level 2 of 2 still qualifies.
        return (approverSelectionAllowed(sess, cred, safe)) && (req.getCurrentApprovalLevel() <= cred.getRequiredApprovalLevels());
    }
    	
    /////////////////////////////////////////////////////
    //Public Methods for Business Logic
    /////////////////////////////////////////////////////
    public List<UCMReqApprovalTO> listReqHistory(ISession session, UCMSearchParams searchPrm) {

        List<UCMReqApprovalTO> lists = new ArrayList<UCMReqApprovalTO>();

        List<String> userUUIDList = new ArrayList<String>(); 
        List<String> credUUIDList = new ArrayList<String>(); 
        List<String> workflowStateCodeList = new ArrayList<String>();
        List<String> workflowActionNameList = new ArrayList<String>();
        List<String> excludeUserUUIDList = new ArrayList<String>();
        
        String[] assignedUsers = searchPrm.requestHistory.getCommaDelimitedUsers();
        if (assignedUsers != null) {
        	Disjunction criteria = Restrictions.disjunction();
            Map<String, String> params = new HashMap<String, String>();
            userUUIDList.clear();
            for (String user : assignedUsers) {
        		// Terms pile up in one disjunction, so the lookup for the n-th user also matches
        		// every earlier user id. Only the first object found is taken, which can be an
        		// earlier user's UUID again.
        		criteria.add(Restrictions.like("id", user, LikeExpression.MatchMode.exact));
        		
        		String assignedUserStoreId = searchPrm.requestHistory.getAssignedUserStoreId();
            	Collection<? extends IBaseObject> bos = findBaseObjectsByCriteria(session, assignedUserStoreId, criteria, EnumConstant.ObjectClass.User, true, true, params);
            	if (bos != null && bos.size() > 0) {
            		for (Iterator iterator = bos.iterator(); iterator.hasNext();) {
                		IBaseObject bo = (IBaseObject) iterator.next();
                		userUUIDList.add(bo.getUUID());
                		break;
                	}
            	}
            	else {
            		logger.warn("Failed to retrieve complete data of user id '" + user + 
	                       (assignedUserStoreId != null && assignedUserStoreId.length() > 0 ? " from user store " + assignedUserStoreId : ""));
            	}
        	}
            if (userUUIDList.size() == 0) {
                //if no user is found, set lists empty
                return lists;
            }
        }
        
        String[] credentialIds = searchPrm.requestHistory.getCommaDelimitedCredentialIds();
        if (credentialIds != null) {
        	credUUIDList.clear();
            List<UCMCredentialTO> credTOs = findCredentialsByIds(session, Arrays.asList(credentialIds));
            if (credTOs != null) {
            	for (UCMCredentialTO credTO : credTOs) {
            		if (credTO != null) {
            			credUUIDList.add(credTO.getUUID());
            		}
            	}
            }            
            if (credUUIDList.size() == 0) {
                //if no credential is found, set lists empty
                return lists;
            }
        }        
        
        workflowStateCodeList.clear();
        workflowStateCodeList.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code() + "");
        workflowStateCodeList.add(IUCMConstant.WorkflowState.CHECKOUT_REJECTED.code() + "");
        workflowStateCodeList.add(IUCMConstant.WorkflowState.WITHDRAWN.code() + "");
        
        workflowActionNameList.clear();
        workflowActionNameList.add(IUCMConstant.WorkflowAction.APPROVE.getName());
        workflowActionNameList.add(IUCMConstant.WorkflowAction.CUSTODIAN_APPROVE.getName());
        workflowActionNameList.add(IUCMConstant.WorkflowAction.SELF_SERVICE_APPROVE.getName());
        // Including rejected requests adds REJECT to the action filter. The state list is built
        // but never used in the query.
        if (searchPrm.requestHistory.isIncludeRejectedRequest()) {
            workflowStateCodeList.remove(IUCMConstant.WorkflowState.CHECKOUT_REJECTED.code() + "");
            workflowActionNameList.add(IUCMConstant.WorkflowAction.REJECT.getName());
        }
        
        excludeUserUUIDList.clear();
        // History rows made by the system user are always left out, plus any extra user named in
        // the search parameters.
        excludeUserUUIDList.add("$SYSTEM-USER");
        String excludeUserUuid = searchPrm.requestHistory.getExcludeUserUuid();
        if (excludeUserUuid != null && excludeUserUuid.length() > 0) {
            excludeUserUUIDList.add(excludeUserUuid);
        }
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        StringBuffer sb = new StringBuffer();
        List<Object> queryParams = new ArrayList<Object>();
        try {
            sb.append("select req.UUID as req_uuid, req.title as req_title, req.createdTime as req_created_time, ");
            sb.append(" req.creatorUUID as req_requester_uuid, req.intWorkflowState as req_state, relhist.UUID2 as hist_actor_uuid, ");
            sb.append(" relhist.attr2Int as hist_approval_level, relhist.sequence as hist_sequence, relhist.attr2Char32 as hist_action, ");
            sb.append(" relcred.UUID2 as cred_uuid, cred.id as cred_id, cred.userId as cred_userid, cred.targetResourceUUID as tr_uuid ");
            sb.append("from UCMRequestTO req, UCMRelationTO relhist, UCMRelationTO relcred, UCMCredentialTO cred ");
            // Bind positions here are 0: start time, 1: end time, 2: relation 31, 3: relation 11,
            // and the ? placeholders appear in that same order. The list parameters are named and
            // bound separately.
            sb.append("where req.createdTime >= ? ");
            queryParams.add(searchPrm.requestHistory.getStartTime());
            sb.append("and req.createdTime <= ? ");
            queryParams.add(searchPrm.requestHistory.getEndTime());
            sb.append("and relhist.relation = ? ");
            queryParams.add(UCMRelationTO.REL_CHGHIST);
            sb.append("and relhist.UUID1 = req.UUID ");
            sb.append("and relhist.attr2Char32 in (:workflowActionNames) ");       
            sb.append("and relhist.UUID2 not in (:excludeUserUUIDs) ");
            sb.append("and relcred.UUID1 = req.UUID ");            
            sb.append("and relcred.relation = ? ");
            queryParams.add(UCMRelationTO.REL_REQCRED);
            sb.append("and cred.UUID = relcred.UUID2 ");            
            
            // The optional filters are added only when their lists are non-empty; the matching
            // setParameterList calls below must be guarded by the same conditions.
            if (!userUUIDList.isEmpty()) {
                sb.append("and relhist.UUID2 in (:userUUIDs) ");
            }
            
            if (!credUUIDList.isEmpty()) {
            	sb.append("and relcred.UUID2 in (:credUUIDs) ");
            }
            
            logger.trace("listReqHistory [" + sb.toString() +"], params=" + queryParams
                    + ", workflowActionNames=" + workflowActionNameList + ", excludeUserUUIDs=" + excludeUserUUIDList
                    + ", userUUIDs=" + userUUIDList + ", credUUIDs=" + credUUIDList);
            
            sw = getSessionWrapper(true, null, null);
            Query query = sw.getSession().createQuery(sb.toString());
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            query.setParameterList("workflowActionNames", workflowActionNameList);
            query.setParameterList("excludeUserUUIDs", excludeUserUUIDList);
            if (!userUUIDList.isEmpty()) {
                query.setParameterList("userUUIDs", userUUIDList);
            }
            if (!credUUIDList.isEmpty()) {
                query.setParameterList("credUUIDs", credUUIDList);
            }
            List<Object[]> resultList = query.list();
            
            if (resultList != null) {
                List<UCMReqApprovalTO> rTmpApprovals = new ArrayList<UCMReqApprovalTO>();
                for (int i = 0, j = resultList.size(); i < j; i++) {
                    Object[] objs = resultList.get(i);
                    if (objs != null) {
	                    UCMReqApprovalTO rTmpApproval = new UCMReqApprovalTO();
	                    // Column index k follows the select clause order; adding or reordering
	                    // selected fields means changing these cases to match.
	                    for (int k = 0, t = objs.length; k < t; k++) {
	                        Object obj = objs[k];
	                        switch (k) {
	                        case 0: 
	                            rTmpApproval.setReqUuid((String)obj);
	                            continue;
	                        case 1: 
	                            rTmpApproval.setReqTitle((String)obj);
	                            continue;
	                        case 2: 
	                            rTmpApproval.setReqCreatedTime((Date)obj);
	                            continue;
	                        case 3: 
	                            rTmpApproval.setReqRequesterUuid((String)obj);
	                            continue;
	                        case 4: 
	                            rTmpApproval.setReqState((Integer)obj);
	                            continue;
	                        case 5: 
	                            rTmpApproval.setHistActorUuid((String)obj);
	                            continue;
	                        case 6: 
                                rTmpApproval.setHistApprovalLevel((Integer)obj);
                                continue;
	                        case 7: 
	                            // The history sequence is read as epoch milliseconds and becomes
	                            // the history time; a null here throws NullPointerException.
	                            rTmpApproval.setHistTime(new Date(((Long)obj).longValue()));
	                            continue;
	                        case 8: 
                                rTmpApproval.setHistAction((String)obj);
                                continue;
	                        case 9: 
	                            rTmpApproval.setCredUuid((String)obj);
	                            continue;
	                        case 10: 
	                            rTmpApproval.setCredId((String)obj);
	                            continue;
	                        case 11: 
	                            rTmpApproval.setCredUserId((String)obj);
	                            continue;
	                        case 12: 
                                rTmpApproval.setTrUuid((String)obj);
                                continue;
	                        default:
	                            break;
	                        }
	                    }
	                    
	                    // Lookups that find nothing leave the ids empty and still keep the row.
	                    if (rTmpApproval.getTrUuid() != null && !rTmpApproval.getTrUuid().isEmpty()) {
	                    	IPasswordTargetResource tr = findPasswordTargetResourceByUUID(session, rTmpApproval.getTrUuid(), false, true, null);
	                    	if (tr != null) {
	                    		rTmpApproval.setTrId(tr.getId());
	                    		rTmpApproval.setTrHandler(tr.getObjectClass().toString());
	                    	}
	                    }
	                    
	                    if (rTmpApproval.getReqRequesterUuid() != null && !rTmpApproval.getReqRequesterUuid().isEmpty()) {
	                    	IBaseObject user = findBaseObjectByUUID(session, rTmpApproval.getReqRequesterUuid(), EnumConstant.ObjectClass.User, false, true, null);
	                    	if (user != null) {
	                    		rTmpApproval.setReqRequesterId(user.getId());
	                    	}
	                    }
	                    
	                    if (rTmpApproval.getHistActorUuid() != null && !rTmpApproval.getHistActorUuid().isEmpty()) {
	                    	IBaseObject user = findBaseObjectByUUID(session, rTmpApproval.getHistActorUuid(), EnumConstant.ObjectClass.User, false, true, null);
	                    	if (user != null) {
	                    		rTmpApproval.setHistActorId(user.getId());
	                    		rTmpApproval.setHistActorName(user.getName());
	                    	}
	                    }
	                    
	                    rTmpApprovals.add(rTmpApproval);
                    }
                }
                lists = rTmpApprovals;
            }
        }
        finally {
            if (sw != null) {
                sw.close();
            }
        }
        
        return lists;     
    }
    
    /**
     * Lists pending requests with at least one required approval level, from requesters under the
     * configured nested group, that this user has rights to approve at the request's current
     * level. Returns an empty list when no nested group is configured, when the user is not a
     * member, or when the user has no requesters.
     */
    public List<UCMRequestTO> listMyTasksForNestedGroup(ISession session) {
    	MethodLogger ml = MethodLogger.enter(logger, "UCMRepository:listMyTasksForNestedGroup");
    	INestedGroup nestedGroup = (INestedGroup) context.getQueryService().findObjectByIdClass(context.getServerSession(), "NestedGroupId", 
    			EnumConstant.ObjectClass.NestedGroup, null);
    	if(nestedGroup == null){
    		logger.trace("Nested group is null");
    		return new ArrayList<UCMRequestTO>();
    	}
    	nestedGroup = (INestedGroup) context.getQueryService().getCompleteObject(context.getServerSession(), nestedGroup, null, null);
    	String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
    	String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");
    	String handlerClass = RealmRepository.getInstance().getCompleteUserStore(userStoreId).getHandlerClass(); 
    	
    	// The stored object only supplies the configuration; the working instance is built by the
    	// user store's handler class.
    	nestedGroup = NestedGroupFactory.getNestedGroupObject(handlerClass, userStoreId, topGroupId);
    	IUser approver = session.getUser();
    	if(!nestedGroup.isMember(approver)){
    		logger.debug("Approver is not member of nested group");
    		return new ArrayList<UCMRequestTO>();
    	}	
    	
    	Collection<String> uuids = nestedGroup.getAllRequesterUUIDs(approver);
    	
    	// Returning early here also avoids binding an empty list to the IN parameter below.
    	if(uuids.size() == 0){
    		logger.debug("There is no requesters for this approver");
    		return new ArrayList<UCMRequestTO>();
    	}
    	
    	HibernatePersistenceProvider.SessionWrapper sw = null;
    	try {
            sw = getSessionWrapper(true, null, null);
            
            Query query = sw.getSession().createQuery("from UCMRequestTO req where req.intWorkflowState in (?) and req.creatorUUID in (:uuids) and req.requiredApprovalLevels > 0 ");
            query.setParameter(0, IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
            query.setParameterList("uuids", uuids);
    		
            List<UCMRequestTO> lists = query.list();
            List<UCMRequestTO> requestTOs = new ArrayList<UCMRequestTO>();
            for (UCMRequestTO requestTO : lists) {
            	
            	IUser requester = context.getQueryService().getUserByUUID(context.getServerSession(), requestTO.getCreatorUUID(), null);
        		if(nestedGroup.isHasApprovalRights(requester, approver, requestTO.getCurrentApprovalLevel())) {
        			logger.debug("Has approval rights. Requester : " + requester.getId() + " ,Approver : " + approver.getId() + 
        					" ,Level : " + requestTO.getCurrentApprovalLevel()); 
        			requestTO.getCredentialRelations().addAll(
                            getRelationsByObj1(sw.getSession(), 
                                                             requestTO.getUUID(), 
                                                             UCMRelationTO.REL_REQCRED));
            		UCMSearchParams searchParams = new UCMSearchParams();
                    searchParams.setRequestUUID(requestTO.getUUID());
                    List<UCMCredentialTO> credentials = findCredentials(session, searchParams);
                    for (UCMCredentialTO credential : credentials) {
                    	requestTO.addCredentials(credential);
                    }
                    
                    requestTOs.add(requestTO);
            	}
            }
            
            return requestTOs;
        }
        finally {
            if (sw != null) {
                sw.close();
            }
            // ml.exit() runs only on this path; the earlier returns leave the method without
            // calling it.
            ml.exit();
        }    	
    }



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
        qparms.add(UCMRelationTO.REL_ROLEASSG);
        qparms.add(IUCMConstant.Role.Requester.name());

        // Group UUIDs are inlined into the query text by QueryHelper rather than bound, so they
        // add no entries to qparms. Only the two values after the inlined list are bound here.
        if (uuids != null && !uuids.isEmpty()) {
            sql.append(" or u.UUID in (select UUID1 from UCMRelationTO where UUID2 in ");
            sql.append(QueryHelper.buildInQuery(uuids));
            sql.append(" and relation=? and attr1Char16=? )");
            qparms.add(UCMRelationTO.REL_ROLEASSG);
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
            req.getCredentialRelations().loadAll(getRelationsByObj1(sw.getSession(), reqUuid, UCMRelationTO.REL_REQCRED));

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
                final List<UCMRelationTO> rels = getRelationsByObj1(sw.getSession(), reqUuid, UCMRelationTO.REL_CHGHIST);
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
                final UCMCredentialTO cred = req.getCredentials().get(0);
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
	
	/**
	 * Builds the client-specific checkout settings for a request from its recorded attribute
	 * history. The protocol is matched case-insensitively against the SsoProtocol names, and it
	 * must not be null. A protocol with no branch here gets an attribute object with nothing set.
	 * Within a branch, if the same attribute name appears more than once, the last matching
	 * relation in the list wins.
	 */
	private UCMCheckoutAttributeTO genCheckoutAttribute(Session hsession, UCMRequestTO req)
	{
		UCMCheckoutAttributeTO attribute = new UCMCheckoutAttributeTO();
		String clientType = req.getCheckOutSsoProtocol();

		if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.TOAD.name()))
		{
			// Each protocol reads its relations under its own relation code. Only the attribute
			// names checked below are copied; any others are ignored.
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE);
						
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientExePath"))
					{
						attribute.TOAD.setClientExePath(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
					else if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientConfPath"))
					{
						attribute.TOAD.setClientConfPath(relationTO.asRequestAttributeHistory.getAttributeValue());					
					}
					else if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName"))
					{
						attribute.TOAD.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.VNC.name()))
		{
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_VNC);
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.ssoProtocolPort"))
					{
						attribute.VNC.setClientPort(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.SQLSERVER_MANAGEMENT_STUDIO.name()))
		{
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_SQLSERVER_MANAGEMENT_STUDIO);
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientAuthType"))
					{
						attribute.SqlServerMS.setClientAuthType(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.PLSQLDEV.name()))
		{
			// PLSQLDEV and SQLPLUS both write into the same OracleClient slot.
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_PLSQLDEV);
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName"))
					{
						attribute.OracleClient.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.DATASTUDIO.name()))
		{
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_DATASTUDIO);
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName"))
					{
						attribute.DataStudio.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.SQLPLUS.name()))
		{
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_SQLPLUS);
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("checkout.clientDbName"))
					{
						attribute.OracleClient.setClientDbName(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.MSTSC.name()))
		{
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), UCMRelationTO.REL_REQ_WITH_MSTSC);
			if (null != lstRelation)
			{
				for (UCMRelationTO relationTO : lstRelation)
				{
					if (relationTO.asRequestAttributeHistory.getAttributeName().equals("ConnectToAdministerServer"))
					{
						attribute.MSTSC.setConnectToAdministerServer(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
					else if (relationTO.asRequestAttributeHistory.getAttributeName().equals("EnableDirectoryMapping"))
					{
						attribute.MSTSC.setDirectoryMapping(relationTO.asRequestAttributeHistory.getAttributeValue());
					}
				}
			}
		}
		return attribute;
	}
	
	/**
	 * List my open requests on credentials allowed by the dynamic requester access policy
	 * @param session
	 * @return
	 */
	public List<UCMRequestTO> listMyRequestsByAccessPolicy(ISession session) {
		
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			Collection<IGroup> groups = new ArrayList<IGroup>();
			IUser user = (IUser)QueryUtil.getCompleteObject(session.getUser());
			groups.addAll(user.getGroups());
			

			List<String> groupUUIDs = new ArrayList<String>();
			for (IGroup group : groups) {
                groupUUIDs.add(group.getUUID());
            }
			
		    UCMAccessPolicy policy = (UCMAccessPolicy)context.getModuleHandler(EnumConstant.ObjectClass.Configuration, 
					"DynamicRequesterAccessPolicy");
			List<UCMRule> rules = policy.getRules(groupUUIDs);
			
			List<UCMRequestTO> requests = new ArrayList<UCMRequestTO>();
			if(!rules.isEmpty())
			{
				Map<String, String> params;
				List<String> dynamicTagsUUID = new ArrayList<String>();
				for (UCMRule rule : rules) {
                    // Each rule contributes one dynamic tag UUID. The target resources and
                    // password safes found below are those reachable through any of these tags.
                    IBaseObject dynamicTag = rule.getAttributeBaseObjectValueWithDefault("dynamicTagSelection");
                    dynamicTagsUUID.add(dynamicTag.getUUID());
                }
				
				Map<String, Object> queryParams = new HashMap<String,Object>();
				StringBuffer sb = new StringBuffer();
				sb.append("from UCMRequestTO req where req.UUID in ");
				sb.append("(select r.UUID1 from UCMRelationTO r where ");
				sb.append("r.relation = :param1 and r.UUID2 in (");
				queryParams.put("param1", 11);
				
				// The same params map is passed to both lookups below, so anything the first
				// lookup puts in it is visible to the second.
				params = new HashMap<String,String>();
				sb.append("select cr.UUID from UCMCredentialTO cr where cr.targetResourceUUID in (");
				List<String> allowedTargetRscUUIDs = findBaseObjectUUIDsByDynamicCredTagUUIDs(session, EnumConstant.ObjectClass.PasswordTargetResource, 
		    			dynamicTagsUUID.toArray(new String[]{}), params);
				// Each UUID gets its own named parameter, tr0, tr1 and so on, so no value is
				// written into the HQL text. For two resources the clause reads "in (:tr0,:tr1)".
				int trIndex = 0;
		    	for (String uuid : allowedTargetRscUUIDs) {
                    String trParam = "tr" + trIndex++;
                    sb.append(":").append(trParam).append(",");
                    queryParams.put(trParam, uuid);
                }
		    	// The trailing comma is dropped only when at least one parameter was written. An
		    	// empty list becomes "in ('')", which keeps the HQL valid and matches no
		    	// credential.
		    	if(!allowedTargetRscUUIDs.isEmpty())
		    	{
					sb.deleteCharAt(sb.lastIndexOf(","));
		    	}
		    	else
		    	{
		    		sb.append("''");

		    	}
				sb.append(")");

				List<String> allowedPwdSafeUUIDs = findBaseObjectUUIDsByDynamicCredTagUUIDs(session, EnumConstant.ObjectClass.PasswordSafe, 
						dynamicTagsUUID.toArray(new String[]{}), params);
				// Safe UUIDs use the ps prefix, so their names cannot clash with the tr parameters
				// in the shared queryParams map.
				sb.append(" or cr.safeUUID in(");
				int psIndex = 0;
				for (String uuid : allowedPwdSafeUUIDs) {
                    String psParam = "ps" + psIndex++;
                    sb.append(":").append(psParam).append(",");
                    queryParams.put(psParam, uuid);
                }
				if(!allowedPwdSafeUUIDs.isEmpty())
				{
					sb.deleteCharAt(sb.lastIndexOf(","));
				}
				else
				{
					sb.append("''");
				}
				// The first paren closes the credential subquery and the second closes the
				// relation subquery opened above.
				sb.append("))");
				sb.append(")");
				
				// The creator filter and the state filter apply together, so only the caller's own
				// requests that are not COMPLETED are returned.
				sb.append(" and req.intWorkflowState != :param5 ");
				queryParams.put("param5", IUCMConstant.WorkflowState.COMPLETED.code());
				sb.append("and req.creatorUUID = :param6");
				queryParams.put("param6", session.getUserUUID());
				
				logger.trace("listMyRequests [" + sb.toString() + "], params="+queryParams);
				
				sw = getSessionWrapper(true, null, null);
				Session hSession = sw.getSession();
				Query query = hSession.createQuery(sb.toString());
				// Every named parameter in the HQL must have an entry in queryParams, otherwise
				// Hibernate rejects the query.
				for (String key : queryParams.keySet()) {
                    query.setParameter(key, queryParams.get(key));
                }
				requests = query.list();
				// Each request is filled in with its attributes, its credentials and the workflow
				// actions it offers. All of this happens inside the same session wrapper before
				// the commit.
				for (UCMRequestTO request : requests) {
					request.getAttributes().loadAll(this.getAttributesByUUID(this.context, sw.getSession(), request.getUUID()));
					
					UCMSearchParams searchParams = new UCMSearchParams();
					searchParams.setRequestUUID(request.getUUID());
					List<UCMCredentialTO> c =findCredentials(session, searchParams);
					request.getCredentials().loadAll(c);
					UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request, false);
					UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
					workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
				}
				sw.commit();
			}
			return requests;
		} catch (Exception e) {
			throw new UCMException(e.getMessage(), e);
		} finally {
			if (sw != null) sw.close();
		}

	}
	
	/**
	 * List all my open requests
	 * @param session
	 * @return
	 */
	public List<UCMRequestTO> listMyRequests(ISession session) {
		
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			Collection<IGroup> groups = new ArrayList<IGroup>();
			IUser user = (IUser)QueryUtil.getCompleteObject(session.getUser());
			groups.addAll(user.getGroups());
			
			Map<String, Object> queryParams = new HashMap<String,Object>();
			StringBuffer sb = new StringBuffer();
			sb.append("from UCMRequestTO req where req.UUID in ");
			sb.append("(select r.UUID1 from UCMRelationTO r where ");
			sb.append("r.relation = :param1 and r.UUID2 in (");
			queryParams.put("param1", 11);
			sb.append("select r2.UUID1 from UCMRelationTO r2 where ");
			sb.append("(r2.UUID2 = :param2 ");
			queryParams.put("param2", session.getUserUUID());
			// Each group adds one "or r2.UUID2 = :groupN" term. With no groups, only the user's
			// own UUID is matched.
			int groupIndex = 0;
			for (IGroup group : groups) {
				String groupParam = "group" + groupIndex++;
				sb.append("or r2.UUID2 = :" + groupParam + " ");
				queryParams.put(groupParam, group.getUUID());
			}
			// This closing paren ends the OR chain opened by "(r2.UUID2 = :param2". The relation
			// code and role filter apply to all of the alternatives.
			sb.append(") and r2.relation = :param3 and attr1Char16 = :param4) ");
			queryParams.put("param3", 1);
			queryParams.put("param4", IUCMConstant.Role.Requester.name());
			sb.append(")");
			sb.append(" and req.intWorkflowState != :param5 ");
			queryParams.put("param5", IUCMConstant.WorkflowState.COMPLETED.code());
			
			sb.append("and req.creatorUUID = :param6");
			queryParams.put("param6", session.getUserUUID());
			
			logger.trace("listMyRequests [" + sb.toString() + "], params="+queryParams);
            
			sw = getSessionWrapper(true, null, null);
			Session hSession = sw.getSession();
			Query query = hSession.createQuery(sb.toString());
			for (String key : queryParams.keySet()) {
                query.setParameter(key, queryParams.get(key));
            }
			List<UCMRequestTO> requests = (List<UCMRequestTO>)query.list();
			for (UCMRequestTO request : requests) {
				request.getAttributes().loadAll(this.getAttributesByUUID(this.context, sw.getSession(), request.getUUID()));
				
				UCMSearchParams searchParams = new UCMSearchParams();
				searchParams.setRequestUUID(request.getUUID());
				List<UCMCredentialTO> c =findCredentials(session, searchParams);
				request.getCredentials().loadAll(c);
				UCMWorkflowContext ctxWorkflow = new UCMWorkflowContext(session, sw, request, false);
				UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
				workflowRequest.injectAvailableActions(session, ctxWorkflow.getWorkflow(), ctxWorkflow.getTransientMap());
			}
			sw.commit();
			return requests;
		} catch (Exception e) {
			throw new UCMException(e.getMessage(), e);
		} finally {
			if (sw != null) sw.close();
		}

	}
	
	/**
	 * Delete ADF template, unless an attribute still refers to it
	 * @param s
	 * @param adfTpl
	 * @throws BaseException
	 */
	public ResultTO deleteADFTemplate(ISession s, ADFTemplate adfTpl) throws BaseException {
		if(!isAuthorized(s, adfTpl.getObjectClass(),  AdminOperationTO.ActionTO.Delete.name())){
			throw new AuthorizationException("Authz failed for res id " + AdminOperationTO.ActionTO.Delete + ", class="+adfTpl.getObjectClass());
		}

		Result rs = new Result(); 
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try{
			sw = getSessionWrapper(false, null, null);
			// The reference check runs in its own session, separate from the one that performs the
			// delete.
			List<Attribute> attrs=findAttributeByBaseObjectValue(adfTpl.getUUID());
			// If any attribute still refers to the template, nothing is deleted. The caller
			// receives a BaseException that wraps this UCMException.
			if(attrs.size()>0){
				throw new UCMException("Deleting failed. One or more target resources are associated to this file.");
			}	
			sw.getSession().delete(adfTpl);	
			sw.commit();
			
    	}catch(Exception e){
    		throw new BaseException(e.getMessage(), e);
		} finally {
			if(sw!=null)
				sw.close();
		}
		return rs.toResultTO();
	}


	/**
	 * Find Attribute by BaseObject value
	 * @param value
	 * @return
	 */
	public List<Attribute> findAttributeByBaseObjectValue(String value){
		List<Attribute> attrs =new ArrayList<Attribute>();
		HibernatePersistenceProvider.SessionWrapper sw = null;
		sw = getSessionWrapper(false, null, null);
		try {
			Query q = sw.getSession().createQuery("from Attribute where baseObjectValueForPersistence like ?");
			q.setParameter(0, "%"+value+"%");
			attrs = (List<Attribute>)q.list();
		}finally{
			if(sw!=null)
				sw.close();
		}

		return attrs;

	}

	public List<Attribute> findAttributeByStringValue(String value){
		List<Attribute> attrs =new ArrayList<Attribute>();
		HibernatePersistenceProvider.SessionWrapper sw = null;
		sw = getSessionWrapper(false, null, null);
		try {
			Query q = sw.getSession().createQuery("from Attribute where stringValueForPersistence = ?");
			q.setParameter(0, value);
			attrs = (List<Attribute>)q.list();
		}finally{
			if(sw!=null)
				sw.close();
		}
		return attrs;
	}


	/**
	 * Delete request together with its relations, attributes and workflow info
	 */
	public void deleteRequest(ISession ses, UCMRequestTO request) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = this.getSessionWrapper(false, null, null);
			UCMRequestTO r = (UCMRequestTO)sw.getSession().get(request.getClass(), request.getUUID());

			// Delete UCMRequest record
			sw.getSession().delete(r);
			Query q = sw.getSession().createQuery("delete from UCMRequestTO where UUID=?");
			q.setString(0, r.getUUID());
			q.executeUpdate();
			
			// Removes every relation in which this request is the first side.
			Query q2 = sw.getSession().createQuery("delete from UCMRelationTO where UUID1=?");
			q2.setString(0, r.getUUID());
			q2.executeUpdate();

			// Delete attributes
			this.deleteAttributesByUUID(sw.getSession(), EnumConstant.ObjectClass.UCMRequest, request.getUUID());
			
			// Delete workflow info
			Query q31 = sw.getSession().createQuery("delete from HibernateCurrentStep where entry=?");
			q31.setLong(0, r.getWorkflowId());
			q31.executeUpdate();
			Query q32 = sw.getSession().createQuery("delete from HibernateHistoryStep where entry=?");
			q32.setLong(0, r.getWorkflowId());
			q32.executeUpdate();
			Query q3 = sw.getSession().createQuery("delete from HibernateWorkflowEntry where id=?");
			q3.setLong(0, r.getWorkflowId());
			q3.executeUpdate();
			sw.commit();
		} catch (Exception e) {
			// Every failure is rethrown as a runtime exception with the same message.
			throw new SystemException.JavaRuntimeException("Error submitting checkout request",e);
		} finally {
			if (sw != null) sw.close();
		}
	}
	
	/**
	 * Returns null for a null or empty UUID without querying, and also when no object is found.
	 */
	public BaseObjectTO findBaseObjectTOByUUID(ISession session, String uuid, boolean makeComplete, 
			boolean useServerSession, Map<String, String> params) {
		if (uuid == null || uuid.equals("")) {
			return null;
		}
		// When useServerSession is true, the lookup runs as the server session instead of the
		// caller's session.
		ISession s = useServerSession ? this.context.getServerSession() : session;
		IBaseObject o = GenericRepository.getInstance().findObjectByUUID(s, AdminOperationTO.ActionTO.View, null, uuid, makeComplete, params);
		if (o == null) {
			return null;
		} else {
			return o.toBaseObjectTO();
		}
	}
	
	/**
	 * Find BaseObject by UUID
	 * @param session
	 * @param uuid
	 * @param objectClass
	 * @param makeComplete
	 * @param useServerSession
	 * @param params
	 * @return
	 */
	private IBaseObject findBaseObjectByUUID(ISession session, String uuid, EnumConstant.ObjectClass objectClass,
											boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		ISession s = useServerSession ? this.context.getServerSession() : session;
		return GenericRepository.getInstance().findObjectByUUID(s, AdminOperationTO.ActionTO.View, objectClass, uuid, makeComplete, params);		
	}
	
	/**
	 * Find password safe by UUID
	 * @param session
	 * @param uuid
	 * @param makeComplete
	 * @param params
	 * @return
	 */
	public IPasswordSafe findPasswordSafeByUUID(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
		// Always loads the complete object, whatever makeComplete is set to.
		IQueryService qs = J2seServerContext.getInstance().getQueryService();
		IBaseObject o = qs.findObjectByUUID(session, uuid, params);
		o = qs.getCompleteObject(session, o, null, params);
		return (IPasswordSafe)o;		
	}
	
	/**
	 * Find password safe by id
	 * @param session
	 * @param id
	 * @param makeComplete
	 * @param params
	 * @return
	 */
	public IPasswordSafe findPasswordSafeById(ISession session, String id, boolean makeComplete, Map<String, String> params) {	
		GenericRepository gr= GenericRepository.getInstance();
		IBaseObject o =gr.findObjectByIdClass(session, null, id, EnumConstant.ObjectClass.PasswordSafe, makeComplete, params);
		return (IPasswordSafe)o;
	}
	
	/**
	 * List password safe
	 */
	public List<IPasswordSafe> listPasswordSafe(ISession session, Criterion criteria, Map<String, String> params) {
		List<IPasswordSafe> passwordSafeList = new ArrayList<IPasswordSafe>();
		GenericRepository gr =GenericRepository.getInstance();
		Collection<? extends IBaseObject> oo=gr.findObjectsByCriteria(session, AdminOperationTO.ActionTO.View, EnumConstant.ObjectClass.PasswordSafe, null, 
				criteria,EnumConstant.ObjectClass.PasswordSafe, false, params);
		if(oo!=null)	{
			for (IBaseObject o : oo) {
				passwordSafeList.add((IPasswordSafe)o);
			}
		}
		return passwordSafeList;
	}
	
	/**
	 * List all target resources
	 * @param session
	 * @param storeId
	 * @param criteria
	 * @param params
	 * @return
	 */
	public Collection<IPasswordTargetResource> listTargetResource(ISession session, String storeId, Criterion criteria, Map<String, String> params) {
		Collection<IPasswordTargetResource> targetResources = new ArrayList<IPasswordTargetResource>();
		
		IBaseObject[] oo= context.getQueryService().listObjects(session, EnumConstant.ObjectClass.PasswordTargetResource, null, params);
		if(oo!=null)	{
			for (IBaseObject uo : oo) {
				targetResources.add((IPasswordTargetResource)uo);
			}
		}
		return targetResources;		
	}
	
	/**
	 * Find target resource by id
	 * @param session
	 * @param id
	 * @param makeComplete 
	 * @return
	 */
	public IPasswordTargetResource findPasswordTargetResourceById(ISession session, 
			String id, boolean makeComplete, Map<String, String> params) {
		// Delegates with a null storeId.
		return this.findPasswordTargetResourceById(session, null, id, makeComplete, params);
	}
	
	/**
	 * Find target resource by storeId and id
	 * @param storeId
	 * @param id
	 * @return
	 */
	public IPasswordTargetResource findPasswordTargetResourceById(ISession session,
			String storeId, String id, boolean makeComplete, Map<String, String> params) {
		GenericRepository gr= GenericRepository.getInstance();
		IBaseObject o =gr.findObjectByIdClass(session, storeId, id, EnumConstant.ObjectClass.PasswordTargetResource, makeComplete, params);
		return (IPasswordTargetResource)o;
	}

	/**
	 * Find password target resource by UUID
	 * @param session
	 * @param uuid
	 * @param makeComplete
	 * @return
	 */
	public IPasswordTargetResource findPasswordTargetResourceByUUID(ISession session, String uuid, boolean makeComplete, 
			boolean useServerSession, Map<String, String> params) {
		// The object class is passed as null, so the result is cast to a target resource whatever
		// class the UUID belongs to.
		return (IPasswordTargetResource)this.findBaseObjectByUUID(session, uuid, null, makeComplete, useServerSession, params);
	}
	
	/**
	 * List dynamic credential tag
	 * @param session
	 * @param criteria
	 * @param params
	 * @return
	 */
	public List<IDynamicCredTag> listDynamicCredTag(ISession session, Criterion criteria, boolean complete, Map<String, String> params) {
		List<IDynamicCredTag> tags = new ArrayList<IDynamicCredTag>();
		IQueryService qs = J2seServerContext.getInstance().getQueryService();
		IBaseObject[] oo = qs.listObjects(session, EnumConstant.ObjectClass.DynamicCredTag, criteria, params);
		// When complete is true, each tag is reloaded in full one at a time, which means one extra
		// load per tag.
		for (IBaseObject o : oo) {
			if (complete) {
				o = qs.getCompleteObject(session, o, null, null);
			}
			tags.add((IDynamicCredTag)o);
		}
		return tags;		
	}

	/**
	 * Finds BaseObject's UUIDs by DynamicCredTag criteria.
	 * 
	 * @param session the server session
	 * @param objectClass the object class
	 * @param uuids the uuids
	 * @param params the params
	 * 
	 * @return the search result
	 */
	public List<String> findBaseObjectUUIDsByDynamicCredTagUUIDs(ISession session, EnumConstant.ObjectClass objectClass,
			String[] uuids, Map<String, String> params) {
		List<String> baseObjUUIDs = new ArrayList<String>();
		try {
			// A null or empty array returns an empty list without querying, because an empty
			// disjunction would not restrict the search.
			if (uuids == null || uuids.length == 0)
				return baseObjUUIDs;
			// The caller's params are not passed on. A fresh empty map is used instead.
			List<IBaseObject> bos = findBaseObjectsByDynamicCredTagUUIDS(session, objectClass, uuids, new HashMap<String, String>());
			for (IBaseObject targetRsc : bos) {
				baseObjUUIDs.add(targetRsc.getUUID());
			}
		}
		catch (Exception e) {
			logger.warn("Failed to base object uuids search criteria from DynamicCredTag", e);
		}		
		return baseObjUUIDs;
	}
	
	private List<IBaseObject> findBaseObjectsByTagHandlers(ISession session, EnumConstant.ObjectClass objectClass,
			List<IFilterByCredentialTagHandler> tagHandlers) {
		List<IBaseObject> targetRscs = new ArrayList<IBaseObject>();
        IQueryService qs = context.getQueryService();
        try {
            Disjunction criteria = Restrictions.disjunction();
            Map<String, String> params = new HashMap<String, String>();
            // Each tag's criterion is OR-ed together, so an object matching any one tag is
            // returned.
            for (IFilterByCredentialTagHandler tag : tagHandlers) {
            	criteria.add(tag.getCriterion());
            }
            IBaseObject[] targetRsc = qs.listObjects(session, objectClass, criteria, params);
            targetRscs.addAll(Arrays.asList(targetRsc));
            return targetRscs;
        } catch (Exception e) {
            logger.error("Failed to find target resource by tag handlers, tagHandlers="+tagHandlers, e);
            throw new UCMException.TargetResourceException("Failed to find target resource by tag handlers, tagHandlers="+tagHandlers, e);
        }
	}

	private List<IBaseObject> findBaseObjectsByDynamicCredTagUUIDS(ISession session, EnumConstant.ObjectClass objectClass,
			String[] uuids, Map<String, String> params) { 
		List<IBaseObject> result = new ArrayList<IBaseObject>();
        try {
            Disjunction criteria = Restrictions.disjunction();
            for (String uuid : uuids) {
            	criteria.add(Restrictions.eq("UUID", uuid));
            }
            List<IDynamicCredTag> tags = listDynamicCredTag(session, criteria, true, params);
            if (tags == null || tags.isEmpty())
            	return result;
            List<IFilterByCredentialTagHandler> filters = new ArrayList<IFilterByCredentialTagHandler>();
            for (IDynamicCredTag tag : tags) {
            	filters.add(tag.getHandler(context));
            }
            result = findBaseObjectsByTagHandlers(session, objectClass, filters);
            return result;
        } catch (Exception e) {
            logger.error("Failed to find target resource by DynamicCredTag uuids, uuids="+Arrays.toString(uuids), e);
            throw new UCMException.TargetResourceException("Failed to find target resource by DynamicCredTag uuids, uuids="+Arrays.toString(uuids), e);
        }		
	}
	
	public BaseObjectTO findUCMConfiguration(ISession session, boolean makeComplete, Map<String, String> params) {
    	// Validity is checked unless params carries a "paramSkipChecking" entry. Any non-null
    	// value for that entry skips the check.
    	if (params == null || (params != null && params.get("paramSkipChecking") == null)) {
    		session.ensureValidity();
    	}
        // The configuration is loaded with the server session, not the caller's, once the caller
        // has passed the validity check above.
        IConfiguration conf = ServerRepository.getInstance().findConfigurationById(context.getServerSession(), "UCMConfiguration", makeComplete, params);
        if (conf == null) {
            return null;
        } else {
            return conf.toBaseObjectTO();
        }	
	}

	public static UCMCredentialTO editCredential(Session hs, UCMCredentialTO credential) {
		UCMCredentialTO editable;
		if (credential.getUUID() == null || credential.getUUID().length() == 0) {
			editable = credential;
			// A credential without uuid is not persisted yet, so its version is left at the default.
			editable.setUUID(UUIDUtil.nextUUID(credential.getClass()));
		} else {
			// A UUID that is set but not found in the database is treated as a new credential and
			// persisted as given.
			editable = (UCMCredentialTO) hs.get(UCMCredentialTO.class, credential.getUUID());
			if (editable == null) {
				editable = credential;
			} else {
				// Optimistic locking: a stale copy whose version differs from the stored row is
				// rejected instead of overwriting newer changes.
				if (editable.getVersion() != credential.getVersion()) {
					throw new UCMException("Update Credential fails, version is different from database");
				}
				// The persistent instance is updated in place, so the later saveOrUpdate writes to
				// the row already attached to this session.
				editable.setFrom(credential);
			}
		}
		return editable;
	}
	
	public UCMCredentialTO saveCredential(Session hibernateSession, UCMCredentialTO credential) {
		UCMCredentialTO editable = UCMRepository.editCredential(hibernateSession, credential);
		hibernateSession.saveOrUpdate(editable);
		return editable;
	}
	
	/**
	 * True when at least one pending-approval relation of type 201 links uuid1 to a user or group
	 * in the list at the given approver level.
	 */
	public boolean validateSelectedNextApprover(Session hs, String uuid1, List<String> userGroupList,
			int approverLevel) {
		StringBuffer sb = new StringBuffer("from UCMRelationTO ");
		sb.append("where UUID1 = ? ");
		sb.append("and UUID2 in ");
		// The IN list is built into the query text rather than bound as a parameter. Its contents
		// come straight from userGroupList.
		sb.append(QueryHelper.buildInQuery(userGroupList));
		sb.append("and relation = ? and attr1Int = ? and attr2Int = ?");
		Query q = hs.createQuery(sb.toString());
		q.setParameter(0, uuid1);
		q.setParameter(1, UCMRelationTO.REL_NEXTAPPROVER);
		q.setParameter(2, IUCMConstant.WorkflowState.PENDING_APPROVAL.code());
		q.setParameter(3, approverLevel);
		List l = q.list();
		return l != null && l.size() > 0;
	}

	private List<UCMRelationTO> getSelectedNextApprover(Session hs, String uuid1,
			int appLvl) {
		StringBuffer sb = new StringBuffer("from UCMRelationTO ");
		sb.append("where UUID1 = ? ");
		sb.append("and relation = ? ");
		sb.append("and attr2Int=? ");
		Query q = hs.createQuery(sb.toString());
		q.setParameter(0, uuid1);
		q.setParameter(1, UCMRelationTO.REL_NEXTAPPROVER);
		q.setParameter(2, appLvl);
		return q.list();
	}


	public static List<UCMRelationTO> getRelationsByObj1(Session hs, String uuid1, int relation) {
		Query q = hs.createQuery("from UCMRelationTO where UUID1=? and relation=? order by createdTime desc");
		q.setParameter(0, uuid1);
		q.setParameter(1, relation);
		return q.list();
	}

	public static int deleteAllRelationsByObj1(Session hs, String uuid1) {
		Query delrel = hs.createQuery("delete from UCMRelationTO where UUID1=?");
		delrel.setParameter(0, uuid1);
		return delrel.executeUpdate();
	}
	
	public static int deleteRelationsByObj1(Session hs, String uuid1, int relation) {
		Query delrel = hs.createQuery("delete from UCMRelationTO where UUID1=? and relation=?");
		delrel.setParameter(0, uuid1);
		delrel.setParameter(1, relation);
		return delrel.executeUpdate();
	}
	
	public static UCMRelationTO editRelation(Session hs, UCMRelationTO rel) {
		UCMRelationTO editable = null;
		// UUID1 is required because it is part of the lookup key below.
		if (rel.getUUID1() == null || rel.getUUID1().length() == 0) {
			throw new SystemException.JavaRuntimeException("UUID1 is not set on relation "+rel.getRelation());
		}
		// A relation is identified by UUID1, relation code, UUID2 and sequence. The first match is
		// merged, and if none is found the given object itself is returned for insertion.
		Query q = hs.createQuery("from UCMRelationTO where UUID1=? and relation=? and UUID2=? and sequence=?");
		q.setString(0, rel.getUUID1());
		q.setInteger(1, rel.getRelation());
		q.setString(2, rel.getUUID2());
		q.setLong(3, rel.getSequence());
		List l = q.list();
		if (l.size() > 0) {
			editable = (UCMRelationTO) l.get(0);
		}
		if (editable == null) {
			editable = rel;
		} else {
			editable.setFrom(rel);
		}
		return editable;
	}	

	/**
	 * Method to decrypt the values of password attributes. The value object is updated with the clear password.
	 * 
	 * @param serverContext to get the crypto service
	 * @param attr
	 *            to update the value of
	 */
	private static void decryptValues(IServerContext serverContext, UCMAttributeTO attr) {
		// Only type 101 attributes with a non-blank stored value are decrypted. The attribute UUID
		// is passed along with the ciphertext, so a value only decrypts against the attribute it
		// was encrypted for.
		if (attr.getType() == 101 && !TypeUtil.stringEmpty(attr.getStringValue(), true)) {
			String clr = ((BaseServerContext)serverContext).getCryptoService().decryptValue(attr.getStringValue(), attr.getUUID(), null);
			attr.setPassword(new Password(clr));
		}
	}

	/**
	 * Method to encrypt the values of password attributes with the attribute encryption key. The value object is
	 * updated with encrypted value.
	 * 
	 * @param serverContext to get the crypto service
	 * @param attr
	 *            to update the value of
	 */
	private static void encryptValues(IServerContext serverContext, UCMAttributeTO attr) {
		// The clear password is encrypted into the string value only when a Password object is
		// present. Without one, the existing string value is kept as it is.
		if (attr.getType() == 101 && attr.getPassword() != null) {
			String crp = ((BaseServerContext)serverContext).getCryptoService().encryptValue(KeyInfo.Purpose.AttributeEncryption, attr.getPassword().getClearValue(), attr.getUUID(), null);
			attr.setStringValue(crp);
		}
	}
	
	public void deleteAttribute(UCMAttributeTO attribute) {
    	MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.deleteAttribute", attribute.getName());
    	HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(false, null, null);
    	try {
	  		Session session = wrapper.getSession();
	  		UCMAttributeTO editable = UCMRepository.editAttribute(session, attribute);
	  		session.delete(editable);
	  		logger.debug("Committing deletion");
	  		wrapper.commit();
    	} finally {
    		wrapper.close();
    	}		
    	ml.exit();
	}

	public void saveAttribute(UCMAttributeTO attribute) {
    	MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveAttribute", attribute.getName());
    	HibernatePersistenceProvider.SessionWrapper wrapper = getSessionWrapper(false, null, null);
    	try {
	  		Session session = wrapper.getSession();
    		UCMAttributeTO editable = UCMRepository.editAttribute(session, attribute);
    		session.saveOrUpdate(editable);
    		logger.debug("Committing saving");
    		wrapper.commit();
    	} finally {
    		wrapper.close();
    	}
    	ml.exit();
	}
	
	public static List<UCMAttributeTO> getAttributesByUUID(IServerContext serverContext, Session hs, String uuid) {
		Query q = hs.createQuery("from UCMAttributeTO where UUID=?");
		q.setParameter(0, uuid);
		List l = q.list();
		// Every loaded attribute is decrypted in place, so callers receive clear passwords on the
		// returned objects.
		for (int i=0; i<l.size(); i++) {
			decryptValues(serverContext, (UCMAttributeTO)l.get(i));
		}
		return l;
	}
	
	public static int deleteAttributesByUUID(Session hs, EnumConstant.ObjectClass oc, String uuid) {
		Query delrel = hs.createQuery("delete from UCMAttributeTO where objectClass=? and UUID=?");
		delrel.setString(0, oc.name());
		delrel.setString(1, uuid);
		return delrel.executeUpdate();
	}
	
	public List<UCMAttributeTO> findUCMAttributeByStringValue(Session hs, String value) {
		List<UCMAttributeTO> attrs = new ArrayList<UCMAttributeTO>();
		Query q = hs.createQuery("from UCMAttributeTO where stringValue=?");
		q.setParameter(0, value);
		attrs = q.list();
		return attrs;
	}
	
	public static UCMAttributeTO editAttribute(Session hs, UCMAttributeTO attr) {
		UCMAttributeTO editable = null;
		// UUID, objectClass and name form the lookup key together with sequence, so all three must
		// be non-blank.
		if (TypeUtil.stringEmpty(attr.getUUID(), true) || TypeUtil.stringEmpty(attr.getObjectClass(), true) || TypeUtil.stringEmpty(attr.getName(), true)) {
			throw new SystemException.JavaRuntimeException("UUID, objectClass, name must be set on attribute");
		}
		Query q = hs.createQuery("from UCMAttributeTO where objectClass=? and UUID=? and name=? and sequence=?");
		q.setString(0, attr.getObjectClass());
		q.setString(1, attr.getUUID());
		q.setString(2, attr.getName());
		q.setInteger(3, attr.getSequence());
		List l = q.list();
		if (l.size() > 0) {
			editable = (UCMAttributeTO) l.get(0);
		}
		if (editable == null) {
			editable = attr;
		} else {
			editable.setFrom(attr);
		}
		return editable;
	}	
	
	void saveAttributes(Session hibernateSession, LazyLoadedList<UCMAttributeTO> attributes) {
		if (attributes == null) {
			return;
		}
    	// Removed attributes are deleted before the current ones are saved, so an attribute that
    	// was removed and re-added under the same key ends up saved rather than deleted.
    	for(int i=0; i<attributes.removedSize(); i++) {
    		UCMAttributeTO r = attributes.getRemoved(i);
    		UCMAttributeTO editable = UCMRepository.editAttribute(hibernateSession, r);
    		hibernateSession.delete(editable);		
    	}
    	for(int i=0; i<attributes.size(); i++) {
    		UCMAttributeTO r = attributes.get(i);
    		// SkipAttribute. Don't save if the attribute can't be saved. Helps avoid DB errors. 
    		if (r.getType() == 1) {
    			if (r.getStringValue() == null || r.getStringValue().length() == 0) {
    				logger.warn("Attempt to save empty/null UCMAttr:"+r.toString());
    				continue;
    			} else if (r.getStringValue().length() > 256) {
    				logger.warn("Attempt to save UCMAttr longer than 256 chars:"+r.toString());
    				// Truncate to the maximum stored length.
    				r.setStringValue(r.getStringValue().substring(0, 256));
    			}
    		}
    		// Encryption runs on the instance that will be persisted, after any existing row has
    		// been merged into it, so the stored value is the ciphertext.
    		UCMAttributeTO editable = UCMRepository.editAttribute(hibernateSession, r);
    		encryptValues(context, editable);
    		hibernateSession.saveOrUpdate(editable);		
    	}
    	// The list is marked clean only after every delete and save has been queued, so it must
    	// not be reused if one of them throws.
    	attributes.markClean();
	}	

	public static UCMRequestTO editRequest(Session hs, UCMRequestTO request) {
		Query q = hs.createQuery("from UCMRequestTO where UUID=?");
		q.setParameter(0, request.getUUID());
		List l = q.list();
		UCMRequestTO editable;
		// No stored row means a new request. A missing UUID is generated, and an existing UUID is
		// kept as the new key.
		if (l.size() == 0) {
			editable = request;
			if (request.getUUID() == null || request.getUUID().length() == 0) {
				editable.setUUID(UUIDUtil.nextUUID(request.getClass()));
			}
		} else {
			// The row is loaded again through get to obtain the session-bound instance that
			// receives the changes.
			editable = (UCMRequestTO)hs.get(UCMRequestTO.class, request.getUUID());
			editable.setFrom(request);
		}
		return editable;
	}
	
	public void saveRelations(Session hs, LazyLoadedList<UCMRelationTO> relations) {
		if (relations == null) {
			return;
		}
    	for(int i=0; i<relations.removedSize(); i++) {
    		UCMRelationTO r = relations.getRemoved(i);
    		// Each removed relation is first resolved to its stored instance, because the delete
    		// needs the row attached to this session.
    		UCMRelationTO editable = UCMRepository.editRelation(hs, r);
    		hs.delete(editable);
    	}
    	for(int i=0; i<relations.size(); i++) {
    		UCMRelationTO r = relations.get(i);
    		UCMRelationTO editable = UCMRepository.editRelation(hs, r);
    		hs.saveOrUpdate(editable);
    	}
    	relations.markClean();
	}
	
	void deleteRelationByRelationAndCreator(ISession session, UCMRelationTO relation) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Query qr = sw.getSession().createQuery("delete from UCMRelationTO where relation=? and creatorUUID=?");
			qr.setInteger(0, relation.getRelation());
			qr.setString(1, session.getUserUUID());
			qr.executeUpdate();
			logger.debug("Delete relation="+relation.getRelation()+" and creatorUUID="+session.getUserUUID());
			sw.commit();
		}
		catch (Exception e) {
			logger.debug("Relation not found:"+relation.toString());
		}
		finally {
			if (sw != null)
			sw.close();
		}
	}

	void saveLatestRelationsByRelationAndCreator(ISession session, LazyLoadedList<UCMRelationTO> relations) {
		if (relations == null || relations.size() < 1)
			return;
		// The old relations are deleted in a separate committed transaction before the new ones
		// are inserted. If the insert fails, the old relations stay deleted. Only the first
		// element's relation code is used for the delete, so all entries are expected to share it.
		deleteRelationByRelationAndCreator(session, relations.get(0));
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Session hSession = sw.getSession();
			for(int i=0; i<relations.size(); i++) {
				UCMRelationTO r = relations.get(i);
				logger.debug("Insert relation: "+r.toString());
				hSession.saveOrUpdate(r);				
			}
			sw.commit();
		}
		finally {
			if (sw != null)
				sw.close();
		}		
	}
	
	List<UCMRelationTO> getLatestRelationsByRelationAndCreator(ISession session, UCMRequestTO request) {
		List<UCMRelationTO> lst = null;
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			String clientType = request.getCheckOutSsoProtocol();
			// A protocol other than TOAD or VNC leaves the code at -1. The query then runs with
			// relation -1. A null protocol throws before any session is opened.
			int relation = -1;
			if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.TOAD.name())) {
				relation = UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE;
			}
			else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.VNC.name())) {
				relation = UCMRelationTO.REL_REQ_WITH_VNC;
			}
			// The first argument is true here, while every write path in this class passes false.
			sw = getSessionWrapper(true, null, null);
			Session hSession = sw.getSession();
			Query q = hSession.createQuery("from UCMRelationTO where relation=? and creatorUUID=?");
			q.setParameter(0, relation);
			q.setParameter(1, session.getUserUUID());
			lst = q.list();
		}
		finally {
			if (sw != null)
				sw.close();
		}
		return lst;
	}
	
	void updateTagDescriptor(Session session, IUCMCredential credential,
			List<UCMCredentialTagDescriptor> newList) {
		Query query = session
				.createQuery("from UCMCredentialTagDescriptor c where c.credentialUUID = ?");
		query.setParameter(0, credential.getUUID());
		List<UCMCredentialTagDescriptor> oldList = query.list();
		// An empty or null new list means every stored descriptor for the credential is deleted.
		if (newList == null || newList.isEmpty()) {
			for (UCMCredentialTagDescriptor tag : oldList) {
				session.delete(tag);
			}
			return;
		}

		// Removal and addition are computed with removeAll, which relies on equals. Descriptors
		// that are equal in both lists are left untouched.
		List<UCMCredentialTagDescriptor> removedList = new ArrayList<UCMCredentialTagDescriptor>(
				oldList);
		removedList.removeAll(newList);
		for (UCMCredentialTagDescriptor removedTag : removedList) {
			session.delete(removedTag);
		}

		List<UCMCredentialTagDescriptor> addedList = new ArrayList<UCMCredentialTagDescriptor>(
				newList);
		addedList.removeAll(oldList);
		for (UCMCredentialTagDescriptor addedTag : addedList) {
			session.saveOrUpdate(addedTag);
		}
	}

	void updateCheckoutEntries(Session session, IUCMCredential credential,
			List<UCMCheckoutEntry> newEntries) {
    	MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateCheckoutEntries", "credId="+credential.getId(), "entriesSize="+((newEntries==null)?0:newEntries.size()));
		Query query = session
				.createQuery("from UCMCheckoutEntry e where e.credentialUUID = ?");
		query.setParameter(0, credential.getUUID());
		List<UCMCheckoutEntry> oldEntries = query.list();
		if (newEntries == null || newEntries.isEmpty()) {
			for (UCMCheckoutEntry entry : oldEntries) {
				session.delete(entry);
			}
	    	ml.exit();
			return;
		}

		// Same diff as for tag descriptors: removed and added entries are found through equals,
		// and unchanged entries are left as they are.
		List<UCMCheckoutEntry> removedList = new ArrayList<UCMCheckoutEntry>(
				oldEntries);
		removedList.removeAll(newEntries);
		for (UCMCheckoutEntry removedEntry : removedList) {
			session.delete(removedEntry);
		}

		List<UCMCheckoutEntry> addedList = new ArrayList<UCMCheckoutEntry>(
				newEntries);
		addedList.removeAll(oldEntries);
		for (UCMCheckoutEntry addedEntry : addedList) {
			session.saveOrUpdate(addedEntry);
		}
    	ml.exit();
	}
	
	public IUCMCredentialTag createCredentialTag(ISession session, String id,
			Map<String, String> params) {
		IUCMCredentialTag tag = (IUCMCredentialTag) J2seServerContext
				.getInstance().getUpdateService()
				.create(session, EnumConstant.ObjectClass.UCMCredentialTag, params);
		tag.setId(id);
		return tag;
	}

	public void saveCredentialTag(ISession session,
			IUCMCredentialTag tag, Map<String, String> params) {
		J2seServerContext.getInstance().getUpdateService()
				.save(session, tag, params);
	}

	public List<UCMCredentialTagDescriptor> getCredentialTagDescriptorByUUID(
			Session session, String uuid) {
		Query query = session
				.createQuery("from UCMCredentialTagDescriptor where credentialUUID = ?");
		query.setParameter(0, uuid);
		return query.list();
	}
	
	public IUCMCredentialTag findCredentialTagByUUID(ISession session,
			String uuid, boolean complete, Map<String, String> params) {
		IBaseObject o = J2seServerContext.getInstance().getQueryService()
				.findObjectByUUID(session, uuid, params);
		// With complete set, the object found by UUID is passed on for full loading. Otherwise the
		// object is returned as the query service found it.
		if (complete) {
			return (IUCMCredentialTag) J2seServerContext.getInstance()
					.getQueryService()
					.getCompleteObject(session, o, null, params);
		}
		return (IUCMCredentialTag) o;
	}

	public IUCMCredentialTag findCredentialTagById(ISession session,
			String id, boolean complete, Map<String, String> params) {
		IBaseObject o = J2seServerContext.getInstance().getQueryService()
				.findObjectByIdClass(session, id, EnumConstant.ObjectClass.UCMCredentialTag, params);
		if (complete) {
			return (IUCMCredentialTag) J2seServerContext.getInstance()
					.getQueryService()
					.getCompleteObject(session, o, null, params);
		}
		return (IUCMCredentialTag) o;
	}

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

    /**
     * Lists credentials matching every non-null filter, each loaded with its decrypted password,
     * checkout entries, attributes and tag descriptors. A null roles list turns off role checks;
     * an empty one is filled with every role, which changes the caller's list.
     */
    public Collection<UCMCredentialTO> listCredentials(ISession session, List<IUCMConstant.Role> roles, EnumConstant.ObjectClass credentialType, List<IPasswordSafe> safe,
            List<IPasswordTargetResource> targetResource, List<IUCMCredentialTag> tag, List<IUCMConstant.WorkflowState> credentialState,
            UCMSearchParams searchParams) {



        searchParams = (null == searchParams) ? new UCMSearchParams() : searchParams;
        EnumConstant.ObjectClass persistenceClass = (null == credentialType) ? EnumConstant.ObjectClass.UCMCredential : credentialType;
        boolean ADFTemplateOnly = searchParams.isAdfTemplateOnly();
        String assignedUserId = searchParams.getAssignedUser();
        boolean filterAssignedUser = (assignedUserId != null);
        String assignedRole = searchParams.getAssignedRole();
        boolean filterAssignedRole = (assignedRole != null);
        HibernatePersistenceProvider.SessionWrapper sw = null;

        try {
            List<Object> queryParams = new ArrayList<Object>();
            StringBuffer sb = new StringBuffer();
            // The HQL is built piece by piece and queryParams gets values in the same order as the
            // '?' marks. Any new clause must add its parameters at the point where it appends its
            // text.
            sb.append("from ").append(UCMObjectClassPersistenceMapping.getPersistenceClass(persistenceClass).getSimpleName()).append(" c");
            if (ADFTemplateOnly) {
                sb.append(", Attribute a");
            }
            if (filterAssignedUser) {
                sb.append(", UCMRelationTO rel");
            }
            // This flag is true once the " where" keyword has been written. Later clauses then
            // open with " and" instead of " where".
            boolean orClause = false;
            if (credentialType != null) {
                boolean orClauseInner = false;
                if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                sb.append((orClause) ? " c.class = ? " : " where (c.class = ? ");
                orClauseInner = true;
                orClause = true;
                queryParams.add(persistenceClass.name());
                if (orClauseInner) sb.append(")");
            }
            else {
                // With no type given, every mapped object class is ORed together. For mappings A
                // and B this builds " where (c.class = ?  or  c.class = ? )" with params [A, B].
                boolean orClauseInner = false;
                for (UCMObjectClassPersistenceMapping ocMapping : UCMObjectClassPersistenceMapping.values()) {
                    EnumConstant.ObjectClass oc = ocMapping.getObjectClass();
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.class = ? " : " where (c.class = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(oc.name());
                }
                if (orClauseInner) sb.append(")");
            }
            if (credentialState != null) {
                boolean orClauseInner = false;
                // The states are ORed inside a single parenthesised group. That group is ANDed
                // with the filters before it.
                for (IUCMConstant.WorkflowState state : credentialState) {
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.intWorkflowState = ? " : " where (c.intWorkflowState = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(state.code());
                }
                if (orClauseInner) sb.append(")");
            }
            if (searchParams.getObjectStatus() != null) {
                boolean orClauseInner = false;
                if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                sb.append((orClause) ? " c.status = ? " : " where (c.status = ? ");
                orClauseInner = true;
                orClause = true;
                queryParams.add(searchParams.getObjectStatus().name());
                if (orClauseInner) sb.append(")");
            }
            if (safe != null) {
                boolean orClauseInner = false;
                for (IPasswordSafe sf : safe) {
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.safeUUID = ? " : " where (c.safeUUID = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(sf.getUUID());
                }
                if (orClauseInner) sb.append(")");
            }
            if (targetResource != null) {
                boolean orClauseInner = false;
                for (IPasswordTargetResource target : targetResource) {
                    if (orClause) sb.append((orClauseInner) ? " or " : " and (");
                    sb.append((orClause) ? " c.targetResourceUUID = ? " : " where (c.targetResourceUUID = ? ");
                    orClauseInner = true;
                    orClause = true;
                    queryParams.add(target.getUUID());
                }
                if (orClauseInner) sb.append(")");
            }
            String targetRscStoreId = null;
            if (searchParams.getTargetResourceStoreId() != null) {
                targetRscStoreId = searchParams.getTargetResourceStoreId();
            }
            // An explicit target resource list takes priority over the store id. When both are
            // present, only the list filters.
            if (targetRscStoreId != null && (targetResource == null || targetResource.size() == 0)) {
                // Here orClause is only false when no class mapping exists, so this clause usually
                // joins with " and".
                if (orClause) sb.append(" and ");
                // A store id such as "S1" matches target UUIDs that start with "S1:". An empty
                // store id instead selects UUIDs that contain no colon at all.
                if (targetRscStoreId.length() > 0) {
                    sb.append("c.targetResourceUUID like ?");
                    queryParams.add(targetRscStoreId + ":%");
                }
                else {
                    sb.append("c.targetResourceUUID not like ?");
                    queryParams.add("%:%");
                }
            }
            // Credentials are matched through a subquery on tag descriptors. Tags are ORed
            // together, and each tag's listed values are ORed inside that tag's own group. A tag
            // with a null value list matches on tagId alone.
            if (tag != null && tag.size() > 0) {
                boolean orClauseInner = false;
                sb.append((orClause) ? " and ( c.UUID in(" : " where ( c.uuid in(");
                orClause = true;
                sb.append(" select t.credentialUUID from UCMCredentialTagDescriptor t");
                boolean first = true;
                for (IUCMCredentialTag t : tag) {
                    sb.append((orClauseInner) ? " or" : "");
                    sb.append((first) ? " where (t.tagId = ?" : " (t.tagId = ?");
                    orClauseInner = true;
                    first = false;
                    queryParams.add(t.getId());
                    if (t.getTypeValue() != null) {
                        sb.append(" and (");
                        boolean second = true;
                        for (String value : t.getTypeValue()) {
                            sb.append((second) ? " t.tagValue = ?" : " or t.tagValue = ?");
                            second = false;
                            queryParams.add(value);
                        }
                        sb.append(" )");
                    }
                    sb.append(")");
                }
                sb.append("))");
            }
            // The extra Attribute join keeps only credentials whose target resource has an
            // attribute named "_ADFTemplate".
            if (ADFTemplateOnly) {
                sb.append((orClause) ? " and a.UUID = c.targetResourceUUID " : " where a.UUID = c.targetResourceUUID ");
                orClause = true;
                sb.append(" and a.name = ?");
                queryParams.add("_ADFTemplate");
            }
            String id = searchParams.getCredentialId();
            if (id != null) {
                sb.append((orClause) ? " and " : " where ");
                // The id filter is a substring match. Searching for "adm" becomes the pattern
                // "%adm%".
                sb.append(" c.id like ? ");
                orClause = true;
                queryParams.add("%" + id + "%");
            }

            if (filterAssignedUser) {
                sb.append((orClause) ? " and " : " where ");
                // This joins through the role-assignment relation (relation 1) to the named user.
                // The role filter below applies only when a user filter is also given.
                sb.append(" rel.relation = ? and rel.UUID2 in (select u.UUID from User u where u.id = ?) and rel.UUID1 = c.UUID ");
                queryParams.add(UCMRelationTO.REL_ROLEASSG);
                queryParams.add(assignedUserId);
                orClause = true;
                if (filterAssignedRole) {
                    // valueOf throws IllegalArgumentException for a role name that is not a Role
                    // constant.
                    IUCMConstant.Role role = IUCMConstant.Role.valueOf(assignedRole);
                    sb.append(" and rel.attr1Char16 = ? ");
                    queryParams.add(role.name());
                }
            }
            String credentialUserId = searchParams.getCredentialUserId();
            if (credentialUserId != null) {
                sb.append((orClause) ? " and " : " where ");
                sb.append(" c.userId = ? ");
                orClause = true;
                queryParams.add(credentialUserId);
            }
            // Default sorting
            sb.append(" order by c.targetResourceUUID asc, c.id asc ");

            logger.trace("listCredential [" + sb.toString() + "], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sb.toString());
            // Positional parameters are bound by index from 0, in the order they were collected.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
            List<Object> result = query.list();
            UCMCredentialEncryptor encryptor = new UCMCredentialEncryptor();

            for (Object o1 : result) {
                UCMCredentialTO credential = null;
                // When Attribute or UCMRelationTO is joined, each row is an Object[] with the
                // credential first. Without a join, each row is the credential itself.
                if (o1 instanceof Object[]) {
                    Object[] o2 = (Object[]) o1;
                    credential = (UCMCredentialTO) o2[0];
                }
                else {
                    credential = (UCMCredentialTO) o1;
                }
                // The stored password is decrypted and set on the transfer object, so the returned
                // credentials carry clear text.
                String clearPwd = encryptor.getDecryptedPassword(new UCMCredential(credential));
                credential.setPassword(new Password(clearPwd));
                List<UCMCheckoutEntry> entries = listCheckoutEntries(sw.getSession(), credential, null, null);
                List<UCMCheckoutEntryTO> entriesTO = new ArrayList<UCMCheckoutEntryTO>();
                for (UCMCheckoutEntry entry : entries) {
                    entriesTO.add(entry.toCheckoutEntryTO());
                }
                credential.setCheckoutEntries(entriesTO);
                credential.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), credential.getUUID()));
                List<UCMCredentialTagDescriptor> desc = getCredentialTagDescriptorByUUID(sw.getSession(), credential.getUUID());
                if (desc != null) {
                    for (UCMCredentialTagDescriptor d : desc) {
                        credential.addCredentialTagDescriptor(d);
                    }
                }

                credentials.add(credential);
            }
            logger.debug("Returned credentials before role checking: " + credentials.size());
            for (UCMCredentialTO credential : credentials) {
                logger.debug(credential.toString());
            }
            //Filter credentials.
            List<UCMCredentialTO> allowedCredentials = new ArrayList<UCMCredentialTO>();
            if (roles != null) {
                if (roles.isEmpty()) {
                    roles.addAll(Arrays.asList(IUCMConstant.Role.values()));
                }
                // Role assignments are loaded before authorization so the authz callback can see
                // them. A credential is kept whenever some role is allowed for the session user.
                for (UCMCredentialTO credentialTO : credentials) {

                    IUCMCredential credentialObj = new UCMCredential(credentialTO);
                    Collection<UCMCredentialPrivilegeTO> privileges = getUCMPrivilegesTO(sw.getSession(), credentialObj);
                    credentialTO.getRoleAssignments().loadAll(privileges);
                    for (IUCMConstant.Role role : roles) {
                        UCMAuthzContext ucmAuthzCtx = new UCMAuthzContext(session, credentialObj, role,null);
                        AuthorizationResult authzResult = J2seServerContext.getInstance().getServerAuthzContext().onCredentialCheckUserHasRole(ucmAuthzCtx);
                        if (authzResult.isAllowed()) {
                            allowedCredentials.add(credentialTO);
                        }
                        logger.debug("AuthzResult {credential: " + credentialTO.getId() + ", user: " + session.getUserUUID() + ", role: " + role.name() + ", allowed: " + authzResult.isAllowed());
                    }
                }
            }
            else {
                logger.debug("Roles are null, access control is disabled");
                allowedCredentials.addAll(credentials);
            }
            logger.debug("Returned credentials after role checking: " + allowedCredentials.size());
            //Return result.
            return allowedCredentials;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Lists credentials of any of the given classes, joined with or. An empty collection applies
     * no filter and returns every UCMCredentialTO. Passwords are not decrypted here.
     */
    public Collection<UCMCredentialTO> listCredentialsByMultiClass(ISession session, Collection<EnumConstant.ObjectClass> credentialType) throws Exception {
    	HibernatePersistenceProvider.SessionWrapper sw = null;
    	try {
    	    List<Object> queryParams = new ArrayList<Object>();
    	    StringBuffer sb = new StringBuffer();
	    	sb.append("from UCMCredentialTO u");
	    	if (!credentialType.isEmpty()) {
	    		Iterator<EnumConstant.ObjectClass> iterator = credentialType.iterator();
	    		sb.append(" where u.class = ? ");
	    		queryParams.add(iterator.next().toString());
	    		while(iterator.hasNext()) {
	    			sb.append("or u.class = ? ");
	    			queryParams.add(iterator.next().toString());
	    		}
	    	}
	    	
	    	logger.trace("listCredential [" + sb.toString() + "], params=" + queryParams);
	    	sw = getSessionWrapper(true, null, null);
	    	Session hSession = sw.getSession();
	    	Query query = hSession.createQuery(sb.toString());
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
     * Fills the request with its attributes, its linked credentials and the workflow actions
     * available to the session. Any failure is rethrown as BaseRuntimeException.
     */
    public UCMRequestTO getCompleteRequest(ISession session, UCMRequestTO request, UCMSearchParams searchParams) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(true, null, null);
            request.getAttributes().addAll(getAttributesByUUID(context, sw.getSession(), request.getUUID()));
            if (searchParams == null) {
                searchParams = new UCMSearchParams();
            }
            // This overwrites any request UUID already in the caller's searchParams, and the
            // object is reused.
            searchParams.setRequestUUID(request.getUUID());
            request.getCredentials().loadAll((ArrayList) findCredentials(session, searchParams));

            UCMWorkflowContext ucmContext = new UCMWorkflowContext(session, sw, request, false);
            UCMRequestAvailableActionsPreparer workflowRequest = new UCMRequestAvailableActionsPreparer(request);
            workflowRequest.injectAvailableActions(session, ucmContext.getWorkflow(), ucmContext.getTransientMap());
            return request;
        } catch (Exception e) {
            throw new BaseRuntimeException(e.getMessage(), e);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * This sets the update-checkout flag on the passed searchParams, so the caller's object is
     * changed.
     */
    public Collection<ResultTO> updateCredentialCheckOutEntries(ISession session, IUCMCredential[] credentials, UCMSearchParams searchParams) {
        if (searchParams == null) {
            searchParams = new UCMSearchParams();
        }
        searchParams.setUpdateCheckoutEntry(true);
        return updateCredential(session, searchParams, credentials);
    }

    /**
     * Like the checkout variant, this sets the tag flag on the caller's searchParams.
     */
    public ResultTO updateCredentialTag(ISession session, IUCMCredential credential, UCMSearchParams searchParams) {
        if (searchParams == null) {
            searchParams = new UCMSearchParams();
        }
        searchParams.setUpdateCredentialTag(true);
        return updateCredential(session, credential, searchParams);
    }

    public Collection<ResultTO> updateCredential(ISession session, UCMSearchParams searchParams, IUCMCredential... credentials) {
        Collection<ResultTO> results = new ArrayList<ResultTO>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // All credentials are written in one session, with a single commit after the loop. If
            // any update throws, the commit is skipped.
            sw = getSessionWrapper(false, null, null);

            for (IUCMCredential credential : credentials) {
                ResultTO result = updateCredential(sw.getSession(), credential, searchParams);
                results.add(result);
            }
            sw.commit();
            return results;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    public ResultTO updateCredential(ISession session, IUCMCredential credential, UCMSearchParams searchParams) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);
            ResultTO result = updateCredential(sw.getSession(), credential, searchParams);
            sw.commit();
            return result;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }
    
    public Collection<ResultTO> updateCredential(ISession session, UCMSearchParams searchParams, UCMCredentialTO... credentials) {

        Collection<ResultTO> results = new ArrayList<ResultTO>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);

            for (UCMCredentialTO credential : credentials) {
                ResultTO result = updateCredential(sw.getSession(), new UCMCredential(credential), searchParams);
                results.add(result);
            }
            sw.commit();
            return results;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Works inside the caller's Hibernate session and never commits. The password is encrypted
     * first so the credential is saved with encrypted data. Role, tag and checkout updates run
     * only when their searchParams flag is set. Attributes are always saved.
     */
    public ResultTO updateCredential(Session session, IUCMCredential credential, UCMSearchParams searchParams) {

        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateCredential", credential.toString());
        searchParams = (null == searchParams) ? new UCMSearchParams() : searchParams;
        Result result = new Result();

        new UCMCredentialEncryptor().encrypt(credential);

        saveCredential(session, credential.toCredentialTO());

        boolean isUpdateRoleAssignment = searchParams.isUpdateRoleAssignment();
        if (isUpdateRoleAssignment) {
            logger.debug("Update role assignment: " + isUpdateRoleAssignment);
            UCMCredentialTO credTO = credential.toCredentialTO();

            LazyLoadedList<UCMCredentialPrivilegeTO> roleTO = credTO.getRoleAssignments();
            LazyLoadedList<UCMRelationTO> relation = new LazyLoadedList<UCMRelationTO>();
            for (int nI = 0; nI < roleTO.addedSize(); nI++) {
                // Relations built from the added and removed privileges use sequence 0.
                UCMRelationTO rel = new UCMCredentialPrivilege(roleTO.getAdded(nI), 0L).toUCMRelationTO();
                relation.add(rel);

            }
            for (int nI = 0; nI < roleTO.removedSize(); nI++) {
                UCMRelationTO rel = new UCMCredentialPrivilege(roleTO.getRemoved(nI), 0L).toUCMRelationTO();
                // The relation is loaded before it is removed, so the list holds it as an existing
                // entry and records the removal.
                relation.load(rel);
                relation.remove(rel);
            }

            saveRelations(session, relation);
        }
        boolean isCredentialTagUpdated = searchParams.isUpdateCredentialTag();
        logger.debug("Update credential tag: " + isCredentialTagUpdated);
        if (isCredentialTagUpdated) {
            updateTagDescriptor(session,credential,credential.getCredentialTagDefinition());
        }

        boolean isChekoutEntryUpdated = searchParams.isUpdateCheckoutEntry();
        logger.debug("Update chkout entries: " + isChekoutEntryUpdated);
        if (isChekoutEntryUpdated) {
            updateCheckoutEntries(session, credential, credential.getCheckoutEntries());
        }

        LazyLoadedList<UCMAttributeTO> attributes = credential.getAttributes();
        saveAttributes(session, attributes);

        // Returns null when the result cannot be converted. The data changes made above stay in
        // the session.
        try {
            return result.toResultTO();
        } catch (AuthenticationException e) {
            logger.error("Failed to convert credential update result to ResultTO, reason: " + e.getMessage(), e);
            return null;
        } finally {
            ml.exit();
        }
    }

    /**
     * Returns null when no relation list comes back. Assignments whose principal UUID no longer
     * resolves to an object are left out.
     */
    private Collection<UCMCredentialPrivilegeTO> getUCMPrivilegesTO(Session hibernateSession, IUCMCredential credential) {
        List<UCMRelationTO> relations = getRelationsByObj1(hibernateSession, credential.getUUID(), UCMRelationTO.REL_ROLEASSG); //relation 1 = role assignment
        if (relations == null) {
            return null;
        }
        Collection<UCMCredentialPrivilegeTO> privileges = new ArrayList<UCMCredentialPrivilegeTO>();
        for (UCMRelationTO relation : relations) {

            UCMRelationTO.RoleAssgFacade roleFacade = relation.asRoleAssg;
            if(isObjectExist(roleFacade.getPrincipalUUID())){
	            UCMCredentialPrivilegeTO privTO = new UCMCredentialPrivilegeTO(roleFacade.getCredentialUUID(),roleFacade.getPrincipalUUID(),roleFacade.getPrincipalObjectClass(),
	                    roleFacade.getRole(),roleFacade.getApprovalLevel(),relation.getSequence());
	            privileges.add(privTO);
            }
        }
        return privileges;
    }
    
    /**
     * Looks up the object through the server session, not the caller's Hibernate session.
     */
    private boolean isObjectExist(String uuid){
    	IBaseObject object = context.getQueryService().findObjectByUUID(context.getServerSession(), uuid, null);
    	if (object !=null)
    		return true;
    	return false;
    }


    /**
     * Deletes a launcher, safe, target resource or credential tag, but only when nothing still
     * refers to it. Any other object class is rejected with UCMException. A null searchParams is
     * replaced with a fresh one, and the caller's instance is changed by the class-specific setter
     * below.
     */
    public void deleteBaseObject(ISession session, IBaseObject baseObject, boolean useServerSession, UCMSearchParams searchParams) {
        if (searchParams == null) {
            searchParams = new UCMSearchParams();
        }
        // When useServerSession is set, the caller's session is ignored for both the usage lookup
        // and the delete.
        if (useServerSession)
            session = com.galtenex.am.core.auth.Session.SERVER_SESSION;
        String oUUID = baseObject.getUUID();
        EnumConstant.ObjectClass objectClass = baseObject.getObjectClass();
        // Launcher usage is checked against resources, not credentials. The check is a substring
        // match of the UUID inside attr_Launcher, so one resource can list several launchers. The
        // lookup always runs with the server session, whatever session was passed in.
        if (objectClass == EnumConstant.ObjectClass.UCMLauncher) {
            Criterion criteria = Restrictions.like("attr_Launcher", baseObject.getUUID(), LikeExpression.MatchMode.anywhere);
            IBaseObject rscUsed[] = context.getQueryService().listObjects(context.getServerSession(), EnumConstant.ObjectClass.UCMResource, criteria, null);
            int launcherUsedByResource = rscUsed.length;
            if (launcherUsedByResource > 0) {
                UCMException objUsedExc = new UCMException("Object '" + baseObject.getId() + "' is used by " + launcherUsedByResource + " resource(s)");
                objUsedExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
                objUsedExc.setMessageArgs(Arrays.asList(new String[] { String.valueOf(objectClass),
                    baseObject.getId(), String.valueOf(launcherUsedByResource) }));
                throw objUsedExc;
            }
            GenericRepository.getInstance().delete(session, AdminOperationTO.ActionTO.Delete, objectClass, baseObject);
            return;
        } else {
            // Only one filter is set per class, so the credential search below counts credentials
            // that use this particular object.
            if (objectClass == EnumConstant.ObjectClass.PasswordSafe) {
                searchParams.setSafeUUID(oUUID);
            } else if (objectClass == EnumConstant.ObjectClass.PasswordTargetResource) {
                searchParams.setTargetResourceUUIDs(new String[] { oUUID });
            } else if (objectClass == EnumConstant.ObjectClass.UCMCredentialTag) {
                searchParams.setTags(new String[] { oUUID });
            } else {
                throw new UCMException("Please use UpdateService to delete this object class: " + objectClass);
            }
        }
        
        // Delete only when the credential search is empty. Otherwise the exception carries the
        // class, id and count as message arguments for the localized label.
        List<UCMCredentialTO> credsUsed = findCredentials(session, searchParams);
        if (credsUsed.isEmpty()) {
            // now we found out this object is not used by any credential, let do this.
            GenericRepository.getInstance().delete(session, AdminOperationTO.ActionTO.Delete, objectClass, baseObject);
        } else {
            // if the object is used by credential(s), we raise exception.
            UCMException objUsedExc = new UCMException("Object '" + baseObject.getId() + "' is used by " + credsUsed.size() + " credential(s)");
            objUsedExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
            objUsedExc.setMessageArgs(Arrays.asList(new String[] { String.valueOf(objectClass), baseObject.getId(), String.valueOf(credsUsed.size()) }));
            throw objUsedExc;
        }
    }
    
    /**
     * Update Last Login Verification History to DB
     */
    public Result updateLastLoginVerificationHistory(ISession session, IUCMCredential credential,  IUCMConstant.Result result,
                                String message) {
        // The in-memory credential is updated first, because the values written below are read
        // back from it.
        credential.setLastLoginVerificationHistory(result, message);
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            String sqlUpdate = "update versioned UCMCredentialTO c set c.lastTestLoginMsg = :newMessage" +
                    ", c.lastTestLoginTime = :newTime, c.lastTestLoginResult = :newResult where c.UUID = :UUID";
            logger.trace("updateLastLoginVerificationHistory: " + sqlUpdate);
            TimeZone tz = TimeZone.getDefault();
            // Shifts local time to GMT using the zone's offset at that time, daylight saving
            // included. For example, with an offset of +8h, a local time of 10:00 is stored as
            // 02:00.
            Date gmtDate = new Date(credential.getLastTestLoginTime().getTime() - tz.getOffset(credential.getLastTestLoginTime().getTime()));     
            // This wrapper is used for writing, so the update has no effect until commit() is
            // called. Close always runs, even when the update throws.
            sw = getSessionWrapper(false, null, null);
            sw.getSession().createQuery(sqlUpdate)
                .setString("newMessage", credential.getLastTestLoginMsg())
                .setTimestamp("newTime", gmtDate)
                .setInteger("newResult", credential.getLastTestLoginResult())
                .setString("UUID", credential.getUUID())
                .executeUpdate();
            
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return new Result();
    }
    
    
    /**
     * Returns null, not an empty collection, when no relation rows match, so callers must check
     * for null. Requests that cannot be loaded are skipped silently.
     */
    public Collection<UCMRequestTO> findRequestByCredentialUUID(ISession session, String uuid){
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(true, null, null);
            org.hibernate.Session hSession = sw.getSession();
            
            Query query = hSession.createQuery("select r.UUID1 from UCMRelationTO r " +
                    "where r.UUID2 = ? and r.relation = ?");
            query.setParameter(0, uuid);
            query.setParameter(1, Integer.valueOf(UCMRelationTO.REL_REQCRED));
            
            List<String> list = query.list();
            if(list.isEmpty()) {
                return null;
            }
            else {
                Collection<UCMRequestTO> requests = new ArrayList<>();
                for(String req_uuid: list) {
                    UCMRequestSearchCriteria criteria = new UCMRequestSearchCriteria(req_uuid);
                    criteria.includeCredentials();
                    criteria.includeWorkflow();
                    UCMRequestTO request = findUCMRequestBySearchCriteria(session, criteria);
                    if(request != null) {
                        requests.add(request);
                    }
                }
                return requests;
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Thin pass-through to GenericRepository. With useServerSession, the caller's session is
     * replaced by the server session.
     */
    public Collection<? extends IBaseObject> findBaseObjectsByCriteria(ISession session, String storeId, Criterion criteria,
                                EnumConstant.ObjectClass objectClass, boolean makeComplete, boolean useServerSession,
                                Map<String, String> params) {
        if (useServerSession)
            session = com.galtenex.am.core.auth.Session.SERVER_SESSION;
        return GenericRepository.getInstance().findObjectsByCriteria(session, storeId, criteria, objectClass, makeComplete,
            true, params);
    }
    
    /**
     * Get the activated credentials by target resource uuid & credential type list, sorted by id.
     * @throws Exception
     */
    public Collection<UCMCredentialTO> listCredentialsByTypeAndTargetResource(ISession session,
            Collection<EnumConstant.ObjectClass> credentialTypes, Collection<String> targetResourceUUIDs) throws Exception {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<Object> queryParams = new ArrayList<Object>();
            StringBuffer sbQuery = new StringBuffer();
            StringBuffer sbFilter = new StringBuffer();

            sbQuery.append("from UCMCredentialTO u");

            // Each type adds "u.class = ? or ". Deleting the last 3 characters removes "or " and
            // keeps one space. For example, two types give "(u.class = ? or u.class = ? )".
            if (credentialTypes != null && credentialTypes.size() > 0) {
                sbFilter.append("(");
                for (EnumConstant.ObjectClass credentialType : credentialTypes) {
                    sbFilter.append("u.class = ? or ");
                    queryParams.add(credentialType.toString());
                }
                sbFilter.delete(sbFilter.length() - 3, sbFilter.length());
                sbFilter.append(")");
            }
            if (sbFilter.length() > 0) {
                sbFilter.append(" and ");
            }
            // The status clause is always added, so the where part is never empty and only
            // Activated credentials are returned.
            sbFilter.append("(");
            sbFilter.append("u.status = ? ");
            queryParams.add(EnumConstant.ObjectStatus.Activated.name());
            sbFilter.append(")");

            if (targetResourceUUIDs != null && targetResourceUUIDs.size() > 0) {
                if (sbFilter.length() > 0) {
                    sbFilter.append(" and ");
                }
                sbFilter.append("(");
                // Same trim as above, applied to the target resource UUID alternatives.
                for (String targetResource : targetResourceUUIDs) {
                    sbFilter.append("u.targetResourceUUID = ? or ");
                    queryParams.add(targetResource);
                }
                sbFilter.delete(sbFilter.length() - 3, sbFilter.length());
                sbFilter.append(")");
            }

            if (sbFilter.length() > 0) {
                sbQuery.append(" where ");
                sbQuery.append(sbFilter.toString());
            }

            logger.trace("listCredential [" + sbQuery.toString() + "], params=" + queryParams);
            sw = getSessionWrapper(true, null, null);
            org.hibernate.Session hSession = sw.getSession();

            Query query = hSession.createQuery(sbQuery.toString());
            // Positional parameters are bound in the same order the placeholders were appended:
            // types, then status, then target resources.
            for (int i = 0; i < queryParams.size(); i++) {
                query.setParameter(i, queryParams.get(i));
            }
            List<UCMCredentialTO> res = query.list();
            // Sorted in memory by id rather than in HQL. A credential with a null id would make
            // compareTo throw.
            Collections.sort(res, new Comparator<UCMCredentialTO>() {

                @Override
                public int compare(UCMCredentialTO o1, UCMCredentialTO o2) {
                    return o1.getId().compareTo(o2.getId());
                }
            });
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }
    
    /**
     * find all privileges by condition
     * 
     * @param targetResUUID can be omitted : use null
     * @param ucmCredentialId can be omitted : use null
     * @throws SystemException.DatabaseException.SQLException
     */
    public Collection<IPrincipal> findPrincipalsHavingCredPrivilege(ISession session, String targetResUUID, String ucmCredentialId)
                    throws SystemException.DatabaseException.SQLException {
        Collection<IPrincipal> result = new ArrayList<IPrincipal>();
        ArrayList<String> qparam = new ArrayList<String>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        
        StringBuffer sql = new StringBuffer("from UCMRelationTO re");
        // Only relations of type 1 are read. The UUID1 value of each row is a credential UUID
        // selected by the optional filters. With both filters null, every credential's relations
        // match.
        sql.append(" where re.relation=1 and re.UUID1 in");
        sql.append(" (select UUID from UCMCredentialTO");
        if (targetResUUID != null) {
            sql.append(" where targetResourceUUID=?");
            qparam.add(targetResUUID);
        }
        if (ucmCredentialId != null) {
            // The id filter starts the where clause only when no target resource filter came
            // before it.
            sql.append(qparam.size() == 0 ? " where " : " and ");
            sql.append("id=?");
            qparam.add(ucmCredentialId);
        }
        sql.append(" group by UUID, targetResourceUUID");
        sql.append(") order by re.UUID1");

        logger.trace("sql : " + sql.toString());

        try {
            sw = getSessionWrapper(true, null, null);
            Query q = sw.getSession().createQuery(sql.toString());
            for (int i = 0; i < qparam.size(); i++) {
                q.setParameter(i, qparam.get(i));
            }
            Collection<UCMRelationTO> list = q.list();
            for (UCMRelationTO o : list) {
                // Each principal gets the credential UUID as its parent. Results follow UUID1
                // order, so principals of the same credential are adjacent.
                IPrincipal principal = UserRepository.getPrincipalByShortLiveCache(o.getUUID2());
                principal.setParentUUID(o.getUUID1());
                result.add(principal);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return result;
    }
    
    /**
     * Get the list of credential privileges with input userId.
     * 
     * @param role : "All" searches all roles.
     * @param userType : the localized user or group label
     * @throws Exception
     */
    public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivilegeByUserId(ISession session, String userStore, List<String> ids,
                            String role, String userType, String locale) throws Exception {
        
        // Direct relation rows are collected first. For user searches, privileges inherited
        // through groups are then added by AddAditionalPrivilegeByGroup.
        QueryService queryService = new QueryService();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<UCMRelationTO> list = null;
        String userUUID = null;
        UserStore store = RealmRepository.getInstance().getCompleteUserStore(userStore);
        UserRepository user = new UserRepository(store);
        Collection<UCMCredentialPrivilegeTO> result = new ArrayList<UCMCredentialPrivilegeTO>();
        ArrayList<Serializable> qparms = new ArrayList<Serializable>();
        StringBuffer sql = new StringBuffer("from UCMRelationTO where relation = 1");
        sql.append(" and objectClass2 = (:userType)");
        // The uuids clause is present only when ids is non-empty. The parameter list is bound
        // under the same condition further down, so the two checks must stay in step.
        if (ids.size()>0)
            sql.append(" and UUID2 in (:uuids)");
        if(!role.equals("All")){
            sql.append(" and attr1Char16 = :role");
        }
        
        Criterion crit = null;
        // Several ids are matched exactly with OR. A single id is parsed for wildcards and matched
        // with like. An empty single id, or no ids at all, gives an empty conjunction that matches
        // every principal.
        if(ids.size() > 1) {
            Disjunction criteria = Restrictions.disjunction();
            for(String id: ids) {
                criteria.add(Restrictions.eq("id", id));
            }
            crit = criteria;
        }
        else if(ids.size() == 1){
            Conjunction criteria = Restrictions.conjunction();
            if(ids.get(0).length()>0){
                ReportUtil.WildCardSearchField wf = ReportUtil.WildCardSearchField.parse(ids.get(0));
                criteria.add(Restrictions.like("id", wf.getKeyword(), wf.getMatchMode()));
            }
            crit = criteria;
        }
        else {
            crit = Restrictions.conjunction();
        }        
        
        // userType is compared with localized labels, so it must be passed in the same locale as
        // the locale argument.
        String opt_user = ServerLabelManager.getProperty(locale, "Lbl_User");
        String opt_group = ServerLabelManager.getProperty(locale, "Lbl_Group");
        if (ids.size() > 0) {
            // A userType matching neither label leaves qparms empty, and binding an empty list to
            // "uuids" may fail in the query.
            if (userType.equals(opt_user)) {
                List<User> users = queryService.find_UsersByCriteria(
                                context.getServerSession().regenerateSessionToken(), userStore, crit, null);
                for (User u : users) {
                    qparms.add(u.getUUID());
                }
            } else if (userType.equals(opt_group)) {
                List<Group> groups = queryService.find_GroupsByCriteria(
                                context.getServerSession().regenerateSessionToken(), userStore, crit, null);
                for (Group g : groups) {
                    qparms.add(g.getUUID());
                }
            }
        }       

        //----------------------- Query Base on User/Group----------------------   
        logger.debug(sql.toString() + " Param : " + qparms);
        List<String> restrictedUUIDS = new ArrayList<String>(); 
        try {                       
            sw = getSessionWrapper(true, null, null);
            Query q = sw.getSession().createQuery(sql.toString());
            // Any label other than the user label is queried as "Group".
            q.setParameter("userType", userType.equals(opt_user)?"User":"Group");
            if (ids.size() > 0){
                q.setParameterList("uuids", qparms);
            }
            if(!role.equals("All")){
                q.setParameter("role", role);
            }
            list = q.list();
            for(Iterator<UCMRelationTO>iterator = list.iterator(); iterator.hasNext(); ){
                UCMRelationTO relation = iterator.next();
                if (relation != null) {
                    String UUID2 = null;
                    String OBJECT_CLASS2 = null;
                    if (relation.getObjectClass2().equals("Group") && userType.equals(opt_user)){
                        UUID2 = userUUID;
                        OBJECT_CLASS2 = userType;
                    }
                    else{
                        UUID2 = relation.getUUID2();
                        OBJECT_CLASS2 = relation.getObjectClass2();
                    }
                    
                    UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(relation.getUUID1(), UUID2, EnumConstant.ObjectClass.valueOf(OBJECT_CLASS2),
                                                                                       IUCMConstant.Role.valueOf(relation.getAttr1Char16()),
                                                                                        relation.getAttr1Int(), relation.getSequence());
                    
                    result.add(cr);
                    // The raw UUID2 is recorded even when a group row was relabelled above. The
                    // group expansion uses this list to avoid repeating privileges.
                    restrictedUUIDS.add(relation.getUUID2()); // add to list because we need to query restricted users/groups
                }
            }      
            
            // query required all privilege.
            // querying based on group. Therefore we need to add each user from the group into result.
            AddAditionalPrivilegeByGroup(session, userStore, ids, role, userType, result, opt_group, restrictedUUIDS);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return result;
    }

    /**
	 * @param restrictedUUIDS , the list of user UUIDs who has restricted permission. it could be from group or from user directly.
     */
    private void AddAditionalPrivilegeByGroup(ISession session, String userStore, List<String> ids,
                    String role, String userType, Collection<UCMCredentialPrivilegeTO> result, String opt_group, List<String> restrictedUUIDS) {
        // Expansion applies only to user searches. A group search already has its rows from the
        // direct query.
        if (!userType.equals(opt_group)){
        List<Object> groups = new ArrayList<Object>();
        QueryService queryService = new QueryService();
        IQueryService serv = context.getQueryService();
        
        // ---------------- Query by group
        StringBuilder queryStringGroup = new StringBuilder("select UUID1, UUID2, attr1Char16, attr1Int from UCMRelationTO where objectClass1=? and objectClass2=? and relation = 1");
        // objectClass1 and objectClass2 limit the rows to credential-to-group privileges. The role
        // filter matches the one used in the direct query.
        List queryParGroup = new ArrayList();            
        queryParGroup.add(EnumConstant.ObjectClass.UCMCredential.name());
        queryParGroup.add(EnumConstant.ObjectClass.Group.name());
        if(!role.equals("All")){
            queryStringGroup.append(" and attr1Char16=?");
            queryParGroup.add(role);
        }
        
        groups = serv.findByQuery(session, queryStringGroup.toString(), queryParGroup, null);
        if (groups == null)
        	return;

        // build matrix
        Map<String, String> userCredPair = new HashMap<String, String>(); 
        // Keyed by principal, so a principal with several direct privileges keeps only the last
        // credential UUID seen.
        for (UCMCredentialPrivilegeTO to : result) {
        	userCredPair.put(to.getPrincipalUUID(), to.getUCMCredentialUUID());
        }
        
        // ------ Query data with group
        for (Object tbl : groups){
            if (tbl instanceof Object[]){

                // Column order follows the select: 0 = credential UUID, 1 = group UUID, 2 = role,
                // 3 = approval level.
                Object arrObj[] = (Object[]) tbl;                
                
                // Get userStore
                String storeId = IUserStore.DOMAIN_STORE_ID;
                // A group UUID containing ":" selects its store from the part before the colon.
                // Otherwise the domain store is used.
                String uuid = arrObj[1].toString();
                if(uuid.contains(":")){ 
                    storeId = uuid.substring(0, uuid.lastIndexOf(":")-1);                
                }
                Group userGroup = queryService.find_GroupByUUID(context.getServerSession().regenerateSessionToken(), storeId, uuid);
                if(userGroup != null){
                    List<User> usersGrp = queryService.list_UsersByGroup(session.regenerateSessionToken(), userGroup, null);
                    if(usersGrp != null){
                        String ucmCredentialUUID = arrObj[0].toString();
                        int approvalLevel = Integer.valueOf(arrObj[3].toString());
                        // Role.valueOf throws on a role string that is not in the enum, which
                        // stops the whole expansion.
                        IUCMConstant.Role rl = IUCMConstant.Role.valueOf(arrObj[2].toString());                            
                        for (User us : usersGrp){    
                            if(us != null && ids != null && ids.size() > 0){                                
                                String wCharId = ids.get(0);
                                wCharId.replace("*", "");
                                // A member is added only if the member is in the requested store,
                                // and either the single id is empty (meaning all users) or the
                                // member's id is listed exactly. In this branch wildcard patterns
                                // are not applied to the id.
                                if(us.getUserStore().getId().equals(userStore) && ((ids.size() == 1 && ids.get(0).length() <= 0) || ids.contains(us.getId()))){
                                    // Group-derived entries use sequence 0.
                                    UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(ucmCredentialUUID, us.getUUID(), us.getObjectClass(), rl, approvalLevel, 0);
                                    result.add(cr);
                                }                           
                         
                            }
                            else if(us != null && us.getUserStore().getId().equals(userStore)){
                            	// to prevent the duplicate permission record, return the permission which is not defined under user level.
                            	if (ucmCredentialUUID != null && ( !restrictedUUIDS.contains(us.getUUID()) || !ucmCredentialUUID.equals(userCredPair.get(us.getUUID()))) ) {
                            		UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(ucmCredentialUUID, us.getUUID(), us.getObjectClass(), rl, approvalLevel, 0);
                                    result.add(cr);
                            	}                            		
                            }                            
                        }
                    } 
                }
            }
        }        
        }
    }
    
    /**
     * Get UCM Credential Privilege by userid
     * @param id the user id, or a group id when no such user exists
     * @throws Exception
     */
    public Collection<UCMCredentialPrivilegeTO> findUCMCredentialPrivByUserStoreAndUserId(ISession session, String userStore, String id, IUCMConstant.Role role) throws Exception {
        
        HibernatePersistenceProvider.SessionWrapper sw = null;
        List<UCMRelationTO> list = null;
        String userUUID = null;
        String userType = null;
        UserStore store = RealmRepository.getInstance().getCompleteUserStore(userStore);
        UserRepository user = new UserRepository(store);
        Collection<UCMCredentialPrivilegeTO> result = new ArrayList<UCMCredentialPrivilegeTO>();
        ArrayList<Serializable> qparms = new ArrayList<Serializable>();
        StringBuffer sql = new StringBuffer("from UCMRelationTO where relation = 1 and UUID2 in (:uuids)");
        sql.append(" and attr1Char16 = :role");
        IUser userx = user.findUserById(session, id);
        // For a user, the user's group UUIDs go into the uuids list, so privileges granted to
        // those groups are returned as well.
        if(userx != null){
            sql.append(" and UUID2 in (:uuids)");
            userUUID = userx.getUUID();
            Collection<IGroup> groups = userx.getGroups();
            if(!groups.isEmpty()){
                for(IGroup group: groups){
                    qparms.add(group.getUUID());
                }
            }
            userType = EnumConstant.ObjectClass.User.name();
        }
        else{
            IGroup group = user.findGroupById(session, id);
            if(group != null){
                userUUID = group.getUUID();
            }
            userType = EnumConstant.ObjectClass.Group.name();
        }        

        // The principal's own UUID is always added last. It stays null when the id matches neither
        // a user nor a group.
        qparms.add(userUUID);
        logger.trace(sql.toString() + " Param : " + qparms);                
        try {                       
            sw = getSessionWrapper(true, null, null);
            Query q = sw.getSession().createQuery(sql.toString());
            q.setParameterList("uuids", qparms);
            q.setParameter("role", role.name());
            list = q.list();
            for(Iterator<UCMRelationTO>iterator = list.iterator(); iterator.hasNext(); ){
                UCMRelationTO relation = iterator.next();           
                String UUID2 = null;
                String OBJECT_CLASS2 = null;
                // For a user lookup, rows granted through a group are reported under the user's
                // UUID and object class rather than the group's.
                if (EnumConstant.ObjectClass.valueOf(relation.getObjectClass2()) == EnumConstant.ObjectClass.Group && EnumConstant.ObjectClass.valueOf(userType) == EnumConstant.ObjectClass.User){
                    UUID2 = userUUID;
                    OBJECT_CLASS2 = userType;
                }
                else{
                    UUID2 = relation.getUUID2();
                    OBJECT_CLASS2 = relation.getObjectClass2();
                }
                
                UCMCredentialPrivilegeTO cr = new UCMCredentialPrivilegeTO(relation.getUUID1(), UUID2, EnumConstant.ObjectClass.valueOf(OBJECT_CLASS2),
                                                                                   IUCMConstant.Role.valueOf(relation.getAttr1Char16()),
                                                                                    relation.getAttr1Int(), relation.getSequence());
                result.add(cr);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return result;
    }

	/**
	 * Check if a client has the right to perform some action on some object
	 * class.
	 *
	 * @param session the current session
	 * @param objectClass the object class the action is performed on
	 * @param action the action that is to be checked
	 * @return boolean
	 */
	public boolean isAuthorized(ISession session, EnumConstant.ObjectClass objectClass, String action) {
		EnumConstant.ObjectClass oc = ResourceClassMap.getObjectClassForAuthz(objectClass);
		AdminOperationTO.OpIdTO opId = AdminOperationTO.OpIdTO.valueOf(action, oc.name());
		if (opId==null) return true;
		else return hasRight(session, opId);
	}

	private boolean hasRight(ISession session, AdminOperationTO.OpIdTO opId) {
		try {
			List<IRight.RightBean> rts = session.getRightsByOpId(opId);
			if (rts!=null) {
				for (IRight.RightBean r : rts) {
					if (r.right.getAdminOperation().name().equals(opId.getId()))
						return true;
				}
			}
		} catch (Exception e) {
			logger.error("Exception occured. Message : " + e.getMessage());
		}
		return false;
	}
	
	public UCMCredentialTO findCredentialByUserIdAndTargetResourceUUID(String userId, String resourceUUID) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		List<UCMCredentialTO> list = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Query query = sw.getSession().createQuery("from UCMCredentialTO where userId = ? and targetResourceUUID = ?");
			query.setParameter(0, userId);
			query.setParameter(1, resourceUUID);
			list = query.list();
		} finally {
			if (sw != null) sw.close();
		}
		
		if (list.size() > 0)
			return list.get(0);
		else
			return null;
	}
	
	public UCMCredentialTO findCredentialByLinkAccountAndTargetResourceUUID(String linkAccountUUID, String resourceUUID) {
		HibernatePersistenceProvider.SessionWrapper sw = null;
		List<UCMCredentialTO> list = null;
		try {
			sw = getSessionWrapper(false, null, null);
			Query query = sw.getSession().createQuery("from UCMCredentialTO where targetResourceUUID =:resourceUUID and " +
					"UUID in (select attr.UUID from UCMAttributeTO attr where attr.name=:attrName and attr.stringValue=:attrValue)");
			query.setParameter("resourceUUID", resourceUUID);
			query.setParameter("attrName", "LinkedAccount");
			query.setParameter("attrValue", linkAccountUUID);
			list = query.list();
			if (list.size() > 0) {
				UCMCredentialTO credential = list.get(0);
				credential.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), credential.getUUID()));
				return credential;
			} else {
				return null;
			}
		} finally {
			if (sw != null) sw.close();
		}
	}
	
	public Collection<UCMRequestTO> findUCMRequestByState(ISession session, IUCMConstant.WorkflowState state) {
		Collection<UCMRequestTO> requests = new ArrayList<UCMRequestTO>();
		List<UCMRequestTO> list = null;
		HibernatePersistenceProvider.SessionWrapper sw = null;
		
		try {
			sw = getSessionWrapper(false, null, null);
			Query query = sw.getSession().createQuery("from UCMRequestTO where intWorkflowState = ?");
			query.setParameter(0, state.code());
			list = query.list();
		} finally {
			if (sw != null) sw.close();
		}
		
		if (list != null && list.size() > 0) {
			for (UCMRequestTO request : list) {
				requests.add(request);
			}
		}
		
		return requests;
	}
	
	public Collection<UCMCredentialTO> findCredentialsbyUUIDs(ISession session, Collection<String> UUIDs) {
		Collection<UCMCredentialTO> credentials = new ArrayList<UCMCredentialTO>();
		for (String uuid : UUIDs) {
			UCMCredentialTO credential = findCredentialByUUID(session, uuid, null);
			if (credential != null) {
				credentials.add(credential);
			}
		}
		return credentials;
	}
	
	public void updateMultiPartCredential(ISession session, IUCMCredential credential, UCMSearchParams searchParams) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.updateMultiPartCredential", credential.getId());
		
		if (searchParams == null)
			searchParams = new UCMSearchParams();
		
		Collection<UCMCredentialPartTO> credentialParts = new ArrayList<UCMCredentialPartTO>();
		UCMCredentialMultipartTO credentialTO = (UCMCredentialMultipartTO) credential.toCredentialTO();	
		
		if (credential.isNew()) {
			logger.debug("Updating credential multi-part");
			credentialTO.setAllowConcurrentCheckout(false);
		}
		
		
		logger.debug("Updating credential parts");

		//Initialization
		for (int i = 0; i < credentialTO.getNumOfParts(); i++) {
			logger.debug("Updating credential part" + Integer.toString(i+1));
			
			UCMCredentialPartTO credentialPart = setCredentialPartCommonAttribute(session, credential, i + 1, searchParams.isUpdateCredentialTag());
			credentialParts.add(credentialPart);
		}
		
		logger.debug("Saving credential multi part and parts");
		
		logger.debug("Saving credential Multi-Part");
		updateCredential(session, credential, searchParams);
		
		for (UCMCredentialPartTO credentialPart: credentialParts) {
			logger.debug("Saving credential Part" + credentialPart.getPartIndex());
			updateCredential(session, new UCMCredential(credentialPart), searchParams);
		}
		
		ml.exit();
	}
	
	private UCMCredentialPartTO setCredentialPartCommonAttribute(ISession session, 
			IUCMCredential credential, int partNumber, boolean isUpdateTag) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.setCredentialPartCommonAttribute", credential.getId());
		UCMCredentialMultipartTO credentialMultipart = (UCMCredentialMultipartTO)credential.toCredentialTO();
		//Initialize credential object for credential part
		logger.debug("Initialize credential part");
		UCMCredentialPartTO credentialPart;
		if (credential.isNew()) {
			logger.debug("Credential is new");
			IUCMCredential credentialTmp = prepareNewCredential(session,
					(PasswordTargetResource) credential.getTargetResource(), 
					credential.getPasswordSafe(), EnumConstant.ObjectClass.UCMCredentialPart, 
					credential.getId()+"-Part"+partNumber);
			
			credentialPart = (UCMCredentialPartTO) credentialTmp.toCredentialTO();
			credentialPart.setParentCredentialUUID(credential.getUUID());
			credentialPart.setPartIndex(partNumber);
			credentialPart.setPassword(credential.getPassword());
			credentialPart.setAllowConcurrentCheckout(credential.isAllowConcurrentCheckout());
			credentialPart.setLastPasswordUpdateTime(credential.getLastPasswordUpdateTime());
			credentialPart.setLastPasswordUpdateResult(credential.getLastPasswordUpdateResult());
			credentialPart.setLastPasswordUpdateMsg(credential.getLastPasswordUpdateMsg());
		} else {
			logger.debug("Credential is not new");
			credentialPart = findCredentialByParentAndPart(credential.getUUID(), partNumber);
			if (credentialPart.getPassword() == null)
				credentialPart.setPassword(credential.getPassword());
		}
		
		logger.debug("Set common attribute");
		credentialPart.setUserId(credential.getUserId());
		credentialPart.setObjectStatus(credential.getObjectStatus());
		credentialPart.setRequiredApprovalLevels(credentialMultipart.getRequiredApprovalLevels());
		credentialPart.setForceCheckIn(credentialMultipart.isForceCheckIn());
		credentialPart.setAutoPasswordUpdate(credentialMultipart.isAutoPasswordUpdate());
		if (isUpdateTag) {
			List<UCMCredentialTagDescriptor> tags = credentialPart.getCredentialTagDescriptors();
			tags.clear();
			List<UCMCredentialTagDescriptor> parentTags = credentialMultipart.getCredentialTagDescriptors();
			UCMCredentialTagDescriptor tag;
			for (UCMCredentialTagDescriptor parentTag: parentTags) {
				tag = new UCMCredentialTagDescriptor(credentialPart.getUUID(), 
						parentTag.getTagId(),parentTag.getTagValue());
				tags.add(tag);
			}
		}
		ml.exit();
		return credentialPart;
	}
	
	public UCMCredentialPartTO findCredentialByParentAndPart(String parentUUID, int partNumber) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findCredentialByParentAndPart");
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);

			Query query = sw.getSession().createQuery(
					"from UCMCredentialPartTO where parentCredentialUUID = ? and partIndex = ?");
			query.setParameter(0, parentUUID);
			query.setParameter(1,partNumber);
			List<UCMCredentialPartTO> list = query.list();

			if (list.size() > 0) {
				UCMCredentialPartTO credentialPart = list.get(0);
				Password pwd = null;
				pwd = new Password(new UCMCredentialEncryptor()
						.getDecryptedPassword(new UCMCredential(credentialPart)));
				credentialPart.setPassword(pwd);
				return credentialPart;
			} else
				return null;
		} finally {
			if (sw != null)
				sw.close();
			ml.exit();
		}
	}
	
	public ResultTO deleteCredentialMultipartAndParts(ISession session, IUCMCredential credential) 
			throws BaseException {
		
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.deleteCredentialMultipartAndParts");
		UCMCredentialMultipartTO credentialMultipart = 
			(UCMCredentialMultipartTO)credential.toCredentialTO();
		int numPart = credentialMultipart.getNumOfParts();
		
		//Check if parts are being checked out
		for (int i=1;i<=numPart;i++) {
			UCMCredentialTO credentialPart = findCredentialById(session, 
					credential.getId()+"-Part"+i, null);
			if (credentialPart.getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT) {
				throw new UCMException("One or more credential parts are being checked out");
			}
		}
		
		for (int i=1;i<=numPart;i++) {
			UCMCredentialTO credentialPart = findCredentialById(session, 
					credential.getId()+"-Part"+i, null);
			deleteCredential(session, credentialPart, null);
		}
		
		ResultTO result = deleteCredential(session, credentialMultipart, null);	
		ml.exit();
		return result;
	}
	
	public List<UCMCredentialPartTO> findCredentialByParentUUIDandStates(String parentUUID, 
			List<IUCMConstant.WorkflowState> states) {
		
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findCredentialByParentUUIDandState");
		HibernatePersistenceProvider.SessionWrapper sw = null;
		List<Integer> stateCodes = new ArrayList<Integer>();
		for (IUCMConstant.WorkflowState state: states) {
			stateCodes.add(state.code());
		}
		try {
			sw = getSessionWrapper(false, null, null);

			Query query = sw.getSession().createQuery(
					"from UCMCredentialPartTO where parentCredentialUUID = ? and intWorkflowState in (:states)");
			query.setParameter(0, parentUUID);
			query.setParameterList("states", stateCodes);
			List<UCMCredentialPartTO> list = query.list();

			if (list.size() > 0) {
				return list;
			} else
				return null;
		} finally {
			if (sw != null)
				sw.close();
			ml.exit();
		}
	}
	
	public List<UCMCredentialPartTO> findCredentialByParentUUID(String parentUUID) {
		MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.findCredentialByParentUUID");
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			sw = getSessionWrapper(false, null, null);

			Query query = sw.getSession().createQuery(
					"from UCMCredentialPartTO where parentCredentialUUID = ?");
			query.setParameter(0, parentUUID);
			List<UCMCredentialPartTO> list = query.list();

			if (list.size() > 0) {
				for (UCMCredentialPartTO credentialPartTO: list) {
					Password pwd = null;
					pwd = new Password(new UCMCredentialEncryptor()
							.getDecryptedPassword(new UCMCredential(credentialPartTO)));
					credentialPartTO.setPassword(pwd);
				}
				return list;
			} else
				return null;
		} finally {
			if (sw != null)
				sw.close();
			ml.exit();
		}
	}
	
	public Collection<UCMCredentialTO> ListCheckedOutCredentials(IUser user, UCMSearchParams searchParams) {
		searchParams = (searchParams == null ? new UCMSearchParams() : searchParams);
		StringBuffer sql = new StringBuffer("from UCMCredentialTO u where u.intWorkflowState=?");
		
		final ArrayList<Serializable> qparms = new ArrayList<Serializable>();
		qparms.add(IUCMConstant.WorkflowState.CHECKED_OUT.code());//0
		
		if (searchParams.getObjectClasses() != null) {
			sql.append(" and u.class in (");
			EnumConstant.ObjectClass[] objs = searchParams.getObjectClasses();
			for (int i=0; i<objs.length; i++) {
				sql.append("?");
				if (i<objs.length-1) sql.append(",");
				qparms.add(objs[i].name());
			}
			sql.append(")");
		}

		if (searchParams.getCredentialId() != null) {
			String id = searchParams.getCredentialId();
			sql.append(" and u.id like ? ");
			qparms.add("%"+id+"%");
		}
		if (searchParams.getObjectStatus() != null) {
			String usage = searchParams.getObjectStatus().name();
			sql.append(" and u.status = ? ");
			qparms.add(usage);
		}
		if (searchParams.getTargetResourceUUIDs() != null) {
			String[] uuid = searchParams.getTargetResourceUUIDs();
			sql.append(" and (");
			int i = 0;
			for (String u : uuid) {
				sql.append("u.targetResourceUUID = ? ");
				qparms.add(u);
				i++;
				if (i < uuid.length)
					sql.append(" or ");
			}
			sql.append(")");
		}
		List<String> uuids = null;
		if (user.getGroups() != null) {
			uuids = new ArrayList<String>();
			for (IGroup group : user.getGroups()) {
				uuids.add(group.getUUID());
			}
		}
		
		//check out
		sql.append(" and (u.UUID in (select r.UUID2 from UCMRelationTO r where r.UUID1 in (select req.UUID from UCMRequestTO req where req.intWorkflowState = ? and req.creatorUUID = ?) and r.relation = ?) ");
		qparms.add(IUCMConstant.WorkflowState.CHECKED_OUT.code());
		qparms.add(user.getUUID());
		qparms.add(UCMRelationTO.REL_REQCRED);
		
		//checkout without a request, held by the user's checkout entry
		sql.append(" or u.UUID in (select e.credentialUUID from UCMCheckoutEntry e where e.requestorUUID = ?) ");
		qparms.add(user.getUUID());
		
		//checkout with approval
		if (uuids != null && !uuids.isEmpty()) {
			sql.append(" or u.UUID in (select UUID1 from UCMRelationTO where UUID2 in ");
			sql.append(QueryHelper.buildInQuery(uuids));
			sql.append(" and relation=? and attr1Char16=? ))");
			qparms.add(UCMRelationTO.REL_ROLEASSG);
			qparms.add(IUCMConstant.Role.Requester.name());
		}
		
		if (searchParams.getTags() != null) {
			String[] tags = searchParams.getTags();
			boolean firstInnerParam = true;
			sql.append(" and ( u.UUID in ");
			sql.append(" (select t.credentialUUID from UCMCredentialTagDescriptor t ");
			for (String tag : tags) {
				String[] tagValues = tag.split("-");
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

		sql.append(") order by u.id");
		
		ArrayList<UCMCredentialTO> tos = new ArrayList<UCMCredentialTO>();
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			logger.trace("ListCheckedOutCredentials["+sql.toString()+"], params"+qparms);
			sw = getSessionWrapper(true, null, null);
			final Query q = sw.getSession().createQuery(sql.toString()).setMaxResults(201);
			for (int i = 0; i < qparms.size(); i++) {
				q.setParameter(i, qparms.get(i));
			}
			final List list = q.list();
	
			UCMCredentialTO cr;
			for (final Object o : list) {
				cr = (UCMCredentialTO) o;
				boolean isAddCred = true;
				List<UCMRequestTO> requests = findCheckedOutRequestsByUserAndCredUuid(context.getServerSession(), user, cr.getUUID());
				if (requests != null && requests.size() > 0) {
					UCMRequestTO request = requests.get(0);
					if (request.getLoginStrategy().equals(IUCMConstant.LoginStrategy.PSM.name())) {
						if (searchParams.getSenderCode() == 0) {
							String ssoProtocol = request.getCheckOutSsoProtocol();
							if (ssoProtocol != null && !ssoProtocol.equals(""))
								isAddCred = true;
							else
								isAddCred = false;
						} else {
							isAddCred = false;
						}
					} else {
						isAddCred = false;
					}
				} else {
					isAddCred = !listCheckoutEntries(sw.getSession(), cr, null, user).isEmpty();
				}
				if (isAddCred) {
					Collection<UCMCredentialPrivilegeTO> privileges = getUCMPrivilegesTO(sw.getSession(), new UCMCredential(cr));
					cr.getRoleAssignments().loadAll(privileges);
					cr.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), cr.getUUID()));
					
					List<UCMCredentialTagDescriptor> desc = getCredentialTagDescriptorByUUID(sw.getSession(), cr.getUUID());
					if (desc != null) {
						for (UCMCredentialTagDescriptor d : desc) {
							cr.addCredentialTagDescriptor(d);
						}
					}
					tos.add(cr);
					cr.markClean();
					Password pwd = null;
					pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(cr)));
					cr.setPassword(pwd);
					IPasswordTargetResource tr = findPasswordTargetResourceByUUID(context.getServerSession(), cr.getTargetResourceUUID(), false, true, null);
					PasswordTargetResourceTO trTo = new PasswordTargetResourceTO(tr.toBaseObjectTO());
					cr.setTargetResource(trTo);
					cr.setSupportCommandRestriction(isCredSupportCommandRestriction(cr));
					if (cr.isSupportCommandRestriction()) {
						cr.setCommandRestriction(genCredCommandRestriction(cr.getAttrCommandRestriction()));
					}
				}
			}
			
			logger.debug("result size: "+tos.size());
			
			//sort by handler class, then by the id of the target resource's device
			Collections.sort(tos, new Comparator<UCMCredentialTO>() {

				@Override
				public int compare(UCMCredentialTO o1, UCMCredentialTO o2) {
					int res = o1.getTrHandlerClass().compareTo(o2.getTrHandlerClass());
					if (res == 0) {
						String trUuid1 = o1.getTargetResourceUUID();
						String trUuid2 = o2.getTargetResourceUUID();
						IPasswordTargetResource tr1 = findPasswordTargetResourceByUUID(context.getServerSession(), trUuid1, true, true, null);
						IPasswordTargetResource tr2 = findPasswordTargetResourceByUUID(context.getServerSession(), trUuid2, true, true, null);
						Device device1 = (Device) tr1.getAttributeValue("device");
						Device device2 = (Device) tr2.getAttributeValue("device");
						String deviceId1 = "";
						String deviceId2 = "";
						if (device1 != null) {
							Device boDevice = (Device) QueryUtil.getCompleteObject(device1.getUUID());
							deviceId1 = boDevice.getId();
						}
						if (device2 != null) {
							Device boDevice = (Device) QueryUtil.getCompleteObject(device2.getUUID());
							deviceId2 = boDevice.getId();
						}
						res = deviceId1.compareTo(deviceId2);
					}
					
					return res;
				}
				
			});
		} finally {
			if (sw != null) sw.close();
		}

		return tos;
	}

		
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
			delrel.setParameter(1, UCMRelationTO.REL_ROLEASSG);
			delrel.executeUpdate();
			sw.commit();
		} finally {
			if (sw != null)
				sw.close();
		}
		ml.exit();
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
			// If a "where" already exists but no parameter was added yet, " and " is appended
			// unless sql already ends with "where" or "and".
			if (qparms.size() == 0 && sql.indexOf("where") == -1) {
				sql.append(" where ");
			} else if (qparms.size() > 0 || !UCMRepositoryHelper.endsWithConnector(sql)) {
				sql.append(" and ");
			}
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * Like the scalar version, this one looks for an existing "where", so it may follow a
	 * parameterless filter.
	 */
	private boolean prepareFilter(List<String> fieldvalue,
			ArrayList<Serializable> qparms, StringBuffer sql) {
		boolean bRes = false;
		if (fieldvalue != null && fieldvalue.size() > 0) {
			if (qparms.size() == 0 && sql.indexOf("where") == -1) {
				sql.append(" where ");
			} else if (qparms.size() > 0 || !UCMRepositoryHelper.endsWithConnector(sql)) {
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
			  totalRow = ((Number) criteria.list().get(0)).intValue();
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

    /**
     * Function is used to find external session logs
     * @param session
     * @param searchParam search criteria
     * @return external session log list
     */
    public List<UCMExternalSessionLogTO> findExternalSessionLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        ArrayList<UCMExternalSessionLogTO> arrRes = new ArrayList<>();
        HibernatePersistenceProvider.SessionWrapper sw = null;
        StringBuffer sql = new StringBuffer("from UCMExternalSessionLogTO ses");
        ArrayList<Serializable> qparms = new ArrayList<>();

        //Construct query sql
        appendSqlLikeFilter("ses.sessionId", searchParam.getSessionId(), qparms, sql);
        appendSqlLikeFilter("ses.loginLog.loginId", searchParam.getLoginId(), qparms, sql);
        appendSqlLikeFilter("ses.loginLog.userId", searchParam.getUserId(), qparms, sql);
        appendSqlGreaterEqualFilter("ses.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
        appendSqlLessEqualFilter("ses.beginTime", searchParam.getBeginTimeTo(), qparms, sql);

        // With both kinds selected, or neither, no session id pattern is added, so every session
        // log matches.
        if (searchParam.isProxy() && searchParam.isRdpGateway()) {
            //both kinds selected: no session id filter
        } else {
            if (searchParam.isProxy()) {
                //Filter RDP-EAG session log
                appendSqlNotLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            } else if (searchParam.isRdpGateway()) {
                //Only external RDP-EAG audit log  filter RDP-EAG session log
                appendSqlLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            }
        }

        // Newest sessions first; endTime breaks ties between sessions that began at the same
        // moment.
        sql.append(" order by ses.beginTime desc, ses.endTime desc");
        try {
            sw = getSessionWrapper(true, null, null);
            logger.debug("findExternalSessionLogs[" + sql.toString() + "], params" + qparms);

            // Parameters are positional, so qparms must stay in the same order the filters were
            // appended to sql.
            Query q = sw.getSession().createQuery(sql.toString());

            //setting the query parameters
            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }
            // The count comes from a separate query with the same filters, so totalRow is the
            // unlimited match count even when setMaxResults below trims the page.
            int totalRow = countExternalSessionLogs(session, searchParam);

            //use queryLimit to limit data size
            if (searchParam.getQueryLimit() > 0) {
                q.setMaxResults(searchParam.getQueryLimit());
                logger.debug("findExternalSessionLogs row count:" + totalRow + ", query limit:" + searchParam.getQueryLimit());
            }

            List list = q.list();
            // Only the first row carries totalRow; callers reading the total must look at element
            // 0, and an empty result gives no total at all.
            if (list != null) {
                //set totalrow to first row only
                if (list.size() > 0) {
                    ((UCMExternalSessionLogTO) list.get(0)).setTotalRow(totalRow);
                }
                //Let not load command log
                for (int nI = 0; nI < list.size(); nI++) {
                    ((UCMExternalSessionLogTO) list.get(nI)).setCommandLog(null);
                    ((UCMExternalSessionLogTO) list.get(nI)).getLoginLog().setSessionLog(null);
                }
                // Command logs and the login's back reference to its session are cleared so the
                // returned objects carry no cycle and no lazy collection that fails once the
                // session is closed.
                arrRes.addAll(list);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return arrRes;
    }

    /**
     * Bulk delete runs in the caller's session and transaction; it bypasses cascades and the
     * session cache, and returns the number of rows removed.
     */
    public static int deleteAllExternalCommandLog(Session hs) {
        Query delrel = hs.createQuery("delete from UCMExternalCommandLogTO");
        return delrel.executeUpdate();
    }

    public int deleteAllExternalCommandLog() {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            // Opened with false, unlike the read paths, and never committed here, so whether the
            // delete persists rests on the session wrapper's close behaviour.
            sw = getSessionWrapper(false, null, null);
            Session hSession = sw.getSession();
            return deleteAllExternalCommandLog(hSession);
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    private UCMExternalCommandLogTO saveExternalCommandLog(Session hs, UCMExternalCommandLogTO extnCommandLog) {
        MethodLogger ml = MethodLogger.enter(logger, "ucmRepo.saveExternalCommandLog", extnCommandLog.toString());

        hs.saveOrUpdate(extnCommandLog);

        ml.exit();
        return extnCommandLog;
    }

    /**
     * save external command log
     * @param extnCommandLogs
     */
    public void saveExternalCommandLog(UCMExternalCommandLogTO... extnCommandLogs) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            sw = getSessionWrapper(false, null, null);

            Session hSession = sw.getSession();
            for (UCMExternalCommandLogTO extnCommandLog : extnCommandLogs) {
                if (extnCommandLog.getSessionLog() == null) {
                    // A command log without a session log gets a proxy loaded by its session id;
                    // the session log row must exist by commit time or the save fails.
                    extnCommandLog.setSessionLog((UCMExternalSessionLogTO) hSession.load(UCMExternalSessionLogTO.class, extnCommandLog.getSessionId()));
                }
                saveExternalCommandLog(hSession, extnCommandLog);
            }
            // All command logs are committed together, so one failing save leaves none of them
            // stored.
            sw.commit();
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Function is used to find external command log
     * @param session
     * @param searchParam search criteria
     * @return external command log list
     */
    public List<UCMExternalCommandLogTO> findExternalCommandLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        ArrayList<UCMExternalCommandLogTO> arrRes = new ArrayList<>();
        HibernatePersistenceProvider.SessionWrapper sw = null;

        //query sql string
        StringBuffer sql = new StringBuffer("from UCMExternalCommandLogTO cmd");
        ArrayList<Serializable> qparms = new ArrayList<>();
        //Constructing SQL query
        appendSqlLikeFilter("cmd.command", searchParam.getCommand(), qparms, sql);
        appendSqlLikeFilter("cmd.sessionLog.sessionId", searchParam.getSessionId(), qparms, sql);
        appendSqlGreaterEqualFilter("cmd.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
        appendSqlLessEqualFilter("cmd.beginTime", searchParam.getBeginTimeTo(), qparms, sql);
        appendSqlLikeFilter("cmd.sessionLog.loginLog.userId", searchParam.getUserId(), qparms, sql);
        sql.append(" order by cmd.beginTime");

        try {
            sw = getSessionWrapper(true, null, null);
            logger.debug("findExternalCommandLogs[" + sql.toString() + "], params" + qparms);

            //Creating query with sql query
            Query q = sw.getSession().createQuery(sql.toString());

            //setting the query parameters
            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }
            //countExternalCommandLog
            Criteria criteria = sw.getSession().createCriteria(UCMExternalCommandLogTO.class);
            criteria.setProjection(Projections.rowCount());
            int totalRow = 0;
            // The row count here covers every command log, not just the filtered ones, and the
            // query limit is applied only when the count query returns a row.
            if (criteria.list() != null && criteria.list().size() > 0) {
                totalRow = ((Number) criteria.list().get(0)).intValue();
                //Set query limit
                if (searchParam.getQueryLimit() > 0) {
                    q.setMaxResults(searchParam.getQueryLimit());
                }
            }

            List list = q.list();
            if (list != null) {
                //has record
                if (list.size() > 0) {
                    ((UCMExternalCommandLogTO) list.get(0)).setTotalRow(totalRow);
                    // Each command's session log drops its command list and the login's back
                    // reference, cutting the cycle before the Hibernate session closes.
                    for (int nI = 0; nI < list.size(); nI++) {
                        ((UCMExternalCommandLogTO) list.get(nI)).getSessionLog().setCommandLog(null);
                        ((UCMExternalCommandLogTO) list.get(nI)).getSessionLog().getLoginLog().setSessionLog(null);
                    }
                }

                arrRes.addAll(list);
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
        return arrRes;
    }

    /**
     * Function is used to find logs
     * @param session
     * @param searchParam search criteria
     * @return external log list
     */
    public List<UCMExternalLogTO> findPsmLogs(ISession session, UCMExternalLogSearchParam searchParam) {
        ArrayList<UCMExternalLogTO> arrRes = new ArrayList<>();
        HibernatePersistenceProvider.SessionWrapper sw = null;

        //query sql string
        StringBuffer sql = new StringBuffer();
        ArrayList<Serializable> qparms = new ArrayList<>();

        sql.append("select ");
        sql.append("lgn.loginId, ");
        sql.append("lgn.beginTime, ");
        sql.append("lgn.endTime, ");
        sql.append("lgn.clientIp, ");
        sql.append("lgn.clientPort, ");
        sql.append("lgn.relayIp, ");
        sql.append("lgn.userId, ");
        sql.append("ses.sessionId, ");
        sql.append("ses.protocol, ");
        sql.append("cmd.commandId, ");
        sql.append("cmd.command, ");
        sql.append("cmd.beginTime ");
        sql.append("from UCMExternalLoginLogTO lgn ");
        // Left joins keep logins with no session and sessions with no command, so one row is
        // produced per login, session and command combination and missing parts come back null.
        sql.append("left join lgn.sessionLog as ses ");
        sql.append("left join ses.commandLog as cmd ");

        //Constructing SQL query
        appendSqlLikeFilter("cmd.command", searchParam.getCommand(), qparms, sql);
        appendSqlLikeFilter("ses.sessionId", searchParam.getSessionId(), qparms, sql);

        if(searchParam.isUseTimeSegment()) {
            genTimeSegmentFilter(searchParam.getBeginTimeFrom(), searchParam.getBeginTimeTo(),
                    "lgn.beginTime", qparms, sql);
        }
        else {
            appendSqlGreaterEqualFilter("lgn.beginTime", searchParam.getBeginTimeFrom(), qparms, sql);
            appendSqlLessEqualFilter("lgn.beginTime", searchParam.getBeginTimeTo(), qparms, sql);
        }

        appendSqlLikeFilter("lgn.userId", searchParam.getUserId(), qparms, sql);

        if (searchParam.isProxy() && searchParam.isRdpGateway()) {
        } else {
            if (searchParam.isProxy()) {
                //Filter RDP-EAG session log
                appendSqlNotLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            } else if (searchParam.isRdpGateway()) {
                //Only external RDP-EAG audit log  filter RDP-EAG session log
                appendSqlLikeFilter("ses.sessionId", "%RDP-EAG", qparms, sql);
            }
        }

        //Target resource IPs are matched against the session id, each wrapped in wildcards
        String trIp = searchParam.getTargetResourceIp();
        if (trIp != null && !trIp.equals("")) {
            String[] arr = trIp.split(",");
            trIp = "";
            for (int nI = 0; nI < arr.length; nI++) {
                if (!arr[nI].contains("*")) {
                    trIp = trIp + "*" + arr[nI] + "*";
                } else {
                    trIp = trIp + arr[nI];
                }

                if (nI < arr.length - 1) {
                    trIp += ",";
                }
            }
            appendSqlLikeFilter("ses.sessionId", trIp, qparms, sql);
        }

        // Sorting by loginId then time keeps all rows of one login together in command order.
        sql.append(" order by lgn.loginId, lgn.beginTime, cmd.beginTime ");

        try {
            sw = getSessionWrapper(true, null, null);
            logger.debug("findPsmLogs[" + sql.toString() + "], params" + qparms);

            //Creating query with sql query
            Query q = sw.getSession().createQuery(sql.toString());

            //setting the query parameters
            for (int i = 0; i < qparms.size(); i++) {
                q.setParameter(i, qparms.get(i));
            }
            // Count the total number of login log rows
            Criteria criteria = sw.getSession().createCriteria(UCMExternalLoginLogTO.class);
            criteria.setProjection(Projections.rowCount());
            int totalRow = 0;
            // The total counts every login log, unfiltered, while the result rows are login,
            // session and command combinations, so the two numbers need not match.
            if (criteria.list() != null && criteria.list().size() > 0) {
                totalRow = ((Number) criteria.list().get(0)).intValue();
                //Set query limit
                if (searchParam.getQueryLimit() > 0) {
                    q.setMaxResults(searchParam.getQueryLimit());
                }
            }

            List list = q.list();
            if (list != null) {
                for (int nI = 0; nI < list.size(); nI++) {
                    UCMExternalLogTO log = new UCMExternalLogTO();
                    Object objs[] = (Object[]) list.get(nI);
                    // Column positions follow the select list above; adding or reordering a
                    // selected field needs the matching case shifted here, and null columns leave
                    // the field unset.
                    for (int nJ = 0; nJ < objs.length; nJ++) {
                        Object obj = objs[nJ];
                        log.setTotalRow(totalRow);
                        if (obj != null) {
                            switch (nJ) {
                                case 0:
                                    log.setLoginId((String) obj);
                                    break;
                                case 1:
                                    log.setLoginBeginTime((Date) obj);
                                    break;
                                case 2:
                                    log.setLoginEndTime((Date) obj);
                                    break;
                                case 3:
                                    log.setClientIp((String) obj);
                                    break;
                                case 4:
                                    log.setClientPort((Integer) obj);
                                    break;
                                case 5:
                                    log.setRelayIp((String) obj);
                                    break;
                                case 6:
                                    log.setUserId((String) obj);
                                    break;
                                case 7:
                                    log.setSessionId((String) obj);
                                    break;
                                case 8:
                                    log.setProtocol((String) obj);
                                    break;
                                case 9:
                                    log.setCommandId((Integer) obj);
                                    break;
                                case 10:
                                    log.setCommand((String) obj);
                                    break;
                                case 11:
                                    log.setCommandBeginTime((Date) obj);
                                    break;
                            }
                        }
                    }
                    arrRes.add(log);
                }
                logger.debug("findPsmLogs size:" + arrRes.size());
            }
        } finally {
            if (sw != null) {
                sw.close();
            }
        }

        return arrRes;
    }

    /**
     * Find all requests that a particular user has checked out for a particular credential.
     * @param user - user
     * @param credUuid - credential uuid
     * @return List of requests indicating the checked out requests
     */
    public List<UCMRequestTO> findCheckedOutRequestsByUserAndCredUuid(ISession session, IUser user, String credUuid) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            Map<String, Object> queryParams = new HashMap<>();
            StringBuffer sb = new StringBuffer();

            // build the query.
            sb.append("from ").append("UCMRequestTO").append(" req where req.UUID in ");
            sb.append("(select r.").append("UUID1").append(" from ").append("UCMRelationTO").append(" r where ");
            sb.append("r.").append("relation").append(" = :param1").append(" and ");
            sb.append("r.").append("UUID2").append(" = :param2) ");
            // relation code linking a request to its credential
            queryParams.put("param1", 11);
            queryParams.put("param2", credUuid);

            sb.append("and req.").append("intWorkflowState").append(" = :param3").append(" ");
            sb.append("and req.").append("creatorUUID").append(" = :param4");
            queryParams.put("param3", IUCMConstant.WorkflowState.CHECKED_OUT.code());
            queryParams.put("param4", user.getUUID());

            logger.debug("findCheckedOutRequestsByUserAndCredUuid [" + sb.toString() + "], params=" + queryParams);

            sw = getSessionWrapper(true, null, null);
            Session hSession = sw.getSession();
            Query query = hSession.createQuery(sb.toString());

            // set the sql parameters
            for (String key : queryParams.keySet()) {
                query.setParameter(key, queryParams.get(key));
            }

            List<UCMRequestTO> requests = query.list();
            for (UCMRequestTO request : requests) {
                // now set the attributes
                request.getAttributes().loadAll(getAttributesByUUID(context, sw.getSession(), request.getUUID()));

                // populate the credentials and the change histories
                UCMSearchParams searchParams2 = new UCMSearchParams();
                searchParams2.setRequestUUID(request.getUUID());
                // findCredentials runs with its own search params per request, so a long request
                // list means one extra lookup per request.
                List<UCMCredentialTO> c = findCredentials(session, searchParams2);
                request.getCredentials().loadAll(c);

                // relation code of the change history
                List<UCMRelationTO> rels = getRelationsByObj1(sw.getSession(), request.getUUID(), UCMRelationTO.REL_CHGHIST);
                LazyLoadedList<UCMRelationTO> lazyList = new LazyLoadedList<>();
                for (UCMRelationTO rel : rels) {
                    lazyList.add(rel);
                }
                request.setChangeHistory(lazyList);
                request.markClean();
            }
            sw.commit();

            return requests;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

    /**
     * Find a PasswordConsumer by ID.
     * @param Id - ID.
     * @return PasswordConsumer
     */
    public PasswordConsumer findPasswordConsumerById(ISession session, String Id) {
        PasswordConsumer res = null;
        // Returns null when no object has this id; otherwise the complete object is fetched before
        // the cast.
        IBaseObject obj = context.getQueryService().findObjectByIdClass(session, Id, EnumConstant.ObjectClass.PasswordConsumer, null);

        if (obj != null) {
            res = (PasswordConsumer) context.getQueryService().getCompleteObject(session, obj, null, null);
        }

        return res;
    }

    /**
     * Remove duplicates in a string List
     * @param lst
     * @return list without duplicates
     */
    private List<String> removeDuplicates(List<String> lst) {
        // Going through a HashSet drops duplicates but does not keep the original order.
        Set<String> uniqueList = new HashSet<>(lst);
        List<String> res = new ArrayList<>();
        res.addAll(uniqueList);
        return res;
    }

    /**
     * Find target resources by host.
     * @param session, targetResourceStoreId, hosts
     * @return list of target resource Id
     */
    public List<String> findTargetResourceUuidByHost(ISession session, String targetResourceStoreId, List<String> hosts) {
        HibernatePersistenceProvider.SessionWrapper sw = null;
        try {
            List<String> res = new ArrayList<>();
            res.clear();

            // A null or empty host list returns an empty list without touching either store.
            if (hosts != null && hosts.size() > 0) {
                // data which stores in service store
                if (targetResourceStoreId != null && targetResourceStoreId.length() != 0) {
                    Map<String, String> params = new HashMap<>();

                    String prmHost = "";
                    for (int nI = 0; nI < hosts.size(); nI++) {
                        // Hosts are joined by commas with no trailing comma, e.g. ["a","b"] gives
                        // "a,b".
                        prmHost += hosts.get(nI) + (nI < hosts.size() - 1 ? "," : "");
                    }

                    params.put("persistence.store.id", targetResourceStoreId);
                    params.put("host", prmHost);

                    IBaseObject[] oo = context.getQueryService().listObjects(session, EnumConstant.ObjectClass.PasswordTargetResource, null, params);
                    if (oo != null && oo.length > 0) {
                        for (int nI = 0; nI < oo.length; nI++) {
                            res.add(oo[nI].getUUID());
                        }
                    }
                } // data which stores in CM backstore
                else {
                    ArrayList<Serializable> queryParams = new ArrayList<>();
                    StringBuffer sqlAttr = new StringBuffer();
                    sqlAttr.append("select distinct UUID from Attribute attr");

                    String[] attrName = {"host", "serverName", "JdbcUrl"};
                    appendSqlInFilter("attr.name", Arrays.asList(attrName), queryParams, sqlAttr);
                    appendSqlEqualFilter("attr.objectClass", "PasswordTargetResource", queryParams, sqlAttr);
                    // Matches any of the host, serverName or JdbcUrl attributes of a
                    // PasswordTargetResource whose value is like one of the hosts; distinct keeps
                    // one UUID per resource even when several attributes match.
                    appendSqlLikeFilter("attr.stringValueForPersistence", hosts, queryParams, sqlAttr, false);

                    sw = getSessionWrapper(true, null, null);
                    Session hSession = sw.getSession();
                    Query query = hSession.createQuery(sqlAttr.toString());

                    // set the sql parameters
                    for (int i = 0; i < queryParams.size(); i++) {
                        query.setParameter(i, queryParams.get(i));
                    }
                    logger.debug("findTargetResourceUuidByHost [" + sqlAttr + "], params=" + queryParams);

                    List<String> attrs = query.list();
                    sw.commit();

                    // The query result replaces res directly, so the returned list is the one
                    // Hibernate produced.
                    res = attrs;

                }
            }
            return res;
        } finally {
            if (sw != null) {
                sw.close();
            }
        }
    }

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
                    Object[] o2 = (Object[]) o1;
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
                    Object[] o2 = (Object[]) o1;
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
                    Object[] o2 = (Object[]) o1;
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

           sql.append( "select " + "credTag." + "UUID, credTag.id" + " from " + "DynamicCredTag credTag" );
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
	
	public int updateTmpVideoIsProcessed(ISession ses, String shortSessionId, int fromSeq, int toSeq, boolean isConverting) {
		return repositoryGateway.updateTmpVideoIsProcessed(ses, shortSessionId, fromSeq, toSeq, isConverting);
	}

	public String retrieveGwSessionSignData(ISession session, String shortSessionId) {
		return repositoryGateway.retrieveGwSessionSignData(session, shortSessionId);
	}

	public int updateGwSessionReviewedBy(ISession session, String shortSessionId, String reviewerId, Date reviewTime) {
		return repositoryGateway.updateGwSessionReviewedBy(session, shortSessionId, reviewerId, reviewTime);
	}

	public int updateHasFailedGwSession(ISession ses, String shortSessionId, boolean isHasFailed) {
		return repositoryGateway.updateHasFailedGwSession(ses, shortSessionId, isHasFailed);
	}

	public int updateTmpVideosNotProcessed(ISession session, String shortSessionId) {
		return repositoryGateway.updateTmpVideosNotProcessed(session, shortSessionId);
	}
	
	public int updateTmpVideosNotProcessedInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
		return repositoryGateway.updateTmpVideosNotProcessedInArchiveFolder(session, shortSessionId, chunkFolder);
	}

	public int deleteTmpPartialMP4ById(ISession ses, String shortSessionId) {
		return repositoryGateway.deleteTmpPartialMP4ById(ses, shortSessionId);
	}
	
	public int deleteTmpPartialMP4ByIdInArchiveFolder(ISession ses, String shortSessionId, File chunkFolder) throws IOException {
		return repositoryGateway.deleteTmpPartialMP4ByIdInArchiveFolder(ses, shortSessionId, chunkFolder);
	}
	
	public void cleanResultFileInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) {
		repositoryGateway.cleanResultFileInArchiveFolder(session, shortSessionId, chunkFolder);
	}

	public void prepareVideoManualConversion(ISession session, String shortSessionId) throws IOException {
		repositoryGateway.prepareVideoManualConversion(session, shortSessionId);
	}
	
	public void prepareVideoManualConversionInArchiveFolder(ISession session, String shortSessionId, File chunkFolder) throws IOException {
		repositoryGateway.prepareVideoManualConversionInArchiveFolder(session, shortSessionId, chunkFolder);
	}

	public int restoreFailedVideo(ISession session, UCMConfiguration ucmConfig, IHousekeepingPolicy policy) {
		return repositoryGateway.restoreFailedVideo(session, ucmConfig, policy);
	}

	/**
	 * Passes through the number of gateway sessions to claim; the return value is whatever count
	 * the gateway repository reports.
	 */
	public int updateAndClaimGwSession(ISession session, int numOfSession) {
		return repositoryGateway.updateAndClaimGwSession(session, numOfSession);
	}

	public int updateGwSessionProcessedBy(ISession session, String shortSessionID, String processedBy) {
		return repositoryGateway.updateGwSessionProcessedBy(session, shortSessionID, processedBy);
	}

	public List<UCMCredentialTO> getCredentialTOByUuids(ISession session, String[] uuids, UCMResultCriteriaCredentialTO resultCriteria) throws BaseException {
		return repositoryCredential.getCredentialTOByUuids(session, uuids, resultCriteria);
	}
	
	public IUCMCredential getCredentialByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria) {
		return repositoryCredential.getCredentialByUuid(session, uuid, resultCriteria);
	}

	public UCMCredentialTO getCredentialTOByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria) throws BaseException {
		return repositoryCredential.getCredentialTOByUuid(session, uuid, resultCriteria);
	}
	
	public UCMCredentialTO getCredentialTOByUuid(ISession session, String uuid, boolean makeComplete) throws BaseException {
		return repositoryCredential.getCredentialTOByUuid(session, uuid, makeComplete);
	}

	public UCMCredentialTO getCredentialTOById(ISession session, String id, boolean makeComplete) throws BaseException {
		return repositoryCredential.getCredentialTOById(session, id, makeComplete);
	}
	
	public List<UCMCredentialSearchResultTO> getAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria) throws BaseException {
		return repositoryCredential.getAvailableCredentialTOs(session, criteria);
	}
	
	public List<UCMCredentialTO> getSummaryAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria) throws BaseException {
		return repositoryCredential.getSummaryAvailableCredentialTOs(session, criteria);
	}
	
	public List<UCMCredentialTO> getCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO searchCriteria, UCMResultCriteriaCredentialTO resultCriteria) throws BaseException {
		return repositoryCredential.getCredentialTOs(session, searchCriteria, resultCriteria);
	}
	
	public List<UCMCredentialTO> getCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO searchCriteria, boolean makeComplete) throws BaseException {
		
		// The boolean is wrapped in result criteria so both overloads share one credential query.
		return repositoryCredential.getCredentialTOs(session, searchCriteria, new UCMResultCriteriaCredentialTO(makeComplete));
	}
	
	public UCMCredentialTO getCredentialTOByUserIdAndConnectorUuid(ISession session, String userId, String connectorUuid) {
		
		return repositoryCredential.getCredentialTOByUserIdAndConnectorUuid(session, userId, connectorUuid);
	}
	
	public List<ResultTO> updateCredential(ISession session, UCMSaveParamCredentialTO criteria, IUCMCredential... credentials) {
		
		return repositoryCredential.updateCredential(session, criteria, credentials);
	}
	
	/**
	 * Works inside the caller's Hibernate session, unlike the varargs overload, which takes an
	 * application session.
	 */
	public ResultTO updateCredential(Session hs, IUCMCredential credential, UCMSaveParamCredentialTO criteria) {
		
		return repositoryCredential.updateCredential(hs, credential, criteria);
	}
	
	public List<ResultTO> updateCredentialCheckOutEntries(ISession session, IUCMCredential[] credentials) {
		
		return repositoryCredential.updateCredentialCheckOutEntries(session, credentials);
	}
	
	public IUCMCredential prepareNewCredential(ISession session, PasswordTargetResource connector, IPasswordSafe safe, EnumConstant.ObjectClass credentialType, String id) {
		
		return repositoryCredential.prepareNewCredential(session, connector, safe, credentialType, id);
	}
	
	public List<UCMCredentialTO> findWindowsCredentialByTargetRscHostOrDomain(ISession session, String host, String domain, UCMSearchParams searchParams) {
		
		return repositoryCredential.getWindowsCredentialByTargetRscHostOrDomain(session, host, domain, searchParams);
	}

	public List<UCMCredentialLinkedAccountTO> findUCMCredentialLinkedAccountsByCredUUID(ISession session, String credUUID, UCMSearchParams searchParams) {
		
		return repositoryCredential.getUCMCredentialLinkedAccountsByCredUUID(session, credUUID, searchParams);
	}

	public List<UCMCredentialSearchResultTO> getMostRecentlyUsedCredential(ISession session, UCMResultCriteriaCredentialTO resultCriteria) {
		
		return repositoryCredential.getMostRecentlyUsedCredential(session, resultCriteria);
	}

	public List<UCMCredentialSearchResultTO> getMostFrequentlyUsedCredential(ISession session, UCMResultCriteriaCredentialTO resultCriteria) {
		
		return repositoryCredential.getMostFrequentlyUsedCredential(session, resultCriteria);
	}
	
	public String getCredentialMultipartPassword(String parentUUID) {
		
		return repositoryCredential.getCredentialMultipartPassword(parentUUID);
	}

	public IPasswordTargetResource getConnectorByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getConnectorByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public UCMResourceTO getResourceTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) throws BaseException {
		
		return repositoryBaseObject.getResourceTOByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public List<UCMRequestTO> getRequestTOs(ISession session, UCMSearchCriteriaRequestTO criteria, UCMResultCriteriaRequestTO resultCriteria) {
		
		List<UCMRequestTO> requests = repositoryRequest.getRequestTOs(session, criteria, resultCriteria);
		if (requests != null) {
			for (UCMRequestTO request : requests) {
				if (request.getCredentials() != null && request.getCredentials().size() > 0) {
					// Only the first credential of a request is used to resolve approvers; any
					// further credentials get no current-approver list. The level passed is one
					// below the request's current approval level, so a request at level 1 looks up
					// approvers for level 0.
					UCMCredentialTO cred = request.getCredentials().get(0);
					request.getCredentials().get(0).setCurrentApprovers(getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), request.getCurrentApprovalLevel()-1));
				}
			}
		}
		return requests;
	}
	
	public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, boolean makeComplete) {
		
		UCMRequestTO request = repositoryRequest.getRequestTOByUuid(session, uuid, makeComplete);
		// Unlike the overload taking result criteria, this one does not check for a null request
		// or an empty credential list, so either makes it throw.
		UCMCredentialTO cred = request.getCredentials().get(0);
		List<UCMCredentialPrivilegeTO> roles = getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), request.getCurrentApprovalLevel()-1);
		
		boolean isAsApprover = false;
		boolean isAsCustodian = false;
		
		// Scans every role so a user listed both as approver and as custodian sets both flags;
		// roles for other principals are ignored.
		for (UCMCredentialPrivilegeTO role : roles) {
			if (role.getPrincipalUUID().equals(session.getUserUUID())) {
				if (role.getRole() == IUCMConstant.Role.Approver) {
					isAsApprover = true;
				} else if (role.getRole() == IUCMConstant.Role.Custodian) {
					isAsCustodian = true;
				}
			}
		}
		
		boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext.getInstance().getUCMConfguration().isCustodianApprovalDuringOffBizHoursEnabled();
		// A custodian may approve only when off-business-hours custodian approval is enabled and
		// the current time falls in the emergency period; an approver may approve at any time. A
		// user holding both roles counts as approver.
		request.setAllowApproval(isAsApprover || (isAsCustodian && isCustodianApprovalDuringOffBizHoursEnabled && isEmergencyPeriod(session, request)));
		
		request.getCredentials().get(0).setCurrentApprovers(roles);
		return request;
	}
	
	public UCMRequestTO getRequestTOByUuid(ISession session, String uuid, UCMResultCriteriaRequestTO resultCriteria) {
		
		// This overload returns null when no request matches, while the makeComplete overload
		// assumes a request is always found.
		UCMRequestTO request = repositoryRequest.getRequestTOByUuid(session, uuid, resultCriteria);
		if(request != null) {
			UCMCredentialTO cred = request.getCredentials().get(0);
			// Approvers are looked up for the level below the current one, matching the lookup
			// done in getRequestTOs.
			List<UCMCredentialPrivilegeTO> roles = getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), request.getCurrentApprovalLevel()-1);

			boolean isAsApprover = false;
			boolean isAsCustodian = false;

			for (UCMCredentialPrivilegeTO role : roles) {
				if (role.getPrincipalUUID().equals(session.getUserUUID())) {
					if (role.getRole() == IUCMConstant.Role.Approver) {
						isAsApprover = true;
					} else if (role.getRole() == IUCMConstant.Role.Custodian) {
						isAsCustodian = true;
					}
				}
			}

			boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext.getInstance().getUCMConfguration().isCustodianApprovalDuringOffBizHoursEnabled();
			request.setAllowApproval(isAsApprover || (isAsCustodian && isCustodianApprovalDuringOffBizHoursEnabled && isEmergencyPeriod(session, request)));

			request.getCredentials().get(0).setCurrentApprovers(roles);
			return request;
		}
		return null;
	}

	public List<UCMRequestTO> getRequestTOsByUuids(ISession session, String[] uuids, boolean makeComplete) throws BaseException {
		
		UCMSearchCriteriaRequestTO criteria = new UCMSearchCriteriaRequestTO();
		// Matches requests whose UUID equals any of the given UUIDs. Approval flags and current
		// approvers are not filled in here, unlike getRequestTOs.
		criteria.setUuid(UCMSearchCriteriaTO.OPERATOR.equal, uuids);
		
		return repositoryRequest.getRequestTOs(session, criteria, new UCMResultCriteriaRequestTO(makeComplete));
	}
	
	/**
	 * Package-private variant that works inside an existing Hibernate session, so the caller
	 * controls the transaction.
	 */
	UCMRequestTO saveRequest(Session hs, UCMRequestTO request) {
		
		return repositoryRequest.saveRequest(hs, request);
	}
	
	public void saveRequest(ISession session, UCMRequestTO... requests) {
		
		repositoryRequest.saveRequest(session, requests);
	}
	
	public List<UCMReqApprovalTO> getRequestHistory(ISession session, UCMSearchParams searchPrm) {
		
		return repositoryRequest.getRequestHistory(session, searchPrm);
	}

	public List<UCMRequestTO> getMyRequests(ISession session) {
		
		return repositoryRequest.getMyRequests(session);
	}

	public boolean updateRequest(ISession session, UCMRequestTO request) {
		
		return repositoryRequest.updateRequest(session, request);
	}

	public List<UCMRequestTO> getNewRequestTOsForApproval(ISession session, String quickSearch) {
		
		List<UCMRequestTO> requests = repositoryRequest.getNewRequestTOsForApproval(session, quickSearch);
		// Always returns a list, empty when the repository returns null, never null itself.
		List<UCMRequestTO> res = new ArrayList<UCMRequestTO>();
		if(requests != null) {
			// Read once before the loop so every request in this batch is judged against the same
			// setting.
			boolean isCustodianApprovalDuringOffBizHoursEnabled = J2seServerContext.getInstance().getUCMConfguration().isCustodianApprovalDuringOffBizHoursEnabled();
			for (UCMRequestTO request : requests) {
				// Requests without credentials are left out of the result, so the returned list
				// can be shorter than what the request repository gave back.
				if(request.getCredentials() != null && request.getCredentials().size() > 0) {
					UCMCredentialTO cred = request.getCredentials().get(0);
					// New requests are always checked against level 0, the first approval stage,
					// rather than the request's stored level.
					List<UCMCredentialPrivilegeTO> roles = getNextApprover(session, cred.getUUID(), request.getCreatorUUID(), 0);

					boolean isAsApprover = false;
					boolean isAsCustodian = false;

					for (UCMCredentialPrivilegeTO role : roles) {
						if (role.getPrincipalUUID().equals(session.getUserUUID())) {
							if (role.getRole() == IUCMConstant.Role.Approver) {
								isAsApprover = true;
							} else if (role.getRole() == IUCMConstant.Role.Custodian) {
								isAsCustodian = true;
							}
						}
					}

					request.setAllowApproval(isAsApprover || (isAsCustodian && isCustodianApprovalDuringOffBizHoursEnabled && isEmergencyPeriod(session, request)));

					request.getCredentials().get(0).setCurrentApprovers(roles);
					res.add(request);
				}
			}
		}
		return res;
	}

	/** check whether the current date is within the configured emergency period
	 *  and, if the request has a checkout start time, not earlier than that start time
	 */
	private boolean isEmergencyPeriod(ISession session, UCMRequestTO request) {
		boolean isEP = false;
		// The current time is taken once and used for both the period test and the start-time
		// comparison, so the two checks agree.
		Calendar now = new GregorianCalendar();
		
		UCMConfigurationTO configuration = repositoryBaseObject.getUCMConfigurationTO(session, true);
		if(configuration != null) {
			UCMEmergencyPeriod ep = (UCMEmergencyPeriod)configuration.getAttributeValue("UCMEmergencyPeriod");
			if(ep != null) {
				
				Date dtCheckoutStartTime = request.getCheckoutStartTime();
				if(dtCheckoutStartTime == null){
					isEP = ep.isEmergencyPeriod(now.getTime());
				}else{
					isEP = ep.isEmergencyPeriod(now.getTime()) && (now.getTime().compareTo(dtCheckoutStartTime) >= 0);
				}
			}
		}
		return isEP;
	}
	
	public UCMLauncherTO getLauncherTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) throws BaseException {
		
		return repositoryBaseObject.getLauncherTOByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public List<UCMLauncherTO> getLauncherTOsByUuids(ISession session, String[] uuids, boolean makeComplete, boolean useServerSession, Map<String, String> params) throws BaseException {
		
		return repositoryBaseObject.getLauncherTOsByUuids(session, uuids, makeComplete, useServerSession, params);
	}

	public UCMConfigurationTO getConfigurationTO(ISession session) {
		
		// Always asks for the complete configuration, the same way the emergency-period check
		// loads it.
		return repositoryBaseObject.getUCMConfigurationTO(session, true);
	}

	public IPasswordSafe getPasswordSafeByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getPasswordSafeByUuid(session, uuid, makeComplete, useServerSession, params);
	}
	
	public IPasswordSafe getPasswordSafeById(ISession session, String id, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getPasswordSafeById(session, id, makeComplete, useServerSession, params);
	}

	public PasswordSafeTO getPasswordSafeTOById(ISession session, String id, boolean makeComplete, boolean useServerSession, Map<String, String> params) {

		return repositoryBaseObject.getPasswordSafeTOById(session, id, makeComplete, useServerSession, params);
	}
	
	public List<UCMCredentialUsageTO> updateCredentialsUsage(ISession session, IUCMCredential[] credentials) {
		
		return repositoryCredUsage.updateCredentialsUsage(session, credentials);
	}
	
	public ResultTO deleteCredential(ISession s, UCMCredentialTO credential, Map<String, String> params) throws BaseException {
		
		return repositoryCredential.deleteCredential(s, credential, params);
	}
	
	public List<BaseObjectTO> getBaseObjectsByStringAttribute(ISession session, String attribute) {
		
		return repositoryBaseObject.getBaseObjectsByStringAttribute(session, attribute);
	}

	public CommandRestriction getCommandRestrictionByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getCommandRestrictionByUuid(session, uuid, makeComplete, useServerSession, params);
	}
	
	public CommandRestrictionTO getCommandRestrictionTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		
		return repositoryBaseObject.getCommandRestrictionTOByUuid(session, uuid, makeComplete, useServerSession, params);
	}

	public void insertApprovalComment(String requestUuid, String actorUuid, String action, String comment, int workflowState, int approvalLevel) {		
		
		repositoryRelation.insertApprovalComment(requestUuid, actorUuid, action, comment, workflowState, approvalLevel);
	}

	/**
	 * Delegates to the relation repository and does not take the requester into account.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApproverByRoleAssignment(ISession session, String credentialUuid, int currentApprovalLevel) {
		
		return repositoryRelation.getNextApprover(session, credentialUuid, currentApprovalLevel);
	}

	/**
	 * Unlike the role-assignment lookup, this one also receives the requester's UUID.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApproverByNestedGroup(ISession session, String credentialUuid, String requesterUuid, int currentApprovalLevel) {
		
		return repositoryBaseObject.getNextApprover(session, credentialUuid, requesterUuid, currentApprovalLevel);
	}

	/**
	 * Merges approvers found by direct role assignment with those found through nested groups. The
	 * first list is extended in place, so the list returned by the role-assignment lookup is
	 * modified. Duplicates across the two sources are kept. The result is null only when both
	 * lookups return null, and the callers in this class iterate it without a null check.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApprover(ISession session, String credentialUuid, String requesterUuid, int currentApprovalLevel) {
		List<UCMCredentialPrivilegeTO> res = getNextApproverByRoleAssignment(session, credentialUuid, currentApprovalLevel);
		List<UCMCredentialPrivilegeTO> tmp = getNextApproverByNestedGroup(session, credentialUuid, requesterUuid, currentApprovalLevel);
		
		if (res == null) {
			res = tmp;
		} else {
			if (tmp != null) {
				res.addAll(tmp);
			}
		}
		
		return res;
	}
}

/*
 * Loads, saves and deletes password credentials through Hibernate HQL, and fills each loaded
 * credential with decrypted passwords, attributes, relations, connector, safe, tags and checkout
 * entries as a result-criteria object asks. Most reads go through getCredentialTOs, which builds
 * the query from search criteria, drops rows the session may not see using the inner
 * CredentialAuthz cache, and then loads the optional parts; the UUID and ID lookups, the
 * available-for-checkout searches, the quick-search index and the usage-based lists all wrap it.
 * Separate hand-built queries find credentials to verify, expired or pending reset, where a
 * multipart credential is judged by the states of its parts. Saves encrypt first, then write the
 * credential and its related rows in one Hibernate session; query methods open their own session
 * wrapper and close it in a finally block.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.AuthorizationResult;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredCommandRestrictionTO;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialSearchResultTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMCredentialUsageTO;
import com.galtenex.am.dto.bean.UCMCriteriaTO;
import com.galtenex.am.dto.bean.UCMObjectClassPersistenceMapping;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMResultCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchCriteriaTO.OPERATOR;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.HibernatePersistenceProvider.SessionWrapper;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriterConfig;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository facade that combines one helper repository per related object kind, so callers get
 * fully assembled credential transfer objects instead of raw rows.
 */
public class UCMRepositoryCredential {
	private Logger logger = Logger.getLogger(UCMRepositoryCredential.class);
	/**
	 * Server context used for sessions, module handlers and the authorization service in this
	 * class's own calls.
	 */
	private IServerContext context;
	private UCMRepositoryAttribute repositoryAttribute;
	private UCMRepositoryRelation repositoryRelation;
	private UCMRepositoryBaseObject repositoryBaseObject;
	private UCMRepositoryCredentialTag repositoryCredentialTag;
	private UCMRepositoryCheckoutEntry repositoryCheckoutEntry;
	private UCMRepositoryBaseObjectAttribute repositoryBaseObjectAttribute;
	private UCMRepositoryIndex repositoryIndex;
	private UCMRepositoryCredentialUsage repositoryCredentialUsage;

	/**
	 * Builds every helper repository up front, so one instance can serve many calls and the
	 * helpers are shared by all methods below.
	 */
	public UCMRepositoryCredential(IServerContext context) {
		this.context = context;
		
		// A null context makes this instance use the process-wide server context for its own
		// session, module and authorization lookups.
		if (this.context == null) {
			this.context = J2seServerContext.getInstance();
		}
		
		repositoryAttribute = new UCMRepositoryAttribute(context);
		repositoryRelation = new UCMRepositoryRelation(context);
		repositoryBaseObject = new UCMRepositoryBaseObject(context);
		repositoryCredentialTag = new UCMRepositoryCredentialTag(context);
		repositoryCheckoutEntry = new UCMRepositoryCheckoutEntry(context);
		repositoryBaseObjectAttribute = new UCMRepositoryBaseObjectAttribute(context);	
		repositoryIndex = new UCMRepositoryIndex(context);
		repositoryCredentialUsage = new UCMRepositoryCredentialUsage(context);
	}
	
	/**
	 * Central credential query: null search criteria mean no filter and null result criteria fall
	 * back to a default object. The query runs once; each row is then checked by CredentialAuthz,
	 * and only then are the optional parts named by the result criteria loaded. Rows the session
	 * may not see are dropped without an error, so the list can be shorter than the query's row
	 * count.
	 */
	public List<UCMCredentialTO> getCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO searchCriteria, UCMResultCriteriaCredentialTO resultCriteria) {
		final MethodLogger ml = MethodLogger.enter(logger, this.getClass().getSimpleName() + ".getCredentialTOs");
		
		List<UCMCredentialTO> res = new ArrayList<UCMCredentialTO>();
		
		HibernatePersistenceProvider.SessionWrapper sw = null;
		try {
			if (searchCriteria == null)
				searchCriteria = new UCMSearchCriteriaCredentialTO();
			
			if (resultCriteria == null)
				resultCriteria = new UCMResultCriteriaCredentialTO(false);
			
			StringBuffer sql = new StringBuffer();
			sql.append("from UCMCredentialTO UCMCredential ");
			
			// Dynamic tags are not stored on credentials, so the tag UUIDs are first turned into
			// the safes and connectors they select. For example, tag t1 selecting safes s1 and s2
			// and no connector becomes setDynamicTag(equal, [s1, s2], equal, null); an empty
			// lookup result is passed as a null array, not an empty one.
			UCMCriteriaTO dynamicTagUuids = searchCriteria.getDynamicTagUuid();
			if (dynamicTagUuids != null) {
				Object value = dynamicTagUuids.getValue();
				if (value != null && (value instanceof String[]) && ((String[])value).length >= 1) {
					String[] arr = (String[]) value;
					List<String> safeUuids = new ArrayList<String>();
					List<String> connectorUuids = new ArrayList<String>();
					
					safeUuids = repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordSafe, arr, new HashMap<>());
					connectorUuids = repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordTargetResource, arr, new HashMap<>());
					
					String[] arrSafeUuids = null;
					if (safeUuids != null && !safeUuids.isEmpty()) {
						arrSafeUuids = safeUuids.toArray(new String[safeUuids.size()]);
					}
					
					String[] arrConnectorUuids = null;
					if (connectorUuids != null && !connectorUuids.isEmpty()) {
						arrConnectorUuids = connectorUuids.toArray(new String[connectorUuids.size()]);
					}
					
					searchCriteria.setDynamicTag(OPERATOR.equal, arrSafeUuids, OPERATOR.equal, arrConnectorUuids);
				}
			}
			
			// The generator writes the HQL condition text and adds the matching positional values
			// to params in the same order, so params index 0 binds the first question mark in
			// sqlCriteria.
			UCMCriteriaGeneratorCredential generator = new UCMCriteriaGeneratorCredential(searchCriteria, "UCMCredential");
			StringBuffer sqlCriteria = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			
			generator.genCriteria(sqlCriteria, params);
			
			// The where keyword is added only when the generator produced a condition, so an empty
			// criteria object selects every credential.
			if (sqlCriteria.length() > 0) {
				sql.append("where ").append(sqlCriteria);
			}
			
			logger.trace("getCredentialTO [" + sql.toString() + "], params" + params);
			// Reads open the wrapper with true; the update and delete paths below open it with
			// false and call commit themselves.
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			
			Query q = sw.getSession().createQuery(sql.toString());
			// A max result of -1 means no limit. Paging is applied to the raw query before
			// authorization, so with max 50 and first 100 the query returns rows 100 to 149 and
			// fewer than 50 may survive the check below.
			if (resultCriteria.getMaxResult() != -1) {
				q.setMaxResults(resultCriteria.getMaxResult());
			}
			
			q.setFirstResult(resultCriteria.getFirstResult());
			// Parameters are bound by position starting at 0, in the order the generator appended
			// them.
			for (int nI = 0; nI < params.size(); nI++) {
				q.setParameter(nI, params.get(nI));
			}
			
			@SuppressWarnings("unchecked")
			List<UCMCredentialTO> queryResult = q.list();
			
			// One authorization cache per call, so each connector and safe decision is reused only
			// for rows of this query.
			CredentialAuthz crauthz = new CredentialAuthz(session);
			
			for (Object obj:queryResult) {
				UCMCredentialTO credential = (UCMCredentialTO)obj;
				
				// Authorization Check
				if (!crauthz.isAuthorized(credential))	continue;

				// Set for every returned credential, whatever the result criteria say, because
				// search summaries copy this flag.
				credential.setAllowMultipleRequest(isAllowMultipleRequest(session, credential));
				
				if (resultCriteria.isIncludePassword()) {
					// The stored password is decrypted only on request, so callers that don't ask
					// for it never get a clear-text value on the object.
					Password pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(credential)));
					credential.setPassword(pwd);
				}
				
				if (resultCriteria.isIncludeAttribute()) {
					// Attributes are loaded first; the shared-root, functional-ID and
					// command-restriction values below are set only inside this branch, so they
					// stay unset when attributes are not requested.
					credential.getAttributes().loadAll(repositoryAttribute.getAttributeTOsByUuid(sw.getSession(), credential.getUUID()));
					
					// set credential root flag
					credential.setCredIsSu(EnumConstant.ObjectClass.UCMCredentialRoot.equals(credential.getObjectClass()) ||
							 EnumConstant.ObjectClass.UCMCredentialPrivileged.equals(credential.getObjectClass()) );
					
					// set pointer to credential shared root password
					String suCredUuid = credential.getSharedRootCredential();
					
					// The referenced credential is fetched through a nested getCredentialTOs call
					// with its own session wrapper and authorization check; if it is missing or
					// the session may not see it, the result is null and the su fields stay unset.
					if (suCredUuid != null && !suCredUuid.isEmpty()) {
						UCMResultCriteriaCredentialTO resultCriteriaSuCred = new UCMResultCriteriaCredentialTO(false);
						resultCriteriaSuCred.setIncludePassword(true);
						// Assume only one super user credential
						UCMCredentialTO suCred = getCredentialTOByUuid(session, suCredUuid, resultCriteriaSuCred);
						if (suCred != null) {
							credential.setHasSuCred(true);
							credential.setSuId(suCred.getUserId());
							credential.setSuPwd(suCred.getPassword());
						}
					}
					
					String funcCredUuid = credential.getFunctionalIdCredential();
					// Same pattern as the shared root: a non-empty functional ID credential UUID
					// is resolved with its password, and its user ID and password are copied onto
					// this credential.
					if (funcCredUuid != null && !funcCredUuid.isEmpty()) {
						UCMResultCriteriaCredentialTO resultCriteriaFuncCred = new UCMResultCriteriaCredentialTO(false);
						resultCriteriaFuncCred.setIncludePassword(true);
						// Assume only one functional ID credential
						UCMCredentialTO funcCred = getCredentialTOByUuid(session, funcCredUuid, resultCriteriaFuncCred);
						if (funcCred != null) {
							credential.setHasFunctCred(true);
							credential.setFunctId(funcCred.getUserId());
							credential.setFunctPwd(funcCred.getPassword());
						}
					}
					
					// set command restriction
					credential.setCommandRestriction(genCredCommandRestriction(credential.getAttrCommandRestriction()));
				}
				
				if (resultCriteria.isIncludeRoleAssignment()) {
					// Privileges are read from the relation store and loaded into the role
					// assignment list as existing entries, not as additions.
					Collection<UCMCredentialPrivilegeTO> privileges = repositoryRelation.getUCMPrivileges(sw.getSession(), new UCMCredential(credential));
					credential.getRoleAssignments().loadAll(privileges);
				}

				if (resultCriteria.isIncludeConnector()) {
					// Connector and safe are fetched through the base-object repository with the
					// caller's session rather than the query's Hibernate session.
					PasswordTargetResourceTO connectorTO = repositoryBaseObject.getConnectorTOByUuid(session, credential.getTargetResourceUUID(), true, true, null);
					credential.setTargetResource(connectorTO);
				}

				if (resultCriteria.isIncludeSafe()) {
					PasswordSafeTO safeTO = repositoryBaseObject.getPasswordSafeTOByUuid(session, credential.getSafeUUID(), true, true, null);
					credential.setSafe(safeTO);
				}
				
				if (resultCriteria.isIncludeStaticTag()) {
					// Static tag descriptors may come back as null, which is treated as no tags.
					List<UCMCredentialTagDescriptor> desc = repositoryCredentialTag.getCredentialTagDescriptorByUuid(sw.getSession(), credential.getUUID());
					if (desc != null) {
						for (UCMCredentialTagDescriptor d : desc) {
							credential.addCredentialTagDescriptor(d);
						}
					}
				}

				if (resultCriteria.isIncludeCheckoutEntry()) {	
					// Checkout entries are converted one by one to transfer objects, so the
					// credential carries TOs, not repository entities.
					List<UCMCheckoutEntry> entries = this.repositoryCheckoutEntry.getCheckoutEntries(sw.getSession(), credential, null, null);
					List<UCMCheckoutEntryTO> entriesTO = new ArrayList<UCMCheckoutEntryTO>();
					for (UCMCheckoutEntry entry:entries) {
						entriesTO.add(entry.toCheckoutEntryTO());
					}
					credential.setCheckoutEntries(entriesTO);
				}
				
				// for processing complete, set all to unchanged
				credential.markClean();
				
				res.add(credential);
			}
		} finally {
			// Runs on success and on any exception, so the session wrapper is always released and
			// the method logger always closed.
			UCMRepositoryHelper.closeSessionWrapper(sw);
			ml.exit();
		}
		
		return res;
	}
	
	/**
	 * Wraps the single TO lookup in a UCMCredential; returns null when no credential with that
	 * UUID exists or the session may not see it.
	 */
	public IUCMCredential getCredentialByUuid(ISession session, String uuid, boolean makeComplete) {
		logger.trace("getCredentialByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete);

		UCMCredentialTO credentialTO = getCredentialTOByUuid(session, uuid, new UCMResultCriteriaCredentialTO(makeComplete));
		IUCMCredential credential = null;
		if (credentialTO != null) {
			credential = new UCMCredential(credentialTO);
		}
		
		return credential;
	}

	/**
	 * Convenience overload that turns the boolean into a result-criteria object and delegates.
	 */
	public UCMCredentialTO getCredentialTOByUuid(ISession session, String uuid, boolean makeComplete) {
		logger.trace("getCredentialTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete);
		
		return getCredentialTOByUuid(session, uuid, new UCMResultCriteriaCredentialTO(makeComplete));
	}
	
	public IUCMCredential getCredentialByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria) {
		logger.trace("getCredentialByUuid, uuid:" + uuid + ",resultCriteria:" + (resultCriteria != null ? resultCriteria.toString() : "null"));

		UCMCredentialTO credentialTO = getCredentialTOByUuid(session, uuid, resultCriteria);
		IUCMCredential credential = null;
		if (credentialTO != null) {
			credential = new UCMCredential(credentialTO);
		}
		
		return credential;
	}
		
	/**
	 * Searches by UUID equality and returns the first row or null, so an unauthorized credential
	 * looks the same as a missing one.
	 */
	public UCMCredentialTO getCredentialTOByUuid(ISession session, String uuid, UCMResultCriteriaCredentialTO resultCriteria) {
		logger.trace("getCredentialTOByUuid, uuid:" + uuid + ",resultCriteria:" + (resultCriteria != null ? resultCriteria.toString() : "null"));
		
		UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
		searchCriteria.setUuid(OPERATOR.equal, uuid);
		
		List<UCMCredentialTO> credentials = getCredentialTOs(session, searchCriteria, resultCriteria);
		return credentials != null && credentials.size() > 0 ? credentials.get(0) : null;
	}

	/**
	 * Overload that builds result criteria from the boolean; the uuids array is used to write the
	 * trace line, so it must not be null.
	 */
	public List<UCMCredentialTO> getCredentialTOByUuids(ISession session, String[] uuids, boolean makeComplete) {
		logger.trace("getCredentialTOByUuids, uuids:" + Arrays.asList(uuids).toString() + ",makeComplete:" + makeComplete);
		
		return getCredentialTOByUuids(session, uuids, new UCMResultCriteriaCredentialTO(makeComplete));
	}

	/**
	 * One query for all UUIDs; credentials not found or not visible to the session are left out
	 * without notice, so the list may be shorter than the array.
	 */
	public List<UCMCredentialTO> getCredentialTOByUuids(ISession session, String[] uuids, UCMResultCriteriaCredentialTO resultCriteria) {
		logger.trace("getCredentialTOByUuids, uuids:" + Arrays.asList(uuids).toString() + ",resultCriteria:" + (resultCriteria != null ? resultCriteria.toString() : "null"));
		
		UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
		searchCriteria.setUuid(OPERATOR.equal, uuids);
		
		return getCredentialTOs(session, searchCriteria, resultCriteria);
	}

	public UCMCredentialTO getCredentialTOById(ISession session, String id, boolean makeComplete) {
		logger.trace("getCredentialTOById, id:" + id + ",makeComplete:" + makeComplete);

		return getCredentialTOById(session, id, new UCMResultCriteriaCredentialTO(makeComplete));
	}

	/**
	 * Matches the credential ID exactly, with no wildcard, and returns the first visible match or
	 * null.
	 */
	public UCMCredentialTO getCredentialTOById(ISession session, String id, UCMResultCriteriaCredentialTO resultCriteria) {
		logger.trace("getCredentialTOById, id:" + id + ",resultCriteria:" + (resultCriteria != null ? resultCriteria.toString() : "null"));
		
		UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
		searchCriteria.setId(OPERATOR.equal, MatchMode.exact, id);
		
		List<UCMCredentialTO> credentials = getCredentialTOs(session, searchCriteria, resultCriteria);
		return credentials != null && credentials.size() > 0 ? credentials.get(0) : null;
	}

	public List<UCMCredentialTO> getCredentialsTOByIds(ISession session, String[] ids, boolean makeComplete) {
		logger.trace("getCredentialTOById, id:" + (ids != null ? Arrays.asList(ids).toString() : "null" ) + ",makeComplete:" + makeComplete);

		return getCredentialsTOByIds(session, ids, new UCMResultCriteriaCredentialTO(makeComplete));
	}

	/**
	 * Matches every given ID exactly in one query; unlike the UUID variant, a null array is
	 * allowed when writing the trace line.
	 */
	public List<UCMCredentialTO> getCredentialsTOByIds(ISession session, String[] ids, UCMResultCriteriaCredentialTO resultCriteria) {
		logger.trace("getCredentialTOById, id:" + (ids != null ? Arrays.asList(ids).toString() : "null" ) + ",resultCriteria:" + (resultCriteria != null ? resultCriteria.toString() : "null"));
		
		UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
		searchCriteria.setId(OPERATOR.equal, MatchMode.exact, ids);
		
		return getCredentialTOs(session, searchCriteria, resultCriteria);
	}
	
	/**
	 * Retrieve the available credentials for check out
	 * @param session
	 * @param criteria
	 * @return
	 */
	public List<UCMCredentialSearchResultTO> getAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria) {
		// A null result criteria lets the private builder create its own, which it then widens to
		// include attributes and connector.
		return getAvailableUCMCredentialSearchResultTOs(session, criteria, null);
	}
	
	/**
	 * Turns the available-credential search into summary rows. It overwrites any type filter on
	 * the caller's criteria with the four checkout-able credential classes and always turns on
	 * attribute and connector loading, because the summary below reads connector fields. Both
	 * criteria objects given by the caller are changed in place.
	 */
	private List<UCMCredentialSearchResultTO> getAvailableUCMCredentialSearchResultTOs(ISession session, UCMSearchCriteriaCredentialTO criteria, UCMResultCriteriaCredentialTO resultCriteria) {
		
		if (criteria == null)
			criteria = new UCMSearchCriteriaCredentialTO();
		
		List<String> types = new ArrayList<String>();
		types.add(UCMObjectClassPersistenceMapping.UCMCredential.name());
		types.add(UCMObjectClassPersistenceMapping.UCMCredentialRoot.name());
		types.add(UCMObjectClassPersistenceMapping.UCMCredentialPrivileged.name());
		types.add(UCMObjectClassPersistenceMapping.UCMCredentialPart.name());
		
		criteria.setType(OPERATOR.equal, types.toArray(new String[0]));
		
		if (resultCriteria == null)
			resultCriteria = new UCMResultCriteriaCredentialTO(false);
		
		resultCriteria.setIncludeAttribute(true);
		resultCriteria.setIncludeConnector(true);
		
		List<UCMCredentialTO> credentialTOs = null;
		// A quick-search value sends the search to the full-text index path; otherwise the regular
		// database search is used.
		if (criteria.getQuickSearch() != null ) {
			credentialTOs = getIndexedAvailableCredentialTOs(session, criteria, resultCriteria);
		} else {
			credentialTOs = getAvailableCredentialTOs (session, criteria, resultCriteria);
		}
		
		List<UCMCredentialSearchResultTO> res = new ArrayList<UCMCredentialSearchResultTO>();
		if (credentialTOs != null && credentialTOs.size() > 0) {
			for (UCMCredentialTO credentialTO: credentialTOs) {
				UCMCredentialSearchResultTO SearchResultCredentialTO = new UCMCredentialSearchResultTO();
				SearchResultCredentialTO.setUuid(credentialTO.getUUID());
				
				SearchResultCredentialTO.setId(credentialTO.getId());
				SearchResultCredentialTO.setDescription(credentialTO.getDescription());
				SearchResultCredentialTO.setState(credentialTO.getWorkflowState());
				SearchResultCredentialTO.setUserId(credentialTO.getUserId());
				String lastCheckedInByUuid = credentialTO.getLastCheckedInByUUID();
				// The last user who checked the credential in is shown as id(name), for example
				// u01(Operator); a blank UUID or an unknown user leaves the field unset.
				if (lastCheckedInByUuid != null && !lastCheckedInByUuid.isEmpty()) {

					IBaseObject user = repositoryBaseObject.getBaseObjectByUuid(session, credentialTO.getLastCheckedInByUUID(), EnumConstant.ObjectClass.User, false, true, null);
					if (user != null)
						SearchResultCredentialTO.setLastCheckoutBy(user.getId() + "(" + user.getName() + ")");
				}
				
				SearchResultCredentialTO.setLastCheckoutTime(credentialTO.getLastCheckedOutTime());
				SearchResultCredentialTO.setLastPasswordUpdateTime(credentialTO.getLastPasswordUpdateTime());
				// Reads the connector that includeConnector made the query load, so this mapping
				// depends on that flag being set above.
				SearchResultCredentialTO.setConnectorId(credentialTO.getTargetResource().getId());
				SearchResultCredentialTO.setConnectorName(credentialTO.getTargetResource().getName());
				SearchResultCredentialTO.setConnectorType(credentialTO.getTargetResource().getHandlerClass());
				SearchResultCredentialTO.setAllowMultipleRequest(credentialTO.isAllowMultipleRequest());
				
				res.add(SearchResultCredentialTO);
			}
		}
		
		return res;
	}
	
	/**
	 * Available credentials with attributes but without connector, safe, tags or password, for
	 * light list views.
	 */
	public List<UCMCredentialTO> getSummaryAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria) {
		
		UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
		resultCriteria.setIncludeAttribute(true);
		return getAvailableCredentialTOs(session, criteria, resultCriteria);
	}

	/**
	 * Finds credentials the session's user may check out: it restricts state, usage mode and
	 * status on the caller's criteria, then adds an access-policy filter built from the user, the
	 * user's groups and the safes and connectors picked by their dynamic tags, unless the caller
	 * set one.
	 */
	public List<UCMCredentialTO> getAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria, UCMResultCriteriaCredentialTO resultCriteria) {
		MethodLogger ml = MethodLogger.enter(logger, this.getClass().getSimpleName() + ".getAvailableCredentialTOs");
		List<UCMCredentialTO> res = new ArrayList<>();
		try {
			if (criteria == null) {
				criteria = new UCMSearchCriteriaCredentialTO();
			}
			
			// Only these four workflow states count as available; any other state is left out even
			// for authorized users.
			List<Integer> state = new ArrayList<Integer>();
			state.add(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code());
			state.add(IUCMConstant.WorkflowState.CHECKED_OUT.code());
			state.add(IUCMConstant.WorkflowState.PENDING_RESET.code());
			state.add(IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code());
			
			// Getting the user and group in the session in order to applied to the dynamic assigment
			List<String> requesterUuids = new ArrayList<String>();
			// The requester set is the user's own UUID plus each group UUID, so group-level
			// assignments count too.
			requesterUuids.add(session.getUserUUID());
			if (session.getAuthenticatedUser().getGroups() != null) {
				for (IGroup group : session.getAuthenticatedUser().getGroups()) {
					requesterUuids.add(group.getUUID());
				}
			}
			
			// Get all the dynamic tags assigned to this requester
			UCMAccessPolicy accessPolicy = (UCMAccessPolicy) context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "DynamicRequesterAccessPolicy");
			List<String> dynamicTagsUUID = new ArrayList<String>();
			if (accessPolicy != null) {
				List<UCMRule> rules = accessPolicy.getRules(requesterUuids);
				if ( rules != null && !rules.isEmpty()){
					for (UCMRule rule : rules) {
						// Each matching rule contributes its selected dynamic tag; rules without
						// one are skipped.
						IBaseObject dynamicTag = rule.getAttributeBaseObjectValueWithDefault("dynamicTagSelection");
						if (dynamicTag != null) {
							dynamicTagsUUID.add(dynamicTag.getUUID());
						}
					}
				}
			}		
			
			List<String>safeUuids = new ArrayList<String>();
			List<String>connectorUuids = new ArrayList<String>();
			// Tags are resolved to safe and connector UUIDs only when at least one tag was found,
			// which saves two lookups for users with no dynamic rules.
			if (dynamicTagsUUID != null && !dynamicTagsUUID.isEmpty()) {
				safeUuids =  repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordSafe, dynamicTagsUUID.toArray(new String[0]), new HashMap<>());
				connectorUuids =  repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordTargetResource, dynamicTagsUUID.toArray(new String[0]), new HashMap<>());
			}		
			
			// These three filters replace any values the caller put on the same fields.
			criteria.setState(OPERATOR.equal, state.toArray(new Integer[0]));
			criteria.setUsageMode(OPERATOR.equal, IUCMConstant.UsageMode.INTERACTIVE_ONLY.code());
			criteria.setStatus(OPERATOR.equal, EnumConstant.ObjectStatus.Activated.name());

			// A caller-supplied access policy is kept as is; getAvailableCredentialByRequesterUUID
			// relies on this to search for one requester without group expansion.
			if (criteria.getAccessPolicy() == null) {
				criteria.setAccessPolicy(	OPERATOR.equal, requesterUuids.toArray(new String[0]), 
											OPERATOR.equal,safeUuids.toArray(new String[0]), 
											OPERATOR.equal, connectorUuids.toArray(new String[0]));
			}
			
			res = getCredentialTOs(session, criteria, resultCriteria);
			
		}finally {
			ml.exit();
		}
		
		return res;
	}
	
	/**
	 * Retrieve the credential for the specified user on the specified connector
	 * @param session
	 * @param userId
	 * @param connectorUuid
	 * @return
	 */
	public UCMCredentialTO getCredentialTOByUserIdAndConnectorUuid(ISession session, String userId, String connectorUuid) {
		// The user ID must match exactly and the connector UUID is given through the request UUID
		// criterion; the first visible match is returned, or null.
		UCMSearchCriteriaCredentialTO criteria = new UCMSearchCriteriaCredentialTO();
		criteria.setUserId(OPERATOR.equal, MatchMode.exact, userId);
		criteria.setRequestUuid(OPERATOR.equal, connectorUuid);

		UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
		resultCriteria.setIncludeAttribute(true);
		
		List<UCMCredentialTO> res = getCredentialTOs(session, criteria, resultCriteria);
		
		return res != null && !res.isEmpty() ? res.get(0) : null;
	}
	
	/**
	 * Retrieves user ID's linked to credentials of the connector.
	 * 
	 * @param session system session
	 * @param connectorUuid UUID of connector
	 * @param excludedUserIds user ID's to exclude from result
	 * @return user ID's linked to credentials of the connector
	 */
	public List<UCMUserTO> getCredentialUserIdsByConnectorUuid(ISession session, String connectorUuid, List<String> excludedUserIds) {
		// Returns the user IDs of activated credentials on the connector, minus the excluded ones,
		// as handed back by UCMTargetResourceUtil. Any exception is logged and an empty list is
		// returned instead of being thrown.
		UCMTargetResourceUtil util = new UCMTargetResourceUtil();
		List<UCMUserTO> result = new ArrayList<>();
		SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hSession = sw.getSession();
			Query query = hSession.createQuery("select userId from UCMCredentialTO cred where cred.targetResourceUUID=? and cred.status=?");
			query.setParameter(0, connectorUuid);
			query.setParameter(1, EnumConstant.ObjectStatus.Activated.name());
			
			List<String> ids = query.list();
			IBaseObject targetRsc = QueryUtil.getObject(connectorUuid, false);
			
			// For connectors of the Windows kind the exclusion ignores case; for all other kinds
			// it is exact. With ids [Admin, svc] and excluded [admin], the Windows branch keeps
			// [svc] while the other branch keeps both.
			if(excludedUserIds != null && !excludedUserIds.isEmpty()){
				
				if(IUCMConstant.TargetResource.isWindows(targetRsc.getHandlerClass())) {
					// Removal works on a copy while iterating the original list, which avoids a
					// ConcurrentModificationException; each ID is removed at most once per match.
					List<String> processedIds = new ArrayList<String>(ids);
					for (String id: ids) {
						for (String excludeStr : excludedUserIds) {
							if (id.equalsIgnoreCase(excludeStr)) {
								processedIds.remove(id);
								break;
							}
						}
					}
					ids = processedIds;
				} else {
					// List.removeAll compares with equals, so it is case-sensitive and removes
					// every occurrence of each excluded ID.
					ids.removeAll(excludedUserIds);
				}
			}
			
			result = util.checkUserExistInUcm(connectorUuid, ids);
		} catch (Exception e) {
			logger.error("Failed to list credential users from target resource, UUID=" + connectorUuid, e); 
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
		
		return result;
	}
	
	/**
	 * Retrieves credentials that need to be verified/repaired according to the specified connector and safe.
	 * 
	 * @param session
	 * @param boTargetResource
	 * @param boSafe
	 * @return credentials that need to be verified/repaired according to the specified connector and safe.
	 */
	public List<UCMCredentialTO> getCredentialTOsToVerify(ISession session, IBaseObject boTargetResource, IBaseObject boSafe) {
		// Builds one HQL query for the connector and safe given. A single credential qualifies if
		// it is checked out or overdue, or, when the safe has an expiry, available with a password
		// not yet older than the cutoff. A multipart credential qualifies if some part meets that
		// test and no part is in another state or, with an expiry, is available with an expired
		// password. Rows are not passed through CredentialAuthz.
		IPasswordSafe safe = (IPasswordSafe) boSafe;
		PasswordTargetResource tr = (PasswordTargetResource) boTargetResource;
		int pwdExpDays = safe.getPasswordExpiryDays();
		
		SessionWrapper sw = null;
		try {
			// Cutoff time from the safe's policy; when the safe has no expiry it is not used,
			// because every date clause below is added only when pwdExpDays is positive.
			final Date dateExpired = calculatePasswordExpirationDateBySafe(session, boSafe);
			List<String> multipartBaseObjects = new ArrayList<>();
			multipartBaseObjects.add(ObjectClass.UCMCredentialMultipart.toString());
			multipartBaseObjects.add(ObjectClass.UCMCredentialPart.toString());
			
			ArrayList<Serializable> qparms = new ArrayList<Serializable>();
			StringBuffer bufSql = new StringBuffer();
			bufSql.append("from ");
			
			bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(ObjectClass.UCMCredential).getSimpleName() + " cred ");
			// Question marks and qparms are appended side by side, so each value must be added in
			// the same order as its placeholder appears in the text.
			UCMRepositoryHelper.appendSqlEqualFilter("cred.targetResourceUUID", tr.getUUID(), qparms, bufSql);
			UCMRepositoryHelper.appendSqlEqualFilter("cred.safeUUID", safe.getUUID(), qparms, bufSql);
			UCMRepositoryHelper.appendSqlEqualFilter("cred.status", EnumConstant.ObjectStatus.Activated.name(), qparms, bufSql);
			bufSql.append(" and (cred.intWorkflowState in (?,?) ");
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.CHECKED_OUT.code()));
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code()));
			
			// On or after the cutoff means the password is still valid; expired available
			// credentials are handled by listExpiredCredentialsBySafe instead.
			if (pwdExpDays > 0) {
				bufSql.append("or (cred.intWorkflowState in (?) ");
				qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
				bufSql.append("and cred.lastPasswordUpdateTime >= ? "); 
				qparms.add(dateExpired);
				bufSql.append(") ");
			}
			
			bufSql.append(") ");
			// The first branch covers plain credentials (neither multipart nor part); the second
			// covers a multipart parent, judged only by its parts through subqueries on
			// parentCredentialUUID.
			bufSql.append("and ((");
			bufSql.append("cred.class not in ");
			bufSql.append(QueryHelper.buildInQuery(multipartBaseObjects) + " ");
			bufSql.append(") ");
			bufSql.append("or (");
			bufSql.append("cred.class in ('" + ObjectClass.UCMCredentialMultipart.toString() + "') ");
			bufSql.append("and cred.UUID in (");
			bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
			// At least one part must be checked out, overdue, or (with an expiry) available with a
			// still-valid password for the parent to be chosen.
			bufSql.append("(part.intWorkflowState in (?,?) ");
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.CHECKED_OUT.code()));
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code()));
			
			if (pwdExpDays > 0) {
				bufSql.append("or (part.lastPasswordUpdateTime >= ? ");
				qparms.add(dateExpired);
				bufSql.append("and part.intWorkflowState in (?) ");
				qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
				bufSql.append(")"); 
			}
			
			bufSql.append(") ");
			bufSql.append(") ");
			// The parent is excluded if any part is in a state other than the three handled ones
			// or, with an expiry, is available with an expired password.
			bufSql.append("and cred.UUID not in (");
			bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
			bufSql.append("part.intWorkflowState not in (?,?,?) ");
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.CHECKED_OUT.code()));
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.CHECKIN_OVERDUE.code()));
			
			if (pwdExpDays > 0) {
				bufSql.append("or (part.lastPasswordUpdateTime < ? ");
				qparms.add(dateExpired);
				bufSql.append("and part.intWorkflowState in (?) ");
				qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
				bufSql.append(")"); 
			}
			
			// Closes, in order, the not-in subquery, the multipart branch and the outer pair
			// opened before the class test.
			bufSql.append(")");
			bufSql.append(")");
			bufSql.append(")");
			
			logger.trace("listCredentialsToVerify [" + bufSql.toString() + "], params=" + qparms);
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hSession = sw.getSession();
			Query query = hSession.createQuery(bufSql.toString());
			for (int i=0;i<qparms.size();i++) 
				query.setParameter(i, qparms.get(i));
			
			List<UCMCredentialTO> credentials = new ArrayList<>();
			@SuppressWarnings("unchecked")
			List<Object> result = query.list();
			// A row may come back as an Object array; the credential entity is taken from index 0
			// in that case.
			for (Object o1: result) {
				UCMCredentialTO credential = null;
				if (o1 instanceof Object[]) {
					Object[] o2 = (Object[])o1;
					credential = (UCMCredentialTO)o2[0];
				} else {
					credential = (UCMCredentialTO)o1;
				}

				// Each credential gets its clear password and attributes while the Hibernate
				// session is still open.
				setCredPasswordAndAttributes(hSession, credential);
				credentials.add(credential);
			}
			
			return credentials;
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}
	
	/**
	 * List the credentials that are activated and have password expired according to safe's password expiration policy.
	 * 
	 * @param session System session
	 * @return list of expired credential
	 */
	public Collection<UCMCredentialTO> listExpiredCredentials(ISession session) {
		// Merges the expired credentials of every password safe; safes with no expiry return null
		// from the per-safe search and add nothing.
		List<UCMCredentialTO> creds = new ArrayList<>();
		
		// Getting all safes
		Collection<? extends IBaseObject> safes = repositoryBaseObject.getBaseObjectsByCriteria(session, "", null, ObjectClass.PasswordSafe, true, true, null);
		if (safes != null) {
			for (IBaseObject safe: safes) {
				logger.debug("search credentials under safe '" + safe.getId() + "'");
				Collection<UCMCredentialTO> credsTmp = listExpiredCredentialsBySafe(session, safe);
				if (credsTmp != null) {
					logger.debug("found " + credsTmp.size() + " credentials under safe '" + safe.getId() + "'");
					creds.addAll(credsTmp);
				} else {
					logger.debug("credentials under safe '" + safe.getId() + "' is empty");
				}
			}
		} else {
			logger.warn("listExpiredCredentials: safe not found");
		}
		
		return creds;
	}
	
	/**
	 * List the credentials waiting to be reset.
	 * 
	 * @param session System session
	 * @return credentials waiting to be reset.
	 */
	public Collection<UCMCredentialTO> getPendingResetCredentials(ISession session) {
		// Finds activated credentials waiting for a reset: plain credentials in PENDING_RESET, and
		// multipart parents with at least one part in PENDING_RESET. The status test is outside
		// the or-group, so it applies to both branches. Rows are not passed through
		// CredentialAuthz.
		SessionWrapper sw = null;
		try {
			List<String> multipartBaseObjects = new ArrayList<>();
			multipartBaseObjects.add(ObjectClass.UCMCredentialMultipart.toString());
			multipartBaseObjects.add(ObjectClass.UCMCredentialPart.toString());
			
			ArrayList<Serializable> qparms = new ArrayList<Serializable>();
			StringBuffer bufSql = new StringBuffer();
			bufSql.append("from ");
			bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(ObjectClass.UCMCredential).getSimpleName() + " cred ");
			// The double opening bracket groups the plain and multipart branches so that the
			// status condition appended later holds for both.
			bufSql.append("where ((");
			bufSql.append("cred.class not in ");
			bufSql.append(QueryHelper.buildInQuery(multipartBaseObjects) + " ");
			bufSql.append("and cred.intWorkflowState in (?) ");
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.PENDING_RESET.code()));
			bufSql.append(") ");
			bufSql.append("or (");
			bufSql.append("cred.class in ('" + ObjectClass.UCMCredentialMultipart.toString() + "') ");
			bufSql.append("and cred.UUID in (");
			bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
			bufSql.append("part.intWorkflowState in (?) ");
			qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.PENDING_RESET.code()));
			bufSql.append(") ");
			bufSql.append(")) ");
			bufSql.append("and cred.status = ? ");
			qparms.add(EnumConstant.ObjectStatus.Activated.name());
			logger.trace("listPendingResetCredentials [" + bufSql.toString() + "], params=" + qparms);
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hSession = sw.getSession();
			Query query = hSession.createQuery(bufSql.toString());
			for (int i=0;i<qparms.size();i++) 
				query.setParameter(i, qparms.get(i));
			
			List<UCMCredentialTO> credentials = new ArrayList<>();
			@SuppressWarnings("unchecked")
			List<Object> result = query.list();
			for (Object o1: result) {
				UCMCredentialTO credential = null;
				if (o1 instanceof Object[]) {
					Object[] o2 = (Object[])o1;
					credential = (UCMCredentialTO)o2[0];
				} else {
					credential = (UCMCredentialTO)o1;
				}

				setCredPasswordAndAttributes(hSession, credential);
				credentials.add(credential);
			}
			
			return credentials;
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}
	
	/**
	 * Returns a multipart credential's parts ordered by partIndex with decrypted passwords, or
	 * null (not an empty list) when the parent has no parts.
	 */
	public List<UCMCredentialPartTO> getCredentialPartTOsByParentUUID(String parentUUID) {
		MethodLogger ml = MethodLogger.enter(logger, this.getClass().getSimpleName() + ".getCredentialPartTOsByParentUUID", parentUUID);
		
		SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Query query = sw.getSession().createQuery("from UCMCredentialPartTO where parentCredentialUUID = ? order by partIndex");
			query.setParameter(0, parentUUID);		
			@SuppressWarnings("unchecked")
			List<UCMCredentialPartTO> list = query.list(); 
			if (list.size() <= 0)
				return null;

			for (UCMCredentialPartTO credentialPartTO: list) {
				// Each part is decrypted on its own, so the parts may use different stored
				// encryption states.
				Password pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(credentialPartTO)));
				credentialPartTO.setPassword(pwd);
			}
		
			return list;
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
			ml.exit();
		}
	}
	
	/**
	 * Joins the clear passwords of the parts in partIndex order; parts "ab" and "cd" give "abcd",
	 * and a parent with no parts gives an empty string.
	 */
	public String getCredentialMultipartPassword(String parentUUID) {
		List<UCMCredentialPartTO> lst = getCredentialPartTOsByParentUUID(parentUUID);
		String pwd = "";
		if (lst != null && lst.isEmpty() == false) {
			for (UCMCredentialPartTO cred: lst) 
				pwd += cred.getPassword().getClearValue();
		}

		return pwd;	
	}
		
	
	/**
	 * Retrieves credential TO for edit, create new TO if not
	 * exist and returns the new created TO.
	 * @param hs Hibernate Session
	 * @param credential TO to copy or update
	 * @return new created TO
	 */
	public static UCMCredentialTO editCredential(Session hs, UCMCredentialTO credential) {
		UCMCredentialTO editable;
		if (credential.getUUID() == null || credential.getUUID().length() == 0) {
			editable = credential;			
			editable.setUUID(UUIDUtil.nextUUIDBase64URLSafe());
		} else {
			// Old credential
			editable = (UCMCredentialTO)hs.get(UCMCredentialTO.class, credential.getUUID());
			if (editable == null) {
				editable = credential;
			} else {
				if (editable.getVersion() != credential.getVersion()) {
					throw new UCMException("Update Credential fails, version is different from database");
				} 
				editable.setFrom(credential);
			}
		}
		return editable;
	}
	
	/**
	 * Creates or updates credential to the datastore.
	 * @param hs Hibernate Session
	 * @param credential Credential to be saved
	 * @return saved credential
	 */
	public UCMCredentialTO saveCredential(Session hs, UCMCredentialTO credential) {
		// Saves or updates whichever object editCredential chose, so the returned instance is the
		// one attached to the session and may differ from the argument.
		UCMCredentialTO editable = editCredential(hs, credential);
		hs.saveOrUpdate(editable);
		return editable;	
	}
	
	/**
	 * Saves all given credentials in one write session and commits once at the end; if any save
	 * throws, the commit is skipped and the wrapper is closed without it. Results are in the same
	 * order as the credentials.
	 */
	public List<ResultTO> updateCredential(ISession session, UCMSaveParamCredentialTO criteria, IUCMCredential ...credentials) {
		List<ResultTO> results = new ArrayList<>();

		SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
			for (IUCMCredential credential: credentials) {	
				ResultTO result = updateCredential(sw.getSession(), credential, criteria);
				results.add(result);
			}
			sw.commit();
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
        
		return results;
	}
	
	/**
	 * Saves one credential and the related data named by saveParam inside the caller's Hibernate
	 * session, without committing. A null saveParam means a default object built with true.
	 * Attributes are saved every time, whatever saveParam says.
	 */
	public ResultTO updateCredential(Session hs, IUCMCredential credential, UCMSaveParamCredentialTO saveParam) {
		MethodLogger ml = MethodLogger.enter(logger, this.getClass().getSimpleName() + ".updateCredential", credential.toString());
		
		if (saveParam == null)
			saveParam = new UCMSaveParamCredentialTO(true);
		
		Result result = new Result();
		
		// Encrypt/Obfuscate the object before storing
		new UCMCredentialEncryptor().encrypt(credential);
		
		saveCredential(hs, credential.toCredentialTO());
		
		logger.debug("Update role assignment:" + saveParam.isSaveRoleAssignment());
		if (saveParam.isSaveRoleAssignment()) {
			// Update privilege
			UCMCredentialTO credTO = credential.toCredentialTO();
			LazyLoadedList<UCMCredentialPrivilegeTO> roleTO = credTO.getRoleAssignments();
			LazyLoadedList<UCMRelationTO> relation = new LazyLoadedList<UCMRelationTO>();
			
			// Added roles go in through add and removed roles through load followed by remove, so
			// the relation list carries both kinds of change into saveRelations.
			for (int nI = 0; nI < roleTO.addedSize(); nI++) {
				logger.trace("Adding role '" + roleTO.getAdded(nI) + "'");
				UCMRelationTO rel = new UCMCredentialPrivilege(roleTO.getAdded(nI), 0L).toUCMRelationTO();
				relation.add(rel);
			}
			
			for (int nI = 0; nI < roleTO.removedSize(); nI++) {
				logger.trace("Remove role '" + roleTO.getRemoved(nI) + "'");
				UCMRelationTO rel = new UCMCredentialPrivilege(roleTO.getRemoved(nI), 0L).toUCMRelationTO();
				relation.load(rel);
				relation.remove(rel);
			}
			
			repositoryRelation.saveRelations(hs, relation);
		}
		
		logger.debug("Update credential tag: " + saveParam.isSaveCredentialTag());
		if (saveParam.isSaveCredentialTag()) {
			// update static tag
			repositoryCredentialTag.updateTagDescriptor(hs, credential, credential.getCredentialTagDefinition());
		}
		
		logger.debug("Update chkout entries: " + saveParam.isSaveCheckoutEntry()); 
		if (saveParam.isSaveCheckoutEntry()) {
			// Update checkout entries
			repositoryCheckoutEntry.updateCheckoutEntries(hs, credential, credential.getCheckoutEntries());
		}
		
		// Update attribute
		LazyLoadedList<UCMAttributeTO> attributes = credential.getAttributes();
		// Attributes are not gated by saveParam, so even a checkout-entry-only update writes
		// attribute changes.
		repositoryAttribute.saveAttributes(hs, attributes);
		
		try {
			// The result object is created empty and not changed in this method; if converting it
			// throws AuthenticationException the method logs and returns null after the saves have
			// already happened.
			return result.toResultTO();
		} catch (AuthenticationException e) {
			logger.error("Failed to convert credential update result to ResultTO, reason: " + e.getMessage(), e);
			return null;
		} finally {
			ml.exit();
		}
	}
	
	/**
	 * In a transaction, updates the checkout entries of the credentials
	 * @param session System Session
	 * @param credentials Credentials with checkout entries
	 * @return list of results
	 */
	public List<ResultTO> updateCredentialCheckOutEntries(ISession session, IUCMCredential[] credentials) {
		// Save parameters built with false and only checkout entries turned on; the credential row
		// and its attributes are still written by updateCredential.
		UCMSaveParamCredentialTO criteria = new UCMSaveParamCredentialTO(false);
		criteria.setSaveCheckoutEntry(true);
		
		return updateCredential(session, criteria, credentials);
	}
	
	/**
	 * Create new credential
	 * @param session System Session
	 * @param connector Connector
	 * @param safe Password safe
	 * @param credentialType Credential type
	 * @param id Credential id
	 * @return new credential
	 */
	public IUCMCredential prepareNewCredential(ISession session, PasswordTargetResource connector, IPasswordSafe safe, ObjectClass credentialType, String id) {		
		// Builds the credential through the factory, then decides command-restriction support from
		// configuration and connector kind; only when supported is the selectable restriction list
		// attached.
		IUCMCredential cr = UCMCredentialFactory.prepareNewCredential(session, connector, safe, credentialType, id); 
		UCMCredentialTO crTO = cr.toCredentialTO();
		crTO.setSupportCommandRestriction(isCredSupportCommandRestriction(crTO));
		if (crTO.isSupportCommandRestriction()) {
			crTO.setCommandRestriction(genCredCommandRestriction(crTO.getAttrCommandRestriction()));
		}
		return new UCMCredential(crTO);	
	}
	
	/**
	 * Delete the specified credential and relevant relations. 
	 * 
	 * @param s System session
	 * @param credential Credential to be deleted
	 * @param params other parameters
	 * @return ResultTO
	 * @throws BaseException
	 */
	public ResultTO deleteCredential(ISession s, UCMCredentialTO credential, Map<String, String>params) throws BaseException {
		Result rs = new Result();
		
		SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
			// The attribute check uses the write session, while the base-object check uses the
			// caller's session.
			List<UCMAttributeTO> attrs = repositoryAttribute.getAttributeTOsByStringValue(sw.getSession(), credential.getUUID());
			List<BaseObjectTO> attr = repositoryBaseObject.getBaseObjectsByStringAttribute(s, credential.getUUID());
			
			if (attrs.size() > 0) {
				UCMException delExc = new UCMException("This credential is still associated to other credentials.");						
				delExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
				delExc.setMessageArgs(Arrays.asList(ObjectClass.UCMCredential.name(), credential.getId(), String.valueOf(attrs.size())));	        								
				throw delExc;
			}
			
			if (attr.size() > 0) {
				UCMException delExc = new UCMException("This credential is still associated to a target resource.");						
				delExc.setMessageLabel("Exc_ObjectIsBeingUsed_Arg3");
				delExc.setMessageArgs(Arrays.asList(ObjectClass.UCMCredential.name(), credential.getId(), String.valueOf(attr.size())));	        								
				throw delExc;
			}
			
			// All four deletions share one session and become permanent only with the commit
			// below; an exception before it leaves nothing committed.
			sw.getSession().delete(credential);
			
			repositoryRelation.deleteAllRelationsByObj1(sw.getSession(), credential.getUUID());
			repositoryAttribute.deleteAttributesByUuid(sw.getSession(), EnumConstant.ObjectClass.UCMCredential, credential.getUUID());
			repositoryCredentialUsage.deleteCredentialUsage(sw.getSession(), credential.getUUID());
			sw.commit();
		} catch (UCMException ucme) {
			throw ucme; 
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
		
		return rs.toResultTO();
	}

	/**
	 * Delete the specified credential multipart and its parts. 
	 * 
	 * @param session System session
	 * @param credential Credential multipart to be deleted
	 * @return ResultTO
	 * @throws BaseException
	 */
	public ResultTO deleteCredentialMultipartAndParts(ISession session, IUCMCredential credential) throws BaseException {
		// Parts are found by the ID pattern id-PartN for N from 1 to getNumOfParts, so a parent
		// db-admin with 3 parts reads db-admin-Part1 to db-admin-Part3.
		MethodLogger ml = MethodLogger.enter(logger, this.getClass().getSimpleName() + ".deleteCredentialMultipartAndParts");
		
		// Check whether the password parts are being checked out, if yes, fail the deletion. 
		UCMCredentialMultipartTO credentialMultipart = (UCMCredentialMultipartTO) credential.toCredentialTO();
		int numPart = credentialMultipart.getNumOfParts();
		// Every part is checked before any deletion, so a checked-out part causes a refusal with
		// nothing removed.
		for (int i = 1; i <= numPart; i++) {
			UCMCredentialTO credentialPart = getCredentialTOById(session, credential.getId() + "-Part" + i, false);
			if (credentialPart.getWorkflowState() == IUCMConstant.WorkflowState.CHECKED_OUT) {
				throw new UCMException("One or more credential parts are being checked out");
			}
		}
		
		// Delete the password parts. 
		for (int i = 1; i <= numPart; i++) {
			UCMCredentialTO credentialPart = getCredentialTOById(session, credential.getId() + "-Part" + i, false);
			this.deleteCredential(session, credentialPart, null);
		}
		
		// Delete the credential multipart. 
		ResultTO result = this.deleteCredential(session, credentialMultipart, null);
			
		ml.exit();
		return result;
	}
	
	/**
	 * Delegates to the server authorization context's allow-multiple-request rule, building the
	 * context around a UCMCredential wrapper of the TO.
	 */
	private boolean isAllowMultipleRequest(ISession session, UCMCredentialTO credential) {
		UCMAuthzContext authzContext = new UCMAuthzContext(session, new UCMCredential(credential));
		AuthorizationResult authResult = J2seServerContext.getInstance().getServerAuthzContext().onAllowMultipleRequestCredential(authzContext);
		
		return authResult.isAllowed();		
	}
	
	/**
	 * True only when the configuration switch checked here is on and the connector handler class
	 * is of the SSH or Telnet kind; other connector kinds never offer command restrictions.
	 */
	private boolean isCredSupportCommandRestriction(UCMCredentialTO cred) {
		// command restriction only for ssh and telnet credentials with Pansky enabled
		return (J2seServerContext.getInstance().getUCMConfguration().isPanskyEnabled() && 
				(IUCMConstant.TargetResource.isSSHTargetResource(cred.getTrHandlerClass()) ||
				IUCMConstant.TargetResource.isTelnetTargetResource(cred.getTrHandlerClass())));
	}
	
	/**
	 * Loads all command restriction objects as the choice list and, if a UUID is given, the
	 * currently selected one. It uses the server session rather than the caller's, so these
	 * lookups are not limited by the caller's rights.
	 */
	private UCMCredCommandRestrictionTO genCredCommandRestriction(String selectedCommandRestrictionUuid) {
		UCMCredCommandRestrictionTO res = new UCMCredCommandRestrictionTO();
		
		ISession session = context.getServerSession();
		
		if ( (selectedCommandRestrictionUuid != null && !selectedCommandRestrictionUuid.isEmpty()) ) {
			BaseObjectTO to = repositoryBaseObject.getBaseObjectTOByUuid(session, selectedCommandRestrictionUuid, ObjectClass.CommandRestriction, true, true, null);
			res.setSelectedCommandRestriction(to);
		}
		
		Collection<? extends IBaseObject> commandRestriction = repositoryBaseObject.getBaseObjectsByCriteria(session, null, null, ObjectClass.CommandRestriction, false,
				true, null);
	
		List<BaseObjectTO> availableCommandRestriction = new ArrayList<>();
		if (commandRestriction != null) {
			for (IBaseObject bo:commandRestriction) {
				availableCommandRestriction.add(bo.toBaseObjectTO());
			}
		}
		res.setAvailableCommandRestriction(availableCommandRestriction);
		
		return res;
	}
	
	/**
	 * Per-query authorization cache: a credential UUID lands in allowed or denied after its first
	 * full check, so a repeated UUID skips the connector and safe lookups.
	 */
	private class CredentialAuthz {
		private ISession session;
		private HashSet<String> allowed = new HashSet<>();
		private HashSet<String> denied = new HashSet<>();
		
		CredentialAuthz(ISession session) {
			this.session = session;
		}
		
		/**
		 * Checks in a fixed order: clients whose type is not 1 always pass; a session whose
		 * View_Report right belongs to the auditor role always passes; then the cache; then view
		 * rights on the connector; then view rights on the safe. Viewing either one is enough, so
		 * a credential whose connector is hidden but whose safe is visible is allowed.
		 */
		boolean isAuthorized(UCMCredentialTO cred) {
			// authorization is only checked for client type 1
			if (!(ThreadLocalClientInfo.getInstance().getClientType() == 1)) return true;

			// if this session have role "AuditorRole" do no perform auth check on any credential
			List<IRight.RightBean> viewReportRight = session.getRightsByOpId(AdminOperationTO.OpIdTO.View_Report);

			// The auditor test runs on every call before the cache lookup, and its outcome is not
			// stored in either set.
			if ( !(viewReportRight == null || viewReportRight.isEmpty()) ) {
				for (IRight.RightBean rb : viewReportRight) {
					IRole role = rb.privilege.getRole();
					if ( role != null && EnumConstant.DefaultAdminRole.AuditorRole.toString().equals(role.getId())) {
						return true;
					}
				}
			}
			
			if (allowed.contains(cred.getUUID())) 
				return true;
			
			if (denied.contains(cred.getUUID())) 
				return false;
			
			// A connector that can't be found leaves b false, and the check moves on to the safe.
			IPasswordTargetResource rsc = repositoryBaseObject.getConnectorByUuid(session, cred.getTargetResourceUUID(), false, true, null);
			boolean b = false;
			if (rsc != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("UUID", rsc.getUUID());
				b = context.getAuthorizationService().isAuthorized(session, AdminOperationTO.OpIdTO.View_PasswordTargetResource,
						rsc.getId(),rsc.getObjectClass(), params);
			}
			
			// A granted connector right is cached and returned at once, so the safe is never
			// loaded for that credential.
			if (b) {
				allowed.add(cred.getUUID());
				return b;
			}
			
			IPasswordSafe safe = repositoryBaseObject.getPasswordSafeByUuid(session, cred.getSafeUUID(), false, true, null);

			if (safe != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("UUID", safe.getUUID());
				b = context.getAuthorizationService().isAuthorized(session, AdminOperationTO.OpIdTO.View_PasswordSafe, 
						safe.getId(), safe.getObjectClass(), params);
			}
			
			// Denial is cached only after both connector and safe checks fail.
			if (b) {
				allowed.add(cred.getUUID());
			} else {
				denied.add(cred.getUUID());
			}
			return b;
		}
	}
	
	/**
	 * Cutoff for password age: now, plus the configured tolerance in hours, minus the safe's
	 * expiry days. With 30 days and a tolerance of 2 hours, calling at 10:00 gives 12:00 thirty
	 * days earlier; a password updated at 11:00 that day is older than the cutoff. With expiry
	 * days of zero or less it returns the epoch time.
	 */
	private Date calculatePasswordExpirationDateBySafe(ISession session, IBaseObject boSafe) {
		IPasswordSafe safe = (IPasswordSafe) boSafe;
		int pwdExpDays = safe.getPasswordExpiryDays();
		if (pwdExpDays > 0) {
			final Calendar now = Calendar.getInstance();
			Map<String,String> params = new HashMap<>();
			params.put("paramSkipChecking", "true");
			BaseObjectTO configuration = repositoryBaseObject.getUCMConfigurationTO(session, true);

			now.add(Calendar.HOUR_OF_DAY, configuration.getAttributeIntegerValueWithDefault("CredentialUpdaterToleranceTime"));
			now.add(Calendar.DAY_OF_YEAR, pwdExpDays * -1);
			return now.getTime();
		} else {
			return new Date(0);
		}		
	}
	
	/**
	 * Shared by the verify, pending-reset and expired queries: decrypts the password and loads the
	 * attributes through the overload that also takes the server context.
	 */
	private void setCredPasswordAndAttributes(Session hSession, UCMCredentialTO credential) {
		UCMCredentialEncryptor encryptor = new UCMCredentialEncryptor();
		String clearPwd = encryptor.getDecryptedPassword(new UCMCredential(credential));
		credential.setPassword(new Password(clearPwd));
		
		credential.getAttributes().loadAll(repositoryAttribute.getAttributeTOsByUuid(context, hSession, credential.getUUID()));
	}

	/**
	 * Expired-password search for one safe. It returns null when the safe's expiry days are zero
	 * or less. Otherwise it finds activated credentials that are themselves available and either
	 * are plain with a password older than the cutoff, or are multipart with at least one
	 * available expired part and no part in any state other than available.
	 */
	private Collection<UCMCredentialTO> listExpiredCredentialsBySafe(ISession session, IBaseObject boSafe) {
		IPasswordSafe safe = (IPasswordSafe) boSafe;
		int pwdExpDays = safe.getPasswordExpiryDays();
		
		if (pwdExpDays > 0) {
			SessionWrapper sw = null;
			try {
				final Date dateExpired = calculatePasswordExpirationDateBySafe(session, boSafe);
				
				List<String> multipartBaseObjects = new ArrayList<>();
				multipartBaseObjects.add(ObjectClass.UCMCredentialMultipart.toString());
				multipartBaseObjects.add(ObjectClass.UCMCredentialPart.toString());
				
				ArrayList<Serializable> qparms = new ArrayList<Serializable>();
				StringBuffer bufSql = new StringBuffer();
				bufSql.append("from ");
				
				bufSql.append(UCMObjectClassPersistenceMapping.getPersistenceClass(ObjectClass.UCMCredential).getSimpleName() + " cred ");
				UCMRepositoryHelper.appendSqlEqualFilter("cred.safeUUID", safe.getUUID(), qparms, bufSql);
				UCMRepositoryHelper.appendSqlEqualFilter("cred.status", EnumConstant.ObjectStatus.Activated.name(), qparms, bufSql);
				// The parent's own state must be available as well, so a multipart parent that is
				// checked out is never listed even when its parts have expired.
				bufSql.append(" and cred.intWorkflowState in (?) ");
				qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
				bufSql.append(" and ((");
				bufSql.append("cred.class not in ");
				bufSql.append(QueryHelper.buildInQuery(multipartBaseObjects) + " ");
				bufSql.append("and cred.lastPasswordUpdateTime < ? "); qparms.add(dateExpired);
				bufSql.append(") ");
				bufSql.append("or (");
				bufSql.append("cred.class in ('" + ObjectClass.UCMCredentialMultipart.toString() + "') ");
				bufSql.append("and cred.UUID in (");
				bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
				bufSql.append("part.lastPasswordUpdateTime < ? "); qparms.add(dateExpired);
				bufSql.append("and part.intWorkflowState in (?) ");
				qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
				// This not-in is nested inside the first subquery and refers to the outer cred, so
				// a single part in another state stops the whole parent from being listed.
				bufSql.append("and cred.UUID not in (");
				bufSql.append("select part.parentCredentialUUID from UCMCredentialPartTO part where ");
				bufSql.append("part.intWorkflowState not in (?) ");
				qparms.add(Integer.valueOf(IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT.code()));
				bufSql.append(")");
				bufSql.append(")");
				bufSql.append(")");
				bufSql.append(")");
				
				logger.trace("listExpiredCredentialsBySafe [" + bufSql.toString() + "], params=" + qparms);
				sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
				Session hSession = sw.getSession();
				Query query = hSession.createQuery(bufSql.toString());
				for (int i=0;i<qparms.size();i++) 
					query.setParameter(i, qparms.get(i));
				
				List<UCMCredentialTO> credentials = new ArrayList<>();
				@SuppressWarnings("unchecked")
				List<Object> result = query.list();
				for (Object o1: result) {
					UCMCredentialTO credential = null;
					if (o1 instanceof Object[]) {
						Object[] o2 = (Object[])o1;
						credential = (UCMCredentialTO)o2[0];
					} else {
						credential = (UCMCredentialTO)o1;
					}

					setCredPasswordAndAttributes(hSession, credential);
					credentials.add(credential);
				}
				
				return credentials;
			} finally {
				UCMRepositoryHelper.closeSessionWrapper(sw);
			}
		} else {
			// password expiry days = zero
			logger.debug("Credential under safe '" + safe.getId() + "' will be skipped, safe's password expiry days = 0");
		}
		return null;
	}
	
	/**
	 * Finds credentials on Windows-kind connectors whose host or domain attribute matches. A
	 * domain, when given, wins over the host; host and domain both blank throws
	 * IllegalArgumentException. Passwords are decrypted for every row and no CredentialAuthz check
	 * is applied.
	 */
	public List<UCMCredentialTO> getWindowsCredentialByTargetRscHostOrDomain(ISession session, String host, String domain, UCMSearchParams searchParams) {
		SessionWrapper sw = null;
		try {
			if (TypeUtil.stringEmpty(host, true) && TypeUtil.stringEmpty(domain, true)) {
				throw new IllegalArgumentException("Host or domain must be specified!");
			}
			
			if (searchParams == null) {
				searchParams = new UCMSearchParams();
			}
			
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hs = sw.getSession();
			
			StringBuilder queryStr = new StringBuilder("from UCMCredentialTO cred where cred.targetResourceUUID in ");
			queryStr.append("(select distinct targetRsc.UUID from PasswordTargetResource targetRsc where handlerClass in (?,?) and targetRsc.UUID in ");
			queryStr.append("(select distinct attr.UUID from Attribute attr where attr.name in (?,?) and attr.stringValueForPersistence=?))");
			
			List<Object> qparams = new ArrayList<Object>();
			qparams.add(IUCMConstant.TargetResource.WINDOWS_TARGET_RESOURCE.getShortHandlerClass());
			qparams.add(IUCMConstant.TargetResource.CONNECTOR_WINDOWS.getShortHandlerClass());
			
			// The attribute-name placeholders take DomainName twice for a domain search, or
			// serverName and host for a host search, so either attribute name can hold the host
			// value.
			if(!TypeUtil.stringEmpty(domain, true)) {
				qparams.add("DomainName");
				qparams.add("DomainName");
				qparams.add(domain);
			} else {				
				qparams.add("serverName");
				qparams.add("host");
				qparams.add(host);
			}			
						
			if (searchParams.getObjectClasses() != null) {
				if (qparams.size() == 0) {
					queryStr.append(" where ");
				}else if (qparams.size() > 0){
					queryStr.append(" and ");
				}
				
				// One placeholder per requested object class, bound with the enum name, so two
				// classes produce in (?,?).
				queryStr.append("cred.class in (");
				ObjectClass[] objs = searchParams.getObjectClasses();
				for (int i=0;i<objs.length; i++) {
					queryStr.append("?");
					if (i < objs.length - 1) queryStr.append(",");
					qparams.add(objs[i].name());
				}

				queryStr.append(")");
			}
			
			if (searchParams.getCredentialId() != null) {
				if (qparams.size() == 0) {
					queryStr.append(" where ");
				}else if (qparams.size() > 0){
					queryStr.append(" and ");
				}
				queryStr.append("cred.id like ?");
				// Asterisks become HQL like wildcards, so svc* matches every ID starting with svc;
				// an ID without an asterisk needs an exact match.
				String id = searchParams.getCredentialId().replace("*", "%");
				qparams.add(id);
			}
			
			logger.trace("findWindowsCredentialByTargetRscHostOrDomain [" + queryStr.toString() + "], params=" +qparams);
			Query qry = hs.createQuery(queryStr.toString());
			for (int i = 0; i < qparams.size(); i++) {
				qry.setParameter(i, qparams.get(i));
			}
			
			List<UCMCredentialTO> listCredential = new ArrayList<>();
			@SuppressWarnings("unchecked")
			List<UCMCredentialTO> listResult = qry.list();
			for(UCMCredentialTO cr: listResult) {
				Password pwd = new Password(new UCMCredentialEncryptor().getDecryptedPassword(new UCMCredential(cr)));
				cr.setPassword(pwd);

				logger.trace("findCredentials - complete: " + searchParams.isComplete());
				// Connector details are loaded only for complete searches and wrapped in a new
				// PasswordTargetResourceTO.
				if (searchParams.isComplete()) {
					IPasswordTargetResource tr = repositoryBaseObject.getConnectorByUuid(session, cr.getTargetResourceUUID(), true, true, null);
					PasswordTargetResourceTO trTo = new PasswordTargetResourceTO(tr.toBaseObjectTO());
					cr.setTargetResource(trTo);
				}
				listCredential.add(cr);
				
				cr.markClean();
			}
			return listCredential;
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}
	
	/**
	 * retrieve UCMCredentialLinkedAccountTO that is linked to credential with the UUID 
	 * @param session
	 * @param credentialUUID
	 * @param searchParams
	 * @return
	 */
	public List<UCMCredentialLinkedAccountTO> getUCMCredentialLinkedAccountsByCredUUID(ISession session, String credentialUUID,
			UCMSearchParams searchParams) {
		// Selects linked-account records that have a LinkedAccount attribute whose string value is
		// the credential UUID. searchParams is read for every row, so it must not be null when any
		// row matches.
		SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hs = sw.getSession();
			
			StringBuilder queryStr = new StringBuilder("from UCMCredentialLinkedAccountTO lnk where lnk.UUID in ");
			queryStr.append("(select attr.UUID from UCMAttributeTO attr where attr.name=? and attr.stringValue=?)");
			
			List<Object> qparams = new ArrayList<Object>();
			qparams.add("LinkedAccount");
			qparams.add(credentialUUID);

			logger.trace("findUCMCredentialLinkedAccountsByCredUUID [" + queryStr.toString() + "], params=" +qparams);
			Query query = hs.createQuery(queryStr.toString());
			for (int i = 0; i < qparams.size(); i++) {
				query.setParameter(i, qparams.get(i));
			}
			
			List<UCMCredentialLinkedAccountTO> listCredential = new ArrayList<UCMCredentialLinkedAccountTO>();
			@SuppressWarnings("unchecked")
			List<UCMCredentialLinkedAccountTO> listResult = query.list();
			for (UCMCredentialLinkedAccountTO cr : listResult) {
				logger.trace("findCredentials - complete: " + searchParams.isComplete());
				if (searchParams.isComplete()) {
					IPasswordTargetResource tr = repositoryBaseObject.getConnectorByUuid(session, cr.getTargetResourceUUID(), true, true, null);
					PasswordTargetResourceTO trTo = new PasswordTargetResourceTO(tr.toBaseObjectTO());
					cr.setTargetResource(trTo);
				}
				listCredential.add(cr);

				cr.markClean();
			}
			return listCredential;
		} finally {
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
	}

	
	/**
	 * Quick search: asks the full-text index for matching credential IDs, then runs the normal
	 * available-credential search once per ID, so index hits the user may not check out are
	 * dropped. A blank query returns null, and any Throwable is logged as a warning and ends the
	 * search with the results gathered so far.
	 */
	public List<UCMCredentialTO> getIndexedAvailableCredentialTOs(ISession session, UCMSearchCriteriaCredentialTO criteria, UCMResultCriteriaCredentialTO resultCriteria) {

		List<UCMCredentialTO> result = new ArrayList<UCMCredentialTO>();
		try {
			UCMCriteriaTO quickSearchCriteria = criteria.getQuickSearch();
			String queryString = String.valueOf(quickSearchCriteria.getValue());
			
			if (TypeUtil.stringEmpty(queryString,true)) 
				return null;
			
			List<String> indexedIds = repositoryIndex.getIndexAvailableCredentialIDs(session, queryString);
			
			for (String id: indexedIds) {
				// The caller's criteria object is reused with its ID filter replaced on each pass,
				// so after the loop it holds the last ID.
				criteria.setId(OPERATOR.equal, MatchMode.exact, id);
				List<UCMCredentialTO> creds = getAvailableCredentialTOs( session, criteria, resultCriteria);
				result.addAll(creds);
			}
		} catch (Throwable t) {
			logger.warn("Unable to search available credential, reason=" + t.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * Rebuilds the available-credential index for every known requester: those from static role
	 * assignments plus group UUIDs from access-policy rules. A UUID found in both sources is
	 * indexed twice. A failure for one requester is logged and the loop goes on to the next.
	 */
	public void createIndexAllAvailableCredentialTO(ISession session) {
		MethodLogger ml = MethodLogger.enter(logger, "createIndexAllAvailableCredentialTO");
		try	{
			List<String> existingRequesterUUIDs = new ArrayList<String>();
			List<String> requesterUUIDsFromStaticAssignment = getExistingRequesterFromStaticAssignment();
			if (requesterUUIDsFromStaticAssignment != null && !requesterUUIDsFromStaticAssignment.isEmpty()) {
				existingRequesterUUIDs.addAll(requesterUUIDsFromStaticAssignment);
			}
			
			List<String> requesterUUIDsFromAccessPolicy = getExistingRequesterFromAccessPolicy();
			if (requesterUUIDsFromAccessPolicy != null && !requesterUUIDsFromAccessPolicy.isEmpty()) {
				existingRequesterUUIDs.addAll(requesterUUIDsFromAccessPolicy);
			}
			
			UCMAccessPolicy accessPolicy = (UCMAccessPolicy) context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "DynamicRequesterAccessPolicy");
			for (String requesterUUID : existingRequesterUUIDs) {
				try {
					List<UCMCredentialSearchResultTO> creds = getAvailableCredentialByRequesterUUID(session, requesterUUID, accessPolicy);
					// Each requester's entries are written with OpenMode.CREATE, using that
					// requester's UUID.
					repositoryIndex.saveIndexUCMAvailableCredentialTO(session, creds, requesterUUID, IndexWriterConfig.OpenMode.CREATE, false);
					logger.debug(creds.size() + " credential(s) are available and indexed for requester UUID '" + requesterUUID + "'");
					logger.debug("List Result=" + creds);
				} catch (Exception e) {
					logger.error("Failed to save index for requester '" + requesterUUID + "'"); 
				}
			}

		}finally {
			ml.exit();
		}

	}
	
	
	/**
	 * Same filters as getAvailableCredentialTOs but for one requester UUID, with no expansion to
	 * groups. Because the access policy is set here, getAvailableCredentialTOs keeps it instead of
	 * building one from the session. Max result -1 removes the row limit so the whole set gets
	 * indexed.
	 */
	private List<UCMCredentialSearchResultTO> getAvailableCredentialByRequesterUUID(ISession session, String requesterUUID, UCMAccessPolicy accessPolicy) {
		if (accessPolicy == null) {
			accessPolicy = (UCMAccessPolicy) context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "DynamicRequesterAccessPolicy");
		}

		UCMSearchCriteriaCredentialTO criteria = new UCMSearchCriteriaCredentialTO();
		List<String> dynamicTagsUUID = new ArrayList<String>();
		if (accessPolicy != null) {
			List<UCMRule> rules = accessPolicy.getRules(Arrays.asList(requesterUUID));
			if (rules != null && !rules.isEmpty()) {
				for (UCMRule rule : rules) {
					IBaseObject dynamicTag = rule.getAttributeBaseObjectValueWithDefault("dynamicTagSelection");
					if (dynamicTag != null) {
						dynamicTagsUUID.add(dynamicTag.getUUID());
					}
				}
			}
		}

		List<String> safeUuids = new ArrayList<String>();
		List<String> connectorUuids = new ArrayList<String>();
		if (dynamicTagsUUID != null && !dynamicTagsUUID.isEmpty()) {
			safeUuids = repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordSafe, dynamicTagsUUID.toArray(new String[0]), new HashMap<>());
			connectorUuids = repositoryBaseObject.getBaseObjectUuidsByDynamicCredTagUuids(session, EnumConstant.ObjectClass.PasswordTargetResource, dynamicTagsUUID.toArray(new String[0]), new HashMap<>());
		}
		
		criteria.setAccessPolicy(OPERATOR.equal, new String[] { requesterUUID }, OPERATOR.equal, safeUuids.toArray(new String[0]), OPERATOR.equal, connectorUuids.toArray(new String[0]));
		
		UCMResultCriteriaCredentialTO resultCriteria = new UCMResultCriteriaCredentialTO(false);
		resultCriteria.setMaxResult(-1);

		return getAvailableUCMCredentialSearchResultTOs(session, criteria, resultCriteria);
	}
	
	/**
	 * Collects the group chosen in each dynamic access-policy rule; rules without a group are
	 * skipped, and a missing policy module gives an empty list.
	 */
	private List<String> getExistingRequesterFromAccessPolicy() {
		List<String> result = new ArrayList<String>();
		UCMAccessPolicy policy = (UCMAccessPolicy) context.getModuleHandler(EnumConstant.ObjectClass.Configuration, "DynamicRequesterAccessPolicy");
		if (policy != null) {
			// Rules are requested with a null requester list here, while the searches above pass
			// concrete requester UUIDs.
			List<UCMRule> rules = policy.getRules(null);
			for (UCMRule rule : rules) {
				IBaseObject group = rule.getAttributeBaseObjectValueWithDefault("groupSelection");
				if (group == null) {
					continue;
				}

				result.add(group.getUUID());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Distinct users or groups that hold the Requester role on any credential, read from
	 * role-assignment relations whose first object is a credential.
	 */
	private List<String> getExistingRequesterFromStaticAssignment() {
		SessionWrapper sw = null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
			Session hibernateSession = sw.getSession();
			String sql = "select distinct rel.UUID2 from UCMRelationTO rel where rel.relation=? and rel.objectClass1=? and (rel.objectClass2=? OR rel.objectClass2=?) and rel.attr1Char16=?";

			List<Object> qparams = new ArrayList<Object>();
			qparams.add(Integer.valueOf(UCMRelationTO.REL_ROLEASSG));
			qparams.add(ObjectClass.UCMCredential.name());
			qparams.add(ObjectClass.User.name());
			qparams.add(ObjectClass.Group.name());
			qparams.add(IUCMConstant.Role.Requester.name());

			Query query = hibernateSession.createQuery(sql);
			for (int i = 0; i < qparams.size(); i++) {
				query.setParameter(i, qparams.get(i));
			}

			logger.trace("getExistingRequesterFromStaticAssignment [" + sql + "], params=" + qparams);			
			return (List<String>) query.list();
		}finally {
			if (sw != null) sw.close();
		}
	}

	/**
	 * Get credential request recently used
	 * @param session
	 * @return
	 */
	public List<UCMCredentialSearchResultTO> getMostRecentlyUsedCredential(ISession session, UCMResultCriteriaCredentialTO resultCriteria) {
		// Recent usage records are turned into available-credential summaries and padded with
		// other available credentials up to the result limit.
		List<UCMCredentialUsageTO> recentlyUsage = repositoryCredentialUsage.getMostRecentlyCredentialUsage(session);
		return getCredentialByUsages(session, recentlyUsage, resultCriteria);
	}
	
	
	/**
	 * Get credential request frequently used
	 * @param session
	 * @return
	 */
	public List<UCMCredentialSearchResultTO> getMostFrequentlyUsedCredential(ISession session, UCMResultCriteriaCredentialTO resultCriteria) {
		List<UCMCredentialUsageTO> frequentlyUsage = repositoryCredentialUsage.getMostFrequentlyCredentialUsage(session);
		return getCredentialByUsages(session, frequentlyUsage, resultCriteria);
	}
	
	/**
	 * Walks the usage list in order and runs an available-credential search for each UUID until
	 * maxResult summaries are gathered, so unavailable or hidden credentials are skipped. If fewer
	 * were found, it fills the rest with other available credentials, leaving out those already
	 * chosen. With max 5 and three usable usage entries, the second search runs with max 2 and
	 * UUID not equal to those three.
	 */
	private List<UCMCredentialSearchResultTO> getCredentialByUsages(ISession session, List<UCMCredentialUsageTO> usage, UCMResultCriteriaCredentialTO resultCriteria) {
		List<UCMCredentialSearchResultTO> result = new ArrayList<UCMCredentialSearchResultTO>();
		
		if (resultCriteria == null) {
			resultCriteria = new UCMResultCriteriaCredentialTO(false);
		}
		
		int maxResult = resultCriteria.getMaxResult();
		if (usage != null && !usage.isEmpty()) {

			Iterator<UCMCredentialUsageTO> iterator = usage.iterator();
			// Each pass adds at most one summary, since the search matches a single UUID. A
			// maxResult of -1 or 0 stops this loop and the fill step before any search runs, so
			// the list comes back empty.
			while (result.size() < maxResult && iterator.hasNext()) {
				UCMSearchCriteriaCredentialTO criteria = new UCMSearchCriteriaCredentialTO();
				criteria.setUuid(OPERATOR.equal, iterator.next().getCredentialUUID());
				
				List<UCMCredentialSearchResultTO> credential = getAvailableCredentialTOs(session, criteria);
				result.addAll(credential);
			}
		}
		
		if (result.size() < maxResult) {
			List<String> usageCredUUIDs = new ArrayList<String>();
			for (UCMCredentialSearchResultTO credResult : result) {
				usageCredUUIDs.add(credResult.getUuid());
			}
			
			UCMSearchCriteriaCredentialTO searchCriteria = new UCMSearchCriteriaCredentialTO();
			if (!usageCredUUIDs.isEmpty()) {
				searchCriteria.setUuid(OPERATOR.notEqual, usageCredUUIDs.toArray(new String[0]));
			}
			
			// The caller's result criteria is changed in place: its limit becomes the remaining
			// count and attributes and connector are turned on.
			int remaining = maxResult - result.size();
			resultCriteria.setMaxResult(remaining);
			resultCriteria.setIncludeAttribute(true);
			resultCriteria.setIncludeConnector(true);
			
			List<UCMCredentialSearchResultTO> remainingCreds = getAvailableUCMCredentialSearchResultTOs(session, searchCriteria, resultCriteria);
			result.addAll(remainingCreds);
		}
		
		return result;
	}

}

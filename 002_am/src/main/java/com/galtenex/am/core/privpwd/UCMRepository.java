package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DeviceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ShellScriptTemplateTO;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.bean.UCMCredCommandRestrictionTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;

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
			CredentialAuthz crauthz = new CredentialAuthz(s);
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
			qparms.add(Integer.valueOf(11));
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

			CredentialAuthz crauthz = new CredentialAuthz(session);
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
}

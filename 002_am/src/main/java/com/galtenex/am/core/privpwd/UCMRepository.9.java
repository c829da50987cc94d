package com.galtenex.am.core.privpwd;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.QueryUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * A repository class that communicates with persistence layer that load UCM
 * data from persistence layer
 *
 */
public class UCMRepository {
	/** Logger */
	private Logger logger = Logger.getLogger(UCMRepository.class);
	private final IServerContext context;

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
		qparms.add(11);
		
		//checkout with approval
		if (uuids != null && !uuids.isEmpty()) {
			sql.append(" or u.UUID in (select UUID1 from UCMRelationTO where UUID2 in ");
			sql.append(QueryHelper.buildInQuery(uuids));
			sql.append(" and relation=? and attr1Char16=? ))");
			qparms.add(1);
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
					isAddCred = false;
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
}
//end public class UCMRepository

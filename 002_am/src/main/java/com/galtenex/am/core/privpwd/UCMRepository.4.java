package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.privpwd.oswf.UCMWorkflowContext;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UCMCheckoutAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.Attribute;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class UCMRepository {
	
	private Logger logger = Logger.getLogger(UCMRepository.class);
	
	private final IServerContext context;
	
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 32);
						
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 33);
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 34);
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 35);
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 36);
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 37);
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
			List<UCMRelationTO> lstRelation = this.getRelationsByObj1(hsession, req.getUUID(), 38);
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

}

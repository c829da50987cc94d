/*
 * Looks up, converts and saves the base objects of the privileged-password module: password safes,
 * target resources (connectors), resources, launchers, command restrictions, dynamic credential
 * tags and the module configuration. Most single lookups go through getBaseObjectByUuid and most
 * list lookups through getBaseObjectsByCriteria, which hand off to the GenericRepository singleton
 * and can swap the caller's session for the server session. The TO getters wrap the found object
 * in a typed TO and, when makeComplete is set, attach related objects: a connector gets its shell
 * script template and resources, and a resource gets its connector, parsed addresses and
 * launchers. getBaseObjectsByStringAttribute, retrieveDynamicCredTagIdsByHandlerClass and
 * deleteADFTemplate open their own Hibernate session through UCMRepositoryHelper and close it in a
 * finally block. Target resource saves first check that the name is printable ASCII and then pass
 * a regenerated session token to UpdateService.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.dto.ResourceClassMap;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminOperationTO.ActionTO;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CommandRestrictionTO;
import com.galtenex.am.dto.bean.DeviceTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.IUCMConstant.Role;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.ShellScriptTemplateTO;
import com.galtenex.am.dto.bean.UCMConfigurationTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMLauncherTO;
import com.galtenex.am.dto.bean.UCMResourceAddressTO;
import com.galtenex.am.dto.bean.UCMResourceTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.dto.exception.UCMException.TargetResourceException;
import com.galtenex.am.infra.Attribute;
import com.galtenex.am.infra.HibernatePersistenceProvider.SessionWrapper;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class UCMRepositoryBaseObject {

	private Logger logger = Logger.getLogger(UCMRepositoryBaseObject.class);
	/**
	 * Source of the server session and the query service; never null after construction, because a
	 * null argument falls back to the J2seServerContext singleton.
	 */
	private IServerContext context;
	/**
	 * Shared singleton that the UUID, id and criteria lookups delegate to.
	 */
	private GenericRepository genericRepository = GenericRepository.getInstance();
	/**
	 * Used by deleteADFTemplate to find attributes that still reference an object before that
	 * object is deleted.
	 */
	private UCMRepositoryBaseObjectAttribute repositoryBaseObjectAttribute;

	public UCMRepositoryBaseObject(IServerContext context) {
		this.context = context;
		if (this.context == null) {
			this.context = J2seServerContext.getInstance();
		}
		this.repositoryBaseObjectAttribute = new UCMRepositoryBaseObjectAttribute(context);
	}

	/**
	 * Central single-object lookup that every *ByUuid getter builds on. It always asks for the
	 * View action, so the lookup is a read. When useServerSession is true the given session is
	 * ignored and context.getServerSession() is used instead. Callers null-check the result, so a
	 * missing object is expected to come back as null.
	 */
	public IBaseObject getBaseObjectByUuid(ISession session, String uuid,
			ObjectClass objectClass, boolean makeComplete, boolean useServerSession,
			Map<String, String> params) {
		logger.trace("getBaseObjectByUuid, uuid:" + uuid + ",objectClass:" + objectClass + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		if (useServerSession) {
			session = context.getServerSession();
		}
		return genericRepository.findObjectByUUID(session, AdminOperationTO.ActionTO.View, objectClass, uuid, makeComplete, params);
	}

	/**
	 * null in, null out: a lookup that finds nothing gives null rather than an empty TO.
	 */
	public BaseObjectTO getBaseObjectTOByUuid(ISession session, String uuid,
			ObjectClass objectClass, boolean makeComplete, boolean useServerSession,
			Map<String, String> params) {
		logger.trace("getBaseObjectTOByUuid, uuid:" + uuid + ",objectClass:" + objectClass + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IBaseObject baseObject = getBaseObjectByUuid(session, uuid, objectClass, makeComplete, useServerSession, params);
		return baseObject != null ? baseObject.toBaseObjectTO() : null;
	}

	/**
	 * Central list lookup. Callers pass "" as storeId for the general search, and
	 * listAllTargetResources passes a TargetResourceStore id to search inside that store. A null
	 * criteria is passed by callers that want every object of the class.
	 */
	public Collection<? extends IBaseObject> getBaseObjectsByCriteria(ISession session,
			String storeId, Criterion criteria, ObjectClass objectClass,
			boolean makeComplete, boolean useServerSession, Map<String,String> params) {
		logger.trace("getBaseObjectsByCriteria, storeId:" + storeId + ",objectClass:" + objectClass + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		if (useServerSession) {
			session = context.getServerSession();
		}
		return genericRepository.findObjectsByCriteria(session, storeId, criteria, objectClass, makeComplete, true, params);
	}

	/**
	 * The session argument is not used; the query runs in a wrapper from UCMRepositoryHelper that
	 * is closed even when the query throws. For attribute "abc" the result holds every BaseObject
	 * that owns at least one attribute whose stored string value is "abc", each converted to a TO.
	 * On success the list is never null but may be empty.
	 */
	public List<BaseObjectTO> getBaseObjectsByStringAttribute(ISession session, String attribute) {
		logger.trace("getBaseObjectsByStringAttribute, attribute:" + attribute);
		List<BaseObjectTO> result = null;
		SessionWrapper wrapper = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
		try {
			org.hibernate.Session hsession = wrapper.getSession();
			// The subquery collects the owning UUIDs, so an object with several matching
			// attributes still appears only once in the result.
			Query q = hsession.createQuery("from BaseObject where UUID in (select distinct(UUID) from Attribute where stringValueForPersistence = ?)");
			// Positional parameter 0 binds the value, so it is never spliced into the HQL text.
			q.setParameter(0, attribute);
			result = new ArrayList<BaseObjectTO>();
			for (Object o : q.list()) {
				result.add(((IBaseObject) o).toBaseObjectTO());
			}
		}
		finally {
			UCMRepositoryHelper.closeSessionWrapper(wrapper);
		}
		return result;
	}

	/**
	 * Restricts the lookup to ObjectClass.Device and copies the generic TO into a DeviceTO. It
	 * returns null when nothing is found.
	 */
	public DeviceTO getDeviceTOByUuid(ISession session, String uuid, boolean makeComplete, boolean useServerSession,
			Map<String, String> params) {
		logger.trace("getDeviceTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IBaseObject baseobject = getBaseObjectByUuid(session, uuid, ObjectClass.Device, makeComplete, useServerSession, params);
		DeviceTO deviceTO = null;
		if (baseobject != null) {
			deviceTO = new DeviceTO(baseobject.toBaseObjectTO());
		}
		return deviceTO;
	}

	/**
	 * The object class is passed as null, so the class is not constrained; if the UUID names an
	 * object that is not a password safe, the cast throws ClassCastException.
	 */
	public IPasswordSafe getPasswordSafeByUuid(ISession session, String uuid, boolean makeComplete,
			boolean useServerSession, Map<String, String> params) {
		logger.trace("getPasswordSafeByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		return (IPasswordSafe) getBaseObjectByUuid(session, uuid, null, makeComplete, useServerSession, params);
	}

	public PasswordSafeTO getPasswordSafeTOByUuid(ISession session, String uuid, boolean makeComplete,
			boolean useServerSession, Map<String, String> params) {
		logger.trace("getPasswordSafeTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IPasswordSafe safe = getPasswordSafeByUuid(session, uuid, makeComplete, useServerSession, params);
		PasswordSafeTO safeTO = null;
		if (safe != null) {
			safeTO = new PasswordSafeTO(safe.toBaseObjectTO());
		}
		return safeTO;
	}

	/**
	 * Looks up by id rather than UUID, constrained to ObjectClass.PasswordSafe; the null second
	 * argument is passed through to findObjectByIdClass as is.
	 */
	public IPasswordSafe getPasswordSafeById(ISession session, String id, boolean makeComplete,
			boolean useServerSession, Map<String,String> params) {
		logger.trace("getPasswordSafeById, id:" + id + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		if (useServerSession) {
			session = context.getServerSession();
		}
		return (IPasswordSafe) genericRepository.findObjectByIdClass(session, null, id,
				ObjectClass.PasswordSafe, makeComplete, params);
	}

	public PasswordSafeTO getPasswordSafeTOById(ISession session, String id, boolean makeComplete,
			boolean useServerSession, Map<String, String> params) {
		logger.trace("getPasswordSafeTOById, id:" + id + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IPasswordSafe safe = getPasswordSafeById(session, id, makeComplete, useServerSession, params);
		PasswordSafeTO safeTO = null;
		if (safe != null) {
			safeTO = new PasswordSafeTO(safe.toBaseObjectTO());
		}
		return safeTO;
	}

	/**
	 * Searches with storeId "" and casts each hit. The returned list is never null: it is empty
	 * when the repository returns null or nothing.
	 */
	public List<IPasswordSafe> getPasswordSafes(ISession session, Criterion criteria,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getPasswordSafes, makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		List<IPasswordSafe> res = new ArrayList<IPasswordSafe>();
		Collection<? extends IBaseObject> baseobjects = getBaseObjectsByCriteria(session, "", criteria, ObjectClass.PasswordSafe,
				makeComplete, useServerSession, params);
		if (baseobjects != null) {
			for (IBaseObject baseobject : baseobjects) {
				res.add((IPasswordSafe) baseobject);
			}
		}
		return res;
	}

	/**
	 * Like getPasswordSafeByUuid, the class is left null, so the cast fails with
	 * ClassCastException for a UUID of another type.
	 */
	public IPasswordTargetResource getConnectorByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getConnectorByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		return (IPasswordTargetResource) getBaseObjectByUuid(session, uuid, null, makeComplete, useServerSession, params);
	}

	/**
	 * With makeComplete, the connector TO is enriched in two steps. The shell script template is
	 * loaded through the server session as a complete object, whatever the caller's flags.
	 * Resources are added through getResourceTOsByConnectorUuid, which also always uses the server
	 * session.
	 */
	public PasswordTargetResourceTO getConnectorTOByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getConnectorTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IPasswordTargetResource connector = getConnectorByUuid(session, uuid, makeComplete, useServerSession, params);
		PasswordTargetResourceTO connectorTO = null;
		if (connector != null) {
			connectorTO = new PasswordTargetResourceTO(connector.toBaseObjectTO());
			if (makeComplete) {
				// Add ShellScript Template
				IBaseObject shellScriptTemplate = connector.getAttributeBaseObjectValue("shell.script.template");
				if (shellScriptTemplate != null) {
					// Arguments true, true force a complete load through the server session,
					// independent of makeComplete and useServerSession.
					BaseObjectTO baseObjectTO = getBaseObjectTOByUuid(
							session, shellScriptTemplate.getUUID(),
							ObjectClass.ShellScriptTemplate, true, true,
							null);
					connectorTO.setShellScriptTemplate(new ShellScriptTemplateTO(baseObjectTO));
				}

				// Add Resources
				connectorTO.setResources(getResourceTOsByConnectorUuid(session, connectorTO.getUUID()));
			}
		}
		return connectorTO;
	}

	/**
	 * Same pattern as getPasswordSafes but for PasswordTargetResource and within the given
	 * storeId; never returns null.
	 */
	public List<IPasswordTargetResource> getConnectors(ISession session, String storeId, Criterion criteria,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getConnectors, storeId:" + storeId + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		List<IPasswordTargetResource> res = new ArrayList<IPasswordTargetResource>();
		Collection<? extends IBaseObject> baseobjects = getBaseObjectsByCriteria(session, storeId, criteria, ObjectClass.PasswordTargetResource,
				makeComplete, useServerSession, params);
		if (baseobjects != null) {
			for (IBaseObject baseobject : baseobjects) {
				res.add((IPasswordTargetResource) baseobject);
			}
		}
		return res;
	}
	
	/**
	 * Uses the query service with the caller's session, not GenericRepository, and does no
	 * completion. The one-term disjunction matches connectors whose handlerClass equals
	 * targetRscType. The list is empty when the query returns null.
	 */
	public List<IPasswordTargetResource> getConnectorsByType(ISession session, String targetRscType,
			Map<String, String> params) {
		List<IPasswordTargetResource> targetResources = new ArrayList<IPasswordTargetResource> ();
    	
    	Disjunction criteria = Restrictions.disjunction();
		criteria.add( Restrictions.eq("handlerClass", targetRscType));
		IQueryService qs = context.getQueryService();
		
		IBaseObject[] baseObjects = qs.listObjects(session, ObjectClass.PasswordTargetResource, criteria, params);
		if(baseObjects != null){
			for(IBaseObject o : baseObjects){
				targetResources.add((IPasswordTargetResource) o);
			}
		}
		
		return targetResources;
	}

	/**
	 * Collects target resources from the general search first and then from each
	 * TargetResourceStore in turn, all through the server session and without completion. For
	 * example, 2 resources in the general search plus 3 under store A give a 5-element list, in
	 * that order.
	 */
	public List<IBaseObject> listAllTargetResources() {
		List<IBaseObject> bos = new ArrayList<IBaseObject>();
		Collection<? extends IBaseObject> trs = getBaseObjectsByCriteria(context.getServerSession(), "", null, ObjectClass.PasswordTargetResource, false, true, null);
		for (IBaseObject tr : trs) {
			bos.add(tr);
		}

		// Checking target resources under different stores
		Collection<? extends IBaseObject> trStores = getBaseObjectsByCriteria(context.getServerSession(), "", null, ObjectClass.TargetResourceStore, false, true, null);
		if (trStores != null) {
			for (IBaseObject trStore : trStores) {
				logger.debug("search target resource under store '" + trStore.getId() + "'");
				Collection<? extends IBaseObject> trsTmp = getBaseObjectsByCriteria(context.getServerSession(), trStore.getId(), null, ObjectClass.PasswordTargetResource, false, true, null);
				if (trsTmp != null) {
					logger.debug("found " + trsTmp.size() + " target resource under store '" + trStore.getId() + "'");
					for (IBaseObject trTmp : trsTmp) {
						bos.add(trTmp);
					}
				} else {
					logger.debug("target resource under store '" + trStore.getId() + "' is empty");
				}
			}
		}

		return bos;
	}

	/**
	 * Validates the name before saving; a name with a character outside 0x20–0x7E throws
	 * IllegalArgumentException and nothing reaches UpdateService. A null TO or a null name skips
	 * the check.
	 */
	public WorkflowRequestTO saveModifiedTargetResource(ISession ses, PasswordTargetResourceTO targetResourceTO,
			Map<String, String> params) {
		if (targetResourceTO != null && targetResourceTO.getName() != null) {
			isPureASCIIString(targetResourceTO.getName());
		}
		UpdateService us = new UpdateService();
		// The save is made with a regenerated session token, not with the session object itself.
		return us.saveModifiedBaseObject(ses.regenerateSessionToken(), targetResourceTO, params);
	}

	/**
	 * Same name check as saveModifiedTargetResource, then creates the object through UpdateService
	 * with a regenerated token.
	 */
	public WorkflowRequestTO addNewTargetResource(ISession ses, PasswordTargetResourceTO targetResourceTO,
			Map<String, String> params) {
		if (targetResourceTO != null && targetResourceTO.getName() != null) {
			isPureASCIIString(targetResourceTO.getName());
		}
		UpdateService us = new UpdateService();
		return us.addNewBaseObject(ses.regenerateSessionToken(), targetResourceTO, params);
	}
	
	/**
	 * Lists tags through the query service of the J2seServerContext singleton, not this instance's
	 * context, with the caller's session. When makeComplete is set, each object is replaced by its
	 * complete form before the cast, so the handlers built later can read the full tag.
	 */
	public List<IDynamicCredTag> getDynamicCredTags(ISession session,
			Criterion criteria, boolean makeComplete, Map<String, String> params) {
		logger.trace("getDynamicCredTags, makeComplete:" + makeComplete);
		List<IDynamicCredTag> res = new ArrayList<IDynamicCredTag>();
		IQueryService qs = J2seServerContext.getInstance().getQueryService();
		IBaseObject[] objs = qs.listObjects( session, ObjectClass.DynamicCredTag, criteria, params);
		for (IBaseObject obj : objs ) {
			if (makeComplete) {
				obj = qs.getCompleteObject(session, obj, null, null);
			}
			res.add((IDynamicCredTag)obj);
		}
		return res;
	}

	/**
	 * Public entry point that never throws: any failure is logged and yields the UUIDs collected
	 * so far, which is an empty list when the failure happens during the search. The caller's
	 * params are not forwarded; a fresh empty map is used.
	 */
	public List<String> getBaseObjectUuidsByDynamicCredTagUuids(ISession session, ObjectClass objectClass, String[] uuids,
			Map<String, String> params) {
		logger.trace("getBaseObjectUuidsByDynamicCredTagUuids, uuids:" + (uuids != null ? Arrays.asList(uuids).toString() : "") + ",objectClass:" + objectClass);
	    List<String> baseObjUUIDs = new ArrayList<String>();
		try {
			// A null or empty uuid array returns an empty list without running any query.
			if (uuids != null && uuids.length != 0) {
				List<IBaseObject> bos = getBaseObjectsByDynamicCredTagUuids(session, objectClass, uuids, new HashMap<String, String>());
				for (IBaseObject targetRsc : bos) {
					baseObjUUIDs.add(targetRsc.getUUID());
				}
			}
		} catch (Exception e) {
			// Exception caught, no base object uuids added
			logger.warn("Failed to base object uuids search criteria from DynamicCredTag", e);
		}
	
		return baseObjUUIDs;
	}

	/**
	 * Chain: tag UUIDs become an OR of UUID equality terms, the matching tags are loaded complete,
	 * each tag yields a handler, and the handlers' criteria select the objects. If no tag matches,
	 * the result is an empty list. Any failure is rethrown as TargetResourceException.
	 */
	private List<IBaseObject> getBaseObjectsByDynamicCredTagUuids(
			ISession session, ObjectClass objectClass, String[] uuids,
			Map<String, String> params) {
		logger.trace("getBaseObjectUuidsByDynamicCredTagUuids, uuids:" + (uuids != null ? Arrays.asList(uuids).toString() : "") + ",objectClass:" + objectClass);
		List<IBaseObject> result = new ArrayList<IBaseObject> ();
		try{
			Disjunction criteria = Restrictions.disjunction();
			for (String uuid : uuids) {
				criteria.add(Restrictions.eq("UUID", uuid));
			}
			
			List<IDynamicCredTag> tags = this.getDynamicCredTags(session, criteria, true, params);
			if(tags != null && !tags.isEmpty()){
				List<IFilterByCredentialTagHandler> filters = new ArrayList<IFilterByCredentialTagHandler>();
				for(IDynamicCredTag tag : tags){
					// Each handler is built with this instance's context and supplies the
					// criterion used in the next step.
					filters.add(tag.getHandler(context));
				}
				result = this.getBaseObjectsByTagHandlers(session, objectClass, filters);
			}
		}catch (Exception e) {
			logger.error("Failed to find target resource by DynamicCredTag uuids, uuids=" + uuids, e);
			throw new TargetResourceException("Failed to find target resource by DynamicCredTag uuids, uuids=" + uuids, e);
		}
		
		return result;
	}
	
	/**
	 * ORs together the criterion of every handler, so an object is returned if any one tag selects
	 * it. For example, tags A and B return the objects matching A's criterion plus those matching
	 * B's. It queries with a fresh empty params map and wraps failures in TargetResourceException.
	 */
	private List<IBaseObject> getBaseObjectsByTagHandlers(ISession session,
			ObjectClass objectClass, List<IFilterByCredentialTagHandler> tagHandlers) {
		logger.trace("getBaseObjectsByTagHandlers, objectClass:" + objectClass);
		List<IBaseObject> targetRscs = new ArrayList<IBaseObject> ();
		IQueryService qs = context.getQueryService();
		try{
			Disjunction criteria = Restrictions.disjunction();;
			Map<String, String> params = new HashMap<String, String>();
			for(IFilterByCredentialTagHandler tag : tagHandlers){
				criteria.add(tag.getCriterion());
			}
			IBaseObject[] targetRsc = qs.listObjects(session, objectClass, criteria, params );
			if(targetRsc != null){
				targetRscs.addAll(Arrays.asList(targetRsc));
			}
		}catch (Exception e) {
			logger.error("Failed to find target resource by tag handlers, tagHandlers=" + tagHandlers, e);
			throw new TargetResourceException("Failed to find target resource by tag handlers, tagHandlers=" + tagHandlers, e);
		}
		
		return targetRscs;
	}

	
	/**
	 * Maps each DynamicCredTag UUID to its id for tags whose handlerClass equals the argument. The
	 * session argument is not used; the query runs in its own wrapper, which is closed in finally.
	 * Rows where either column is null are skipped, and a repeated UUID keeps the id of the last
	 * row read.
	 */
	public Map<String,String> retrieveDynamicCredTagIdsByHandlerClass(ISession session,
			String handlerClass) {
		Map<String,String> result = new HashMap<String,String>();
		SessionWrapper sw = null;
		try{
			sw = UCMRepositoryHelper.getSessionWrapper(context, true, null, null);
		     org.hibernate.Session hSession = sw.getSession();
			StringBuilder sql = new StringBuilder();
			ArrayList<java.io.Serializable> qparms = new ArrayList<java.io.Serializable>();
			sql.append("select credTag.UUID, credTag.id from DynamicCredTag credTag");
			sql.append(" where handlerClass=?");
			qparms.add(handlerClass);

			Query query = hSession.createQuery(sql.toString());
			// Parameters are bound by position in the order they were appended to qparms, matching
			// the single '?' in the query.
			for (int i = 0; i < qparms.size(); i++) {
				query.setParameter(i, qparms.get(i));
			}
			
			List<Object[]> list = query.list();
			if(list != null && !list.isEmpty()){
				for(Object[] uuidIdPair : list){
					if(uuidIdPair[0] != null && uuidIdPair[1] != null){
						result.put( uuidIdPair[0].toString(), uuidIdPair[1].toString());
					}
				}
			}
		}finally{
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}

		return result;
	}

	
	/***********************************************************************
	 * UCMResource
	 * 
	 *
	 *
	 ***********************************************************************/
	public List<BaseObjectTO> getResourceTOsByConnectorUuid(ISession session, String uuid) {
		logger.trace("getResourceTOsByConnectorUuid, uuid:" + uuid);
		Criterion crit = null;
		Disjunction criteria = Restrictions.disjunction();
		criteria.add(Restrictions.eq("attrbo_Connector", ObjectClass.PasswordTargetResource + ":" + uuid) );
		crit = criteria;
		Collection<? extends IBaseObject> resourceObjects = getBaseObjectsByCriteria(session, "", crit, ObjectClass.UCMResource, true, true, null);
		List<BaseObjectTO> result = null;
		if (resourceObjects != null) {
			result = new ArrayList<BaseObjectTO>();
			for (IBaseObject bo : resourceObjects) {
				result.add(bo.toBaseObjectTO());
			}
		}
		return result;
	}

	/**
	 * Restricted to ObjectClass.UCMResource, so the cast applies only to objects of that class;
	 * returns null when not found.
	 */
	public UCMResource getResourceByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getResourceByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IBaseObject baseobject = getBaseObjectByUuid(session, uuid, ObjectClass.UCMResource, makeComplete, useServerSession, params);
		return (UCMResource) baseobject;
	}

	/**
	 * With makeComplete the order of steps matters: the connector must be set first, because
	 * genCompleteResourceAddress reads resourceTO.getConnector() while it parses each address. The
	 * caller's flags and params are passed on to the connector lookup, so that connector is
	 * completed as well.
	 */
	public UCMResourceTO getResourceTOByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getResourceTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IBaseObject baseobject = getBaseObjectByUuid(session, uuid, ObjectClass.UCMResource, makeComplete, useServerSession, params);
		UCMResourceTO resourceTO = null;
		if (baseobject != null) {
			resourceTO = new UCMResourceTO(baseobject.toBaseObjectTO());
			if (makeComplete) {
				// Add Connector
        		PasswordTargetResourceTO connectorTO = getConnectorTOByUuid(session, resourceTO.getAttributeValueConnectorUuid(), makeComplete, useServerSession, params);
        		resourceTO.setConnector(connectorTO);
				// Parse ResourceAddress
        		resourceTO.setResourceAddress(genCompleteResourceAddress(resourceTO));
				// Add Launcher
				resourceTO.setLauncher(getLauncherBaseObjectTOs(session, resourceTO));
			}
		}
		return resourceTO;
	}

	/***********************************************************************
	 * UCMConfiguration
	 * 
	 *
	 *
	 ***********************************************************************/
	public UCMConfigurationTO getUCMConfigurationTO(ISession session, boolean makeComplete, Map<String , String> params) {
		logger.trace("getUCMConfigurationTO, makeComplete:" + makeComplete);
		
		// The condition reduces to: params is null, or params has no paramSkipChecking entry. The
		// value of the entry is not inspected, so any value, even "false", skips the check.
		if(params == null || params != null
				&& params.get("paramSkipChecking") == null){
			session.ensureValidity();
		}
		
		IConfiguration configuration = ServerRepository.getInstance(). findConfigurationById(context.getServerSession(),
				"UCMConfiguration", makeComplete, params);
		UCMConfigurationTO configurationTO = null;
		if (configuration != null) {
			configurationTO = new UCMConfigurationTO(configuration.toBaseObjectTO());
		}
		return configurationTO;
	}
	
	/**
	 * This overload always skips the session validity check by setting paramSkipChecking.
	 */
	public UCMConfigurationTO getUCMConfigurationTO(ISession session, boolean makeComplete){
		Map<String, String> params = new HashMap<String,String>();
		params.put("paramSkipChecking", "true");
		return getUCMConfigurationTO(session, makeComplete, params);
	}
	
	/***********************************************************************
	 * UCMLauncher
	 * 
	 *
	 *
	 ***********************************************************************/
	public UCMLauncher getLauncherByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getLauncherByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IBaseObject baseobject = getBaseObjectByUuid(session, uuid, ObjectClass.UCMLauncher, makeComplete, useServerSession, params);
		return (UCMLauncher) baseobject;
	}

	/**
	 * Login info is copied onto the TO only when makeComplete is set.
	 */
	public UCMLauncherTO getLauncherTOByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getLauncherTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		UCMLauncher launcher = getLauncherByUuid(session, uuid, makeComplete, useServerSession, params);
		UCMLauncherTO launcherTO = null;
		if (launcher != null) {
			launcherTO = new UCMLauncherTO(launcher.toBaseObjectTO());
			if (makeComplete) {
				launcherTO.setLoginInfo(launcher.getLoginInfo());
			}
		}
		return launcherTO;
	}

	/**
	 * Retrieves the Launcher TOs for the given Launcher uuids. The lookup is
	 * always done with the server session and complete objects.
	 * 
	 * @param session 
	 * 			
	 * @param uuids 
	 * 			UUID of Launcher to be retrieved.
	 * @param makeComplete 
	 * 			not used; complete objects are always retrieved.
	 * @param useServerSession 
	 *          not used; the server session is always used.
	 * @param params 
	 * 			
	 * @return list of UCMLauncherTO, or null if no uuids were given
	 */
	public List<UCMLauncherTO> getLauncherTOsByUuids(ISession session, String[] uuids,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getLaunchersByUuids, uuids:" + ((uuids != null && uuids.length > 0) ? Arrays.asList(uuids).toString() : "null"));

		List<UCMLauncherTO> result = null;
		if (uuids != null && uuids.length > 0) {
			// Retrieve Criteria
			Criterion crit = null;

			// Builds an OR of UUID equality terms so that all requested launchers are fetched in
			// one query. The result order follows the repository, not the order of the uuids.
			Disjunction criteria = Restrictions.disjunction();
			for (String uuid : uuids) {
				criteria.add(Restrictions.eq("UUID", uuid));
			}
			crit = criteria;

			Collection<? extends IBaseObject> resourceObjects = getBaseObjectsByCriteria(session, "", crit, ObjectClass.UCMLauncher, true, true, null);

			if (resourceObjects != null) {
				result = new ArrayList<UCMLauncherTO>();
				for (IBaseObject bo : resourceObjects) {
					result.add(new UCMLauncherTO(bo.toBaseObjectTO()));
				}
			}
		}
		
		return result;
	}

	/***********************************************************************
	 * CommandRestriction
	 * 
	 *
	 *
	 ***********************************************************************/
	public CommandRestriction getCommandRestrictionByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getCommandRestrictionByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		IBaseObject baseobject = getBaseObjectByUuid(session, uuid, ObjectClass.CommandRestriction, makeComplete, useServerSession, params);
		return (CommandRestriction) baseobject;
	}

	public CommandRestrictionTO getCommandRestrictionTOByUuid(ISession session, String uuid,
			boolean makeComplete, boolean useServerSession, Map<String, String> params) {
		logger.trace("getCommandRestrictionTOByUuid, uuid:" + uuid + ",makeComplete:" + makeComplete + ",useServerSession:" + useServerSession);
		CommandRestriction commandRestriction = getCommandRestrictionByUuid(session, uuid, makeComplete, useServerSession, params);
		CommandRestrictionTO commandRestrictionTO = null;
		if (commandRestriction != null) {
			commandRestrictionTO = new CommandRestrictionTO(commandRestriction.toBaseObjectTO());
		}
		return commandRestrictionTO;
	}

	/**
	 * The authorization check runs before any session is opened, so a denial throws
	 * AuthorizationException directly. Inside the try, any failure is rethrown as BaseException
	 * with the original message and cause. This includes the refusal raised when attributes still
	 * reference the template. The delete and the commit share one wrapper, which is closed in
	 * finally.
	 */
	public ResultTO deleteADFTemplate(ISession s, ADFTemplate adfTpl)
			throws BaseException {
		if (!isAuthorized(s, adfTpl.getObjectClass(), AdminOperationTO.ActionTO.Delete.name())) {
			throw new AuthorizationException("Authz failed for res id "
					+ ActionTO.Delete + ", class=" + adfTpl.getObjectClass());
		}
		Result rs = new Result();
		SessionWrapper sw=null;
		try {
			sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
			List<Attribute> attrs = repositoryBaseObjectAttribute.getAttributesByBaseObjectValue(adfTpl.getUUID());
			// Any attribute that holds this template's UUID as a base-object value blocks the
			// delete, so a template in use is never removed.
			if ( attrs.size()>0 )
				throw new UCMException("Deleting failed. One or more target resources are associated to this file." );
			
			sw.getSession().delete(adfTpl);
			sw.commit();
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		}finally{
			UCMRepositoryHelper.closeSessionWrapper(sw);
		}
		
		// The returned result comes from a Result that this method never changes.
		return rs.toResultTO();
	}
	
	/**
	 * Maps the object class to its authorization class and builds the operation id from the action
	 * name and that class name. When no operation id exists for the pair, it returns true without
	 * consulting the session's rights.
	 */
	public boolean isAuthorized(ISession session, ObjectClass objectClass, String action) {
		ObjectClass oc = ResourceClassMap.getObjectClassForAuthz(objectClass);
		OpIdTO opId = OpIdTO.valueOf(action, oc.name());
		if (opId == null) {
			return true;
		}
    	return hasRight(session, opId);
	}
	
	/**
	 * Reads the NestedGroup object "NestedGroupId" through the server session, completes it to get
	 * UserStoreId and TopGroupId, and then replaces it with an implementation built for that user
	 * store's handler class. It asks that object for the requester's approver groups at the next
	 * level. Each group becomes an Approver privilege at that level with sequence numbers 0, 1, 2
	 * and so on. For example, level 1 with groups G1 and G2 gives two privileges at level 2 with
	 * seq 0 and 1. It returns null when there is no nested group or no approver group.
	 */
	public List<UCMCredentialPrivilegeTO> getNextApprover(ISession session, String credentialUuid, String requesterUuid, int currentApprovalLevel){
		
		INestedGroup nestedGroup = (INestedGroup) this.context.getQueryService().findObjectByIdClass(this.context.getServerSession(), "NestedGroupId", ObjectClass.NestedGroup, null);
		
		if (nestedGroup != null) {
			int nextApprovalLevel = currentApprovalLevel + 1;
			// The complete object is needed so that the attribute reads below return stored
			// values.
			nestedGroup = (INestedGroup) this.context.getQueryService().getCompleteObject(this.context.getServerSession(), nestedGroup, null, null);
			String userStoreId = nestedGroup.getAttributeStringValueWithDefault("UserStoreId");
			String topGroupId = nestedGroup.getAttributeStringValueWithDefault("TopGroupId");
			
			String handlerClass = RealmRepository.getInstance().getCachedAuthnObjectById(ObjectClass.UserStore, userStoreId).getHandlerClass();
		    nestedGroup = NestedGroupFactory.getNestedGroupObject(handlerClass, userStoreId, topGroupId);
		    
		    // The requester is looked up with the caller's session, unlike the nested group reads,
		    // which use the server session.
		    IUser requester = this.context.getQueryService().getUserByUUID(session, requesterUuid, new HashMap<String, String>());
		    
		    List<IGroup> approvalGroups = nestedGroup.getApproverGroups(requester, nextApprovalLevel);
		    
			if (approvalGroups != null && !approvalGroups.isEmpty()) {
				List<UCMCredentialPrivilegeTO> privileges = new ArrayList<UCMCredentialPrivilegeTO>();
				int seq = 0;
				for (IGroup group: approvalGroups) {
					UCMCredentialPrivilegeTO privTO = new UCMCredentialPrivilegeTO(credentialUuid, group.getUUID(), ObjectClass.Group, Role.Approver, nextApprovalLevel, seq++);
					
					privileges.add(privTO);
				}
				
				return privileges;
			}
			
		}
		
		// if able to get group approver, return the list of UCMCredentialPrivilege, else return no approver
		return null;
	}
	
	/**
	 * True only if the session returns rights for the operation and one of them has an admin
	 * operation whose name equals opId.getId(). A null rights list, no match, or any exception
	 * (which is logged) gives false.
	 */
	private boolean hasRight(ISession session, OpIdTO opId) {
		try {
			List<IRight.RightBean> rts = session.getRightsByOpId(opId);
			if (rts != null) {
				for (IRight.RightBean rt : rts) {
					if (rt.right.getAdminOperation().name().equals(opId.getId())) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			logger.error("Exception occured. Message : " + e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Produces one address TO per stored address string, in stored order; it returns an empty list
	 * when there are none. It depends on the connector already being set on resourceTO.
	 */
	private List<UCMResourceAddressTO> genCompleteResourceAddress(UCMResourceTO resourceTO) {
		List<UCMResourceAddressTO> completeResourceAddress = new ArrayList<UCMResourceAddressTO>();
		String[] resourceAddress = resourceTO.getAttributeValueResourceAddress();
		if (resourceAddress != null && resourceAddress.length > 0) {
			for (int nI = 0; nI < resourceAddress.length; nI++) {
				String address = resourceAddress[nI];
				completeResourceAddress.add(parseResourceAddress(resourceTO.getConnector(), address));
			}
		}
		return completeResourceAddress;
	}

	/**
	 * Parses a resource address made of key=value pairs separated by ','
	 * (Launcher, HOST, PORT, DATABASE, URL) into a UCMResourceAddressTO.
	 * @param connector
	 * @param address
	 * @return
	 */
	private UCMResourceAddressTO parseResourceAddress(PasswordTargetResourceTO connector, String address) {
		UCMResourceAddressTO res = new UCMResourceAddressTO();
		if (address == null || address.isEmpty()) {
			return res;
		}

		// Both '=' and ',' are delimiters, so tokens alternate key and value: "HOST=db1,PORT=1521"
		// sets host db1 and port 1521. Keys that are not recognized are consumed and ignored.
		// Consecutive delimiters produce no empty token, so an empty value shifts the pairing. A
		// trailing key with no value makes nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(address, "=,");
		while (st.hasMoreTokens()) {
			String key = st.nextToken();
			String value = st.nextToken();
			if (key.equals("Launcher")) {
				res.setLauncher(value);
			} else if (key.equals(IUCMConstant.UCMResourceAddressParameter.HOST.name())) {
				res.setHost(value);
			} else if (key.equals(IUCMConstant.UCMResourceAddressParameter.PORT.name())) {
				res.setPort(value);
			} else if (key.equals(IUCMConstant.UCMResourceAddressParameter.DATABASE.name())) {
				res.setDatabase(value);
			} else if (key.equals(IUCMConstant.UCMResourceAddressParameter.URL.name())) {
				res.setUrl(value);
			}
		}

		return res;
	}

	/**
	 * Loads the launcher TOs referenced by the resource.
	 * @param resourceTO
	 */
	private List<BaseObjectTO> getLauncherBaseObjectTOs(ISession session, UCMResourceTO resourceTO) {
		// Each launcher UUID is looked up through the server session without completion. A UUID
		// that resolves to nothing adds a null entry, so the list keeps one slot per stored UUID.
		String[] launcherUuids = resourceTO.getAttributeValueLauncher();
		List<BaseObjectTO> launchers = new ArrayList<BaseObjectTO>();
		if (launcherUuids != null && launcherUuids.length > 0) {
			for (int nI = 0; nI < launcherUuids.length; nI++) {
				BaseObjectTO launcher = getBaseObjectTOByUuid(
						session, launcherUuids[nI],
						ObjectClass.UCMLauncher, false, true,
						null);
				launchers.add(launcher);
			}
		}
		return launchers;
	}
	
	private void isPureASCIIString(String str) {
		for (int i = 0; i < str.length(); i++) {
			int charCode = str.charAt(i);
			if (!(charCode >= 0x20 && charCode <= 0x7E)) {
				String errTREncode = ServerLabelManager
						.getProperty("Err_TargetResourceNameEncode");
				throw new IllegalArgumentException(errTREncode);
			}
		}
	}
	
}

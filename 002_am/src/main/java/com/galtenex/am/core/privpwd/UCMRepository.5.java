package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.hibernate.util.QueryHelper;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.UUIDUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * A wrapper class around persistence mechanism. Its purpose is to implement atomic data access operations as
 * necessary for the server as identified in the methods' signatures.
 */
public class UCMRepository {
	private Logger logger = Logger.getLogger(UCMRepository.class);
	private final IServerContext context;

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
		q.setParameter(1, 201);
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
		q.setParameter(1, 201);
		q.setParameter(2, appLvl);
		List l = q.list();
		return l;
	}


	public static List<UCMRelationTO> getRelationsByObj1(Session hs, String uuid1, int relation) {
		Query q = hs.createQuery("from UCMRelationTO where UUID1=? and relation=? order by createdTime desc");
		q.setParameter(0, uuid1);
		q.setParameter(1, relation);
		List l = q.list();
		return l;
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
				relation = 32;
			}
			else if (clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.VNC.name())) {
				relation = 33;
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
}

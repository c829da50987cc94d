/*
 * Creates, saves and finds UCM credential tags through the query and update services. It also
 * keeps a credential's tag descriptors in line with a new list using direct Hibernate queries. The
 * service-based methods take an ISession, while the descriptor methods work on a Hibernate Session
 * whose transaction the caller owns.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTagDescriptor;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Repository operations on UCM credential tags and their descriptors
 */
public class UCMRepositoryCredentialTag {
	private IServerContext context; 
    private IQueryService queryService;
    private IUpdateService updateservice;
	
    /**
     * Both services are taken from the J2seServerContext singleton even when a context is passed;
     * only the context field falls back to the singleton on null.
     */
    public UCMRepositoryCredentialTag(IServerContext context){
	    this.queryService = J2seServerContext.getInstance().getQueryService();
        this.updateservice = J2seServerContext.getInstance().getUpdateService();
        this.context = context;
        if (this.context == null)  this.context = J2seServerContext.getInstance();
    }
    
    public IUCMCredentialTag createCredentialTag(ISession session, String id, Map<String, String> params){
        // The id is set on the object the update service returns after creating it with class
        // UCMCredentialTag.
        IUCMCredentialTag tag = (IUCMCredentialTag)updateservice.create(session, EnumConstant.ObjectClass.UCMCredentialTag, params);
        tag.setId(id);
        return tag;
    }
    
    public void saveCredentialTag(ISession session, IUCMCredentialTag tag, Map<String, String> params){
    	updateservice.save(session, tag, params);
    }
    
    public List<UCMCredentialTagDescriptor> getCredentialTagDescriptorByUuid(Session session, String uuid){
    	Query query = session.createQuery(UCM_TAG_DESCRIPTOR_GET_BY_UUID_HQL);
    	query.setParameter(0, uuid);
    	
    	return query.list();
    }
    
	public IUCMCredentialTag getCredentialTagByUuid(ISession session, String uuid, boolean makeComplete, Map<String, String> params) {
        // The uuid lookup is not limited to one class, so a uuid belonging to another object type
        // fails at the cast to IUCMCredentialTag.
        IBaseObject obj = queryService.findObjectByUUID(session, uuid, params);
        
        // When makeComplete is true, the query service is asked for the complete object; otherwise
        // the object is returned as found.
        return (makeComplete)? (IUCMCredentialTag)queryService.getCompleteObject( session, obj, null, params ) :
            (IUCMCredentialTag)obj;
    } 
	
    public IUCMCredentialTag getCredentialTagById(ISession session, String id, boolean makeComplete, Map<String, String> params) {
        // Unlike the uuid lookup, the id lookup is limited to the UCMCredentialTag class.
        IBaseObject obj = queryService.findObjectByIdClass( session, id, EnumConstant.ObjectClass.UCMCredentialTag, params);
        
        return (makeComplete)? (IUCMCredentialTag)queryService.getCompleteObject( session, obj, null, params ) :
            (IUCMCredentialTag)obj;
    } 
	
    /**
     * Deletes old tag descriptor entries and adds new (if any).
     * NB: don't commit transaction
     * 
     * @param session
     * @param credential
     * @param newList
     */
    void updateTagDescriptor(Session session, IUCMCredential credential, List<UCMCredentialTagDescriptor> newList) {
        Query query = session.createQuery("from UCMCredentialTagDescriptor c where c.credentialUUID = ?");
        query.setParameter(0, credential.getUUID());

        List<UCMCredentialTagDescriptor> oldList = query.list();

        // A null or empty new list deletes every stored descriptor for the credential; otherwise
        // only the difference is applied.
        if ((newList == null) || (newList != null && newList.isEmpty())) {
            // delete all from old entries.
            for(UCMCredentialTagDescriptor tag : oldList) {
                session.delete(tag);
            }
        } else {
            // Remove old ones that are not needed anymore.
            List<UCMCredentialTagDescriptor> removedList = new ArrayList<UCMCredentialTagDescriptor>(oldList);
            // removeAll uses UCMCredentialTagDescriptor.equals: stored {X,Y} and new {Y,Z} delete
            // X and save Z, leaving Y as it is.
            removedList.removeAll(newList);

            for(UCMCredentialTagDescriptor removedTag : removedList) {
                session.delete(removedTag);
            }

            List<UCMCredentialTagDescriptor> addedList = new ArrayList<UCMCredentialTagDescriptor>(newList);
            addedList.removeAll(oldList);

            // Insert the new ones.
            for(UCMCredentialTagDescriptor addedTag : addedList) {
                // Nothing is committed here; the caller's transaction applies the deletes and
                // saves.
                session.saveOrUpdate(addedTag);
            }
        }
    }
    
    /**
     * Positional HQL used by getCredentialTagDescriptorByUuid; its single ? takes the credential
     * uuid.
     */
    private static final String UCM_TAG_DESCRIPTOR_GET_BY_UUID_HQL = "from UCMCredentialTagDescriptor where credentialUUID = ?";
}

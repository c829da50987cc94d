/*
 * Runs two read queries on Attribute objects, a substring match on the persisted base object value
 * and an exact match on the persisted string value. Each query gets its own session wrapper from
 * UCMRepositoryHelper, which a finally block closes, so no session outlives a call.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.infra.Attribute;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Repository lookups on base object attributes
 */
public class UCMRepositoryBaseObjectAttribute
{
    private IServerContext context;
    
    public UCMRepositoryBaseObjectAttribute( IServerContext context ){      
        this.context = context;
        // A null context falls back to the J2seServerContext singleton.
        if (this.context == null)  this.context = J2seServerContext.getInstance();
    }
     
    /**
     * Get a list of {@link Attribute} whose base object value contains the given value
     * 
     * @param value
     * @return List<Attribute>
     */
    public List<Attribute> getAttributesByBaseObjectValue(String value) {	   
    	List<Attribute> attrs = new ArrayList<Attribute>();
    	HibernatePersistenceProvider.SessionWrapper sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
        try {
        	Query q = sw.getSession().createQuery("from Attribute where baseObjectValueForPersistence like ?");
		      
    		// The value is wrapped in % wildcards, so "abc" matches any stored value containing
    		// abc, such as "xabcy".
    		q.setParameter(0, "%" + value + "%");            	
    		attrs = q.list();
        } finally {
        	UCMRepositoryHelper.closeSessionWrapper(sw);
        }    	
    	return attrs;
    }
    
    /**
     * Get a list of {@link Attribute} given their string value
     * 
     * @param value
     * @return List<Attribute>
     */
    public List<Attribute> getAttributesByStringValue(String value) {	   
        List<Attribute> attrs = new ArrayList<Attribute>();        
        HibernatePersistenceProvider.SessionWrapper sw = UCMRepositoryHelper.getSessionWrapper(context, false, null, null);
        try {
        	Query q = sw.getSession().createQuery("from Attribute where stringValueForPersistence = ?");      
    		q.setParameter(0, value);                  
    		// This is an exact equality match; the query result replaces the initial empty list.
    		attrs = q.list();
	    } finally {
	    	UCMRepositoryHelper.closeSessionWrapper(sw);
	    }   
        return attrs;
   }
}

/*
 * Validates the integer id of Server objects, or assigns one, before handing the save to
 * BaseObjectHandler. Any other object, and null, is rejected with IllegalArgumentException.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.Server;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataValidationException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class ServerHandler extends BaseObjectHandler {
	private static final Logger log =  LogManager.getLogger(ServerHandler.class);

    public ServerHandler(HibernatePersistenceProvider hpProvider) {
	    super(hpProvider);
    }

    @Override
    public void save(ISession amSession, org.hibernate.Session session, ISaveable object, Map params) {
    	if (object != null && object instanceof Server) {
            Server server = (Server) object;
            
            // Only values above 15 are rejected here. The log text ties the limit to the 0 to 15
            // range a session token supports.
            Integer idIntegerSentByClient = server.getIdInteger();
            
            // if client provides id integer then id integer must be < 16
            if (idIntegerSentByClient != null && idIntegerSentByClient > 15) {
            	log.error("Server id integer > 15, session token can support only 0-15, given " + idIntegerSentByClient);
            	throw new DataValidationException("Server id integer must not exceed 16. Found " + idIntegerSentByClient);
            }

            // client doesn't send id integer and is new
            if (idIntegerSentByClient == null && server.getVersion() < 0 && server.isNew() && server.getIdInteger() == null) {
        		// auto-assign id integer
            	int newIdInteger = getMaxServerIdInteger(session) + 1; 
            	// The next id is the current maximum plus one: with existing ids 0 to 3 the new
            	// server gets 4. With no servers the query yields 0, so the first auto-assigned id
            	// is 1. Once 15 is in use, the next id would be 16 and the save fails.
            	if (newIdInteger > 15) {
            		log.error("Server id integer > 15, session token can support only 0-15, next " + newIdInteger);
            		throw new DataValidationException("Server id integer must not exceed 15. Next " + newIdInteger);
            	}
            	server.setIdInteger(newIdInteger);
            	log.info("Auto-assign server id integer " + newIdInteger + " to new server " + server);
        	}

        	// Reached for every Server that passes validation, whether or not an id was assigned.
        	super.save(amSession, session, object, params);
        }
        else
            throw new IllegalArgumentException("Invalid object, object=" + object + ". Object should be an instance of Server");
    }

    @Override
    public String getHandledObject() {
	    return EnumConstant.ObjectClass.Server.name();
    }
    
    private int getMaxServerIdInteger(Session session) {
    	List<Integer> result = session.createQuery("select MAX(idInteger) from Server").list();
    	// MAX returns one row holding null when there are no Server rows, and that null is mapped
    	// to 0.
    	return result.size() > 0 && result.get(0) != null? result.get(0) : 0;
    }
}

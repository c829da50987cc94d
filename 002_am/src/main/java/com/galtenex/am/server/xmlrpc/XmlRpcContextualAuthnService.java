/*
 * Exposes reading and clearing of a user's contextual authentication history over XML-RPC. Both
 * calls go to the ContextualAuthnService held in cs, wrapped in the same MethodLogger enter/exit
 * and handleException pattern used by the other XML-RPC services.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.ContextualAuthnHistoryTO;
import com.galtenex.am.server.service.ContextualAuthnService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcContextualAuthnService {

    static Logger logger = Logger.getLogger(XmlRpcContextualAuthnService.class);

    ContextualAuthnService cs = new ContextualAuthnService();

    @SuppressWarnings( "unchecked" )
	public Object [] getContextualAuthnHistory( String sessionToken, String userId, Map<String, String> params )
    throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "getContextualAuthnHistory");
        try {
            List<ContextualAuthnHistoryTO> returnToList = cs.getContextualAuthnHistory(sessionToken, userId, params);
            // The list of ContextualAuthnHistoryTO is translated into an Object[] for the
            // response; null is returned only if handleException returns without throwing.
            return (Object[]) MapSerializer.translateToXmlRpcType(returnToList);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
            return null;
        }
        finally {
            ml.exit();
        }
    }

    @SuppressWarnings( "unchecked" )
	public boolean clearContextualAuthnHistory( String sessionToken, String userId, Map<String, String> params )
    throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "clearContextualAuthnHistory");
        try {
            // The service's boolean is returned unchanged, and params is passed through exactly as
            // the client sent it.
            return cs.clearContextualAuthnHistory(sessionToken, userId, params);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
            return false;
        }
        finally {
            ml.exit();
        }
    }
}

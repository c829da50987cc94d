/*
 * Exposes biometric operations over XML-RPC. Each method converts the request maps into transfer
 * objects, delegates to the BiometricService in bs, and translates the result back into an XML-RPC
 * map or array. Every method enters a MethodLogger, converts and delegates inside a try, passes
 * any Throwable to MapSerializer.handleException, and exits the logger in finally. The first four
 * methods take a whole BiometricTO or BiometricSpec map. The last three take a vendor id, a user
 * identifier map, a label and params, and return a BiometricResultTO as a map.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.BiometricResultTO;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.server.service.BiometricService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcBiometricService {

	static Logger logger = Logger.getLogger(XmlRpcBiometricService.class);

	/**
	 * The field initializer creates this once per instance of this class, and every method on that
	 * instance shares it.
	 */
	BiometricService bs = new BiometricService();

	public boolean enrollTemplate(String sessionToken, Map biometricData) throws XmlRpcException {
        // enter is called before the try, so the exit in finally runs both on success and after
        // handleException, but not if enter itself throws.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "enrollTemplate" );
        try {
            // The incoming map is rebuilt into a BiometricTO; a conversion failure lands in the
            // catch below, just like a service failure.
            BiometricTO to = (BiometricTO) MapSerializer.convertFromXmlRpcType(BiometricTO.class, null, biometricData);
            return bs.enrollTemplate( sessionToken, to );
        } catch ( Throwable t ) {
            // Any Throwable, including runtime errors, goes to handleException; the false after it
            // is returned only if that call returns without throwing.
            MapSerializer.handleException(t);
            return false;
        } finally {
            ml.exit();
        }
    }

    public boolean verifyForLogin(String sessionToken, Map biometricData ) throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "verifyForLogin" );
        try {
            BiometricTO to = (BiometricTO) MapSerializer.convertFromXmlRpcType(BiometricTO.class, null, biometricData);
            return bs.verifyForLogin( sessionToken, to );
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return false;
        } finally {
            ml.exit();
        }
    }

    public Object [] findBiometricData( String sessionToken, String userStoreId, String userId, Map biometricSpecMap ) throws XmlRpcException{
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "findBiometricData" );
        try {
            // Here the map becomes a BiometricSpec rather than a BiometricTO, and it goes to the
            // service together with userStoreId and userId.
            BiometricSpec biometricSpec = (BiometricSpec) MapSerializer.convertFromXmlRpcType(BiometricSpec.class, null, biometricSpecMap);
            List<BiometricTO> returnToList = bs.findBiometricData(sessionToken, userStoreId, userId, biometricSpec);
            // The whole list of BiometricTO results is translated at once and cast to Object[] for
            // the XML-RPC response.
            return (Object[]) MapSerializer.translateToXmlRpcType(returnToList);
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        } finally {
            ml.exit();
        }
    }

    public boolean renewTemplate(String sessionToken, Map biometricData)
	throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "renewTemplate" );
        try {
            BiometricTO to = (BiometricTO) MapSerializer.convertFromXmlRpcType(BiometricTO.class, null, biometricData);
            return bs.renewTemplate( sessionToken, to );
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return false;
        } finally {
            ml.exit();
        }
    }

    public Map enrollTemplates (String sessionToken, String biometricVendorId, Map userIdentifier, String label, Object[] templates, Map params)
    throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "enrollTemplates");
        try {
            // The user identifier map becomes a BaseObjectIdentifier, and the Object[] of
            // templates goes through TypeUtil.getStringArray before the service call; a failure in
            // either conversion reaches the catch like a service error.
            BiometricResultTO rs = bs.enrollTemplates(sessionToken, biometricVendorId, Identifiers.BaseObjectIdentifier.fromMap(userIdentifier), label, TypeUtil.getStringArray(templates), params);
            return (Map) MapSerializer.translateToXmlRpcType(rs);
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
        finally {
            ml.exit();
        }
    }

    public Map removeTemplates (String sessionToken, String biometricVendorId, Map userIdentifier, String label, Map params)
	throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "removeTemplates");
        try {
            // Same flow as enrollTemplates, but there is no templates argument; only the vendor
            // id, user identifier, label and params reach the service.
            BiometricResultTO rs = bs.removeTemplates(sessionToken, biometricVendorId, Identifiers.BaseObjectIdentifier.fromMap(userIdentifier), label, params);
            return (Map) MapSerializer.translateToXmlRpcType(rs);
        } catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
        finally {
            ml.exit();
        }
    }

    public Map verifyTemplates (String sessionToken, String biometricVendorId, Map userIdentifier, String label, Object[] templates, Map params)
	throws XmlRpcException {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(logger, "verifyTemplates");
        try {
            // Templates are converted the same way as in enrollTemplates, so clients send them in
            // the same Object[] form for both calls.
            BiometricResultTO rs = bs.verifyTemplates(sessionToken, biometricVendorId, Identifiers.BaseObjectIdentifier.fromMap(userIdentifier), label, TypeUtil.getStringArray(templates), params);
            return (Map) MapSerializer.translateToXmlRpcType(rs);
        }
        catch ( Throwable t ) {
            MapSerializer.handleException(t);
            return null;
        }
        finally {
            ml.exit();
        }
    }
}

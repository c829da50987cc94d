/*
 * Exposes account, group, store, module, policy and ESSO administration over XML-RPC by turning
 * untyped maps and arrays into transfer objects, calling the matching UpdateService method, and
 * translating the answer back into an XML-RPC map. Most single-object methods first copy the map's
 * "remoteAddr" entry into thread-local client info, then convert, delegate, replace a null
 * WorkflowRequestTO with the shared NO_WORKFLOW instance, and translate. The create methods pass
 * raw parameters straight through and translate whatever object the service builds. execute and
 * executeAll instead send instruction maps through a GeneralizedUpdateService and time execution
 * and serialization when debug logging is on. Every method catches Throwable and hands it to
 * MapSerializer.handleException, returning null only if that call comes back normally.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.bean.LookupModuleTO;
import com.galtenex.am.dto.bean.PolicyTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.service.GeneralizedUpdateService;
import com.galtenex.am.server.service.UpdateService;
import com.galtenex.am.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcUpdateService {
    /**
     * Used only by execute and executeAll, for the method-entry logger and the stopwatch's final
     * log line.
     */
    private static final Logger log = LogManager.getLogger(XmlRpcUpdateService.class);
    /**
     * One UpdateService is created per handler instance and shared by every call made on that
     * instance, including concurrent XML-RPC requests.
     */
    private UpdateService service = new UpdateService();
    /**
     * Single static placeholder sent back when the service returns no workflow request. The one
     * instance is shared by all methods and threads, so changing its state would alter every later
     * empty response.
     */
    static final WorkflowRequestTO NO_WORKFLOW = new WorkflowRequestTO();

    /**
     * Template for the workflow-returning methods. The map becomes an ESSOApplicationTO, the
     * service answers with a WorkflowRequestTO or null, and the caller always gets a translated
     * map or, on failure, whatever handleException produces.
     */
    public Map addESSOApplication(String sessionToken, Map to) throws XmlRpcException {
        try {
            // The null check only guards the remoteAddr lookup; a null map is still passed on to
            // the converter below. A map without "remoteAddr" stores null as client info, and a
            // non-String value raises ClassCastException, which the catch block handles.
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            // Client info has to be set before this call so that the service sees it for this
            // request. Conversion sits inside the try, so a malformed map fails into
            // handleException rather than escaping.
            WorkflowRequestTO obj = service.addESSOApplication(sessionToken, MapSerializer.toESSOApplicationTO(to));
            // Plain XML-RPC has no nil value, so a null result is replaced with the empty
            // placeholder before translation instead of being returned.
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            // Every Throwable, Errors included, ends up here. Nothing reaches the XML-RPC layer
            // except what handleException itself throws.
            MapSerializer.handleException(t);
        } finally {

        }
        // Reached only when handleException returns without throwing.
        return null;
    }

    /**
     * Same path as addESSOApplication, but the map is converted with the application-group
     * converter.
     */
    public Map addESSOApplicationGroup(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addESSOApplicationGroup(sessionToken, MapSerializer.toESSOApplicationGroupTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same path, with toESSOResourceTO building the object handed to the service.
     */
    public Map addESSOResource(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addESSOResource(sessionToken, MapSerializer.toESSOResourceTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * userStoreId is forwarded unchanged beside the converted group; only the map supplies client
     * info.
     */
    public Map addGroup(String sessionToken, String userStoreId, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addGroup(sessionToken, userStoreId, MapSerializer.toGroupTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Batch add: unlike addGroup, no remoteAddr is read, because the input is an array of maps
     * rather than one map.
     */
    public Map addGroups(String sessionToken, String userStoreId, Object[] tos) throws XmlRpcException {
        try {
            // A null array throws NullPointerException here, before any conversion or service
            // call, and goes to handleException.
            GroupTO[] tos2 = new GroupTO[tos.length];
            for (int i = 0; i < tos.length; i++) {
                // Each element must be a Map, or a ClassCastException aborts the whole batch.
                // Order is kept: with two maps, tos2[0] comes from tos[0] and tos2[1] from tos[1].
                tos2[i] = MapSerializer.toGroupTO((Map)tos[i]);
            }
            WorkflowRequestTO obj = service.addGroups(sessionToken, userStoreId, tos2);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    public Map addUser(String sessionToken, String userStoreId, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addUser(sessionToken, userStoreId, MapSerializer.toUserTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Batch variant that leaves the whole array conversion to toUserTOArray instead of looping
     * here; no client info is set.
     */
    public Map addUsers(String sessionToken, String userStoreId, Object[] tos) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.addUsers(sessionToken, userStoreId, MapSerializer.toUserTOArray(tos));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same add path for a user store; no userStoreId argument is involved because the store itself
     * is the object.
     */
    public Map addUserStore(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addUserStore(sessionToken, MapSerializer.toUserStoreTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same add path, converting the map with toPolicyTO.
     */
    public Map addPolicy(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addPolicy(sessionToken, MapSerializer.toPolicyTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * There is no server-specific converter; the map goes through the generic toBaseObjectTO, as
     * for NAS clients and delivery channels.
     */
    public Map addServer(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addServer(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same add path for a login module, using its own converter.
     */
    public Map addLoginModule(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addLoginModule(sessionToken, MapSerializer.toLoginModuleTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same add path for a lookup module.
     */
    public Map addLookupModule(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addLookupModule(sessionToken, MapSerializer.toLookupModuleTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * NAS clients share the generic toBaseObjectTO conversion with servers.
     */
    public Map addNASClient(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addNASClient(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Delivery channels also use the generic conversion before the add call.
     */
    public Map addDeliveryChannel(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.addDeliveryChannel(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Create methods neither set client info nor substitute for null. The params map is passed to
     * the service as received, and the returned BaseObjectTO is translated directly.
     */
    public Map createServer(String sessionToken, String id, String name, Map params) throws XmlRpcException {
        try {
            BaseObjectTO obj = service.createServer(sessionToken, id, name, params);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The object class comes in as a string, because the XML-RPC signature carries plain strings.
     */
    public Map createPolicy(String sessionToken, String policy_id, String policy_name, String oc,
                            String handler_class) throws XmlRpcException {
        try {
            // Enum.valueOf needs the exact constant name: an unknown or differently cased name
            // throws IllegalArgumentException and null throws NullPointerException, both before
            // the service runs.
            PolicyTO obj = service.createPolicy(sessionToken, policy_id, policy_name, EnumConstant.ObjectClass.valueOf(oc), handler_class);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * params is handed over unconverted; the service builds the ESSOApplicationTO from it.
     */
    public Map createESSOApplication(String sessionToken, Map params) throws
            XmlRpcException {
        try {
            ESSOApplicationTO obj = service.createESSOApplication(sessionToken, params);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same raw-params creation, for an application group.
     */
    public Map createESSOApplicationGroup(String sessionToken, Map params) throws
            XmlRpcException {
        try {
            ESSOApplicationGroupTO obj = service.createESSOApplicationGroup(sessionToken, params);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The XML-RPC signature has no value for the service's second parameter, so null is passed
     * there.
     */
    public Map createGroup(String sessionToken, String groupId, String name, Map params) throws
            XmlRpcException {
        try {
            GroupTO obj = service.createGroup(sessionToken, null, groupId, name, params);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Four-argument overload: it passes null for the service's second parameter and takes no
     * realm, group or application ids.
     */
    public Map createUser(String sessionToken, String userId, String name, Map params) throws XmlRpcException {
        try {
            UserTO obj = service.createUser(sessionToken, null, userId, name, params);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Seven-argument overload. Apache XML-RPC tells it apart from the four-argument createUser by
     * the number and types of the incoming parameters.
     */
    public Map createUser(String sessionToken, String userId, String name,
                          Object[] realmIds, Object[] groupIds, Object[] essoAppIds, Map params) throws XmlRpcException {
        try {
        	// Each XML-RPC array is wrapped in a BasicType so that its contents can be read back
        	// through getMultiStringValue for the service call.
        	BasicType realmBasicType = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, realmIds);
            BasicType groupBasicType = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, groupIds);
            BasicType essoBasicType = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, essoAppIds);
            // The three id lists must stay in realm, group, application order; swapping two would
            // assign ids to the wrong kind of membership.
            UserTO user = service.createUser(sessionToken, userId, name,
                        realmBasicType.getMultiStringValue(),
                        groupBasicType.getMultiStringValue(),
                        essoBasicType.getMultiStringValue(), params);
            return (Map) MapSerializer.translateToXmlRpcType(user);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The handler class name is forwarded as a plain string; any check on it happens in the
     * service.
     */
    public Map createUserStore(String sessionToken, String user_store_id, String name, String handler_class)
            throws XmlRpcException {
        try {
            UserStoreTO obj = service.createUserStore(sessionToken, user_store_id, name, handler_class);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same id, name and handler-class creation as createUserStore, here for a login module.
     */
    public Map createLoginModule(String sessionToken, String id, String name, String handler_class)
            throws XmlRpcException {
        try {
            LoginModuleTO obj = service.createLoginModule(sessionToken, id, name, handler_class);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same creation pattern, for a lookup module.
     */
    public Map createLookupModule(String sessionToken, String id, String name, String handler_class)
            throws XmlRpcException {
        try {
            LookupModuleTO obj = service.createLookupModule(sessionToken, id, name, handler_class);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Takes only the session token; every other field of the new NAS client comes from the
     * service.
     */
    public Map createNASClient(String sessionToken) throws XmlRpcException {
        try {
            BaseObjectTO obj = service.createNASClient(sessionToken);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The handler class and params map are forwarded unchanged together with id and name.
     */
    public Map createDeliveryChannel(String sessionToken, String id, String name, String handlerClass, Map params) throws
            XmlRpcException {
        try {
            BaseObjectTO obj = service.createDeliveryChannel(sessionToken, id, name, handlerClass, params);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Delete follows the same path as add: client info first, then the generic conversion, the
     * service call and the null substitution.
     */
    public Map deleteServer(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteServer(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Deletion is identified by a converted ESSOApplicationTO, not by a bare id.
     */
    public Map deleteESSOApplication(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteESSOApplication(sessionToken, MapSerializer.toESSOApplicationTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same delete path for an application group.
     */
    public Map deleteESSOApplicationGroup(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteESSOApplicationGroup(sessionToken, MapSerializer.toESSOApplicationGroupTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * No map is involved, so no client info is set. The segment flag, segment id and params go to
     * the service unchanged.
     */
    public Map deleteGroup(String sessionToken, String userStoreId, boolean groupShouldNotBeInAnySegment, String segmentId, String groupId, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteGroup(sessionToken, userStoreId, groupShouldNotBeInAnySegment, segmentId, groupId, params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Batch delete with no client info; the maps are converted as a whole by toGroupTOArray.
     */
    public Map deleteGroups(String sessionToken, String userStoreId, Object[] tos) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteGroups(sessionToken, userStoreId,
                    Arrays.asList(MapSerializer.toGroupTOArray(tos)));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same shape as deleteGroup: the user is named by id, and the segment options are forwarded
     * unchanged.
     */
    public Map deleteUser(String sessionToken, String userStoreId, boolean userShouldNotBeInAnySegment, String segmentId, String userId,
                          Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteUser(sessionToken, userStoreId, userShouldNotBeInAnySegment, segmentId, userId, params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Batch user delete, converted through toUserTOArray.
     */
    public Map deleteUsers(String sessionToken, String userStoreId, Object[] tos) throws XmlRpcException {
        try {
            // Again a fixed-size list view over the converted array.
            WorkflowRequestTO obj = service.deleteUsers(sessionToken, userStoreId,
                    Arrays.asList(MapSerializer.toUserTOArray(tos)));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Unlike addUserStore and saveModifiedUserStore, this path reads no remoteAddr from the map
     * before deleting.
     */
    public Map deleteUserStore(String sessionToken, Map to) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteUserStore(sessionToken, MapSerializer.toUserStoreTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same delete path, converting the map with toPolicyTO.
     */
    public Map deletePolicy(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deletePolicy(sessionToken, MapSerializer.toPolicyTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same delete path for a login module.
     */
    public Map deleteLoginModule(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteLoginModule(sessionToken, MapSerializer.toLoginModuleTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same delete path for a lookup module.
     */
    public Map deleteLookupModule(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteLookupModule(sessionToken, MapSerializer.toLookupModuleTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * NAS client deletion goes through the generic conversion.
     */
    public Map deleteNASClient(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteNASClient(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Delivery channel deletion goes through the generic conversion.
     */
    public Map deleteDeliveryChannel(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.deleteDeliveryChannel(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Creation with only a handler class; the result is translated directly and no client info is
     * set.
     */
    public Map createDataProtectionModule(String sessionToken, String handlerClass) throws XmlRpcException {
        try {
            BaseObjectTO obj = service.createDataProtectionModule(sessionToken, handlerClass);
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        }
        return null;
    }

    /**
     * The module is converted generically; the separate params map is passed through unchanged.
     */
    public Map saveModifiedDataProtectionModule(String sessionToken, Map to, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.saveModifiedDataProtectionModule(sessionToken, MapSerializer.toBaseObjectTO(to), params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        }
        return null;
    }

    /**
     * Same generic conversion and params pass-through as the save variant.
     */
    public Map deleteDataProtectionModule(String sessionToken, Map to, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteDataProtectionModule(sessionToken, MapSerializer.toBaseObjectTO(to), params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        }
        return null;
    }

    /** Generates the data protection module's key pairs (the old active ones are disabled); answers their ids. */
    public Object[] generateDataProtectionKeys(String sessionToken, String moduleId) throws XmlRpcException {
        try {
            // toArray turns the returned collection into the Object[] that XML-RPC carries as an
            // array, keeping the collection's iteration order.
            return service.generateDataProtectionKeys(sessionToken, moduleId).toArray();
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        }
        return null;
    }

    /**
     * The object is named by id, store id and object class, and the service method called is
     * deleteBaseObjectById.
     */
    public Map deleteBaseObject(String sessionToken, String id, String storeId, EnumConstant.ObjectClass objectClass, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteBaseObjectById(sessionToken, id, storeId, objectClass, params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Generic add for any object the map can describe, with request params forwarded as received.
     */
    public Map addNewBaseObject(String sessionToken, Map to, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.addNewBaseObject(sessionToken, MapSerializer.toBaseObjectTO(to), params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Generic save counterpart of addNewBaseObject, with the same conversion and params.
     */
    public Map saveModifiedBaseObject(String sessionToken, Map to, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.saveModifiedBaseObject(sessionToken, MapSerializer.toBaseObjectTO(to), params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The OAuth client is named by its client id, not by a converted map.
     */
    public Map deleteOAuthClientByClientId(String sessionToken, String clientId, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteOAuthClientByClientId(sessionToken, clientId, params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Returns a ResultTO rather than a workflow request, so there is no NO_WORKFLOW substitution
     * here.
     */
    public Map deleteSegment(String sessionToken, Map segmentIdentifier, Map<String, String> params) throws XmlRpcException {
        try {
            // The identifier is checked before fromMap reads it; a failed check is handled like
            // any other throwable below.
            Preconditions.checkNull(segmentIdentifier, "Segment identifier must be specified.");
            // Identifiers.BaseObjectIdentifier.fromMap builds the segment identifier from the raw
            // map.
            ResultTO rs = service.deleteSegment(sessionToken, Identifiers.BaseObjectIdentifier.fromMap(segmentIdentifier), params);
            // The ResultTO is translated exactly as the service returned it.
            Map result = (Map) MapSerializer.translateToXmlRpcType(rs);

            return result;
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The user application is named by appId, and params are forwarded unchanged.
     */
    public Map deleteUserApplication(String sessionToken, String appId, Map<String, String> params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.deleteUserApplication(sessionToken, appId, params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Save follows the add path: client info, conversion, service call, null substitution.
     */
    public Map saveModifiedESSOApplication(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedESSOApplication(sessionToken, MapSerializer.toESSOApplicationTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same save path for an application group.
     */
    public Map saveModifiedESSOApplicationGroup(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedESSOApplicationGroup(sessionToken, MapSerializer.toESSOApplicationGroupTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * The attributes and params maps are both handed over raw, keyed by the entitled principal
     * UUID and resource id.
     */
    public Map saveESSOAttributes(String sessionToken, String entitledPrnUUID, String entitledResourceId, Map attributes,
                                  Map params) throws XmlRpcException {
        try {
            WorkflowRequestTO obj = service.saveESSOAttributes(sessionToken, entitledPrnUUID, entitledResourceId,
                    attributes, params);
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * userStoreId is passed beside the converted group, as in addGroup.
     */
    public Map saveModifiedGroup(String sessionToken, String userStoreId, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedGroup(sessionToken, userStoreId, MapSerializer.toGroupTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same save path for a user, with the store id forwarded unchanged.
     */
    public Map saveModifiedUser(String sessionToken, String userStoreId, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedUser(sessionToken, userStoreId, MapSerializer.toUserTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same save path for a user store.
     */
    public Map saveModifiedUserStore(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedUserStore(sessionToken, MapSerializer.toUserStoreTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same save path for a policy.
     */
    public Map saveModifiedPolicy(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedPolicy(sessionToken, MapSerializer.toPolicyTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * There is no domain converter: the generic result is cast to DomainTO, so a map that converts
     * to another type throws ClassCastException into handleException.
     */
    public Map saveModifiedDomain(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedDomain(sessionToken, (DomainTO) MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same generic save path for a server.
     */
    public Map saveModifiedServer(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedServer(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same save path for a login module.
     */
    public Map saveModifiedLoginModule(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedLoginModule(sessionToken, MapSerializer.toLoginModuleTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same save path for a lookup module.
     */
    public Map saveModifiedLookupModule(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedLookupModule(sessionToken, MapSerializer.toLookupModuleTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Housekeeping tasks have their own converter, toHousekeepingTaskTO.
     */
    public Map saveModifiedHousekeepingTask(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedHousekeepingTask(sessionToken, MapSerializer.toHousekeepingTaskTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same generic save path for a NAS client.
     */
    public Map saveModifiedNASClient(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedNASClient(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Same generic save path for a delivery channel.
     */
    public Map saveModifiedDeliveryChannel(String sessionToken, Map to) throws XmlRpcException {
        try {
            if (to != null) {
                AuthenticationService.setThreadLocalClientInfo((String) to.get("remoteAddr"));
            }
            WorkflowRequestTO obj = service.saveModifiedDeliveryChannel(sessionToken, MapSerializer.toBaseObjectTO(to));
            if (obj == null) {
                obj = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * Applies membership changes in one call: six id arrays list realms, groups and applications
     * to add or remove. No client info is set, because no map with "remoteAddr" is taken.
     */
    public Map editUser(String sessionToken, String userStoreId, String userId,
                        Object[] assignedRealmId, Object[] unassignedRealmId,
                        Object[] assignedGroupId, Object[] unassignedGroupId,
                        Object[] entitledApps, Object[] removedApps, Map params) throws XmlRpcException {
        try {
            // Each array is wrapped the same way as in the seven-argument createUser, so that its
            // ids can be read with getMultiStringValue.
            BasicType assignedRealmIdBt = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, assignedRealmId);
            BasicType unassignedRealmIdBt = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, unassignedRealmId);
            BasicType assignedGroupIdBt = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, assignedGroupId);
            BasicType unassignedGroupIdBt = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, unassignedGroupId);
            BasicType entitledAppsBt = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, entitledApps);
            BasicType removedAppsBt = (BasicType) MapSerializer.convertFromXmlRpcType(BasicType.class, null, removedApps);
            // The argument order pairs each assigned list with its unassigned list; mixing them up
            // would turn an assignment into a removal.
            WorkflowRequestTO to = service.editUser(sessionToken, userStoreId, userId,
                    assignedRealmIdBt.getMultiStringValue(),
                    unassignedRealmIdBt.getMultiStringValue(),
                    assignedGroupIdBt.getMultiStringValue(),
                    unassignedGroupIdBt.getMultiStringValue(),
                    entitledAppsBt.getMultiStringValue(),
                    removedAppsBt.getMultiStringValue(),
                    params);
            // The local named "to" holds the returned workflow request, and gets the usual null
            // substitution.
            if (to == null) {
                to = NO_WORKFLOW;
            }
            return (Map) MapSerializer.translateToXmlRpcType(to);
        } catch (Throwable t) {
            MapSerializer.handleException(t);
        } finally {

        }
        return null;
    }

    /**
     * A second service, used only by execute and executeAll. It is initialized at construction
     * like the first field, even though it is declared further down.
     */
    private GeneralizedUpdateService generalizedUpdateSvc = new GeneralizedUpdateService();

    /**
     * Runs one instruction map through the generalized service and returns its ResultTO as a map.
     * It logs method entry and exit and times the steps when debug is on.
     */
    public Map execute(String sessionToken, Map instruction, Map<String, String> params) throws XmlRpcException {
        // The session token is shortened before it goes into the entry log line.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "execute", XmlRpcAuthnService.getShorterSessionToken(sessionToken));
        StopWatch sw = StopWatch.getInstance();
        // The stopwatch is enabled and reset only under debug logging. Otherwise it is used below
        // in whatever state getInstance returns.
        if (log.isDebugEnabled()) {
            sw.setEnabled(true).reset();
        }
        try {
            // Conversion happens inside the try, so a malformed instruction map goes to
            // handleException.
            InstructionBean bean = MapSerializer.toInstructionBean(instruction);
            ResultTO rs = generalizedUpdateSvc.execute(sessionToken, bean, params);
            // This lap covers the service execution; the next one covers only the translation.
            sw.lapse("execute");
            Map result = (Map) MapSerializer.translateToXmlRpcType(rs);
            // Splitting the laps this way separates service time from serialization time in the
            // debug output.
            sw.lapse("serialize");
            return result;
        } catch (Throwable t) {
            MapSerializer.handleException(t);
            // Unlike the other methods, this one returns null inside the catch, but the finally
            // block still runs first.
            return null;
        } finally {
            // The finally block runs on both success and failure, so the logger is always exited
            // and the timing totalled.
            ml.exit();
            sw.totalAndLog("", 5000, log);
        }
    }

    /**
     * Batch form of execute. Every element of the array is turned into an InstructionBean, the
     * list is run in one service call, and each ResultTO is translated into its own map.
     */
    public Map[] executeAll(String sessionToken, Object[] instructions, Map<String, String> params) throws XmlRpcException
    {
    	 // Entry is logged under the name "execute", the same label the single-instruction method
    	 // uses.
    	 XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "execute", XmlRpcAuthnService.getShorterSessionToken(sessionToken));
         StopWatch sw = StopWatch.getInstance();
         if (log.isDebugEnabled()) {
             sw.setEnabled(true).reset();
         }
         try {
             // Beans are built with new and init rather than MapSerializer.toInstructionBean,
             // keeping the array's order in the list.
             ArrayList<InstructionBean> beans = new ArrayList<InstructionBean>();
             for (int i=0; i<instructions.length; i++)
             {
                 InstructionBean p = new InstructionBean();
                 // Each element must be a Map; a different type throws ClassCastException and no
                 // instruction is executed.
                 p.init((Map)instructions[i]);
                 beans.add(p);
             }
             // All beans go to the service in a single call, together with the shared params map.
             List<ResultTO> rs = generalizedUpdateSvc.execute(sessionToken, beans, params);
             sw.lapse("execute");
         
             // The output length follows the number of results returned, not the number of
             // instructions sent.
             Map[] mm = new Map[rs.size()];
             for (int i=0; i<mm.length; i++)
             {
                 // The order is preserved: mm[i] holds the translation of rs.get(i). For example,
                 // three results give a three-map array in the same order.
                 mm[i] = (Map) MapSerializer.translateToXmlRpcType(rs.get(i));
             }
             sw.lapse("serialize");
             return mm;
         } catch (Throwable t) {
             MapSerializer.handleException(t);
             // As in execute, null is returned only if handleException comes back normally.
             return null;
         } finally {
             // Exit logging and the timing total run whether the batch succeeded or failed.
             ml.exit();
             sw.totalAndLog("", 5000, log);
         }
    }
}

/*
 * Implements IUpdateService by turning each call into a remote XML-RPC call named module plus "."
 * plus an operation name, sent through the shared ApiProxy with execWithTimeout. Most arguments
 * are converted with ApiProxy.translateToXmlRpcType in the remote parameter order. A few are
 * passed as they are, or flattened with toMap first. The reply is rebuilt into a transfer object
 * by ApiProxy.fromXmlRpcType, using a Class that is looked up once and then cached in static
 * fields shared by every instance.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * (Internal) Proxy class for update service methods.
 *
 */
class UpdateSvc
    implements IUpdateService
{
    /* ***********************************
    * Field
    *********************************** */
    private final ApiProxy proxy;
    /**
     * Prefix for every remote method name; with module "svc", createUser calls "svc.createUser",
     * so all operations of one instance go to the same server-side handler.
     */
    private String module;


    /* ***********************************
    * Constructor
    *********************************** */
    UpdateSvc (ApiProxy proxy, String module)
    {
        super();
        // Not checked for null; every method calls through it, so a null proxy fails on the first
        // call rather than here.
        this.proxy = proxy;
        this.module = module;
    }


    /* ***********************************
    * Method
    *********************************** */
    //================ //
    // createUser
    //================ //
    public UserTO createUser (String sessionToken, String userId, String password, String[] editPasswordRealmId, String[] groupId, String[] essoAppId, Map keyValue)
        throws XmlRpcException
    {
        // Array order is the remote parameter order, so the arguments must not be reordered even
        // if the Java signature changes.
        Object m = proxy .execWithTimeout (
            module + ".createUser",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (userId),
                ApiProxy .translateToXmlRpcType (password),
                ApiProxy .translateToXmlRpcType (editPasswordRealmId),
                ApiProxy .translateToXmlRpcType (groupId),
                ApiProxy .translateToXmlRpcType (essoAppId),
                ApiProxy .translateToXmlRpcType (keyValue)
            }
        );
        // The conditional assigns the static cache on first use, so Class.forName runs only when
        // userToClass is still null; later calls reuse the stored Class.
        return (com.galtenex.am.xmlrpc.clientcore.UserTO) ApiProxy .fromXmlRpcType (userToClass == null ? userToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.UserTO") : userToClass, null, m);
    }
    /**
     * Sends the realm, group and ESSO application changes as add/remove pairs, in that fixed
     * order, followed by the attribute map.
     */
    public WorkflowRequestTO editUser (String sessionToken, String userStoreId, String userUUID, String[] addIntoEditPasswordRealmId, String[] removeFromEditPasswordRealmId, String[] addIntoGroupId, String[] removeFromGroupId, String[] addIntoESSOApplicationId, String[] removeFromESSOApplicationId, Map keyValue)
        throws XmlRpcException
    {
        Object m = proxy .execWithTimeout (
            module + ".editUser",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (userStoreId),
                ApiProxy .translateToXmlRpcType (userUUID),
                ApiProxy .translateToXmlRpcType (addIntoEditPasswordRealmId),
                ApiProxy .translateToXmlRpcType (removeFromEditPasswordRealmId),
                ApiProxy .translateToXmlRpcType (addIntoGroupId),
                ApiProxy .translateToXmlRpcType (removeFromGroupId),
                ApiProxy .translateToXmlRpcType (addIntoESSOApplicationId),
                ApiProxy .translateToXmlRpcType (removeFromESSOApplicationId),
                ApiProxy .translateToXmlRpcType (keyValue)
            }
        );
        // Shares the workflowRequestToClass cache with every other method here that returns a
        // WorkflowRequestTO, so whichever of them runs first fills it.
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }
    public WorkflowRequestTO addUser (String sessionToken, String userStoreId, UserTO userTO)
        throws XmlRpcException
    {
        Object m = proxy .execWithTimeout (
            module + ".addUser",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (userStoreId),
                ApiProxy .translateToXmlRpcType (userTO)
            }
        );
        // Same conversion as editUser; only the remote name ".addUser" and the argument list
        // differ.
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }
    public WorkflowRequestTO saveModifiedUser (String sessionToken, String userStoreId, UserTO userTO)
        throws XmlRpcException
    {
        Object m = proxy .execWithTimeout (
            module + ".saveModifiedUser",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (userStoreId),
                ApiProxy .translateToXmlRpcType (userTO)
            }
        );
        // Same conversion as addUser; the remote side receives the same three arguments under
        // ".saveModifiedUser".
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }
    /**
     * The boolean goes through translateToXmlRpcType like the strings and is sent between realmId
     * and segmentId.
     */
    public WorkflowRequestTO deleteUser (String sessionToken, String realmId, boolean unassignUserFromSegment, String segmentId, String userUUID, Map keyValue)
        throws XmlRpcException
    {
        Object m = proxy .execWithTimeout (
            module + ".deleteUser",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (realmId),
                ApiProxy .translateToXmlRpcType (unassignUserFromSegment),
                ApiProxy .translateToXmlRpcType (segmentId),
                ApiProxy .translateToXmlRpcType (userUUID),
                ApiProxy .translateToXmlRpcType (keyValue)
            }
        );
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }
    /**
     * Mirrors deleteUser for a group, sending the same argument layout with groupUUID in place of
     * userUUID.
     */
    public WorkflowRequestTO deleteGroup (String sessionToken, String realmId, boolean unassignGroupFromSegment, String segmentId, String groupUUID, Map keyValue)
        throws XmlRpcException
    {
        Object m = proxy .execWithTimeout (
            module + ".deleteGroup",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (realmId),
                ApiProxy .translateToXmlRpcType (unassignGroupFromSegment),
                ApiProxy .translateToXmlRpcType (segmentId),
                ApiProxy .translateToXmlRpcType (groupUUID),
                ApiProxy .translateToXmlRpcType (keyValue)
            }
        );
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }
    /**
     * The remote method called is ".deleteUserApplication"; the "ById" in the Java name does not
     * appear on the wire.
     */
    public WorkflowRequestTO deleteUserApplicationById (String sessionToken, String appId, Map params)
        throws XmlRpcException
    {
        Object m = proxy .execWithTimeout (
            module + ".deleteUserApplication",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (appId),
                ApiProxy .translateToXmlRpcType (params)
            }
        );
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }

    /**
     * The instruction object itself is handed to translateToXmlRpcType, unlike executeAll, which
     * flattens each instruction with toMap.
     */
    public ResultTO execute (String sessionToken, AbstractInstruction instruction, Map attrsToBeAdded )
        throws XmlRpcException {
        Object m = proxy .execWithTimeout (
            module + ".execute",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                ApiProxy .translateToXmlRpcType (instruction),
                ApiProxy .translateToXmlRpcType (attrsToBeAdded)
            }
        );
        return (ResultTO) ApiProxy .fromXmlRpcType (resultToClass == null ? resultToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.ResultTO") : resultToClass, null, m);
    }

    /**
     * Each instruction is flattened with toMap before the call, so a null array or a null element
     * throws NullPointerException before anything is sent. sessionToken and attrsToBeAdded are
     * passed without translateToXmlRpcType. The reply must be an Object[] whose elements are Maps.
     * Each Map is loaded into a new ResultTO, in the server's order. The result length follows the
     * reply, not the input: three instructions answered with two entries give two results.
     */
    public ResultTO[] executeAll (String sessionToken, AbstractInstruction[] instructions, Map attrsToBeAdded ) throws XmlRpcException
    {
        Object []mm = new Object[instructions.length];

        for (int i=0; i<mm.length; i++) {
            mm[i] = instructions[i].toMap();
        }

        Object [] rr = (Object[]) proxy.execWithTimeout(module+".executeAll", new Object[]{ sessionToken, mm, attrsToBeAdded });
        ResultTO[] results = new ResultTO[rr.length];
        for (int i=0; i<rr.length; i++) {
            ResultTO result = new ResultTO();
            result.setFrom((Map)rr[i]);
            results[i] = result;
        }
        return results;
    }

    /**
     * segmentUUID is flattened directly with toMap, so a null identifier throws
     * NullPointerException before the remote call.
     */
    public ResultTO deleteSegment ( String sessionToken, BaseObjectIdentifier segmentUUID, Map attrsToBeAdded )
        throws XmlRpcException {
        Object m = proxy .execWithTimeout (
            module + ".deleteSegment",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                segmentUUID.toMap(),
                ApiProxy .translateToXmlRpcType (attrsToBeAdded)
            }
        );
        // Shares resultToClass with execute; either method fills the cache for the other.
        return (ResultTO) ApiProxy .fromXmlRpcType (resultToClass == null ? resultToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.ResultTO") : resultToClass, null, m);
    }

    /**
     * clientId goes into the argument array as is, without translateToXmlRpcType, while the
     * session token and params are converted.
     */
    public WorkflowRequestTO deleteOAuthClientByClientId (String sessionToken, String clientId, Map params) throws XmlRpcException {
        Object m = proxy .execWithTimeout (
            module + ".deleteOAuthClientByClientId",
            new Object[] {
                ApiProxy .translateToXmlRpcType (sessionToken),
                clientId,
                ApiProxy .translateToXmlRpcType (params)
            }
        );
        return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }
    
    /**
     * The whole ESSOApplicationTO is converted and sent as the second argument.
     */
    public WorkflowRequestTO deleteESSOApplication(String sessionToken, ESSOApplicationTO to) throws XmlRpcException {
        Object m = proxy .execWithTimeout (
                module + ".deleteESSOApplication",
                new Object[] {
                    ApiProxy .translateToXmlRpcType (sessionToken),
                    ApiProxy .translateToXmlRpcType (to)
                }
            );
            return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) ApiProxy .fromXmlRpcType (workflowRequestToClass == null ? workflowRequestToClass = classForName ("com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO") : workflowRequestToClass, null, m);
    }

    /* ***********************************
    * Helper Method
    *********************************** */
    static Class classForName (String className)
    {
        // Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying it as
        // cause, so the proxy methods need only declare XmlRpcException. Callers catching
        // XmlRpcException will not catch this Error.
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError () .initCause (cnfe);
        }
    }

    /* ***********************************
    * Static Field
    *********************************** */
    static Class userToClass;
    /**
     * Together with userToClass, these are lazily filled caches for the return types. They are
     * static, so every UpdateSvc instance sees the same values once any of them has looked a class
     * up.
     */
    static Class workflowRequestToClass;
    static Class resultToClass;
}

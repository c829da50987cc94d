package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new application.
 */
public class CreateApplication extends AbstractInstruction
{

    /**
     * Application type values accepted by the two-argument constructor; the one-argument
     * constructor always uses APPTYPE_BizApp.
     */
    public static final String APPTYPE_BizApp = "BizApp";
    public static final String APPTYPE_WebApp = "WebApp";
    public static final String APPTYPE_PhysicalAccessApp = "PhysicalAccessApp";
        
    /** creates a new instance of CreateApplication */
    public CreateApplication(String appId)
    {
        // The instruction name, id and type are stored as top-level entries, not as
        // sub-instructions, so they are fixed at construction.
        put("instructionName", "CreateApplication");
        put("id", appId);
        put("type", APPTYPE_BizApp); // default is "BizApp"
    }

    /** creates a new instance of CreateApplication
     */
    public CreateApplication(String appId, String appType)
    {
        put("instructionName", "CreateApplication");
        put("id", appId);
        // The type is passed through unchecked, so any string, including null, reaches the request
        // as given.
        put("type", appType); 
    }

    /**
     * Sets the owner segment of this application.
     */
    public CreateApplication setSegment(String storeId, String segmentId)
    {
        Map param = new HashMap();
        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);
        // Uses no comparator, so a later setSegment call is handled by setInstruction's plain-name
        // rule rather than matched by store or segment id.
        setInstruction("setSegment", param);

        return this;
    }

    /**
     * Sets the name of this application.
     */
    public CreateApplication setName(String name)
    {
        Map param = new HashMap();
        put(param, "value", name); // value
        setInstruction("setName", param);

        return this;
    }

    /**
     * Sets the description of this application.
     */
    public CreateApplication setDescription(String desc)
    {
        Map param = new HashMap();
        put(param, "value", desc); // value
        setInstruction("setDescription", param);

        return this;
    }

    /**
     * Defines the resource information of this application
     */
    public CreateApplication addResource(String resource, String description)
    {
        Map param = new HashMap();
        put(param, "id", resource); // id
        put(param, "desc", description); // desc
        // Keyed on "id" only, so adding the same resource id again with another description is
        // matched to the earlier entry rather than treated as a distinct resource.
        setInstruction("addResource", param, new MapCmp(param, "id"));

        return this;
    }

    /**
     * Defines the method information of this application
     */
    public CreateApplication addMethod(String method, String description)
    {
        Map param = new HashMap();
        put(param, "id", method); // id
        put(param, "desc", description); // desc
        // Methods are matched by "id" alone, as resources are, so the description does not make
        // two entries distinct.
        setInstruction("addMethod", param, new MapCmp(param, "id"));

        return this;
    }

    /**
     * Defines the role information of this application
     */
    public CreateApplication addRole(String role, String description)
    {
        Map param = new HashMap();
        put(param, "id", role); // id
        put(param, "desc", description); // desc
        // Roles are matched by "id" alone; the description takes no part in the comparison.
        setInstruction("addRole", param, new MapCmp(param, "id"));

        return this;
    }

    /**
     * Defines the access permission of this application
     */
    public CreateApplication addPermission(String resource, String method,
        String[] roles)
    {
        // Delegates with null restrictions, which leaves the "timeRestrictionIds" key out of the
        // request entirely.
        return addPermission(resource, method, roles, null);
    }

    /**
     * Defines the access permission of this application with permission time restrictions
     */
    public CreateApplication addPermission(String resource, String method,
        String[] roles, String[] timeRestrictionIds)
    {
        Map param = new HashMap();
        put(param, "resource", resource);
        put(param, "method", method);
        put(param, "roles", roles);
        // A null or empty array is omitted rather than sent, so the request never carries an empty
        // restriction list.
        if (timeRestrictionIds != null && timeRestrictionIds.length > 0)
            put(param, "timeRestrictionIds", timeRestrictionIds);        
        // A permission is identified by the resource and method pair; the roles and restrictions
        // are not compared, so a second call for the same pair is matched to the first.
        setInstruction("addPermission", param, new MapCmp(param, "resource", "method"));

        return this;
    }

    /**
     * Sets a string attribute for this application.
     */
    public CreateApplication setStringAttribute(String name, String value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted); 
        // Attributes are matched by name alone, so the value and the encrypted flag play no part
        // in the comparison.
        setInstruction("setStringAttribute", param, new MapCmp(param, "name"));

        return this;
    }
}

package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new ESSO application.
 */
public class CreateESSOApplication extends AbstractInstruction
{
    /**
     * Kept alongside the "setId" sub-instruction; nothing in this class reads it back.
     */
    private String id;

    /**
     * creates a new instance of CreateESSOApplication
     */
    public CreateESSOApplication()
    {
        put("instructionName", "CreateESSOApplication");
    }
        
    /**
     * Sets the id of this ESSO application.
     */
    public CreateESSOApplication setId(String id)
    {
        Map param = new HashMap();
        // The field is assigned before the sub-instruction is recorded, so it holds the last id
        // passed in even if setInstruction throws.
        this.id = id; //set this field
        put(param, "value", id); // value
        setInstruction("setId", param);

        return this;
    }        
    
    /**
     * Sets the name of this ESSO application.
     */
    public CreateESSOApplication setName(String name)
    {
        Map param = new HashMap();
        put(param, "value", name);
        setInstruction("setName", param);

        return this;
    }

    /**
     * Sets the description of this ESSO application.
     */
    public CreateESSOApplication setDescription(String desc)
    {
        Map param = new HashMap();
        put(param, "value", desc);
        setInstruction("setDescription", param);

        return this;
    }

    /**
     * Sets the application principal information of this ESSO application.
     */
    public CreateESSOApplication setPrincipalApplicationAttribute(
        Map mapAttr, boolean encrypted)
    {
        Map param = new HashMap();
        // The whole map is placed as one value; its entries are not copied here, so later changes
        // by the caller may show in the request.
        put(param, "value", mapAttr);
        put(param, "encrypted", encrypted);
        setInstruction("setPrincipalApplicationAttribute", param);

        return this;
    }

    /**
     * Sets a string attribute for this ESSO application.
     */
    public CreateESSOApplication setStringAttribute(String name, String value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted); 
        // Every typed attribute setter below is keyed on "name" alone, so the same name used by
        // two setters of different types is matched only within each instruction name.
        setInstruction("setStringAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * Sets a string array attribute for this ESSO application.
     */
    public CreateESSOApplication setStringArrayAttribute(String name,
        String[] value, boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);
        setInstruction("setStringArrayAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * Sets a integer attribute for this ESSO application.
     */
    public CreateESSOApplication setIntAttribute(String name, int value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted); 
        setInstruction("setIntAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * Sets a boolean attribute for this ESSO application.
     */
    public CreateESSOApplication setBooleanAttribute(String name,
        boolean value, boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted); 
        setInstruction("setBooleanAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * Sets a binary attribute for this ESSO application.
     */
    public CreateESSOApplication setBinaryAttribute(String name, byte[] value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);
        setInstruction("setBinaryAttribute", param, new MapCmp(param, "name"));

        return this;
    }
    
    /**
     * Sets a clob attribute for this ESSO application.
     */
    public CreateESSOApplication setClobAttribute(String name, String value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted);
        setInstruction("setClobAttribute", param, new MapCmp(param, "name"));

        return this;
    }

    /**
     * Sets the status of the application to disabled.
     */
    public CreateESSOApplication setStatusDisabled()
    {
        Map param = new HashMap();
        // Any pending setStatusEnabled is dropped first so the request never carries both status
        // instructions; setStatusEnabled itself is not defined in this class.
        removeInstruction("setStatusEnabled");//remove setStatusEnabled instruction
        setInstruction("setStatusDisabled", param);

        return this;
    }
}

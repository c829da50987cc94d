package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new segment.
 */
public class CreateSegment extends AbstractInstruction
{    
    /** creates a new instance of CreateSegment
     */
    public CreateSegment(String parentSegmentId, String id)
    {
        // Id and parent segment are top-level entries, fixed at construction; parentSegmentId is
        // not checked for null.
        put("instructionName", "CreateSegment");
        put("id", id);
        put("parentSegmentId", parentSegmentId);
    }

    /**
     * Sets the name of this segment.
     */
    public CreateSegment setName(String name)
    {
        Map param = new HashMap();
        put(param, "value", name); // value
        setInstruction("setName", param);

        return this;
    }

    /**
     * Sets the description of this segment.
     */
    public CreateSegment setDescription(String desc)
    {
        Map param = new HashMap();
        put(param, "value", desc); // value
        setInstruction("setDescription", param);

        return this;
    }
    
    /**
     * Sets a string attribute for this segment. 
     */
    public CreateSegment setStringAttribute(String name, String value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value); // value
        put(param, "encrypted", encrypted ); //encrypted
        // Attributes are matched by name only, so the value and encrypted flag do not distinguish
        // entries.
        setInstruction("setStringAttribute", param, new MapCmp(param, "name")); 

        return this;
    }
    
    /**
     * Sets an array of string attributes for this segment.
     */
    public CreateSegment setStringArrayAttribute(String name, String[] value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value); // value
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setStringArrayAttribute", param, new MapCmp(param, "name")); 
	      
        return this;
    }    

    /**
     * Sets an int attribute for this segment.
     */
    public CreateSegment setIntAttribute(String name, int value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value); // value
        put(param, "encrypted", encrypted); //encrypted
        // The int value is boxed when placed in the map.
        setInstruction("setIntAttribute", param, new MapCmp(param, "name")); 

        return this;
    }
    
    /**
     * Sets a timestamp attribute for this segment.
     */
    public CreateSegment setTimestampAttribute(String name, Date value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value); // value
        put(param, "encrypted", encrypted); //encrypted
        // A null Date is placed as given; nothing here rejects it.
        setInstruction("setTimestampAttribute", param, new MapCmp(param, "name")); 
	      
        return this;
    }    

    /**
     * Sets a boolean attribute for this segment.
     */
    public CreateSegment setBooleanAttribute(String name, boolean value, boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value); // value
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setBooleanAttribute", param, new MapCmp(param, "name")); 
	      
        return this;
    }        

}

package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new token group.
 */
public class CreateTokenGroup extends AbstractInstruction
{
    /**
     * creates a new instance of CreateTokenGroup
     * @param tokenVendor The token vendor.
     * @param id The id of the new token group.
     * @param name The name of the new token group.
     */
    public CreateTokenGroup(String tokenVendor, String id, String name)
    {
        put("instructionName", "CreateTokenGroup");
        put("id", id);
        put("name", name);
        // The vendor is fixed at construction and is not checked for null.
        put("vendor", tokenVendor);
    }

    /**
     * Sets the description of this token group.
     * @param desc The description to give the new token group.
     * @return The instruction to generate the query.
     */
    public CreateTokenGroup setDescription(String desc)
    {
        // Stored as a top-level entry; a second call overwrites the first.
        put("description", desc);
        return this;
    }

    /**
     * Sets the segment of this token group by its UUID.
     * @param segmentUUID The UUID of the segment.
     * @return CreateTokenGroup The object to pass to the query.
     */
    public CreateTokenGroup setSegmentUUID(String segmentUUID)
    {
        Map param = new HashMap();
        put(param, "segmentUUID", segmentUUID); //the uuid of segment object 
        // Shares the "setSegment" instruction name with setSegment(storeId, segmentId) but with a
        // UUID key instead of the two ids.
        setInstruction("setSegment", param);

        return this;
    }
    

    /**
     * Sets the segment of this token group.
     * @param storeId The storeId to associate with the newly created token group.
     * @param segmentId the segmentId to associate with the token group.
     * @return The CreateTokenGroup object to pass to the query.
     */
    public CreateTokenGroup setSegment(String storeId, String segmentId)
    {
        Map param = new HashMap();
        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);
        setInstruction("setSegment", param);

        return this;
    }

    /**
     * Sets a string attribute for this token group.
     * @param name The name of the attribute.
     * @param value The value to associate with the string attribute.
     * @param encrypted Whether the attribute is encrypted.
     * @return The instruction to generate the query.
     */
    public CreateTokenGroup setStringAttribute(String name, String value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        // Matched by attribute name alone; the encrypted flag is sent with the value.
        setInstruction("setStringAttribute", param, new MapCmp(param, "name")); 

        return this;
    }    
}

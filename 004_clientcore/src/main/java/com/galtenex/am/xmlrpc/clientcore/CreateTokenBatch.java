package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Instruction that creates a new token batch.
 */
public class CreateTokenBatch extends AbstractInstruction
{
    /**
     * creates a new instance of CreateTokenBatch
     * @param id The id of the new token batch.
     * @param name The name of the new token batch.
     */
    public CreateTokenBatch(String id, String name)
    {
        put("instructionName", "CreateTokenBatch");
        put("id", id);
        put("name", name);
    }

    /**
     * Sets the description of this token batch.
     * @param desc The description to give the new token batch.
     * @return The instruction to generate the query.
     */
    public CreateTokenBatch setDescription(String desc)
    {
        // Description is a top-level entry here, not a setDescription sub-instruction as in the
        // other create classes.
        put("description", desc);
        return this;
    }

    /**
     * Sets the token policy that will be applied to this token batch.
     * @param policyId The id of the policy that will be applied to this token batch.
     * @return The instruction to generate the query.
     */
    public CreateTokenBatch setPolicyId(String policyId)
    {
        Map param = new HashMap();
        put(param, "baseObjectId", policyId); //the id of token policy
        put(param, "name", "TokenPolicy");
        put(param, "objectClass", "TokenPolicy");
        // Shares the "setBaseObjectAttribute" name with setPolicyUUID, and no comparator is given,
        // so how the two interact depends on setInstruction's rule for repeated names.
        setInstruction("setBaseObjectAttribute", param);

        return this;
    }

    /**
     * Sets the token policy that will be applied to this token batch.
     * @param policyUUID The uuid of the policy that will be applied to this token batch.
     * @return The instruction to generate the query.
     */
    public CreateTokenBatch setPolicyUUID(String policyUUID)
    {
        Map param = new HashMap();
        // The key is "UUID" rather than "baseObjectId", which is how this call differs from
        // setPolicyId.
        put(param, "UUID", policyUUID); //the uuid of token policy
        put(param, "name", "TokenPolicy");
        put(param, "objectClass", "TokenPolicy");
        setInstruction("setBaseObjectAttribute", param);

        return this;
    }
    /**
     * Sets the segment of this token batch by its UUID.
     * @param segmentUUID The UUID of the segment.
     */
    public CreateTokenBatch setSegmentUUID(String segmentUUID)
    {
        Map param = new HashMap();
        put(param, "segmentUUID", segmentUUID); //the uuid of segment object 
        // Shares the "setSegment" instruction name with setSegment(storeId, segmentId) but carries
        // a different key set.
        setInstruction("setSegment", param);

        return this;
    }
  
    /**
     * Sets the segment of this token batch.
     */
    public CreateTokenBatch setSegment(String storeId, String segmentId)
    {
        Map param = new HashMap();
        put(param, "storeId", storeId);
        put(param, "segmentId", segmentId);
        setInstruction("setSegment", param);

        return this;
    }
    
    /**
     * Sets a string attribute for this token batch.
     */
    public CreateTokenBatch setStringAttribute(String name, String value,
        boolean encrypted)
    {
        Map param = new HashMap();
        put(param, "name", name);
        put(param, "value", value);
        put(param, "encrypted", encrypted ); //encrypted
        setInstruction("setStringAttribute", param, new MapCmp(param, "name")); 

        return this;
    }

    /**
     * Sets the token attribute template for this token batch.
     * @param value The id of the token attribute template.
     */
    public CreateTokenBatch setTokenAttrTemplateId(String value)
    {
        // A fixed attribute name, sent unencrypted, so setStringAttribute("TokenAttrTmplId", ...)
        // addresses the same entry.
        return setStringAttribute("TokenAttrTmplId", value, false);
    }

    /**
     * Sets the static vector for this token batch.
     * @param value The static vector to use.
     */
    public CreateTokenBatch setStaticVector(String value)
    {
        return setStringAttribute("StaticVector", value, false);
    }
	   
    /**
     * Sets the manufacture time for the token batch.
     * @param value The manufacture time of the token batch.
     */
    public CreateTokenBatch setManufactureTime(Date value)
    {
        Map param = new HashMap();
        put(param, "name", "ManufactureTime");
        // No "encrypted" entry is sent here, unlike the general attribute setters.
        put(param, "value", value); // value

        setInstruction("setTimestampAttribute", param, new MapCmp(param, "name")); 
	      
        return this;
    }

    /**
     * Sets the expiry time for the token batch.
     * @param value The expiry time of the token batch.
     */
    public CreateTokenBatch setExpiryTime(Date value)
    {
        Map param = new HashMap();
        put(param, "name", "ExpiryTime");
        put(param, "value", value); // value

        // Keyed on the fixed name "ExpiryTime", so a repeat call is matched to the earlier entry.
        setInstruction("setTimestampAttribute", param, new MapCmp(param, "name")); 
	      
        return this;
    }
}

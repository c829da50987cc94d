/*
 * Builds a ModifySegment request for the segment given by its id and parent segment id, gathering
 * chained sub-instructions in HashMaps passed to the inherited setInstruction. Name and
 * description are sent without a comparator. The typed attribute setters and removeAttribute use a
 * MapCmp on the attribute name, so entries of one kind are told apart by name.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;

public class ModifySegment extends AbstractInstruction {
	/**
	 * parentSegmentId is the first parameter and id the second, so callers must pass them in that
	 * order; both are stored under their own keys.
	 */
	public ModifySegment(String parentSegmentId, String id) {
		put("instructionName", "ModifySegment");
		put("id", id);
        put("parentSegmentId", parentSegmentId);
	}

    public ModifySegment setName(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", name);
    	setInstruction("setName", instruction);
    	return this;
    }

    public ModifySegment setDescription(String desc) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", desc);
    	setInstruction("setDescription", instruction);
    	return this;
    }

    /**
     * The encrypted flag is stored beside the value, but only name feeds the comparator; for
     * example, two setStringAttribute calls for "region" with different values share one key.
     */
    public ModifySegment setStringAttribute(String name, String value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifySegment setStringArrayAttribute(String name, String[] value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringArrayAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifySegment setIntAttribute(String name, int value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setIntAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifySegment setTimestampAttribute(String name, Date value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setTimestampAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifySegment setBooleanAttribute(String name, boolean value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setBooleanAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * removeAttribute uses its own instruction name, so it is matched separately from any
     * set...Attribute entry for that name.
     */
    public ModifySegment removeAttribute(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	setInstruction("removeAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }
}

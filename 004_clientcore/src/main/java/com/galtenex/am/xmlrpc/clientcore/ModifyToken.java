/*
 * Builds a ModifyToken request for the token identified by store id, vendor and serial number,
 * collecting chained sub-instructions whose parameters sit in HashMaps passed to the inherited
 * setInstruction. The typed attribute setters and removeAttribute key their entries on attribute
 * name via MapCmp. clearStatusHistory takes no parameters.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;

public class ModifyToken extends AbstractInstruction {
	public ModifyToken(String storeId, String vendor, String serialNumber) {
		put("instructionName", "ModifyToken");
		put("storeId", storeId);
		put("vendor", vendor);
		put("serialNumber", serialNumber);
	}

    /**
     * Only the attribute name enters the comparator, so neither the value nor the encrypted flag
     * separates entries within one instruction kind.
     */
    public ModifyToken setStringAttribute(String name, String value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyToken setStringArrayAttribute(String name, String[] value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringArrayAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyToken setIntAttribute(String name, int value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setIntAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyToken setTimestampAttribute(String name, Date value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setTimestampAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyToken setBooleanAttribute(String name, boolean value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setBooleanAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * removeAttribute has its own instruction name, so it is keyed separately from the
     * set...Attribute instructions even for the same attribute name.
     */
    public ModifyToken removeAttribute(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	setInstruction("removeAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * An empty map is passed because the instruction has no parameters, and no comparator is given
     * since there is nothing to match on.
     */
    public ModifyToken clearStatusHistory() {
    	HashMap instruction = new HashMap();
    	setInstruction("clearStatusHistory", instruction);
    	return this;
    }
}

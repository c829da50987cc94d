/*
 * Builds a ModifyOAuthClient request for one client id by collecting named sub-instructions, each
 * a HashMap of parameters passed to the inherited setInstruction, with every setter returning this
 * for chaining. Besides name and description, it offers typed attribute setters and
 * removeAttribute keyed on the attribute name through MapCmp. Three convenience setters write
 * fixed attribute names through the same generic instruction kinds, so they share keys with the
 * generic setters.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.HashMap;

public class ModifyOAuthClient extends AbstractInstruction {
	public ModifyOAuthClient(String clientId) {
		put("instructionName", "ModifyOAuthClient");
		put("clientId", clientId);
	}

    public ModifyOAuthClient setName(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", name);
    	setInstruction("setName", instruction);
    	return this;
    }

    public ModifyOAuthClient setDescription(String desc) {
    	HashMap instruction = new HashMap();
    	put(instruction, "value", desc);
    	setInstruction("setDescription", instruction);
    	return this;
    }

    /**
     * Writes the fixed name ExpiryInSecs through the generic setIntAttribute instruction with
     * encryption off; setIntAttribute("ExpiryInSecs", n, false) would build a map with the same
     * entries and the same name key.
     */
    public ModifyOAuthClient setExpiryInSecs(int expiryInSecs) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", "ExpiryInSecs");
    	put(instruction, "value", expiryInSecs);
    	put(instruction, "encrypted", false);
    	setInstruction("setIntAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * RedirectUris goes through setStringArrayAttribute, and AllowAllUsersAccess below goes
     * through setBooleanAttribute; both are unencrypted and matched on their fixed names.
     */
    public ModifyOAuthClient setRedirectUris(String[] redirectUris) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", "RedirectUris");
    	put(instruction, "value", redirectUris);
    	put(instruction, "encrypted", false);
    	setInstruction("setStringArrayAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyOAuthClient setAllowAllUsersAccess(boolean allowAllUsersAccess) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", "AllowAllUsersAccess");
    	put(instruction, "value", allowAllUsersAccess);
    	put(instruction, "encrypted", false);
    	setInstruction("setBooleanAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * The generic setters take any attribute name and the encrypted flag from the caller; the
     * comparator uses name only, so neither value nor encryption distinguishes entries.
     */
    public ModifyOAuthClient setStringAttribute(String name, String value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyOAuthClient setStringArrayAttribute(String name, String[] value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setStringArrayAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyOAuthClient setIntAttribute(String name, int value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setIntAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyOAuthClient setTimestampAttribute(String name, Date value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setTimestampAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    public ModifyOAuthClient setBooleanAttribute(String name, boolean value, boolean encrypted) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	put(instruction, "value", value);
    	put(instruction, "encrypted", encrypted);
    	setInstruction("setBooleanAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }

    /**
     * removeAttribute has its own instruction name, so it is keyed apart from the set...Attribute
     * kinds for the same name.
     */
    public ModifyOAuthClient removeAttribute(String name) {
    	HashMap instruction = new HashMap();
    	put(instruction, "name", name);
    	setInstruction("removeAttribute", instruction, new MapCmp(instruction, "name"));
    	return this;
    }
}

/*
 * Builds a "ModifyESSOApplication" instruction for one application id. Name, description and the
 * principal attribute map are recorded without a MapCmp. The typed attribute setters record name,
 * value and an encrypted flag with a MapCmp on "name", using one instruction name per value type.
 * The two status methods form a pair: each calls removeInstruction for the other before recording
 * itself. All builders return this for chaining.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ModifyESSOApplication extends AbstractInstruction {

    public ModifyESSOApplication(String id) {
        put("instructionName", "ModifyESSOApplication");
        put("id", id);
    }

    public ModifyESSOApplication setName(String name) {
        HashMap map = new HashMap();
        put(map, "value", name);
        setInstruction("setName", map);
        return this;
    }

    public ModifyESSOApplication setDescription(String desc) {
        HashMap map = new HashMap();
        put(map, "value", desc);
        setInstruction("setDescription", map);
        return this;
    }

    /**
     * Stores the whole attribute map under "value" with the encrypted flag beside it. With no
     * MapCmp, it is recorded the same way as setName.
     */
    public ModifyESSOApplication setPrincipalApplicationAttribute(Map mapAttr, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "value", mapAttr);
        put(map, "encrypted", encrypted);
        setInstruction("setPrincipalApplicationAttribute", map);
        return this;
    }

    public ModifyESSOApplication setStringAttribute(String name, String value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setStringAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    public ModifyESSOApplication setStringArrayAttribute(String name, String[] value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setStringArrayAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    public ModifyESSOApplication setIntAttribute(String name, int value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setIntAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    public ModifyESSOApplication setBooleanAttribute(String name, boolean value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setBooleanAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    /**
     * Puts the raw byte array under "value"; encryption is only signalled by the flag, and nothing
     * here encrypts the bytes.
     */
    public ModifyESSOApplication setBinaryAttribute(String name, byte[] value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setBinaryAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    public ModifyESSOApplication setClobAttribute(String name, String value, boolean encrypted) {
        HashMap map = new HashMap();
        put(map, "name", name);
        put(map, "value", value);
        put(map, "encrypted", encrypted);
        setInstruction("setClobAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    /**
     * Uses the same "name" MapCmp as the typed setters but makes no removeInstruction call first,
     * unlike the add and remove pairs of ModifyApplication.
     */
    public ModifyESSOApplication removeAttribute(String name) {
        HashMap map = new HashMap();
        put(map, "name", name);
        setInstruction("removeAttribute", map, new AbstractInstruction.MapCmp(map, "name"));
        return this;
    }

    /**
     * Calls removeInstruction for "setStatusDisabled" and ignores its result, then always records
     * "setStatusEnabled" with an empty map. In an enable-then-disable sequence, the later call is
     * always the one recorded.
     */
    public ModifyESSOApplication setStatusEnabled() {
        HashMap map = new HashMap();
        removeInstruction("setStatusDisabled");
        setInstruction("setStatusEnabled", map);
        return this;
    }

    /**
     * Mirror of setStatusEnabled with the two status names swapped.
     */
    public ModifyESSOApplication setStatusDisabled() {
        HashMap map = new HashMap();
        removeInstruction("setStatusEnabled");
        setInstruction("setStatusDisabled", map);
        return this;
    }

    private String id;
}

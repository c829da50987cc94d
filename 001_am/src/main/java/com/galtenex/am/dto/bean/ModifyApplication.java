/*
 * Wraps a client-core ModifyApplication instruction in a bean of the same name, so callers can
 * build changes to an application through chained calls. Each setter first calls
 * convertModifyApplication, which makes sure the inherited $to field holds a client-core
 * ModifyApplication. It then forwards its arguments to that object and returns this. The two
 * static helpers map whole arrays between the bean and client-core forms, and both turn null into
 * null.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class ModifyApplication extends AbstractInstruction {
    /**
     * Converts only when needed. When $to is null or of another type, the instanceof test fails,
     * the current state is read into a map, and a new client-core object is built and filled from
     * that map. After that the block is skipped and the same object is returned, so all setters
     * edit one instance.
     */
    public com.galtenex.am.xmlrpc.clientcore.ModifyApplication convertModifyApplication() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.ModifyApplication)) {
            // The map is taken before $to is reassigned, while the previous object is still in
            // place.
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.ModifyApplication("");
            $to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.ModifyApplication) $to;
    }

    /**
     * Convert array of ModifyApplication to array of com.galtenex.am.xmlrpc.clientcore.ModifyApplication
     */
    public static com.galtenex.am.xmlrpc.clientcore.ModifyApplication[] convertModifyApplications(ModifyApplication[] values) {
        if (values == null) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.ModifyApplication[] result =
              new com.galtenex.am.xmlrpc.clientcore.ModifyApplication[values.length];
        for (int i = 0; i < result.length; i++) {
            // Each entry is the very object held in that bean's $to, not a copy, so later setter
            // calls on the bean also change the returned element. A null entry in values throws
            // NullPointerException here.
            result[i] = values[i].convertModifyApplication();
        }
        return result;
    }

    /**
     * Wrap array of com.galtenex.am.xmlrpc.clientcore.ModifyApplication with ModifyApplication
     */
    public static ModifyApplication[] readModifyApplications(com.galtenex.am.xmlrpc.clientcore.ModifyApplication[] values) {
        if (values == null) {
            return null;
        }
        ModifyApplication[] result = new ModifyApplication[values.length];
        for (int i = 0; i < result.length; i++) {
            // One new bean is built for each element, so an empty input gives an empty array.
            result[i] = new ModifyApplication(values[i]);
        }
        return result;
    }

    public ModifyApplication(com.galtenex.am.xmlrpc.clientcore.ModifyApplication to) {
        setFrom(to);
    }

    public ModifyApplication(String appId) {
        this(new com.galtenex.am.xmlrpc.clientcore.ModifyApplication(appId));
    }

    public ModifyApplication setName(String name) {
        convertModifyApplication().setName(name);
        return this;
    }

    public ModifyApplication setDescription(String desc) {
        convertModifyApplication().setDescription(desc);
        return this;
    }

    public ModifyApplication addResource(String resource, String description) {
        convertModifyApplication().addResource(resource, description);
        return this;
    }

    public ModifyApplication removeResource(String resource) {
        convertModifyApplication().removeResource(resource);
        return this;
    }

    public ModifyApplication addMethod(String method, String description) {
        convertModifyApplication().addMethod(method, description);
        return this;
    }

    public ModifyApplication removeMethod(String method) {
        convertModifyApplication().removeMethod(method);
        return this;
    }

    public ModifyApplication addRole(String role, String description) {
        convertModifyApplication().addRole(role, description);
        return this;
    }

    public ModifyApplication removeRole(String role) {
        convertModifyApplication().removeRole(role);
        return this;
    }

    /**
     * The role is passed to the client-core object exactly as given.
     */
    public ModifyApplication addPermission(String resource, String method, String role) {
        convertModifyApplication().addPermission(resource, method, role);
        return this;
    }

    public ModifyApplication removePermission(String resource, String method) {
        convertModifyApplication().removePermission(resource, method);
        return this;
    }

    public ModifyApplication setStringAttribute(String name, String value, boolean encrypted) {
        convertModifyApplication().setStringAttribute(name, value, encrypted);
        return this;
    }

    public ModifyApplication removeAttribute(String name) {
        convertModifyApplication().removeAttribute(name);
        return this;
    }}

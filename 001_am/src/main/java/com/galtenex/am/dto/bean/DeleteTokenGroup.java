/*
 * Wraps a client-core DeleteTokenGroup instruction as a bean and converts between the two forms,
 * one object at a time or as whole arrays. The constructor and both factories pass a client-core
 * object to setFrom. convertDeleteTokenGroup later returns a client-core object, and builds one
 * from toMap() only when $to does not already hold one.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * <p>
 * Description: Instruction for deleting a token group
 * </p>
 */
public final class DeleteTokenGroup extends AbstractInstruction {
    public DeleteTokenGroup(com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup convertDeleteTokenGroup() {
        // Conversion happens on first need and is then reused: once $to holds a client-core
        // DeleteTokenGroup, later calls return that same object without copying.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup)) {
            Map m = toMap();

            // Unlike its sibling beans, this one creates the replacement through newInstanceById
            // rather than a plain constructor, then fills it from the map.
            $to = com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup.newInstanceById("");
            $to.setFrom(m);
        }

        return (com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup[] convertDeleteTokenGroups(
        DeleteTokenGroup[] values) {
        if (values == null) {
            return null;
        }

        com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup[] oo = new com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertDeleteTokenGroup();
        }

        return oo;
    }

    public static DeleteTokenGroup[] readDeleteTokenGroups(
        com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup[] values) {
        if (values == null) {
            return null;
        }

        DeleteTokenGroup[] oo = new DeleteTokenGroup[values.length];

        for (int i = 0; i < oo.length; i++) {
            oo[i] = new DeleteTokenGroup(values[i]);
        }

        return oo;
    }

    public static DeleteTokenGroup newInstanceByUUID(String uuid) {
        DeleteTokenGroup oo = new DeleteTokenGroup(com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup
                                                   .newInstanceByUUID(uuid));

        return oo;
    }

    public static DeleteTokenGroup newInstanceById(String id) {
        DeleteTokenGroup oo = new DeleteTokenGroup(com.galtenex.am.xmlrpc.clientcore.DeleteTokenGroup
                                                   .newInstanceById(id));

        return oo;
    }
}

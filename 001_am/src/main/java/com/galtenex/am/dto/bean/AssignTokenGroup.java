/*
 * Builds an instruction that assigns tokens to a group and reads back what was assigned. The
 * inherited $to starts as the default instruction object, and convertAssignTokenGroup swaps it on
 * first use for a clientcore AssignTokenGroup loaded from the current map. The fluent builder
 * methods then act on that object and return this for chaining. The static factories wrap a
 * clientcore instance made either for one serial number or for a count of available tokens, and
 * Result reads model, UUID and serial number lists from the first response of a ResultTO.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class AssignTokenGroup extends AbstractInstruction {

    public AssignTokenGroup() {
    }

    public AssignTokenGroup(com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup to) {
        setFrom(to);
    }

    public com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup convertAssignTokenGroup() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup)) {
            final Map m = toMap();
            // The clientcore object is created through its count factory with 0 and then loaded
            // with the current map.
            $to = com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup.
                                newInstanceForNumberOfAvailableTokens(0);
            $to.setFrom(m);
        }
        return (com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup) $to;
    }

    public static com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup[] convertAssignTokenGroups(
            AssignTokenGroup[] values) {
        if (values == null) {
            return null;
        }
        final com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup[] oo =
                                                                  new com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup[values.length];
        for (int i = 0; i < oo.length; i++) {
            oo[i] = values[i].convertAssignTokenGroup();
        }
        return oo;
    }

    public static AssignTokenGroup[] readAssignTokenGroups(com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup[] values) {
        if (values == null) { return null; }
        final AssignTokenGroup[] oo = new AssignTokenGroup[values.length];
        for (int i = 0; i < oo.length; i++) {
            oo[i] = new AssignTokenGroup(values[i]);
        }
        return oo;
    }

    public static AssignTokenGroup newInstanceByTokenSerialNum(String storeId,
                                                               String vendor,
                                                               String serialNum) {
        return new AssignTokenGroup(com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup.
                                    newInstanceByTokenSerialNum(
                                    storeId, vendor, serialNum));
    }

    public static AssignTokenGroup newInstanceForNumberOfAvailableTokens(int numberOfTokens) {
        return new AssignTokenGroup(com.galtenex.am.xmlrpc.clientcore.AssignTokenGroup.
                                            newInstanceForNumberOfAvailableTokens(
                                                    numberOfTokens));
    }

    public AssignTokenGroup withModel(String model) {
        convertAssignTokenGroup().withModel(model);
        return this;
    }

    public AssignTokenGroup fromTokenGroupId(String id) {
        convertAssignTokenGroup().fromTokenGroupId(id);
        return this;
    }
    public AssignTokenGroup toTokenGroupId(String id) {
        convertAssignTokenGroup().toTokenGroupId(id);
        return this;
    }
    /**
     * Writes through put, so a null status is stored as the isNull_statusAfterAssignment marker
     * instead of a value.
     */
    public AssignTokenGroup setStatusAfterAssignment(String status) {
        put("statusAfterAssignment", status);
        return this;
    }
    public AssignTokenGroup addTokenToAssign(String storeId,
                                             String vendor,
                                             String serialNum) {
        convertAssignTokenGroup().addTokenToAssign(storeId, vendor, serialNum);
        return this;
    }
    
    public Result parseResult(ResultTO rs) {
        return new Result(rs);
    }
    public class Result {

        /**
         * Only the first response map is read; with no responses, or a missing key, the matching
         * array stays null. Each list is turned into strings with toString, so no element may be
         * null.
         */
        private Result(ResultTO rs) {
            final Map[] mm = rs.getAllResponses();
            if (mm != null && mm.length > 0) {
                final Map m = mm[0];
                this.models = AbstractInstruction.toStringArray (
                    (Object[])m.get("models"));
                this.uuids = AbstractInstruction.toStringArray (
                    (Object[])m.get("UUIDs"));
                this.serialNums = AbstractInstruction.toStringArray (
                    (Object[])m.get("serialNumbers"));
            }
        }

        /**
         * The count follows the serial number list alone; if serialNumbers has 3 entries and
         * models 2, getCount is 3 and getModel(2) returns null.
         */
        public int getCount() {
            return (serialNums != null) ? serialNums.length : 0;
        }

        /**
         * Returns null when the list is missing or i is past its end; i must not be negative.
         */
        public String getModel(int i) {
            final String[] ss = models;
            if (ss == null || i >= ss.length) {
                return null;
            }
            return ss[i];
        }

        public String getSerialNumber(int i) {
            final String[] ss = serialNums;
            if (ss == null || i >= ss.length) {
                return null;
            }
            return ss[i];
        }

        public String getUUID(int i) {
            final String[] ss = uuids;
            if (ss == null || i >= ss.length) {
                return null;
            }
            return ss[i];
        }
        private String[] models;
        private String[] uuids;
        private String[] serialNums;
    }
}

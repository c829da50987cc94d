/*
 * Describes token assignment and unassignment for one user, identified by store, segment and user
 * ids. It also decodes the tokens the server reports back. Every fluent method forwards to the
 * clientcore instruction returned by convertTokenAssignmentInstructionForUser and returns this, so
 * several operations and follow-up steps can be chained on one instruction. Those steps include
 * group moves, status changes and realm ids. parseResult is static: it scans a ResultTO's
 * responses for the assigned-token arrays and exposes their first entries.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class TokenAssignmentInstructionForUser extends AbstractInstruction {
    
    public TokenAssignmentInstructionForUser(com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser to){
        // There is no no-argument constructor. Every instance starts from a clientcore
        // instruction, either given here or built by the three-string constructor below.
        this.setFrom(to);
    }
    
    /**
     * Given an TokenAssignmentInstructionForUser object converts it into a clientcore TokenAssignmentInstructionForUser
     * object.
     */
    public com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser convertTokenAssignmentInstructionForUser() {
        // Runs only if $to is not already the clientcore type. The new instance gets null store,
        // segment and user ids in its constructor, and then setFrom(map) fills it from this bean's
        // map.
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser)) {
            Map map = toMap();
            $to = new com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser(null,null,null);
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser) $to);
    }

    /**
     * Given an array of TokenAssignmentInstructionForUsers converts them into a clientcore TokenAssignmentInstructionForUser
     * object array.
     */
    public static com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser[] convertTokenAssignmentInstructionForUsers(TokenAssignmentInstructionForUser[] TAI)  {
        if (TAI == null) {
            return (null);
        }

        com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser[] clientBeanTAI = new com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser[TAI.length];
        for (int i = 0; i < clientBeanTAI.length; i++) {
            // A null element throws NullPointerException, and an empty input gives an empty array.
            clientBeanTAI[i] = TAI[i].convertTokenAssignmentInstructionForUser();
        }
        return (clientBeanTAI);
    }

    /**
     * Given an array of clientcore TokenAssignmentInstructionForUser objects converts it into a TokenAssignmentInstructionForUser [].
     */
    public static TokenAssignmentInstructionForUser[] readTokenAssignmentInstructionForUsers(com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser[] clientBeanTAI) {
        if (clientBeanTAI == null) {
            return (null);
        }

        TokenAssignmentInstructionForUser[] returnTAI = new TokenAssignmentInstructionForUser[clientBeanTAI.length];
        for (int i = 0; i < returnTAI.length; i++) {
           returnTAI[i] = new TokenAssignmentInstructionForUser(clientBeanTAI[i]);
        }
        return (returnTAI);
    }

    public TokenAssignmentInstructionForUser(String storeId, String segmentId, String userId) {

        // Builds the clientcore instruction from the three ids and passes it through the wrapping
        // constructor.
        this(new com.galtenex.am.xmlrpc.clientcore.TokenAssignmentInstructionForUser(storeId, segmentId, userId));
    }

    /**
     * Each call is forwarded to the cached clientcore instruction. For example, new
     * TokenAssignmentInstructionForUser(s, g, u).assignToken(v,
     * sn).setTokenStatusAfterAssignment(st) records both steps on that one object.
     */
    public TokenAssignmentInstructionForUser assignToken(String tokenVendor,
                                                     String tokenSerialNumber) {

        this.convertTokenAssignmentInstructionForUser().assignToken(tokenVendor, tokenSerialNumber);

        return (this);
    }

    public TokenAssignmentInstructionForUser unassignToken(String tokenVendor,
                                                     String tokenSerialNumber) {

        this.convertTokenAssignmentInstructionForUser().unassignToken(tokenVendor, tokenSerialNumber);

        return (this);
    }

    /**
     * Takes a vendor, a model and a group UUID instead of a serial number. The choice of token
     * from the group is left to the clientcore instruction.
     */
    public TokenAssignmentInstructionForUser assignTokenSelectedFromGroup(String tokenVendor,
                                                     String tokenModel,
                                                     String groupUUID) {

        this.convertTokenAssignmentInstructionForUser().assignTokenSelectedFromGroup(tokenVendor, tokenModel, groupUUID);

        return (this);
    }


    public TokenAssignmentInstructionForUser setTokenStatusAfterUnassignment(String tokenStatus) {

        this.convertTokenAssignmentInstructionForUser().setTokenStatusAfterUnassignment(tokenStatus);

        return (this);
    }

    public TokenAssignmentInstructionForUser moveTokensFromGroupAfterAssignment(String storeId,
                                                                            String groupId) {

        this.convertTokenAssignmentInstructionForUser().moveTokensFromGroupAfterAssignment(storeId, groupId);

        return (this);
    }

    public TokenAssignmentInstructionForUser moveTokensToGroupAfterAssignment(String storeId,
                                                                            String groupId) {

        this.convertTokenAssignmentInstructionForUser().moveTokensToGroupAfterAssignment(storeId, groupId);

        return (this);
    }

    public TokenAssignmentInstructionForUser moveTokensFromGroupAfterUnassignment(String storeId,
                                                                                String groupId) {

        this.convertTokenAssignmentInstructionForUser().moveTokensFromGroupAfterUnassignment(storeId, groupId);

        return (this);
    }

    public TokenAssignmentInstructionForUser moveTokensToGroupAfterUnassignment(String storeId,
                                                                                String groupId) {

        this.convertTokenAssignmentInstructionForUser().moveTokensToGroupAfterUnassignment(storeId, groupId);

        return (this);
    }
    
    public TokenAssignmentInstructionForUser setAttributeOnAssignedTokens(String attributeName, String attributeValue) {

        this.convertTokenAssignmentInstructionForUser().setAttributeOnAssignedTokens(attributeName, attributeValue);

        return (this);
    }
    
    public TokenAssignmentInstructionForUser setTokenStatusAfterAssignment(String tokenStatus) {

        this.convertTokenAssignmentInstructionForUser().setTokenStatusAfterAssignment(tokenStatus);

        return (this);
    }

    public TokenAssignmentInstructionForUser setRealmIdToAssign(String realmUUID) {

        this.convertTokenAssignmentInstructionForUser().setRealmIdToAssign(realmUUID);

        return (this);
    }


    public TokenAssignmentInstructionForUser setRealmIdToUnassign(String realmUUID) {

        this.convertTokenAssignmentInstructionForUser().setRealmIdToUnassign(realmUUID);

        return (this);
    }

    /**
     * Static, because parsing needs only the ResultTO and not the instruction that produced it.
     */
    public static Result parseResult(ResultTO resultTO) {
        return new Result(resultTO);
    }

    public static class Result {
        private String[] models;
        private String[] serialNums;
        private String[] uuids;

        private Result(ResultTO resultTO) {
            // Walks the responses in order and stops at the first map that contains
            // assignedTokenSerialNumbers. If no response has it, or getAllResponses returns null,
            // all three arrays stay null and every getter returns null.
            Map[] allResults = resultTO.getAllResponses();
            for (int i = 0; allResults != null && i < allResults.length; i++) {
                Map aResult = allResults[i];
                // A null map among the responses throws NullPointerException here. Example: for
                // responses [ {status}, {assignedTokenSerialNumbers, assignedTokenModels,
                // assignedTokenUUIDs} ], the first map is skipped and all three arrays are taken
                // from the second.
                if (aResult.containsKey("assignedTokenSerialNumbers")) {
                    // Each value is cast to Object[] before conversion, so a response that stores
                    // one of these keys as another type throws ClassCastException.
                    models = toStringArray((Object[])aResult.get("assignedTokenModels"));
                    serialNums = toStringArray((Object[])aResult.get("assignedTokenSerialNumbers"));
                    uuids = toStringArray((Object[])aResult.get("assignedTokenUUIDs"));
                    break;
                }
            }
        }

        /**
         * Returns only the first serial number, even when several tokens were assigned. Returns
         * null when the array is absent or empty.
         */
        public String getAssignedTokenSerialNumber() {
            return (serialNums != null && serialNums.length > 0 ? serialNums[0] : null);
        }

        public String getAssignedTokenModel() {
            return (models != null && models.length > 0 ? models[0] : null);
        }

        public String getAssignedTokenUUID() {
            return (uuids != null && uuids.length > 0 ? uuids[0] : null);
        }

    }
}

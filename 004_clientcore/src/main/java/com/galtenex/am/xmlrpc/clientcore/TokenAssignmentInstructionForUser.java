package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * A builder for the instruction that manages the token assignments of a user.
 */
public class TokenAssignmentInstructionForUser extends AbstractInstruction {
    /**
     * Constructs an instance with the storeId, segmentId
     * and userId of the user whose token assignments are to be managed.
     * @param storeId The storeId of the user
     * @param segmentId The segmentId that the token belongs to
     * @param userId The userId of the user
     */
    public TokenAssignmentInstructionForUser(String storeId, String segmentId,
        String userId)
    {
        // The instruction name selects the server handler, so it must match the class name the
        // server expects.
        put("instructionName","TokenAssignmentInstructionForUser");
        put("storeId",storeId);
        put("segmentId",segmentId);
        put("userId",userId);
    }

    /**
     * Assign a token to the user
     * @param vendor The vendor of the token (e.g. DEFAULT)
     * @param serialNumber The serial number of the token (e.g. 946287319369)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser assignToken(String vendor,
        String serialNumber)
    {
        Map params=new HashMap();
        put(params,"vendor",vendor);
        put(params,"serialNumber",serialNumber);
        // The compare object keys on vendor and serial number, so setting an instruction with the
        // same pair replaces the earlier one instead of adding another.
        MapCmp cmp=new MapCmp(params,"vendor","serialNumber");
        // Set rather than added, so duplicates by the compared keys are not sent twice.
        setInstruction("assignToken",params,cmp);
        return this;
    }

    /**
     * Unassign a token from the user
     * @param vendor The vendor of the token (e.g. DEFAULT)
     * @param serialNumber The serial number of the token (e.g. 946287319369)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser unassignToken(String vendor,
        String serialNumber)
    {
        Map params=new HashMap();
        put(params,"vendor",vendor);
        put(params,"serialNumber",serialNumber);
        // Unassign uses the same keys as assign, but under its own instruction name, so both can
        // exist for the same token.
        MapCmp cmp=new MapCmp(params,"vendor","serialNumber");
        setInstruction("unassignToken",params,cmp);
        return this;
    }

    /**
     * Assign random tokens from a token group to the user.
     * @param vendor The vendor of the token (e.g. DEFAULT)
     * @param model The model of the token (e.g. RES-Code)
     * @param groupId The group id (e.g. y12345)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser assignTokenSelectedFromGroup(String vendor,
        String model, String groupId)
    {
        Map params=new HashMap();
        put(params,"vendor",vendor);
        put(params,"model",model);
        put(params,"groupId",groupId);
        // Entries with the same vendor, model and group id replace each other.
        MapCmp cmp=new MapCmp(params,"vendor","model","groupId");
        setInstruction("assignTokenSelectedFromGroup",params,cmp);
        return this;
    }

    /**
     * After unassignment, set the status of the token
     * @param status The status of the token
     * @return this instance
     */
    public TokenAssignmentInstructionForUser setTokenStatusAfterUnassignment(String status){
        // A plain top level value; a second call overwrites the first.
        put("tokenStatusAfterUnassignment",status);
        return this;
    }

    /**
     * After assignment, move the assigned token from a certain group
     * @param storeId The storeId that the token belongs to
     * @param groupId The groupId (e.g. y12345)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser moveTokensFromGroupAfterAssignment(
        String storeId, String groupId)
    {
        // Store id and group id are set as a pair; both are overwritten by a later call.
        put("afterAssignmentMoveFromGroupStoreId",storeId);
        put("afterAssignmentMoveFromGroupId",groupId);
        return this;
    }

    /**
     * After assignment, move the assigned token to a certain group
     * @param storeId The storeId that the token belongs to
     * @param groupId The groupId (e.g. y12345)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser moveTokensToGroupAfterAssignment(
        String storeId, String groupId)
    {
        put("afterAssignmentMoveToGroupStoreId",storeId);
        put("afterAssignmentMoveToGroupId",groupId);
        return this;
    }

    /**
     * After unassignment, move the token from a certain group
     * @param storeId The storeId that the token belongs to
     * @param groupId The groupId (e.g. y12345)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser moveTokensFromGroupAfterUnassignment(
        String storeId, String groupId)
    {
        put("afterUnassignmentMoveFromGroupStoreId",storeId);
        put("afterUnassignmentMoveFromGroupId",groupId);
        return this;
    }

    /**
     * After unassignment, move the token to a certain group
     * @param storeId The storeId that the token belongs to
     * @param groupId The groupId (e.g. y12345)
     * @return this instance
     */
    public TokenAssignmentInstructionForUser moveTokensToGroupAfterUnassignment(
        String storeId, String groupId)
    {
        put("afterUnassignmentMoveToGroupStoreId",storeId);
        put("afterUnassignmentMoveToGroupId",groupId);
        return this;
    }

    /**
     * For assignment, set the value to the specified attribute
     * @param name The name of the attribute
     * @param value The value of the attribute
     * @return this instance
     */
    public TokenAssignmentInstructionForUser setAttributeOnAssignedTokens(
        String name, String value)
    {
        // All names go into one shared map, so the same name set twice keeps only the last value.
        getMapParam("attrsForAssignedTokens").put(name,value);
        return this;
    }

    /**
     * After assignment, set the status of the token
     * @param status The status of the token
     * @return this instance
     */
    public TokenAssignmentInstructionForUser setTokenStatusAfterAssignment(String status){
        put("tokenStatusAfterAssignment",status);
        return this;
    }
    
    /**
     * When assigning a token, assign it in the context of the given realm
     * @param realmId The id of a realm
     * @return this instance
     */
    public TokenAssignmentInstructionForUser setRealmIdToAssign(String realmId){
        put("realmIdToAssign",realmId);
        return this;
    }
    
    /**
     * When unassigning a token, unassign it in the context of the given realm
     * @param realmId The id of a realm
     * @return this instance
     */
    public TokenAssignmentInstructionForUser setRealmIdToUnassign(String realmId){
        put("realmIdToUnassign",realmId);
        return this;
    }
    
    /**
     * A convenience method to parse the result of the execute instruction call.
     * @param rs The result of the call
     * @return The parsed result.
     */
    public static Result parseResult(ResultTO rs){
        // Only reads the result; nothing is sent to the server.
        return new Result(rs);
    }
    
/*---------------------- inner class ----------------------*/
    /**
     * A convenience class to parse the result of the call
     */
    public static class Result {
        private String[] models;
        private String[] serialNums;
        private String[] uuids;
        
        private Result(ResultTO rs){
            // The first response that carries assigned serial numbers is used and the search stops
            // there.
            Map[] responses=rs.getAllResponses();
            for(int i=0;responses!=null&&i<responses.length;i++){
                Map response=responses[i];
                // A null entry in the responses array throws here.
                if(response.containsKey("assignedTokenSerialNumbers")){
                    // Models and uuids are read from the same response even though only the serial
                    // numbers key is checked.
                    models=toStringArray((Object[])response.get("assignedTokenModels"));
                    serialNums=toStringArray((Object[])response.get("assignedTokenSerialNumbers"));
                    uuids=toStringArray((Object[])response.get("assignedTokenUUIDs"));
                    break;
                }
            }
        }
        
        /**
         * @return The serial number of assigned token
         */
        public String getAssignedTokenSerialNumber(){
            // Only the first assigned token is returned even if several were assigned.
            if(serialNums!=null&&serialNums.length>0){
                return serialNums[0];
            }
            return null;
        }
        
        /**
         * @return The model of assigned token
         */
        public String getAssignedTokenModel(){
            if(models!=null&&models.length>0){
                return models[0];
            }
            return null;
        }
        
        /**
         * @return The uuid of assigned token
         */
        public String getAssignedTokenUUID(){
            if(uuids!=null&&uuids.length>0){
                return uuids[0];
            }
            return null;
        }
        
    }
    
}

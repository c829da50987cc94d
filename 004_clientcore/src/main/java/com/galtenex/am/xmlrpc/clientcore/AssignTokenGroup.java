package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps to instruction 'AssignTokenGroup' in smartcard session authentication.
 * 
 */
public class AssignTokenGroup extends AbstractInstruction {
    /**
     * Private so that instances come only from the static factories, which set instructionName.
     */
    private AssignTokenGroup() {}
    
    /**
     * Creates a new instruction to filter tokens by the given vendor name and serial number. 
     * Optionally, the result of the filter can further be restricted on the model specified using {@link #withModel(String)}.
     * @param storeId the token authenticator device store ID
     * @param vendor the vendor name, e.g., TOCEN, RSA, etc.
     * @param serialNum the serial number for a specific token or null for all tokens in the store 
     * @return the new instruction object
     */
    public static AssignTokenGroup newInstanceByTokenSerialNum(String storeId, String vendor, String serialNum) {
        AssignTokenGroup a = new AssignTokenGroup();
        a.put("instructionName", "AssignTokenGroup");
        a.put("storeId", storeId);
        a.put("vendor", vendor);
        // Null means every token in the store for the vendor is taken.
        a.put("serialNumber", serialNum);  // can be NULL, if should be retrieved all tokens for vendor
        return a;
    }
        
    /**
     * Crates a new instruction to select a number of available tokens
     * Optionally, the result of the filter can further be restricted on the model specified using {@link #withModel(String)}.
     * @param numberOfTokens number of tokens to return in instruction result
     */
    public static AssignTokenGroup newInstanceForNumberOfAvailableTokens(int numberOfTokens) {
        AssignTokenGroup a = new AssignTokenGroup();
        a.put("instructionName", "AssignTokenGroup");
        // Boxed because the instruction map holds objects.
        a.put("numberOfTokens", new Integer(numberOfTokens));
        return a;
    }
    
    /**
     * Restricts the token filter to the tokens with the specified model.
     * @param model the model
     * @return this instruction object
     */
    public AssignTokenGroup withModel(String model) {
        put("model", model);    
        return this;
    }
    
    /**
     * Restrict the token filtering to only the tokens from the specified token group Id.
     * @param tokenGrp token group ID 
     * @return this instruction object
     */
    public AssignTokenGroup fromTokenGroupId(String tokenGrp) {
        put("fromTokenGroupId", tokenGrp);    
        return this;
    }    
    
    /**
     * Maps the result of the token filtering to the specified token group.
     * @param tokenGrp
     * @return this instruction object
     */
    public AssignTokenGroup toTokenGroupId(String tokenGrp) {
        put("toTokenGroupId", tokenGrp);    
        return this;
    }        

    /**
     * Sets the status the tokens get after the assignment.
     * @param status
     * @return this instruction object
     */
    public AssignTokenGroup setStatusAfterAssignment(String status) {
        put("statusAfterAssignment", status);
        return this;
    }
    
    /**
     * Adds an additional token to the list of tokens to assign to the token group specified by {@link #toTokenGroupId(String)}.
     * @param storeId the store ID of the token to be assigned 
     * @param vendor the vendor name for the token to be assigned
     * @param serialNum the serial number of the token to be assigned 
     * @return this instruction object
     */
    public AssignTokenGroup addTokenToAssign(String storeId, String vendor, String serialNum) {
        HashMap map2 = new HashMap();
        put(map2, "storeId", storeId);
        put(map2, "vendor", vendor);
        put(map2, "serialNumber", serialNum);
        // Each call adds one more "addToken" entry with its own map of storeId, vendor and serial
        // number.
        addInstruction("addToken", map2);
        return this;
    }
    
    public Result parseResult(ResultTO rs) {
        return new Result(rs);
    }
    
    public class Result {
        private Result(ResultTO rs) {
            Map[] mm = rs.getAllResponses();
            // Only the first response is read; with no responses all arrays stay null and
            // getCount() returns 0.
            if (mm != null && mm.length > 0) {
                Map m = mm[0];
                models = toStringArray((Object[])m.get("models"));
                uuids = toStringArray((Object[])m.get("UUIDs"));
                serialNums = toStringArray((Object[])m.get("serialNumbers"));
            }
        }
        public int getCount() {
            // The count comes from the serial numbers only; models and UUIDs may be shorter, in
            // which case their getters return null.
            return serialNums != null ? serialNums.length : 0;
        }
        public String getModel(int i) {
            String[] ss=models;
            // An index past the end gives null instead of an exception; a negative index still
            // throws.
            if (ss != null && i < ss.length) return ss[i];
            return null;
        }
        public String getSerialNumber(int i) {
            String[] ss=serialNums;
            if (ss != null && i < ss.length) return ss[i];
            return null;
        }
        public String getUUID(int i) {
            String[] ss=uuids;
            if (ss != null && i < ss.length) return ss[i];
            return null;
        }
        private String[] models;
        private String[] uuids;
        private String[] serialNums;
    }
}

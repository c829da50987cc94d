/*
 * Builds a token assignment request for one user and turns it into a CmdAssignToken. All state
 * lives in an InstructionBean: the target user's store, segment and user id as string params, and
 * each assign, unassign or assign-from-group request as a named child instruction. Instances come
 * from newInstanceForUser, which starts a fresh bean, or newInstance, which wraps an existing one;
 * isHandled tells whether a child's name belongs here. The public prepareCmd resolves the user and
 * then each child into token UUIDs or a group spec string, and copies the stored options onto the
 * command. A missing user, token or group stops preparation with an ObjectNotFound exception.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.service.QueryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Instruction for assigning token to user (or via policy)
 *
 */
public class TokenAssignmentInstruction {
	
	/**
	 * Private so that instances come only from the factory methods; the bean initializer still
	 * runs, and newInstance then replaces that bean.
	 */
	private TokenAssignmentInstruction() {}
	
	/**
	 * Holds the whole request, both child instructions and options, so it can be passed around as
	 * a single bean.
	 */
	private InstructionBean bean = new InstructionBean();
	
	private String getUserStoreId(){
		return bean.getStringParam("storeId");
	}

	private void setUserStoreId(String id){
		bean.setStringParam("storeId", id);
	}
	
	private void setSegmentId(String id){
		bean.setStringParam("segmentId", id);
	}

	private String getSegmentId(){
		return bean.getStringParam("segmentId");
	}

	private void setUserId(String id){
		bean.setStringParam("userId", id);
	}
	
	private String getUserId(){
		return bean.getStringParam("userId");
	}
	
	/**
	 * Names of child instructions; prepareCmd dispatches on them and ignores children with any
	 * other name.
	 */
	public static final String 
		DI_NAME_assignToken = "assignToken",
		DI_NAME_unassignToken = "unassignToken",
		DI_NAME_assignTokenSelectedFromGroup = "assignTokenSelectedFromGroup";
	
	/**
	 * Compares exact names, so a child with a null name gives false rather than an exception.
	 */
	public static boolean isHandled(InstructionBean dependentInstruction){
		return DI_NAME_assignToken.equals(dependentInstruction.getName()) ||
		DI_NAME_unassignToken.equals(dependentInstruction.getName()) ||
		DI_NAME_assignTokenSelectedFromGroup.equals(dependentInstruction.getName());
	}
	
	/**
	 * to assign token to user
	 * @param vendor
	 * @param serialNumber
	 */
	public void assignToken(String vendor, String serialNumber){
		// Only vendor and serial number are recorded; the token is looked up later in prepareCmd,
		// so an unknown token fails there, not here.
		InstructionBean b = new InstructionBean();
		b.setName(DI_NAME_assignToken);
		b.setStringParam("vendor", vendor);
		b.setStringParam("serialNumber", serialNumber);
		bean.addInstruction(b);
	}

	/**
	 * to un-assign token from user
	 * @param vendor
	 * @param serialNumber
	 */
	public void unassignToken(String vendor, String serialNumber){
		InstructionBean b = new InstructionBean();
		b.setName(DI_NAME_unassignToken);
		b.setStringParam("vendor", vendor);
		b.setStringParam("serialNumber", serialNumber);
		bean.addInstruction(b);
	}
	
	/**
	 * to assign token from specific group
	 * @param vendor pass null/empty string to indicate no vendor filter
	 * @param model pass null/empty string to indicate no model filter
	 * @param groupId
	 */
	public void assignTokenSelectedFromGroup(String vendor, String model, String groupId){
		// The group is recorded by id and resolved to its UUID only in prepareCmd.
		InstructionBean b = new InstructionBean();
		b.setName(DI_NAME_assignTokenSelectedFromGroup);
		b.setStringParam("vendor", vendor);
		b.setStringParam("model", model);
		b.setStringParam("groupId", groupId);
		bean.addInstruction(b);
	}
	
	/**
	 * move tokens from this group(if applicable) to another group after this assignment
	 * operation has completed
	 * @param storeId
	 * @param groupId
	 */
	public void moveTokensFromGroupAfterAssignment(String storeId, String groupId) {
		// Stored on the top-level bean rather than as a child, so a later call replaces the
		// earlier store and group.
		bean.setStringParam("afterAssignmentMoveFromGroupStoreId", storeId);
		bean.setStringParam("afterAssignmentMoveFromGroupId", groupId);
	}
	
	/**
	 * move tokens to this group after this assignment
	 * operation has completed
	 * @param storeId
	 * @param groupId
	 */
	public void moveTokensToGroupAfterAssignment(String storeId, String groupId) {
		bean.setStringParam("afterAssignmentMoveToGroupStoreId", storeId);
		bean.setStringParam("afterAssignmentMoveToGroupId", groupId);
	}
	
	/**
	 * Each call replaces the previous status; prepareCmd passes along whatever is stored, or null
	 * if it was never set.
	 */
	public void setTokenStatusAfterAssignment(String status) {
		bean.setStringParam("tokenStatusAfterAssignment", status);
	}
	public void setTokenStatusAfterUnassignment(String status) {
		bean.setStringParam("tokenStatusAfterUnassignment", status);
	}
	
	
	/**
	 * specify that target user should be assigned only if its realmId
	 * matches the specified value.
	 * @param realmId
	 */
	public void setRealmIdToAssign(String realmId) {
		bean.setStringParam("realmIdToAssign", realmId);
	}
	/**
	 * specify that target user should be unassigned only if its realmId 
	 * matches the specified value.
	 * @param realmId
	 */
	public void setRealmIdToUnassign(String realmId) {
		bean.setStringParam("realmIdToUnassign", realmId);
	}
	
	
	/**
	 * Keeps a reference to the given bean, so changes made through this object show up in b.
	 */
	public static TokenAssignmentInstruction newInstance(InstructionBean b){
		TokenAssignmentInstruction ins = new TokenAssignmentInstruction();
		ins.bean = b;
		return ins;
	}
	
	/**
	 * Starts a fresh bean that holds only the user's store, segment and id; it has no child
	 * instructions until the assign and unassign methods add them.
	 */
	public static TokenAssignmentInstruction newInstanceForUser(String storeId, String segmentId, String userId){
		TokenAssignmentInstruction ins = new TokenAssignmentInstruction();
		ins.setUserStoreId(storeId);
		ins.setSegmentId(segmentId);
		ins.setUserId(userId);
		return ins;
	}
	
	
	/**
	 * <p>to set 'attributes' for all the token being assigned to the user if method 
	 * 'assignToken' and 'assignTokenSelectedFromGroup' is also used
	 * @param name
	 * @param value
	 */
	public void setAttributeForAssignedTokens(String name, String value) {
		// The attribute map is created on first use and stored in the bean; a repeated name
		// replaces the earlier value.
		Map attrs = bean.getMapParam("attrsForAssignedTokens");
		if(attrs==null) {
			attrs = new HashMap();
			bean.setMapParam("attrsForAssignedTokens", attrs);
		}
		attrs.put(name, value);
	}
	
	public Map getAttributesForAssignedTokens(){
		return bean.getMapParam("attrsForAssignedTokens");
	}
	

	//=========================================================
	private TokenRepository tokenRepo = new TokenRepository();	
	/**
	 * Searches with an empty first argument and throws QueryException.ObjectNotFound instead of
	 * returning null, so callers can use the result directly.
	 */
	private Token findToken(ISession session, String vendor, String serialNumber){
		Token t = 
			tokenRepo.findTokenBySerialNumber(session, "", vendor, serialNumber, false, null);
		if(t == null){
			throw new QueryException.ObjectNotFound("token for vendor="+vendor+" serialNumber="+serialNumber);
		}
		
		return t;
	}
	
	/**
	 * Loads the user first, with a regenerated session token, and throws
	 * UpdateException.ObjectNotFound if it is absent, before any token lookup. Children are then
	 * processed in bean order. Assign and unassign children become token UUIDs, and group children
	 * become a spec string added to the assign list. The first missing token or group aborts the
	 * whole preparation.
	 */
	public CmdAssignToken prepareCmd(Map<String,String> params){
		IUser user = null;
		ArrayList<String> tokensToAssign = new ArrayList<String>();
		ArrayList<String> tokensToUnassign = new ArrayList<String>();
		
		IServerContext ctx = J2seServerContext.getInstance();
		
		{
			QueryService qs = new QueryService();
			user  = qs.find_UserById(
					ctx.getServerSession().regenerateSessionToken(), 
					getUserStoreId(), getSegmentId(), getUserId());
			if(user == null){
				throw new UpdateException.ObjectNotFound("userId="+getUserId()+", userStoreId="+getUserStoreId());
			}
		}
	
		InstructionBean[] bb = bean.getInstructions();
		for(int i=0; i < bb.length; i++){
			if(DI_NAME_assignToken.equals(bb[i].getName())){
				Token t = findToken(ctx.getServerSession(), bb[i].getStringParam("vendor"), bb[i].getStringParam("serialNumber"));
				tokensToAssign.add(t.getUUID());
			}
			else	if(DI_NAME_unassignToken.equals(bb[i].getName())){
				Token t = findToken(ctx.getServerSession(), bb[i].getStringParam("vendor"), bb[i].getStringParam("serialNumber"));
				tokensToUnassign.add(t.getUUID());
			}
			else if(DI_NAME_assignTokenSelectedFromGroup.equals(bb[i].getName())){
				// The group is looked up by its id, but the spec is built from its UUID.
				TokenGroup grp = tokenRepo.findTokenGroupById(ctx.getServerSession(), bb[i].getStringParam("groupId"), false, null);
				if(grp == null) {
					throw new QueryException.ObjectNotFound("token group with id="+bb[i].getStringParam("groupId"));
				} 
				CmdAssignToken.TokenAssignmentSpec tas = CmdAssignToken.TokenAssignmentSpec.newInstanceForTokenGroup
						(grp.getUUID(), bb[i].getStringParam("vendor"),bb[i].getStringParam("model"));
				// The spec travels as its string form in the same array as plain token UUIDs, so
				// the assign list mixes both kinds.
				tokensToAssign.add(tas.toString());			
			}
		}
		
		return prepareCmd(
				user, 
				tokensToAssign.toArray(new String[tokensToAssign.size()]),
				tokensToUnassign.toArray(new String[tokensToUnassign.size()]),
				params
				);
	}
	
	/**
	 * Copies the holder UUID, both token lists and every option param into a new command; options
	 * that were never set arrive as null.
	 */
	private CmdAssignToken prepareCmd(
			IUser user, 
			String[] tokensToAssign, 
			String[] tokensToUnassign,
			Map<String,String> params){
		CmdAssignToken cmd= new CmdAssignToken();
		cmd.setHolderUUID(user.getUUID());
		cmd.setTokensToAssign(tokensToAssign);
		cmd.setTokensToUnassign(tokensToUnassign);
		cmd.setTokenGroupMovementAfterAssignment(
				bean.getStringParam("afterAssignmentMoveFromGroupStoreId"), 
				bean.getStringParam("afterAssignmentMoveFromGroupId"),
				bean.getStringParam("afterAssignmentMoveToGroupStoreId"), 
				bean.getStringParam("afterAssignmentMoveToGroupId"));
		
		cmd.setTokenGroupMovementAfterUnassignment(
				bean.getStringParam("afterUnassignmentMoveFromGroupStoreId"), 
				bean.getStringParam("afterUnassignmentMoveFromGroupId"),
				bean.getStringParam("afterUnassignmentMoveToGroupStoreId"), 
				bean.getStringParam("afterUnassignmentMoveToGroupId"));	
		
		cmd.setTokenStatusAfterUnassignment(bean.getStringParam("tokenStatusAfterUnassignment"));
		cmd.setTokenStatusAfterAssignment(bean.getStringParam("tokenStatusAfterAssignment"));
	
		cmd.setRealmIdToAssign(bean.getStringParam("realmIdToAssign"));
		cmd.setRealmIdToUnassign(bean.getStringParam("realmIdToUnassign"));

		// The caller's param map is attached only when it is non-null.
		if(params!=null) {
			cmd.setParameter("params", params);
		}
		
		Map attrsForAssgToken = getAttributesForAssignedTokens();
		// Copies the attributes one at a time; each key is cast to String, so a non-String key
		// would throw ClassCastException.
		if(attrsForAssgToken != null && attrsForAssgToken.size() > 0){
			for(Object key : attrsForAssgToken.keySet()){
				cmd.setAttributeForAssignedToken((String)key, attrsForAssgToken.get(key));
			}
		}

		return cmd;
	}
	
}

package com.galtenex.am.xmlrpc.clientcore;

/**
 * <p>Delete a token group and all associated tokens</p>
 * <p>Java Bean property ("key": type)</p>
 * <ul>
 *      <li>instructionName is "DeleteTokenGroup"</li>
 *      <li>id is String, id of token group to be deleted</li>
 *      <li>uuid is String, uuid of token group to be deleted</li>
 * </ul>
 *
 */
public class DeleteTokenGroup extends AbstractInstruction {
	
	/**
	 * Private so instances come only from the factory methods, which set exactly one of "uuid" or
	 * "id".
	 */
	private DeleteTokenGroup() {
		put("instructionName", "DeleteTokenGroup");
	}
	
	/**
	 * construct instance using uuid
	 */
	public static DeleteTokenGroup newInstanceByUUID(String uuid) {
		// Only "uuid" is set, so the group is identified by uuid alone.
		DeleteTokenGroup dtg = new DeleteTokenGroup();
		dtg.put("uuid", uuid);
		return dtg;
	}
	
	/**
	 * construct instance using id
	 */
	public static DeleteTokenGroup newInstanceById(String id) {
		DeleteTokenGroup dtg = new DeleteTokenGroup();
		dtg.put("id", id);
		return dtg;
	}
	
}

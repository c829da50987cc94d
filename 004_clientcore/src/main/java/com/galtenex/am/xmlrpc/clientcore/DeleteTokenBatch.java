package com.galtenex.am.xmlrpc.clientcore;

/**
 * <p>Delete a token batch's all tokens</p>
 * <p>Java Bean property ("key": type)</p>
 * <ul>
 *      <li>instructionName is "DeleteTokenBatch"</li>
 *      <li>id is String, id of token batch to be deleted</li>
 *      <li>uuid is String, uuid of token batch to be deleted</li>
 * </ul>
 *
 */
public class DeleteTokenBatch extends AbstractInstruction {
	/**
	 * Private so instances come only from the factory methods, which set exactly one of "uuid" or
	 * "id".
	 */
	private DeleteTokenBatch() {
		put("instructionName", "DeleteTokenBatch");
	}
	
	/**
	 * construct instance using uuid
	 */
	public static DeleteTokenBatch newInstanceByUUID(String uuid) {
		// Only "uuid" is set, so the batch is identified by uuid alone.
		DeleteTokenBatch dtg = new DeleteTokenBatch();
		dtg.put("uuid", uuid);
		return dtg;
	}
	
	/**
	 * construct instance using id
	 */
	public static DeleteTokenBatch newInstanceById(String id) {
		DeleteTokenBatch dtg = new DeleteTokenBatch();
		dtg.put("id", id);
		return dtg;
	}
	
	
	
}

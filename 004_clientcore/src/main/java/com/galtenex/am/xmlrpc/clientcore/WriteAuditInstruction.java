package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * Used for customized audit information by specific Dataobject
 */
public class WriteAuditInstruction extends AbstractInstruction {
	/**
	 * Constructor
	 * 
	 * @param sessionTokens
	 *           The Session Tokens of specific task.
	 * @param category
	 *           the category of the event
	 * @param eventType
	 *           the type of the event
	 */
	public WriteAuditInstruction(final String[] sessionTokens,
			final String category, final String eventType) {
		// The instruction name is stored first with the other header values; the setters below add
		// fields to this same map.
		put("instructionName", "WriteAuditInstruction");
		put("sessionTokens", sessionTokens);
		put("eventCategory", category);
		put("eventType", eventType);
	}

	/**
	 * Set the Event's Result
	 * 
	 * @param eventResult
	 *           the result of the event
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setEventResult(final String eventResult) {
		// Each setter writes a single key and returns this, so calls can be chained; calling one
		// again replaces the earlier value.
		put("event.result", eventResult);

		return this;
	}

	/**
	 * Set the Event's Result Code
	 * 
	 * @param eventResultCode
	 *           the result code of the event
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setEventResultCode(
			final String eventResultCode) {
		put("event.resultCode", eventResultCode);

		return this;
	}

	/**
	 * Set the Event's Message
	 * 
	 * @param eventMessage
	 *           the message of the event
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setEventMessage(final String eventMessage) {
		put("event.message", eventMessage);

		return this;
	}

	/**
	 * Set the Target's ID
	 * 
	 * @param targetId
	 *           the id of the target
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setTargetId(final String targetId) {
		put("target.id", targetId);

		return this;
	}

	/**
	 * Set the Target's UUID
	 * 
	 * @param targetUUID
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setTargetUUID(final String targetUUID) {
		put("target.uuid", targetUUID);

		return this;
	}

	/**
	 * Set the Target's Object Class
	 * 
	 * @param objClazz
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setTargetObjectClass(final String objClazz) {
		put("target.objClass", objClazz);

		return this;
	}

	/**
	 * Set the Target's User Store
	 * 
	 * @param userStore
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setTargetUserStore(final String userStore) {
		put("target.userStore", userStore);

		return this;
	}

	/**
	 * Set the attribute's value which need to be written in the event
	 * 
	 * @param attrName
	 *           , attrValue
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setEventModifiedField(final String attrName,
			final String attrValue) {
		final Map attrMap = new HashMap();
		// "event.flds" is the collection for modified fields; setEventExtraAttribute uses
		// "event.attrs" with the same map layout.
		attrMap.put("collectionName", "event.flds");
		// Uses the put(Map, key, value) overload to fill the nested map, not this instruction's
		// own map.
		put(attrMap, "name", attrName);
		put(attrMap, "value", attrValue);
		// Each call adds a separate nested instruction instead of overwriting a key, so calling it
		// twice with the same attrName queues two entries.
		addInstruction("$setAttributeString", attrMap);

		return this;
	}

	/**
	 * Set the extra attribute's value which need to be written in the event
	 * 
	 * @param attrName
	 *           , attrValue
	 * @return The Write Audit Instruction itself.
	 */
	public WriteAuditInstruction setEventExtraAttribute(
			final String attrName, final String attrValue) {

		final Map attrMap = new HashMap();
		attrMap.put("collectionName", "event.attrs");
		put(attrMap, "name", attrName);
		put(attrMap, "value", attrValue);
		// Uses the same "$setAttributeString" instruction as setEventModifiedField; only the
		// collectionName tells the two apart.
		addInstruction("$setAttributeString", attrMap);

		return this;
	}
}

/*
 * Holds a message's parts (sender, recipients, subject, body, summary, binary data and coordinate
 * texts) as entries in one map under fixed keys. The setters return the same instance for
 * chaining.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.dto.bean.CoordinateBasedTexts;
import com.galtenex.am.util.MapUtil;

import java.util.HashMap;
import java.util.Map;

public class Message implements IMessage {
	private static final long serialVersionUID = 1L;
	/**
	 * setField never stores a null: it removes the key, so absent and cleared fields look the
	 * same. addFields, however, copies entries as given, nulls included.
	 */
	private final Map<String, Object> fields = new HashMap<String, Object>();


	public byte[] getBinaryData() {
		return (byte[]) getField("binaryData");
	}

	public String getBody() {
		return getFieldAsString("body");
	}

	public Object getField(String fieldName) {
		return fields.get(fieldName);
	}

	public String getFieldAsString(String fieldName) {
		Object obj = getField(fieldName);
		return obj!=null? obj.toString() : null;
	}

	/**
	 * Returns the backing map itself, so changes made through it change this message.
	 */
	public Map<String, Object> getFields() {
		return fields;
	}

	public String[] getRecepientsBcc() {
		// The typed getters cast whatever is stored; a value of another type put under the key
		// through setField or addFields throws ClassCastException here.
		return (String[]) getField("bcc");
	}

	public String[] getRecepientsCc() {
		return (String[]) getField("cc");
	}

	public String[] getRecepientsTo() {
		return (String[]) getField("to");
	}

	public String getSender() {
		return getFieldAsString("from");
	}

	public String getSubject() {
		return getFieldAsString("subject");
	}
	
	public IMessage addFields(Map<String, Object> fields)
	{
		if(fields==null) return this;
		this.fields.putAll(fields);
		return this;
	}

	public IMessage setBinaryData(byte[] data) {
		return setField("binaryData", data);
	}

	public IMessage setBody(String stringMessage) {
		return setField("body", stringMessage);
	}

	public IMessage setField(String fieldName, Object fieldValue) {
		if(fieldValue == null)
			fields.remove(fieldName);
		else
			fields.put(fieldName, fieldValue);
		return this;
	}
	
	
	public IMessage setRecepientsBcc(String[] bcc) {
		return setField("bcc", bcc);
	}

	public IMessage setRecepientsCc(String[] cc) {
		return setField("cc", cc);
	}

	public IMessage setRecepientsTo(String[] to) {
		return setField("to", to);
	}

	public IMessage setSender(String from) {
		return setField("from", from);
	}

	public IMessage setSubject(String subject) {
		return setField("subject", subject);
	}

	public CoordinateBasedTexts getCoordinateBasedTexts() {
		return (CoordinateBasedTexts) getField("coordTexts");
	}

	public IMessage setCoordinateBasedTexts(CoordinateBasedTexts coordinateBasedTexts) {
		return setField("coordTexts", coordinateBasedTexts);
	}
	
	public String getSummary() {
		return getFieldAsString("summary");
	}

	public IMessage setSummary(String summary) {
		return setField("summary", summary);
	}
	
	/**
	 * Starts with Object.toString for identity, then adds the field count and MapUtil's listing of
	 * the entries.
	 */
	public String dumpAsString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Message ").append(super.toString());
		sb.append(" - ").append(fields.size()).append(" fields ");
		sb.append(MapUtil.listAsString(fields));
		return sb.toString();
	}


}

/*
 * A serializable message represented as a map of fields, with typed accessors for the recipients,
 * sender, subject, body, summary, binary data and coordinate-based texts. Every setter returns
 * IMessage so calls can be chained, and addFields merges a whole map in one call.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.dto.bean.CoordinateBasedTexts;

import java.io.Serializable;
import java.util.Map;

public interface IMessage extends Serializable {
	/**
	 * Key strings for message fields. The typed accessors cover each of these keys, while getField
	 * and setField accept any key.
	 */
	public static final String FIELD_to = "to";

	public static final String FIELD_cc = "cc";

	public static final String FIELD_bcc = "bcc";

	public static final String FIELD_from = "from";

	public static final String FIELD_subject = "subject";

	public static final String FIELD_body = "body";

	public static final String FIELD_binaryData = "binaryData";
	
	public static final String FIELD_coordTexts = "coordTexts";

	public static final String FIELD_summary = "summary";

	public IMessage addFields(final Map<String, Object> fieldValues);

	public Object getField(String key);

	public IMessage setField(String key, Object value);

	public String getFieldAsString(String key);

	public Map<String, Object> getFields();

	/**
	 * Binary content is kept as a raw byte array, separate from the String body.
	 */
	public byte[] getBinaryData();

	public IMessage setBinaryData(byte[] binaryData);

	public String getBody();

	public IMessage setBody(String message);

	public CoordinateBasedTexts getCoordinateBasedTexts();

	public IMessage setCoordinateBasedTexts(CoordinateBasedTexts coordinateBasedTexts);

	public String getSubject();

	public IMessage setSubject(String subject);

	/**
	 * The recipient accessors are spelled "Recepients", unlike the "Recipients" spelling in
	 * IMessageTemplate, so the method names differ when copying recipients between the two types.
	 */
	public String[] getRecepientsTo();

	public IMessage setRecepientsTo(String[] recepientsTo);

	public String[] getRecepientsCc();

	public IMessage setRecepientsCc(String[] recepientsCc);

	public String[] getRecepientsBcc();

	public IMessage setRecepientsBcc(String[] recepientsBcc);

	public String getSender();

	public IMessage setSender(String sender);

	public String getSummary();

	public IMessage setSummary(String summary);

	public String dumpAsString();

}

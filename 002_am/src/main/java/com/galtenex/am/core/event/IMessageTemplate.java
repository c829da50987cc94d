/*
 * A stored base object that holds a message template: to, cc and bcc recipient lists, a sender, a
 * subject and a body, each defined as an attribute. It also names the handler class that acts on
 * the template. The definitions below give each attribute's data type, and the array and map
 * collect them for lookup.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;

import java.util.Map;

public interface IMessageTemplate extends IBaseObject, IHasHandlerClass {
	public static final String ATTR_to = "to";

	public static final String ATTR_cc = "cc";

	public static final String ATTR_bcc = "bcc";

	public static final String ATTR_from = "from";

	public static final String ATTR_subject = "subject";

	public static final String ATTR_body = "body";

	/**
	 * The to, cc and bcc attributes are MULTISTRING, which matches the String[] returned by the
	 * recipient getters. From and subject are single STRING values.
	 */
	public static final AttributeDefinition DEF_to = new AttributeDefinition(ATTR_to, AttributeTO.DataType.MULTISTRING,
			AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_cc = new AttributeDefinition(ATTR_cc, AttributeTO.DataType.MULTISTRING,
			AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_bcc = new AttributeDefinition(ATTR_bcc, AttributeTO.DataType.MULTISTRING,
			AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_from = new AttributeDefinition(ATTR_from, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_subject = new AttributeDefinition(ATTR_subject,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	/**
	 * The body is the only one of these attributes typed as CLOB rather than STRING.
	 */
	public static final AttributeDefinition DEF_body = new AttributeDefinition(ATTR_body, AttributeTO.DataType.CLOB,
			AttributeTO.EncryptionFlag.NO, false);

	/**
	 * The array lists all six definitions. It must come after them, and the map after the array,
	 * because interface fields are initialized in textual order.
	 */
	static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_to, DEF_cc, DEF_bcc, DEF_from, DEF_subject,
			DEF_body };

	static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Unlike IMessage, the recipient getters here are spelled "Recipients".
	 */
	public String[] getRecipientsTo();

	public String[] getRecipientsCc();

	public String[] getRecipientsBcc();

	public String getSender();

	public String getSubject();

	public String getBody();
}

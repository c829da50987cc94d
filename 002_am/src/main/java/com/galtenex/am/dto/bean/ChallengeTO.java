/*
 * Message lists and choices are not separate fields; they are entries in the params map under
 * fixed key names, and the BasicType map adapter serialises that map. Message labels are numbered:
 * msgCount holds how many there are, and label i and its arguments sit under msgLabel_i and
 * msgArgs_i. The typed getters convert a param through BasicType's static helpers, and the setters
 * wrap each value in a new BasicType.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Challenge object carrying a message, a code and named parameters
 * (message labels and arguments, choices and the selected choice).
 */
public class ChallengeTO implements ITransferObject, Cloneable {
	private static final long serialVersionUID = 1L;
	@XmlAttribute
	@Property
	private String message;
	@XmlAttribute
	@Property
	private String code;
	/**
	 * Starts as an empty map, and the four-argument constructor keeps that empty map when it is
	 * passed null params.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(type = BasicTypeSoapMap.class, value = BasicTypeMapXmlAdapter.class)
	@Property(type=HashMap.class, entryType=BasicType.class)
	private Map<String, BasicType> params = new HashMap<String, BasicType>();
	@XmlAttribute
	@Property
	private String challengeToken;
	@XmlAttribute
	@Property
	private int authenticationCode;
	
	public static final String ATTR_MSG_COUNT = "msgCount";
	public static final String ATTR_MSG_LABEL_ = "msgLabel_";
	public static final String ATTR_MSG_ARGS_ = "msgArgs_";
	public static final String ATTR_CHOICE_VALUES = "choiceValues";
	public static final String ATTR_CHOICE_LABELPREFIXES = "choiceLabelPrefixes";
	public static final String ATTR_CHOICE_TEXTS = "choiceTexts";
	public static final String ATTR_CHOICE_SELECTED_VALUE = "choiceSelectedValue";

	/**
	 * Builds a new object and puts a clone of each BasicType into its params, so replacing or
	 * editing values on the copy does not reach this object's map.
	 */
	public Object clone() {
		ChallengeTO c = new ChallengeTO();
		c.code = this.code;
		c.message = this.message;
		for(String key : this.params.keySet()) {
			BasicType bt = this.params.get(key);
			c.params.put(key, (BasicType)bt.clone());
		}
		return c;
	}
	
	
	public ChallengeTO() {
	}
	
	public ChallengeTO(String challengeToken) {
		this.challengeToken = challengeToken;
	}

	public ChallengeTO(String message, String code, Map<String, BasicType> params) {
		this(null, message, code, params);
	}
	
	/**
	 * A non-null params map is stored by reference, so later changes the caller makes to it show
	 * in this object.
	 */
	public ChallengeTO(String challengeToken, String message, String code, Map<String, BasicType> params) {
		this.challengeToken = challengeToken;
		this.message = message;
		this.code = code;
		if (params != null) {
			this.params = params;
		}
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getChallengeToken() {
		return challengeToken;
	}
	
	public void setChallengeToken(String token) {
		challengeToken = token;
	}
	
	public int getAuthenticationCode() {
		return authenticationCode;
	}
	
	/**
	 * Removes every param whose BasicType wraps a Password value; null entries and values of any
	 * other type stay.
	 */
	public void removeSecureAttributes() {
		params.entrySet().removeIf(e -> e.getValue()!=null && e.getValue().getValue() instanceof Password);
	}

	/**
	 * Returns a shallow copy: adding or removing keys on it does not change this object, but the
	 * BasicType values are shared.
	 */
	public Map<String, BasicType> getParams() {
		return new HashMap<String, BasicType>(this.params);
	}
	
	public String getAttribute(String key) {
		return BasicType.getStringValue(params.get(key));
	}

	public Date getDateAttribute(String key) {
		return BasicType.getDateValue(params.get(key));
	}

	/**
	 * Returns -1 when getNumberValue gives null, so an absent key and a stored -1 look the same to
	 * callers.
	 */
	public int getIntAttribute(String key) {
		Number i = BasicType.getNumberValue(params.get(key));
		if(i!=null){
			return i.intValue();
		}
		return -1;
	}

	public String[] getStringArrayAttribute(String key) {
		return BasicType.getMultiStringValue(params.get(key));
	}

	/**
	 * Only a stored Boolean TRUE gives true; a missing key or null gives false.
	 */
	public boolean getBooleanAttribute(String key) {
		return Boolean.TRUE.equals(BasicType.getBooleanValue(params.get(key)));
	}

	public void setAttribute(String key, String value) {
		params.put(key,  new BasicType(value));
	}
	
	public void setAttribute(String key, boolean value) {
		params.put(key,  new BasicType(value));
	}
	
	public void setAttribute(String key, int value) {
		params.put(key,  new BasicType(value));
	}
	
	public void setAttribute(String key, String[] values) {
		params.put(key, new BasicType(values));
	}
	
	public void setAttribute(String key, BasicType b) {
		params.put(key, b);
	}

	/**
	 * Treats the -1 that getIntAttribute returns for an absent count as 0, so the first
	 * addMsgLabel writes index 0.
	 */
	public int getMsgCount() {
		int k = getIntAttribute(ATTR_MSG_COUNT);
		return k>-1 ? k : 0;
	}

	public String getMsgLabel(int index) {
		return getAttribute(ATTR_MSG_LABEL_+index);
	}
	
	public String[] getMsgArgs(int index) {
		return getStringArrayAttribute(ATTR_MSG_ARGS_+index);
	}
	
	/**
	 * Writes at index k, the current count, and then stores k+1. For example, with two messages
	 * stored, the new label goes under msgLabel_2 and msgCount becomes 3.
	 */
	public void addMsgLabel(String label, String args[]) {
		int k = getMsgCount();
		setAttribute(ATTR_MSG_LABEL_+k, label);
		setAttribute(ATTR_MSG_ARGS_+k, args);
		setAttribute(ATTR_MSG_COUNT, ++k);
	}
	
	/**
	 * getMsgCount is read again on each pass but stays the same until the loop ends, so indices 0
	 * to count-1 are all removed before the count is reset to 0.
	 */
	public void clearMsgLabels() {
		for(int i=0; i<getMsgCount(); i++) {
			params.remove(ATTR_MSG_LABEL_+i);
			params.remove(ATTR_MSG_ARGS_+i);
		}
		setAttribute(ATTR_MSG_COUNT, 0);
	}
	
	public String[] getChoiceValues() {
		return getStringArrayAttribute(ATTR_CHOICE_VALUES);
	}
	
	public String[] getChoiceTexts() {
		return getStringArrayAttribute(ATTR_CHOICE_TEXTS);
	}
	
	public String[] getChoiceLabelPrefixes() {
		return getStringArrayAttribute(ATTR_CHOICE_LABELPREFIXES);
	}
	
	/**
	 * Stored as a plain string; nothing here checks it against getChoiceValues.
	 */
	public void setSelectedChoice(String value) {
		setAttribute(ATTR_CHOICE_SELECTED_VALUE, value);
	}

	public String getSelectedChoice() {
		return getAttribute(ATTR_CHOICE_SELECTED_VALUE);
	}

	/**
	 * @param authenticationCode the authenticationCode to set
	 */
	public void setAuthenticationCode(int authenticationCode) {
		this.authenticationCode = authenticationCode;
	}
}

/*
 * ChangeEntry records a single change to an object: an action name, a property name, one or more
 * property values, an optional value id and the event ids (eventServerId, eventId, sequence) that
 * identify it. Every value is held twice in two index-aligned lists: the live object, and a string
 * form that starts with a "{type}" tag. convertToString builds the string form whenever a value is
 * added or replaced. convertToObject turns the string form back into an object during Java
 * deserialization and when an entry is built from JSON, because only the strings are serialized or
 * written to JSON. ChangeAction is a StringEnum registry of action names, grouped by the kind of
 * object they apply to. Equality and hashing look only at the three event identifiers.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.EncodingUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <dl><dt><b>Title:</b></dt><dd>ChangeEntry implementation</dd>
 * <dt><b>Description:</b><dt><dd>ChangeEntry is access changesets into database
 * and update object in memory
 */

public class ChangeEntry implements IsSerializable, IEditable, IReadOnly {

	private static final long serialVersionUID = 1L;
	public final static String className = "com.galtenex.am.core.impl.ChangeEntry";
	public static final String UUID_RESOLVED_ID = "__ID__";
	/**
	 * Upper bound on the tab-joined value string returned by getValueForPersistence; longer
	 * strings are cut to this many characters.
	 */
	public final static int VALUE_MAX_LENGTH = 3072;
	
	/**
	 * Type tags put in front of each string value; convertToObject picks the decoding branch by
	 * testing which tag the string starts with.
	 */
	private static final String TYPE_BINARY = "{" + AttributeTO.DataType.BINARY + "}";
	private static final String TYPE_STRING = "{" + AttributeTO.DataType.STRING + "}";
	private static final String TYPE_BASEOBJECT = "{" + AttributeTO.DataType.BASEOBJECT + "}";
	private static final String TYPE_INTEGER = "{" + AttributeTO.DataType.INTEGER + "}";
	private static final String TYPE_LONG = "{" + AttributeTO.DataType.LONG + "}";
	private static final String TYPE_TIMESTAMP = "{" + AttributeTO.DataType.TIMESTAMP + "}";
	private static final String TYPE_BOOLEAN = "{" + AttributeTO.DataType.BOOLEAN + "}";
	private static final String TYPE_MULTISTRING = "{" + AttributeTO.DataType.MULTISTRING + "}";
	private static final String TYPE_JSON = "{" + AttributeTO.DataType.JSON + "}";
	/**
	 * This tag is a literal, not an AttributeTO.DataType; its payload is
	 * "enumClassName:enumValue", so the enum can be looked up again by class name.
	 */
	private static final String TYPE_STRINGENUM = "{stringenum}";

	
	/**
	 * Change-log ChangeAction
	 */
	public static class ChangeAction extends StringEnum {

		private static final long serialVersionUID = 1L;

		/**
		 * Registry key passed to StringEnum by getInstance and valueOf, so every ChangeAction
		 * value is looked up under this class name.
		 */
		public final static String className = ChangeAction.class.getName();
		
		/**
		 * Action constants for generic object changes; each field is created through getInstance,
		 * so a name that is already registered returns the existing instance.
		 */
		public final static class BaseObject {
			public final static ChangeAction setId = ChangeAction.getInstance("setId");
			public final static ChangeAction setIdInteger = ChangeAction.getInstance("setIdInteger");
			public final static ChangeAction setName = ChangeAction.getInstance("setName");
			public final static ChangeAction setDN = ChangeAction.getInstance("setDN");
			public final static ChangeAction setDescription = ChangeAction.getInstance("setDescription");
			public final static ChangeAction setParentUUID = ChangeAction.getInstance("setParentUUID");
			public final static ChangeAction setParentObjectClass = ChangeAction.getInstance("setParentObjectClass");
			public final static ChangeAction setDiscriminator1 = ChangeAction.getInstance("setDiscriminator1");
			public final static ChangeAction setDiscriminator2 = ChangeAction.getInstance("setDiscriminator2");
			public final static ChangeAction setReserved1 = ChangeAction.getInstance("setReserved1"); 
			public final static ChangeAction setAttribute = ChangeAction.getInstance("setAttribute"); 
			public final static ChangeAction removeAttribute = ChangeAction.getInstance("removeAttribute");
			public final static ChangeAction setBlobAttribute= ChangeAction.getInstance("setBlobAttribute");
			public final static ChangeAction setClobAttribute= ChangeAction.getInstance("setClobAttribute");
			public final static ChangeAction setJsonAttribute= ChangeAction.getInstance("setJsonAttribute");
			public final static ChangeAction setStatus = ChangeAction.getInstance("setStatus");
			public final static ChangeAction setHandlerClass = ChangeAction.getInstance("setHandlerClass");
		}
		
		public final static class User {
			public final static ChangeAction addGroup = ChangeAction.getInstance("addGroup");
			public final static ChangeAction removeGroup = ChangeAction.getInstance("removeGroup");
		}
		
		/**
		 * Token uses the same action names as User, so because instances are looked up by value,
		 * Token.addGroup and User.addGroup stand for the same action string.
		 */
		public final static class Token {
			public final static ChangeAction addGroup = ChangeAction.getInstance("addGroup");
			public final static ChangeAction removeGroup = ChangeAction.getInstance("removeGroup");
		}

		public final static class Group {
			public final static ChangeAction addUser = ChangeAction.getInstance("addUser");
			public final static ChangeAction removeUser = ChangeAction.getInstance("removeUser");
			public final static ChangeAction addToken = ChangeAction.getInstance("addToken");
			public final static ChangeAction removeToken = ChangeAction.getInstance("removeToken");
		}

		public final static class ESSOApplication {
			public final static ChangeAction addESSOApplicationGroup = ChangeAction.getInstance("addESSOApplicationGroup");
			public final static ChangeAction removeESSOApplicationGroup = ChangeAction.getInstance("removeESSOApplicationGroup");
		}
		
		public final static class ESSOApplicationGroup {
			public final static ChangeAction addESSOApplication = ChangeAction.getInstance("addESSOApplication");
			public final static ChangeAction removeESSOApplication = ChangeAction.getInstance("removeESSOApplication");
		}
		
		/**
		 * Field names differ from their values here, for example setUUID1 holds "setObject1UUID";
		 * a lookup by string through valueOf must use the value, not the field name.
		 */
		public final static class Relation {
			public final static ChangeAction setUUID1 = ChangeAction.getInstance("setObject1UUID");
			public final static ChangeAction setUUID2 = ChangeAction.getInstance("setObject2UUID");
			public final static ChangeAction setUUID3 = ChangeAction.getInstance("setObject3UUID");
			public final static ChangeAction setObject1Class = ChangeAction.getInstance("setObject1Class");
			public final static ChangeAction setObject2Class = ChangeAction.getInstance("setObject2Class");
			public final static ChangeAction setObject3Class = ChangeAction.getInstance("setObject3Class");
			public final static ChangeAction setRelationName = ChangeAction.getInstance("setRelationName");
			public final static ChangeAction setParameters = ChangeAction.getInstance("setParameters");
		}
		
		public final static class TokenGroup {
			public final static ChangeAction addToken = ChangeAction.getInstance("addToken");
			public final static ChangeAction removeToken = ChangeAction.getInstance("removeToken");
		}
		
		// add other entities change log actioms here
		
		static {
			// instantiates the nested classes so that their action constants get registered
			try {
				// Creating each holder class forces its static fields to run getInstance, so these
				// action values exist before valueOf is asked for them; a failure is only logged
				// at debug level and initialization goes on.
				BaseObject.class.newInstance();
				User.class.newInstance();
				Token.class.newInstance();
				Group.class.newInstance();
				ESSOApplication.class.newInstance();
				ESSOApplicationGroup.class.newInstance();
				Relation.class.newInstance();
				TokenGroup.class.newInstance();
			}
			catch (Exception e) {
				log.debug("Error initializing ChangeAction=" + e.getMessage());
			}
		}

		public ChangeAction(){}
		
		private ChangeAction(String action) {super(action);}
		
		/**
		 * Gets the enum instnce for this class type by its value.
		 * If the new instance if not existing then this method creates new instance.
		 * 
		 * @param value A string with the enum value to be used
		 * @return A valid enum instance
		 */
		private static ChangeAction getInstance(String value) {
			// Returns the entry already registered for this class name and value if there is one;
			// otherwise it constructs a new ChangeAction with that value.
			StringEnum enumEntry = StringEnum.getEnum(className, value);
			return enumEntry == null ? new ChangeAction(value) : (ChangeAction) enumEntry;
		}
		
		/**
		 * Gets the ChangeAction registered for the given enum value.
		 * 
		 * @param enumValue The enum value to look up
		 * @return The matching ChangeAction
		 */
		public static ChangeAction valueOf(String enumValue) {
			// Unlike getInstance, this does not construct anything; what it returns for an unknown
			// value depends on StringEnum.valueOf.
			return (ChangeAction) valueOf(ChangeAction.className, enumValue);
		}
		
		/**
		 * convertToString writes this name into the "{stringenum}" tag, so convertToObject can
		 * find the enum again by class name.
		 */
		@Override
		public String getClassName() { return className; }
	}

	protected ChangeAction action;
	protected String propertyName;
	/**
	 * Transient because the objects may not be serializable; readObject and the JSON constructor
	 * rebuild it from propertyStringValue, and every mutator keeps both lists the same length and
	 * in the same order.
	 */
	protected transient List<Object> propertyValue = new ArrayList();
	/**
	 * Tagged string form of each value, at the same index as the object in propertyValue; this
	 * list, not the objects, is what is serialized, persisted and written to JSON.
	 */
	protected List<String> propertyStringValue = new ArrayList();
	protected String propertyValueId;
	/**
	 * Both equals and hashCode ignore this flag; it only travels with the entry.
	 */
	private boolean deleting = false; // this flag is set by caller
	/**
	 * eventServerId, eventId and sequence together are the entry's identity in equals and
	 * hashCode; eventServerId may be null.
	 */
	private Integer eventServerId;
	private long eventId;
	private long sequence;
	/**
	 * Tagged string form of the previous value, written by addOldValue and by the JSON
	 * constructor.
	 */
	private String oldValue;
	/**
	 * Decoded previous value; only the JSON constructor sets it, so addOldValue leaves it
	 * unchanged.
	 */
	private Object oldValueObject;
	
	private static final Logger log = LogManager.getLogger(ChangeEntry.class);

	/**
	 * Constructor
	 */
	public ChangeEntry(){
	}
	
	/**
	 * Constructor
	 */
	public ChangeEntry(ChangeAction action, String propertyName){
		setAction(action);
		setPropertyName(propertyName);
	}

	/**
	 * Constructor
	 */
	public ChangeEntry(ChangeAction action, String propertyName, Object propertyValue){
		setAction(action);
		setPropertyName(propertyName);
		setPropertyValue(propertyValue);
	}

	/**
	 * Constructor
	 */
	public ChangeEntry(ChangeAction action, String propertyName, Object propertyValue, String propertyValueId){
		setAction(action);
		setPropertyName(propertyName);
		setPropertyValue(propertyValue);
		setPropertyValueId(propertyValueId);
	}

	/**
	 * Constructor
	 */
	public ChangeEntry(ChangeAction action, String propertyName, Object propertyValue1, Object propertyValue2){
		// Produces two values: propertyValue1 at index 0 and propertyValue2 at index 1, each also
		// encoded into the string list.
		setAction(action);
		setPropertyName(propertyName);
		setPropertyValue(propertyValue1);
		addPropertyValue(propertyValue2);
	}
	
	/**
	 * Constructor
	 */
	public ChangeEntry(JSONObject json) {
		// Any failure while parsing, including a missing key, is rethrown as
		// IllegalArgumentException carrying the whole JSON text.
		try {
			// getString throws when "action" is absent, so a JSON object without an action never
			// produces an entry.
			action = ChangeAction.valueOf(json.getString("action"));
			deleting = json.optBoolean("deleting", false);
			// optString returns an empty string for a missing key, so parseLong fails; eventId,
			// and likewise sequence below, are therefore required.
			eventId = Long.parseLong(json.optString("eventId"));
			// isNull is true both for a missing key and for JSON null, so either case leaves
			// eventServerId null.
			eventServerId = json.isNull("eventServerId") ? null : new Integer(json.optString("eventServerId"));
			propertyName = json.isNull("propertyName") ? null : json.optString("propertyName");
			propertyValueId = json.isNull("propertyValueId") ? null : json.optString("propertyValueId");
			JSONArray jsonPropertyStringValue = json.optJSONArray("propertyStringValue");
			if (jsonPropertyStringValue != null) {
				for (int i = 0; i < jsonPropertyStringValue.length(); i++) {
					// Null array entries are kept as null so that both lists keep the same indexes
					// as the JSON array.
					String s = jsonPropertyStringValue.isNull(i) ? null : jsonPropertyStringValue.getString(i);
					propertyStringValue.add(s); 
					// Each tagged string is decoded right away, so a bad tag payload makes the
					// whole constructor fail.
					propertyValue.add(this.convertToObject(s));
				}
			}
			sequence = Long.parseLong(json.optString("sequence"));
			oldValue = json.isNull("oldValue") ? null : json.optString("oldValue");
			// Decoded only in this constructor; oldValue itself stays the tagged string.
			oldValueObject = (oldValue != null) ? convertToObject(oldValue) : null;
		}
		catch(Exception e) {
			throw new IllegalArgumentException("Failed to parse jsonString for ChangeEntry, json=" + json + ", msg=" + e.getMessage(), e);
		}
	}	
	
	/**
	 * Returns ChangeAction
	 * 
	 * @return ChangeAction
	 * 
	 */
	public ChangeAction getAction() {
		return action;
	}
	
	/**
	 * Sets ChangeAction
	 * 
	 * @param action The new ChangeAction
	 * 
	 */
	public void setAction(ChangeAction action){
		this.action = action;
	}

	/**
	 * Returns ActionString
	 * 
	 * @return A String with the change action 
	 * 
	 */
	public String getActionAsString() {
		// Returns null when no action is set.
		return action != null ? action.getEnumValue() : null;
	}
	
	/**
	 * Sets ChangeAction from not null String
	 *  
	 * @param actionString The new ChangeAction
	 * 
	 */
	public void setActionAsString(String actionString){
		// Blank input clears the action; any other string is accepted through getInstance, even
		// one that no holder class declares.
		action = TypeUtil.stringEmpty(actionString, true) ? null : ChangeAction.getInstance(actionString);	//TODO: check for valid class ???
	}
	
	/**
	 * Returns property name
	 * 
	 * @return 
	 * 
	 */
	public String getPropertyName(){
		return propertyName;
	}

	/**
	 * Sets property name
	 * 
	 * @param propertyName Property name
	 * 
	 */
	public void setPropertyName(String propertyName){
		this.propertyName = propertyName;
	}

	/**
	 * Returns property string value
	 * 
	 * @return String property value
	 * 
	 */
	public String getPropertyStringValues(){
		// An empty value list yields null, not an empty string.
		if(propertyStringValue.size() == 0) return null;
		
		StringBuffer retBuffer = new StringBuffer();
		// Appends each string followed by a tab, then the substring drops the final tab; for
		// example, the values "A" and "B" become "A\tB". A null entry is appended as the text
		// "null".
		Iterator iterator = propertyStringValue.iterator();
		while (iterator.hasNext()) {
			Object value = (String)iterator.next();
			retBuffer.append(value).append("\t");
		}
		String value = retBuffer.substring(0, retBuffer.length() - 1);
		
		return value;
	}

	/**
	 * Sets property value
	 * 
	 * @param propertyValue object or any type
	 * 
	 */
	public ChangeEntry setPropertyValue(Object propertyValue){
		// Both lists are replaced, not cleared, so after this call the entry holds exactly one
		// value; passing null leaves one null entry, not an empty list.
		this.propertyValue = new ArrayList();
		this.propertyStringValue = new ArrayList();
		this.addPropertyValue(propertyValue);
		return this;
	}
	

	/**
	 * Add new property value
	 * 
	 * @param propertyValue object or any type
	 * 
	 */
	public ChangeEntry addPropertyValue(Object propertyValue){
		// Adds to both lists together, which keeps the index alignment that getPropertyStringValue
		// and serialization depend on.
		this.propertyValue.add(propertyValue);
		this.propertyStringValue.add(this.convertToString(propertyValue));
		return this;
	}

	/**
	 * The index must already exist; ArrayList.set throws IndexOutOfBoundsException otherwise. Both
	 * lists are updated at the same position.
	 */
	ChangeEntry editPropertyValue(int index, Object propertyValue){
		this.propertyValue.set(index, propertyValue);
		this.propertyStringValue.set(index, this.convertToString(propertyValue));
		return this;
	}
	
	/**
	 * Add old property value
	 * 
	 * @param oldValue object or any type
	 * 
	 */
	public ChangeEntry addOldValue(Object oldValue){
		// Stores only the tagged string; getOldValueObject keeps whatever the JSON constructor
		// set.
		this.oldValue = this.convertToString(oldValue);
		return this;
	}
	

	/**
	 * Returns old property value
	 * 
	 * @return old/initial property value
	 * 
	 */
	public String getOldValue(){
		return oldValue;
	}

	/**
	 * Returns old property value
	 * 
	 * @return old/initial property value
	 * 
	 */
	public Object getOldValueObject(){
		return oldValueObject;
	}
	
	/**
	 * Get property value
	 * 
	 * @param fromIdx The index to get from
	 * @return Object value
	 */
	public Object getPropertyValue(int fromIdx) {
		// An index past the end returns null instead of throwing; a negative index still throws
		// from ArrayList.get.
		return propertyValue.size() > fromIdx ? propertyValue.get(fromIdx) : null;
	}
	
	public String getPropertyStringValue(int fromIdx){
		String value = null;
		if(propertyValue.size() > fromIdx){
			// Re-encodes the live object instead of reading propertyStringValue, then drops
			// everything up to and including the first "}" and trims. For example, an enum of
			// class C with value v encodes to "{stringenum}C:v" and is returned as "C:v".
			value = propertyValue.get(fromIdx) != null ? this.convertToString(propertyValue.get(fromIdx)) : null;
			if (value != null) {
				int lastChar = value.indexOf("}");
				if (lastChar != -1){
					value = value.substring(lastChar + 1, value.length());
				}
				value = value.trim();
			}
		}
		return value;
	}

	/**
	 * Sets property value id
	 * 
	 * @param id property value id 
	 * 
	 */
	public ChangeEntry setPropertyValueId(String id){
		// A null or empty id is ignored, so the previous id stays in place.
		if(id != null && id.length() > 0) this.propertyValueId = id;
		return this;
	}
	
	/**
	 * Returns property value id
	 * 
	 * @return property value id
	 * 
	 */
	public String getPropertyValueId(){
		// The length check runs before trimming, so an id made only of spaces comes back as an
		// empty string, not null.
		if(propertyValueId != null && propertyValueId.length() > 0)
			return propertyValueId.trim();
		else return null;
	}
	
	public List<Object> getPropertyValues(){
		// Returns the internal list itself; adding to it directly does not update
		// propertyStringValue.
		return propertyValue != null ? propertyValue : new ArrayList();
	}

	/**
	 * Sets name
	 * 
	 * @param name
	 * 
	 */
	public void setName(String name){
		this.setPropertyName(name);
	}

	/**
	 * Returns name
	 * 
	 * @return name 
	 * 
	 */
	public String getName(){
		return this.getPropertyName();
	}

	/**
	 * Sets the value read from persistence
	 * 
	 * @param value property value
	 * 
	 */
	void setValueForPersistence(Object value){
		// Replaces all values with this single value, the same as setPropertyValue.
		this.setPropertyValue(value);
	}

	/**
	 * Gets the persistence value for the given object
	 * 
	 * This method truncates the value to VALUE_MAX_LENGTH characters
	 * if its length is greater than VALUE_MAX_LENGTH
	 * 
	 * @return The value as String
	 */
	String getValueForPersistence(){
		// Uses the tab-joined tagged strings; for example, a 4000-character join is stored as its
		// first 3072 characters.
		String value = this.getPropertyStringValues();
		if (value == null) return null;
		return value.length() <= VALUE_MAX_LENGTH ? value : value.substring(0, VALUE_MAX_LENGTH);
	}
	
	/**
	 * Sets sequence
	 * 
	 * @param seq
	 * 
	 */
	public void setSequence(long seq){
		this.sequence = seq;
	}
	
	
	/**
	 * Returns sequence
	 * 
	 * @return sequence
	 * 
	 */
	public long getSequence(){
		return this.sequence;
	}
	
	
	/**
	 * Sets event id
	 * 
	 * @param eventId
	 * 
	 */
	public void setEventId(long eventId){
		this.eventId = eventId;
	}
	
	
	/**
	 * Returns event id
	 * 
	 * @return eventId
	 * 
	 */
	public long getEventId(){
		return this.eventId;
	}

	/**
	 * Sets event server id
	 * 
	 * @param eventServerId
	 * 
	 */
	public void setEventServerId(Integer eventServerId){
		this.eventServerId = eventServerId;
	}

	/**
	 * Returns event server id
	 * 
	 * @return eventServerId
	 * 
	 */
	public Integer getEventServerId(){
		return this.eventServerId;
	}
	
	//
	// ISaveable interface implementation
	//
	
	/**
	 * Gets the version
	 * 
	 * @return always 0
	 */
	public long getVersion() {
		return 0;
	}
	
	/**
	 * Returns the deleting status
	 * 
	 * @return true or false
	 */
	public boolean isDeleting() {
		return this.deleting;
	}

	/**
	 * Sets the deleting status
	 * 
	 * @param deleting true or false
	 */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}
	
	
	/**
	 * Returns <code>true</code> if object is new
	 * 
	 * @return true of false
	 */
	public boolean isNew() {
		return false;
	}

	/**
	 * Returns whether the object is the editable (<b>not</b> read-only) one
	 * 
	 * @return always <code>false</code>
	 */
	public boolean isEditable() {
		// Reports false even though the class implements IEditable.
		return false;
	}

	/**
	 * Fills the given target, or a new entry, with this entry's action, name, flags, ids and
	 * copies of both value lists; the value objects themselves are shared. oldValue and
	 * oldValueObject are not assigned, so they keep whatever the target already had.
	 */
	protected Object duplicate(Object target) {
		ChangeEntry entry = (target != null) ? (ChangeEntry) target : new ChangeEntry();
		entry.action = this.action;
		entry.propertyName = this.propertyName;
		// list
		entry.propertyValue = new ArrayList();
		entry.propertyValue.addAll(this.propertyValue);
		// list
		entry.propertyStringValue = new ArrayList();
		entry.propertyStringValue.addAll(this.propertyStringValue);
		entry.deleting = this.deleting;
		entry.eventServerId = this.eventServerId;
		entry.eventId = this.eventId;
		entry.sequence = this.sequence;
		entry.propertyValueId = this.propertyValueId;

		return entry;
	}
	
	/**
	 * hashCode method overridden to consider only selected fields from class
	 * for example <code>eventId</code>, <code>eventServerId</code> fields are used 
	 */
	@Override
	public int hashCode() {
		// Standard 31-multiplier combination of eventId, eventServerId and sequence; a null
		// eventServerId contributes 0.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result +
			((new Long(eventId) == null) ? 0 : new Long(eventId).hashCode());
		result = PRIME * result +
			((eventServerId == null) ? 0 : eventServerId.hashCode());
		result = PRIME * result +
			((new Long(sequence) == null) ? 0 : new Long(sequence).hashCode());
		return result;
	}

	/**
	 * <code>equals</code> method overridden & uses concept of shallowness.
	 * Here only selected fields are compared not just the cloneness of 2
	 * objects
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares only eventId, eventServerId and sequence; comparing hash codes first rejects
		// most unequal entries before the field-by-field checks.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		ChangeEntry other = (ChangeEntry) obj;
		if (this.hashCode() != obj.hashCode())
			return false;
		
		if (new Long(eventId) == null) {
			if (new Long(other.getEventId()) != null)
				return false;
		} else if (!new Long(eventId).equals(new Long(other.getEventId())))
			return false;
		
		if (eventServerId == null) {
			if (other.getEventServerId() != null)
				return false;
		} else if (!eventServerId.equals(other.getEventServerId()))
			return false;
		if (new Long(sequence) == null) {
			if (new Long(other.getSequence()) != null)
				return false;
		} else if (!new Long(sequence).equals(new Long(other.getSequence())))
			return false;
		
		return true;
	}
	

	//
	// internals
	//
	
	private static String convertToString(Object propertyValue) {
		// The checks run in a fixed order, so byte[], Boolean, Integer, Long, Date, String[],
		// StringEnum, JSONObject and IHasUUID each get their own tag; any other non-null object is
		// stored through toString with the string tag, and null stays null.
		String stringValue = null;
		if(propertyValue instanceof byte[]){
			// we need to convert (base 64 encode) binary data
			stringValue = TYPE_BINARY + EncodingUtil.toString(Base64.encode((byte[])propertyValue)).intern();
		}
		else if(propertyValue instanceof Boolean){
			// For example, Boolean.TRUE becomes TYPE_BOOLEAN followed by "true".
			stringValue = TYPE_BOOLEAN + ((Boolean)propertyValue).toString();
		}
		else if(propertyValue instanceof Integer){
			stringValue = TYPE_INTEGER + ((Integer)propertyValue).toString();
		}
		else if(propertyValue instanceof Long){
			stringValue = TYPE_LONG + ((Long)propertyValue).toString();
		}
		else if(propertyValue instanceof Date){
			// Dates are written as a GMT string by TypeUtil, and gmtStringToDate reads them back.
			stringValue = TYPE_TIMESTAMP + TypeUtil.dateToGMTString((Date)propertyValue);
		}
		else if(propertyValue instanceof String[]){ // multi-value string
			JSONArray json = new JSONArray();                                              
			for (String value : (String[])propertyValue) {                                                  
				json.put(value);                                                           
			}       
			// For example, {"a", null} becomes the multistring tag followed by ["a",null]; the
			// null element is kept.
			stringValue = TYPE_MULTISTRING + json.toString();
		}
		else if(propertyValue instanceof StringEnum) { // stringenum
			stringValue = TYPE_STRINGENUM + ((StringEnum) propertyValue).getClassName() + ":" + propertyValue.toString();
		}
		else if(propertyValue instanceof JSONObject) { // JSON object
			stringValue = TYPE_JSON + propertyValue.toString();
		}
		else if(propertyValue instanceof IHasUUID) { // base object
			IHasUUID object = (IHasUUID)propertyValue;
			// Only the object class and UUID are stored, so decoding gives back the
			// "objectClass:UUID" string, not the object.
			stringValue = TYPE_BASEOBJECT + object.getObjectClass() + ":" + object.getUUID(); 
		}
		// last one is string type
		else if(propertyValue != null) {
			stringValue = TYPE_STRING + propertyValue.toString();
		}
		return stringValue;
	}

	/**
	 * Decoding is chosen by which tag the string starts with. A string that carries none of the
	 * tags decodes to null, and any parse error is rethrown as
	 * SystemException.JavaRuntimeException with the input text.
	 */
	private static Object convertToObject(String propertyStringValue) {
		Object propertyValue = null;
		
		try {
			
			if (propertyStringValue == null) {
				; // value remains null
			}
			else if(propertyStringValue.indexOf(TYPE_BINARY) == 0){
				// The text after the tag is turned into bytes and Base64-decoded, which reverses
				// the encoding done in convertToString.
				propertyValue = Base64.decode(EncodingUtil.toBytes(propertyStringValue.substring(TYPE_BINARY.length()))); 					
			}
			else if(propertyStringValue.indexOf(TYPE_BOOLEAN) == 0){
				propertyValue = Boolean.valueOf(propertyStringValue.substring(TYPE_BOOLEAN.length()));
			}
			else if (propertyStringValue.indexOf(TYPE_INTEGER) == 0) {
				propertyValue = Integer.valueOf(propertyStringValue.substring(TYPE_INTEGER.length()));
			}
			else if (propertyStringValue.indexOf(TYPE_LONG) == 0) {
				propertyValue = Long.valueOf(propertyStringValue.substring(TYPE_LONG.length()));
			}
			else if (propertyStringValue.indexOf(TYPE_TIMESTAMP) == 0) {
				propertyValue = TypeUtil.gmtStringToDate(propertyStringValue.substring(TYPE_TIMESTAMP.length()));
			}
			else if (propertyStringValue.indexOf(TYPE_MULTISTRING) == 0) { // multi-value string array
				JSONArray json = new JSONArray(propertyStringValue.substring(TYPE_MULTISTRING.length()));                                              
				String[] stringArray = new String[json.length()];                                           
				for (int i = 0; i < json.length(); i++) {                                                  
					stringArray[i]=json.isNull(i)?null:json.getString(i);                                                           
				}
				propertyValue = stringArray;
			}
			else if (propertyStringValue.indexOf(TYPE_STRINGENUM) == 0) { // stringenum
				// The limit of 2 splits only at the first ':', so the enum value may itself
				// contain ':'. Text with no ':' gives a single element, so reading s[1] throws and
				// the error is wrapped.
				String[] s = propertyStringValue.substring(TYPE_STRINGENUM.length()).split(":",2);
				propertyValue = StringEnum.valueOf(s[0], s[1]);
			}
			else if (propertyStringValue.indexOf(TYPE_JSON) == 0) { // JSON object
				propertyValue = new JSONObject(propertyStringValue.substring(TYPE_JSON.length()));
			}
			else if (propertyStringValue.indexOf(TYPE_BASEOBJECT) == 0) { // base object
				propertyValue = propertyStringValue.substring(TYPE_BASEOBJECT.length()); // keeps the "objectClass:UUID" string, not the object
			}
			// last one is string value
			else if (propertyStringValue.indexOf(TYPE_STRING) == 0) {
				propertyValue = propertyStringValue.substring(TYPE_STRING.length());
			}
		}
		catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to parse propertyStringValue to object, propertyStringValue=" + propertyStringValue + ", msg=" + e.getMessage(), e);
		}

		return propertyValue;
	}
	
	//
	// Serialization
	//
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// defaultReadObject restores propertyStringValue but not the transient propertyValue,
		// which must then be rebuilt by decoding each string in order.
		in.defaultReadObject();
		propertyValue = new ArrayList();
		if (propertyStringValue != null) {
			for (String s : propertyStringValue) {
				propertyValue.add(convertToObject(s));
			}
		}
	}
	
	/**
	 * Writes the tagged strings, not the objects; the JSON constructor reads the same keys back.
	 * oldValueObject is not written because it is decoded again from oldValue. action must be set,
	 * or this call throws NullPointerException.
	 */
	public JSONObject toJsonObject() {
		JSONArray jsonPropertyStringValue = new JSONArray();
		for (String value : propertyStringValue) {
			jsonPropertyStringValue.put(value);
		}
		JSONObject json = new JSONObject();
		JSONUtil.put(json, "action", action.getEnumValue());
		JSONUtil.put(json, "deleting", deleting);
		JSONUtil.put(json, "eventId", eventId);
		JSONUtil.put(json, "eventServerId", eventServerId);
		JSONUtil.put(json, "propertyName", propertyName);
		JSONUtil.put(json, "propertyStringValue", jsonPropertyStringValue);
		JSONUtil.put(json, "propertyValueId", propertyValueId);
		JSONUtil.put(json, "sequence", sequence);
		JSONUtil.put(json, "oldValue", oldValue);
		return json;
	}

}

/*
 * Turns a recorded change into a list of ModifiedFieldTO rows, each holding a field label, an old
 * value and a new value, and renders that list as display text. The change comes either as a JSON
 * string holding a "modifiedFields" array or as a list of ChangeEntry objects. Both constructors
 * fill the list at once. Each entry passes through marshalChangeEntry, which resolves a label and
 * converts values to text through convertChangeEntryPropertyValueObjToStr. It drops token,
 * JSON-typed and parent-link entries; the parent links are collected in segmentMap and folded into
 * one extra row after the loop. The two getters then join the rows, one per line unless CSV output
 * was requested.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifiedFieldUtil {
	/**
	 * Keys of segmentMap; ParentUUID and ParentObjectClass are also property names that
	 * marshalChangeEntry routes there instead of into a row of their own.
	 */
	private static final String PARENT_UUID = "ParentUUID";
	private static final String OLD_PARENT_UUID = "oldParentUUID";
	private static final String PARENT_OBJECT_CLASS = "ParentObjectClass";

	/**
	 * Shared by all instances; convertChangeEntryPropertyValueObjToStr locks on it while
	 * formatting because SimpleDateFormat keeps mutable state between calls.
	 */
	private static SimpleDateFormat calendarDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private String rawValue;
	private String clsName;
	private String locale;
	/**
	 * When true the getters insert no separator between rows, so all fields run together on one
	 * line.
	 */
	private boolean isCSV;
	private List<ChangeEntry> changeEntries;
	/**
	 * Stays null when the JSON constructor gets a null or empty string or an empty array, and the
	 * getters then return null.
	 */
	private List<ModifiedFieldTO> modifiedFields = null;
	/**
	 * Collects the parent-link values of one conversion pass; each pass starts with a fresh map.
	 */
	private Map<String,String> segmentMap;

	public ModifiedFieldUtil(String rawValue, String clsName, String locale, boolean isCSV) throws JSONException, BaseRuntimeException, BaseException {
		this.rawValue = rawValue;
		this.clsName = clsName;
		this.locale = locale;
		this.isCSV = isCSV;
		// Parsing runs inside the constructor, so malformed JSON surfaces here as a JSONException.
		JSONToFields();
	}
	
	public ModifiedFieldUtil(List<ChangeEntry> changeEntries, String clsName, String locale, boolean isCSV) throws JSONException, BaseRuntimeException, BaseException {
		this.changeEntries = changeEntries;
		this.clsName = clsName;
		this.locale = locale;
		this.isCSV = isCSV;
		changeEntriesToField();
	}

	public List<ModifiedFieldTO> getModifiedFields() {
		return modifiedFields;
	}

	/**
	 * Return a string like:
	 * <tt>Name (Old)(New)
	 * </tt>*/
	public String getModifiedFields_WithOldValue() {
		if (modifiedFields != null) {
			StringBuilder sb = new StringBuilder();
			for (ModifiedFieldTO mf : modifiedFields) {
				if (sb.length() > 0 && !isCSV) {
					sb.append(AuditUtil.LINE_SEPARATOR);
				}
				sb.append(mf.getFieldName());
				
				// A missing old value is shown as "-"; otherwise formatValue renders it, which
				// returns a String unchanged.
				if(mf.getOldValue() == null) {
					sb.append(" (-)");
				}else {				
					sb.append(" (").append(formatValue(mf.getOldValue())).append(")");// Old Value
				}
				// The new value is appended as stored, without going through formatValue.
				sb.append("(").append(mf.getNewValue()).append(")");//New Value
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Return a string like:
	 * <tt>Name (New)
	 * </tt>*/
	public String getModifiedFields_WithoutOldValue() {
		
		if (modifiedFields != null) {
			StringBuilder sb = new StringBuilder();
			for (ModifiedFieldTO mf : modifiedFields) {
				if (sb.length() > 0 && !isCSV) {
					sb.append(AuditUtil.LINE_SEPARATOR);
				}
				sb.append(mf.getFieldName());// Field Name
				sb.append(" (").append(mf.getNewValue()).append(")");//New Value				
			}
			return sb.toString();
		}
		return null;
	}

	private void JSONToFields() throws JSONException, BaseRuntimeException, BaseException {
		segmentMap = new HashMap<String, String>();
		if (rawValue != null && rawValue.length() > 0) {
			JSONObject jObj = new JSONObject(rawValue);
			// Each element of this array is turned into a ChangeEntry by toModifiedField and then
			// marshalled like an entry passed to the other constructor.
			JSONArray jArry = (JSONArray) jObj.get("modifiedFields");
			if (jArry != null && jArry.length() > 0) {
				ChangeEntry c = null;
				modifiedFields = new ArrayList<ModifiedFieldTO>();
				for (int i = 0; i < jArry.length(); i++) {
					
					ModifiedFieldTO modifiedField = toModifiedField((JSONObject) jArry.get(i));
					if (modifiedField != null) {
						modifiedFields.add(modifiedField);
					}
				}
				
				// Runs only if some entry was a parent link; the collected values become one
				// trailing row whose old value is the recorded old parent UUID, or null.
				if (segmentMap.size() > 0) {
					String parentObjectCls = segmentMap.get(PARENT_OBJECT_CLASS);
					String parentObjectID = segmentMap.get(PARENT_UUID);
					String oldParentObjectID =  ((segmentMap.get(OLD_PARENT_UUID) != null) ? segmentMap.get(OLD_PARENT_UUID) : null);	
					String fieldName = EnumConstant.ObjectClass.Segment.name();
					// If only ParentUUID was recorded, parentObjectCls is null and the field keeps
					// the name "Segment"; a null parent class only becomes "Segment" when the
					// ParentObjectClass entry itself was present.
					if(clsName.equals(EnumConstant.ObjectClass.Segment.name()) && EnumConstant.ObjectClass.Segment.name().equals(parentObjectCls)) {
						fieldName = "ParentSegment";
					}
					ModifiedFieldTO modifiedField = new ModifiedFieldTO(fieldName, ((oldParentObjectID != null) ? oldParentObjectID : null), parentObjectID);
					modifiedFields.add(modifiedField);
				}
			}					
			jObj = null;
			jArry = null;
		}
	}

	private void changeEntriesToField() throws BaseRuntimeException, BaseException {
		segmentMap = new HashMap<String, String>();
		ChangeEntry c = null;
		modifiedFields = new ArrayList<ModifiedFieldTO>();
		for(ChangeEntry c1 : changeEntries) {
			c = c1;
			ModifiedFieldTO modifiedField = marshalChangeEntry(c);
			if (modifiedField != null) {
				modifiedFields.add(modifiedField);
			}
		}
		// Same folding as in JSONToFields, except that a null clsName is tolerated here and keeps
		// the name Segment.
		if (segmentMap.size() > 0) {
			String parentObjectCls = segmentMap.get(PARENT_OBJECT_CLASS);
			String parentObjectID = segmentMap.get(PARENT_UUID);
			String oldParentObjectID =  ((segmentMap.get(OLD_PARENT_UUID) != null) ? segmentMap.get(OLD_PARENT_UUID) : null);	
			String fieldName = EnumConstant.ObjectClass.Segment.name();
			if(clsName != null && (clsName.equals(EnumConstant.ObjectClass.Segment.name()) && EnumConstant.ObjectClass.Segment.name().equals(parentObjectCls))) {
				fieldName = "ParentSegment";
			}
			ModifiedFieldTO modifiedField = new ModifiedFieldTO(fieldName, ((oldParentObjectID != null) ? oldParentObjectID : null), parentObjectID);
			modifiedFields.add(modifiedField);
		}
		c = null;
	}
	
	/**
	 * Returns null for token add/remove actions, for JSON-typed values, for parent links (which
	 * are recorded in segmentMap instead) and for entries whose name resolves to null.
	 */
	private ModifiedFieldTO marshalChangeEntry(ChangeEntry c) throws BaseRuntimeException, BaseException{
		ModifiedFieldTO modifiedField = null;
		String value = null;
		if(c.getActionAsString() != null) {
			// Multivalued properties to double check
			if(c.getActionAsString().indexOf("addToken") != -1 || c.getActionAsString().indexOf("removeToken") != -1) {
				return null;
			}
		}
		String dataType = null;

		// A non-empty property value id is used as is; dataType then stays null, so the old value
		// is later converted as untyped text.
		if(c.getPropertyValueId() != null && c.getPropertyValueId().length() > 0) {
			value = c.getPropertyValueId();
		}else {
			// Slot 3 of the property values carries the data type, as a name or as the enum
			// constant, and slot 0 carries the new value.
			Object obj = c.getPropertyValue(3);
			dataType = null;
			if(obj instanceof String) {
				dataType = (String)obj;
			}
			if(obj instanceof AttributeTO.DataType) {
				dataType = ((AttributeTO.DataType)obj).toString();
			}
			if(dataType != null && (dataType.equals(AttributeTO.DataType.JSON.toString()))){
				return null;
			}
			value = c.getPropertyValue(0)!=null?convertChangeEntryPropertyValueObjToStr(c.getPropertyValue(0), dataType, c.getPropertyName(), locale):null;
		}
		
		String name = "";
		
		
		// Check for remove, if removed then the new value is shown as '-'
			if(c.getActionAsString() != null) {
				if(c.getActionAsString().indexOf("removeAttribute") != -1) {
					// A removal returns before the label lookup, so the row keeps the raw property
					// name; its old value comes from the old value object, falling back to the
					// plain old value.
					modifiedField = new ModifiedFieldTO(c.getPropertyName(), parseOldValue((c.getOldValueObject() != null) ? c.getOldValueObject() : (c.getOldValue() != null) ? c.getOldValue() : null, ((c.getPropertyValue(3) != null) ? c.getPropertyValue(3).toString() : null), name), "-");
					return modifiedField;
				}
			}
			
		// Without a property name the label comes from the action text after the first "set", so
		// "setStatus" becomes "Status".
		if(c.getPropertyName() == null) {
			name = c.getActionAsString();
			if(name != null && name.indexOf("set") != -1) {
				name = name.substring((name.indexOf("set") + 3), name.length());
			}
			// For Group objects a new value of "User" is shown as "User Group".
			if(clsName.equals("Group")) {
				if(value != null && value.equals("User")) {
					value = "User Group";
				}
			}
		}else{
			// The name is replaced by a localized label only when the UI definition maps it to a
			// key containing "Lbl_"; without a map the name itself is checked for that marker.
			Map<String,String> fieldNameLblMap = UIDefinitionManagerV2.getInstance().getFieldLabelsByObjectClass(clsName);
			name = c.getPropertyName();			
			String lblName = (fieldNameLblMap != null) ? fieldNameLblMap.get(name) : name;			
			if (lblName != null && lblName.indexOf("Lbl_") != -1) {
				name = ServerLabelManager.getProperty(locale, lblName);
			}
			fieldNameLblMap = null;
		}
		
		String mFieldName = null;
		String mOldValue = null;
		String mNewValue = null;
		
		//ParentObjectClass, ParentUUID, oldParentUUID need to process & should not show in modified fields
		if(name == null || !(name.equals(PARENT_OBJECT_CLASS) || name.equals(PARENT_UUID))) {
			mFieldName = name;
		}
		
		//Parent Segment
		if(name != null && (name.equals(PARENT_UUID) || name.equals(PARENT_OBJECT_CLASS))) {			
			StringBuilder valueStrBuff = new StringBuilder();
			// The stored value is the value itself, or "-" for a missing ParentUUID and "Segment"
			// for a missing ParentObjectClass.
			String id = (value != null) ? value : null;
			if (id != null) {
				if (valueStrBuff.length() > 0) {
					valueStrBuff.append(", ");
				}
				valueStrBuff.append(id);
			}
			else {
				if (valueStrBuff.length() > 0) {
					valueStrBuff.append(", ");
				}
				if(name.equals(PARENT_UUID) && value == null) {
					valueStrBuff.append("-");
				}else if(name.equals(PARENT_OBJECT_CLASS) && value == null) {
					valueStrBuff.append(EnumConstant.ObjectClass.Segment.name());
				}else {
					valueStrBuff.append(value);
				}				
			}
			
			if(name.equals(PARENT_UUID) || name.equals(PARENT_OBJECT_CLASS)) {
				segmentMap.put(name, valueStrBuff.toString());
				valueStrBuff.delete(0, valueStrBuff.length());
			}
			
			// The old parent is recorded only when the entry has a plain old value, but the text
			// is converted from the old value object.
			if(name.equals(PARENT_UUID) && (c.getOldValue() != null)) {
				segmentMap.put(OLD_PARENT_UUID, parseOldValue(c.getOldValueObject(), ((String)c.getPropertyValue(3)), name));
			}

			return modifiedField;
		}
		
		// An empty or missing new value shows as "-"; the old value tries the typed object first
		// and falls back to the plain old value.
		mNewValue = ((value != null && value.length() > 0) ? value : "-");		
		mOldValue = parseOldValue(c.getOldValueObject(), dataType, name);
		if(mOldValue == null) {
			mOldValue = parseOldValue((c.getOldValue() != null) ? c.getOldValue() : null, dataType, name);
		}
		
		if(mFieldName != null) {
			modifiedField = new ModifiedFieldTO(mFieldName, mOldValue, mNewValue);
		}
		
		return modifiedField;
	}
	
	private ModifiedFieldTO toModifiedField(JSONObject json) throws BaseRuntimeException, BaseException {
		ChangeEntry c = new ChangeEntry(json);		
		return marshalChangeEntry(c);
	}
	
	/**
	 * Returns null for a null input, which lets callers try a second source.
	 */
	private String parseOldValue(Object oldValueObject, String dataType, String propertyName) {
		if (oldValueObject != null) {
			return convertChangeEntryPropertyValueObjToStr(oldValueObject, dataType, propertyName, locale);
		}
		return null;
	}
	
	/**
	 * Maps a recorded value to display text by its runtime type; types not listed below give null.
	 */
	private String convertChangeEntryPropertyValueObjToStr(Object obj, String dataType, String propertyName, String locale) {
		String value = null;
		if (obj != null) {
			if (obj instanceof Integer) {
				value = obj.toString();
			} else if (obj instanceof Date) {
				Date date = (Date) obj;
				synchronized (calendarDateFormat) {
					value = calendarDateFormat.format(date);
				}
			} else if (obj instanceof String[]) {				
				// Each UUID is replaced by its object id when AuditUtil finds one and is otherwise
				// kept; the results are joined with ',' and '"' by TypeUtil.stringJoin.
				String[] strArry = (String[]) obj;
				List<String> processedStrArry = new ArrayList<String>();
				String id = null;
				for(String uuid : strArry) {
					 id = null;
					id = AuditUtil.getBaseObjectIdByUUId(uuid);
					if(id != null) {
						processedStrArry.add(id);
					}else {
						processedStrArry.add(uuid);
					}
				}
				
				// The list is empty only for an empty input array, so the fallback joins that same
				// empty array.
				if(processedStrArry.size() > 0) {
					value = TypeUtil.stringJoin(processedStrArry.toArray(), ',', '"');
				}else {
					value = TypeUtil.stringJoin((String[]) obj, ',', '"');	
				}				
				
			} else if(obj instanceof Long) {
				value = obj.toString();
			} else if (obj instanceof StringEnum) {
				value = ((StringEnum) obj).toString();
			} else if (obj instanceof IHasUUID) {
				// The UUID follows the first ':' of the string form; show the object's ID
				String[] s=((IHasUUID)obj).toString().split(":",2);
				value = AuditUtil.getBaseObjectIdByUUId(s.length > 1 ? s[1] : s[0]);
			}else if(obj instanceof String) {
				// For BASEOBJECT values the text after the first ':' is looked up as a UUID, or
				// the whole string when there is no ':'; for example "X:abc" looks up "abc".
				if(dataType != null && dataType.equals(AttributeTO.DataType.BASEOBJECT.toString())) {
					String[] s=((String)obj).toString().split(":",2);
					if(s.length > 1) {
						return value = (s[1] != null) ? AuditUtil.getBaseObjectIdByUUId(s[1]) : obj.toString();
					}else{
						return value = (s[0] != null) ? AuditUtil.getBaseObjectIdByUUId(s[0]) : obj.toString();
					}					
				}else if(dataType == null || (dataType != null && dataType.equals(AttributeTO.DataType.STRING.toString()))) {
					if (propertyName != null && propertyName.equals("PinMailerWorkFlowType".toString())) {
						return ServerLabelManager.getProperty(locale,"Lbl_PinMailer_WorkflowType_" + ((String)obj).toString());
					}else {
						value =  obj.toString();
						int index = ((String)obj).toString().indexOf("{STRING}");
						if(index > -1) {
							value = ((String)obj).toString().substring((index + "{STRING}".length()), ((String)obj).toString().length());							
						}		
						return value = (value != null) ? AuditUtil.getBaseObjectIdByUUId(value) : value;
					}
				}else {
					value = obj.toString();
				}
			}else if(obj instanceof JSONObject) {
				value = null;
			}else if (obj instanceof Boolean) {
				value = ((Boolean) obj).toString();
			}else if (obj instanceof byte[]) {
				value = obj.toString();
			}else if (obj instanceof EnumConstant.ObjectStatus) {
				EnumConstant.ObjectStatus obStatus = (EnumConstant.ObjectStatus)obj;				
				value = obStatus.name(); 
			}
		}
		return value;
	}
	
	/**
	 * Display form for old values: null and empty collections become "-", statuses give their enum
	 * name, dates go through TypeUtil, and sets and lists are comma-joined. Any other type, such
	 * as an Integer, also gives "-".
	 */
	public static String formatValue(Object object) {
		if(object == null) {
			return "-";
		}else if (object instanceof EnumConstant.ObjectStatus) {
			EnumConstant.ObjectStatus obj = (EnumConstant.ObjectStatus) object;
			return obj.name();
		} else if (object instanceof Date) {
			return TypeUtil.dateToGWTDisplayString((Date)object);
		} else if (object instanceof Set<?>) {
			String value = ReportUtil.convertListToCommaStr(new ArrayList((Set<?>) object), ",");
			if (value != null && value.length() > 0) {
				return value;
			} else {
				return "-";
			}
			
		} else if (object instanceof Boolean) {
			return ((Boolean) object).toString();
		} else if (object instanceof String) {
			return  ((String) object);
		} else if (object instanceof List<?>) {
			
			String value = ReportUtil.convertListToCommaStr((List) object, ",");
			if (value != null && value.length() > 0) {
				return value;
			} else {
				return "-";
			}			
		}
		return "-";
	}
}

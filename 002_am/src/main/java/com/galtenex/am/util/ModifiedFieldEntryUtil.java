/*
 * Turns a JSON record of modified fields into readable text, one entry per changed field in the
 * form "scope | field | old | new". The parsed ModifiedFieldsEntry supplies plain change fields
 * first, under the scope "Object Fields". Its special-handling groups follow, with each group and
 * entity id written as "group[entityId]". Both passes append to one shared builder, and isCSV
 * picks "; " or AuditUtil.LINE_SEPARATOR between entries.
 */
package com.galtenex.am.util;

import com.galtenex.am.infra.ModifiedField;
import com.galtenex.am.infra.ModifiedFieldsEntry;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifiedFieldEntryUtil {

	private Logger l = Logger.getLogger(ModifiedFieldEntryUtil.class);
	private String modifiedFieldsEntry;
	private boolean isCSV;
	
	public ModifiedFieldEntryUtil(String modifiedFieldsEntry, boolean isCSV){
		this.modifiedFieldsEntry = modifiedFieldsEntry;
		this.isCSV = isCSV;
	}
	
	public String getModifiedFieldsEntryInFormattedString() {
		
		StringBuilder modifiedFieldsStringBuilder = new StringBuilder();
		
		try {
			// A null entry yields an empty string. A JSONException is logged, and whatever text
			// was built before it is returned.
			if (modifiedFieldsEntry != null) {
				JSONObject jObj = new JSONObject(modifiedFieldsEntry);
				ModifiedFieldsEntry m = new ModifiedFieldsEntry(jObj);
				
				modifiedFieldsStringBuilder = modifiedFiledsToString(modifiedFieldsStringBuilder,"Object Fields",m.getchangeEntryFields());
				modifiedFieldsStringBuilder = specialHandlingFieldsToString(modifiedFieldsStringBuilder,m.getSpecialHandlingFields());
			}
			
		} catch (JSONException e) {
			l.warn("Failed to parse modifiedFiledsEntry:",e);
		}
		
		return modifiedFieldsStringBuilder.toString();
	}
	
	
	private StringBuilder modifiedFiledsToString(StringBuilder sb, String fieldsScope, List<ModifiedField> changeEntryFields) {
		
		if (sb == null) {
			sb = new StringBuilder();
		}
		
		if (changeEntryFields != null) {
			for (ModifiedField m : changeEntryFields) {
				
				// A separator goes only between entries, never before the first, since an empty
				// builder means nothing is written yet.
				if (sb.length() > 0) {
					if (isCSV) {
						sb.append("; ");
					} else if (!isCSV) {
						sb.append(AuditUtil.LINE_SEPARATOR);
					}
				}
				sb.append(fieldsScope).append(" | ").append(m.getFieldName()).append(" | ")
					.append(m.getOldValue()).append(" | ").append(m.getNewValue());
			}
		}

		return sb;
	}

	private StringBuilder specialHandlingFieldsToString(StringBuilder sb, Map<String, Map<String,List<ModifiedField>>> specialHandlingFields) {
		
		if (sb == null) {
			sb = new StringBuilder();
		}
		
		if (specialHandlingFields != null) {
			for (String s : specialHandlingFields.keySet()) {
				Map<String,List<ModifiedField>> modifiedFields = specialHandlingFields.get(s);
				for(String entityKeyId : modifiedFields.keySet()) {
					List<ModifiedField> fields = modifiedFields.get(entityKeyId);
					// sb is non-null here, so the method appends to it in place and its return
					// value can be ignored.
					modifiedFiledsToString(sb,s+"["+entityKeyId+"]",fields);
				}
			}
		}

		return sb;
	}

}

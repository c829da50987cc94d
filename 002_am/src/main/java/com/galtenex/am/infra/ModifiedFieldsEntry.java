/*
 * Holds one change record: an index, a flat list of field changes, and a nested map from entity
 * kind to entity id to field changes. It converts the record to and from JSON and to a transfer
 * object. The JSON constructor walks every key: array values become flat field changes, and object
 * values become special-handling entries whose short key is expanded through the static prefix
 * map. toJsonObject reverses this, shrinking full names back to short keys through
 * formatEntityValue. Both collections start null and are created by the add methods on first use,
 * so callers of the getters must handle null.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.ModifiedFieldTO;
import com.galtenex.am.dto.bean.ModifiedFieldsEntryTO;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.ModifiedFieldUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifiedFieldsEntry implements ITransferObject, IHasTO, IsSerializable{
	private static final long serialVersionUID = 1L;
	
	private long index;
	private List<ModifiedField> changeEntryFields;
	/**
	 * The outer key is the entity kind (a full display name when parsed from JSON), the middle key
	 * is the entity id, and the value is that entity's field changes.
	 */
	private Map<String,Map<String,List<ModifiedField>>> specialHandlingFields; //sample: <"Application Privilege","ApplicationPrivilegeId"><"1234"><"modifiedField1">   
	
	public static final String JSON_ESSOEntitlement = "ee";
	public static final String JSON_AppPriv = "ap";
	public static final String JSON_AuthnAcc = "aa";
	public static final String JSON_LoginAcc = "la";
	public static final String JSON_AdminRole = "ar";
	public static final String JSON_Index = "idx";
	/**
	 * An add, modify or delete prefix joined to one of the five entity codes above forms a JSON
	 * key; for example "a_" + "ap" gives "a_ap".
	 */
	public static final String JSON_Add_prefix = "a_";
	public static final String JSON_Modify_prefix = "m_";
	public static final String JSON_Delete_prefix = "d_";
	
	/**
	 * Two-way lookup between short JSON keys and display names, with fifteen entries. The JSON
	 * constructor reads it forward and formatEntityValue scans it in reverse, so each display name
	 * must stay unique for a round trip to return the same key.
	 */
	private static final Map<String, String> JSON_SpecialHandlingPrefix = new HashMap<String, String>();
	static{
		JSON_SpecialHandlingPrefix.put(JSON_Add_prefix + JSON_ESSOEntitlement, "Add USO Entitlement");
		JSON_SpecialHandlingPrefix.put(JSON_Modify_prefix + JSON_ESSOEntitlement,"Modify USO Entitlement");
		JSON_SpecialHandlingPrefix.put(JSON_Delete_prefix + JSON_ESSOEntitlement,"Delete USO Entitlement");
		
		JSON_SpecialHandlingPrefix.put(JSON_Add_prefix + JSON_AppPriv, "Add Application Privilege");
		JSON_SpecialHandlingPrefix.put(JSON_Modify_prefix + JSON_AppPriv,"Modify Application Privilege");
		JSON_SpecialHandlingPrefix.put(JSON_Delete_prefix + JSON_AppPriv,"Delete Application Privilege");	
		
		JSON_SpecialHandlingPrefix.put(JSON_Add_prefix + JSON_AuthnAcc, "Add Realm");
		JSON_SpecialHandlingPrefix.put(JSON_Modify_prefix + JSON_AuthnAcc,"Modify Realm");
		JSON_SpecialHandlingPrefix.put(JSON_Delete_prefix + JSON_AuthnAcc,"Delete Realm");	
		
		JSON_SpecialHandlingPrefix.put(JSON_Add_prefix + JSON_LoginAcc, "Add Login Module");
		JSON_SpecialHandlingPrefix.put(JSON_Modify_prefix + JSON_LoginAcc,"Modify Login Module");
		JSON_SpecialHandlingPrefix.put(JSON_Delete_prefix + JSON_LoginAcc,"Delete Login Module");	

		JSON_SpecialHandlingPrefix.put(JSON_Add_prefix + JSON_AdminRole, "Add Admin Privilege");
		JSON_SpecialHandlingPrefix.put(JSON_Modify_prefix + JSON_AdminRole,"Modidy Admin Privilege");
		JSON_SpecialHandlingPrefix.put(JSON_Delete_prefix + JSON_AdminRole,"Delete Admin Privilege");
	}

	public ModifiedFieldsEntry() {
		// Starts with index 0 and null collections; the add methods create the collections on
		// first use.
		this(0, null, null);
	}
	
	public ModifiedFieldsEntry(JSONObject json) {
		if(json != null) {
			try {
				// idx is required, and a missing or non-numeric value throws and is rewrapped
				// below. Its numeric value is neither an object nor an array, so the loop skips
				// it.
				index = json.getLong(JSON_Index);
				
				// Example: {"idx":3,"mail":["a","b"],"a_ap":{"1234":[{"name":["x","y"]}]}} yields
				// a change entry for mail from a to b, plus a special entry under "Add Application
				// Privilege" for id 1234 with name from x to y. Values of any other type are
				// ignored.
				String[] keyNames = JSONObject.getNames(json);
				for(String key:keyNames){
					 Object obj = json.opt(key);
					 if(obj instanceof JSONObject){
						 JSONObject specialHandlingJSONObject = (JSONObject)obj;
						 setSpecialHandlingFieldsByEntity(key,specialHandlingJSONObject);
					 }else if(obj instanceof JSONArray){
						 JSONArray changeEntryJSONArry = (JSONArray)obj;
						 setChangeEntryFieldByField(key,changeEntryJSONArry);
					 }
				}
			} catch (Exception e) {
				// Every failure, including the runtime JSON exception thrown by the helpers,
				// surfaces as IllegalArgumentException carrying the full input text.
				throw new IllegalArgumentException("Failed to parse json workflow.ModificationFieldsEntry, json=" + json + ", msg=" + e.getMessage(), e);
			}
			
		}
	}
   
	private void setSpecialHandlingFieldsByEntity(
			String entityShortFormName, JSONObject jsonObject) throws JSONException {
		// Unknown short keys are kept as given, so custom entity kinds survive parsing unchanged.
		String entityFullName = JSON_SpecialHandlingPrefix.get(entityShortFormName)!=null?JSON_SpecialHandlingPrefix.get(entityShortFormName):entityShortFormName;
		String[] entityIds = JSONObject.getNames(jsonObject);
		for(String entityId : entityIds){
			JSONArray jsons = (JSONArray)jsonObject.opt(entityId);
			// One list per entity id gathers the fields of every object in that id's array. Each
			// pass of the outer loop re-puts this same list, so the last put holds them all.
			List<ModifiedField> mFields= new ArrayList<ModifiedField>();
			ModifiedField m;
			for(int i=0;i<jsons.length();i++){
				//modifiedFields(key1:V1(old),V2(new);key2:V1(old),V2(new) ...)
				JSONObject jsonObjects = (JSONObject)jsons.get(i);
				String[] fields = JSONObject.getNames(jsonObjects);
				for(String field:fields){
					JSONArray mFieldJSONArry = jsonObjects.optJSONArray(field);
					try {
						// Each field value must be a two-element array holding the old value and
						// then the new value.
						m = new ModifiedField(field, mFieldJSONArry.getString(0), mFieldJSONArry.getString(1));
					} catch (JSONException e) {
						throw new SystemException.JavaRuntimeException.JSONException(e);
					}
					
					mFields.add(m);
				}
				addModifiedFieldsToSpecialHandlingFields(entityFullName, entityId, mFields);
			}
			
		} 
		
	  }
	
	private void setChangeEntryFieldByField(
			String fieldName, JSONArray jsonArray) {
				try {
					if(changeEntryFields==null){ changeEntryFields = new ArrayList<ModifiedField>();}
					// Element 0 is the old value and element 1 the new one; a missing element
					// makes getString throw.
					ModifiedField m = new ModifiedField(fieldName,jsonArray.getString(0), jsonArray.getString(1));
					changeEntryFields.add(m);
				} catch (JSONException e) {
					throw new SystemException.JavaRuntimeException.JSONException(e);
				}
		
	  }

	/**
	 * Stores the given list and map by reference, so later add calls change the caller's
	 * collections.
	 */
	public ModifiedFieldsEntry(long index, List<ModifiedField> changeEntryFields, Map<String,Map<String,List<ModifiedField>>> specialHandlingFields) {
		this.index = index;
		this.changeEntryFields = changeEntryFields;
		this.specialHandlingFields = specialHandlingFields;
	}
	

	public long getindex(){
		return index;
	}
	
	public   List<ModifiedField> getchangeEntryFields(){
		return changeEntryFields;
	}
	
	public Map<String,Map<String,List<ModifiedField>>> getSpecialHandlingFields(){
		return specialHandlingFields;
	}
	
	 public void addModifiedFieldToSpecialHandlingFields(String entityKeyName, String entityId, ModifiedField mField){
     	if(specialHandlingFields==null){specialHandlingFields = new HashMap<String,Map<String,List<ModifiedField>>>();}
     	Map<String,List<ModifiedField>> entityId_ModifiedFieldSet = null;
         	  // Fetches or creates the id map and the field list, appends one field, then puts
         	  // both back. The puts matter only when a map or list was just created.
         	  entityId_ModifiedFieldSet = specialHandlingFields.get(entityKeyName)!=null?specialHandlingFields.get(entityKeyName):new HashMap<String,List<ModifiedField>>();
         	 List<ModifiedField> modifiedFieldSet = null;
         	 modifiedFieldSet = entityId_ModifiedFieldSet.get(entityId)!=null?entityId_ModifiedFieldSet.get(entityId):new ArrayList<ModifiedField>();
         	 modifiedFieldSet.add(mField);
         	 entityId_ModifiedFieldSet.put(entityId,modifiedFieldSet);
         	 specialHandlingFields.put(entityKeyName, entityId_ModifiedFieldSet);
     }
     
     public void addModifiedFieldsToSpecialHandlingFields(String entityKeyName, String entityId, List<ModifiedField> mFields){
     	if(specialHandlingFields==null){specialHandlingFields = new HashMap<String,Map<String,List<ModifiedField>>>();}
     	Map<String,List<ModifiedField>> entityId_ModifiedFieldSet = null;
         	  entityId_ModifiedFieldSet = specialHandlingFields.get(entityKeyName)!=null?specialHandlingFields.get(entityKeyName):new HashMap<String,List<ModifiedField>>();
         	  // Unlike the single-field add, this replaces any list already stored for the id
         	  // instead of appending to it.
         	  entityId_ModifiedFieldSet.put(entityId,mFields);
         	  specialHandlingFields.put(entityKeyName, entityId_ModifiedFieldSet);
     }
     
     public void addModifiedFieldsTOToSpecialHandlingFields(String entityKeyName, String entityId, List<ModifiedFieldTO> mFieldTOs){
     	List<ModifiedField> mFields = ModifiedField.toModifiedFields(mFieldTOs);
     	addModifiedFieldsToSpecialHandlingFields(entityKeyName, entityId, mFields);
      }
     
     public void addChangeEntryField(ModifiedField mField){
		 	if(changeEntryFields==null){changeEntryFields = new ArrayList<ModifiedField>();}
		 	changeEntryFields.add(mField);
	  }
	  
	  /**
	   * A null list is ignored; otherwise each element is appended in order.
	   */
	  public void addChangeEntriesField(List<ModifiedField> mFields){
		 	if(mFields!=null){
		 		for(ModifiedField mField:mFields){
		 			addChangeEntryField(mField);
		 		}
		 	} 
	  }
     
     public void addChangeEntriesFieldTOs(List<ModifiedFieldTO> mFieldTOs){
     	List<ModifiedField> mFields = ModifiedField.toModifiedFields(mFieldTOs);
     	addChangeEntriesField(mFields);
      }
     
     
	public JSONObject toJsonObject() throws DataValidationException {
		JSONObject json = new JSONObject();
		// Output keys mirror the constructor's input: idx, one two-element array per change-entry
		// field, and one object per entity kind keyed by its short code.
		JSONUtil.put(json, JSON_Index, index);
		
		JSONArray jArry;
		if(changeEntryFields!=null){
			for(ModifiedField m:changeEntryFields){
				jArry = new JSONArray();
				// Change-entry values pass through ModifiedFieldUtil.formatValue before being
				// written.
				jArry.put(ModifiedFieldUtil.formatValue(m.getOldValue()));
				jArry.put(ModifiedFieldUtil.formatValue(m.getNewValue()));
				JSONUtil.put(json,m.getFieldName(),jArry);
			}
		}
		
		List<JSONObject> mFieldsOfAnEntityIds ;
		JSONObject mFieldJSON;
		JSONArray mFieldJSONArry;
		
		if(specialHandlingFields!=null){
			for(String entityKeyName:specialHandlingFields.keySet()){
				Map<String,List<ModifiedField>> entity = specialHandlingFields.get(entityKeyName);
				JSONObject entityJson = new JSONObject();
				for(String entityId: entity.keySet()){
					List<ModifiedField> mFields = entity.get(entityId);
					mFieldsOfAnEntityIds = new ArrayList<JSONObject>();
					for(ModifiedField mField : mFields){
						mFieldJSON = new JSONObject();
						mFieldJSONArry = new JSONArray();
						mFieldJSONArry.put(mField.getOldValue());
						mFieldJSONArry.put(mField.getNewValue());
						JSONUtil.put(mFieldJSON, mField.getFieldName(), mFieldJSONArry);
						mFieldsOfAnEntityIds.add(mFieldJSON);
					}	
					// Each entity id maps to an array of single-key objects, one per modified
					// field, which is the shape the constructor's parser reads.
					JSONUtil.put(entityJson,entityId,mFieldsOfAnEntityIds);
				}
				// Full display names are shrunk back to short codes, so "Delete Realm" becomes
				// "d_aa"; any other name is written unchanged.
				JSONUtil.put(json,formatEntityValue(entityKeyName),entityJson);
			}
		}
		
		
		return json;
	}
	
	public void setIndex(Long index){
		this.index = index;
	}
					
	// Maps a full entity name back to its short JSON key, or returns it unchanged
	private String formatEntityValue(String value) throws DataValidationException{
		if(value == null) return value;
		String shortValue, longValue;
		
		// A linear scan over the fifteen entries; the first key whose display name equals the
		// value is returned.
		for(Iterator<String> map = JSON_SpecialHandlingPrefix.keySet().iterator(); map.hasNext();) {
			shortValue = map.next();
			longValue = JSON_SpecialHandlingPrefix.get(shortValue);
			if(longValue != null && longValue.equals(value))
				return shortValue;
		}
		
		return value;
	}

	@Override
	public void merge(ITransferObject obj, Map<String, String> fieldsForDiff,
			Map<String, Object> extensionValues) {
		
		
	}

	@Override
	public void merge(ITransferObject target) {
	}

	@Override
	public ITransferObject toTO() {

		// An empty map, not null, is passed on when there are no special-handling fields.
		HashMap<String,Map<String,List<ModifiedFieldTO>>> specialHandlingFieldsTOs = new HashMap<String,Map<String,List<ModifiedFieldTO>>>();
		
		if(specialHandlingFields!=null){
			for(String key : specialHandlingFields.keySet()){
				Map<String,List<ModifiedField>> map = specialHandlingFields.get(key);
				Map<String,List<ModifiedFieldTO>> entityIdTOs = new HashMap<String,List<ModifiedFieldTO>>();
				for(String id:map.keySet()){
					List<ModifiedField> mFieldList = map.get(id);
					// Each id's field list is converted element by element into ModifiedFieldTO
					// objects by the shared factory.
					List<ModifiedFieldTO> mFieldTOList = IHasTO.Factory.toTO(mFieldList, ModifiedFieldTO.class);
					
					entityIdTOs.put(id, mFieldTOList
							);
				}
				specialHandlingFieldsTOs.put(key, entityIdTOs);
			}	
		}
		
		// changeEntryFields may still be null here and is handed to the factory as it is.
		return new ModifiedFieldsEntryTO(index, IHasTO.Factory.toTO(changeEntryFields, ModifiedFieldTO.class), specialHandlingFieldsTOs );
	}
}

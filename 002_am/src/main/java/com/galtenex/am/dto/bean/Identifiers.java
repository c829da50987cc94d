/*
 * Groups identifier objects that name an object by any mix of UUID, id, store id and segment id,
 * all held as entries of one backing map. Static factories set just the keys they are given.
 * fromMap wraps an existing map and toMap hands it back, so an identifier can travel as a plain
 * map.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Identifiers {

	/**
	 * A null value removes the key instead of storing null, so setters never leave a null value in
	 * the map.
	 */
	static private void put(Map<String,Serializable> map, String key, String value) {
		if(value == null)
			map.remove(key);
		else
			map.put(key, value);
	}
	
	public static class BaseObjectIdentifier implements ITransferObject {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Getters cast values to String, so a map given to fromMap must hold strings under these
		 * keys.
		 */
		protected Map<String,Serializable> map = new HashMap<String,Serializable>();
		
		/**
		 * Setters are protected, so outside this package and its subclasses, values come only
		 * through the factories or fromMap.
		 */
		protected void setUUID(String uuid) { 
			put(map, "uuid",uuid);
		}
		
		protected void setId(String id) {
			put(map, "id",id);
		}
		
		protected void setStoreId (String storeId) {
			put(map, "storeId",storeId);
		}
		
		protected void setSegmentId(String segmentId) {
			put(map, "segmentId",segmentId);
		}
		
		public String getUUID() {
			return (String)map.get("uuid");
		}
		
		public String getId() {
			return (String)map.get("id");
		}
		
		public String getStoreId() {
			return (String)map.get("storeId");
		}
		
		public String getSegmentId() {
			return (String)map.get("segmentId");
		}
		
		/**
		 * The given map is used directly, not copied, so later changes to it show in this
		 * identifier and toMap returns that same map.
		 */
		public static BaseObjectIdentifier fromMap(Map<String,Serializable> map) {
			BaseObjectIdentifier b = new BaseObjectIdentifier();
			b.map = map;
			return b;
		}

		public static BaseObjectIdentifier byId(String id) {
			BaseObjectIdentifier b = new BaseObjectIdentifier();
			b.setId(id);
			return b;
		}
		
		public static BaseObjectIdentifier byUUID(String uuid) {
			BaseObjectIdentifier b = new BaseObjectIdentifier();
			b.setUUID(uuid);
			return b;
		}

		public static BaseObjectIdentifier byUserStoreIdSegmentId(String userStoreId, String segmentId, String id) {
			BaseObjectIdentifier i = new BaseObjectIdentifier();
			i.setId(id);
			i.setSegmentId(segmentId);
			i.setStoreId(userStoreId);
			return i;
		}
		
		public Map<String,Serializable> toMap() {
			return map;
		}
		
		/**
		 * Lists only the keys that are set, in the order UUID, storeId, segmentId, id; for
		 * example, byId("u1") prints "(iden id=u1)".
		 */
		public String toString() {
			StringBuilder s = new StringBuilder("(iden");
			
			if(getUUID() != null) 
				s.append(" UUID=").append(getUUID());
			if(getStoreId() != null)
				s.append(" storeId=").append(getStoreId());
			if(getSegmentId() != null)
				s.append(" segmentId=").append(getSegmentId());
			if(getId() != null)
				s.append(" id=").append(getId());
			
			return s.append(")").toString();
		}
	}

	


	/**
	 * Uses the same map and keys as the base class; its factories return UserIdentifier so callers
	 * keep the narrower type.
	 */
	public  static class UserIdentifier extends BaseObjectIdentifier implements ITransferObject  {
		private static final long serialVersionUID = 1L;
		
		public static UserIdentifier fromMap(Map<String,Serializable> m) {
			UserIdentifier identifier = new UserIdentifier();
			identifier.map = m;
			return identifier;
		}
		
		public static UserIdentifier byUUID(String uuid) {
			UserIdentifier identifier = new UserIdentifier();
			identifier.setUUID(uuid);
			return identifier;
		}
		
		public static UserIdentifier byUserId(String id) {
			UserIdentifier identifier = new UserIdentifier();
			identifier.setId(id);
			return identifier;
		}
		
		public static UserIdentifier bySegmentUserId(String segmentId, String id) {
			UserIdentifier identifier = new UserIdentifier();
			identifier.setId(id);
			identifier.setSegmentId(segmentId);
			return identifier;
		}
		
		public static UserIdentifier byUserStoreIdUserId(String storeId, String id) {
			UserIdentifier identifier = new UserIdentifier();
			identifier.setId(id);
			identifier.setStoreId(storeId);
			return identifier;
		}
		
		public static UserIdentifier byUserStoreIdSegmentUserId(String userStoreId, String segmentId, String id) {
			UserIdentifier identifier = new UserIdentifier();
			identifier.setId(id);
			identifier.setSegmentId(segmentId);
			identifier.setStoreId(userStoreId);
			return identifier;
		}
	}
}

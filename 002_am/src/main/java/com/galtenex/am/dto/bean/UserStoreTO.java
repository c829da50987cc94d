/*
 * Describes a user store. It inherits its id and common data from BaseObjectTO, keeps a deprecated
 * store type, and declares the well-known store ids, the handler names and the attribute keys for
 * a JDBC-backed store's SQL and table settings. The nested AttributesMapping maps AM attribute
 * names onto store-side names through AttrMapEntry pairs. Its AttrName enum gives each known
 * attribute a label and a basic or non-basic flag, and getNonBasicInfoAttrNames uses that flag to
 * split out the extra attributes.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserStoreTO extends BaseObjectTO {
	private static final long serialVersionUID = 1L;

	@Property
	private String storeType;

	/**
	 * These two ids are static but not final, so they can be reassigned at run time. SYSTEM_STORE
	 * is built from DOMAIN_STORE_ID once, when the class loads, and keeps that value even if the
	 * field later changes.
	 */
	@Property
	public static String DOMAIN_STORE_ID = "DefaultStore";
	
	@Property
	public static String DUMMY_USERSTORE_ID = "DummyUserStore";

	public static final String HANDLER_JDBC_USER_STORE = "JdbcUserStore";	
	public static final String HANDLER_JDBC_USER_STORE_V2 = "JdbcUserStoreV2";
	
	// System User Store
	public static UserStoreTO SYSTEM_STORE = new UserStoreTO(UserStoreTO.DOMAIN_STORE_ID);
	
	public UserStoreTO() {
	}

	public UserStoreTO(String id) {
		setId(id);
	}
	
	public UserStoreTO(BaseObjectTO to) {
		super(to);
	}

	@Deprecated
	public UserStoreTO(BaseObjectTO to, String storeType) {
		this(to);
		this.storeType = storeType;
	}

	@Deprecated
	public String getStoreType() {
		return storeType;
	}
	
	@Deprecated
	public void setStoreType(String type) {
		this.storeType = type;
	}
	
	/**
	 * The strings below are key names, not SQL; each names the attribute key for one JDBC store
	 * setting, such as a query, a table name or a mapping.
	 */
	public static final String ACTION_PREVIEW_SQL = "PreviewSQL";

	public static final String	JDBC_ATTR_QUERY_FindGroup	= "QueryFindGroup"; 
	public static final String	JDBC_ATTR_QUERY_FindUser	= "QueryFindUser"; 
	public static final String	JDBC_ATTR_QUERY_CompleteGroup	= "QueryCompleteGroup";	
	public static final String	JDBC_ATTR_QUERY_CompleteUser	= "QueryCompleteUser";	
	public static final String	JDBC_ATTR_QUERY_GetGroups	= "QueryGetGroups"; 
	public static final String	JDBC_ATTR_QUERY_GetMembers	= "QueryGetMembers"; 
	public static final String	JDBC_ATTR_QUERY_ListGroups	= "QueryListGroups"; 
	public static final String	JDBC_ATTR_QUERY_ListUsers	= "QueryListUsers"; 

	public static final String	JDBC_ATTR_MAPPING_User_Attributes	= "MappingUserAttributes"; 
	
	public static final String	JDBC_ATTR_SCHEMA_User_Table_Name	= "UserTableName"; 
	
	public static final String	JDBC_ATTR_INSERT_User	= "InsertUser"; 
	public static final String	JDBC_ATTR_INSERT_User_Params	= "InsertUserParams"; 

	public static final String	JDBC_ATTR_DELETE_User	= "DeleteUser"; 

	public static final String	JDBC_ATTR_LOCK_User	= "LockUser"; 
	public static final String	JDBC_ATTR_UNLOCK_User	= "UnlockUser"; 
	public static final String	JDBC_ATTR_EXISTENCE_User	= "CheckExistenceUser";
	
	public static final String	JDBC_ATTR_MAPPING_Group_Attributes	= "MappingGroupAttributes"; 

	public static final String	JDBC_ATTR_SCHEMA_Group_Table_Name	= "GroupTableName"; 
	
	public static final String	JDBC_ATTR_INSERT_Group	= "InsertGroup"; 
	public static final String	JDBC_ATTR_INSERT_Group_Params	= "InsertGroupParams"; 

	public static final String	JDBC_ATTR_DELETE_Group	= "DeleteGroup"; 
	public static final String	JDBC_ATTR_LOCK_Group	= "LockGroup"; 
	public static final String	JDBC_ATTR_UNLOCK_Group	= "UnlockGroup"; 
	public static final String	JDBC_ATTR_EXISTENCE_Group	= "CheckExistenceGroup";
	
	public static final String	JDBC_ATTR_SCHEMA_Membership_Table_Name	= "MembershipTableName"; 
	public static final String	JDBC_ATTR_MAPPING_Membership_UserUUID	= "MappingMembershipUserUUID"; 
	public static final String	JDBC_ATTR_MAPPING_Membership_GroupUUID	= "MappingMembershipGroupUUID"; 

	public static final String	JDBC_ATTR_INSERT_Membership	= "InsertMembership"; 

	public static final String	JDBC_ATTR_DELETE_Membership	= "DeleteMembership"; 
	public static final String	JDBC_ATTR_DELETE_Membership_By_User	= "DeleteMembershipByUser"; 

	public static final String	JDBC_ATTR_MAPPING_Segment_Attributes	= "MappingSegmentAttributes"; 

	public static final String	JDBC_ATTR_SCHEMA_Segment_Table_Name	= "SegmentTableName"; 
	
	public static final String	JDBC_ATTR_QUERY_FindSegment	= "QueryFindSegment"; 

	public static final String	JDBC_ATTR_QUERY_SegmentTreeCrawler	= "QuerySegmentTreeCrawler"; 

	public static final String JDBC_ATTR_EXISTENCE_Segment	= "CheckExistenceSegment";


	/**
	 * An ordered map from AM attribute name to the name it is mapped to in the store, with one
	 * AttrMapEntry per name.
	 */
	public static class AttributesMapping implements IJsonableTO {
		private static final long serialVersionUID = 1L;

		/**
		 * Known AM attributes, each with a label key and a flag; only email and mobile are marked
		 * non-basic.
		 */
		public static enum AttrName {
			uuid ("Lbl_UUID", true)
		   ,id ("Lbl_Id", true)
		   ,name ("Lbl_Name", true)
		   ,dn ("Lbl_dn", true)
		   ,desc ("Lbl_Desc", true)
		   ,parentUUID ("Lbl_ParentUUID", true)
		   ,email ("Lbl_email", false)
		   ,mobile ("Lbl_mobile", false)
		   ,status ("Lbl_AccountStatus", true)
		   ,lockFlag ("Lbl_LockFlag", true)
		   ,lockBy ("Lbl_LockBy", true)
		   ,creator ("Lbl_Creator", true)
		   ,createdTime ("Lbl_CreatedTime", true)
		   ,modifier ("Lbl_Modifier", true)
		   ,modifiedTime ("Lbl_ModifiedTime", true)
		   ,adminModifier ("Lbl_Admin_Modifier", true)
		   ,adminModifiedTime ("Lbl_Admin_ModifiedTime", true);
	
		   public final String label;
		   public final boolean isBasicInfo;
		   
	       private AttrName(String label, boolean isBasicInfo) {
	           this.label = label;
	           this.isBasicInfo = isBasicInfo;
	       }
	       
	       /**
	        * AttrName.valueOf needs an exact, case-sensitive constant name, and it throws on an
	        * unknown name or null; the catch turns that into null. So "email" gives "Lbl_email"
	        * while "Email" gives null.
	        */
	       public static String getLabel(String value) {
	    	   try {
	    		   return AttrName.valueOf(value).label;
	    	   }
	    	   catch (Exception e) {
	    		   return null;
	    	   }
	       }

	       /**
	        * Any name outside the enum, such as a custom "dept", counts as non-basic here, the
	        * same as email and mobile.
	        */
	       public static boolean isBasic(String value) {
	    	   try {
	    		   return AttrName.valueOf(value).isBasicInfo;
	    	   }
	    	   catch (Exception e) {
	    		   return false;
	    	   }
	       }
		}

		@Property(type = java.util.LinkedHashMap.class, entryType = AttrMapEntry.class)
		private Map<String, AttrMapEntry> attributes = new LinkedHashMap<String, AttrMapEntry>();

		public AttributesMapping() {
		}

		/**
		 * Re-keys each source entry by its own amAttrName and shares the entry objects rather than
		 * copying them.
		 */
		public AttributesMapping(AttributesMapping attrsMap) {
			for (AttrMapEntry i : attrsMap.getAttributes().values()) {
				setAttrMapEntry(i);
			}
		}

		/**
		 * A null map is replaced by an unordered HashMap, so insertion order is lost from then on.
		 */
		public Map<String, AttrMapEntry> getAttributes() {
			if (attributes == null) {
				attributes = new HashMap<String, AttrMapEntry>();
			}
			return attributes;
		}

		/**
		 * Writes to the field directly, keyed by the entry's amAttrName, so a second entry with
		 * the same name replaces the first. Returns this so calls can be chained.
		 */
		public AttributesMapping setAttrMapEntry(AttrMapEntry attrMapEntry) {
			attributes.put(attrMapEntry.amAttrName, attrMapEntry);
			return this;
		}
		
		public AttrMapEntry getAttrMapEntry(String amAttrName) {
			return getAttributes().get(amAttrName);
		}
		
		/**
		 * Returns null both when no entry exists and when the entry's mappedTo is null, so callers
		 * cannot tell the two cases apart.
		 */
		public String getMappedTo(String amAttrName) {
			AttrMapEntry entry = getAttrMapEntry(amAttrName);
			if (entry != null) {
				return entry.mappedTo;
			}
			else {
				return null;
			}
		}

		public String getMappedTo(AttrName amAttrName) {
			AttrMapEntry entry = getAttrMapEntry(amAttrName.name());
			if (entry != null) {
				return entry.mappedTo;
			}
			else {
				return null;
			}
		}
		
		/**
		 * Builds a fresh mapping that holds copies of the non-basic entries and leaves this one
		 * unchanged; from entries uuid, email and dept it keeps email and dept.
		 */
		public AttributesMapping getNonBasicInfoAttrNames() {
			AttributesMapping result = new AttributesMapping();
			for (AttrMapEntry i : getAttributes().values()) {
				if (! AttributesMapping.AttrName.isBasic(i.amAttrName)) {
					result.setAttrMapEntry(new AttrMapEntry(i.amAttrName, i.mappedTo));
				}
			}
			return result;
		}
	}

	/**
	 * One pair: an AM attribute name and the name it maps to. Both fields are public and may be
	 * null.
	 */
	public static class AttrMapEntry implements ITransferObject {
		private static final long serialVersionUID = 1L;

		@Property
		public String amAttrName;
		
		@Property
		public String mappedTo;

		public AttrMapEntry() {
		}

		public AttrMapEntry(String amAttrName, String mappedTo) {
			this.amAttrName = amAttrName;
			this.mappedTo = mappedTo;
		}
	}

}

/*
 * Defines search criteria as public fields, one class per kind of object searched. The base class
 * carries only a result limit, which defaults to 0 when it is never set. Field names pair a
 * property with a match suffix, such as _eq, _like, _ge or _le. The base-object criteria are
 * extended for users, with an attribute map, and for groups, with member filters. The token
 * criteria are turned into an enum-keyed map by toSearchKeys.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

public class SearchParams implements ITransferObject
{
	private static final long serialVersionUID = 1L;

    @XmlAttribute
    @Property
	public int queryLimit;


    /**
     * Shared criteria for stored objects: id, upper-case id, uuid, name and dn matches, plus
     * parent, ancestor and group filters. Fields left null stay null.
     */
    public static class BaseObjectSearchParams extends SearchParams
    {
		private static final long serialVersionUID = 1L;

        @Property
		public String id_eq;

        @Property
		public String idUpper_eq;

        @Property
		public String uuid_eq;

        @Property
		public String id_like;

        @Property
		public String idUpper_like;

        @Property
		public String name_eq;

        @Property
		public String name_like;

        @Property
		public String dn_eq;

        @Property
		public String dn_like;


        @Property
		public String parentUUID_eq;

        @Property
		public String parentId_eq;

        @Property
		public String parentStoreId_eq;

        @Property
		public String ancestorUUID_eq;

        @Property
		public String groupUUID_eq;
    }

    public static class UserSearchParams extends BaseObjectSearchParams
    {
		private static final long serialVersionUID = 1L;

	    /**
	     * Starts as an empty map rather than null, so callers can add attribute criteria directly
	     * without creating one first.
	     */
	    @Property
		public HashMap<String, Serializable> attributes_eq = new HashMap<String, Serializable>();
    }

    public static class GroupSearchParams extends BaseObjectSearchParams
    {
		private static final long serialVersionUID = 1L;

        @Property
		public String memberId_eq;

        @Property
        public String memberParentId_eq;
    }

    /**
     * Token criteria; each field is also written as an XML attribute, and toSearchKeys gathers the
     * ones that are filled in.
     */
    public static class TokenSearchParams extends SearchParams
    {
		private static final long serialVersionUID = 1L;

        @XmlAttribute
        @Property
		public String vendor_eq;

        @XmlAttribute
        @Property
		public String model_eq;

        @XmlAttribute
        @Property
		public String serialNum_eq;

        @XmlAttribute
        @Property
		public String serialNum_ge;

        @XmlAttribute
        @Property
		public String serialNum_le;

        @XmlAttribute
        @Property
		public String groupUUID_eq;

        @XmlAttribute
        @Property
		public String groupId_eq;

        @XmlAttribute
        @Property
		public String groupSegmentId_eq;

        @XmlAttribute
        @Property
		public String groupSegmentStoreId_eq;

        @XmlAttribute
        @Property
		public String batchUUID_eq;

        @XmlAttribute
        @Property
		public String batchId_eq;

		// Adds the criterion only when the field holds a non-empty value
		static void putKey(Map<TokenConsts.TokenSearchKeys,String> m, String fld, TokenConsts.TokenSearchKeys key)
		{
			// Treats null and "" the same way, so a blank field adds no criterion instead of one
			// that matches an empty value.
			if (fld != null && fld.length() > 0)
				m.put(key, fld);
		}

		/**
		 * Builds a new map on each call from the eleven fields, giving each its own enum key, so
		 * no key can be written twice. For example, with vendor_eq = "X", serialNum_ge = "100" and
		 * every other field null, the map has two entries: VENDOR_EQUALS→"X" and
		 * SERIALNUM_GE→"100".
		 */
		public Map<TokenConsts.TokenSearchKeys,String> toSearchKeys()
		{
			Map<TokenConsts.TokenSearchKeys,String> m = new HashMap<TokenConsts.TokenSearchKeys,String>();

			putKey(m, vendor_eq, TokenConsts.TokenSearchKeys.VENDOR_EQUALS);
			putKey(m, model_eq, TokenConsts.TokenSearchKeys.MODEL_EQUALS);
			putKey(m, serialNum_eq, TokenConsts.TokenSearchKeys.SERIALNUM_EQUALS);
			putKey(m, serialNum_ge, TokenConsts.TokenSearchKeys.SERIALNUM_GE);
			putKey(m, serialNum_le, TokenConsts.TokenSearchKeys.SERIALNUM_LE);
			putKey(m, groupUUID_eq, TokenConsts.TokenSearchKeys.GROUP_UUID_EQUALS);
			putKey(m, groupId_eq, TokenConsts.TokenSearchKeys.GROUP_ID_EQUALS);
			putKey(m, groupSegmentId_eq, TokenConsts.TokenSearchKeys.GROUP_SEGMENT_ID_EQUALS);
			putKey(m, groupSegmentStoreId_eq, TokenConsts.TokenSearchKeys.GROUP_SEGMENT_STORE_ID_EQUALS);
			putKey(m, batchUUID_eq, TokenConsts.TokenSearchKeys.BATCH_UUID_EQUALS);
			putKey(m, batchId_eq, TokenConsts.TokenSearchKeys.BATCH_ID_EQUALS);

			return m;
		}
    }
}

/*
 * Builds and parses composite identifiers of the form "storeId:externalId", in which the first
 * colon separates a store prefix from the store's own identifier, and tests which store an
 * identifier belongs to. A separator index below 1 means there is no colon or the colon is at
 * position 0; most parsers treat such an identifier as unprefixed. The second half looks up
 * BaseObjectTO items in a collection by linear scan. It uses small Comparable probes whose
 * compareTo returns 0 on a match, and only that 0 result is meaningful.
 */
package com.galtenex.am.dto.util;

import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UUIDUtil {
	
	/**
	 * Plain concatenation with no checks, so a null part becomes the text "null" in the result.
	 */
	public static String getUUIDForExternalStore(String userStoreId, String externalUUID) {
		return userStoreId + ":" + externalUUID;
	}

	/**
	 * Example with userStoreId "s1": "s1:abc" gives "abc", "s2:abc" is returned unchanged, and
	 * "abc" or ":abc" is prefixed with DOMAIN_STORE_ID; userStoreId must be non-null once a prefix
	 * is present.
	 */
	public static String getExternalUUIDForUpdateableStore(String userStoreId, String am5UUID) {
		if (am5UUID == null) return null;
		
		int separatorIndex = am5UUID.indexOf(":");
		if (separatorIndex < 1)
			return UserStoreTO.DOMAIN_STORE_ID + ":" + am5UUID;
		
		String storeId = am5UUID.substring(0, separatorIndex);
		if (userStoreId.equals(storeId)) {
			return am5UUID.substring(separatorIndex + 1);
		} else {
			return am5UUID;
		}
		
	}
	
	/**
	 * Inverse of the method above: an unprefixed id gets userStoreId as its prefix, a domain-store
	 * prefix (matched case-insensitively) is stripped, and any other prefix is kept.
	 */
	public static String getUUIDForUpdateableStore(String userStoreId, String storeUUID) {
		if (storeUUID == null) return null;
		
		int separatorIndex = storeUUID.indexOf(":");
		if (separatorIndex < 1)
			return getUUIDForExternalStore(userStoreId, storeUUID);
		
		String storeId = storeUUID.substring(0, separatorIndex);
		if (UserStoreTO.DOMAIN_STORE_ID.equalsIgnoreCase(storeId)) {
			return storeUUID.substring(separatorIndex + 1);
		} else {
			return storeUUID;
		}
		
	}

	public static String getExternalUUID(String uuid) {
		if (uuid == null) return null;
		
		int separatorIndex = uuid.indexOf(":");
		// This check uses < 0 where getUserStoreId uses < 1, so ":x" yields "x" here but an empty
		// store id there.
		if (separatorIndex < 0)
			return "";
		
		return uuid.substring(separatorIndex + 1);
	}

	public static String getUserStoreId(String uuid) {
		if (uuid == null) return null;
		
		int separatorIndex = uuid.indexOf(":");
		if (separatorIndex < 1)
			return "";
		
		// Only the first colon splits, so "a:b:c" gives "a" here and "b:c" from getExternalUUID.
		return uuid.substring(0, separatorIndex);
	}

	public static boolean isExternal(String uuid) {
		if (uuid == null)
			throw new IllegalArgumentException("UUID should not be empty");
		// Whitespace is trimmed first, so a blank string fails the same way as null.
		uuid = uuid.trim();
		if (uuid.length() == 0)
			throw new IllegalArgumentException("UUID should not be empty");
		
		int separatorIndex = uuid.indexOf(":");
		return separatorIndex > 0;
	}

	public static boolean isUUIDFromThisUserStore(String storeId, String uuid) {
		if (uuid == null) return false;

		if (storeId == null) {
			//default store uses the uuid without prepending storeId 
			return uuid.indexOf(':') < 0;
		}
		
		// The colon is appended so that store "s1" matches "s1:x" but not "s10:x".
		return uuid.startsWith(storeId + ":");
	}

	public static boolean isSystemStore(String storeId) {
		return storeId == null || UserStoreTO.DOMAIN_STORE_ID.equals(storeId);
	}
	
	public static final class CmpUUID implements Comparable<BaseObjectTO> {
		private String uuid;
		
		public CmpUUID(String uuid) {
			this.uuid = uuid;
		}

		/**
		 * Only equality matters to get and getAll; a null uuid in the probe throws here.
		 */
		public int compareTo(BaseObjectTO arg0) {
			return uuid.compareTo(arg0.getUUID());
		}
		
	}
	
	public static final class CmpIdClass implements Comparable<BaseObjectTO> {
		private String id;
		private EnumConstant.ObjectClass oc;
		
		public CmpIdClass(String id, EnumConstant.ObjectClass oc) {
			this.id = id;
			this.oc = oc;
		}

		public int compareTo(BaseObjectTO arg0) {
			int idComparison = this.id.compareTo(arg0.getId());
			// Equal ids with a different object class return 1 whatever the order, so this is a
			// match test and not a real ordering.
			return idComparison != 0 ? idComparison : ((this.oc == arg0.getObjectClass()) ? 0 : 1);
		}
		
	}

	public static BaseObjectTO getByUUID(Collection<BaseObjectTO> bos, String uuid) {
		return get(bos, new CmpUUID(uuid));
	}
	
	public static List<BaseObjectTO> getAllByUUID(Collection<BaseObjectTO> bos, String uuid) {
		return getAll(bos, new CmpUUID(uuid));
	}
	
	public static BaseObjectTO getByIdClass(Collection<BaseObjectTO> bos, String id, EnumConstant.ObjectClass oc) {
		return get(bos, new CmpIdClass(id, oc));
	}
	
	/**
	 * Returns the first match in the collection's iteration order, or null when nothing matches.
	 */
	public static BaseObjectTO get(Collection<BaseObjectTO> bos, Comparable<BaseObjectTO> c) {
		for (BaseObjectTO b : bos) {
			if (c.compareTo(b) == 0) return b;
		}
		return null;
	}
	
	/**
	 * Collects every match in iteration order and returns an empty list, not null, when none
	 * match.
	 */
	public static List<BaseObjectTO> getAll(Collection<BaseObjectTO> bos, Comparable<BaseObjectTO> c) {
		List<BaseObjectTO> list = new ArrayList<BaseObjectTO>();
		for (BaseObjectTO b : bos) {
			if (c.compareTo(b) == 0) list.add(b);
		}
		return list;
	}
}

/*
 * Holds the token groups used for import, indexed two ways: a hash map from UUID to group, and a
 * sorted map from group id to UUID. Adding and removing update both maps together, so a lookup by
 * id or by UUID finds the same group. getOrderedTokenGroupListIds exposes the ids in ascending
 * string order.
 */
package com.galtenex.am.dto.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Bean class for token import configuration. Contains the list of token groups used for import.
 *
 */
public class TokenImportConfigBean implements IJsonableTO {
	private static final long serialVersionUID = 1L;
	/**
	 * Primary store keyed by group UUID, and the only map that holds the group objects.
	 */
	private HashMap<String, Identity> tokenGroupListByUUID = new HashMap<String, Identity>();
	/**
	 * Secondary index from group id to UUID. It is a TreeMap so that its key set iterates in
	 * ascending string order.
	 */
	private TreeMap<String, String> tokenGroupListIdMap = new TreeMap<String, String>();	// <TokenGroup id, UUID>
	private int maxTokens = 1000;

	public static final String ID = "TIU-Configuration";
	public static final String ATTR_NAME = "_ConfigBlob";

	public void clear() {
		tokenGroupListByUUID.clear();
		tokenGroupListIdMap.clear();
	}

	/**
	 * Returns the backing map itself, so changes made through it do not reach the id index.
	 */
	public Map<String, Identity> getTokenGroupListByUUID() {
		return tokenGroupListByUUID;
	}

	public Set<String> getOrderedTokenGroupListIds() {
		return tokenGroupListIdMap.keySet();
	}

	public Identity getTokenGroupByUUID(String uuid) {
		return tokenGroupListByUUID.get(uuid);
	}

	/**
	 * Two-step lookup: id to UUID through the sorted index, then UUID to group. Returns null when
	 * the id is unknown.
	 */
	public Identity getTokenGroupById(String id) {
		String uuid = tokenGroupListIdMap.get(id);
		if(uuid == null) {
			return null;
		}
		return tokenGroupListByUUID.get(uuid);
	}

	/**
	 * A group whose UUID is already present is ignored, so the existing entry and its id mapping
	 * stay as they were.
	 */
	public void addToTokenGroupList(Identity tokenGrp) {
		if(tokenGroupListByUUID.containsKey(tokenGrp.uuid)) {
			return;
		}
		tokenGroupListByUUID.put(tokenGrp.uuid, tokenGrp);
		tokenGroupListIdMap.put(tokenGrp.id, tokenGrp.uuid);
	}

	/**
	 * Removes the group from both maps, using the stored group's id to find its index entry.
	 * Returns null and changes nothing when the UUID is unknown.
	 */
	public Identity removeFromTokenGroupListByUUID(String uuid) {
		Identity group = tokenGroupListByUUID.get(uuid);
		if(group == null) {
			return null;
		}
		tokenGroupListByUUID.remove(uuid);
		tokenGroupListIdMap.remove(group.id);
		return group;
	}
}

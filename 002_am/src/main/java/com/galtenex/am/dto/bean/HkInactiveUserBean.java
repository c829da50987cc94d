/*
 * Holds a list of per-store inactivity entries, each with a store id, a segment UUID and two day
 * counts. Callers fill it with addEntry, can regroup the entries by store with system stores
 * folded into the domain store id, and can take an independent copy with duplicate.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.util.UUIDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 데이터 파싱을 위한 bean
public class HkInactiveUserBean implements IJsonableTO, Cloneable {
	private static final long serialVersionUID = 1L;
	
	@Property(type = ArrayList.class, entryType = Entry.class)
	private List<Entry> entries = new ArrayList<>();

	/**
	 * Returns the live list, so changes made to it alter this bean.
	 */
	public List<Entry> getEntries() {
		return entries;
	}
	public void addEntry(Entry e) {
		entries.add(e);
	}

	/**
	 * Entries keep their list order within each group, and an empty list gives an empty map.
	 * Example: entries for store A, a system store and store A again yield two keys: A with two
	 * entries and DOMAIN_STORE_ID with one.
	 */
	public Map<String, List<Entry>> getEntriesCategorizedByStoreId() {
		// 시스템 스토어의 store id는 모두 도메인 store id로 간주하고 Map 생성
		Map<String, List<Entry>> byStoreId = new HashMap<>();
		
		for(Entry e : entries) {
			String storeId = e.getStoreId();
			if(UUIDUtil.isSystemStore(storeId)) {
				storeId = UserStoreTO.DOMAIN_STORE_ID;
			}
			
			List<Entry> storeEntries = byStoreId.get(storeId);
			if(storeEntries == null) {
				storeEntries = new ArrayList<>();
				byStoreId.put(storeId, storeEntries);
			}
			storeEntries.add(e);
		}
		
		return byStoreId;
	}
	
	
	/**
	 * Each entry is copied field by field, so edits to the copy's entries do not reach this bean.
	 */
	public HkInactiveUserBean duplicate() {
		HkInactiveUserBean o = new HkInactiveUserBean();
		
		for(Entry e : entries) {
			o.addEntry(e.duplicate());
		}
		
		return o;
	}
	
	
	public static class Entry implements ITransferObject {
		private static final long serialVersionUID = 1L;

		@Property private String storeId;
		@Property private String segUUID;
		@Property private int inactiveDays_loggedIn;
		@Property private int inactiveDays_neverLoggedIn;
		
		public String getStoreId() {
			return storeId;
		}
		public void setStoreId(String storeId) {
			this.storeId = storeId;
		}
		public String getSegUUID() {
			return segUUID;
		}
		public void setSegUUID(String segUUID) {
			this.segUUID = segUUID;
		}
		public int getInactiveDaysForLoggedInBefore() {
			return inactiveDays_loggedIn;
		}
		public void setInactiveDaysForLoggedInBefore(int nDays) {
			this.inactiveDays_loggedIn = nDays;
		}
		public int getInactiveDaysForNeverLoggedInBefore() {
			return inactiveDays_neverLoggedIn;
		}
		public void setInactiveDaysForNeverLoggedInBefore(int nDays) {
			this.inactiveDays_neverLoggedIn = nDays;
		}
		
		public Entry duplicate() {
			Entry o = new Entry();
			
			o.storeId = this.storeId;
			o.segUUID = this.segUUID;
			o.inactiveDays_loggedIn = this.inactiveDays_loggedIn;
			o.inactiveDays_neverLoggedIn = this.inactiveDays_neverLoggedIn;
			
			return o;
		}
	}
}

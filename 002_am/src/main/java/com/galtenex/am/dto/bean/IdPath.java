/*
 * Represents a slash-separated path whose elements are each an optional store id and an id, plus a
 * flag marking the path as outside a segment. Paths are built with addPath or parse and rendered
 * by toString, which escapes backslash, colon and slash with a backslash so parse can read them
 * back.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;

public class IdPath {
	
	/**
	 * Each element is a String[2] of store id then id. parse can leave a lone value in slot 0 with
	 * slot 1 null, which the getters read as an id with no store.
	 */
	private ArrayList pathIds;
	
	public IdPath() {
		pathIds = new ArrayList();
	}
	
	private String[] pair(int k) {
		if(k < 0 || k > size() - 1) return null;
		return (String[])pathIds.get(k);
	}
	
	public int size() {
		return pathIds.size();
	}
	
	public String getId() {
		return getId(size() - 1);
	}
	
	public String getStoreId() {
		return getStoreId(size() - 1);
	}
	
	public String getStoreId(int index) {
		String[] ss = pair(index);
		if(ss == null) return null;
		return ss[1] != null ? ss[0] : null;
	}
	
	public String getId(int index) {
		String[] ss = pair(index);
		if(ss == null) return null;
		return ss[1] != null ? ss[1] : ss[0];
	}
	
	/**
	 * Returns the ids of every element but the last, or null when there are fewer than two
	 * elements.
	 */
	public String[] getSegmentIds() {
		if(pathIds.size() < 2) return null;
		
		String[] ids = new String[pathIds.size() - 1];
		
		for(int i = 0; i < pathIds.size() - 1; i ++) {
			String[] ss = (String[])pathIds.get(i);
			ids[i] = ss[1] != null ? ss[1] : ss[0];
			
			System.out.println("  ... seg#" + i + ". " + ss[0] + ", " + ss[1]);
		}
		return ids;
	}
	
	private boolean outsideSeg = false;
	
	public boolean isOutsideSegment() {
		return outsideSeg;
	}
	
	private static void wrtesc(StringBuffer b, String s) {
		for(int i = 0; i < s.length(); i ++) {
			char c = s.charAt(i);
			if(c == '\\' || c == ':' || c == '/') b.append('\\');
			b.append(c);
		}
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer();
		
		if(isOutsideSegment()) b.append("//");
		
		for(int i = 0; i < size(); i ++) {
			if(i > 0) b.append('/');
			
			String storeId = getStoreId(i);
			String id = getId(i);
			
			if(storeId != null) {
				wrtesc(b, storeId);
				b.append(':');
			}
			if(id != null) {
				wrtesc(b, id);
			}
		}
		return b.toString();
	}
	
	public IdPath setOutsideSegment(boolean b) {
		this.outsideSeg = b; 
		return this;
	}
	
	public IdPath addPath(String storeId, String id) {
		String[] ss= new String[2];
		// An empty store id is stored as null, so it prints no store prefix.
		ss[0] = (storeId == null || storeId.length() <= 0) ? null : storeId;
		ss[1] = id;
		pathIds.add(ss);
		return this;
	}
	
	/**
	 * Trace: "s1:a/b" becomes "s1:a/b/" so the last element is flushed, giving [s1, a] and [b,
	 * null]. An empty string gives a path with no elements.
	 */
	public static IdPath parse(String s) {
		if(s == null) return null;
		s += '/';
		IdPath id = new IdPath();
		
		int start = 0;
		
		if(s.startsWith("//")) {
			start = 2;
			id.outsideSeg = true;
		}
		else if(s.startsWith("/"))
			start = 1;
		
		StringBuffer b1 = new StringBuffer();
		String[] ss = new String[2]; // pair for store and id

		for(int i = start; i < s.length(); i ++) {
			char c = s.charAt(i);
			if(c == '\\') b1.append(s.charAt(++ i));
			else if(c == '/') {
				if(ss[0] == null) ss[0] = b1.toString();
				else ss[1] = b1.toString();
				id.pathIds.add(ss);
				System.out.println(" ...add " + ss[0] + ", " + ss[1]);
				b1.delete(0, b1.length());
				ss = new String[2];
			}
			else if(c == ':') {
				ss[0] = b1.toString();
				b1.delete(0, b1.length());
			}
			else b1.append(c);
		}
		
		return id;
	}
}

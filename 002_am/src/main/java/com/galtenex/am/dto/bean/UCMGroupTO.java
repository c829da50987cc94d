/*
 * Holds one group's id, GUID and member ids. Only the constructor sets them, but getMembers
 * returns the stored list itself, so the members can still be changed through it.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.List;

/**
 * 用来保存LDAP内群组资讯的Transfer Object
 */
public class UCMGroupTO implements ITransferObject, Comparable<UCMGroupTO> {
	/* Serial Version UID */
	private static final long serialVersionUID = 1L;

	/* 群组ID */
	private String id;
	
	/* 群组GUID */
	private String guid;
	
	/* 群组内的成员ID */
	private List<String> members;

	public UCMGroupTO() {}
	public UCMGroupTO(String id, String guid, List<String> members) {
		this.id = id;
		this.guid = guid;
		this.members = members;
	}

	public String getId() {
	 	return id;
	}

	public String getGuid() {
		return guid;
	}
	
	public List<String> getMembers() {
		return members;
	}

	/**
	 * 按群组ID比较两个UCMGroupTO（不区分大小写）
	 * 
	 * @param       group       要比较的群组
	 * @return      如果两个群组ID相同，回传0
	 */
	@Override
	public int compareTo(UCMGroupTO group) {
		// Throws NullPointerException if either id is null, as after the no-arg constructor. Ids
		// that differ only in case compare equal, so a TreeSet keeps just one of them.
		return id.compareToIgnoreCase(group.id);
	}
	
	@Override
	public String toString() {
		String res = "";
		res += "groupId=" + this.getId() + ",";
		res += "guid=" + this.getGuid() + ",";
		res += "members=" + this.getMembers() + ";";
		return res;
	}
}

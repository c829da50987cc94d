/*
 * Pairs a manager UUID with its subordinates' UUIDs; there are no setters, and
 * deleteSubordinateUUID edits the constructor's list in place.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.List;

/**
 * This is the manager bean
 *
 */
public class ManagerTO implements ITransferObject
{
	private static final long serialVersionUID = 1L;
	
	private String uuid;
	private List<String> subordinateUUIDs;

	public ManagerTO()
	{
		
	}
	
	public ManagerTO(String uuid, List<String> subordinateUUIDs)
	{
		this.uuid = uuid;
		this.subordinateUUIDs = subordinateUUIDs;
	}
		
	public String getUUID()
	{
		return uuid;
	}

	public List<String> getSubordinateUUIDs()
	{
		return subordinateUUIDs;
	}

	/**
	 * Drops only the first equal entry, and an absent UUID changes nothing; the list must be
	 * non-null, which rules out the no-argument constructor.
	 */
	public void deleteSubordinateUUID(String subordinateUUID)
	{
		subordinateUUIDs.remove(subordinateUUID);
	}
}

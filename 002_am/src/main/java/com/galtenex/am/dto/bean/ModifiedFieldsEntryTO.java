/*
 * Carries one indexed entry of modified fields: a flat list of ModifiedFieldTO, plus a two-level
 * map that groups further ModifiedFieldTO lists under an outer and an inner string key. Values are
 * set only through the constructor and are read back through getters that return the stored
 * references.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This bean to holds modified fields list
 *
 */
public class ModifiedFieldsEntryTO implements ITransferObject
{
	private static final long		 serialVersionUID		= 1L;

	@Property
	private Long					 index;

	@Property(type = ArrayList.class, entryType = ModifiedFieldTO.class)
	private List<ModifiedFieldTO>	 changeEntryFields;

	/**
	 * Shape: an outer key maps to an inner map, and an inner key maps to the list of fields for
	 * that pair.
	 */
	@Property(type = HashMap.class, entryType = ModifiedFieldTO.class, recordActualType = true)
	private Map<String, Map<String, List<ModifiedFieldTO>>>
									 specialHandlingFields;

	public ModifiedFieldsEntryTO()
	{

	}

	public ModifiedFieldsEntryTO(	Long index,
									List<ModifiedFieldTO> changeEntryFields,
									Map<String, Map<String, List<ModifiedFieldTO>>> specialhandlingfields)
	{
		this.index = index;
		this.changeEntryFields = changeEntryFields;
		this.specialHandlingFields = specialhandlingfields;
	}

	public Long getIndex()
	{
		return index;
	}

	public List<ModifiedFieldTO> getChangeEntryFieds()
	{
		return changeEntryFields;
	}

	public Map<String, Map<String, List<ModifiedFieldTO>>> getSpecialHandlingFields()
	{
		return specialHandlingFields;
	}
}

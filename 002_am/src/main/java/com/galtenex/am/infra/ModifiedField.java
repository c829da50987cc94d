/*
 * Records one changed field as a name with its old and new values, and converts between that form
 * and ModifiedFieldTO. Dates built locally stay Date objects until toTO turns them into display
 * strings through TypeUtil. Reading from a TO also yields display strings, with missing values
 * shown as "-". toModifiedFields converts a whole list of TOs.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.ModifiedFieldTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ModifiedField implements ITransferObject, IsSerializable, IHasTO
{
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private Object oldValue;
    private Object newValue;
    
    public ModifiedField()
    {    	
    }
    
    /**
     * Null strings are kept as null here, unlike the Date constructor, which stores "-".
     */
    public ModifiedField(String fieldName, String oldValue, String newValue)
    {
    	this.fieldName = fieldName;
    	this.oldValue = oldValue;
    	this.newValue = newValue;
    }
    
    public ModifiedField(String fieldName, Date oldValue, Date newValue)
    {
    	this.fieldName = fieldName;
    	// A missing date is stored as the string "-", so each value can be either a Date or a
    	// String.
    	this.oldValue = (oldValue != null)?oldValue:"-";
    	this.newValue = (newValue != null)?newValue:"-";
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
    
	@Override
	public ITransferObject toTO()
	{
		// Dates are converted to display strings; other values are expected to be strings already.
		return new ModifiedFieldTO(fieldName, toDisplayString(oldValue), toDisplayString(newValue));
	}

	private static String toDisplayString(Object value)
	{
		// null passes through as null; a value that is neither Date nor String makes the cast
		// throw ClassCastException.
		return (value instanceof Date)?TypeUtil.dateToGWTDisplayString((Date)value):(String)value;
	}

	@Override
	public void merge(ITransferObject to)
	{
	}

	@Override
	public void merge(ITransferObject to, Map<String, String> params, Map<String, Object> cachedObjects)
	{
	}
	
	/**
	 * Date values from the TO are stored as display strings rather than Date, so a later toTO
	 * passes them through unchanged.
	 */
	public ModifiedField(ModifiedFieldTO to)
	{
		this.fieldName = to.getFieldName();
		
		// new value is date
		if (to.getNewDate() != null)
		{
			// convert date value to GWT display string
			this.newValue = TypeUtil.dateToGWTDisplayString(to.getNewDate());
		}
		else
		{
			this.newValue = (to.getNewValue() == null)?"-":to.getNewValue();
		}
		
		// old value is date
		if (to.getOldDate() != null)
		{
			// convert date value to GWT display string
			this.oldValue = TypeUtil.dateToGWTDisplayString(to.getOldDate());
		}
		else
		{
			this.oldValue = (to.getOldValue() == null)?"-":to.getOldValue();
		}
	}
	
	public static List<ModifiedField> toModifiedFields(List<ModifiedFieldTO> toList)
	{
		List<ModifiedField> list = new ArrayList<ModifiedField>();
		// A null or empty input gives an empty list, never null.
		if (toList != null && toList.size() > 0)
		{
			for (ModifiedFieldTO to : toList)
			{
				list.add(new ModifiedField(to));
			}
		}
		
		return list;
	}
}

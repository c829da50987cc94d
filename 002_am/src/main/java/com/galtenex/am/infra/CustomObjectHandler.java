package com.galtenex.am.infra;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

import org.hibernate.Session;

/**
 * <h3>Title:</h3><p> CustomObjectHandler implementation </p>
 */
public class CustomObjectHandler extends BaseObjectHandler {

	/**
	 * Constructor
	 */
	public CustomObjectHandler(HibernatePersistenceProvider hpProvider) {
		super(hpProvider);
	}
	
	/**
	 * Wrapper method for calling specific <code>ChangeEntry.ChangeAction</code>
	 * based on passed change entry. 
	 * For Example - for the 'setId' action
	 *             - this method will set the id.
	 *             
	 * @param amSession access manager session
	 * @param hSession hibernate session
	 * @param modifiedObject Modified object
	 * @param persistedObject Object found in the database
	 * @param persistedAttrs Object attributes in the database
	 * @param changeEntry Change entry to be applied
	 * @param params Extra handling parameters
	 */
	@Override
	protected void invokeObjectChange(ISession amSession, Session hSession, BaseObject modifiedObject, BaseObject persistedObject, Map<String, Attribute> persistedAttrs, ChangeEntry changeEntry, Map params) {
		ChangeEntry.ChangeAction action = changeEntry.getAction();
		// The array is a snapshot of the values. setId reads only the first one, and a value that
		// is not a String would throw ClassCastException.
		Object[] propValues = changeEntry.getPropertyValues().toArray();

		// Only setId is handled here, by setting the id straight on the persisted object. Every
		// other action goes to BaseObjectHandler.
		if (ChangeEntry.ChangeAction.BaseObject.setId.equals(action)) persistedObject.setId((String) propValues[0]);
		else super.invokeObjectChange(amSession, hSession, modifiedObject, persistedObject, persistedAttrs, changeEntry, params);
	}
	
	/**
	 * Method for retrieving the handled-type of objects
	 * @return String a handled-type object which is <code>CustomObject</code>
	 */	
	@Override
	public String getHandledObject() {
		return EnumConstant.ObjectClass.CustomObject.name();
	}

}

package com.galtenex.am.infra;

import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * <dl><dt><b>Title:</b></dt><dd>ChangeEntryHandler implementation</dd>
 * <dt><b>Description:</b><dt><dd>Object Handler class for CUD (create/update/delete)
 * operations on ChangeEntry objects
 * 
 *
 */
public class ChangeEntryHandler implements IHibernateObjectHandler {
	
	private static final Logger log = LogManager.getLogger(ChangeEntryHandler.class);
	private final HibernatePersistenceProvider hpProvider;
	private String packageName;
	
	/**
	 * Constructor
	 * 
	 * @param hp Hibernate persistence provider
	 */
	public ChangeEntryHandler(HibernatePersistenceProvider hp) {
		hpProvider = hp;
		packageName = ChangeEntry.class.getPackage().getName();
	}
	
	/**
	 * Creates new ISaveable object instance within the given objectClass
	 * 
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param objectClass the object class we need to create new instance of
	 * @param params extra handling parameters
	 * @return new ISaveable object instance
	 */
	@Override
	public ISaveable create(ISession amSession, Session hSession, EnumConstant.ObjectClass objectClass, Map params) {
		return new ChangeEntry();
	}

	/**
	 * Deletes the object from the database
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param object object to be deleted
	 * @param params extra handling parameters
	 */
	@Override
	public void delete(ISession amSession, Session hSession, IReadOnly object, Map params) {
		// A null object reaches object.getClass() here and throws NullPointerException, not
		// IllegalArgumentException.
		if(!(object instanceof ChangeEntry)) throw new IllegalArgumentException("Object is not ChangeEntry=" + object.getClass());
		hSession.delete(object);
	}

	/**
	 * Returns the given ChangeEntry as editable object.
	 * 	
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param object object to be edited
	 * @param params extra handling parameters
	 * @return editable instance
	 */
	@Override
	public IEditable edit(ISession amSession, Session hSession, IReadOnly object, Map params) {
		ChangeEntry changeEntry;
		if((object == null) || !(object instanceof ChangeEntry)) throw new IllegalArgumentException("Invalid object"+(object != null ? ", object class="+object.getClass() : "")+", object="+object+". Object should be an instance of ChangeEntry implementation");
		// This hands back the same instance it was given rather than a copy, even though the
		// ChangeEntry reports isEditable() as false.
		changeEntry = (ChangeEntry)getComplete(amSession, hSession, (ChangeEntry)object, params);
		return changeEntry;
	}

	/**
	 * Returns the complete object; a ChangeEntry needs no further loading
	 * 
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param object AMObject to be loaded
	 * @param params extra parameters
	 */
	@Override
	public IReadOnly getComplete(ISession amSession, Session hSession, IReadOnly object, Map params) {
	    // changeEntry has no transient fields or collections, and which are not handled by persistent calls
	    // so nothing here
		return object;
	}
	
	/**
	 * Returns the complete objects; ChangeEntry objects need no further loading
	 * 
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param objects array of ChangeEntry objects to be loaded
	 * @param params extra parameters
	 */
	@Override
	public IReadOnly[] getComplete(ISession amSession, Session hSession, IReadOnly[] objects, Map params) {
	    // changeEntry has no transient fields or collections, and which are not handled by persistent calls
	    // so nothing here
		return objects;
	}
	
	/**
	 * Gets the handled object class
	 * @return handled object class
	 */
	@Override
	public String getHandledObject() {
		return EnumConstant.ObjectClass.ChangeEntry.name();
	}

	/**
	 * Executes low level method for persisting (create) an object
	 * 
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param object The object to be persisted
	 * @param params extra handling parameters
	 */
	@Override
	public void persist(ISession amSession, Session hSession, ISaveable object, Map params) {
		if((object == null) || !(object instanceof ChangeEntry)) throw new IllegalArgumentException("Invalid object"+(object != null ? ", object class="+object.getClass() : "")+", object="+object+". Object should be an instance of ChangeEntry implementation");
		// save and persist both end in Hibernate's save, so each call inserts a new row and never
		// updates an existing one.
		hSession.save(object);
	}

	/**
	 * Saves an object by persisting it
	 * 
	 * @param amSession access manager session
	 * @param hSession  hibernate session
	 * @param object The object to be saved
	 * @param params extra handling parameters
	 */
	@Override
	public void save(ISession amSession, Session hSession, ISaveable object, Map params) {
		if((object == null) || !(object instanceof ChangeEntry)) throw new IllegalArgumentException("Invalid object, object="+object+". Object should be an instance of ChangeEntry");
		// The type check in persist runs again here because persist is public and can be called
		// directly.
		persist(amSession, hSession, object, params);
	}

}

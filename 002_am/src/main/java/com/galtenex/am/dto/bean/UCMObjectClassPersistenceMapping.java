/*
 * Ties each credential ObjectClass value to the transfer-object class that persists it, and marks
 * whether that kind can be checked out. getPersistenceClass(ObjectClass) scans the constants in
 * declaration order and returns the first one whose ObjectClass is the same reference. It throws
 * IllegalArgumentException for any ObjectClass not listed, including null.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;

public enum UCMObjectClassPersistenceMapping {

	// Explicit Mapping of Object Class to Persistence Class
	UCMCredential(ObjectClass.UCMCredential, UCMCredentialTO.class,true),
	UCMCredentialMultiPart(ObjectClass.UCMCredentialMultipart, UCMCredentialMultipartTO.class, false),
	UCMCredentialPart(ObjectClass.UCMCredentialPart, UCMCredentialPartTO.class,true),
	UCMCredentialPrivileged(ObjectClass.UCMCredentialPrivileged, UCMCredentialPrivileged.class,true),
	UCMCredentialRoot(ObjectClass.UCMCredentialRoot, UCMCredentialRoot.class,true),
	UCMCredentialFunctionalAcct(ObjectClass.UCMCredentialFunctionalAcct, UCMCredentialFunctionalAcctTO.class, true),
	UCMCredentialGatewayAcct(ObjectClass.UCMCredentialGatewayAcct, UCMCredentialGatewayAcctTO.class, false),
	UCMCredentialLinkedAccount(ObjectClass.UCMCredentialLinkedAccount, UCMCredentialLinkedAccountTO.class, false);
	
	private final ObjectClass objectClass;
	private final Class<?> persistenceClass;
	private final boolean checkoutable;

	/**
	 * The third argument sets checkoutable; five of the eight entries pass true.
	 */
	private UCMObjectClassPersistenceMapping(final ObjectClass p_objectClass,final Class<?> p_persistenceClass,boolean checkable) {
		this.objectClass=p_objectClass;
		this.persistenceClass=p_persistenceClass;
		this.checkoutable=checkable;
	}

	public boolean isCheckoutable(){
		return checkoutable;
	}
	
	public ObjectClass getObjectClass(){
		return this.objectClass;
	}

	public Class<?> getPersistenceClass(){
		return this.persistenceClass;
	}
	
	// Utility Methods
	public static Class<?> getPersistenceClass(final ObjectClass p_objectClass){

		for(final UCMObjectClassPersistenceMapping oc: UCMObjectClassPersistenceMapping.values()) {
			// If two entries shared an ObjectClass, the one declared first would win.
			if(oc.getObjectClass()==p_objectClass)
				return oc.getPersistenceClass();
		}

		throw new IllegalArgumentException("UCM related ObjectClass: " + p_objectClass + " is not mapped with persistence class");
	}

	/**
	 * values() returns a fresh array on each call, so callers may change it without affecting the
	 * enum.
	 */
	public static UCMObjectClassPersistenceMapping[] getAllObjectClasses(){
		return UCMObjectClassPersistenceMapping.values();
	}

}

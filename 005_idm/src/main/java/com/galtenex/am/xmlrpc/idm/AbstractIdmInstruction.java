/*
 * Builds nested instruction maps in which an entitlement holds roles and attribute instructions,
 * and a role holds scopes. Each nested class writes its identifying strings into the shared map $m
 * in its constructor. Its add and remove methods change a child list and then rebuild that list's
 * array of child maps, so the map follows every list change. The array for an entitlement's roles
 * is built from each role's toMap at the moment the entitlement's own list changes.
 */
package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.idmcore.AbstractAttributeInstruction;

import java.util.ArrayList;

/**
 * These classes group other instructions together and keep their map form in sync.
 */
public abstract class AbstractIdmInstruction extends com.galtenex.am.xmlrpc.idmcore.AbstractIdmInstruction {
/**
 * Package-private, so only classes in this package can extend it or its nested classes.
 */
AbstractIdmInstruction() {}


public static abstract class AbstractEntitlement extends AbstractIdmInstruction {
	AbstractEntitlement(String resourceUUID) {
		$m.set("resourceUUID",resourceUUID);
	} // AbstractEntitlement()
	
	/**
	 * Both lists accept duplicates and keep insertion order, which becomes the order of the arrays
	 * stored under roles and attributes.
	 */
	protected ArrayList roles = new ArrayList();
	protected ArrayList attributes = new ArrayList();
	public void add(AbstractRole r) {
		roles.add(r);
		update();
	} // add()
	
	/**
	 * ArrayList.remove drops only the first element equal to r; if none matches, the list is
	 * unchanged but the arrays are still rebuilt.
	 */
	public void remove(AbstractRole r) {
		roles.remove(r);
		update();
	} // remove()
	
	public void add(AbstractAttributeInstruction a) {
		attributes.add(a);
		update();
	} // add()
	
	public void remove(AbstractAttributeInstruction a) {
		attributes.remove(a);
		update();
	} // remove()
	
	/**
	 * Rebuilds both arrays, not only the one whose list changed; with two roles and no attributes,
	 * roles gets two maps in add order and attributes gets an empty array.
	 */
	private void update() {
		Object[] oo = new Object[roles.size()];
		for (int i=0;i<oo.length;i++)
			oo[i]=((AbstractRole) roles.get(i)).toMap();
		$m.set("roles",(Object)oo);
		oo = new Object[attributes.size()];
		for (int i=0;i<oo.length;i++)
			oo[i]=((AbstractAttributeInstruction) attributes.get(i)).toMap();
		$m.set("attributes",(Object)oo);
		
	} // update()
} // class AbstractEntitlement

public static abstract class AbstractRole extends AbstractIdmInstruction {
	AbstractRole(String resourceUUID,String ITRoleUUID) {
		$m.set("resourceUUID",resourceUUID);
		$m.set("ITRoleUUID",ITRoleUUID);
	} // AbstractRole()
	
	protected ArrayList scopes = new ArrayList();
	public void add(AbstractRoleScope r) {
		scopes.add(r);
		update();
	} // add()
	
	public void remove(AbstractRoleScope r) {
		scopes.remove(r);
		update();
	} // remove()
	
	private void update() {
		Object[] oo = new Object[scopes.size()];
		for (int i=0;i<oo.length;i++)
			oo[i]=((AbstractRoleScope) scopes.get(i)).toMap();
		$m.set("scopes",(Object)oo);
	} // update()
} // class AbstractRole

public static abstract class AbstractRoleScope extends AbstractIdmInstruction {
	AbstractRoleScope(String ITRoleUUID,String scopeUUID,String scopeValue) {
		$m.set("ITRoleUUID",ITRoleUUID);
		$m.set("scopeUUID",scopeUUID);
		$m.set("scopeValue",scopeValue);
	} // AbstractRoleScope()
} // class AbstractRoleScope

} // class AbstractIdmInstruction

/*
 * Base for instructions sent to the server: every instance writes the result of getServerClassName
 * under "_class" in its constructor, before any subclass constructor body runs. The nested bases
 * form a hierarchy in which an entitlement holds roles and attribute instructions, and a role
 * holds scopes. Each container keeps Java lists of its children. After every add or remove it
 * rewrites its own entry ("scopes", or "roles" and "attributes") as an array of the children's
 * toMap results, in list order.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.ArrayList;

public abstract class AbstractIdmInstruction extends AbstractMapTO {

	/**
	 * Called from this class's constructor, so an implementation must not depend on subclass
	 * fields, which are not yet initialized then.
	 */
	protected abstract String getServerClassName();
	
	protected AbstractIdmInstruction() {
		$m.set("_class",getServerClassName());
	}
	
	public static abstract class AbstractRole extends AbstractIdmInstruction {
		AbstractRole(String resourceUUID,String ITRoleUUID) {
			$m.set("resourceUUID",resourceUUID);
			$m.set("ITRoleUUID",ITRoleUUID);
		}

		protected ArrayList scopes = new ArrayList();
		
		public void add(AbstractRoleScope scope) {
			scopes.add(scope);
			update();
		}
		
		/**
		 * ArrayList.remove(Object) drops only the first element equal to the argument; if none
		 * matches, the list is unchanged but the array entry is still rebuilt.
		 */
		public void remove(AbstractRoleScope scope) {
			scopes.remove(scope);
			update();
		}
		
		private void update() {
			Object[] os = new Object[scopes.size()];
			for (int i=0; i<os.length; i++) {
				os[i] = ((AbstractRoleScope)scopes.get(i)).toMap();
			}
			$m.set("scopes",os);
		}
	}

	public static abstract class AbstractRoleScope extends AbstractIdmInstruction {
		AbstractRoleScope(String ITRoleUUID,String scopeUUID,String scopeValue) {
			$m.set("ITRoleUUID",ITRoleUUID);
			$m.set("scopeUUID",scopeUUID);
			$m.set("scopeValue",scopeValue);
		}
	}
	
	public static abstract class AbstractEntitlement extends AbstractIdmInstruction {
		AbstractEntitlement(String resourceUUID) {
			$m.set("resourceUUID",resourceUUID);
		}

		protected ArrayList roles = new ArrayList();
		protected ArrayList attributes = new ArrayList();
		
		public void add(AbstractRole role) {
			roles.add(role);
			update();
		}
		
		public void remove(AbstractRole role) {
			roles.remove(role);
			update();
		}
		
		public void add(AbstractAttributeInstruction attributeInstruction) {
			attributes.add(attributeInstruction);
			update();
		}
		
		public void remove(AbstractAttributeInstruction attributeInstruction) {
			attributes.remove(attributeInstruction);
			update();
		}
		
		/**
		 * Rebuilds both arrays together, so adding a role also refreshes "attributes" and the
		 * other way round; an empty list gives its key a zero-length array.
		 */
		private void update() {
			Object[] os = new Object[roles.size()];
			for (int i=0; i<os.length; i++) {
				os[i] = ((AbstractRole)roles.get(i)).toMap();
			}
			$m.set("roles", os);
			
			os = new Object[attributes.size()];
			for (int i=0; i<os.length; i++) {
				os[i] = ((AbstractAttributeInstruction)attributes.get(i)).toMap();
			}
			$m.set("attributes", os);
		}
	}
}

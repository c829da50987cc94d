/*
 * Same realmId attribute and unassignRealm bean mapping as UnassignRealmSubIns, under its own
 * class name.
 */
package com.galtenex.am.server.soap.dto;

public class UnassignRealm extends UnassignRealmSubIns {
	
}

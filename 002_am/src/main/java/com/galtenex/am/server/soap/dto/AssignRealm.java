/*
 * Adds nothing to AssignRealmSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class AssignRealm extends AssignRealmSubIns
{

}

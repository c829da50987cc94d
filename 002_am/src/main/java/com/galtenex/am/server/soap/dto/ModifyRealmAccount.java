/*
 * Adds nothing to ModifyRealmAccountSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class ModifyRealmAccount extends ModifyRealmAccountSubIns
{

}

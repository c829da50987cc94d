/*
 * Adds nothing to AssignSamlAppSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class AssignSamlApp extends AssignSamlAppSubIns
{

}

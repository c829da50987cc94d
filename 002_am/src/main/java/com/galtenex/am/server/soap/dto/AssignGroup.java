/*
 * Adds nothing to AssignGroupSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class AssignGroup extends AssignGroupSubIns
{

}

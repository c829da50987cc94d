/*
 * Adds nothing to AssignTokenSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class AssignToken extends AssignTokenSubIns
{

}

/*
 * Adds nothing to RemoveAttributeSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class RemoveAttribute extends RemoveAttributeSubIns
{

}

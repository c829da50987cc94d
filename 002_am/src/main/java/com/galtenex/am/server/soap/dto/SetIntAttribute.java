/*
 * Adds nothing to SetIntAttributeSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class SetIntAttribute extends SetIntAttributeSubIns
{

}

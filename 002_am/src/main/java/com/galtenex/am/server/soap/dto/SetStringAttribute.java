/*
 * Adds nothing to SetStringAttributeSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class SetStringAttribute extends SetStringAttributeSubIns
{

}

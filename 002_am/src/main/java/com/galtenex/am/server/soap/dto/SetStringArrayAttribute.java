/*
 * Adds nothing to SetStringArrayAttributeSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class SetStringArrayAttribute extends SetStringArrayAttributeSubIns
{

}

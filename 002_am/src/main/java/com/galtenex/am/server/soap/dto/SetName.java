/*
 * Adds nothing to SetNameSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class SetName extends SetNameSubIns
{

}

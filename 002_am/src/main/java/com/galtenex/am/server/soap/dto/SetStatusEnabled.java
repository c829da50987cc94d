/*
 * Adds nothing to SetStatusEnabledSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class SetStatusEnabled extends SetStatusEnabledSubIns
{

}

/*
 * Same spId attribute and bean mapping as UnassignSamlAppSubIns, under its own class name.
 */
package com.galtenex.am.server.soap.dto;

public class UnassignSamlApp extends UnassignSamlAppSubIns {
	
}

/*
 * Same XML attributes and unassignGroup bean mapping as UnassignGroupSubIns, under its own class
 * name.
 */
package com.galtenex.am.server.soap.dto;

public class UnassignGroup extends UnassignGroupSubIns {

	
	
}

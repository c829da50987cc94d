/*
 * Same vendor and serialNumber attributes and bean mapping as UnassignTokenSubIns, as its own
 * class.
 */
package com.galtenex.am.server.soap.dto;

public class UnassignToken extends UnassignTokenSubIns {
	
}

/*
 * Adds nothing to SetSegmentSubIns; it binds and converts exactly as that class does.
 */
package com.galtenex.am.server.soap.dto;

public class SetSegment extends SetSegmentSubIns
{
	
}

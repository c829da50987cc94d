/*
 * Holds four optional string attributes that name the realms to assign and unassign, and the token
 * status after each.
 */
package com.galtenex.am.server.soap.dto;

import javax.xml.bind.annotation.XmlAttribute;

public class TokenAssignmentParams
{
	@XmlAttribute
	public String realmIdToAssign;
	@XmlAttribute
	public String realmIdToUnassign;
	@XmlAttribute
	public String tokenStatusAfterAssignment;
	@XmlAttribute
	public String tokenStatusAfterUnassignment;
}

/*
 * Collects the result of moving tokens between token groups: the group unassigned, the group
 * reassigned to, and the distinct tokens affected, whose count is the list size.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

public class ReassignTokenGroupResultTO implements ITransferObject {
	private static final long serialVersionUID = 1L;
	private TokenGroupTO grpUnassign;
	private TokenGroupTO grpReassign;
	private List<TokenTO> tokens = new ArrayList<TokenTO>();
	
	public int getNumOfTokensReassignedGroup() { return tokens.size(); }
	public TokenGroupTO getTokenGroupReassign() { return grpReassign; }
	public void setTokenGroupReassign(TokenGroupTO tokenGroup) { this.grpReassign = tokenGroup;	}	
	public TokenGroupTO getTokenGroupUnassign() { return grpUnassign; }
	public void setTokenGroupUnassign(TokenGroupTO tokenGroup) { this.grpUnassign = tokenGroup; }	
	public List<TokenTO> getTokens() { return tokens; }	
	/**
	 * Skips a token already present by equals, so addToken never adds a duplicate; contains scans
	 * the whole list, making each add linear in its size.
	 */
	public void addToken(TokenTO token) {
		if(!tokens.contains(token))
			tokens.add(token);
	}	
}

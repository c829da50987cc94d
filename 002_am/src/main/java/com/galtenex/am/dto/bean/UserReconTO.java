/*
 * Wraps a list of strings named unavailableUsers, which is empty by default or taken from the
 * caller.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.ArrayList;
import java.util.List;

public class UserReconTO implements ITransferObject {
	private static final long serialVersionUID = 1L;
	
	private List<String> unavailableUsers;

	
	public UserReconTO() {
		unavailableUsers = new ArrayList<String>();
	}

	/**
	 * Keeps the caller's list itself, including null, so later changes to that list show through
	 * the getter.
	 */
	public UserReconTO(List<String> unavailableUsers) {
		this.unavailableUsers = unavailableUsers;
	}

	public List<String> getUnavailableUsers() {
		return unavailableUsers;
	}

}

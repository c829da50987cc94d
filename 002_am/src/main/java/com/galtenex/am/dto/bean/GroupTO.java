/*
 * Principal transfer object that also carries a set of user UUID strings, which readers see only
 * through an unmodifiable view.
 */
package com.galtenex.am.dto.bean;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GroupTO extends PrincipalTO {
	
	private static final long serialVersionUID = 1L;

	@Property(type = HashSet.class, entryType = String.class)
	private Set<String> userUUIDs;
	
	public GroupTO() {
		this.userUUIDs = new HashSet<String>();
	}
	
	/**
	 * A null set falls back to the empty set made just above. A non-null set is kept as is, so
	 * later changes the caller makes to it show through getUserUUIDs.
	 */
	public GroupTO(PrincipalTO o, Set<String> userUUIDs) {
		super(o);
		this.userUUIDs = new HashSet<String>();
		if(userUUIDs != null) {
			this.userUUIDs = userUUIDs;
		}
	}
	
	public Set<String> getUserUUIDs() { 
		return Collections.unmodifiableSet(userUUIDs);
	}
	
}

/*
 * Wraps a ManagerTO and resolves the manager's user object once, at construction. The subordinate
 * UUIDs in the transfer object are turned either into principals or into ManagerAssignment
 * relations for the repository to persist. The transfer object is kept as given and returned as is
 * by toManagerTO.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.ManagerTO;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Manager {

	 	 private static final Logger log = LogManager.getLogger(PersistenceManager.class);

	private static final long serialVersionUID = 1L;

	private ManagerTO to;
	private IUser manager;

	public Manager(ManagerTO to) {
		this.to = to;
		// The cast requires the looked-up object to be an IUser. getId relies on this lookup
		// having found one, while getManagerSubordinateRelations checks for null.
		manager = (IUser) QueryUtil.getCompleteObject(to.getUUID());
	}

	public String getId() {
		return manager.getId();
	}

	public String getUUID() {
		return to.getUUID();
	}

	public List<String> getSubordinateUUIDs() {
		return to.getSubordinateUUIDs();
	}

	public List<IPrincipal> getSubordinates() {
		List<IPrincipal> subordinates = new ArrayList<IPrincipal>();
		// Each UUID is resolved through UserRepository.getPrincipalByShortLiveCache and whatever
		// it returns is added, so the list has one entry per UUID, in order.
		for (String uuid : getSubordinateUUIDs()) {
			IPrincipal subordinate = UserRepository.getPrincipalByShortLiveCache(uuid);
			subordinates.add(subordinate);
		}
		return subordinates;
	}

	public List<ManagerAssignment> getManagerSubordinateRelations() {
		List<ManagerAssignment> managerSubordinateRelations = new ArrayList<ManagerAssignment>();

		List<String> subordinateUUIDs = getSubordinateUUIDs();
		// Unresolved subordinates are skipped, so UUIDs [a, b] with only a found yield one
		// assignment. A null UUID list or an unresolved manager yields an empty list and an error
		// log entry.
		if (subordinateUUIDs != null && manager != null) {
			for (String uuid : subordinateUUIDs) {
				IPrincipal subordinate = UserRepository.getPrincipalByShortLiveCache(uuid);
				if (subordinate != null) {
					ManagerAssignment managerAssignment = new ManagerAssignment();
					managerAssignment.setManager(manager);
					managerAssignment.setSubordinate(subordinate);
					managerSubordinateRelations.add(managerAssignment);
				}
			}
		} else
			log.error("ManagerTO null");

		return managerSubordinateRelations;
	}

	public ManagerTO toManagerTO() {
		return to;
	}

}

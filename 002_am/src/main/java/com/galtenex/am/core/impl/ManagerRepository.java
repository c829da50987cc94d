/*
 * Persists manager-subordinate links as ManagerOf TwoWayRelations and reads them back. Each write
 * method turns a ManagerTO into a Manager, collects its assignments as relations with the deleting
 * flag set or cleared, and sends them in one saveAll batch through the update service. The read
 * methods query TwoWayRelation by manager UUID (object 1) or by subordinate UUID (object 2). A
 * manager counts as existing only while at least one ManagerOf relation names it as object 1, and
 * findManagerByUUID is what edit and create use to report the stored state after saving.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ManagerTO;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerRepository {
	
	/**
	 * The server context is taken once per repository instance; the static query methods fetch
	 * J2seServerContext themselves.
	 */
	private BaseServerContext cx = J2seServerContext.getInstance();

	private UserRepository repository;

	public ManagerTO editManager(ISession session, ManagerTO oldManagerTO, ManagerTO newManagerTO) {
		// First we remove old relationships and then create the new relationships

		// Delete old relationships
		Manager oldManager = new Manager(oldManagerTO);
		// Both sides are resolved before anything is saved, so the delete list reflects the old
		// state the caller passes in, not what is stored.
		Manager newManager = new Manager(newManagerTO);
		List<TwoWayRelation> saveableRelations = new ArrayList<TwoWayRelation>();
		List<ManagerAssignment> managerAssignments = oldManager.getManagerSubordinateRelations();
		for (ManagerAssignment managerAssignment : managerAssignments) {
			TwoWayRelation relationToRemove = managerAssignment.toTwoWayRelation();
			relationToRemove.setDeleting(true);
			saveableRelations.add(relationToRemove);
		}

		// Add new relationships
		managerAssignments = newManager.getManagerSubordinateRelations();
		for (ManagerAssignment managerAssignment : managerAssignments) {
			TwoWayRelation relationToRemove = managerAssignment.toTwoWayRelation();
			relationToRemove.setDeleting(false);
			saveableRelations.add(relationToRemove);
		}

		Map<String, String> params = new HashMap<String, String>();
		// An empty batch is not sent. The manager is still re-read, and the result is null if no
		// ManagerOf relation for the new UUID remains.
		if (saveableRelations.size() > 0) {
			cx.getUpdateService().saveAll(session, saveableRelations.toArray(
					new ISaveable[saveableRelations.size()]), params);
		}
		Manager result = findManagerByUUID(session, newManagerTO.getUUID());
		return result == null ? null : result.toManagerTO();
	}
 

	public ManagerTO createManager(ISession session, ManagerTO managerTO) {
		Manager manager = new Manager(managerTO);

		List<TwoWayRelation> saveableRelations = new ArrayList<TwoWayRelation>();
		List<ManagerAssignment> managerAssignments = manager.getManagerSubordinateRelations();
		for (ManagerAssignment managerAssignment : managerAssignments) {
			TwoWayRelation saveableRelation = managerAssignment.toTwoWayRelation();
			saveableRelations.add(saveableRelation);
		}
		Map<String, String> params = new HashMap<String, String>();
		// The relations are saved only if the manager does not exist yet.
		Manager managerAvailable = findManagerByUUID(session, managerTO.getUUID());
		// Because existence means having stored relations, calling this for a manager who already
		// has subordinates saves nothing and returns the stored subordinates rather than those in
		// managerTO.
		if (managerAvailable == null && saveableRelations.size() > 0) {
			cx.getUpdateService().saveAll(session, saveableRelations.toArray(
					new ISaveable[saveableRelations.size()]), params);
		}
		Manager result = findManagerByUUID(session, managerTO.getUUID());

		return result == null ? null : result.toManagerTO();
	}

	public void deleteManager(ISession session, ManagerTO managerTO) {
		Manager manager = new Manager(managerTO);

		List<TwoWayRelation> saveableRelations = new ArrayList<TwoWayRelation>();
		List<ManagerAssignment> managerAssignments = manager.getManagerSubordinateRelations();
		for (ManagerAssignment managerAssignment : managerAssignments) {
			TwoWayRelation saveableRelation = managerAssignment.toTwoWayRelation();
			// Every current assignment is marked for deletion; with no resolvable subordinates
			// nothing is sent.
			saveableRelation.setDeleting(true);
			saveableRelations.add(saveableRelation);
		}

		Map<String, String> params = new HashMap<String, String>();
		if (saveableRelations.size() > 0) {
			cx.getUpdateService().saveAll(session, saveableRelations.toArray(
					new ISaveable[saveableRelations.size()]), params);
		}

	}

	public Manager findManagerByUUID(ISession session, String uuid) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		List<String> subordinateUUIDs = new ArrayList<String>();
		StringBuffer queryString = new StringBuffer("from TwoWayRelation");
		List queryParams = new ArrayList();
		queryString.append(" where name=?");
		queryParams.add(EnumConstant.RelationNameTO.ManagerOf);
		queryString.append(" and object1UUID=?");
		queryParams.add(uuid);
		Map<String, String> params = new HashMap<String, String>();
		// Positional parameters fill the ? markers in order: first the relation name ManagerOf,
		// then the manager UUID.
		List<TwoWayRelation> listResult = queryService.findByQuery(session, queryString.toString(), queryParams, params);

		List<ManagerAssignment> managerAssignments = ManagerAssignment.valueOf(listResult);
		if (managerAssignments != null && !managerAssignments.isEmpty()) {
			// The query makes every row's object1UUID equal uuid, so the first row stands for all;
			// building the Manager then resolves that UUID to a user through QueryUtil.
			String managerUUID = managerAssignments.get(0).getManagerUUID();
			for (ManagerAssignment managerAssignment : managerAssignments) {
				subordinateUUIDs.add(managerAssignment.getSubordinateUUID());
			}

			ManagerTO manager = new ManagerTO(managerUUID, subordinateUUIDs);
			return new Manager(manager);
		} else {
			return null;
		}

	}

	public static IUser getManagerOfSubordinate(ISession session, String subordinateUUID) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		StringBuilder queryString = new StringBuilder("from TwoWayRelation");
		List queryParams = new ArrayList();
		queryString.append(" where name=?");
		queryParams.add(EnumConstant.RelationNameTO.ManagerOf);
		queryString.append(" and object2UUID=?");
		queryParams.add(subordinateUUID);
		Map<String, String> params = new HashMap<String, String>();
		List<TwoWayRelation> results = queryService
				.findByQuery(session, queryString.toString(), queryParams, params);
		// Only the first matching relation is used, so a subordinate linked to several managers
		// reports whichever row the query returned first. With no rows the result is null.
		if (results.size() > 0) {
			List<ManagerAssignment> managerAssignments = ManagerAssignment.valueOf(results);
			if (managerAssignments != null) {
				ManagerAssignment managerAssignment = managerAssignments.get(0);
				if (managerAssignment != null) {
					return managerAssignment.getManager();
				}
			}
		}
		return null;
	}

	public static List<IPrincipal> getSubordinatesOfManager(ISession session, String managerUUID) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();
		StringBuilder queryString = new StringBuilder("from TwoWayRelation");
		List queryParams = new ArrayList();
		queryString.append(" where name=?");
		queryParams.add(EnumConstant.RelationNameTO.ManagerOf);
		queryString.append(" and object1UUID=?");
		queryParams.add(managerUUID);
		Map<String, String> params = new HashMap<String, String>();
		List<TwoWayRelation> results = queryService
				.findByQuery(session, queryString.toString(), queryParams, params);
		// No rows give an empty list, and null comes back only when the query itself returns null.
		// Each entry is resolved separately through ManagerAssignment.getSubordinate.
		List<ManagerAssignment> managerAssignments = ManagerAssignment.valueOf(results);
		List<IPrincipal> subordinates = new ArrayList<IPrincipal>();
		if (managerAssignments != null) {
			for (ManagerAssignment managerAssignment : managerAssignments) {
				subordinates.add(managerAssignment.getSubordinate());
			}
			return subordinates;
		}
		return null;
	}

	public List<IUser> findAllManagers(ISession session, Map<String, String> params) {
		IQueryService queryService = J2seServerContext.getInstance().getQueryService();

		List<IUser> results = new ArrayList<IUser>();

		// Without a userStore key the result is an empty list. The domain store or an empty value
		// takes the first branch, which loads the manager objects themselves and applies the
		// optional Id and name filters.
		if (params.containsKey("userStore")) {
			if (params.get("userStore").equals(IUserStore.DOMAIN_STORE_ID) || params.get("userStore").length() == 0) {

				StringBuilder queryString = new StringBuilder("from BaseObject");
				List queryParams = new ArrayList();
				queryString
						.append(" where UUID in (select distinct object1UUID from TwoWayRelation where name=?)");
				queryParams.add(EnumConstant.RelationNameTO.ManagerOf);
				if (params.get("Id") != null) {
					queryString.append(" and id=?");
					queryParams.add(params.get("Id"));
				}
				if (params.get("name") != null) {
					queryString.append(" and name=?");
					queryParams.add(params.get("name"));
				}
				if (params.get("userStore") != null) {
					queryString.append(" and UUID like ?");
					// The store id is matched as a substring of the UUID; for example, userStore
					// ds1 becomes the pattern %ds1%.
					queryParams.add("%" + params.get("userStore") + "%");
				}
				Map<String, String> prm = new HashMap<String, String>();
				results = queryService.findByQuery(session, queryString.toString(), queryParams, prm);
			} else {

				// Other stores select only distinct manager UUIDs containing the store id and
				// resolve each through UserRepository; the Id and name parameters are not applied
				// on this path.
				StringBuilder queryString = new StringBuilder("select distinct object1UUID from TwoWayRelation");
				List queryParams = new ArrayList();
				queryString.append(" where name=?");
				queryParams.add(EnumConstant.RelationNameTO.ManagerOf);

				queryString.append(" and object1UUID like ?");
				queryParams.add("%" + params.get("userStore") + "%");

				Map<String, String> prm = new HashMap<String, String>();

				List<String> listUUIDs = queryService.findByQuery(session, queryString.toString(), queryParams, prm);

				for (String uuid : listUUIDs) {

					IUser user = (IUser) UserRepository.getPrincipalByShortLiveCache(uuid);
					results.add(user);
					
				}
			}
		}

		return results;
	}

}

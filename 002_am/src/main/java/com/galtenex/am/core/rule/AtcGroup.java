/*
 * Rule antecedent on group membership that also pages group choices for the admin console.
 * evaluate matches the user's group UUIDs against the chosen UUID list under an ALL or ANY
 * operator. getChoiceValuesAndLabels builds the list of user stores, either from the
 * AtcGroup.userStoreIds system property or from a UserStore query, with index 0 as the default
 * store. It finds where the previous page ended and lets retrieveGroups walk the stores in order,
 * recursing into later stores until limit groups are collected. getValueLabelMap turns stored
 * UUIDs back into group ids.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.AntecedentTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.util.UUIDUtil;
import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Antecedent that is true iff the user is a member of all or any one of the given groups.
 */
public class AtcGroup implements IAntecedent, IParamChoiceFactory {

	private RuleBasedPolicyTO.ParamSpec                operator;
	private RuleBasedPolicyTO.ParamSpec                group;
	private RuleBasedPolicyTO.AntecedentSpec           spec;

	public RuleBasedPolicyTO.AntecedentSpec getSpec() {
		return spec;
	} 

	public AtcGroup() {
		spec = new RuleBasedPolicyTO.AntecedentSpec(NAME);
		operator = new RuleBasedPolicyTO.ParamSpec("oper", AttributeTO.DataType.STRING);
		operator.setLabel("Lbl_Operator");
		operator.setChoiceValuesAndLabels(new String[][] {
			{OP_ALL, null},
			{OP_ANY, null}
		});
		group = new RuleBasedPolicyTO.ParamSpec("group", AttributeTO.DataType.MULTISTRING);
		group.setLabel("Lbl_Group");
		group.setChoiceFactory(NAME);
		group.setAdminConsoleWidget(RuleBasedPolicyTO.AdminConsoleWidgetName.DlgBoxSelectGroups);
		spec.addParamSpec(operator);
		spec.addParamSpec(group);
		spec.setLabel("Lbl_Ant."+NAME);
	}

	/**
	 * Builds an antecedent in the shape evaluate reads. The keys "oper" and "group" must stay
	 * equal to the parameter names set in the constructor.
	 */
	public static AntecedentTO toAntecedentTO(String operator, String[] groupUUIDs) {
		AntecedentTO antecedent = new AntecedentTO(NAME);
		antecedent.put("oper", operator);
		antecedent.put("group", groupUUIDs);
		return antecedent;
	}
	
	/**
	 * Returns up to limit groups of store storeIndex that come after the group lastUUID, or from
	 * the start when lastUUID is null. It then tops up from the following stores recursively. Each
	 * call re-reads the whole group list of its store, ordered by idUpper.
	 */
	private ArrayList<IGroup> retrieveGroups(IServerContext cx,
											 String[] storeIds, int storeIndex, String lastUUID,
											 int limit, Map<String, String> params)
	{
		String userStoreId = storeIds[storeIndex];
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("persistence.query.order_by", "idUpper");
		// A null or empty id, as at index 0, leaves the store key out of the query.
		if (userStoreId != null && userStoreId.length() > 0) {
			queryParams.put("persistence.store.id", userStoreId);
		}
		boolean mark = (lastUUID == null);
		ArrayList<IGroup> groupList = new ArrayList<IGroup>();
		Criterion criteria = null;
System.err.println("AtcGroup retr "+storeIndex+" "+userStoreId+' '+lastUUID);
		IGroup[] retrieved = cx.getQueryService().listGroups(cx.getServerSession(), criteria, queryParams);
System.err.println("AtcGroup retr "+retrieved.length);
		// Groups up to and including lastUUID are skipped, then at most limit are added. Example:
		// for ids [g1,g2,g3,g4], lastUUID g2 and limit 1, g1 and g2 are skipped, g3 is added, and
		// g4 is dropped because the page is full. If lastUUID is not in this store, nothing from
		// it is added.
		for (int i = 0; i < retrieved.length; i++) {
			if (!mark) {
				if (retrieved[i].getUUID().equals(lastUUID)) {
					mark = true;
				}
			} else if (groupList.size() < limit) {
				groupList.add(retrieved[i]);
System.err.println("AtcGroup retr added "+retrieved[i].getId()+" size="+groupList.size());
			}
		}
		if (groupList.size() < limit && storeIndex < storeIds.length - 1) {
			// The next store is listed from its first group, up to the room left on the page.
			groupList.addAll(retrieveGroups(cx, storeIds, storeIndex + 1, null,
											limit - groupList.size(), params));
		}
System.err.println("AtcGroup retr return "+groupList.size());
		return groupList;
	}

	
	/**
	 * lastOnCurrentPage is the UUID of the last group already shown, or null for the first page.
	 * Its store decides which store paging resumes in.
	 */
	public String[][] getChoiceValuesAndLabels(IServerContext cx, Serializable lastOnCurrentPage, int limit, Map<String, String> params) {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("persistence.query.order_by", "idUpper");
		Criterion criteria = null;
		String[] userStoreIds;
		if (System.getProperty("AtcGroup.userStoreIds") != null) {
			// The leading comma makes index 0 an empty string, the default store: "s1,s2" becomes
			// ",s1,s2" and splits into ["", "s1", "s2"].
			userStoreIds = ("," + System.getProperty("AtcGroup.userStoreIds")).split(",");
		} else {
			IBaseObject[] stores = cx.getQueryService().listObjects(cx.getServerSession(), EnumConstant.ObjectClass.UserStore, criteria, queryParams);
			// index 0 stands for the default store
			userStoreIds = new String[1 + stores.length];
			// Index 0 is left null, which retrieveGroups treats the same as an empty id.
			for (int i = 1; i < userStoreIds.length; i++) {
				userStoreIds[i] = stores[i-1].getId();
			}
		}
		String lastUUID = (String) lastOnCurrentPage;
		String storeId = UUIDUtil.getUserStoreId(lastUUID);
		int storeIndex = 0;
		// If there is no store id, or it is not in the list, paging starts at index 0.
		for (int i = 0; storeId != null && i < userStoreIds.length; i++) {
			if (storeId.equals(userStoreIds[i])) {
				storeIndex = i;
				break;
			}
		}
		ArrayList<IGroup> groupList = retrieveGroups(cx, userStoreIds, storeIndex, lastUUID,
													 limit, queryParams);
		String[][] labels = new String[groupList.size()][2];
		for (int i = 0; i < labels.length; i++) {
			labels[i][0] = groupList.get(i).getUUID();
			// Every label is prefixed with the store of its group, also for a group from a later
			// store reached by the recursion.
			String groupStoreId = UUIDUtil.getUserStoreId(groupList.get(i).getUUID());
			// Example: a group with id admins in store s1 is labelled "s1:admins"; a group whose
			// store id is empty is labelled just "admins".
			labels[i][1] = (groupStoreId.length() > 0 ?
							groupStoreId + ':' + groupList.get(i).getId() : groupList.get(i).getId());
		}
System.err.println("AtcGroup last="+lastOnCurrentPage+" grps="+labels.length);
		return labels;
	}

	/**
	 * UUIDs not found in the cached repository are left out of the map rather than mapped to null.
	 */
	public Map<String, String> getValueLabelMap(IServerContext cx, String[] values, Map<String, String> params) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String value: values) {
			IGroup g = cx.getCachedObjectRepository().getGroupByUUID(value, false);
			if (g != null) {
				map.put(value, g.getId());
			}
		}
		return map;
	}

	/**
	 * Both fields must be present, the group field as String[]. The user's groups are compared
	 * with the chosen groups by UUID.
	 */
	public boolean evaluate(IServerContext cx, RuleContext rcx, AntecedentTO antecedent) {
		String oper = (String) antecedent.getField(operator.getName());
		String[] uuids = (String[]) antecedent.getField(group.getName());
		IUser user = rcx.getUser();
		HashSet<String> uuidset = new HashSet<String>();
		for (String u: uuids) {
			uuidset.add(u);
		}
		Iterator<IGroup> grps = user.getGroups().iterator();
		if (OP_ANY.equals(oper)) {
			while (grps.hasNext()) {
				if (uuidset.contains(grps.next().getUUID())) {
					return true;
				}
			}
		} else if (OP_ALL.equals(oper)) {
			// Removes each matched UUID, so whatever remains was not among the user's groups. An
			// empty chosen list therefore gives true under ALL but false under ANY.
			while (grps.hasNext()) {
				String uuid = grps.next().getUUID();
				if (uuidset.contains(uuid)) {
					uuidset.remove(uuid);
				}
			}
			return uuidset.size() == 0;
		}
		// Reached when ANY finds no match, or when the operator is neither ANY nor ALL.
		return false;
	}

	
	/**************************************************************************************/
	// Constants

	public static final String OP_ALL = "ALL";
	public static final String OP_ANY = "ANY";
	public static final String NAME = "Group";
}

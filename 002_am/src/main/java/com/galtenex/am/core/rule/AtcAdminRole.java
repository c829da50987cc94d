/*
 * Rule antecedent that tests a user's roles. The constructor describes two parameters: an ALL/ANY
 * operator, and a multi-valued role list whose choices come from the choice factory named NAME.
 * evaluate copies the chosen role ids into a fresh set. It then checks that set against the roles
 * behind the user's own and inherited rights.
 */
package com.galtenex.am.core.rule;

import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.IRight;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.RoleRepository;
import com.galtenex.am.dto.bean.AntecedentTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.RuleBasedPolicyTO;
import com.galtenex.am.server.IServerContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Antecedent that is true if and only if the user has all or any one of the given admin roles.
 */

public class AtcAdminRole implements IAntecedent, IParamChoiceFactory {

	/**
	 * Parameter "oper"; its fixed choices are OP_ALL and OP_ANY, both with null labels.
	 */
	private RuleBasedPolicyTO.ParamSpec                operator;
	/**
	 * Parameter "role", a MULTISTRING whose choices are supplied by the choice factory registered
	 * under NAME.
	 */
	private RuleBasedPolicyTO.ParamSpec                adminRole;
	private RuleBasedPolicyTO.AntecedentSpec           spec;

	public AtcAdminRole() {
		spec = new RuleBasedPolicyTO.AntecedentSpec(NAME);
		operator = new RuleBasedPolicyTO.ParamSpec("oper", AttributeTO.DataType.STRING);
		operator.setLabel("Lbl_Operator");
		operator.setChoiceValuesAndLabels(new String[][] {
			{OP_ALL, null},
			{OP_ANY, null}
		});
		adminRole = new RuleBasedPolicyTO.ParamSpec("role", AttributeTO.DataType.MULTISTRING);
		adminRole.setLabel("Lbl_AdminRole");
		adminRole.setChoiceFactory(NAME);
		spec.addParamSpec(operator);
		spec.addParamSpec(adminRole);
		spec.setLabel("Lbl_Ant."+NAME);
	} 

	public RuleBasedPolicyTO.AntecedentSpec getSpec() {
		return spec;
	}

	/**
	 * True when the role of any own or inherited right is in roles, and roles is only read. The
	 * second loop runs even if the first already found a match, which does not change the result.
	 * An empty set gives false.
	 */
	private boolean hasAny(IUser user, HashSet<String> roles) {
		boolean hasAny = false;
		for (IRight.RightBean rightBean : user.getOwnRights()) {
			if (roles.contains(rightBean.privilege.getRole().getId())) {
				hasAny = true;
				break;
			}
		}
		for (IRight.RightBean rightBean : user.getInheritedRights()) {
			if (roles.contains(rightBean.privilege.getRole().getId())) {
				hasAny = true;
				break;
			}
		}
		return hasAny;
	}
	
	/**
	 * Removes from roles every id found among the roles of the user's own and inherited rights,
	 * and is true when nothing is left. It therefore empties the caller's set, and an empty set
	 * gives true. Example: for roles {A,B}, with an own right on A and an inherited right on B,
	 * both ids are removed, the size is 0, and the result is true.
	 */
	private boolean hasAll(IUser user, HashSet<String> roles) {
		for (IRight.RightBean rightBean : user.getOwnRights()) {
			if (roles.contains(rightBean.privilege.getRole().getId())) {
				roles.remove(rightBean.privilege.getRole().getId());
			}
		}
		for (IRight.RightBean rightBean : user.getInheritedRights()) {
			if (roles.contains(rightBean.privilege.getRole().getId())) {
				roles.remove(rightBean.privilege.getRole().getId());
			}
		}
		return roles.size() == 0;
	}
	
	/**
	 * The role field is cast to String[] and must be present, as must the operator field. A new
	 * set is built on each call because hasAll consumes it. Duplicate names in the array collapse
	 * into one.
	 */
	public boolean evaluate(IServerContext cx, RuleContext rcx, AntecedentTO antecedent) {
		IUser user = rcx.getUser();
		String[] roleNames = (String[]) antecedent.getField(adminRole.getName());
		HashSet<String> roles = new HashSet<String>();
		for (String roleName : roleNames) {
			roles.add(roleName);
		}
		// Only the exact value "ALL" selects hasAll; any other operator value falls through to
		// hasAny.
		if (antecedent.getField(operator.getName()).equals(OP_ALL)) {
			return hasAll(user, roles);
		}
		return hasAny(user, roles);
	}
	
	/* IParamChoiceFactory interface **********************************************************/
	
	public String[][] getChoiceValuesAndLabels(IServerContext cx, Serializable lastOnCurrentPage, int limit, Map<String, String> params) {
		// All roles are listed in one go; the paging arguments lastOnCurrentPage, limit and params
		// are not used.
		Collection<IRole> roles = RoleRepository.getInstance().findRolesByCriteria(cx.getServerSession(), null, false, null);
		String[][] labels = new String[roles.size()][2];
		Iterator<IRole> roleIterator = roles.iterator();
		for (int i = 0; i < labels.length; i++) {
			IRole role = roleIterator.next();
			// Only the value column is filled, with the role id; the label column stays null.
			labels[i][0] = role.getId();
		}
		return labels;
	}

	public Map<String, String> getValueLabelMap(IServerContext cx, String[] values, Map<String, String> params) {
		// No value-to-label map is built; callers receive null.
		return null;
	}
	
	/**************************************************************************************/
	// Constants

	static final String OP_ALL = "ALL";
	static final String OP_ANY = "ANY";
	public static final String NAME = "AdminRole";

}

/*
 * Role object whose rights live in one JSON attribute, "_Rights", shaped as {"rights":[...]} with
 * one element per Right. getRightsCopy wraps each array element in a new Right, and setRights
 * rebuilds the whole attribute from a list. merge and toRoleTO convert between that attribute and
 * the RightTO list of a RoleTO. ATTRIBUTE_DEFINITIONS is empty, so the attribute definition map is
 * empty too and _ATTR_RIGHTS is not in it.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.RightTO;
import com.galtenex.am.dto.bean.RoleTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This object stores a Role object. A Role is a set of Rights.
 */
public class Role extends BaseObject implements IRole {

	private static final long serialVersionUID = 1L;

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Role;
	}

	public static final IAttributeDefinition _ATTR_RIGHTS = new AttributeDefinition("_Rights", AttributeTO.DataType.JSON,
			AttributeTO.EncryptionFlag.NO, true);

	// User interest attributes definitions
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
	};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	@Override
	public List<? extends IRight> getRights() {
		// Entries whose operation starts with "Manage" name no OpIdTO, so getAdminOperation would
		// throw on them; they are left out here, but kept in getRightsCopy and toRoleTO.
		ArrayList<Right> rts = new ArrayList<Right>();
		for (Right r : getRightsCopy()) {
			// An entry with no "adminOperation" key reads as "" and is kept.
			if (r.getJSON().optString("adminOperation", "").startsWith("Manage") == false) {
				rts.add(r);
			}
		}
		return Collections.unmodifiableList(rts);
	}

	public List<Right> getRightsCopy() {
		ArrayList<Right> rts = new ArrayList<Right>();
		// Null when the role has no rights attribute, which yields an empty list.
		JSONObject json = getAttributeJSONValue(_ATTR_RIGHTS.getName());
		if (json != null) {
			// "rights" is an array
			JSONArray arr = json.optJSONArray("rights");
			// The null check covers an attribute that lacks the "rights" key.
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject o = JSONUtil.getJSONObject(arr, i);
				Right r = new Right();
				r.setJSON(o);
				rts.add(r);
			}
		}
		return Collections.unmodifiableList(rts);
	}

	public void setRights(List<Right> rts) {
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONUtil.put(json, "rights", arr);
		for (Right r : rts) {
			arr.put(r.getJSON());
		}
		// Overwrites the whole attribute; an empty list stores {"rights":[]}.
		setAttribute(_ATTR_RIGHTS.getName(), json, AttributeTO.DataType.JSON);
	}

	@Override
	public BaseObjectTO toBaseObjectTO() {
		return toRoleTO();
	}

	@Override
	public RoleTO toRoleTO() {
		BaseObjectTO bto = super.toBaseObjectTO();
		RoleTO to = new RoleTO(bto);
		ArrayList<RightTO> rts = new ArrayList<RightTO>();
		// For an incomplete role the TO gets an empty rights list, so "no rights" and "not loaded"
		// look the same to the receiver.
		if (isComplete()) {
			// Only convert rights when rights are complete
			for (Right r : getRightsCopy()) {
				rts.add(r.toRightTO());
			}
		}
		to.setRights(rts);
		return to;
	}
	
	@Override
	public void merge(ITransferObject to) {
		super.merge(to);
		// The base fields are merged first; a TO that is not a RoleTO fails here with
		// ClassCastException.
		RoleTO role = (RoleTO) to;
		ArrayList<Right> rts = new ArrayList<Right>();
		for (RightTO r : role.getRights()) {
			Right rt = new Right();
			rt.merge(r);
			rts.add(rt);
		}
		// The incoming rights replace the stored ones rather than being added to them.
		setRights(rts);
	}

	@Override
	public IRole edit() {
		BaseServerContext cx = (BaseServerContext) J2seServerContext.getInstance();
		// Edits through the update service with the server session, not a caller's session.
		return (IRole) getUpdateService().edit(cx.getServerSession(), this, null);
	}
}

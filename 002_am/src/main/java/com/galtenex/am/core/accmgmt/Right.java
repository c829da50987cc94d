/*
 * Holds one admin right as a JSON object whose "adminOperation" key carries an operation id. The
 * setters write that key, getAdminOperation parses it back into an OpIdTO, and merge and toRightTO
 * convert between this object and RightTO. setJSON replaces the whole JSON object, which is how
 * Role wraps each element of its rights array.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.IWrappedJSONObject;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.RightTO;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

import org.json.JSONObject;

/**
 * This object stores ADMIN rights of a Role object
 */
public class Right implements IWrappedJSONObject, IRight, IsSerializable, IHasTO {

	private static final long serialVersionUID = 1L;
	/**
	 * Marked transient, so Java serialization skips it; the JSON travels only through getJSON and
	 * setJSON.
	 */
	private transient JSONObject json = new JSONObject();

	@Override
	public JSONObject getJSON() {
		return json;
	}

	@Override
	public void setJSON(JSONObject o) {
		this.json = o;

	}

	public void setAdminOperation(String opId) {
		JSONUtil.put(json, "adminOperation", opId);
	}

	public void setAdminOperation(AdminOperationTO.OpIdTO o) {
		setAdminOperation(o.getId());
	}

	@Override
	public AdminOperationTO.OpIdTO getAdminOperation() {
		// A missing key makes optString return the empty string, and that is passed to valueOf
		// unchanged.
		return AdminOperationTO.OpIdTO.valueOf(json.optString("adminOperation"));
	}

	public IPrincipal getPrincipal() {
		IQueryService qs = J2seServerContext.getInstance().getQueryService();

		// Resolves the principal through the query service from the "principalUUID" key; nothing
		// in this class writes that key.
		return (IPrincipal) qs.getObjectByUUID(null, json.optString("principalUUID"), null);
	}

	@Override
	public void merge(ITransferObject to) {
		merge(to, null, null);
	}

	@Override
	public void merge(ITransferObject to, Map<String,String> params, Map<String,Object> cachedObjects) {
		// Only the admin operation id is copied from the RightTO; params and cachedObjects are not
		// read.
		if ((to instanceof RightTO) == false)
			throw new IllegalArgumentException("Failed to merge TO to object, since TO is not " + RightTO.class.getName());
		RightTO rto = (RightTO) to;
		setAdminOperation(rto.getAdminOperationId());

	}

	@Override
	public ITransferObject toTO() {
		return toRightTO();
	}

	@Override
	public RightTO toRightTO() {
		// Reads the raw string instead of calling getAdminOperation, so ids that valueOf cannot
		// parse still convert.
		return new RightTO(json.optString("adminOperation"));
	}

}

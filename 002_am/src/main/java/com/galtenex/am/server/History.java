/*
 * Records creation times of initial objects, keyed by object class and id, in a JSON object kept
 * in the domain attribute "_InitDataHistory". getInstance loads that JSON, setCreationTime changes
 * only the in-memory copy and counts the change, and save writes the whole object back through the
 * update service.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import java.util.Date;

import org.json.JSONObject;

/**
 * Creation times of initial objects, kept in the domain attribute
 * "_InitDataHistory" so that deleted objects are not created again.
 */
class History {
	private JSONObject json;

	static History getInstance() {
		History result=new History();
		result.json=J2seServerContext.getInstance().getDomain().getAttributeJSONValue("_InitDataHistory");
		// A domain without the attribute starts with an empty history.
		if (result.json==null)
			result.json=new JSONObject();
		return result;
	}

	private int numChanges=0;
	void save() {
		// Skips the domain update when nothing has changed since loading or since the last save.
		if (numChanges<1)
			return;
		ISession ses=J2seServerContext.getInstance().getServerSession();
		Domain dom=(Domain)J2seServerContext.getInstance().getDomain();
		// The domain is edited before setAttribute, and the edited copy is the one saved.
		dom=(Domain)J2seServerContext.getInstance().getUpdateService().edit(ses, dom, null);
		dom.setAttribute("_InitDataHistory", json, DataType.JSON);
		J2seServerContext.getInstance().getUpdateService().save(ses, dom, null);
		numChanges=0;
	}

	public Date getCreationTime( ObjectClass objectClass,String id) {
		// Flat key, e.g. for objectClass.name() "X" and id "42": "X.creationTime.42".
		return JSONUtil.optDate(json,objectClass.name() + ".creationTime." + id);
	}
	
	public void setCreationTime(ObjectClass objectClass,String id, Date date) {
		JSONUtil.put(json,objectClass.name() + ".creationTime." + id, date);
		numChanges++;
	}

}

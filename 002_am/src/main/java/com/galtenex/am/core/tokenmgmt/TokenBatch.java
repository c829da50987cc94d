/*
 * Holds a token batch's expiry time, manufacture time, policy reference, static vector and
 * attribute template id as typed attributes on BaseObject, addressed by attribute definitions or
 * literal names. The policy is stored as a base-object reference and resolved by UUID through the
 * cached object repository, and edit hands the batch to the update service of the
 * J2seServerContext singleton.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.impl.AttributeImpl;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Date;
import java.util.Map;

public class TokenBatch extends BaseObject implements ITokenBatch {
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.TokenBatch;
	}

	public Date getExpiryTime() {
		return this.getAttributeDateValue(_DEF_ExpiryTime.getName());
	}

	public void setExpiryTime(Date d) {
		this.setAttribute(_DEF_ExpiryTime.getName(), d, (AttributeTO.DataType)_DEF_ExpiryTime.getDataType());
	}
	
	public Date getManufactureTime() {
		return this.getAttributeDateValue(_DEF_ManufactureTime.getName());
	}
	
	public void setManufactureTime(Date d) {
		this.setAttribute(_DEF_ManufactureTime.getName(), d, (AttributeTO.DataType)_DEF_ManufactureTime.getDataType());
	}

	/**
	 * Returns null when no policy attribute is set; otherwise the extracted UUID is looked up in
	 * the cached object repository.
	 */
	public ITokenPolicy getPolicy() {
		String policyUUID = getPolicyUUID();
		if (policyUUID==null) return null;
		return (ITokenPolicy) this.getBaseServerContext().getCachedObjectRepository().getObjectByUUID(policyUUID);
	}
	
	/**
	 * The stored reference text keeps only what follows its first colon: "X:abc" gives "abc". When
	 * there is no colon, indexOf returns -1 and the whole string is returned.
	 */
	public String getPolicyUUID() {
		AttributeImpl a = (AttributeImpl) this.getAttribute(_DEF_TokenPolicy.getName());
		if (a==null) return null;
		String uuid = a.getBaseObjectValueAsString();
		return uuid.substring(uuid.indexOf(':')+1);
	}
	public void setPolicy(ITokenPolicy p) {
		this.setAttribute(_DEF_TokenPolicy.getName(),p,AttributeTO.DataType.BASEOBJECT);
	}

	public String getStaticVector() {
		return this.getAttributeStringValue("StaticVector");
	}

	public void setStaticVector(String staticVector) {
		this.setAttribute("StaticVector", staticVector, AttributeTO.DataType.STRING);
	}
	
	public String getTokenAttrTemplateId() {
		return this.getAttributeStringValueWithDefault("TokenAttrTmplId");
	}
	/**
	 * Unlike the other setters, no data type is passed here.
	 */
	public void setTokenAttrTemplateId(String templateId) {
		this.setAttribute("TokenAttrTmplId", templateId);
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * Uses the global J2seServerContext singleton rather than this object's own server context,
	 * and returns whatever batch the update service yields, not necessarily this instance.
	 */
	public ITokenBatch edit(Map<String,String> params) {
		BaseServerContext serverContext = com.galtenex.am.server.J2seServerContext.getInstance();
		return (ITokenBatch) serverContext.getUpdateService().edit(serverContext.getServerSession(), this, params);
	}
}

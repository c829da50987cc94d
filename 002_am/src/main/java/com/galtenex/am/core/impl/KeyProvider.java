/*
 * Represents a key provider as a base object with its own object class. All its transfer-object
 * methods return a KeyProviderTO built from the base object's data. edit goes through the
 * process-wide J2seServerContext and its server session, not a caller's session, and casts the
 * update service's result to an editable key provider.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableKeyProvider;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.KeyProviderTO;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.Map;

public class KeyProvider extends BaseObject implements IEditableKeyProvider {

	private static final long serialVersionUID = 1L;
		
	public KeyProvider() {
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.KeyProvider;
	}
	
	public KeyProviderTO toKeyProviderTO() {
		BaseObjectTO bto = super.toBaseObjectTO();
		return new KeyProviderTO(bto);
	}

	public BaseObjectTO toBaseObjectTO() {
		return toKeyProviderTO();
	}

	public ITransferObject toTO() {
		return toKeyProviderTO();
	}
	
	public IEditableKeyProvider edit(Map<String, String> params) {
		BaseServerContext serverContext = J2seServerContext.getInstance();
		return (IEditableKeyProvider) serverContext.getUpdateService().edit(serverContext.getServerSession(), this, params);
	}
}

/*
 * Names a token store by id and reports its object class as TokenStore.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

public class TokenStore extends BaseObject implements ITokenStore {

	private static final long serialVersionUID = 1L;

	public TokenStore() {
		super();
	}
	
	public TokenStore(String id) {
		super();
		// Sets the id inherited from BaseObject after the parent constructor runs.
		this.id = id;
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.TokenStore;
	}

}

/*
 * Singleton that creates token groups through the server's update service, passing params through
 * unchanged and casting the created object to TokenGroup.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

public class TokenGroupFactory {

	private static final TokenGroupFactory factory = new TokenGroupFactory();

	private TokenGroupFactory() {
	}
	
	/**Retrieves a factory instance 
	 * 
	 * @return
	 */
	public static TokenGroupFactory getInstance(){
		return factory;
	}
	
	public TokenGroup createTokenGroup(ISession session, Map<String, String> params) throws UpdateException {
		
		// Only the session is checked for null; params goes to the update service unchecked.
		Preconditions.ensureParametersNotNull(session);
		return (TokenGroup) J2seServerContext.getInstance().getUpdateService().create(session, EnumConstant.ObjectClass.TokenGroup, params);
	}	

}

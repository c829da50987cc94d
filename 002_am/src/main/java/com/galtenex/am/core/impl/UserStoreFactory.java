package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;

import java.util.HashMap;
import java.util.Map;

public class UserStoreFactory {

	/**
	 * This is resolved once at class initialisation, so the server context must be ready before
	 * this class is first used.
	 */
	static IUpdateService update_service = J2seServerContext.getInstance().getUpdateService();
	
	/**
	 * Default constructor
	 */
	private UserStoreFactory() {
	}
	
	/**
	 * The holder class defers creating the instance until getInstance is first called.
	 */
	private static class UserStoreFactoryHolder {
		private static final UserStoreFactory INSTANCE = new UserStoreFactory();
	}

	/**
	 * Get an instance of UserStoreFactory.
	 * 
	 * @return UserStoreFactory
	 */
	public final static UserStoreFactory getInstance() {
		return UserStoreFactoryHolder.INSTANCE;
	}
	
	/**
	 * Create a user store object.
	 * 
	 * @param session
	 * @param user_store_id
	 * @param name
	 * @param handler_class
	 * @return the created user store
	 * @throws UpdateException
	 */
	public IEditableUserStore createUserStore(ISession session, String user_store_id,
			String name, String handler_class) throws UpdateException 
	{
		Map params = new HashMap();
		// The handler class is passed to creation only when it is non-null and non-empty.
		if(handler_class != null && handler_class.length() > 0)
			params.put("_HandlerClass", handler_class);

		IEditableUserStore user_store = (IEditableUserStore) 
		update_service.create(session, EnumConstant.ObjectClass.UserStore, params);
		
		// The store is returned unsaved, with its id and name set afterwards.
		user_store.setId(user_store_id);
		user_store.setName(name);
		return user_store;
	}
	
}

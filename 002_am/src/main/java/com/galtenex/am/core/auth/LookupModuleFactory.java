/*
 * Builds new lookup modules through the server's update service, reached as a lazily created
 * singleton. The first create method uses the server session, records the handler class's simple
 * name and sets id, name, description, store and method. The second takes the caller's session and
 * a handler name string and sets only id and name.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LookupMethod;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class LookupModuleFactory {
	private LookupModuleFactory() {
	}

	/**
	 * The holder class is initialized on the first getInstance call, so the instance is created
	 * lazily and once, under the JVM's class-initialization locking.
	 */
	private static final class LookupModuleFactoryHolder {
		private static final LookupModuleFactory INSTANCE = new LookupModuleFactory();
	}

	public static LookupModuleFactory getInstance() {
		return LookupModuleFactoryHolder.INSTANCE;
	}

	/**
	 * Create a LookupModule through the update service using the server session.
	 * 
	 * @param id
	 * @param name
	 * @param desc
	 * @param userStore
	 * @param handlerClass
	 *            handler class whose simple name is stored as the module's handler
	 * @param method
	 *            defines the method used to lookup user store
	 * @return
	 */
	public IEditableLookupModule createLookupModule(String id, String name, String desc,
			IUserStore userStore, Class<? extends IModuleHandler> handlerClass,
			LookupMethod method) {
		Map<String, String> params = new HashMap<>();
		if (handlerClass != null) {
			// Only the simple class name is stored under _HandlerClass, not the qualified name.
			params.put("_HandlerClass", handlerClass.getSimpleName());
		}
		BaseServerContext serverContext = J2seServerContext.getInstance();
		// The create result is cast to the concrete LookupModule, so the service must return that
		// class here.
		IEditableLookupModule lookupModule = (LookupModule) serverContext.getUpdateService().create(
				serverContext.getServerSession(), EnumConstant.ObjectClass.LookupModule, params);
		lookupModule.setId(id);
		lookupModule.setName(name);
		lookupModule.setDescription(desc);
		// Passing null, the system store or the dummy store leaves the module on the system store.
		lookupModule.setUserStore(userStore);
		lookupModule.setLookupMethod(method);
		return lookupModule;
	}
	
	public IEditableLookupModule createLookupModule(ISession session, String module_id, String name, String handlerClass) 
			throws UpdateException {
		Preconditions.ensureParametersNotNull(session);
		
		Map<String, String> params = new HashMap<>();
		// A null or empty handler name adds no _HandlerClass entry.
		if (handlerClass != null && handlerClass.length() > 0) {
			params.put("_HandlerClass", handlerClass);
		}
		BaseServerContext serverContext = J2seServerContext.getInstance();
		IEditableLookupModule module = (IEditableLookupModule) serverContext.getUpdateService().create(
		session, EnumConstant.ObjectClass.LookupModule, params);
		module.setId(module_id);
		module.setName(name);
		return module;
	}
}

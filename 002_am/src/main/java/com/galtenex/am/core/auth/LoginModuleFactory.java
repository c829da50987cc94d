package com.galtenex.am.core.auth;

import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class LoginModuleFactory {

    /**
     * Singleton implementation which is used to avoid the complexities
     * associated with double-checked locking [Bloch].
     */
    private static final class LoginModuleFactoryHolder {
        /**
         * The instance is created on the first getInstance call, guarded by class initialization.
         */
        private static final LoginModuleFactory INSTANCE = new LoginModuleFactory();
    }

    private LoginModuleFactory() {
    }

    public static LoginModuleFactory getInstance() {
        return LoginModuleFactoryHolder.INSTANCE;
    }
    
    public IEditableLoginModule createLoginModule(ISession session, 
    		String module_id, String name, String handlerClass) 
    			throws UpdateException {
        // Only the session is required. An empty handler class sends no "_HandlerClass" to create.
        Preconditions.ensureParametersNotNull(session);
        Map<String, String> params = new HashMap<String, String>();
        if (handlerClass != null && handlerClass.length() > 0)
            params.put("_HandlerClass", handlerClass);

        IEditableLoginModule module = (IEditableLoginModule) J2seServerContext
                .getInstance().getUpdateService().create(session,
                        EnumConstant.ObjectClass.LoginModule, params);
        
        // The id and name are applied to the editable object after creation.
        module.setId(module_id);
        module.setName(name);
        
        return module;
    }
    


    /**
     * Creates a login module using the server session, so no session has to
     * be passed in.
     * 
     * @param id
     * @param name
     * @param desc
     * @param userStore
     * @param clazz
     * @param loginMethod
     * @return the login module
     */
    public IEditableLoginModule createLoginModule(String id, String name,
            String desc, IUserStore userStore,
            Class<? extends IModuleHandler> clazz, LoginMethod loginMethod
            ) {
        
        Map<String, String> params = new HashMap<String, String>();

        // A null class leaves the handler unset.
        if (clazz != null) {
            // the simple class name is stored, as used by built-in modules
            params.put("_HandlerClass", clazz.getSimpleName());
        }

        BaseServerContext serverContext = J2seServerContext.getInstance();
        // The cast assumes the update service creates a LoginModule, which is stricter than the
        // interface cast in the first overload.
        IEditableLoginModule loginModule = (LoginModule) serverContext
                .getUpdateService().create(serverContext.getServerSession(),
                        EnumConstant.ObjectClass.LoginModule, params);

        loginModule.setId(id);
        loginModule.setName(name);

        loginModule.setDescription(desc);
        // A null store selects the system store.
        loginModule.setUserStore(userStore);
        loginModule.setLoginMethod(loginMethod);

        return loginModule;
    }

}

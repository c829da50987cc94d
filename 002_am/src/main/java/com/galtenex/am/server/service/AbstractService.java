/*
 * Gives server services lazily created access to the authentication, authorization and password
 * services taken from the server context, plus a repository. Each accessor checks its field, then
 * checks again while holding a lock on this instance, so only the first call fetches or creates
 * the object and later calls return the cached one.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.IAuthenticationService;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

public abstract class AbstractService {
    /**
     * Set to the shared context by default; replacing it only matters before the first accessor
     * call, because fetched services are cached and never fetched again.
     */
    protected IServerContext serverContext = J2seServerContext.getInstance();
    private IAuthenticationService authSvc;

    private IAuthorizationService authzSvc;

    private com.galtenex.am.core.auth.PasswordService pwdSvc;

    private GenericRepository gr;
    protected IAuthenticationService auth() {
        if (authSvc == null) {
            synchronized (this) {
                if (authSvc == null) {
                    authSvc = serverContext.getAuthenticationService();
                }
            }
        }
        return authSvc;
    }

    protected IAuthorizationService authz() {
        if (authzSvc == null) {
            synchronized (this) {
                if (authzSvc == null) {
                    authzSvc = serverContext.getAuthorizationService();
                }
            }
        }
        return authzSvc;
    }

    protected GenericRepository gr() {
        if (gr == null) {
            synchronized (this) {
                if (gr == null) {
                    // Created directly rather than taken from the context, so each service
                    // instance holds its own repository.
                    gr = new GenericRepository();
                }
            }
        }
        return gr;
    }

    protected com.galtenex.am.core.auth.PasswordService pwdSvc() {
        if (pwdSvc == null) {
            synchronized (this) {
                if (pwdSvc == null) {
                    pwdSvc = serverContext.getPasswordService();
                }
            }
        }
        return pwdSvc;
    }
}

/*
 * Reads and clears a user's contextual authentication history by restoring the caller's session
 * from its token and delegating to the server's contextual authentication service.
 */
package com.galtenex.am.server.service;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.auth.contextual.IContextualAuthnService;
import com.galtenex.am.dto.bean.ContextualAuthnHistoryTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.ContextualAuthnException;
import com.galtenex.am.server.J2seServerContext;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Services for admin user or a agent to interact with adaptive auth history
 * ContextualAuthnHistory service.
 */
public class ContextualAuthnService {

    static Logger logger = Logger.getLogger(ContextualAuthnService.class);

    /**
     * Resolved once at construction from the server context singleton and shared by both methods.
     */
    private IContextualAuthnService contextualAuthnService;

    public ContextualAuthnService() {
        this.contextualAuthnService = J2seServerContext.getInstance().getContextualAuthnService();
    }

    /**
     * Returns contextual authentication history of the given user.
     */
    public List<ContextualAuthnHistoryTO> getContextualAuthnHistory(String sessionToken,
                    String userId,
                    Map<String, String> params)
                                    throws BaseException, ContextualAuthnException {
        // The token is restored into a session first; that session is passed with userId and
        // params unchanged to the delegate, whose result is returned as is.
        ISession session = Session.restore(sessionToken);
        return contextualAuthnService.getContextualAuthnHistory(session, userId, params);
    }

    /**
     * Clears contextual authentication history of the given user.
     */
    public boolean clearContextualAuthnHistory(String sessionToken, String userId,
            Map<String, String> params)
            throws BaseException, ContextualAuthnException {
        // Same restore-then-delegate path as the history read, returning the delegate's boolean.
        ISession session = Session.restore(sessionToken);
        return contextualAuthnService.clearContextualAuthnHistory(session, userId, params);
    }

}

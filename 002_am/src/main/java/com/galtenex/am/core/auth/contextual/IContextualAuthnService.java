/*
 * Defines the contextual authentication operations: reading and clearing a user's login history,
 * resolving login location, and moving login params onto and off events.
 */
package com.galtenex.am.core.auth.contextual;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.contextual.ContextualInfo;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.ContextualAuthnHistoryTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.ContextualAuthnException;

import java.util.List;
import java.util.Map;

public interface IContextualAuthnService {

    /**
     * userId must be non-null; it is resolved to a UUID, and rows are returned newest first.
     */
    public List<ContextualAuthnHistoryTO> getContextualAuthnHistory(ISession session, String userId, Map<String, String> params) throws BaseException, ContextualAuthnException;
    /**
     * Returns at most numSuccessfulToGet of the newest rows with a successful result.
     */
    public List<ContextualAuthnHistoryTO> getContextualAuthnHistoryNumSuccessful(ISession session, String userId, int numSuccessfulToGet, Map<String, String> params) throws BaseException, ContextualAuthnException;
    public boolean clearContextualAuthnHistory(ISession session, String userId, Map<String, String> params) throws BaseException, ContextualAuthnException;

    /**
     * Tries coordinates first, then the remote address, and never returns null.
     */
    public ContextualInfo getContextualInfoFromLoginParams(Map<String, String> params) throws ContextualAuthnException;
    public ContextualInfo getContextualInfoFromIpAddress(String ip) throws ContextualAuthnException;
    public ContextualInfo getContextualInfoFromLatLong(String latitude, String longitude) throws ContextualAuthnException;

    /**
     * Pairs with getLoginParamsFromEvent, which reads the same keys back.
     */
    public void addLoginParamsToEvent(IEvent event, Map<String, String> params);
    public Map<String, String> getLoginParamsFromEvent(IEvent event);

}

/*
 * Checks a one-time password against the single token assigned to the user. verifyPassword finds
 * the token assignments held by the user and requires exactly one, then requires the token record
 * to exist. It then hands the clear input to the token service's verifyOTP. authenticate runs the
 * same check with the session context's session and user.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenAssignment;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResponseOnlyTokenLogin  implements IModuleFeature.IVerifyPassword, ILoginHandler {
    private static final Logger      logger = Logger.getLogger(ResponseOnlyTokenLogin.class);

    @Override
    public void verifyPassword(
            ISession userSession,
            IUser user,
            ICredential inputPassword,
            Map<String, String> params) throws AuthenticationException {

    	List<String> userUUIDList = new ArrayList<String>();
    	userUUIDList.add(user.getUUID());
    	// Searches by holder UUID only, using the server session, with an empty string passed as
    	// the first criterion.
    	List<TokenAssignment> tokenList = new TokenRepository().findTokenAssignmentsByHolderOrTokenUUIDs(
    	            Session.SERVER_SESSION, "", userUUIDList, null, params);

    	// More than one assignment fails with TooManyObjectsFound; for example, two assignments
    	// give "2 tokens found for user …". None fails with TokenNotFound.
    	if (tokenList.size() > 1) {
    		throw new QueryException.TooManyObjectsFound(tokenList.size() + " tokens found for user " + user.getId());
    	} else if (tokenList.size() == 0) {
    		throw new AuthenticationException.TokenNotFound("No token found for user " + user.getId());
    	}
    	TokenAssignment tokenAssignment = tokenList.get(0);
    	// The token must exist as a record; verifyOTP is then called with the assignment's token
    	// UUID.
    	Token token = new TokenRepository().findTokenByUUID(Session.SERVER_SESSION, tokenAssignment.getTokenUUID(), false,  params);
    	if(token == null){
    	    throw new AuthenticationException.TokenNotFound("No token found for token " + tokenAssignment.getTokenUUID());
    	}

    	// Whether the OTP is accepted is decided entirely by the token service.
    	J2seServerContext.getInstance().getTokenService().verifyOTP(userSession, tokenAssignment.getTokenUUID(),
    	            inputPassword.getPassword().getClearValue(), params);
    }

    @Override
    public void authenticate(SessionContext sessionContext, ICredential userData, Map<String, String> params)
            throws AuthenticationException {
        verifyPassword(sessionContext.getSession(), sessionContext.getUser(), userData, params);
    }

    @Override
    public void initialize(IServerContext ctx, IBaseObject obj) {
        // Only logs the configured object's id; no state is kept.
        logger.info("Init " + ResponseOnlyTokenLogin.class.getSimpleName() + " module handler with obj id set to " + obj.getId());
    }

}

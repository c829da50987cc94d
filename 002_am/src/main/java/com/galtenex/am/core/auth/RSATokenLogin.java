/*
 * Verifies a one-time password against the single RSA token assigned to the user and leaves the
 * check itself to the RSA token service; authenticate forwards the session and user from the
 * session context to verifyPassword.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.core.tokenmgmt.TokenServiceImpl;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RSATokenLogin implements ILoginHandler, IModuleFeature.IVerifyPassword {
	private static Logger logger = Logger.getLogger(RSATokenLogin.class);

    private IServerContext        cx;
    private String storeId = null;
    private TokenRepository repository;
	
	public RSATokenLogin() {
		super();
		repository = new TokenRepository();
	}

    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        // Falls back to the J2SE server context when none is supplied.
        this.cx = ctx;
        if (cx == null) {
            this.cx = J2seServerContext.getInstance();
        }

        ILoginModule module = (ILoginModule)baseObj;
    }
    
	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params) throws AuthenticationException {
		this.verifyPassword(sessionContext.getSession(), sessionContext.getUser(), credential, params);
	}

	@Override
	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params) throws AuthenticationException {

		Preconditions.ensureParametersNotNull(credential);	
		// The credential must be a UserCredential, or the cast fails; a null one-time password is
		// rejected.
		String otp = ((UserCredential)credential).getPassword().getClearValue();
		Preconditions.ensureParametersNotNull(otp);

		List<Token> toks = new TokenRepository().findAssignedTokens(user, storeId, "RSA", params);

		// Zero tokens raise TokenNotFound and more than one is refused, so the token to check is
		// never ambiguous.
		if (toks.size() == 0) {
			throw new AuthenticationException.TokenNotFound("No token assignments found");
		} else if (toks.size() > 1) {
			throw new AuthenticationException.OtherReasons("Right now only can support 1 RSA token assigned");
		}
		
		String tokenUUID = toks.get(0).getUUID();
		// This method returns normally only when verifyOTP does.
		TokenServiceImpl.getTokenService("RSA").verifyOTP(userSession, tokenUUID, otp, params);
	}

}

/*
 * Handles OAuth authorization requests and checks access tokens, using OAuthRepository to resolve
 * clients and the shared OAuthStorage singleton to record which token ids are live. An
 * authorization request is checked in order for a known client, a registered redirect URI and a
 * supported response type. Each failure is logged and returned as an OAuthResponseTO carrying an
 * error code and the exception message instead of being thrown. A successful implicit grant stores
 * the new token before returning it, which is what lets verifyAccessToken accept it later.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.OAuthResponseTO;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OAuthService implements IOAuthService {
    private static final Logger log = LogManager.getLogger(OAuthService.class);

    public static final String RESPONSE_TYPE_TOKEN = "token";

    public static final String TOKEN_TYPE_BEARER = "bearer";

    private final IServerContext serverContext;
    private final OAuthRepository oauthRepository;
    private final OAuthStorage oauthStorage;

    public OAuthService(IServerContext serverContext) {
        this.serverContext = serverContext;
        this.oauthRepository = new OAuthRepository(serverContext);
        this.oauthStorage = OAuthStorage.getInstance();
    }

    /**
     * The description comes from the throwable's message, so t must be non-null.
     */
    private OAuthResponseTO errorResponse(String error, Throwable t) {
        return new OAuthResponseTO().setError(error).setErrorDescription(t.getMessage());
    }

    @Override
    public OAuthResponseTO processAuthorizationRequest(ISession session, String clientId,
            String responseType, String redirectUri, String scope, Map<String, String> params) {
        Preconditions.checkNull(session, "Session must be specified");
        // A null or empty client id skips the lookup and falls through to the invalid_client
        // response.
        IOAuthClient client = TypeUtil.stringEmpty(clientId, true) ? null : oauthRepository
                .getCachedClientByClientId(clientId);
        if (client == null) {
            QueryException e = new QueryException.ObjectNotFound("clientId, " + clientId
                    + ", cannot be found");
            log.error(e.getMessage(), e);
            return errorResponse("invalid_client", e);
        }
        if (!client.isValidUris(redirectUri)) {
            Exception e = new IllegalArgumentException("redirect_uri, " + redirectUri
                    + " is not a registered URI");
            log.error(e.getMessage(), e);
            return errorResponse("invalid_request", e);
        }
        // Compared ignoring case, so "Token" is accepted; any other value, including null or
        // "code", yields unsupported_response_type.
        if (RESPONSE_TYPE_TOKEN.equalsIgnoreCase(responseType)) {
            // Implicit grant
            AccessToken accessToken = AccessToken.newAccessToken(session.getUserUUID(),
                    client.getUUID(), client.getExpiryInSecs());
            // Registered before the response is built; addAccessToken throws if the token's iid is
            // already stored.
            oauthStorage.addAccessToken(accessToken);
            // The client's expiry in seconds sets both the token lifetime and expires_in, and
            // scope is echoed back as passed.
            return new OAuthResponseTO().setAccessToken(
                    accessToken.toAccessTokenString(serverContext)).setTokenType(TOKEN_TYPE_BEARER)
                    .setExpiresIn(client.getExpiryInSecs()).setScope(scope);
        } else {
            Exception e = new IllegalArgumentException("response_type=" + responseType
                    + " is not supported");
            log.error(e.getMessage(), e);
            return errorResponse("unsupported_response_type", e);
        }
    }

    public Map<String, String> processAccessTokenRequest(ISession session, String clientId,
            String grantType, String code, String redirectUri, Map<String, String> params) {
        return null;
    }

    @Override
    public void verifyAccessToken(AccessToken accessToken)
            throws SystemException.SecurityException.SessionInvalid {
        Preconditions.checkNull(accessToken, "accessToken must be specified");
        // Tokens never added, or marked Invalidated, fail here before the expiry check.
        if (!oauthStorage.isExist(accessToken))
            throw new SystemException.SecurityException.SessionInvalid("Access token is invalid");
        // Expiry time is compared with current epoch milliseconds, so a token is rejected only
        // once that instant is strictly past.
        if (System.currentTimeMillis() > accessToken.getExpiryTime())
            throw new SystemException.SecurityException.SessionInvalid("Access token has expired");
    }

    @Override
    public OAuthRepository getRepository() {
        return oauthRepository;
    }

}

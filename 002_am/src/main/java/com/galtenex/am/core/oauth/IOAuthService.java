/*
 * Handles OAuth authorization requests, checks restored access tokens, and exposes the repository
 * through which clients are looked up by UUID or client id.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.OAuthResponseTO;
import com.galtenex.am.dto.exception.SystemException;

import java.util.Map;

public interface IOAuthService {

	OAuthResponseTO processAuthorizationRequest(
			ISession session,
			String clientId,
			String responseType,
			String redirectUri,
			String scopeLine,
			Map<String, String> params);

	void verifyAccessToken(AccessToken accessToken)
			throws SystemException.SecurityException.SessionInvalid;

	OAuthRepository getRepository();
}

package com.galtenex.am.core.auth;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEParams;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.Map;

public class E2EEService
{
	private static E2EEService service = new E2EEService();
	
	public AxMxE2EEParams createE2EEParams(ISession session, String vendorId, Map<String,String> otherParams)
	throws AuthenticationException
	{
		// Always returns null; callers receive no E2EE parameters.
		return null;
	}

	/**
	 * The verify, change and reset methods are not implemented here: each throws NotImplemented, so
	 * no call passes a password check or reports a change it did not make.
	 */
	public void verifyE2EEPassword(ISession session, String vendorId, String e2eeSid, String encryptedUserPinBlock, Map<String,String> otherParams)
	{
		throw new AuthenticationException.NotImplemented("verifyE2EEPassword");
	}
	
	public void changeE2EEPassword(ISession session, String vendorId, String e2eeSid, String encryptedOldNewPinBlock, Map<String,String> otherParams)
	{
		throw new AuthenticationException.NotImplemented("changeE2EEPassword");
	}

	public void resetE2EEPassword(ISession adminSession, String vendorId, String userId, String e2eeSid, String encryptedNewPinBlock, int passwordGenerationOptionFlag, Map<String,String> otherParams)
	{
		throw new AuthenticationException.NotImplemented("resetE2EEPassword");
	}

	public IPinMailer getPinMailer(ISession admSession, String userId)
	{
		// Always returns null.
		return null;
	}
}

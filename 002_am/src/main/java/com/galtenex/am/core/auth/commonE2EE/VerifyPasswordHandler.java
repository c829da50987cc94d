/*
 * Verifies an end-to-end encrypted password inside a hardware security module by comparing it with
 * a stored transformed PIN. verifyPassword looks up the preauthentication challenge named by the
 * credential to get the public key index and server random. It then unpacks the encrypted PIN from
 * the credential's clear value and hands everything to fmVerifyPassword, which builds the HSM
 * parameter list and logs the response. verifyPasswordExternal turns any nonzero HSM status or
 * return value into an AuthenticationException and decides whether to drop the preauthentication
 * session. The per-user overload loads the user's current stored password and calls it with the
 * user UUID as the salt.
 */
package com.galtenex.am.core.auth.commonE2EE;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEStruct;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.ICredential;
import com.galtenex.am.core.auth.LoginModulePasswordHistory;
import com.galtenex.am.core.auth.UserAuthStateRepository;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.E2EESessionPolicy;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.hsm.FMProtocol;
import com.galtenex.am.util.hsm.HostCommException;
import com.galtenex.am.util.hsm.IFMConsts;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class VerifyPasswordHandler implements IFMConsts
{
	private static Logger log = Logger.getLogger (VerifyPasswordHandler.class);
	/**
	 * Supplies the HSM slot, user PIN, debug mode, host communication API and login module used by
	 * every verification call.
	 */
	private IModuleCtx modCtx;
	/**
	 * Resolves challenges from credentials and removes E2EE sessions once a verification is
	 * finished.
	 */
	private PreauthenticateSessionHandler paSesHandler;

 	public VerifyPasswordHandler (IServerContext sc, IModuleCtx mc, PreauthenticateSessionHandler pa)
	{
		this.modCtx = mc;
		this.paSesHandler = pa;
		// The repository field is declared further down the class but must be set here, because
		// the per-user overload reads it.
		uasRepo = new UserAuthStateRepository (sc);
		}

	/**
	 * Carries the raw HSM response together with the E2EE session id decoded from the credential,
	 * so the caller can remove that session afterwards.
	 */
	public static class VerifyPasswordResult 
	{
		public FMProtocol.FMRespMsg res = null;
		String e2eeSid;
		
		/**
		 * Only the two verify-fail return values count as a wrong password; a null response or any
		 * other failure returns false, and the caller then reports it as a system failure.
		 */
		boolean isWrongPassword ()
		{
			if (res != null)
				return res.getReturnValue () == IFMConsts.e2eefm_RV_VERIFY_FAIL_PIN ||
					res.getReturnValue () == IFMConsts.e2eefm_RV_VERIFY_FAIL_Salt;
			return false;
		}
	}
	
	/**
	 * STPV is parsed into a TPIN that supplies the algorithm id, the raw transformed PIN and the
	 * key label. The server random, OAEP block and RPIN arrive as hex strings and are decoded to
	 * bytes. The salt is sent as UTF-8 bytes, and a 16-byte init vector is derived from the params
	 * and the salt.
	 */
	private FMProtocol.FMRespMsg fmVerifyPassword (Object pubKeyId, String serverRandom, String oaep, String rPin, String salt, String STPV, Map <String, String> params) throws IOException, HostCommException
	{
		FMProtocol.FMRespMsg res;
		byte []algoId;
		TPIN tpin = TPIN.parse (modCtx, STPV);

		algoId = TPIN.resolveAlgoId(modCtx, params, tpin);
		
		log.debug ("fmVerifyPassword " + "stpv=" + STPV + " tpin.key=" + tpin.getKeyId ());
		FMProtocol.FMParam[] fmparms = 
			{
				new FMProtocol.FMParam (e2eefm_PARAM_SlotId, new byte []{(byte)modCtx.getHSMSlotId ()}),
				new FMProtocol.FMParam (e2eefm_PARAM_PrivateKeyLabel, KeyIdSet.toIdBytes (pubKeyId)),
				new FMProtocol.FMParam (e2eefm_PARAM_UserPin, modCtx.getHSMUserPin ().getBytes ()),
				new FMProtocol.FMParam (e2eefm_PARAM_ServerRandom, HexBin.decode(serverRandom.getBytes ())),
				new FMProtocol.FMParam (208, new byte []{(byte)modCtx.getHSMDebugMode()}),
				new FMProtocol.FMParam (e2eefm_PARAM_Salt, salt.getBytes ("UTF-8")),
				new FMProtocol.FMParam (e2eefm_PARAM_InitVector, TPIN.getInitVector (16, params, salt)),
				new FMProtocol.FMParam (e2eefm_PARAM_OAEP, HexBin.decode(oaep.getBytes())),
				new FMProtocol.FMParam (e2eefm_PARAM_E2EE_RPIN, HexBin.decode(rPin.getBytes())),
				new FMProtocol.FMParam (e2eefm_PARAM_AlgoId, algoId),
				new FMProtocol.FMParam (e2eefm_PARAM_TransformedPin, tpin.getRawPin ()),
				new FMProtocol.FMParam (e2eefm_PARAM_KeyLabel, tpin.getKeyIdAsBytes ()),
			};
		
		// The response is returned unchecked; callers must inspect the FM status and return value
		// themselves.
		res = modCtx.getHostCommApi().exec (e2eefm_FUNC_VerifyPassword, fmparms, 512);
		
		// debug message parameters are printed as text, all others as hex
		for (int i = 0; i < res.paramCount (); i++)
			if (res.paramAt (i).id == e2eefm_PARAM_DebugMessage || res.paramAt (i).id == e2eefm_PARAM_ErrorMessage) 
				{
				log.debug ("fmVerifyPassword: debugMsg: " + new String (res.paramAt (i).data));
				System.out.println ("fmVerifyPassword: debugMsg: " + new String (res.paramAt (i).data));
				}
			else log.debug ("fmVerifyPassword: 0x" + Integer.toHexString (res.paramAt(i).id) + ": " + new String(HexBin.encode(res.paramAt (i).data)));

		return res;
	}
	
	public VerifyPasswordResult verifyPassword (ICredential credential, String salt, String STPV, Map <String, String> params) throws AuthenticationException
	{
		VerifyPasswordResult res = new VerifyPasswordResult ();

		IUser user = null;
		PreauthenticateSessionHandler.Params chal = paSesHandler.getValidateChallenge (credential.getPassword (), "verifyPassword", user != null ? user.getId () : null);
		Object pubKeyId = chal.getPublicKeyIndex (modCtx);
		String serverRandom = chal.getServerRandomHex ();
		
		// Decodes the credential's clear value into the E2EE structure that carries the session id
		// and the encrypted PIN.
		AxMxE2EEStruct e2eeStruct = RPIN.validatePassword (credential.getPassword ().getClearValue (), log);
		
		res.e2eeSid = e2eeStruct.sid;
		String rPin = e2eeStruct.rpin1;
		String oaep = "";
		 
		// rpin1 may carry an OAEP prefix before the first colon; "AB12:CD34" yields oaep "AB12"
		// and rPin "CD34", while a value with no colon leaves oaep empty.
		int k = rPin.indexOf (':');
		if (k > -1)
			{
			oaep = rPin.substring (0, k);
			rPin = rPin.substring (k + 1);
			}

		// Checked HSM and I/O failures are wrapped as runtime exceptions, so they reach callers as
		// system errors rather than as authentication failures.
		try {
			res.res = fmVerifyPassword (pubKeyId, serverRandom, oaep, rPin, salt, STPV, params);
			return res;
		} catch (HostCommException e) {
			throw new SystemException.JavaRuntimeException (e);
		} catch (IOException e) {
			throw new SystemException.JavaRuntimeException (e);
		}
	}

	
	public PasswordResultTO verifyPasswordExternal (ICredential credential, String salt, String STPV, Map <String, String> params) throws AuthenticationException
	{
		PasswordResultTO passwordResultTO = new PasswordResultTO ();
		VerifyPasswordResult res = null;
		boolean ok = false;

		try {
			res = verifyPassword (credential, salt, STPV, params);
			// Always records the raw codes, for example "fm=0x0 rv=0x0" on success.
			passwordResultTO.setReturnCode("fm=0x"+Integer.toHexString(res.res.getFmStatus())+" rv=0x"+Integer.toHexString(res.res.getReturnValue()));
			if (res.res.getFmStatus() != 0 || res.res.getReturnValue() != 0) {

				AuthenticationException e =  (res.isWrongPassword() ? 
					new AuthenticationException.VerificationFailed () :
					new AuthenticationException.SystemFailure ());

				ErrorHandler.setError (e, res.res);
				throw e;
		}
			ok = true;
		} 
		catch (AuthenticationException e) { throw e; } 
		catch (Exception e) { throw new SystemException.JavaRuntimeException(e);  }
		finally {	
			// On success the session is always removed; on failure it is kept only when the policy
			// allows reuse for a retry. If verifyPassword threw before returning, res is null and
			// nothing is removed.
			if (res != null && (ok || !E2EESessionPolicy.isAllowReuseForRetry(params)))
				paSesHandler.removeSession (res.e2eeSid);	
		}
		return passwordResultTO;
	}	
	
	private UserAuthStateRepository uasRepo;
	public void verifyPassword (ISession userSession, IUser user, ICredential credential, Map <String, String> params) throws AuthenticationException
	{
		try {
		LoginModulePasswordHistory pwh;
		String tpin = null;
		pwh = uasRepo.getPasswordHistory (user, modCtx.getLoginModule());
		Password pw = (pwh != null ? pwh.getCurrentPassword () : null);
		
		// Without a current password in the history there is nothing to compare against, so this
		// is reported as an old-password mismatch.
		if (pw == null)
			throw new AuthenticationException.OldPasswordNotMatched ("No current password");
		tpin = pw.getClearValue ();
		
		// The stored clear value is the transformed PIN, and the user's UUID serves as the salt.
		PasswordResultTO rs = verifyPasswordExternal (credential, user.getUUID(), tpin, params);
		if (rs != null)
			log.debug ("verifyPassword: OK " + rs.getReturnCode ());
		} 
		catch (AuthenticationException e) { throw e; } 
	}	
}

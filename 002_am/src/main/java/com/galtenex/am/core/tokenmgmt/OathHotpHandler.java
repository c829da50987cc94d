/*
 * Checks HOTP one-time passwords for an OathToken and moves the token's stored counter and event
 * window to match. verifyOTP generates candidate codes over a counter window. On a fresh match it
 * advances the counter and restores the policy's normal window. resyncToken widens the window to
 * the policy's resync size, and syncTokenAndHost depends on that order: it resets first, then
 * verifies two codes in turn. A non-matching code is recorded on the token through
 * incrBadLoginCountOrLockToken before a TokenException is thrown.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class OathHotpHandler
{

	/**
	 * Copies the blob's fields into strings, with lastSuccAuth rendered as a GMT date. appId and
	 * authMode are added only when non-empty. thresholdExceeded is added only when the caller
	 * passes isLocked as true, whatever the blob's own locked flag says.
	 */
	static HashMap<String, String> toMap(boolean isLocked, OATHTokenState ots)
	{
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("manufacturer", String.valueOf(ots.getOATHTokenBlob().getManufacturer()));
		p.put("algorithm", String.valueOf(ots.getOATHTokenBlob().getAlgorithm()));
		p.put("suite", ots.getOATHTokenBlob().getSuite());
		p.put("badLoginCount", String.valueOf(ots.getOATHTokenBlob().getBadLoginCount()));
		p.put("locked", String.valueOf(ots.getOATHTokenBlob().isLocked()));
		p.put("lastSuccAuth", fmtGmtString(ots.getOATHTokenBlob().getLastSuccAuth()));
		p.put("counter", String.valueOf(ots.getOATHTokenBlob().getCounter()));
		if (ots.getAppIdCumKeyId() != null && ots.getAppIdCumKeyId().length() > 0)
			p.put("appId", ots.getAppIdCumKeyId());
		if (ots.getAuthMode() != null && ots.getAuthMode().length() > 0)
			p.put("authMode", ots.getAuthMode());
		if (isLocked)
			p.put("thresholdExceeded", "true");
		return p;
	}

	private Logger logger = Logger.getLogger(OathHotpHandler.class);

	private static String fmtGmtString(long l)
	{
		return TypeUtil.dateToGMTString(new Date(l));
	}

	/**
	 * Verifies an HOTP value against a window of counters centred on the token's current counter.
	 * A match at or below the current counter is treated as a replay attempt.
	 */
	public IResponse verifyOTP(OathToken token, String otp, Map<String, String> params) throws TokenException
	{
		OATHTokenHandler.ReturnCode returncode = null;
		if (logger.isDebugEnabled())
		{
			logger.debug("Verify OTP for token " + token.getSerialNum());
		}
		ITokenPolicy policy = token.getCompleteTokenPolicy(token.getBatch());
		try
		{
			if (token.isLocked())
			{
				throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED, null, null);
			}
			long counter = token.getCounter();
			String secret = token.getClearTokenSecretSeed();
			int length = (int) token.getResponseFormatLength();
			long tokenEventWindow = token.getEventWindow();
			// The window is centred on the stored counter and both ends are inclusive, so window+1
			// values are tried. Counter 100 with window 10 gives 95 through 105, and with window 9
			// integer division gives 96 through 105.
			long startCounter = counter - tokenEventWindow / 2;
			long endCounter = startCounter + tokenEventWindow;
			if (logger.isDebugEnabled())
			{
				logger.debug("Counter: " + counter);
				logger.debug("EventWindow: " + tokenEventWindow);
			}
			byte[] clearSecret = Hex.decode(secret.getBytes());
			String crypto = token.getSuite();
			String otpj;
			for (long i = startCounter; i <= endCounter; i++)
			{
				otpj = OATHBasedOTPGenerator.generateOTP(crypto, clearSecret, i, length, false, -1);
				if (logger.isDebugEnabled())
				{
					logger.debug(String.valueOf(i));
				}
				if (otp.equals(otpj))
				{
					// Only a counter beyond the stored one is accepted. The stored counter becomes
					// the matched value itself, so the same code at that value is later treated as
					// a replay. The event window returns to the policy default after any earlier
					// resync.
					if (i > counter)
					{
						long eventWindow = policy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_EventWindow.getName());
						token.setCounter(i);
						token.setEventWindow(eventWindow);
						token.setSucceedLogin();
						return null;
					}
					else
					{
						returncode = OATHTokenHandler.ReturnCode.CODE_REPLAY_ATTEMPT;
						break;
					}
				}
			}
			// The code returned by incrBadLoginCountOrLockToken, which may fill exceptionParams,
			// is the one the thrown exception carries.
			returncode = (returncode == null ? OATHTokenHandler.ReturnCode.CODE_NOT_VERIFIED : returncode);
			Map<String, BasicType> exceptionParams = new HashMap<String, BasicType>();
			returncode = token.incrBadLoginCountOrLockToken(returncode, exceptionParams);
			throw OATHTokenHandler.newTokenException(returncode, null, exceptionParams);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.OTHER, e, null);
		}
		catch (InvalidKeyException e)
		{
			throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.OTHER, e, null);
		}
	}

	public IResponse resyncToken(OathToken oathToken, Map<String, String> params)
	{
		ITokenPolicy policy = oathToken.getCompleteTokenPolicy(oathToken.getBatch());
		// Custom data is reset and the event window set to the policy's resync size, so the next
		// verifyOTP scans a wider range.
		long syncWnd = policy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_ResyncEventWindow.getName());
		if (logger.isDebugEnabled())
		{
			logger.debug("Synchronizing token: " + oathToken.getSerialNum());
		}
		oathToken.resetCustomTokenData();
		oathToken.setEventWindow(syncWnd);
		if (logger.isDebugEnabled())
		{
			logger.debug("Synchronization successful");
		}
		return null;
	}

	/**
	 * Resets the token to the resync window and then requires two successive OTP values to verify.
	 */
	public IResponse syncTokenAndHost(OathToken token, String challenge1, String password1, String challenge2, String password2, Map<String, String> params) throws TokenException
	{
		// The first match restores the normal event window, so the second code must fall within it
		// around the first match. Any exception is rethrown as BaseRuntimeException carrying only
		// its message.
		resyncToken(token, params);
		try
		{
			verifyOTP(token, password1, params);
		}
		catch (Exception e)
		{
			throw new BaseRuntimeException("1st Auto Synchronization fail. " + e.getMessage());
		}
		try
		{
			verifyOTP(token, password2, params);
		}
		catch (Exception e)
		{
			throw new BaseRuntimeException("2nd Auto Synchronization fail. " + e.getMessage());
		}
		return null;
	}

}

/*
 * Serves OCRA tokens: it issues numeric challenges, checks challenge responses and data
 * signatures, resynchronises, and flattens token state to strings. Verification goes through
 * verifyOCRA. It turns the challenge into a hex question for the token's suite, then scans either
 * a forward counter window or a time-step window around the drift-adjusted request time. The token
 * carries the state these steps share: counter, signature window, time drift, last verified step
 * and bad login count. Success returns null, and a non-matching response ends in a TokenException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.DefaultPasswordGenerationAlgorithm;
import com.galtenex.am.core.auth.InputSeeds;
import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.core.auth.PasswordGenerationSpec;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.util.CryptoUtil;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class OathOcraHandler
{

	/**
	 * Uses the same layout as the HOTP toMap, except that ocraSuite and signatureWindow replace
	 * algorithm, suite and counter.
	 */
	static HashMap<String, String> toMap(boolean isLocked, OATHTokenState ots)
	{
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("manufacturer", String.valueOf(ots.getOATHTokenBlob().getManufacturer()));
		p.put("ocraSuite", String.valueOf(ots.getOATHTokenBlob().getOcraSuite()));
		p.put("badLoginCount", String.valueOf(ots.getOATHTokenBlob().getBadLoginCount()));
		p.put("locked", String.valueOf(ots.getOATHTokenBlob().isLocked()));
		p.put("lastSuccAuth", fmtGmtString(ots.getOATHTokenBlob().getLastSuccAuth()));
		p.put("signatureWindow", String.valueOf(ots.getOATHTokenBlob().getSignatureWindow()));
		if (ots.getAppIdCumKeyId() != null && ots.getAppIdCumKeyId().length() > 0)
			p.put("appId", ots.getAppIdCumKeyId());
		if (ots.getAuthMode() != null && ots.getAuthMode().length() > 0)
			p.put("authMode", ots.getAuthMode());
		if (isLocked)
			p.put("thresholdExceeded", "true");
		return p;
	}

	private Logger logger = Logger.getLogger(OathOcraHandler.class);

	/**
	 * Generates a numeric challenge of the policy's challenge format length.
	 */
	public IResponse generateChallenge(OathToken token, Map<String,String> params) throws TokenException
	{
		
		// The length comes from the policy attribute challengeFormatLength and is read before the
		// lock check. The challenge is always numeric, whatever format the suite names.
		ITokenPolicy policy = token.getCompleteTokenPolicy(token.getBatch());
		Integer challengeLength = policy.getAttributeIntegerValueWithDefault("challengeFormatLength");
		
		if(token.isLocked())
		{
			throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED, null,null);
		}
		
		DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();
		InputSeeds seeds = new InputSeeds(new String[]{token.getClearTokenSecretSeed()});
		PasswordGenerationSpec spec = new PasswordGenerationSpec(challengeLength, PasswordFormat.Numeric,seeds, String.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		String ch = algo.generatePassword(spec);
		Challenge challenge=new Challenge();
		challenge.setAttribute("challenge", ch);
		return challenge;
	}

	public IResponse verifyResponse(OathToken token, String challenge, String response, Map<String,String> params) throws TokenException
	{
		return verifyOCRA(token,challenge,response,params,false);
	}

	/**
	 * input params: challenge resources = document to be signed
	 */
	public IResponse verifyDigitalSignature(OathToken token, String[] data, String signature, Map<String,String> params) throws TokenException
	{

		// Pieces are joined with no separator, so {"12","34"} and {"1","234"} produce the same
		// signed data and the same check.
		StringBuilder sb=new StringBuilder();
		for(String d:data)
		{
			sb.append(d);
		}
		
		if(token.isLocked())
		{
			throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED, null,null);
		}
		
		String sdata = sb.toString();
		IResponse res =  verifyOCRA(token,sdata,signature,params,false);
		if(res == null)
		{
			return null;
		}
		//no OTP result:	
		OATHTokenHandler.ReturnCode rc = OATHTokenHandler.ReturnCode.CODE_NOT_VERIFIED;
		Map<String, BasicType> exceptionParams = new HashMap<String, BasicType>();
		rc = token.incrBadLoginCountOrLockToken(rc, exceptionParams);
		throw OATHTokenHandler.newTokenException(rc, null, exceptionParams);
		
	}

	/**
	 * OCRA tokens always reject plain OTP checks with a NotImplemented error.
	 */
	public IResponse verifyOTP(OathToken token, String otp, Map<String ,String> params) throws TokenException
	{
		throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented("OCRA algorithm does not support OTP verification."));
	}

	public IResponse resyncToken(OathToken token, Map<String,String> params) throws TokenException
	{
		ITokenPolicy policy = token.getCompleteTokenPolicy(token.getBatch());
		if (logger.isDebugEnabled())
		{
			logger.debug("Synchronizing token: " + token.getSerialNum());
		}
		OathOCRASuite os = new OathOCRASuite(token.getOcraSuite());
		token.resetCustomTokenData();
		// Counter suites get the policy's resync event window as their signature window. Timestamp
		// suites get the resync time window and a zero drift. A suite with neither only has its
		// custom data reset. Unlike the HOTP resync, the lock is cleared in every case.
		if (os.isUseCounter())
		{
			long syncEventWnd = policy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_ResyncEventWindow.getName());
			// reset synchronization window
			token.setSignatureWindow(syncEventWnd);
		}
		else if (os.isUseTimeStamp())
		{
			long syncTimeWnd = policy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_ResyncTimeWindow.getName());
			token.setSignatureWindow(syncTimeWnd);
			token.setTimeDrift(0);
		}
		token.setLocked(false);
		if (logger.isDebugEnabled())
		{
			logger.debug("Synchronization successful");
		}
		return null;
	}

	public IResponse syncTokenAndHost(OathToken token, String challenge1, String password1, String challenge2, String password2, Map<String,String> params) throws TokenException
	{
		// Resync first widens the window, and the first match restores the normal signature
		// window. The second response must therefore verify within that normal window. Failures
		// are rethrown as BaseRuntimeException with the cause's message.
		resyncToken(token,params);
		
		try
		{
			verifyResponse(token, challenge1, password1, params);
		}
		catch (Exception e)
		{
			throw new BaseRuntimeException("1st Auto Synchronization fail. " + e.getMessage());
		}
		try
		{
			verifyResponse(token, challenge2, password2, params);
		}
		catch (Exception e)
		{
			throw new BaseRuntimeException("2nd Auto Synchronization fail. " + e.getMessage());
		}

		
		return null;
	}

	private static String fmtGmtString(long l)
	{
		return TypeUtil.dateToGMTString(new Date(l));
	}

	/**
	 * The counter branch wins when a suite reports both counter and timestamp. A failed counter
	 * scan, or a suite using neither, falls through to the not-verified path below. The timestamp
	 * branch throws its own error instead of returning.
	 */
	private IResponse verifyOCRA(OathToken token, String challenge, String response, Map<String ,String> params, boolean isOTPOnly) throws TokenException
	{
		ITokenPolicy policy = token.getCompleteTokenPolicy(token.getBatch());
		String s = token.getOcraSuite();
		OathOCRASuite os = new OathOCRASuite(s);
		boolean isUseCounter = os.isUseCounter();
		boolean isUseTimestamp = os.isUseTimeStamp();
		String hexQuestion = "";
		if (!isOTPOnly)
		{
			hexQuestion = formatChallenge(s.toUpperCase(), challenge);
		}
		if (isUseCounter)
		{
			boolean success = verifyByCounter(token, response, hexQuestion, policy);
			if(success)
			{
				return null;
			}
		}
		else if (isUseTimestamp)
		{
			IResponse res =  verifyByTimeStamp(token, response, hexQuestion, policy) ;
			if(res == null)
			{
				return null;
			}
		}
		// no passed.
		OATHTokenHandler.ReturnCode rc = OATHTokenHandler.ReturnCode.CODE_NOT_VERIFIED;
		Map<String, BasicType> exceptionParams = new HashMap<String, BasicType>();
		rc = token.incrBadLoginCountOrLockToken(rc, exceptionParams);
		throw OATHTokenHandler.newTokenException(rc, null, exceptionParams);
	}

	/**
	 * Scans forward only, starting at the stored counter, for signatureWindow values; a window of
	 * zero or less tries nothing. On a match the stored counter becomes the matched value plus
	 * one: with counter 10 and window 5 it tries 10 to 14, and a match at 12 stores 13, so the
	 * next scan starts past it. A miss is counted by verifyOCRA, not here.
	 */
	private boolean verifyByCounter(OathToken token, String otp, String hexQuestion, ITokenPolicy tokenPolicy) throws TokenException
	{

		if(token.isLocked())
		{
			throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED, null,null);
		}
		long counter =  token.getCounter();

		long eventWnd = 0;
		eventWnd = token.getSignatureWindow() ;
		for (long i = 0; i < eventWnd; i++)
		{
			final String resp = OCRA.generateOCRA( token.getOcraSuite(), token.getClearTokenSecretSeed(), Long.toHexString(counter), hexQuestion, "", "", "");
			counter++;
			if (resp.equals(otp))
			{
				token.setSignatureWindow(tokenPolicy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_SignatureWindow.getName()));
				token.setCounter(counter);
				token.setSucceedLogin();
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries timewindow consecutive time steps around the request time shifted by the stored drift.
	 * It uses the policy resync window instead when lastSuccAuth is 0. A replayed step or no match
	 * updates the bad login count and throws, so this method never returns a non-null value.
	 */
	private IResponse verifyByTimeStamp(OathToken token, String otp, String hexQuestion, ITokenPolicy tokenPolicy) throws TokenException
	{
		OATHTokenHandler.ReturnCode returncode = null;
		if (logger.isDebugEnabled())
			logger.debug("Verify OTP for token " + token.getSerialNum());
		
		if(token.isLocked())
		{
			throw OATHTokenHandler.newTokenException(OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED, null,null);
		}
			long timeIntervalMilis = token.getTimeInterval()*1000;
			long initialTokenCounterTimeMilis =  token.getInitialTokenCounterTimeSeconds()*1000;
			long timewindow = 0;
			
			timewindow = token.getSignatureWindow();
			
			if (token.getLastSuccAuth() == 0)
			{
				// first use, use sync. params
				timewindow = tokenPolicy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_ResyncTimeWindow.getName());
				if (logger.isDebugEnabled())
					logger.debug("First time use for " + token.getSerialNum() + ", use sync window");
			}
			long timedrift = token.getTimeDrift();
			long lastVerifiedTimeStep = token.getLastVerifiedTimeStep();
			long UTCTimeMilis = token.getReqtime();
			// Drift is kept in whole time steps. With a 30 s interval, a drift of 2 moves the
			// request time forward by 60000 ms.
			long UTCTimeAdjustedForTimeDriftMilis = UTCTimeMilis + timedrift * timeIntervalMilis;
			
			// Use mid point of window and expand either way.
			long testTimeMilis = UTCTimeAdjustedForTimeDriftMilis - timewindow / 2 * timeIntervalMilis;
			String hashFunction = token.getSuite();
			if (logger.isDebugEnabled())
			{
				logger.debug("CurrentUTCTime: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(UTCTimeMilis)));
				logger.debug("TimeWindow: " + timewindow);
				logger.debug("TimeInterval: " + timeIntervalMilis / 1000);
				logger.debug("TimeDrift: " + timedrift);
				logger.debug("Initial token counter time: " + initialTokenCounterTimeMilis);
				logger.debug("First Test Time: " + testTimeMilis);
				logger.debug("HashFunction: " + hashFunction);
			}
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (int i = 0; i < timewindow; i++)
			{
				// Steps are counted from the token's initial counter time. Initial 0, interval
				// 30000 ms and test time 90000 ms give step 3, which is sent as hex.
				long currentTimeStep = (testTimeMilis - initialTokenCounterTimeMilis) / timeIntervalMilis;
				String hexCurrentTimeStep = Long.toHexString(currentTimeStep);
				String otpGenerated = OCRA.generateOCRA( token.getOcraSuite(), token.getClearTokenSecretSeed(), "", hexQuestion, "", "", hexCurrentTimeStep);
				if (logger.isTraceEnabled())
					logger.info("i=" + i + "\t" + "T=" + currentTimeStep + "\ttestTime=" + df.format(new Date(testTimeMilis)));
				if (otpGenerated.equals(otp))
				{
					// Requiring a step beyond the last verified one blocks reuse of a response
					// within the same or an earlier step.
					if (lastVerifiedTimeStep < currentTimeStep)
					{
						 token.setSignatureWindow(tokenPolicy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_SignatureWindow.getName()));
						// To compensate for lag during generation, we cater for the case traveling back in time too.
						 token.setTimeDrift(timedrift + (i - timewindow / 2));
						 token.setLastVerifiedTimeStep(currentTimeStep);
						 token.setSucceedLogin();
						 return null;
					}
					else
					{
						logger.warn("Code replay attempt:lastVerifiedStep=" + lastVerifiedTimeStep + ",matchedTimeStep=" + currentTimeStep);
						returncode = OATHTokenHandler.ReturnCode.CODE_REPLAY_ATTEMPT;
						break;
					}
				}
				testTimeMilis = testTimeMilis + timeIntervalMilis;
			}
			returncode = (returncode == null ? OATHTokenHandler.ReturnCode.CODE_NOT_VERIFIED : returncode);

			Map<String,BasicType> exceptionParams = new HashMap<String,BasicType>();
			returncode = token.incrBadLoginCountOrLockToken(returncode, exceptionParams);
			throw OATHTokenHandler.newTokenException(returncode, null, exceptionParams);
		}
	

	/**
	 * Returns the hex question for the first marker found, checked in the order QN, QA, QH, or
	 * null if none is present. QN reads the challenge as decimal, so "00255" becomes "FF" with
	 * leading zeros gone. QA hex-encodes the platform-default bytes of the text, and QH passes the
	 * challenge through unchanged.
	 */
	private String formatChallenge(String format, String challenge)
	{
		if (format.indexOf("QN") != -1)
		{
			// need to remove leading zeros. (alphabetic Q not numeric 0!)
			return new String(new BigInteger(challenge, 10).toString(16)).toUpperCase();
		}
		else if (format.indexOf("QA") != -1)
		{
			// not sure if we can assume that the input challenge is alphabetic
			// string already
			return asHex(challenge.getBytes());
		}
		else if (format.indexOf("QH") != -1)
		{
			// should check that format matches input challenge. no need to do
			// anything actually!
				return challenge;
		}
		return null;
	}

	/**
	 * Writes two lower-case hex digits per byte and pads values below 0x10 with a zero. Masking
	 * with 0xff makes negative bytes read as 128 to 255, so 0x0A gives "0a" and -1 gives "ff".
	 */
	private String asHex(byte[] buf)
	{
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		for (i = 0; i < buf.length; i++)
		{
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");
			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}
		return strbuf.toString();
	}

}

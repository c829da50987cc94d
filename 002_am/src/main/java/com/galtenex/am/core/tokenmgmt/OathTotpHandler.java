/*
 * Checks time-based one-time passwords against a token's stored state and keeps that state up to
 * date. verifyOTP scans a window of time steps centred on the request time, shifted by the stored
 * drift. It returns null on a match. Otherwise it raises the bad-login count, or locks the token,
 * and throws. resyncToken resets the drift and widens the window without checking any code.
 * syncTokenAndHost chains one resync and two verifications, so the token's drift and window are
 * adjusted by the first code before the second is checked. toMap flattens the token blob into
 * string properties.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class OathTotpHandler {
	private Logger logger = Logger.getLogger(OathTotpHandler.class);

	/**
	 * The lastSuccAuth value is rendered as a GMT date string. appId and authMode are added only
	 * when non-null and non-empty. thresholdExceeded is added only when isLocked is true and is
	 * otherwise absent rather than "false".
	 */
	static HashMap<String, String> toMap(boolean isLocked, OATHTokenState ots) {
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("manufacturer", String.valueOf(ots.getOATHTokenBlob()
				.getManufacturer()));
		props.put("algorithm", String.valueOf(ots.getOATHTokenBlob()
				.getAlgorithm()));
		props.put("suite", ots.getOATHTokenBlob().getSuite());
		props.put("badLoginCount", String.valueOf(ots.getOATHTokenBlob()
				.getBadLoginCount()));
		props.put("locked",
				String.valueOf(ots.getOATHTokenBlob().isLocked()));
		props.put("lastSuccAuth",
				fmtGmtString(ots.getOATHTokenBlob().getLastSuccAuth()));

		props.put("timeDrift",
				String.valueOf(ots.getOATHTokenBlob().getTimeDrift()));
		props.put("timeInterval",
				String.valueOf(ots.getOATHTokenBlob().getTimeInterval()));
		props.put("timeWindow",
				String.valueOf(ots.getOATHTokenBlob().getTimeWindow()));
		props.put("lastTotp",
				String.valueOf(ots.getOATHTokenBlob().getLastTotp()));
		if (ots.getAppIdCumKeyId() != null
				&& ots.getAppIdCumKeyId().length() > 0)
			props.put("appId", ots.getAppIdCumKeyId());

		if (ots.getAuthMode() != null && ots.getAuthMode().length() > 0)
			props.put("authMode", ots.getAuthMode());

		// set threshole flag only when token is locked
		if (isLocked)
			props.put("thresholdExceeded", "true");

		return props;
	}

	/**
	 * Wraps epoch milliseconds in a Date, so a value of 0 formats as the epoch itself.
	 */
	private static String fmtGmtString(long millis) {
		return TypeUtil.dateToGMTString(new Date(millis));
	}

	/**
	 * Prints the shifted time minus the system time, which comes out as minus the default zone's
	 * offset plus the few milliseconds between the two calls.
	 */
	public static void main(String[] args) {
		OathTotpHandler handler = new OathTotpHandler();
		long t1 = System.currentTimeMillis();
		long t2 = handler.getUTCTimeInMilis();
		System.out.println(t2 - t1);
	}

	/**
	 * Subtracts the default zone's offset at that instant. For example, under UTC+2 the value
	 * 7,200,000 ms is subtracted.
	 */
	private long getTimezoneMilis(long millis, TimeZone timezone) {
		int offset = TimeZone.getDefault().getOffset(millis);
		return millis - offset;
	}

	private long getUTCTimeInMilis() {
		return getTimezoneMilis(System.currentTimeMillis(),
				TimeZone.getTimeZone("UTC"));
	}

	/**
	 * the main processing function to verify a TOTP code for a token within
	 * its time window, adjusted by its time drift
	 * 
	 * @param token
	 * @param otp
	 * @param params
	 * @return null on success
	 * @throws TokenException
	 */
	public IResponse verifyOTP(OathToken token, String otp,
			Map<String, String> params) throws TokenException {

		// Stays null unless a replayed code is found, and a null value becomes CODE_NOT_VERIFIED
		// after the loop.
		OATHTokenHandler.ReturnCode returncode = null;

		if (logger.isDebugEnabled())
			logger.debug("Verify OTP for token " + token.getSerialNum());

		ITokenBatch batch = token.getBatch();
		ITokenPolicy policy = token.getCompleteTokenPolicy(batch);

		// A locked token is rejected before any code is generated, and the bad-login count is not
		// touched.
		if (token.isLocked()) {
			throw OATHTokenHandler.newTokenException(
					OATHTokenHandler.ReturnCode.ERROR_THRESHOLD_REACHED, null,
					null);
		}

		// Converts the interval from seconds to milliseconds, so 30 becomes 30000.
		long timeIntervalMilis = token.getTimeInterval() * 1000;

		long initialTokenCounterTimeMilis = token
				.getInitialTokenCounterTimeSeconds() * 1000;

		long timewindow = token.getTimeWindow();

		// for a first time use, we use sync window, for
		// re-calculation of timedrift
		if (token.getLastSuccAuth() == 0) {
			timewindow = policy
					.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_ResyncTimeWindow
							.getName());
			if (logger.isDebugEnabled())
				logger.debug("First time use for " + token.getSerialNum()
						+ ", use sync window");
		}

		long timedrift = token.getTimeDrift();
		long length = token.getResponseFormatLength();
		String secret = token.getClearTokenSecretSeed();

		long lastVerifiedTimeStep = token.getLastVerifiedTimeStep();

		// The request time carried by the token is used instead of the system clock.
		long UTCTimeMilis = token.getReqtime();

		// The drift is counted in whole time steps. A drift of -1 with a 30000 ms interval moves
		// the centre 30 s earlier.
		long UTCTimeAdjustedForTimeDriftMilis = UTCTimeMilis + timedrift
				* timeIntervalMilis;

		// Integer division sets how far back the scan starts. A window of 5 starts 2 steps back
		// and covers steps -2 to +2, while a window of 4 covers -2 to +1.
		long testTimeMilis = UTCTimeAdjustedForTimeDriftMilis - (timewindow / 2)
				* timeIntervalMilis;
		String hashFunction = token.getSuite();

		if (logger.isDebugEnabled()) {
			logger.debug("CurrentUTCTime: "
					+ new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new java.util.Date(UTCTimeMilis)));
			logger.debug("TimeWindow: " + timewindow);
			logger.debug("TimeInterval: " + timeIntervalMilis / 1000);
			logger.debug("TimeDrift: " + timedrift);
			logger.debug("Initial token counter time: "
					+ initialTokenCounterTimeMilis);
			logger.debug("First Test Time: " + testTimeMilis);
			logger.debug("HashFunction: " + hashFunction);
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// this loop inspects the OTP codes of every time step in the window.
		// The nominal (no time drift) code will be at loop(timewindow/2), so
		// to find a code further away we need to increase the timewindow

		for (int i = 0; i < timewindow; i++) {
			// The step counts whole intervals since the token's initial counter time, and its hex
			// form is the TOTP moving factor.
			long currentTimeStep = (testTimeMilis - initialTokenCounterTimeMilis)
					/ timeIntervalMilis;
			String hexCurrentTimeStep = Long.toHexString(currentTimeStep);
			String otpGenerated = TOTP.generateTOTP(secret, hexCurrentTimeStep,
					String.valueOf(length), hashFunction);

			if (logger.isTraceEnabled())
				logger.trace("i=" + i + "\t" + "T=" + currentTimeStep
						+ "\ttestTime=" + df.format(new Date(testTimeMilis))
						+ "\t" + otpGenerated);

			if (otpGenerated.equals(otp)) {

				// found it, return the matching result, return null as it
				// is a success ... but setup correct timedrift and other
				// parameters before return for future use

				// reject a code whose time step was already verified
				if (lastVerifiedTimeStep < currentTimeStep) {

					// On success the window goes back to the policy's normal window and the drift
					// moves by the offset of the matching step. With a window of 5 and a match at
					// i=3, the drift grows by 1.
					long normalTimeWindow = policy
							.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_TimeWindow
									.getName());

					token.setTimeWindow(normalTimeWindow);
					token.setTimeDrift(timedrift
							+ (i - timewindow / 2));
					token.setLastVerifiedTimeStep(currentTimeStep);
					token.setSucceedLogin();

					return null;
				}
				logger.warn("Code replay attempt:lastVerifiedStep="
						+ lastVerifiedTimeStep + ",matchedTimeStep="
						+ currentTimeStep);
				returncode = OATHTokenHandler.ReturnCode.CODE_REPLAY_ATTEMPT;
				// Leaving the loop at once means a replayed code never reaches a later step.
				break;
			}
			testTimeMilis += timeIntervalMilis;
		}
		// no match found
		returncode = (returncode != null) ? returncode
				: OATHTokenHandler.ReturnCode.CODE_NOT_VERIFIED;

		// The code returned here replaces returncode, and whatever it puts in exceptionParams is
		// carried by the thrown exception.
		Map<String, BasicType> exceptionParams = new HashMap<String, BasicType>();
		returncode = token
				.incrBadLoginCountOrLockToken(returncode, exceptionParams);

		throw OATHTokenHandler.newTokenException(returncode, null,
				exceptionParams);
	}

	/**
	 * Clears custom token data, sets the drift to 0 and stores the policy's resync window, so the
	 * next verifyOTP scans the wider range around the undrifted request time. Returns null.
	 */
	public IResponse resyncToken(OathToken token,
			Map<String, String> params) {
		ITokenBatch batch =token.getBatch();
		ITokenPolicy policy = token.getCompleteTokenPolicy(batch);
		long syncWnd = policy
				.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_ResyncTimeWindow
						.getName());

		if (logger.isDebugEnabled())
			logger.debug("Synchronizing token: " + token.getSerialNum());

		token.resetCustomTokenData();
		token.setTimeWindow(syncWnd);
		token.setTimeDrift(0);
		if (logger.isDebugEnabled())
			logger.debug("Synchronization successful");

		return null;
	}

	/**
	 * synchronize both Time Drift and state of the token
	 */
	public IResponse syncTokenAndHost(OathToken token, String challenge1,
			String password1, String challenge2, String password2,
			Map<String, String> params) throws TokenException {

		// The order matters. After the resync, the first code is searched in the wide window. Its
		// match resets the window to normal and records the drift and step, so the second code
		// must fall in a later step near the corrected drift.
		this.resyncToken(token, params);

		try {
			this.verifyOTP(token, password1, params);
		} catch (Exception e) {
			// Any exception, including a TokenException, is wrapped in a runtime exception whose
			// message starts with which verification failed.
			throw new BaseRuntimeException("1st Auto Synchronization fail. "
					+ e.getMessage());
		}

		try {
			this.verifyOTP(token, password2, params);
		} catch (Exception e) {
			throw new BaseRuntimeException("2nd Auto Synchronization fail. "
					+ e.getMessage());
		}

		return null;
	}

}

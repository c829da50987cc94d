/*
 * Builds token records and turns PSKC key packages into validated OathToken objects. createToken
 * makes the base Token through the server context's update service and sets its UUID, vendor,
 * model, batch and name. createOATHTokenFromPSKC chooses an HOTP, TOTP or OCRA path from the key
 * algorithm. Each path fills suite, key usage and window values into the PSKC object in place from
 * the token policy, then passes it to createNewOathToken.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.infra.GUIDCombGenerator;
import com.galtenex.am.server.J2seServerContext;

import org.apache.log4j.Logger;

public class OATHTokenFactory {

	static final String HMAC_SHA1 = OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA1.name();
	private static final OATHTokenFactory factory = new OATHTokenFactory();

	private static Logger logger = Logger.getLogger(OATHTokenFactory.class);

	private OATHTokenFactory() {
	}

	public static OATHTokenFactory getInstance() {
		return factory;
	}

	/**
	 * static method to create Token for add and import token.
	 */
	public static Token createToken(String serialNumber, String model, ITokenBatch tokenBatch) {
		Token token = null;
		// Only the empty string is rejected; a null serial passes, and the name then reads, for
		// example, "ModelX null".
		if (serialNumber != null && serialNumber.length() == 0) {
			throw new DataValidationException("Serial number cannot be empty string.");
		}
        token = (Token)J2seServerContext.getInstance().getUpdateService().create(J2seServerContext.getInstance().getServerSession(),
                EnumConstant.ObjectClass.Token, null);
        token.setUUID(GUIDCombGenerator.getGUID(EnumConstant.ObjectClass.Token));
        
		token.setVendorAndSerialNum("OATH", serialNumber);
		token.setModel(model);
		token.setBatch(tokenBatch);
        token.setName(model + " " + serialNumber);

		return token;
	}

	public static OathToken createOATHTokenFromPSKC(IToken token, ITokenPolicy tokenPolicy, PSKCKeyPackageTypeTO otc)
			throws TokenException {
		// The checks run in the order HOTP, TOTP, OCRA and the first match wins; any other
		// algorithm is logged and rejected as not implemented.
		if (OathToken.isHotp(otc.keyAlgorithm)) {
			return createHOTPToken(token, tokenPolicy, otc);
		} else if (OathToken.isTotp(otc.keyAlgorithm)) {
			return createTOTPToken(token, tokenPolicy, otc);
		} else if (OathToken.isOcra(otc.keyAlgorithm)) {
			return createOCRAToken(token, tokenPolicy, otc);
		} else {
			logger.warn("Algoritm " + otc.keyAlgorithm + " not supported!");
			throw new TokenException.ContainsAuthenticationException(new AuthenticationException.NotImplemented(
					"Algorithm " + otc.keyAlgorithm + "not supported"));
		}
	}

	private static OathToken createHOTPToken(IToken token, ITokenPolicy tokenPolicy, PSKCKeyPackageTypeTO otc)
			throws TokenException {

		// The caller's otc is changed in place. A missing suite takes the policy's HOTP default,
		// and a given suite is reduced to an HMAC name, or to null when no HMAC-SHA variant is
		// found in it.
		if (otc.suite == null) {
			otc.suite = getDefaultSuiteByKeyAlgorithmFromTokenPolicy(otc.keyAlgorithm, tokenPolicy);
		} else {
			otc.suite = resolveSuiteToMapHashFunction(otc.suite);
		}

		if (otc.keyUsage != null && otc.keyUsage.equals("*")) {
			otc.keyUsage = EnumConstant.OATHKeyUsage.OTP.name();
		}
		// Any event window from the PSKC data is replaced by the policy value.
		otc.eventWindow = tokenPolicy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_EventWindow.getName());

		return createNewOathToken(token, otc);
	}

	private static OathToken createTOTPToken(IToken token, ITokenPolicy tokenPolicy, PSKCKeyPackageTypeTO otc)
			throws TokenException {

		if (otc.suite == null) {
			otc.suite = getDefaultSuiteByKeyAlgorithmFromTokenPolicy(otc.keyAlgorithm, tokenPolicy);
		} else {
			otc.suite = resolveSuiteToMapHashFunction(otc.suite);
		}

		if (otc.keyUsage != null && otc.keyUsage.equals("*")) {
			otc.keyUsage = EnumConstant.OATHKeyUsage.OTP.name();
		}
		otc.timeWindow = tokenPolicy.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_TimeWindow.getName());

		return createNewOathToken(token, otc);
	}

	private static OathToken createOCRAToken(IToken token, ITokenPolicy tokenPolicy, PSKCKeyPackageTypeTO otc)
			throws TokenException {

		otc.signatureWindow = tokenPolicy
				.getAttributeLongValueWithDefault(OATHTokenPolicy.DEF_SignatureWindow.getName());
		// The OCRA suite is kept as given, not mapped to an HMAC name; it sets the time interval
		// only when it uses a timestamp.
		OathOCRASuite os = new OathOCRASuite(otc.suite);

		if (otc.keyUsage != null && otc.keyUsage.equals("*")) {
			// A wildcard usage becomes CR here, whereas the HOTP and TOTP paths set OTP.
			otc.keyUsage = EnumConstant.OATHKeyUsage.CR.name();
		}
		if (os.isUseTimeStamp()) {
			otc.timeInterval = os.getTimeInterval();
		}
		return createNewOathToken(token, otc);
	}

	private static OathToken createNewOathToken(IToken token, PSKCKeyPackageTypeTO otc)
			throws TokenException.ContainsAuthenticationException {
		OathToken oathToken = new OathToken(token, otc);
		oathToken.validate();
		return oathToken;
	}

	static String getDefaultSuiteByKeyAlgorithmFromTokenPolicy(String keyAlgorithm, ITokenPolicy tokenPolicy)
			throws DataValidationException {
		String defaultSuite = null;
		String suiteName = null;
		// Both callers here reach this only for HOTP or TOTP algorithms, so suiteName gets set. A
		// policy without that default suite raises DefaultValueNotFound.
		if (OathToken.isHotp(keyAlgorithm)) {
			suiteName = OATHTokenPolicy.DEF_DEFAULT_HOTP_SUITE.getName();
		} else if (OathToken.isTotp(keyAlgorithm)) {
			suiteName = OATHTokenPolicy.DEF_DEFAULT_TOTP_SUITE.getName();
		}
		defaultSuite = tokenPolicy.getAttributeStringValue(suiteName);
		if (defaultSuite == null) {
			String errorMsg = new String(
					suiteName.equals(OATHTokenPolicy.DEF_DEFAULT_HOTP_SUITE.getName())
							? "Default Suite of Event-Based Token not defined in Oath Token Policy."
							: "Default Suite of Time-Based Token not defined in Oath Token Policy.");
			throw new DataValidationException.DefaultValueNotFound(errorMsg);
		}
		return defaultSuite;
	}

	static String resolveSuiteToMapHashFunction(String suite) throws DataValidationException {
		if (suite != null) {
			// Matching is a case-insensitive substring search that needs both "hmac" and "sha";
			// without them, or for null input, the result is null.
			if (suite.toLowerCase().indexOf("hmac") > -1 && suite.toLowerCase().indexOf("sha") > -1) {
				// Longer digests are tested before "1" because "512" contains a 1: "HMAC-SHA512"
				// maps to HmacSHA512, while "hmac-sha1" reaches the last branch and maps to
				// HmacSHA1.
				if (suite.toLowerCase().indexOf("512") > -1) {
					return OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA512.name();
				} else if (suite.toLowerCase().indexOf("384") > -1) {
					return OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA384.name();
				} else if (suite.toLowerCase().indexOf("256") > -1) {
					return OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA256.name();
				} else if (suite.toLowerCase().indexOf("1") > -1) {
					return OATHPSKCEncryptor.HMAC_CRYPTO.HmacSHA1.name();
				}
			}

		}
		return null;
	}
}

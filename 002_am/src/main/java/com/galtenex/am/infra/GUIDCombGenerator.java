/*
 * Produces string identifiers for persisted objects. Until init stores a server context, getGUID
 * returns UUIDUtil.nextUUID(null) and ignores the object class. Afterwards it reads a length
 * attribute from the server domain, chosen by object class, and that length picks the generator: a
 * type 4 UUID for 32, the URL-safe base64 UUID for 22, a fixed slice of that base64 UUID for 16,
 * 12, 10 or 8, and a random URL-safe string for 2 to 6. Any other length gets the 8-character
 * slice. A domain flag can put the server id in hex in front of results shorter than 32.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IDomain;
import com.galtenex.am.core.auth.DefaultPasswordGenerationAlgorithm;
import com.galtenex.am.core.auth.InputSeeds;
import com.galtenex.am.core.auth.PasswordFormat;
import com.galtenex.am.core.auth.PasswordGenerationSpec;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Generates GUIDs/UUIDs for objects. Before {@link #init(IServerContext)} a plain UUID is returned;
 * afterwards the length is taken from the domain attributes configured for the object class.
 */
public class GUIDCombGenerator {
	private static final Logger  logger        = Logger.getLogger(GUIDCombGenerator.class);
	/**
	 * Shared static state, written only by init. getGUID reads isInitialized to choose its path,
	 * and the post-init path dereferences server, so init must run before domain-driven lengths
	 * can apply.
	 */
	private static IServerContext server        = null;
	private static boolean       isInitialized = false;

	public static void init(IServerContext context) {
		Preconditions.ensureParametersNotNull(context);
		// The context is stored before the flag is raised, so once isInitialized reads true the
		// post-init path has a server to query.
		GUIDCombGenerator.server = context;
		GUIDCombGenerator.isInitialized = true;

		logger.info("GUID generator initialized post init data stage");
	}

	/**
	 * Generate uuid for the given object class.
	 */
	public static String getGUID(EnumConstant.ObjectClass objectClass) {
		String result = "-1";
		// Before init there is no domain to read lengths from, so every object class gets the same
		// kind of identifier here.
		if (!isInitialized) {
			result = UUIDUtil.nextUUID(null);
		} else {
			result = getGUIDPostServerInit(objectClass);
		}
		if (result.length() < 3 && result.length() > 33) { throw new AssertionError("FATAL ERROR, uuid generated <3 or >33 :"
				+ result); }
		return result;
	}

	/**
	 * Generate UUID post server initialization(init data) stage.
	 */
	private static String getGUIDPostServerInit(EnumConstant.ObjectClass objectClass) {
		String result = "";
		IDomain domain = server.getDomain();
		int length = 16;
		// Maps each object class to one of the domain's length attributes, and several classes
		// share a key. User, Token, UCMCredential, UCMCredentialPart and UCMCredentialMultipart
		// all read UUIDLengthForUserToken. Any class not listed here reads
		// UUIDLengthDefaultLength.
		switch (objectClass) {
			case User:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForUserToken");
				break;
			case Token:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForUserToken");
				break;
			case Segment:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForGroupSegment");
				break;
			case Group:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForGroupSegment");
				break;
			case TokenGroup:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForApplications");
				break;
			case UserApplication:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForApplications");
				break;
			case ESSOApplication:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForApplications");
				break;
			case ApplicationRole:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForApplications");
				break;
			case ESSOApplicationGroup:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case LoginModule:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case AuthnRealm:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case LookupModule:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case ResponseConfig:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case UserStore:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case UCMCredential:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForUserToken");
				break;
			case UCMCredentialPart:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForUserToken");
				break;
			case UCMCredentialMultipart:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForUserToken");
				break;
			case PasswordTargetResource:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthDefaultLength");
				break;
			case PasswordSafe:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case UCMCredentialTag:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			case UCMCredentialGatewayAcct:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthForAuhnNAuthz");
				break;
			default:
				length = domain.getAttributeIntegerValueWithDefault("UUIDLengthDefaultLength");
		}
		// Only the listed lengths are honoured. A configured length such as 20 or 7 falls to the
		// default branch and yields the 8-character key, so the returned length need not equal the
		// configured one.
		switch (length) {
			case 32:// type 4 UUID
				result = UUIDUtil.createType4UUID();
				break;
			case 22:// full URL safe base64 UUID
				result = UUIDUtil.nextUUIDBase64URLSafe();
				break;
			case 16:// parts of the base64 UUID
				result = generate16BytesPrimaryKeyForObjectsMoreThanOneMillion();
				break;
			case 12:// parts of the base64 UUID
				result = generate12bytesPrimaryKeyForObjectsLessThan500k();
				break;
			case 10:// parts of the base64 UUID
				result = generate10BytesPrimaryKeyForObjectLessThan100k();
				break;
			case 8:// parts of the base64 UUID
				result = generateDefault8BytesPrimaryKey();
				break;
			case 6:// random alphanumeric string
				result = getRandomMixCaseAlphaNumericString(6);
				break;
			case 5:// random alphanumeric string
				result = getRandomMixCaseAlphaNumericString(5);
				break;
			case 4:// random alphanumeric string
				result = getRandomMixCaseAlphaNumericString(4);
				break;
			case 3:// random alphanumeric string
				result = getRandomMixCaseAlphaNumericString(3);
				break;
			case 2:// random alphanumeric string
				result = getRandomMixCaseAlphaNumericString(2);
				break;
			default:
				result = generateDefault8BytesPrimaryKey();
		}
		// The prefix is added only when the result is shorter than 32, so type 4 UUIDs never get
		// it. For example, server id 26 and an 8-character key give "1A" plus 8, which is 10
		// characters.
		if (domain.getAttributeBooleanValueWithDefault("IsUUIDPrefixed")) {
			if (result.length() < 32) {
				result = toHexString(Session.SERVER_SESSION.getServerIdInteger(), 0) + result;
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("UUID " + result + " generated for objClass" + objectClass + ",length specified=" + length);
		}
		return result;
	}

	/**
	 * Represent one integer value into hexa string in uppercase format.
	 */
	private final static String toHexString(int i, int padToLength) {
		// A padToLength of 0 means no padding, so the prefix width varies with the id: 5 becomes
		// "5" and 255 becomes "FF". A negative id gives eight hex digits from its two's-complement
		// form.
		String s = Integer.toHexString(i).toUpperCase();
		while (s.length() < padToLength) {
			s = '0' + s;
		}
		return s;
	}

	/**
	 * Generate mixed case alphanumeric string of length.
	 */
	public static String getRandomMixCaseAlphaNumericString(int length) {
		// Builds a generation spec of the requested length in URL-safe base64 form, seeded with a
		// fresh random UUID string and a secure random int rendered as a string. It throws
		// AssertionError if the generator returns any other length.
		DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();
		InputSeeds seeds = new InputSeeds(new String[] {
				UUID.randomUUID().toString()
		});
		PasswordGenerationSpec spec = new PasswordGenerationSpec(length, PasswordFormat.URLSafeBase64ASCII, seeds, String
				.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		String result = algo.generatePassword(spec);

		if (result.length() != length) { throw new AssertionError("uuid generated " + result + " does not match length of "
				+ length); }
		return result;
	}

	/**
	 * Generate 16 bytes primary key for objects more than one million entries.
	 */
	private static String generate16BytesPrimaryKeyForObjectsMoreThanOneMillion() {
		// Keeps characters 0-5 and 10-19 of the base64 UUID: 6 + 10 = 16 characters.
		String UUID22 = UUIDUtil.nextUUIDBase64URLSafe();
		return UUID22.substring(0, 6) + UUID22.substring(10, 20);
	}

	/**
	 * Generate 12 bytes primary key for objects less than 500k entries.
	 */
	private static String generate12bytesPrimaryKeyForObjectsLessThan500k() {
		String UUID22 = UUIDUtil.nextUUIDBase64URLSafe();
		// Keeps characters 0-4 and 13-19: 5 + 7 = 12 characters.
		return UUID22.substring(0, 5) + UUID22.substring(13, 20);
	}

	/**
	 * Generate 10 bytes primary key for objects less than 100k entries.
	 */
	private static String generate10BytesPrimaryKeyForObjectLessThan100k() {
		String UUID22 = UUIDUtil.nextUUIDBase64URLSafe();
		// Keeps characters 0-5 and 16-19: 6 + 4 = 10 characters.
		return UUID22.substring(0, 6) + UUID22.substring(16, 20);
	}

	/**
	 * Generate default 8 bytes primary key.
	 */
	private static String generateDefault8BytesPrimaryKey() {
		String UUID22 = UUIDUtil.nextUUIDBase64URLSafe();
		// Keeps characters 0-3 and 17-20: 4 + 4 = 8 characters. The base64 UUID must be at least
		// 21 characters long for this slice to succeed.
		return UUID22.substring(0, 4) + UUID22.substring(17, 21);
	}
}

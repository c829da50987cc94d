/*
 * Defines a family of authentication failures as nested subclasses, each reporting its own numeric
 * code through getCode, so a handler can read the code, message arguments and SOAP extra fields
 * without knowing the concrete class. Subclass trees let a handler catch a whole group: catching
 * DeniedByPolicy also catches every password-rule subclass, RealmNotAssigned and AppletNotLoaded.
 * A static list holds one default-constructed instance of 25 of the subclasses. The
 * ChallengeResponse branch carries a ChallengeTO stamped with the exception's code, while the
 * other branches build their AuthenticationFault from counters, a token status or nothing.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.bean.LoginModuleTO.LoginMethodTO;
import com.galtenex.am.dto.bean.SoapExceptionBean.AuthenticationFault;
import com.galtenex.am.dto.exception.SystemException.JavaRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthenticationException extends BaseRuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled once during class initialization and not changed anywhere in this class. Each entry
	 * is a fresh instance built by its no-argument constructor, so only its getCode and any
	 * category set in that constructor are meaningful.
	 */
	private static final List<AuthenticationException> authExcClasses; 
	static {
		authExcClasses = new ArrayList<AuthenticationException>();
		authExcClasses.add(new DeniedByPolicy()); 
		authExcClasses.add(new DeniedByPolicyOtpReuseNotAllowed());
		authExcClasses.add(new DeniedByPolicyTokenExpired());
		authExcClasses.add(new OtherReasons());
		authExcClasses.add(new RealmNotAssigned());
		authExcClasses.add(new AccountNotEnabled());
		authExcClasses.add(new AccountTimeInvalid());
		authExcClasses.add(new DeniedByGroupMembershipPolicy());
		authExcClasses.add(new DeniedByPolicyMaxFailedAttemptsReached());
		authExcClasses.add(new NotImplemented());
		authExcClasses.add(new SystemFailure());
		authExcClasses.add(new TokenError());
		authExcClasses.add(new TokenNotActive());
		authExcClasses.add(new TokenNotFound());
		authExcClasses.add(new UserAlreadyLogin());
		authExcClasses.add(new UserNotFound());
		authExcClasses.add(new TooManyUsersFound());
		authExcClasses.add(new SegmentNotFound());
		authExcClasses.add(new VerificationFailed());
		authExcClasses.add(new CertificateNotFound());
		authExcClasses.add(new CertificateValueNotFound());
		authExcClasses.add(new InvalidE2EEParams());
		authExcClasses.add(new PreSessionNotFound());
		authExcClasses.add(new PasswordNotFound());
		authExcClasses.add(new TokenValidationError());
	}
	
	
	/**
	 * Returns the shared list itself rather than a copy, so anything one caller adds or removes is
	 * seen by every later caller.
	 */
	public static List<AuthenticationException> getAuthExcClasses() {
		return authExcClasses;
	}

	/**
	 * Base code for the family; each nested subclass overrides this with its own public CODE
	 * constant, so callers can compare codes without holding an instance.
	 */
	public int getCode() {
		return 10000;
	}
	
	
	
	public AuthenticationException() {
	}

	
	public AuthenticationException(String msg) {
		super(msg);
	}

	public AuthenticationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Parses s as base 16, so "1F" stores 31 and "-A" stores -10. A null, empty or non-hex string,
	 * or a value above 7FFFFFFF such as "FFFFFFFF", throws NumberFormatException. Returns this so
	 * the call can be chained onto a new exception before it is thrown.
	 */
	public AuthenticationException withExtendedCodeHex(String s) {
		this.setExtendedCode(Integer.parseInt(s, 16));
		return this;
	}
	
	/**
	 * Chains like withExtendedCodeHex, e.g. new
	 * UserNotFound().withExtendedCodeHex("1F").withExtendedMessage(text). The chained result is
	 * typed as AuthenticationException, so a subclass-only method cannot follow it in the same
	 * chain.
	 */
	public AuthenticationException withExtendedMessage(String s) {
		this.setExtendedMessage(s);
		return this;
	}
	
	/**
	 * UserNotFound and the lookup failures after it use consecutive codes from 10001 to 10009, and
	 * the code is the only thing that sets each of them apart from the base class.
	 */
	public static class UserNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;

		public static final int CODE = 10001;
		public int getCode() {
			return CODE;
		}
		
		public UserNotFound(String s) {
			super(s);
		}
		public UserNotFound() {
		}
	}

	public static class TokenNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		
		public static final int CODE = 10002;

		public TokenNotFound() {
		}

		public TokenNotFound(String msg) {
			super(msg);
		}
		
		public int getCode() {
			return CODE;
		}
	}
	
	public static class TooManyUsersFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10003;

		public TooManyUsersFound() {
		}

		public TooManyUsersFound(String msg) {
			super(msg);
		}
		
		public int getCode() {
			return CODE;
		}
	}
	
	public static class SegmentNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10004;

		public SegmentNotFound() {
		}

		public SegmentNotFound(String msg) {
			super(msg);
		}
		
		public int getCode() {
			return CODE;
		}
	}
	
	public static class PreSessionNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10005;

		/**
		 * Only the no-argument constructor sets categoryType to Password. The message constructor
		 * leaves it at whatever the base class sets.
		 */
		public PreSessionNotFound() {
			categoryType = EventCategoryTO.Password;
		}

		public PreSessionNotFound(String msg) {
			super(msg);
		}
		
		public int getCode() {
			return CODE;
		}
	}
	
	
	public static class CertificateNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10006;

		public CertificateNotFound() {
		}

		public CertificateNotFound(String msg) {
			super(msg);
		}

		public int getCode() {
			return CODE;
		}
	}

	public static class CertificateValueNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10007;

		public CertificateValueNotFound() {
		}

		public CertificateValueNotFound(String msg) {
			super(msg);
		}

		public int getCode() {
			return CODE;
		}
	}

	/**
	 * Has only a message constructor and is not among the instances registered in authExcClasses.
	 */
	public static class TooManyTokenBlobsFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10008;

		public TooManyTokenBlobsFound(String msg) {
			super(msg);
		}

		public int getCode() {
			return CODE;
		}
	}
	
	public static class PasswordNotFound extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10009;

		public PasswordNotFound() {
		}

		public PasswordNotFound(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
	}
	
	/**
	 * Code 10020. The retry counters are set after construction through setters, and the challenge
	 * is set only by the ChallengeTO constructor or by OldPasswordNotMatched.
	 */
	public static class VerificationFailed extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10020;
		/**
		 * The flag and badLoginCount default to false and 0. Both travel in the SOAP fault, while
		 * badLoginCountForChgPwd is available only through its getter.
		 */
		private boolean isLastTry = false;
		private int badLoginCount = 0;
		private int badLoginCountForChgPwd = 0;

		@Override
		public int getCode() {
			return CODE;
		}
		
		private ChallengeTO challenge;

		public VerificationFailed() {
		}
		
		public VerificationFailed(ChallengeTO c) {
			this.challenge = c;
		}

		public VerificationFailed(String msg) {
			super(msg);
		}
		
		
		public ChallengeTO getChallenge() {
			return challenge;
		}

		public boolean isLastTry() {
			return isLastTry;
		}

		public void setLastTry(boolean isLastTry) {
			this.isLastTry = isLastTry;
		}

		public void setBadLoginCount(int badLoginCount) {
			this.badLoginCount = badLoginCount;
		}

		public int getBadLoginCount() {
			return badLoginCount;
		}
	
		
		@Override
		public Object toSoapExtraFieldBean() {
			// Fills the fault with the challenge, last-try flag and count; the token status,
			// factor, level, login method and trailing string are null or 0. The challenge is null
			// when the no-argument or message constructor was used.
			return new AuthenticationFault(getChallenge(), isLastTry(), getBadLoginCount(), null, 0, 0, null, null);
		}

		public int getBadLoginCountForChgPwd() {
			return badLoginCountForChgPwd;
		}

		public void setBadLoginCountForChgPwd(int badLoginCountForChgPwd) {
			this.badLoginCountForChgPwd = badLoginCountForChgPwd;
		}
		
		
	}
	
	/**
	 * Because this extends VerificationFailed, a handler catching VerificationFailed also catches
	 * it, and it inherits the counters and toSoapExtraFieldBean.
	 */
	public static class OldPasswordNotMatched extends VerificationFailed {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10021;
		
		@Override
		public int getCode() {
			return CODE;
		}

		

		public OldPasswordNotMatched() {
		}
		
		public OldPasswordNotMatched(ChallengeTO c) {
			// Writes the parent's private challenge field directly, which is allowed because both
			// classes are nested in the same outer class. The result matches
			// VerificationFailed(ChallengeTO).
			super.challenge = c;
		}

		public OldPasswordNotMatched(String msg) {
			super(msg);
		}
	}

	public static class InvalidE2EEParams extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10022;

		@Override
		public int getCode() {
			return CODE;
		}
		
		public InvalidE2EEParams() {
			// As in PreSessionNotFound, only this constructor sets the Password category.
			categoryType = EventCategoryTO.Password;
		}

		public InvalidE2EEParams(String msg) {
			super(msg);
		}
		
		/**
		 * Wraps the message as the only argument, e.g. new InvalidE2EEParams("bad key") gives
		 * ["bad key"]. AccountTimeInvalid, AccountNotEnabled, DeniedByPolicy,
		 * PasswordReusedNotAllowed, RealmNotAssigned and AppletNotLoaded build their lists the
		 * same way.
		 */
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}

	}


	
	/**
	 * Codes in the 101xx group; the message is passed through as the single message argument.
	 */
	public static class AccountTimeInvalid extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10101;
		
		@Override
		public int getCode() {
			return CODE;
		}

		public AccountTimeInvalid() {
		}
		public AccountTimeInvalid(String msg) {
			super(msg);
		}
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}

	}
	
	public static class AccountNotEnabled extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10105;
		
		@Override
		public int getCode() {
			return CODE;
		}

		public AccountNotEnabled() {
		}
		public AccountNotEnabled(String msg) {
			super(msg);
		}
		
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}
	}
	
	public static class UserAlreadyLogin extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10106;
		
		@Override
		public int getCode() {
			return CODE;
		}

		public UserAlreadyLogin() {
		}
		public UserAlreadyLogin(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Code 10200, and parent of most denial types below. Subclasses that do not override
	 * getMessageArgs inherit this one-element list of the message, e.g.
	 * DeniedByPasswordRepeatedCharPolicy and DeniedByGroupMembershipPolicy.
	 */
	public static class DeniedByPolicy extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10200;

		public DeniedByPolicy() {
		}

		public DeniedByPolicy(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}
	
		
	}
	
	
	/**
	 * The password-rule denials use codes 10201 to 10214. Each stores the rule's limit and turns
	 * it into string message arguments.
	 */
	public static class DeniedByPasswordLengthPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		private int minLength;
		private int maxLength;
		public static final int CODE = 10201;


		public DeniedByPasswordLengthPolicy() {
		}
		/**
		 * Sets both limits but no message. The no-argument and message constructors leave both
		 * limits at 0.
		 */
		public DeniedByPasswordLengthPolicy(int minlen, int maxlen) {
			super();
			this.minLength = minlen;
			this.maxLength = maxlen;
		}
		
		public DeniedByPasswordLengthPolicy(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}

		
		/**
		 * Gives two arguments, minimum first and then maximum. For example, new
		 * DeniedByPasswordLengthPolicy(8, 16) gives ["8", "16"], and a message-only instance gives
		 * ["0", "0"].
		 */
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minLength);
			l.add(""+maxLength);
			return l;
		}
	

	}

	public static class DeniedByPasswordConsecutiveCharPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		/**
		 * Package-private with no getter, so outside the package the limit is visible only through
		 * getMessageArgs. The same holds for the single-limit fields below.
		 */
		int maxConsecutiveChars;
		public static final int CODE = 10202;


		public DeniedByPasswordConsecutiveCharPolicy() {
			super();
		}
		public DeniedByPasswordConsecutiveCharPolicy(int maxConsecutiveChars) {
			super();
			this.maxConsecutiveChars = maxConsecutiveChars;
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+maxConsecutiveChars);
			return l;
		}

	}

	public static class DeniedByPasswordMinNonAlphanumCharsPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int minNonAlphanumChars;
		public static final int CODE = 10203;

		public DeniedByPasswordMinNonAlphanumCharsPolicy() {
			super();
		}
		public DeniedByPasswordMinNonAlphanumCharsPolicy(int minNonAlphanumChars) {
			super();
			this.minNonAlphanumChars = minNonAlphanumChars;
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minNonAlphanumChars);
			return l;
		}

	}	
	public static class DeniedByPasswordMinNumericCharsPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int minNumericChars;
		public static final int CODE = 10204;


		public DeniedByPasswordMinNumericCharsPolicy() {
			super();
		}
		public DeniedByPasswordMinNumericCharsPolicy(int minNumericChars) {
			super();
			this.minNumericChars = minNumericChars;
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minNumericChars);
			return l;
		}

	}	
	public static class DeniedByPasswordMinUppercaseCharsPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int minUppercaseChars;
		public static final int CODE = 10205;


		public DeniedByPasswordMinUppercaseCharsPolicy() {
			super();
		}
		public DeniedByPasswordMinUppercaseCharsPolicy(int minUppercaseChars) {
			super();
			this.minUppercaseChars = minUppercaseChars;
		}
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minUppercaseChars);
			return l;
		}

	}	

	public static class DeniedByPasswordNonAlphanumericCharIndexPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		/**
		 * Passed through unconverted, so a null positions yields a list holding one null.
		 */
		String positions;
		public static final int CODE = 10206;


		public DeniedByPasswordNonAlphanumericCharIndexPolicy() {
			super();
		}
		public DeniedByPasswordNonAlphanumericCharIndexPolicy(String positions) {
			super();
			this.positions = positions;
		}
			
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(positions);
			return l;
		}

	}	
	public static class DeniedByPasswordMinLowercaseCharsPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int minLowercaseChars;
		public static final int CODE = 10207;


		public DeniedByPasswordMinLowercaseCharsPolicy() {
			super();
		}
		public DeniedByPasswordMinLowercaseCharsPolicy(int minLowercaseChars) {
			super();
			this.minLowercaseChars = minLowercaseChars;
		}
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minLowercaseChars);
			return l;
		}

	}	
	public static class DeniedByPasswordMinAgeDaysPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int minAgeDays;
		public static final int CODE = 10208;


		public DeniedByPasswordMinAgeDaysPolicy() {
			super();
		}
		public DeniedByPasswordMinAgeDaysPolicy(int minAgeDays) {
			super();
			this.minAgeDays = minAgeDays;
		}
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minAgeDays);
			return l;
		}

	}	
	public static class DeniedByPasswordFirstCharCheckingPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int firstCharChecking;
		public static final int CODE = 10209;


		public DeniedByPasswordFirstCharCheckingPolicy() {
			super();
		}
		public DeniedByPasswordFirstCharCheckingPolicy(int firstCharChecking) {
			super();
			this.firstCharChecking = firstCharChecking;
		}
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+firstCharChecking);
			return l;
		}

	}	
	public static class DeniedByPasswordMinAlphaPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		int minAlphabets;
		public static final int CODE = 10210;


		public DeniedByPasswordMinAlphaPolicy() {
			super();
		}
		public DeniedByPasswordMinAlphaPolicy(int minAlphabets) {
			super();
			this.minAlphabets = minAlphabets;
		}
		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(""+minAlphabets);
			return l;
		}

	}	
	/**
	 * This and the next three classes have no fields, so they inherit DeniedByPolicy's message
	 * list. Their only constructor sets no message.
	 */
	public static class DeniedByPasswordRepeatedCharPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10211;


		public DeniedByPasswordRepeatedCharPolicy() {
			super();
		}
		@Override
		public int getCode() {
			return CODE;
		}

	}	
	public static class DeniedByPasswordRepeatedAlphabetPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10212;


		public DeniedByPasswordRepeatedAlphabetPolicy() {
			super();
		}
		@Override
		public int getCode() {
			return CODE;
		}

	}	
	public static class DeniedByPasswordRepeatedNumericPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10213;


		public DeniedByPasswordRepeatedNumericPolicy() {
			super();
		}
		@Override
		public int getCode() {
			return CODE;
		}

	}	
	public static class DeniedByPasswordDisallowSameAsUserIdPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10214;


		public DeniedByPasswordDisallowSameAsUserIdPolicy() {
			super();
		}
		@Override
		public int getCode() {
			return CODE;
		}

	}	
	
	/**
	 * Code 10215, and also under DeniedByPolicy, so policy handlers catch password reuse as well.
	 */
	public static class PasswordReusedNotAllowed extends DeniedByPolicy  {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10215;
		@Override
		public int getCode() {
			return CODE;
		}
		
		public PasswordReusedNotAllowed() {
		}
		
		public PasswordReusedNotAllowed(String msg) {
			super(msg);
		}
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}
	}

	/**
	 * Code 10270, and the only denial here with an always-empty argument list. It has only the
	 * implicit no-argument constructor.
	 */
	public static class DeniedByPasswordDictionaryPolicy extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10270;


		@Override
		public int getCode() {
			return CODE;
		}
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			return l;
		}

	}	
	
	/**
	 * Code 10280, and inherits DeniedByPolicy's one-element message list.
	 */
	public static class DeniedByGroupMembershipPolicy extends DeniedByPolicy  {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10280;
		@Override
		public int getCode() {
			return CODE;
		}
		
		public DeniedByGroupMembershipPolicy() {
		}
		
		public DeniedByGroupMembershipPolicy(String msg) {
			super(msg);
		}
		
		
	}
	
	/**
	 * SystemFailure and PrinterNotReady take codes 10300 and 10301 and differ from the base class
	 * only by code.
	 */
	public static class SystemFailure extends AuthenticationException  {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10300;
		
		public  SystemFailure() {
		}
		
		public SystemFailure(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
	}

	public static class PrinterNotReady extends AuthenticationException  {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10301;
		
		public  PrinterNotReady() {
		}
		
		public PrinterNotReady(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
	}
	
	/**
	 * Code 10400, and parent of TokenNotActive, so catching TokenError covers inactive tokens too.
	 */
	public static class TokenError extends AuthenticationException  {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10400;
		
		public  TokenError() {
		}
		
		public TokenError(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
	}

	public static class TokenNotActive extends TokenError  {
		private static final long serialVersionUID = 1L;
		private ObjectStatus status;
		public static final int CODE = 10401;
		
		public  TokenNotActive() {
		}
		
		public TokenNotActive(String msg) {
			super(msg);
		}	
		
		/**
		 * Only this constructor records the status. The other two leave it null, and the fault
		 * then carries a null status.
		 */
		public TokenNotActive(ObjectStatus tokenStatus, String msg) {
			super(msg);
			this.status = tokenStatus;
		}
		
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		
		public ObjectStatus getTokenStatus() {
			return status;
		}
		
		@Override
		public Object toSoapExtraFieldBean() {
			// The fault carries only the token status: a null challenge, last-try false and all
			// counts 0.
			return new AuthenticationFault(null, false, 0, getTokenStatus(), 0, 0, null, null);
		}

	}
	
	/**
	 * Numbered next to the token codes but extends DeniedByPolicy, not TokenError; the same is
	 * true for codes 10403 and 10404 below.
	 */
	public static class DeniedByPolicyOtpReuseNotAllowed extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10402;
		
		public DeniedByPolicyOtpReuseNotAllowed() {
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
	}
	
	public static class DeniedByPolicyMaxFailedAttemptsReached extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10403;
		private int badLoginCount;
		
	
		public DeniedByPolicyMaxFailedAttemptsReached(String msg) {
			super(msg);
		}
		
		public DeniedByPolicyMaxFailedAttemptsReached() {
		}
		
		@Override
		public int getCode() {
			return CODE;
		}


		public int getBadLoginCount() {
			return badLoginCount;
		}

		/**
		 * Returns this so the count can be chained onto construction, unlike VerificationFailed's
		 * void setter.
		 */
		public DeniedByPolicyMaxFailedAttemptsReached setBadLoginCount(int c) {
			this.badLoginCount = c;
			return this;
		}
		
		@Override
		public Object toSoapExtraFieldBean() {
			// The last-try flag is fixed at true whatever the count; for example,
			// setBadLoginCount(5) yields a fault with (null, true, 5, null, 0, 0, null, null).
			return new AuthenticationFault(null, true, badLoginCount, null, 0, 0, null, null);
		}
	}

	
	public static class DeniedByPolicyTokenExpired  extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10404;
		
		@Override
		public int getCode() {
			return CODE;
		}
	}

	/**
	 * Code 10405, extending AuthenticationException directly rather than TokenError, so a
	 * TokenError handler does not catch it.
	 */
	public static class TokenValidationError      extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10405;
		@Override
		public int getCode() {
			return CODE;
		}
		
		
	}
	
	
	public static class ImpersonationDenied      extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10440;
		@Override
		public int getCode() {
			return CODE;
		}
		
	
	}
	
	/**
	 * Code 10441, with only a message constructor.
	 */
	public static class ImpersonatedUserNotFound      extends AuthenticationException {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10441;
		@Override
		public int getCode() {
			return CODE;
		}
		
		public  ImpersonatedUserNotFound(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Code 18888, and root of the challenge branch. Its subclasses attach a ChallengeTO through
	 * setChallenge, and the SOAP fault returns that challenge to the caller.
	 */
	public static class ChallengeResponse extends AuthenticationException  {
		private static final long serialVersionUID = 1L;
		private ChallengeTO challenge;
		public static final int CODE = 18888;


	
		/**
		 * Same as new ChallengeResponse(c), so a null c fails in the same way.
		 */
		public static ChallengeResponse newInstance(ChallengeTO c) {
			ChallengeResponse e = new ChallengeResponse();
			e.setChallenge(c);
			return e;
		}
		
		
		/**
		 * Leaves challenge null, so getChallenge and the SOAP fault carry null until setChallenge
		 * is called.
		 */
		public ChallengeResponse() {
		}

		
		public ChallengeResponse(ChallengeTO c) {
			setChallenge(c);
		}
		
		public ChallengeTO getChallenge() {
			return challenge;
		}

		/**
		 * getCode is virtual, so each subclass stamps its own code, e.g. 18889 from
		 * NextLoginModuleRequired. A null c throws NullPointerException on the second line, after
		 * the field has already been set to null.
		 */
		public void setChallenge(ChallengeTO c) {
			this.challenge = c;
			c.setAuthenticationCode(getCode());
		}

		@Override
		public int getCode() {
			return CODE;
		}
		
		/**
		 * Uses OtherAuthenticationRequired only when the base class returns null, so an event type
		 * set on the base class wins.
		 */
		@Override
		public EventTypeTO getEventType() {
			if (super.getEventType() != null)
				return super.getEventType();
			
			return EventTypeTO.OtherAuthenticationRequired;
		}
		
		/**
		 * Falls back to Authentication only when the base class reports no category.
		 */
		@Override
		public EventCategoryTO getCategoryType() {
			if (super.getCategoryType() != null)
				return super.getCategoryType();
			
			return EventCategoryTO.Authentication;
		}


		@Override
		public Object toSoapExtraFieldBean() {
			return new AuthenticationFault(getChallenge(), false, 0, null, 0, 0, null, null);
		}
		

	}

	/**
	 * Code 18889. Its constructor builds a new challenge describing the next login module.
	 */
	public static class NextLoginModuleRequired extends ChallengeResponse {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 18889;

		@Override
		public int getCode() {
			return CODE;
		}

		
		/**
		 * Builds a fresh challenge and only reads ch. The implicit no-argument super constructor
		 * runs first, so the challenge stays null until setChallenge at the end. A null login
		 * throws NullPointerException at login.getId().
		 */
		public NextLoginModuleRequired(int factor, LoginModuleTO login, ChallengeTO ch) {
			ChallengeTO c = new ChallengeTO(
					"Authentication Factor #"+factor+" required", 
					"Please provide user id and password for login module "+login.getId()
					,null);
	
			// Caller parameters are copied first, so the fixed keys set below overwrite any entry
			// of the same name; a "factor" in ch.getParams() is replaced by the factor argument.
			if (ch != null) {
				Map<String, BasicType> attrs = ch.getParams();
				for (String k : attrs.keySet()) {
					c.setAttribute(k, attrs.get(k));
				}
			}
			

			c.setAttribute("challenge", c.getMessage());
			c.setAttribute("loginModule", login.getId());
			c.setAttribute("factor", factor);
			c.setAttribute("authnLevel", login.getAutheLevel());
			// Clearing the labels makes Exc_18889_2 always the first label. For factor 2 and login
			// id "m1" its arguments are ["2", "m1"], and ch's labels follow in their original
			// order.
			c.clearMsgLabels();
			c.addMsgLabel("Exc_18889_2", new String[] {""+factor, login.getId()});
			
			for (int i = 0; ch != null && i < ch.getMsgCount(); i++) {
				c.addMsgLabel(ch.getMsgLabel(i), ch.getMsgArgs(i));
			}

			// Stored by enum name only when the module has a method, so getLoginMethod can map it
			// back with valueOf.
			if (login.getLoginMethod() != null) {
				c.setAttribute("loginMethod", login.getLoginMethod().name());
			}
			
			setChallenge(c);
		}
		
		/**
		 * Reads back the int written under "factor" in the constructor; getAuthenticationLevel
		 * does the same with "authnLevel".
		 */
		public int getFactor() {
			  return getChallenge().getIntAttribute("factor");
		}

		public int getAuthenticationLevel() {
			return getChallenge().getIntAttribute("authnLevel");
		}
		
		@Deprecated
		public LoginMethodTO getLoginMethod() {
			// Enum valueOf throws IllegalArgumentException if the attribute is not an exact
			// constant name. When no "loginMethod" was set this returns null, and
			// toSoapExtraFieldBean passes that null on.
			String method = getChallenge().getAttribute("loginMethod");
			return method == null ? null : LoginMethodTO.valueOf(method);
		}

		@Override
		public Object toSoapExtraFieldBean() {
			// The fault carries the challenge, factor, level and login method, with a null
			// trailing string.
			return new AuthenticationFault(getChallenge(), false, 0, null, getFactor(), getAuthenticationLevel(), getLoginMethod(), null);
			
		}
		
	}	

	
	public static class SpecificLoginRealmRequired extends ChallengeResponse {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 18890;

		@Override
		public int getCode() {
			return CODE;
		}

		
		/**
		 * CODE is stamped twice, directly and through setChallenge's getCode, both as 18890. The
		 * realmId check runs after setChallenge, so c already carries the code when
		 * ObjectNotComplete is thrown, and a null c fails at the first line.
		 */
		public SpecificLoginRealmRequired(ChallengeTO c) {
			c.setAuthenticationCode(CODE);
			setChallenge(c);
			if (c.getAttribute("realmId") == null) {
				throw new JavaRuntimeException.ObjectNotComplete("realmId must be specified");
			}
		}
		
		public String getRealmId() {
			return getChallenge().getAttribute("realmId");
		}

		@Override
		public Object toSoapExtraFieldBean() {
			// The realm id goes in the last slot of the fault; OptionToTerminateExistingSession
			// puts the session iid in the same slot.
			return new AuthenticationFault(getChallenge(), false, 0, null, 0, 0, null, getRealmId());
		}
		
	}

	
	
	
	public static class OptionToTerminateExistingSession extends ChallengeResponse {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 18891;

		@Override
		public int getCode() {
			return CODE;
		}

		
		/**
		 * Like SpecificLoginRealmRequired but without a required-attribute check, so getSessionIId
		 * may return null.
		 */
		public OptionToTerminateExistingSession(ChallengeTO c) {
			c.setAuthenticationCode(CODE);
			setChallenge(c);
		}
		
		public String getSessionIId() {
			return getChallenge().getAttribute("iid");
		}

		@Override
		public Object toSoapExtraFieldBean() {
			return new AuthenticationFault(getChallenge(), false, 0, null, 0, 0, null, getSessionIId());
		}
		
	}

	
	
	
	/**
	 * 기능이 아직 구현되지 않음
	 *
	 */
	public static class NotImplemented extends AuthenticationException  {
		private static final long serialVersionUID = 1L;
		/**
		 * Code 10010 sits beside the lookup codes 10001 to 10009.
		 */
		public static final int CODE = 10010;
		
		public  NotImplemented() {
		}
		
		public NotImplemented(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
	}
	
	
	public static class RealmNotAssigned extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		/**
		 * Despite its 10011 code, this extends DeniedByPolicy, so a policy handler also catches an
		 * unassigned realm.
		 */
		public static final int CODE = 10011;

		public  RealmNotAssigned() {
		}
		
		public RealmNotAssigned(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}

	}

	public static class AppletNotLoaded extends DeniedByPolicy {
		private static final long serialVersionUID = 1L;
		public static final int CODE = 10012;

		public  AppletNotLoaded() {
		}
		
		public AppletNotLoaded(String msg) {
			super(msg);
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		
		public List<String> getMessageArgs() {
			List<String> l = new ArrayList<String>();
			l.add(getMessage());
			return l;
		}

		/**
		 * Falls back to Password only when the base class reports no category.
		 */
		@Override
		public EventCategoryTO getCategoryType() {
			if (super.getCategoryType() != null)
				return super.getCategoryType();
			else
				return EventCategoryTO.Password;
		}

		
	}

	/**
	 * 그외 다른 이유로 에러
	 *
	 */
	public static class OtherReasons extends AuthenticationException  {
		private static final long serialVersionUID = 1L;
		/**
		 * 19999 is the highest code in the family.
		 */
		public static final int CODE = 19999;

		public  OtherReasons() {
		}
		
		public OtherReasons(String msg) {
			super(msg);
		}
		

		@Override
		public int getCode() {
			return CODE;
		}
	}

}

/*
 * Token failure types that extend BaseException; the nested final classes mark specific outcomes,
 * and some carry extra data: a challenge for SOAP faults, a threshold flag in the inherited params
 * map, a fixed event type, or a wrapped AuthenticationException. The code-and-message constructor
 * fills both the plain message and the extended fields.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SoapExceptionBean;

public class TokenException extends BaseException {
	private static final long serialVersionUID = 1l;
	
	public TokenException(){
		
	}
	
	public TokenException(String msg){
		super(msg);
	}
	
	/**
	 * Code 17 and "bad" give the message "17: bad", while extended code 17 and extended message
	 * "bad" are also stored separately.
	 */
	public TokenException(int code, String msg){
		super(code + ": " + msg);
		setExtendedCode(code);
		setExtendedMessage(msg);
	}
	
	public static final class VerificationFailed extends TokenException {
		private static final long serialVersionUID = 1L;
		
		private ChallengeTO challenge;
		
		public VerificationFailed() {
			
		}
		
		public VerificationFailed(int code, String msg) {
			super(code, msg);
		}
		
		public VerificationFailed(ChallengeTO challenge) {
			this.challenge = challenge;
		}
		
		public ChallengeTO getChallenge() {
			return challenge;
		}

		@Override
		public Object toSoapExtraFieldBean() {
			// Only the ChallengeTO constructor sets the challenge, so instances built any other
			// way produce a TokenFault holding null.
			return new SoapExceptionBean.TokenFault(getChallenge());
		}
		

		public boolean isThresholdExceeded() {
			// A missing key counts as false; the setter removes the key instead of storing false
			// and returns this for chaining.
			BasicType value = getParams().get("thresholdExceeded");
			return value != null && value.getBooleanValue();
		}

		public VerificationFailed setThresholdExceeded(boolean exceeded) {
			if (exceeded) {
				getParams().put("thresholdExceeded", new BasicType(Boolean.TRUE));
			} else {
				getParams().remove("thresholdExceeded");
			}
			return this;
		}
	}
	public static final class DeniedByPolicy extends TokenException {
		private static final long serialVersionUID = 1L;
		
		public DeniedByPolicy() {
			
		}
		
		public DeniedByPolicy(int code, String msg) {
			super(code, msg);
		}
	}
	public static final class TokenExpired extends TokenException {
		private static final long serialVersionUID = 1L;
		
		public TokenExpired() {
			
		}
		
		public TokenExpired(int code, String msg) {
			super(code, msg);
		}
	}
	public static final class TokenInvalidated extends TokenException {
		private static final long serialVersionUID = 1L;
		
		public TokenInvalidated() {
			
		}
		
		public TokenInvalidated(int code, String msg) {
			super(code, msg);
		}
	}
	public static final class ActivationPasswordExpired extends TokenException {
		private static final long serialVersionUID = 1L;
		
		public ActivationPasswordExpired(String msg) {
			super(msg);
		}
		
		/**
		 * Always the same constant, whatever the message.
		 */
		public EnumConstant.EventTypeTO getEventType() {
			return EnumConstant.EventTypeTO.GenerateActivationData;
		}
	}
	
	public static final class ContainsAuthenticationException extends TokenException {
		private static final long serialVersionUID = 1L;
		private AuthenticationException authenticationException;
		
		public ContainsAuthenticationException(AuthenticationException exception) {
			// Copies the wrapped exception's code and message into the token message, giving
			// "code: message"; the exception must be non-null because getCode is called on it.
			super(exception.getCode(), exception.getMessage());
			authenticationException = exception;
		}
		
		public AuthenticationException getAuthenticationException() {
			return authenticationException;
		}
	}
}

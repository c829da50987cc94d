/*
 * Unchecked exception hierarchy for authorization failures. Each nested subclass overrides getCode
 * with its own CODE, so handlers can tell denial reasons apart by number. The codes are 20000 for
 * the base, 20001–20002, 20010–20012, 20040, 20100–20101, 20200, 20210, 28001, and 28800–28802 for
 * the credential branch. The base can also carry an AuthorizationResultTO. The
 * InsufficientCredentials branch carries reauthentication data, which toSoapExtraFieldBean packs
 * into the SOAP fault's extra field.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.SoapExceptionBean;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationException extends BaseRuntimeException {
	private static final long serialVersionUID = 1L;

	@Override
	public int getCode() {
		return CODE;
	}

	/**
	 * CODE is static, but getCode is overridden, so a caught base-typed reference still reports
	 * the subclass's number.
	 */
	public static final int CODE = 20000;

	public AuthorizationException(String errMsg) {
		super(errMsg);
	}
	
	public AuthorizationException(){
		super();
	}
	
	public AuthorizationException(String msg, Throwable cause){
		super(msg,cause);
	}
	
	/**
	 * Goes through the no-argument BaseRuntimeException constructor, which leaves the message
	 * field unset, so getMessage returns null for this form.
	 */
	public AuthorizationException(AuthorizationResultTO rs){
		this.rs=rs;
	}
	
	private AuthorizationResultTO rs;
	public AuthorizationResultTO getAuthorizationResult(){
		return rs;
	}
	
	public void setAuthorizationResult(AuthorizationResultTO rs){
		this.rs=rs;
	}
	
	public static class NoPrivilege extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20001;
		public NoPrivilege(){
			super();
		}
		public NoPrivilege(String msg){
			super(msg);
		}
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	public static class ApplicationNotActivated extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20002;
		public ApplicationNotActivated(){
			super();
		}
		public ApplicationNotActivated(String msg){
			super(msg);
		}
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	/**
	 * Has only the implicit constructor, so its getMessage is null. MethodNotFound,
	 * PermissionNotFound, PrivilegeDisabled, PrivilegeTimeInvalid, DeniedByPolicy and
	 * DeniedByGroupMembershipPolicy behave the same way.
	 */
	public static class ResourceNotFound extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20010;
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	public static class MethodNotFound extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20011;
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	public static class PermissionNotFound extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20012;
		@Override
		public int getCode() {
			return CODE;
		}
	}
	
	public static class DeniedByParameterRestriction extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20040;
		public DeniedByParameterRestriction(){
			super();
		}
		public DeniedByParameterRestriction(String violationDetails){
			super(violationDetails);
		}
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	public static class PrivilegeDisabled extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20100;
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	public static class PrivilegeTimeInvalid extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20101;
		@Override
		public int getCode() {
			return CODE;
		}
	}
	
	public static class DeniedByPolicy extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20200;
		/**
		 * Holds the same number as CODE, 20200.
		 */
		public static final int DENIED_BY_POLICY=20200;
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	public static class DeniedByGroupMembershipPolicy extends AuthorizationException{
		private static final long serialVersionUID = 1L;
		public static final int CODE=20210;
		@Override
		public int getCode() {
			return CODE;
		}
		
	}
	
	/**
	 * Base of the 2880x codes that ask the caller to authenticate again. It has no setters for the
	 * URL or the level, so its subclasses assign those protected fields.
	 */
	public static class InsufficientCredentials extends AuthorizationException{
 		private static final long serialVersionUID = 1L;
 		protected String reauthenticationUrl;
 		protected int requiredAutheLevel;
 		
 		public static final int CODE = 28800;	
 		
 		public int getAutheLevel() {
 			return requiredAutheLevel;
 		}
 		
 		public String getReauthenticationUrl() {
 			return reauthenticationUrl;
 		}

 		@Override
		public int getCode() {
			return CODE;
		}
 		
 		/**
 		 * Stores the given list itself rather than a copy. The default is an empty ArrayList.
 		 */
 		public void setLoginModuleIds(List<String> ids) 
 		{
 			loginModuleIds = ids;
 		}
 		
		public List<String> getLoginModuleIds() {
			return loginModuleIds;
		}
 		
 		private List<String> loginModuleIds = new ArrayList<String>(); 		
 		
 		/**
 		 * SoapExceptionBean.AuthorizationFault 
 		 */
 		@Override
 		public Object toSoapExtraFieldBean() 
 		{
 			// Reads the data through the getters, so a subclass that overrides
 			// getReauthenticationUrl controls what the SOAP fault carries.
 			// BaseRuntimeException.toSoapExceptionBean attaches this object only because it is
 			// non-null.
 			return new SoapExceptionBean.AuthorizationFault(getReauthenticationUrl(), getAutheLevel(), getLoginModuleIds());
 		}


 	}
	
	public static class InsufficientAuthenticationLevel extends InsufficientCredentials{
		private static final long serialVersionUID = 1L;
		public static final int CODE = 28801;
		
		/**
		 * Sets only the required level. The message stays null, which triggers the generated text
		 * in getMessage.
		 */
		public InsufficientAuthenticationLevel(int requiredAutheLevel)
		{
			this.requiredAutheLevel=requiredAutheLevel;			
		}
		
		@Override
		public String getMessage()
		{
			// When no message is set, the text is built from the level: new
			// InsufficientAuthenticationLevel(3).getMessage() returns "Required authentication
			// level = 3".
			if(super.getMessage()==null)
		     return "Required authentication level = " + getAutheLevel();
		    else
		      return super.getMessage();
		}
		
		@Override
		public int getCode() {
			return CODE;
		}
		
		public void setReauthenticationUrl(String reauthenticationUrl) 
		{
			this.reauthenticationUrl = reauthenticationUrl;
		}
		
		
		
		
	}
	
	public static class SpecificLoginModuleRequired extends InsufficientCredentials{
		private static final long serialVersionUID = 1L;
		public static final int CODE = 28802;	
		
		/**
		 * Declares its own field, hiding the inherited protected reauthenticationUrl. The getter
		 * and setter here both use this field, so toSoapExtraFieldBean sends the value set through
		 * this class. requiredAutheLevel stays 0.
		 */
		private String reauthenticationUrl;

		public SpecificLoginModuleRequired(List<String> loginModuleIds)
		{
			setLoginModuleIds(loginModuleIds);
		}

		@Override
		public String getMessage()
		{
			// When no message is set, the text lists the modules: an ArrayList of a and b gives
			// "Required login modules = [a, b]".
			if(super.getMessage()==null)
		      return "Required login modules = " + getLoginModuleIds();
		    else
		      return super.getMessage();
		}

		@Override
		public int getCode() {
			return CODE;
		}			
		
		@Override
		public String getReauthenticationUrl() {
			return this.reauthenticationUrl;
		}
		
		public void setReauthenticationUrl(String reauthenticationUrl) 
		{
			this.reauthenticationUrl = reauthenticationUrl;
		}
		
	}

	public static class CachedObjectVersionOutOfDate extends AuthorizationException
	{
		public static final int CODE = 28001;

		@Override
		public int getCode() {
			return CODE;
		}
		
		
	}
}

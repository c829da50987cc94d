/*
 * Defines a tree of error types rooted at SystemException, where each nested class narrows its
 * parent and overrides getCode with a fixed number, so callers can branch on the code as well as
 * on the type. Codes group by family: 1 for the root, 2000 and up for concurrency, 3000 and up for
 * Java runtime errors, 4000 and up for security, 5000 and up for connections, 6000 and up for the
 * database, and 9000 for licences. Every nested class keeps the root's getMessage fallback except
 * LicenceViolationException, which builds its message from a key.
 */
package com.galtenex.am.dto.exception;

import com.galtenex.am.dto.bean.SoapExceptionBean;

public class SystemException extends BaseRuntimeException {
	private static final long serialVersionUID = 1L;
	
	public SystemException(){
		
	}

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Root code is 1; every nested class in this file overrides it with its own number.
	 */
	public int getCode() {
		return 1;
	}
	
	/**
	 * Reads the message field inherited from the base class; when it is null or empty and a cause
	 * exists, the cause's class name is used instead, e.g. a null message wrapping an IOException
	 * yields "java.io.IOException".
	 */
	public String getMessage() {
		String msg = message;
		if (msg == null || msg.length() == 0) {
			Throwable cause = getCause();
			if (cause != null)
				msg = cause.getClass().getName();
		}
		// Only a null reaches this fallback, so an empty message with no cause is returned as the
		// empty string; the superclass value is stored back into the field, whereas the cause-name
		// substitute above is recomputed on each call.
		if (msg == null)
			msg = message = super.getMessage();
		return msg;
	}
	
	public static class JavaRuntimeException extends SystemException {
		private static final long serialVersionUID = 1L;
		
		public JavaRuntimeException() {
			
		}
		
		/**
		 * 3000 heads the runtime family; the nested classes below use 3201, 3211, 3301 and 3302.
		 */
		public int getCode() {
			return 3000;
		}
		
	  public JavaRuntimeException(String message) {
	    super(message);
	  }
	  public JavaRuntimeException(String message, Throwable cause) {
	    super(message, cause);
	  }
	  
	  /**
	   * Builds the message from the cause, e.g. an IllegalStateException with message "bad" gives
	   * "Cause: java.lang.IllegalStateException: bad"; the cause must be non-null because its
	   * class is read while the message is built.
	   */
	  public JavaRuntimeException(Throwable cause) {
	  	super("Cause: " + cause.getClass().getName() + ": " + cause.getMessage(), cause);
	  }
	  
	  public static class ObjectNotComplete extends JavaRuntimeException {
	  	private static final long serialVersionUID = 1L;
	  	
	  	public ObjectNotComplete(){
	  		
	  	}
	  	
	  	public int getCode(){
	  		return 3301;
	  	}
	  	
	  	public ObjectNotComplete(String message){
	  		super(message);
	  	}
	  	
	  	public ObjectNotComplete(String message, Throwable cause){
	  		super(message, cause);
	  	};
	  }
	  
	  public static class ObjectNotEditable extends JavaRuntimeException {
	  	private static final long serialVersionUID = 1L;
	  	
	  	public ObjectNotEditable(){
	  		
	  	}
	  	
	  	public int getCode(){
	  		return 3302;
	  	}
	  	
	  	public ObjectNotEditable(String message){
	  		super(message);
	  	}
	  	
	  	public ObjectNotEditable(String message, Throwable cause){
	  		super(message, cause);
	  	};
	  }
	  
	  public static class MethodNotSupported extends JavaRuntimeException {
	  	private static final long serialVersionUID = 1l;
	  	
	  	/**
	  	 * Unlike the sibling no-argument constructors, which pass no message, this one supplies a
	  	 * default text.
	  	 */
	  	public MethodNotSupported() {
	  		super("Method is not supported");
	  	}
	  	
	  	public int getCode(){
	  		return 3201;
	  	}
	  	
	  	public MethodNotSupported(String message){
	  		super(message);
	  	}
	  	
	  	public MethodNotSupported(String message, Throwable cause){
	  		super(message, cause);
	  	}
	  }
	  
	  public static class JSONException extends JavaRuntimeException {
	  	private static final long serialVersionUID = 1L;
	  	
	  	public JSONException() {
	  		
	  	}
	  	
	  	public int getCode(){
	  		return 3211;
	  	}
	  	
	  	/**
	  	 * Unlike the cause-only constructor of JavaRuntimeException, a null cause is accepted here
	  	 * and yields a null message that getMessage then handles; a non-null cause gives e.g.
	  	 * "java.io.EOFException: end" with no "Cause: " prefix.
	  	 */
	  	public JSONException(Throwable cause) {
	  		super(cause != null ? cause.getClass().getName() + ": " + cause.getMessage() : null, cause);
	  	}
	  	
	  	public JSONException(String message) {
	  		super(message);
	  	}
	  	
	  	public JSONException(String message, Throwable cause) {
	  		super(message, cause);
	  	}
	  }
	}
	
	/**
	 * Connection failures use 5000, with 5001, 5002 and 5020 below; this Timeout is a different
	 * class from DatabaseException.Timeout, so catch sites must name the enclosing class.
	 */
	public static class ConnectionException extends SystemException {
		private static final long serialVersionUID = 1L;
		
		public ConnectionException() {
			
		}
		
		public int getCode(){
			return 5000;
		}
		
		public ConnectionException(String message){
			super(message);
		}
		
		public ConnectionException(String message, Throwable cause){
			super(message, cause);
		}
		
		public static class UnreachableHost extends ConnectionException {
			private static final long serialVersionUID = 1L;
			
			public UnreachableHost() {
				
			}
			
			public int getCode(){
	  		return 5001;
	  	}
			
			public UnreachableHost(String message) {
				super(message);
			}
			
			public UnreachableHost(String message, Throwable cause) {
				super(message, cause);
			}
		}
		
		public static class ConnectionRefused extends ConnectionException {
			private static final long serialVersionUID = 1L;
			
			public ConnectionRefused() {
				
			}
			
			public int getCode(){
	  		return 5002;
	  	}
			
			public ConnectionRefused(String message) {
				super(message);
			}
			
			public ConnectionRefused(String message, Throwable cause) {
				super(message, cause);
			}
		}
		
		public static class Timeout extends ConnectionException {
			private static final long serialVersionUID = 1L;
			
			public Timeout() {
				
			}
			
			public int getCode(){
	  		return 5020;
	  	}
			
			public Timeout(String message) {
				super(message);
			}
			
			public Timeout(String message, Throwable cause) {
				super(message, cause);
			}
		}
	}
	
	/**
	 * Concurrency failures use 2000, with 2001, 2002, 2003 and 2010 for the nested classes below.
	 */
	public static class ConcurrencyException extends SystemException {
		private static final long serialVersionUID = 1L;
		
		public ConcurrencyException() {
			
		}
		
		public int getCode(){
			return 2000;
		}
		
		public ConcurrencyException(String message){
			super(message);
		}
		
		public ConcurrencyException(String message, Throwable cause){
			super(message, cause);
		}
		
		public static class FailToLock extends ConcurrencyException {
			private static final long serialVersionUID = 1L;
			
			public FailToLock(){
				
			}
			
			public int getCode(){
	  		return 2001;
	  	}
			
			public FailToLock(String message){
				super(message);
			}
			
			public FailToLock(String message, Throwable cause){
				super(message, cause);
			}
		}
		
		public static class FailToUnlock extends ConcurrencyException {
			private static final long serialVersionUID = 1L;
			
			public FailToUnlock(){
				
			}
			
			public int getCode(){
	  		return 2002;
	  	}
			
			public FailToUnlock(String message){
				super(message);
			}
			
			public FailToUnlock(String message, Throwable cause){
				super(message, cause);
			}
		}
		
		public static class ObjectLocked extends ConcurrencyException {
			private static final long serialVersionUID = 1L;
			
			public ObjectLocked(){
				
			}
			
			public int getCode(){
	  		return 2003;
	  	}
			
			public ObjectLocked(String message){
				super(message);
			}
			
			public ObjectLocked(String message, Throwable cause){
				super(message, cause);
			}
		}
		
		public static class ObjectHasBeenModified extends ConcurrencyException {
			private static final long serialVersionUID = 1L;
			
			public ObjectHasBeenModified(){
				
			}
			
			public int getCode(){
	  		return 2010;
	  	}
			
			public ObjectHasBeenModified(String message){
				super(message);
			}
			
			public ObjectHasBeenModified(String message, Throwable cause){
				super(message, cause);
			}
		}
	}
	
	/**
	 * Inside this file the simple name SecurityException resolves to this nested class rather than
	 * java.lang.SecurityException; it uses 4000, with 4001 to 4003 below.
	 */
	public static class SecurityException extends SystemException {
		private static final long serialVersionUID = 1L;
		
		public SecurityException() {
			
		}
		
		public int getCode(){
			return 4000;
		}
		
		public SecurityException(String message){
			super(message);
		}
		
		public SecurityException(String message, Throwable cause){
			super(message, cause);
		}
		
		public static class UserNotAuthenticated extends SecurityException {
			private static final long serialVersionUID = 1L;
			
			public UserNotAuthenticated(){
				
			}
			
			public int getCode(){
	  		return 4001;
	  	}
			
			public UserNotAuthenticated(String message){
				super(message);
			}
			
			public UserNotAuthenticated(String message, Throwable cause){
				super(message, cause);
			}
		}
		
		public static class NotAuthorized extends SecurityException {
			private static final long serialVersionUID = 1L;
			
			public NotAuthorized(){
				
			}
			
			public int getCode(){
	  		return 4002;
	  	}
			
			public NotAuthorized(String message){
				super(message);
			}
			
			public NotAuthorized(String message, Throwable cause){
				super(message, cause);
			}
		}
		
		public static class SessionInvalid extends SecurityException {
			private static final long serialVersionUID = 1L;
			
			public SessionInvalid(){
				
			}
			
			public int getCode(){
	  		return 4003;
	  	}
			
			public SessionInvalid(String message){
				super(message);
			}
			
			public SessionInvalid(String message, Throwable cause){
				super(message, cause);
			}
		}
	}
	
	/**
	 * Database failures use 6000; the nested SQLException likewise shadows java.sql.SQLException
	 * wherever it is in scope.
	 */
	public static class DatabaseException extends SystemException {
		private static final long serialVersionUID = 1L;
		
		public int getCode() {
			return 6000;
		}
		
		public DatabaseException(){
			
		}
		
		public DatabaseException(String message){
			super(message);
		}
		
		public DatabaseException(String message, Throwable cause){
			super(message, cause);
		}
		
		public static class Timeout extends DatabaseException {
			private static final long serialVersionUID = 1L;
			
			public Timeout(){
				
			}
			
			public int getCode() {
				return 6020;
			}
			
			public Timeout(String message){
				super(message);
			}
			
			public Timeout(String message, Throwable cause){
				super(message, cause);
			}
		}
		
		public static class SchemaUpgradeRequired extends DatabaseException {
			private static final long serialVersionUID = 1L;

			/**
			 * Both versions stay 0 unless the three-argument constructor is used, since the other
			 * constructors never assign them.
			 */
			private int currentVersion;
			private int requiredVersion;
			
			public SchemaUpgradeRequired(){
				
			}

			public int getCode() {
				return 6100;
			}
			
			public SchemaUpgradeRequired(String message, int currentVersion, int requiredVersion){
				super(message);
				this.currentVersion = currentVersion;
				this.requiredVersion = requiredVersion;
			}

			public SchemaUpgradeRequired(String message, Throwable cause){
				super(message, cause);
			}

			public int getCurrentVersion() {
				return currentVersion;
			}

			public int getRequiredVersion() {
				return requiredVersion;
			}

			@Override
			public Object toSoapExtraFieldBean() {
				return new SoapExceptionBean.SystemFault(getCurrentVersion(), getRequiredVersion());
			}
		}
		
		public static class SQLException extends DatabaseException {
			private static final long serialVersionUID = 1L;
			
			public SQLException(){
				
			}
			
			public int getCode() {
				return 6600;
			}
			
			public SQLException(String message){
				super(message);
			}
			
			public SQLException(String message, Throwable cause){
				super(message, cause);
			}
		}
	}
	
	public static class LicenceViolationException extends SystemException {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Module and feature are read only by getMessageKey; the no-argument constructor leaves
		 * both null.
		 */
		private String module;
		private String feature;

		public LicenceViolationException(String module, String feature){
			this.module = module;
			this.feature = feature;
		}
		
		public LicenceViolationException() {
			
		}
		
		public int getCode(){
			return 9000;
		}

		@Override
		public String getMessage() {
			return getMessageKey() + ": " + getMessageArgs();
		}

		public String getMessageKey() {
			// For module "report" and feature "export" this gives "error.9000.report.export"; null
			// fields print as "null" through string concatenation, so the no-argument constructor
			// gives "error.9000.null.null".
			return "error." + getCode() + "." + module + '.' + feature;
		}
	}
}

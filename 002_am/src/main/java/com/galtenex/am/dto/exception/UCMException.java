/*
 * Defines a tree of unchecked exceptions for credential operations. Each class reports a fixed
 * numeric code through getCode, so callers can tell failures apart by number as well as by type.
 * The root reports 60000, and its direct subclasses report 60001 to 60010 plus 61010. Classes
 * nested inside a group report codes whose trailing digits repeat the group's code while the
 * leading part climbs by ten, or by a hundred in the programmatic group. Each nested class extends
 * its enclosing class, so a catch for a group's type also catches every case nested in it. Apart
 * from serialVersionUID, no class here declares a field.
 */
package com.galtenex.am.dto.exception;

/**
 * Root of the tree. Every class below overrides getCode, so 60000 is seen only when this type
 * itself is thrown.
 */
public class UCMException extends BaseRuntimeException {

	@Override
	public int getCode() {
		return 60000;
	}

	/**
	 * Fixed at 1 here and in every nested class, so the serial version does not change when a
	 * class is recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public UCMException() {
		super();
	}

	/**
	 * Only the root and its direct subclasses have this message-and-cause form. The classes nested
	 * one level deeper inside a group offer only no-argument and message constructors.
	 */
	public UCMException(String message, Throwable cause) {
		super(message, cause);
	}

	public UCMException(String message) {
		super(message);
	}

	/**
	 * Check-in failure with code 60001. It has no nested cases, so this code alone identifies it.
	 */
	public static class CredCheckinException extends UCMException {
		private static final long serialVersionUID = 1L;

		public CredCheckinException() {
			super();
		}

		public CredCheckinException(String message, Throwable cause) {
			super(message, cause);
		}

		public CredCheckinException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60001;
		}
	}

	/**
	 * Checkout group with code 60002. Its seven nested classes report 60012 through 60072 in steps
	 * of ten. Each ends in 2 like the group, so within the checkout family code % 10 is 2.
	 */
	public static class CredCheckoutException extends UCMException {
		private static final long serialVersionUID = 1L;

		public CredCheckoutException() {
			super();
		}

		public CredCheckoutException(String message, Throwable cause) {
			super(message, cause);
		}

		public CredCheckoutException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60002;
		}
		
		/**
		 * Extends CredCheckoutException rather than the root. A handler for the checkout group
		 * therefore receives it, while getCode still yields the more specific 60012.
		 */
		public static class CredStateNotAllowedToCheckout extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public CredStateNotAllowedToCheckout() {
				super();
			}
			
			public CredStateNotAllowedToCheckout(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60012;
			}
		}
		
		/**
		 * Second checkout case, code 60022. It follows the group's pattern of the last digit 2
		 * with the tens digit counting up.
		 */
		public static class CredOverdueNeedClearEntry extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public CredOverdueNeedClearEntry() {
				super();
			}
			
			public CredOverdueNeedClearEntry(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60022;
			}
		}
		
		public static class CredNeedManualUpdatePasw extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public CredNeedManualUpdatePasw() {
				super();
			}
			
			public CredNeedManualUpdatePasw(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60032;
			}
		}
		
		/**
		 * Code 60042, the fourth checkout case. The order of the nested classes matches the rising
		 * tens digit: 1, 2, 3, 4, and so on.
		 */
		public static class ConcurrentCheckoutNotAllowed extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public ConcurrentCheckoutNotAllowed() {
				super();
			}
			
			public ConcurrentCheckoutNotAllowed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60042;
			}
		}
		
		public static class DuplicateCheckoutEntry extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public DuplicateCheckoutEntry() {
				super();
			}
			
			public DuplicateCheckoutEntry(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60052;
			}
		}
		
		public static class NonInteractiveCredential extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public NonInteractiveCredential() {
				super();
			}
			
			public NonInteractiveCredential(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60062;
			}
		}
		
		/**
		 * Last checkout case, code 60072. A new checkout case would take the next free value
		 * ending in 2, 60082, to keep the group's pattern.
		 */
		public static class CheckoutPeriodTooShort extends CredCheckoutException {
			private static final long serialVersionUID = 1L;
			
			public CheckoutPeriodTooShort() {
				super();
			}
			
			public CheckoutPeriodTooShort(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60072;
			}
		}
		
	}

	/**
	 * Code 60003. Like check-in, it has no nested cases and extends the root directly.
	 */
	public static class CredChangePwdException extends UCMException {
		private static final long serialVersionUID = 1L;

		public CredChangePwdException() {
			super();
		}

		public CredChangePwdException(String message, Throwable cause) {
			super(message, cause);
		}

		public CredChangePwdException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60003;
		}
	}

	/**
	 * Code 60004. It is not related to CredChangePwdException by inheritance, so catching one does
	 * not catch the other.
	 */
	public static class CredResetPwdException extends UCMException {
		private static final long serialVersionUID = 1L;

		public CredResetPwdException() {
			super();
		}

		public CredResetPwdException(String message, Throwable cause) {
			super(message, cause);
		}

		public CredResetPwdException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60004;
		}
	}

	/**
	 * Code 60005. It is a direct subclass of the root with no nested cases.
	 */
	public static class CredVerificationException extends UCMException {
		private static final long serialVersionUID = 1L;

		public CredVerificationException() {
			super();
		}

		public CredVerificationException(String message, Throwable cause) {
			super(message, cause);
		}

		public CredVerificationException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60005;
		}
	}

	/**
	 * Workflow group with code 60006. Its four nested classes report 60016, 60026, 60036 and
	 * 60046, each keeping the group's trailing 6.
	 */
	public static class UCMWorkflowException extends UCMException {
		private static final long serialVersionUID = 1L;

		public UCMWorkflowException() {
			super();
		}

		public UCMWorkflowException(String message, Throwable cause) {
			super(message, cause);
		}

		public UCMWorkflowException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60006;
		}
		
		/**
		 * First workflow case, code 60016. Like every nested case, it offers no constructor that
		 * takes a cause.
		 */
		public static class MultiCredNotSupportedOrNullCred extends UCMWorkflowException {
			private static final long serialVersionUID = 1L;
			
			public MultiCredNotSupportedOrNullCred() {
				super();
			}
			
			public MultiCredNotSupportedOrNullCred(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60016;
			}
		}
		
		public static class EmptyComment extends UCMWorkflowException {
			private static final long serialVersionUID = 1L;
			
			public EmptyComment() {
				super();
			}
			
			public EmptyComment(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60026;
			}
		}
		
		/**
		 * Code 60036. It extends the workflow group, so it is caught by a UCMWorkflowException
		 * handler and not by the checkout handler, whatever the name suggests.
		 */
		public static class UnableCheckoutReqBeforeStartTime extends UCMWorkflowException {
			private static final long serialVersionUID = 1L;
			
			public UnableCheckoutReqBeforeStartTime() {
				super();
			}
			
			public UnableCheckoutReqBeforeStartTime(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60036;
			}
		}
		
		public static class UnableCustodianRejectInOfficeHour extends UCMWorkflowException {
			private static final long serialVersionUID = 1L;
			
			public UnableCustodianRejectInOfficeHour() {
				super();
			}
			
			public UnableCustodianRejectInOfficeHour(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60046;
			}
		}
	}

	/**
	 * Code 60007. It and UCMGatewayException (61010) both extend the root directly, so a catch for
	 * one does not catch the other.
	 */
	public static class GatewayCredentialNotAvailableException extends
			UCMException {
		private static final long serialVersionUID = 1L;

		public GatewayCredentialNotAvailableException() {
			super();
		}

		public GatewayCredentialNotAvailableException(String message,
				Throwable cause) {
			super(message, cause);
		}

		public GatewayCredentialNotAvailableException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60007;
		}
	}

	/**
	 * Group with code 60008 that has a single nested case, TimeoutWaitingPrompt, at 60018.
	 */
	public static class TargetResourceException extends UCMException {
		private static final long serialVersionUID = 1L;

		public TargetResourceException() {
			super();
		}

		public TargetResourceException(String message, Throwable cause) {
			super(message, cause);
		}

		public TargetResourceException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60008;
		}
		
		public static class TimeoutWaitingPrompt extends TargetResourceException {
			private static final long serialVersionUID = 1L;
			
			public TimeoutWaitingPrompt() {
				super();
			}
			
			public TimeoutWaitingPrompt(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60018;
			}
		}
	}

	/**
	 * CSV import group with code 60009. Its twelve nested classes run from 60019 to 60129 in steps
	 * of ten, each ending in 9.
	 */
	public static class UCMCsvImportException extends UCMException {
		private static final long serialVersionUID = 1L;

		public UCMCsvImportException() {
			super();
		}

		public UCMCsvImportException(String message, Throwable cause) {
			super(message, cause);
		}

		public UCMCsvImportException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60009;
		}
		
		public static class PasswordSafeNotFound extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public PasswordSafeNotFound() {
				super();
			}
			
			public PasswordSafeNotFound(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60019;
			}
		}
		
		public static class TargetResourceNotFound extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public TargetResourceNotFound() {
				super();
			}
			
			public TargetResourceNotFound(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60029;
			}
		}
		
		public static class CredentialExist extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public CredentialExist() {
				super();
			}
			
			public CredentialExist(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60039;
			}
		}
		
		public static class AssignTagFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public AssignTagFailed() {
				super();
			}
			
			public AssignTagFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60049;
			}
		}
		
		public static class AssignRoleFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public AssignRoleFailed() {
				super();
			}
			
			public AssignRoleFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60059;
			}
		}
		
		public static class ImportTargetResourceFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public ImportTargetResourceFailed() {
				super();
			}
			
			public ImportTargetResourceFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60069;
			}
		}
		
		public static class ImportDeviceFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public ImportDeviceFailed() {
				super();
			}
			
			public ImportDeviceFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60079;
			}
		}
		
		public static class DeviceNotFound extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public DeviceNotFound() {
				super();
			}
			
			public DeviceNotFound(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60089;
			}
		}
		
		/**
		 * Ninth import case. From here the codes pass 60100 (60099, 60109, 60119, 60129).
		 */
		public static class ImportShellScriptTemplateFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public ImportShellScriptTemplateFailed() {
				super();
			}
			
			public ImportShellScriptTemplateFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60099;
			}
		}
		
		/**
		 * Code 60109 differs by one from the programmatic group's 60110. A plain numeric range
		 * therefore cannot separate the groups; the trailing digits do.
		 */
		public static class ShellScriptTemplateNotFound extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public ShellScriptTemplateNotFound() {
				super();
			}
			
			public ShellScriptTemplateNotFound(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60109;
			}
		}
		
		public static class ImportUCMLauncherFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public ImportUCMLauncherFailed() {
				super();
			}
			
			public ImportUCMLauncherFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60119;
			}
		}
		
		public static class ImportUCMResourceFailed extends UCMCsvImportException {
			private static final long serialVersionUID = 1L;
			
			public ImportUCMResourceFailed() {
				super();
			}
			
			public ImportUCMResourceFailed(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60129;
			}
		}
		
	}
	
	/**
	 * Programmatic group with code 60010. Its nested cases step by a hundred rather than by ten
	 * (60110, 60210, 60310, 60410), keeping the trailing 10.
	 */
	public static class UCMProgrammaticException extends UCMException {
		private static final long serialVersionUID = 1L;

		public UCMProgrammaticException() {
			super();
		}

		public UCMProgrammaticException(String message, Throwable cause) {
			super(message, cause);
		}

		public UCMProgrammaticException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 60010;
		}
		
		/**
		 * First programmatic case, code 60110, which sits between the CSV import codes 60109 and
		 * 60119.
		 */
		public static class InvalidConsumerId extends UCMProgrammaticException {
			private static final long serialVersionUID = 1L;
			
			public InvalidConsumerId() {
				super();
			}
			
			public InvalidConsumerId(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60110;
			}
		}
		
		public static class InvalidUserId extends UCMProgrammaticException {
			private static final long serialVersionUID = 1L;
			
			public InvalidUserId() {
				super();
			}
			
			public InvalidUserId(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60210;
			}
		}
		
		public static class InvalidLocation extends UCMProgrammaticException {
			private static final long serialVersionUID = 1L;
			
			public InvalidLocation() {
				super();
			}
			
			public InvalidLocation(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60310;
			}
		}
		
		/**
		 * Code 60410, the last and highest programmatic case. A further case would follow at
		 * 60510.
		 */
		public static class InvalidCredentialId extends UCMProgrammaticException {
			private static final long serialVersionUID = 1L;
			
			public InvalidCredentialId() {
				super();
			}
			
			public InvalidCredentialId(String message) {
				super(message);
			}

			@Override
			public int getCode() {
				return 60410;
			}
		} 	
	}
	
	/**
	 * The only class outside the 600xx block, with code 61010. It extends the root directly and
	 * has no nested cases.
	 */
	public static class UCMGatewayException extends UCMException{

		private static final long serialVersionUID = 1L;
		
		public UCMGatewayException() {
			super();
		}
		
		public UCMGatewayException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public UCMGatewayException(String message) {
			super(message);
		}

		@Override
		public int getCode() {
			return 61010;
		}
		
	}
	
}

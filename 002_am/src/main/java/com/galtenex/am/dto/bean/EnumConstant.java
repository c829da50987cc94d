/*
 * Gathers the shared vocabulary of the server as enums and holder classes of constants: object
 * classes and the statuses each may take, event categories and types, event results, server result
 * codes, and return and status codes of two token services. The nested EventType classes alias
 * EventTypeTO constants per category and build unmodifiable ordered sets through of(), which the
 * static EVENT_TYPES map then wires to EventCategoryTO keys. Both ALL_COMES_FIRST comparators
 * share compareAllFirst, and the holders of numeric codes build their sets through codes(). All
 * collections exposed here are wrapped unmodifiable, so add, put or remove on them throws
 * UnsupportedOperationException.
 */
package com.galtenex.am.dto.bean;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constants shared by the server and its transfer objects. Enum constants are stored and sent by
 * their names, so a constant must never be renamed.
 */
public class EnumConstant {

	/**
	 * No instances; every member is static or a nested type.
	 */
	private EnumConstant() {
	}

	/**
	 * Object classes of the model. The name is what is stored (for example as the target class of
	 * an audit record) and what the clients send.
	 */
	public enum ObjectClass {
		/**
		 * Declaration order sets ordinal() and the order of values(). It also sets the iteration
		 * order of any EnumMap keyed by this enum, such as STATUSES below, so inserting a constant
		 * mid-list reorders those too.
		 */
		BaseObject,
		AaaS,
		AccountStore,
		AccountType,
		Allocation,
		Application,
		ApplicationRole,
		AuditPolicy,
		AuthnRealm,
		AuthorizationPolicy,
		BillingReference,
		BiometricPolicy,
		BiometricVendor,
		BulkJob,
		BusinessRole,
		ChallengeQuestion,
		ChangeEntry,
		CommandRestriction,
		Condition,
		Configuration,
		ContextualAuthnPolicy,
		CustomObject,
		DataProtectionModule,
		DeletedObject,
		DeliveryChannel,
		Device,
		Domain,
		DynamicCredTag,
		EntitlementPolicy,
		ESSOApplication,
		ESSOApplicationGroup,
		ESSOApplicationPassword,
		ESSOAttributeStorage,
		ESSOEntitlement,
		ESSOResource,
		ESSOScreenInfo,
		Event,
		EventNotificationPolicy,
		Group,
		HousekeepingPolicy,
		HousekeepingTask,
		Infrastructure,
		ITRole,
		ITRoleScope,
		KeyInfo,
		KeyInfoSet,
		KeyProvider,
		LocationRestriction,
		LoginAccount,
		LoginModule,
		LoginPolicy,
		LookupModule,
		Manager,
		MessageTemplate,
		Method,
		NAFServiceProvider,
		NASClient,
		NestedGroup,
		OAuthClient,
		OrganizationalUnit,
		PasswordConsumer,
		PasswordExpiryPolicy,
		PasswordQualityPolicy,
		PasswordSafe,
		PasswordTargetResource,
		PinMailer,
		Policy,
		Principal,
		Relation,
		Report,
		Resource,
		ResourceInstance,
		ResponseConfig,
		Right,
		Role,
		RoleConflictPolicy,
		RuleBasedPolicy,
		SAMLIdentityProvider,
		SAMLServiceProvider,
		SecondaryAccount,
		Segment,
		Server,
		SessionPO,
		ShellScriptTemplate,
		SSFPolicy,
		TargetResourceStore,
		Tenant,
		TimeRestriction,
		Token,
		TokenAssignment,
		TokenBatch,
		TokenGroup,
		TokenPolicy,
		TokenStore,
		TwoWayRelation,
		UCMCredential,
		UCMCredentialFunctionalAcct,
		UCMCredentialGatewayAcct,
		UCMCredentialLinkedAccount,
		UCMCredentialMultipart,
		UCMCredentialPart,
		UCMCredentialPrivileged,
		UCMCredentialRoot,
		UCMCredentialTag,
		UCMLauncher,
		UCMLinkedConnector,
		UCMObject,
		UCMRequest,
		UCMResource,
		UCMRule,
		User,
		UserApplication,
		UserStore,
		WebServiceAgent,
		/**
		 * Last constant. A new policy class must also be listed in ALL_POLICIES below, which holds
		 * 14 classes in a fixed order and does not include the generic Policy class itself.
		 */
		WorkflowRequest;

		/**
		 * Object classes of the policies.
		 */
		public static final Set<ObjectClass> ALL_POLICIES = Collections.unmodifiableSet(new LinkedHashSet<ObjectClass>(Arrays.asList(
				AuditPolicy,
				AuthorizationPolicy,
				BiometricPolicy,
				ContextualAuthnPolicy,
				EntitlementPolicy,
				EventNotificationPolicy,
				HousekeepingPolicy,
				LoginPolicy,
				PasswordExpiryPolicy,
				PasswordQualityPolicy,
				RoleConflictPolicy,
				RuleBasedPolicy,
				SSFPolicy,
				TokenPolicy)));

		/**
		 * Label of the object class, used as an argument of localized messages.
		 */
		public String getLabel() {
			// The label is the constant's name, so it equals the stored value; no localization
			// happens here.
			return name();
		}
	}

	/**
	 * Status of an object. values(ObjectClass) gives the statuses an object class can take.
	 */
	public enum ObjectStatus {
		/**
		 * As with the other enums here, statuses are stored by name(), so In_Transit is stored
		 * with its underscore.
		 */
		Activated,
		Disabled,
		Suspended,
		Locked,
		Frozen,
		Lost,
		Damaged,
		In_Transit,
		Expired,
		Invalidated,
		PreActivation,
		Faulty,
		Deleted,
		Unassigned,
		Revoked,
		New,
		Terminated,
		PendingPrint,
		Running,
		Completed;

		/**
		 * Fallback for every object class that has no entry in STATUSES.
		 */
		private static final ObjectStatus[] DEFAULT_STATUSES = { Activated, Disabled };

		/**
		 * Filled once in the static block below and never changed afterwards. The order within
		 * each array is the order values(ObjectClass) hands back.
		 */
		private static final Map<ObjectClass, ObjectStatus[]> STATUSES = new EnumMap<ObjectClass, ObjectStatus[]>(ObjectClass.class);
		static {
			// Token has 15 statuses. It does not take New, Terminated, PendingPrint, Running or
			// Completed.
			STATUSES.put(ObjectClass.Token, new ObjectStatus[] { Activated, Disabled, Suspended, Locked, Frozen, Lost,
					Damaged, In_Transit, Expired, Invalidated, PreActivation, Faulty, Deleted, Unassigned, Revoked });
			// LoginAccount has 7 statuses, with New third, after Activated and Disabled.
			STATUSES.put(ObjectClass.LoginAccount, new ObjectStatus[] { Activated, Disabled, New, Suspended, Revoked,
					Terminated, PendingPrint });
			// BulkJob has only these 4 statuses and does not take Activated or Disabled.
			STATUSES.put(ObjectClass.BulkJob, new ObjectStatus[] { New, Running, Completed, Terminated });
		}

		/**
		 * Statuses an object of the given class can take; Activated and Disabled for classes
		 * without statuses of their own.
		 */
		public static ObjectStatus[] values(ObjectClass objectClass) {
			// EnumMap.get returns null for a key with no entry, and also for a null key, so both
			// cases fall through to the defaults.
			ObjectStatus[] statuses = STATUSES.get(objectClass);
			// Clones so that callers can never alter the shared arrays. For example,
			// values(ObjectClass.User) finds no entry and returns a fresh {Activated, Disabled},
			// while values(null) returns the same.
			return (statuses != null ? statuses : DEFAULT_STATUSES).clone();
		}

		/**
		 * Names of the statuses of the given class.
		 */
		public static String[] stringValues(ObjectClass objectClass) {
			// For example, BulkJob gives {"New", "Running", "Completed", "Terminated"}.
			return toStrings(values(objectClass));
		}

		/**
		 * Names of all statuses.
		 */
		public static String[] allStringValues() {
			// values() with no argument is the built-in enum method, not the overload above, so
			// this yields all 20 statuses in declaration order.
			return toStrings(values());
		}

		/**
		 * Null-safe equality of two statuses.
		 */
		public static boolean objectStatusEqual(ObjectStatus s1, ObjectStatus s2) {
			// Enum constants are singletons, so == decides equality: two nulls are equal, and a
			// null against any status is not.
			return s1 == s2;
		}

		/**
		 * Copies names index by index, so the result keeps the input order and has the same
		 * length; an empty input gives an empty array.
		 */
		private static String[] toStrings(ObjectStatus[] statuses) {
			String[] names = new String[statuses.length];
			for (int i = 0; i < statuses.length; i++) {
				names[i] = statuses[i].name();
			}
			return names;
		}
	}

	/**
	 * Categories of events, stored in the audit records by name.
	 */
	public enum EventCategoryTO {
		/**
		 * All is declared first, but ALL_COMES_FIRST puts it first by its own check, not by
		 * ordinal.
		 */
		All,
		Persistence,
		Modification,
		Authentication,
		Session,
		Password,
		Principal,
		Privilege,
		ApplicationPrivilege,
		AuthnConfig,
		Authorization,
		Policy,
		Segment,
		Server,
		Token,
		PinMailer,
		ESSO,
		USOClient,
		NASClient,
		Housekeeping,
		KeyMaintainer,
		AdminRequest,
		Event,
		ImpersonationRule,
		SAML,
		UAM,
		UCM;

		/**
		 * Orders All before every other category, the others by name.
		 */
		public static final Comparator<EventCategoryTO> ALL_COMES_FIRST = new Comparator<EventCategoryTO>() {
			@Override
			public int compare(EventCategoryTO o1, EventCategoryTO o2) {
				// Flags All on each side and leaves the null, All and name ordering to
				// compareAllFirst.
				return compareAllFirst(o1, o2, o1 == All, o2 == All);
			}
		};

		/**
		 * Whether this is a custom category rather than one of the product's; all categories
		 * listed here are the product's.
		 */
		public boolean isCustom() {
			// Every constant answers false, because none of them overrides this method.
			return false;
		}
	}

	/**
	 * Types of events, stored in the audit records by name. EventType groups them by category.
	 */
	public enum EventTypeTO {
		/**
		 * The one lowercase trio, verifyEMVCAPMode1 to 3, is stored by these exact names; case
		 * matters both for valueOf and for sorting by name.
		 */
		All,
		AccountDiscoveryCompleted,
		AccountDiscoveryStarted,
		Acknowledge,
		Activate,
		Add,
		AddAuthnAccount,
		AddESSOApplication,
		AddESSOEntitlement,
		AddGroup,
		AddLoginAccount,
		AddLoginModule,
		AddLookupModule,
		AddNASClient,
		AddRealm,
		AddRelation,
		AddUser,
		AddUserStore,
		AddVetting,
		ApproveRequest,
		Assign,
		AssignBatch,
		AssignGroup,
		Authz,
		AutoLauncherLogin,
		AutoLauncherLogout,
		ChallengeMessageRequest,
		ChangePassword,
		ChangeSafe,
		ChangeStaticPassword,
		ChangeStatus,
		CheckInAfterOverdue,
		CheckInCredential,
		CheckInCredentialRequest,
		CheckinOverdue,
		CheckinOverdueRequest,
		CheckinOverdueTaskCompleted,
		CheckinOverdueTaskStarted,
		CheckOutCredential,
		CheckOutCredentialRequest,
		CheckoutOverdueTaskCompleted,
		CheckoutOverdueTaskStarted,
		ClearStatusHistory,
		Completed,
		ConfirmResetPasswordCredentialOk,
		ConsumePassword,
		CreateCredential,
		CreateRequest,
		CredBackupPasswordChange,
		CredPasswordExpired,
		CredUpdaterCompleted,
		CredUpdaterPaswdExpCompleted,
		CredUpdaterPaswdExpStarted,
		CredUpdaterStarted,
		CredVerifierCompleted,
		CredVerifierStarted,
		CsvImportTaskCompleted,
		CsvImportTaskStarted,
		CustodianApproveRequest,
		Delete,
		DeleteAuthnAccount,
		DeleteByRange,
		DeleteCredential,
		DeleteESSOApplication,
		DeleteESSOEntitlement,
		DeleteGroup,
		DeleteInactiveUsers,
		DeleteLoginAccount,
		DeleteLoginModule,
		DeleteLookupModule,
		DeleteNASClient,
		DeleteRealm,
		DeleteRelation,
		DeleteRequest,
		DeleteUser,
		DeleteUserStore,
		DisplayPasswordCredential,
		EditCredential,
		ESSONormalizedEntitleCompleted,
		ESSONormalizedEntitleStarted,
		Expired,
		ForceCheckinCredential,
		FreeTextMessageRequest,
		GenerateActivationData,
		GenerateActivationMessage1,
		GenerateActivationMessage2,
		GenerateChallenge,
		GenerateOtp,
		GenerateUserActivationCode,
		GenUserActivationCodeNoEvent,
		GetUnlockCode,
		IdleTimeout,
		Import,
		ImportPin,
		IndexReconciliationCompleted,
		IndexReconciliationStarted,
		Initialize,
		Login,
		Logout,
		LogoutForced,
		ManualResetPassword,
		Modify,
		ModifyAuthnAccount,
		ModifyESSOApplication,
		ModifyESSOAttributeStorage,
		ModifyESSOEntitlement,
		ModifyGroup,
		ModifyHousekeepingTask,
		ModifyLoginAccount,
		ModifyLoginModule,
		ModifyLookupModule,
		ModifyNASClient,
		ModifyRealm,
		ModifyUser,
		ModifyUserStore,
		MonitoringCritical,
		MonitoringInfo,
		MonitoringWarn,
		Notification,
		OtherAuthenticationRequired,
		OtherWorkflowAction,
		PendingManualResetPassword,
		PreAuthenticate,
		Process,
		PSMCommand,
		PSMTargetResourceSessionEnd,
		PSMTargetResourceSessionStart,
		ReassignGroup,
		Reauthentication,
		RejectRequest,
		ResetPassword,
		ResetStaticPassword,
		Resync,
		SAMLGenParseArtifactResponse,
		SAMLGenParseAttributeQueryResponse,
		SAMLParseAuthnResponse,
		SelfServiceApproveRequest,
		SetPasswordHistory,
		SetProperties,
		Shutdown,
		SSFQuestionDisabled,
		Started,
		SuspendInactiveUsers,
		SyncTokenAndHost,
		SyncTokenBlobs,
		TestChangePassword,
		TransactionMessageRequest,
		TriggerTokenPinMailerPrinting,
		Unassign,
		UnassignGroup,
		VerifyDeviceCode,
		VerifyDigitalSignature,
		verifyEMVCAPMode1,
		verifyEMVCAPMode2,
		verifyEMVCAPMode3,
		VerifyMessageSignature,
		VerifyOTP,
		VerifyPassword,
		VerifyResponse,
		VideoConversion,
		WithdrawRequest;

		/**
		 * Orders All before every other type, the others by name.
		 */
		public static final Comparator<EventTypeTO> ALL_COMES_FIRST = new Comparator<EventTypeTO>() {
			@Override
			public int compare(EventTypeTO o1, EventTypeTO o2) {
				// Same scheme as the category comparator, so both sort the same way.
				return compareAllFirst(o1, o2, o1 == All, o2 == All);
			}
		};
	}

	/**
	 * Orders the "All" value first, nulls last, the rest by name.
	 */
	private static <E extends Enum<E>> int compareAllFirst(E o1, E o2, boolean all1, boolean all2) {
		// Identical references return 0 first, which covers two nulls and the same constant. Null
		// then sorts after everything, All before everything else, and the rest by name(), not by
		// ordinal. Names compare case-sensitively by character code, so every capitalised name
		// sorts before a lowercase one: WithdrawRequest sorts before verifyEMVCAPMode1, and [Add,
		// null, All] sorts to [All, Add, null].
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return 1;
		}
		if (o2 == null) {
			return -1;
		}
		if (all1) {
			return -1;
		}
		if (all2) {
			return 1;
		}
		return o1.name().compareTo(o2.name());
	}

	/**
	 * The event types of each category. EVENT_TYPES of a category holds all of its types.
	 */
	public static final class EventType {

		/**
		 * Holder of nested category classes only; never instantiated.
		 */
		private EventType() {
		}

		/**
		 * LinkedHashSet drops repeated constants, keeping each at its first position, and keeps
		 * the argument order for iteration. It also accepts null, so a null argument would be kept
		 * as an element.
		 */
		private static Set<EventTypeTO> of(EventTypeTO... types) {
			return Collections.unmodifiableSet(new LinkedHashSet<EventTypeTO>(Arrays.asList(types)));
		}

		/**
		 * Each category class aliases EventTypeTO constants under short names and lists them in
		 * EVENT_TYPES. The same constant, such as Add, appears in several categories, so a type
		 * does not identify a single category.
		 */
		public static final class Persistence {
			private Persistence() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO AddRelation = EventTypeTO.AddRelation;
			public static final EventTypeTO Delete = EventTypeTO.Delete;
			public static final EventTypeTO DeleteRelation = EventTypeTO.DeleteRelation;
			public static final EventTypeTO Modify = EventTypeTO.Modify;

			/**
			 * The aliases above are not compile-time constants, so they are set in textual order.
			 * EVENT_TYPES must stay below them; if it were moved up, of() would receive nulls and
			 * the set would hold null.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, AddRelation, Delete, DeleteRelation, Modify);
		}

		public static final class Modification {
			private Modification() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Delete = EventTypeTO.Delete;
			public static final EventTypeTO Modify = EventTypeTO.Modify;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Delete, Modify);
		}

		public static final class Authentication {
			private Authentication() {
			}

			public static final EventTypeTO Login = EventTypeTO.Login;
			public static final EventTypeTO Logout = EventTypeTO.Logout;
			public static final EventTypeTO PreAuthenticate = EventTypeTO.PreAuthenticate;
			public static final EventTypeTO Reauthentication = EventTypeTO.Reauthentication;
			public static final EventTypeTO SSFQuestionDisabled = EventTypeTO.SSFQuestionDisabled;
			public static final EventTypeTO OtherAuthenticationRequired = EventTypeTO.OtherAuthenticationRequired;

			/**
			 * Holds all 6 of the aliases above.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(Login, Logout, PreAuthenticate, Reauthentication, SSFQuestionDisabled, OtherAuthenticationRequired);
		}

		public static final class Session {
			private Session() {
			}

			public static final EventTypeTO Expired = EventTypeTO.Expired;
			public static final EventTypeTO IdleTimeout = EventTypeTO.IdleTimeout;
			public static final EventTypeTO LogoutForced = EventTypeTO.LogoutForced;

			/**
			 * Expired here is the same EventTypeTO constant used elsewhere; it is not linked to
			 * the ObjectStatus constant of the same name.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(Expired, IdleTimeout, LogoutForced);
		}

		public static final class Password {
			private Password() {
			}

			public static final EventTypeTO ChangePassword = EventTypeTO.ChangePassword;
			public static final EventTypeTO ResetPassword = EventTypeTO.ResetPassword;
			public static final EventTypeTO SetPasswordHistory = EventTypeTO.SetPasswordHistory;
			public static final EventTypeTO VerifyPassword = EventTypeTO.VerifyPassword;

			public static final Set<EventTypeTO> EVENT_TYPES = of(ChangePassword, ResetPassword, SetPasswordHistory, VerifyPassword);
		}

		public static final class Principal {
			private Principal() {
			}

			public static final EventTypeTO AddAuthnAccount = EventTypeTO.AddAuthnAccount;
			public static final EventTypeTO AddGroup = EventTypeTO.AddGroup;
			public static final EventTypeTO AddLoginAccount = EventTypeTO.AddLoginAccount;
			public static final EventTypeTO AddUser = EventTypeTO.AddUser;
			public static final EventTypeTO AddUserStore = EventTypeTO.AddUserStore;
			public static final EventTypeTO DeleteAuthnAccount = EventTypeTO.DeleteAuthnAccount;
			public static final EventTypeTO DeleteGroup = EventTypeTO.DeleteGroup;
			public static final EventTypeTO DeleteLoginAccount = EventTypeTO.DeleteLoginAccount;
			public static final EventTypeTO DeleteUser = EventTypeTO.DeleteUser;
			public static final EventTypeTO DeleteUserStore = EventTypeTO.DeleteUserStore;
			public static final EventTypeTO ModifyAuthnAccount = EventTypeTO.ModifyAuthnAccount;
			public static final EventTypeTO ModifyGroup = EventTypeTO.ModifyGroup;
			public static final EventTypeTO ModifyLoginAccount = EventTypeTO.ModifyLoginAccount;
			public static final EventTypeTO ModifyUser = EventTypeTO.ModifyUser;
			public static final EventTypeTO ModifyUserStore = EventTypeTO.ModifyUserStore;

			/**
			 * Holds all 15 Principal aliases, in add, delete, modify order.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(AddAuthnAccount, AddGroup, AddLoginAccount, AddUser, AddUserStore, DeleteAuthnAccount, DeleteGroup, DeleteLoginAccount, DeleteUser, DeleteUserStore, ModifyAuthnAccount, ModifyGroup, ModifyLoginAccount, ModifyUser, ModifyUserStore);
		}

		public static final class Privilege {
			private Privilege() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Modify = EventTypeTO.Modify;
			public static final EventTypeTO Delete = EventTypeTO.Delete;

			/**
			 * Same three types as Modification, listed in a different order, so iteration order
			 * differs.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Modify, Delete);
		}

		public static final class AuthnConfig {
			private AuthnConfig() {
			}

			public static final EventTypeTO AddLoginModule = EventTypeTO.AddLoginModule;
			public static final EventTypeTO AddLookupModule = EventTypeTO.AddLookupModule;
			public static final EventTypeTO AddRealm = EventTypeTO.AddRealm;
			public static final EventTypeTO DeleteLoginModule = EventTypeTO.DeleteLoginModule;
			public static final EventTypeTO DeleteLookupModule = EventTypeTO.DeleteLookupModule;
			public static final EventTypeTO DeleteRealm = EventTypeTO.DeleteRealm;
			public static final EventTypeTO ModifyLoginModule = EventTypeTO.ModifyLoginModule;
			public static final EventTypeTO ModifyLookupModule = EventTypeTO.ModifyLookupModule;
			public static final EventTypeTO ModifyRealm = EventTypeTO.ModifyRealm;

			public static final Set<EventTypeTO> EVENT_TYPES = of(AddLoginModule, AddLookupModule, AddRealm, DeleteLoginModule, DeleteLookupModule, DeleteRealm, ModifyLoginModule, ModifyLookupModule, ModifyRealm);
		}

		public static final class Policy {
			private Policy() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Delete = EventTypeTO.Delete;
			public static final EventTypeTO Modify = EventTypeTO.Modify;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Delete, Modify);
		}

		public static final class Segment {
			private Segment() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Delete = EventTypeTO.Delete;
			public static final EventTypeTO Modify = EventTypeTO.Modify;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Delete, Modify);
		}

		public static final class Server {
			private Server() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Delete = EventTypeTO.Delete;
			public static final EventTypeTO Modify = EventTypeTO.Modify;
			public static final EventTypeTO Shutdown = EventTypeTO.Shutdown;
			public static final EventTypeTO Started = EventTypeTO.Started;
			public static final EventTypeTO MonitoringInfo = EventTypeTO.MonitoringInfo;
			public static final EventTypeTO MonitoringWarn = EventTypeTO.MonitoringWarn;
			public static final EventTypeTO MonitoringCritical = EventTypeTO.MonitoringCritical;

			/**
			 * Started is shared with Housekeeping and KeyMaintainer, and Completed is shared
			 * between those two.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Delete, Modify, Shutdown, Started, MonitoringInfo, MonitoringWarn, MonitoringCritical);
		}

		public static final class Token {
			private Token() {
			}

			public static final EventTypeTO Activate = EventTypeTO.Activate;
			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Assign = EventTypeTO.Assign;
			public static final EventTypeTO AssignBatch = EventTypeTO.AssignBatch;
			public static final EventTypeTO AssignGroup = EventTypeTO.AssignGroup;
			public static final EventTypeTO ChallengeMessageRequest = EventTypeTO.ChallengeMessageRequest;
			public static final EventTypeTO ChangeStaticPassword = EventTypeTO.ChangeStaticPassword;
			public static final EventTypeTO ChangeStatus = EventTypeTO.ChangeStatus;
			public static final EventTypeTO ClearStatusHistory = EventTypeTO.ClearStatusHistory;
			public static final EventTypeTO Delete = EventTypeTO.Delete;
			public static final EventTypeTO DeleteByRange = EventTypeTO.DeleteByRange;
			public static final EventTypeTO FreeTextMessageRequest = EventTypeTO.FreeTextMessageRequest;
			public static final EventTypeTO GenUserActivationCodeNoEvent = EventTypeTO.GenUserActivationCodeNoEvent;
			public static final EventTypeTO GenerateActivationData = EventTypeTO.GenerateActivationData;
			public static final EventTypeTO GenerateActivationMessage1 = EventTypeTO.GenerateActivationMessage1;
			public static final EventTypeTO GenerateActivationMessage2 = EventTypeTO.GenerateActivationMessage2;
			public static final EventTypeTO GenerateChallenge = EventTypeTO.GenerateChallenge;
			public static final EventTypeTO GenerateOtp = EventTypeTO.GenerateOtp;
			public static final EventTypeTO GenerateUserActivationCode = EventTypeTO.GenerateUserActivationCode;
			public static final EventTypeTO GetUnlockCode = EventTypeTO.GetUnlockCode;
			public static final EventTypeTO Import = EventTypeTO.Import;
			public static final EventTypeTO ImportPin = EventTypeTO.ImportPin;
			public static final EventTypeTO Modify = EventTypeTO.Modify;
			public static final EventTypeTO ReassignGroup = EventTypeTO.ReassignGroup;
			public static final EventTypeTO ResetStaticPassword = EventTypeTO.ResetStaticPassword;
			public static final EventTypeTO Resync = EventTypeTO.Resync;
			public static final EventTypeTO SetProperties = EventTypeTO.SetProperties;
			public static final EventTypeTO SyncTokenAndHost = EventTypeTO.SyncTokenAndHost;
			public static final EventTypeTO SyncTokenBlobs = EventTypeTO.SyncTokenBlobs;
			public static final EventTypeTO TransactionMessageRequest = EventTypeTO.TransactionMessageRequest;
			public static final EventTypeTO Unassign = EventTypeTO.Unassign;
			public static final EventTypeTO UnassignGroup = EventTypeTO.UnassignGroup;
			public static final EventTypeTO VerifyDeviceCode = EventTypeTO.VerifyDeviceCode;
			public static final EventTypeTO VerifyDigitalSignature = EventTypeTO.VerifyDigitalSignature;
			public static final EventTypeTO VerifyMessageSignature = EventTypeTO.VerifyMessageSignature;
			public static final EventTypeTO VerifyOTP = EventTypeTO.VerifyOTP;
			public static final EventTypeTO VerifyResponse = EventTypeTO.VerifyResponse;
			public static final EventTypeTO verifyEMVCAPMode1 = EventTypeTO.verifyEMVCAPMode1;
			public static final EventTypeTO verifyEMVCAPMode2 = EventTypeTO.verifyEMVCAPMode2;
			public static final EventTypeTO verifyEMVCAPMode3 = EventTypeTO.verifyEMVCAPMode3;

			/**
			 * Lists all 40 Token aliases, each a distinct constant, so the set has 40 elements.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(Activate, Add, Assign, AssignBatch, AssignGroup, ChallengeMessageRequest, ChangeStaticPassword, ChangeStatus, ClearStatusHistory, Delete, DeleteByRange, FreeTextMessageRequest, GenUserActivationCodeNoEvent, GenerateActivationData, GenerateActivationMessage1, GenerateActivationMessage2, GenerateChallenge, GenerateOtp, GenerateUserActivationCode, GetUnlockCode, Import, ImportPin, Modify, ReassignGroup, ResetStaticPassword, Resync, SetProperties, SyncTokenAndHost, SyncTokenBlobs, TransactionMessageRequest, Unassign, UnassignGroup, VerifyDeviceCode, VerifyDigitalSignature, VerifyMessageSignature, VerifyOTP, VerifyResponse, verifyEMVCAPMode1, verifyEMVCAPMode2, verifyEMVCAPMode3);
		}

		public static final class PinMailer {
			private PinMailer() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Process = EventTypeTO.Process;
			public static final EventTypeTO TriggerTokenPinMailerPrinting = EventTypeTO.TriggerTokenPinMailerPrinting;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Process, TriggerTokenPinMailerPrinting);
		}

		public static final class ESSO {
			private ESSO() {
			}

			public static final EventTypeTO AddESSOApplication = EventTypeTO.AddESSOApplication;
			public static final EventTypeTO AddESSOEntitlement = EventTypeTO.AddESSOEntitlement;
			public static final EventTypeTO DeleteESSOApplication = EventTypeTO.DeleteESSOApplication;
			public static final EventTypeTO DeleteESSOEntitlement = EventTypeTO.DeleteESSOEntitlement;
			public static final EventTypeTO ModifyESSOApplication = EventTypeTO.ModifyESSOApplication;
			public static final EventTypeTO ModifyESSOEntitlement = EventTypeTO.ModifyESSOEntitlement;
			public static final EventTypeTO ModifyESSOAttributeStorage = EventTypeTO.ModifyESSOAttributeStorage;
			public static final EventTypeTO ESSONormalizedEntitleStarted = EventTypeTO.ESSONormalizedEntitleStarted;
			public static final EventTypeTO ESSONormalizedEntitleCompleted = EventTypeTO.ESSONormalizedEntitleCompleted;

			public static final Set<EventTypeTO> EVENT_TYPES = of(AddESSOApplication, AddESSOEntitlement, DeleteESSOApplication, DeleteESSOEntitlement, ModifyESSOApplication, ModifyESSOEntitlement, ModifyESSOAttributeStorage, ESSONormalizedEntitleStarted, ESSONormalizedEntitleCompleted);
		}

		public static final class NASClient {
			private NASClient() {
			}

			public static final EventTypeTO AddNASClient = EventTypeTO.AddNASClient;
			public static final EventTypeTO DeleteNASClient = EventTypeTO.DeleteNASClient;
			public static final EventTypeTO ModifyNASClient = EventTypeTO.ModifyNASClient;

			public static final Set<EventTypeTO> EVENT_TYPES = of(AddNASClient, DeleteNASClient, ModifyNASClient);
		}

		public static final class Housekeeping {
			private Housekeeping() {
			}

			public static final EventTypeTO Completed = EventTypeTO.Completed;
			public static final EventTypeTO DeleteInactiveUsers = EventTypeTO.DeleteInactiveUsers;
			public static final EventTypeTO ModifyHousekeepingTask = EventTypeTO.ModifyHousekeepingTask;
			public static final EventTypeTO Started = EventTypeTO.Started;
			public static final EventTypeTO SuspendInactiveUsers = EventTypeTO.SuspendInactiveUsers;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Completed, DeleteInactiveUsers, ModifyHousekeepingTask, Started, SuspendInactiveUsers);
		}

		public static final class KeyMaintainer {
			private KeyMaintainer() {
			}

			public static final EventTypeTO Completed = EventTypeTO.Completed;
			public static final EventTypeTO Initialize = EventTypeTO.Initialize;
			public static final EventTypeTO Started = EventTypeTO.Started;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Completed, Initialize, Started);
		}

		public static final class AdminRequest {
			private AdminRequest() {
			}

			public static final EventTypeTO Add = EventTypeTO.Add;
			public static final EventTypeTO Process = EventTypeTO.Process;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Add, Process);
		}

		public static final class Event {
			private Event() {
			}

			public static final EventTypeTO Notification = EventTypeTO.Notification;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Notification);
		}

		public static final class UAM {
			private UAM() {
			}

			public static final EventTypeTO Authz = EventTypeTO.Authz;

			public static final Set<EventTypeTO> EVENT_TYPES = of(Authz);
		}

		public static final class UCM {
			private UCM() {
			}

			public static final EventTypeTO AccountDiscoveryCompleted = EventTypeTO.AccountDiscoveryCompleted;
			public static final EventTypeTO AccountDiscoveryStarted = EventTypeTO.AccountDiscoveryStarted;
			public static final EventTypeTO ApproveRequest = EventTypeTO.ApproveRequest;
			/**
			 * CheckInRequest and CheckOutRequest are the same constants as
			 * CheckInCredentialRequest and CheckOutCredentialRequest further down, so two names
			 * reach one value.
			 */
			public static final EventTypeTO CheckInRequest = EventTypeTO.CheckInCredentialRequest;
			public static final EventTypeTO CheckOutRequest = EventTypeTO.CheckOutCredentialRequest;
			public static final EventTypeTO CheckinOverdueRequest = EventTypeTO.CheckinOverdueRequest;
			public static final EventTypeTO CheckinOverdueTaskCompleted = EventTypeTO.CheckinOverdueTaskCompleted;
			public static final EventTypeTO CheckinOverdueTaskStarted = EventTypeTO.CheckinOverdueTaskStarted;
			public static final EventTypeTO CheckoutOverdueTaskCompleted = EventTypeTO.CheckoutOverdueTaskCompleted;
			public static final EventTypeTO CheckoutOverdueTaskStarted = EventTypeTO.CheckoutOverdueTaskStarted;
			public static final EventTypeTO CreateRequest = EventTypeTO.CreateRequest;
			public static final EventTypeTO CredBackupPasswordChange = EventTypeTO.CredBackupPasswordChange;
			public static final EventTypeTO CredPasswordExpired = EventTypeTO.CredPasswordExpired;
			public static final EventTypeTO CredUpdaterCompleted = EventTypeTO.CredUpdaterCompleted;
			public static final EventTypeTO CredUpdaterPaswdExpCompleted = EventTypeTO.CredUpdaterPaswdExpCompleted;
			public static final EventTypeTO CredUpdaterPaswdExpStarted = EventTypeTO.CredUpdaterPaswdExpStarted;
			public static final EventTypeTO CredUpdaterStarted = EventTypeTO.CredUpdaterStarted;
			public static final EventTypeTO CredVerifierCompleted = EventTypeTO.CredVerifierCompleted;
			public static final EventTypeTO CredVerifierStarted = EventTypeTO.CredVerifierStarted;
			public static final EventTypeTO CsvImportTaskCompleted = EventTypeTO.CsvImportTaskCompleted;
			public static final EventTypeTO CsvImportTaskStarted = EventTypeTO.CsvImportTaskStarted;
			public static final EventTypeTO DeleteRequest = EventTypeTO.DeleteRequest;
			public static final EventTypeTO DisplayPasswordCredential = EventTypeTO.DisplayPasswordCredential;
			/**
			 * ImportCredentials is the same constant as CsvImportTaskCompleted.
			 */
			public static final EventTypeTO ImportCredentials = EventTypeTO.CsvImportTaskCompleted;
			public static final EventTypeTO IndexReconciliationCompleted = EventTypeTO.IndexReconciliationCompleted;
			public static final EventTypeTO IndexReconciliationStarted = EventTypeTO.IndexReconciliationStarted;
			public static final EventTypeTO PendingManualResetPassword = EventTypeTO.PendingManualResetPassword;
			public static final EventTypeTO RejectRequest = EventTypeTO.RejectRequest;
			/**
			 * ResetPasswordCredential is the ResetPassword constant, which the Password category
			 * also holds.
			 */
			public static final EventTypeTO ResetPasswordCredential = EventTypeTO.ResetPassword;
			public static final EventTypeTO WithdrawRequest = EventTypeTO.WithdrawRequest;
			public static final EventTypeTO CheckOutCredential = EventTypeTO.CheckOutCredential;
			public static final EventTypeTO CheckInCredential = EventTypeTO.CheckInCredential;
			public static final EventTypeTO CheckInCredentialRequest = EventTypeTO.CheckInCredentialRequest;
			public static final EventTypeTO CheckOutCredentialRequest = EventTypeTO.CheckOutCredentialRequest;
			public static final EventTypeTO SelfServiceApproveRequest = EventTypeTO.SelfServiceApproveRequest;
			public static final EventTypeTO CustodianApproveRequest = EventTypeTO.CustodianApproveRequest;
			public static final EventTypeTO CheckinOverdue = EventTypeTO.CheckinOverdue;
			public static final EventTypeTO CheckInAfterOverdue = EventTypeTO.CheckInAfterOverdue;
			public static final EventTypeTO ManualResetPassword = EventTypeTO.ManualResetPassword;
			public static final EventTypeTO ConfirmResetPasswordCredentialOk = EventTypeTO.ConfirmResetPasswordCredentialOk;
			public static final EventTypeTO ForceCheckinCredential = EventTypeTO.ForceCheckinCredential;
			public static final EventTypeTO Acknowledge = EventTypeTO.Acknowledge;
			public static final EventTypeTO OtherWorkflowAction = EventTypeTO.OtherWorkflowAction;
			public static final EventTypeTO CreateCredential = EventTypeTO.CreateCredential;
			public static final EventTypeTO EditCredential = EventTypeTO.EditCredential;
			public static final EventTypeTO DeleteCredential = EventTypeTO.DeleteCredential;
			public static final EventTypeTO ChangeSafe = EventTypeTO.ChangeSafe;
			public static final EventTypeTO ConsumePassword = EventTypeTO.ConsumePassword;
			public static final EventTypeTO VerifyPassword = EventTypeTO.VerifyPassword;
			public static final EventTypeTO TestChangePassword = EventTypeTO.TestChangePassword;
			public static final EventTypeTO AddVetting = EventTypeTO.AddVetting;
			public static final EventTypeTO PSMCommand = EventTypeTO.PSMCommand;
			public static final EventTypeTO PSMTargetResourceSessionStart = EventTypeTO.PSMTargetResourceSessionStart;
			public static final EventTypeTO PSMTargetResourceSessionEnd = EventTypeTO.PSMTargetResourceSessionEnd;
			public static final EventTypeTO AutoLauncherLogin = EventTypeTO.AutoLauncherLogin;
			public static final EventTypeTO AutoLauncherLogout = EventTypeTO.AutoLauncherLogout;
			public static final EventTypeTO VideoConversion = EventTypeTO.VideoConversion;

			/**
			 * 57 names are listed but only 54 distinct constants. The three repeated aliases
			 * collapse in of(), so CheckInCredentialRequest, for example, sits at the position of
			 * CheckInRequest, fourth in iteration.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(AccountDiscoveryCompleted, AccountDiscoveryStarted, ApproveRequest, CheckInRequest, CheckOutRequest, CheckinOverdueRequest, CheckinOverdueTaskCompleted, CheckinOverdueTaskStarted, CheckoutOverdueTaskCompleted, CheckoutOverdueTaskStarted, CreateRequest, CredBackupPasswordChange, CredPasswordExpired, CredUpdaterCompleted, CredUpdaterPaswdExpCompleted, CredUpdaterPaswdExpStarted, CredUpdaterStarted, CredVerifierCompleted, CredVerifierStarted, CsvImportTaskCompleted, CsvImportTaskStarted, DeleteRequest, DisplayPasswordCredential, ImportCredentials, IndexReconciliationCompleted, IndexReconciliationStarted, PendingManualResetPassword, RejectRequest, ResetPasswordCredential, WithdrawRequest, CheckOutCredential, CheckInCredential, CheckInCredentialRequest, CheckOutCredentialRequest, SelfServiceApproveRequest, CustodianApproveRequest, CheckinOverdue, CheckInAfterOverdue, ManualResetPassword, ConfirmResetPasswordCredentialOk, ForceCheckinCredential, Acknowledge, OtherWorkflowAction, CreateCredential, EditCredential, DeleteCredential, ChangeSafe, ConsumePassword, VerifyPassword, TestChangePassword, AddVetting, PSMCommand, PSMTargetResourceSessionStart, PSMTargetResourceSessionEnd, AutoLauncherLogin, AutoLauncherLogout, VideoConversion);
		}
		public static final class SAML {
			private SAML() {
			}

			public static final EventTypeTO SAMLParseAuthnResponse = EventTypeTO.SAMLParseAuthnResponse;
			public static final EventTypeTO SAMLGenParseArtifactResponse = EventTypeTO.SAMLGenParseArtifactResponse;
			public static final EventTypeTO SAMLGenParseAttributeQueryResponse = EventTypeTO.SAMLGenParseAttributeQueryResponse;

			/**
			 * Holds all 3 SAML aliases.
			 */
			public static final Set<EventTypeTO> EVENT_TYPES = of(SAMLParseAuthnResponse, SAMLGenParseArtifactResponse, SAMLGenParseAttributeQueryResponse);
		}

	}

	/**
	 * Event types of each category.
	 */
	public static final Map<EventCategoryTO, Set<EventTypeTO>> EVENT_TYPES;
	static {
		// EnumMap iterates in EventCategoryTO declaration order. All and USOClient get no entry,
		// so get() returns null for them.
		Map<EventCategoryTO, Set<EventTypeTO>> map = new EnumMap<EventCategoryTO, Set<EventTypeTO>>(EventCategoryTO.class);
		map.put(EventCategoryTO.Persistence, EventType.Persistence.EVENT_TYPES);
		map.put(EventCategoryTO.Modification, EventType.Modification.EVENT_TYPES);
		map.put(EventCategoryTO.Authentication, EventType.Authentication.EVENT_TYPES);
		map.put(EventCategoryTO.Session, EventType.Session.EVENT_TYPES);
		map.put(EventCategoryTO.Password, EventType.Password.EVENT_TYPES);
		map.put(EventCategoryTO.Principal, EventType.Principal.EVENT_TYPES);
		map.put(EventCategoryTO.Privilege, EventType.Privilege.EVENT_TYPES);
		// ApplicationPrivilege shares the very same set object as Privilege.
		map.put(EventCategoryTO.ApplicationPrivilege, EventType.Privilege.EVENT_TYPES);
		map.put(EventCategoryTO.AuthnConfig, EventType.AuthnConfig.EVENT_TYPES);
		// Authorization and UAM both map to the UAM set, which holds only Authz.
		map.put(EventCategoryTO.Authorization, EventType.UAM.EVENT_TYPES);
		map.put(EventCategoryTO.Policy, EventType.Policy.EVENT_TYPES);
		map.put(EventCategoryTO.Segment, EventType.Segment.EVENT_TYPES);
		map.put(EventCategoryTO.Server, EventType.Server.EVENT_TYPES);
		map.put(EventCategoryTO.Token, EventType.Token.EVENT_TYPES);
		map.put(EventCategoryTO.PinMailer, EventType.PinMailer.EVENT_TYPES);
		map.put(EventCategoryTO.ESSO, EventType.ESSO.EVENT_TYPES);
		map.put(EventCategoryTO.NASClient, EventType.NASClient.EVENT_TYPES);
		map.put(EventCategoryTO.Housekeeping, EventType.Housekeeping.EVENT_TYPES);
		map.put(EventCategoryTO.KeyMaintainer, EventType.KeyMaintainer.EVENT_TYPES);
		map.put(EventCategoryTO.AdminRequest, EventType.AdminRequest.EVENT_TYPES);
		map.put(EventCategoryTO.Event, EventType.Event.EVENT_TYPES);
		// ImpersonationRule has no nested class; its two-element set is built inline here.
		map.put(EventCategoryTO.ImpersonationRule, EventType.of(EventTypeTO.Add, EventTypeTO.Delete));
		map.put(EventCategoryTO.SAML, EventType.SAML.EVENT_TYPES);
		map.put(EventCategoryTO.UAM, EventType.UAM.EVENT_TYPES);
		map.put(EventCategoryTO.UCM, EventType.UCM.EVENT_TYPES);
		// Runs when EnumConstant is initialized. Each EventType.X.EVENT_TYPES read here first
		// initializes that nested class.
		EVENT_TYPES = Collections.unmodifiableMap(map);
	}

	/**
	 * Result of an event as shown to the user. EventResults maps the stored result code (S, F, I)
	 * to it.
	 */
	public enum EventResultTO {
		/**
		 * The one-letter code is what is stored; the constant name is what is shown.
		 */
		Successful("S"),
		Failed("F"),
		Inconclusive("I");

		private final String code;

		/**
		 * Enum constructors cannot read the class's static fields, so the code-to-result map is
		 * built in the static block below.
		 */
		private EventResultTO(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		/**
		 * Lookup by stored code. It is case-sensitive, so "s" or an unknown code returns null.
		 */
		public static final Map<String, EventResultTO> EventResults;
		static {
			// The static block runs after all constants exist, so values() returns all 3 and the
			// map has 3 entries.
			Map<String, EventResultTO> map = new HashMap<String, EventResultTO>();
			for (EventResultTO r : values()) {
				map.put(r.code, r);
			}
			EventResults = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Result codes of the server, as reported by the exceptions' getCode().
	 */
	public enum AMResultCode {
		/**
		 * Declaration order does not follow the numeric codes; NotImplemented (10010), for
		 * example, comes after the 188xx codes. Look codes up with valueOf(Integer), not by
		 * position.
		 */
		AuthenticationException(10000),
		UserNotFound(10001),
		TokenNotFound(10002),
		TooManyUsersFound(10003),
		SegmentNotFound(10004),
		PreSessionNotFound(10005),
		CertificateNotFound(10006),
		CertificateValueNotFound(10007),
		TooManyTokenBlobsFound(10008),
		PasswordNotFound(10009),
		VerificationFailed(10020),
		OldPasswordNotMatched(10021),
		InvalidE2EEParams(10022),
		AccountTimeInvalid(10101),
		AccountNotEnabled(10105),
		UserAlreadyLogin(10106),
		AuthenticationException_DeniedByPolicy(10200),
		DeniedByPasswordLengthPolicy(10201),
		DeniedByPasswordConsecutiveCharPolicy(10202),
		DeniedByPasswordMinNonAlphanumCharsPolicy(10203),
		DeniedByPasswordMinNumericCharsPolicy(10204),
		DeniedByPasswordMinUppercaseCharsPolicy(10205),
		DeniedByPasswordNonAlphanumericCharIndexPolicy(10206),
		DeniedByPasswordMinLowercaseCharsPolicy(10207),
		DeniedByPasswordMinAgeDaysPolicy(10208),
		DeniedByPasswordFirstCharCheckingPolicy(10209),
		DeniedByPasswordMinAlphaPolicy(10210),
		DeniedByPasswordRepeatedCharPolicy(10211),
		DeniedByPasswordRepeatedAlphabetPolicy(10212),
		DeniedByPasswordRepeatedNumericPolicy(10213),
		DeniedByPasswordDisallowSameAsUserIdPolicy(10214),
		PasswordReusedNotAllowed(10215),
		DeniedByPasswordDictionaryPolicy(10270),
		AuthenticationException_DeniedByGroupMembershipPolicy(10280),
		SystemFailure(10300),
		PrinterNotReady(10301),
		TokenError(10400),
		TokenNotActive(10401),
		DeniedByPolicyOtpReuseNotAllowed(10402),
		DeniedByPolicyMaxFailedAttemptsReached(10403),
		DeniedByPolicyTokenExpired(10404),
		TokenValidationError(10405),
		ImpersonationDenied(10440),
		ImpersonatedUserNotFound(10441),
		ChallengeResponse(18888),
		NextLoginModuleRequired(18889),
		SpecificLoginRealmRequired(18890),
		OptionToTerminateExistingSession(18891),
		NotImplemented(10010),
		RealmNotAssigned(10011),
		AppletNotLoaded(10012),
		AuthenticationException_OtherReasons(19999),
		AuthorizationException(20000),
		NoPrivilege(20001),
		ApplicationNotActivated(20002),
		ResourceNotFound(20010),
		MethodNotFound(20011),
		PermissionNotFound(20012),
		DeniedByParameterRestriction(20040),
		PrivilegeDisabled(20100),
		PrivilegeTimeInvalid(20101),
		AuthorizationException_DeniedByPolicy(20200),
		AuthorizationException_DeniedByGroupMembershipPolicy(20210),
		InsufficientCredentials(28800),
		InsufficientAuthenticationLevel(28801),
		SpecificLoginModuleRequired(28802),
		CachedObjectVersionOutOfDate(28001),
		/**
		 * The smallest codes, 1 and 2.
		 */
		BaseException(1),
		BaseRuntimeException(2),
		BiometricException(51000),
		TemplateDecodeFailed(51001),
		ErollmentWithExistTemplateException(51002),
		TemplateNotFoundException(51003),
		InvalidTemplateException(51004),
		ContextualAuthnException(15000),
		DataProtectionException(50000),
		DataProtectionSessionIsInvalid(50010),
		InvalidKey(50020),
		DecryptionFailure(50050),
		DataValidationException(7999),
		TokenAlreadyAssigned(7000),
		TokenHolderNotFound(7001),
		NoTokensAvailable(7002),
		CannotUnassignTokenNotAssignedToUser(7003),
		TokenSharingDisallowed(7004),
		TokenStatusNotAssignable(7005),
		TokenRestrictedToOnePerUser(7007),
		DefaultValueNotFound(7008),
		IncompleteData(7009),
		PkiException(12000),
		InvalidCSRFormatException(12011),
		InvalidX509CertFormatException(12012),
		UntrustedCertException(12031),
		SignatureVerificationFailedException(12051),
		QueryException(30000),
		QueryException_ObjectNotFound(30001),
		TooManyObjectsFound(30002),
		SpecifiedParentObjectNotFound(30003),
		JavaRuntimeException(3000),
		ObjectNotComplete(3301),
		ObjectNotEditable(3302),
		MethodNotSupported(3201),
		JSONException(3211),
		ConnectionException(5000),
		UnreachableHost(5001),
		ConnectionRefused(5002),
		ConnectionException_Timeout(5020),
		ConcurrencyException(2000),
		FailToLock(2001),
		FailToUnlock(2002),
		ObjectLocked(2003),
		ObjectHasBeenModified(2010),
		SecurityException(4000),
		UserNotAuthenticated(4001),
		NotAuthorized(4002),
		SessionInvalid(4003),
		DatabaseException(6000),
		DatabaseException_Timeout(6020),
		SchemaUpgradeRequired(6100),
		SQLException(6600),
		LicenceViolationException(9000),
		UCMException(60000),
		CredCheckinException(60001),
		CredCheckoutException(60002),
		CredStateNotAllowedToCheckout(60012),
		CredOverdueNeedClearEntry(60022),
		CredNeedManualUpdatePasw(60032),
		ConcurrentCheckoutNotAllowed(60042),
		DuplicateCheckoutEntry(60052),
		NonInteractiveCredential(60062),
		CheckoutPeriodTooShort(60072),
		CredChangePwdException(60003),
		CredResetPwdException(60004),
		CredVerificationException(60005),
		UCMWorkflowException(60006),
		MultiCredNotSupportedOrNullCred(60016),
		EmptyComment(60026),
		UnableCheckoutReqBeforeStartTime(60036),
		UnableCustodianRejectInOfficeHour(60046),
		GatewayCredentialNotAvailableException(60007),
		TargetResourceException(60008),
		TimeoutWaitingPrompt(60018),
		UCMCsvImportException(60009),
		PasswordSafeNotFound(60019),
		TargetResourceNotFound(60029),
		CredentialExist(60039),
		AssignTagFailed(60049),
		AssignRoleFailed(60059),
		ImportTargetResourceFailed(60069),
		ImportDeviceFailed(60079),
		DeviceNotFound(60089),
		ImportShellScriptTemplateFailed(60099),
		ShellScriptTemplateNotFound(60109),
		ImportUCMLauncherFailed(60119),
		ImportUCMResourceFailed(60129),
		UCMProgrammaticException(60010),
		InvalidConsumerId(60110),
		InvalidUserId(60210),
		InvalidLocation(60310),
		InvalidCredentialId(60410),
		UCMGatewayException(61010),
		UpdateException(40000),
		UpdateException_ObjectNotFound(40001),
		InvalidObject(40010),
		ConstraintViolated(40020),
		InvalidField(40030),
		StaleObject(40040),
		UpdateException_OtherReasons(49999),
		ReadOnly(40005),
		ObjectIsLocked(40050),
		ObjectIsBeingUsed(40055),
		InvalidCsvProvisioningRow(47001),
		InvalidCsvProvisioningColumn(47002),
		FatalCsvProvisioningError(47000);

		/**
		 * The numeric code matched by valueOf(Integer).
		 */
		private final int code;

		private AMResultCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * The result code with this code, or null if there is none.
		 */
		public static AMResultCode valueOf(Integer code) {
			// This overloads the built-in valueOf(String). A bare null literal is ambiguous
			// between the two and does not compile, so a caller needs a typed variable or a cast;
			// a null Integer returns null here.
			if (code == null) {
				return null;
			}
			// Linear scan over a fresh values() array on each call, returning the first constant
			// whose code matches. For example, 10001 gives UserNotFound and 12345 gives null.
			for (AMResultCode c : values()) {
				if (c.code == code.intValue()) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * Names of the relations between objects.
	 */
	public enum RelationNameTO {
		MemberOf,
		ManagerOf,
		EntitledTo,
		ESSOAttributeStorage,
		HasLoginAccount,
		HasRight,
		TokenAssignment;
	}

	/**
	 * When an authorization is audited.
	 */
	public enum AuditFlag {
		/**
		 * Stored by name, like the other enums here.
		 */
		Always,
		OnSuccess,
		OnFailure,
		Never;
	}

	/**
	 * How an admin role of a privilege may be used and passed on.
	 */
	public enum DelegationType {
		/**
		 * Names are stored, and declaration order is the order of values().
		 */
		OwnOnly,
		DelegateOnly,
		DelegateOneLevelOnly,
		OwnPlusDelegate,
		OwnPlusDelegateOneLevel;
	}

	/**
	 * What happens when a user who already has a session logs in again.
	 */
	public enum ConcurrentSessionPolicy {
		/**
		 * OptionToKillExistingSessions sits beside the result code
		 * OptionToTerminateExistingSession; the two are separate constants of different enums.
		 */
		Allow,
		Disallow,
		KillExistingSessions,
		OptionToKillExistingSessions;
	}

	/**
	 * Admin roles the server creates; the name is the id of the role.
	 */
	public enum DefaultAdminRole {
		/**
		 * Seven roles in declaration order.
		 */
		InitialAdminRole,
		UserAdminRole,
		PolicyAdminRole,
		TokenAdminRole,
		WorkflowAdminRole,
		AuditorRole,
		SelfServiceRole;

		/**
		 * values() returns a fresh array, and the wrapper rejects set() on the list, so the list
		 * stays in declaration order.
		 */
		public static final List<DefaultAdminRole> DefaultAdminRoles = Collections.unmodifiableList(Arrays.asList(values()));
	}

	/**
	 * Kinds of applications.
	 */
	public enum ApplicationType {
		/**
		 * Two kinds only; valueOf with any other name throws IllegalArgumentException.
		 */
		BizApp,
		WebApp;
	}

	/**
	 * Whether a time restriction rule allows or denies.
	 */
	public enum RuleFlag {
		/**
		 * Allow and Deny here are distinct from ConcurrentSessionPolicy.Allow; the two enums share
		 * no constants.
		 */
		Allow,
		Deny;
	}

	/**
	 * Kinds of ancestry between objects.
	 */
	public enum AncestryType {
		/**
		 * Segment and Group here are distinct from the ObjectClass constants of the same names.
		 */
		Segment,
		Group;
	}

	/**
	 * How a reset password is made. getInt() is the number the E2EE login modules use for it.
	 */
	public enum ResetPasswordGenerationOption {
		/**
		 * The numbers currently equal the ordinals, but getInt() reads the stored value, so
		 * reordering the constants would not change what getInt() returns.
		 */
		ManualEntry(0),
		SystemAssigned(1),
		SystemAssignedPending(2),
		RandomPasswordGeneration(3);

		private final int value;

		private ResetPasswordGenerationOption(int value) {
			this.value = value;
		}

		public int getInt() {
			return value;
		}
	}

	/**
	 * Fields of the message context of a token PIN mailer.
	 */
	public enum TokenPinMailer {
		/**
		 * Names are lower camel case because they are used as the field keys of the message
		 * context; renaming one changes its key.
		 */
		tokenBatchId,
		tokenModel,
		tokenVendor,
		tokenPIN,
		tokenSerialNumber,
		date;
	}

	/**
	 * Key usages of an OATH token: one-time password or challenge/response.
	 */
	public enum OATHKeyUsage {
		/**
		 * Two usages, one-time password and challenge/response.
		 */
		OTP,
		CR;
	}

	/**
	 * Return codes of the VASCO token library; 0 is success.
	 */
	public static final class VascoTokenErrorCode {
		private VascoTokenErrorCode() {
		}

		/**
		 * Plain verification failure.
		 */
		public static final Integer Failure = Integer.valueOf(1);

		/**
		 * Built through codes(), so this set is {1}, holding the same Integer as Failure; Failure
		 * is declared above it and is set first.
		 */
		public static final Set<Integer> VerificationFailed = codes(Failure);
		/**
		 * Each set is matched with contains() against a returned code. The four sets share no
		 * code, so a code falls into at most one of them.
		 */
		public static final Set<Integer> OTPReuseNotAllowed = codes(201);
		public static final Set<Integer> MaxFailedAttemptsReached = codes(202);
		/**
		 * For example, a return of 204 makes TokenValidationError.contains(204) true.
		 */
		public static final Set<Integer> TokenValidationError = codes(203, 204, 205);
	}

	/**
	 * Device types of the NAF service.
	 */
	public static final class NAFDeviceType {
		private NAFDeviceType() {
		}

		/**
		 * Each value equals its field name.
		 */
		public static final String Time_Based_OTP = "Time_Based_OTP";
		public static final String Challenge_Response_OTP = "Challenge_Response_OTP";
		public static final String Transaction_Signing_OTP = "Transaction_Signing_OTP";

		/**
		 * Device types of a hardware OTP device, in this order.
		 */
		public static final List<String> HardwareOTPDevice = Collections.unmodifiableList(Arrays.asList(
				Time_Based_OTP, Challenge_Response_OTP, Transaction_Signing_OTP));

		/**
		 * Copies HardwareOTPDevice into an ordered set in the same order. It is declared above the
		 * static block so that DeviceGroup can use it there.
		 */
		public static final Set<String> values = Collections.unmodifiableSet(new LinkedHashSet<String>(HardwareOTPDevice));

		/**
		 * Application id kept in the token state for each device type.
		 */
		public static final Map<String, String> NAFDeviceTypes;
		/**
		 * Device type of each application id (NAFDeviceTypes reversed).
		 */
		public static final Map<String, String> NAFDeviceTypesId;
		/**
		 * Encoding of the 2FA data sent to the NAF service for each device type.
		 */
		public static final Map<String, String> TwoFADataEncodingByDeviceType;
		/**
		 * Device types of each device group.
		 */
		public static final Map<String, Set<String>> DeviceGroup;
		static {
			// LinkedHashMap keeps device-type order for every map built here.
			Map<String, String> appIds = new LinkedHashMap<String, String>();
			appIds.put(Time_Based_OTP, "TBOTP");
			appIds.put(Challenge_Response_OTP, "CROTP");
			appIds.put(Transaction_Signing_OTP, "TSOTP");
			NAFDeviceTypes = Collections.unmodifiableMap(appIds);

			// Reverses appIds entry by entry, so NAFDeviceTypesId.get("TBOTP") returns
			// "Time_Based_OTP". Were two types to share an id, the later one would overwrite the
			// earlier.
			Map<String, String> ids = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : appIds.entrySet()) {
				ids.put(e.getValue(), e.getKey());
			}
			NAFDeviceTypesId = Collections.unmodifiableMap(ids);

			Map<String, String> encodings = new LinkedHashMap<String, String>();
			// All three device types use ASCII, so a lookup by any listed type gives "ASCII", and
			// an unknown type gives null.
			encodings.put(Time_Based_OTP, "ASCII");
			encodings.put(Challenge_Response_OTP, "ASCII");
			encodings.put(Transaction_Signing_OTP, "ASCII");
			TwoFADataEncodingByDeviceType = Collections.unmodifiableMap(encodings);

			Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
			// The key is the string "HardwareOTPDevice". The value is the very set held in values,
			// not a copy.
			groups.put("HardwareOTPDevice", values);
			DeviceGroup = Collections.unmodifiableMap(groups);
		}
	}

	/**
	 * Status codes returned by the NAF service.
	 */
	public static final class NAFServiceStatusCode {
		private NAFServiceStatusCode() {
		}

		/**
		 * These Integer constants are not compile-time constants. Integer.valueOf reuses cached
		 * objects only for -128 to 127, so 101 and 102 are shared but 201 to 203 need not be;
		 * compare with equals(), not ==.
		 */
		public static final Integer Invalid_Device_ID = Integer.valueOf(101);
		public static final Integer Invalid_2FA_Device_Type = Integer.valueOf(102);
		public static final Integer Two_FA_Device_Is_Lockedout = Integer.valueOf(201);
		public static final Integer Two_FA_Device_is_Revoked = Integer.valueOf(202);
		public static final Integer Two_FA_Device_is_Suspended = Integer.valueOf(203);

		/**
		 * Service status codes are matched with contains() against these sets; the five sets share
		 * no code.
		 */
		public static final Set<Integer> VerificationFailed = codes(301);
		public static final Set<Integer> TokenValidationException = codes(302);
		/**
		 * The three device-state codes 201, 202 and 203 map to TokenNotActive.
		 */
		public static final Set<Integer> TokenNotActive = codes(Two_FA_Device_Is_Lockedout, Two_FA_Device_is_Revoked,
				Two_FA_Device_is_Suspended);
		public static final Set<Integer> AccountNotEnabled = codes(401);
		/**
		 * Holds 101, 102 and 999.
		 */
		public static final Set<Integer> OtherReasons = codes(Invalid_Device_ID, Invalid_2FA_Device_Type, 999);
	}

	/**
	 * Reason codes of the NAF service.
	 */
	public static final class NAFReasonCode {
		private NAFReasonCode() {
		}

		/**
		 * Reason codes accepted for unlinking a device, with their descriptions.
		 */
		public static final Map<String, String> UnlinkingReasonCodes;
		static {
			// Keys are two-digit strings, so a lookup with "1" instead of "01" returns null;
			// LinkedHashMap keeps the listed order.
			Map<String, String> map = new LinkedHashMap<String, String>();
			map.put("01", "Lost");
			map.put("02", "Damaged");
			map.put("03", "Replaced");
			map.put("99", "Others");
			UnlinkingReasonCodes = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Shared by VascoTokenErrorCode and NAFServiceStatusCode. int arguments are boxed to Integer
	 * for the varargs, repeats collapse, and insertion order is kept.
	 */
	private static Set<Integer> codes(Integer... codes) {
		return Collections.unmodifiableSet(new LinkedHashSet<Integer>(Arrays.asList(codes)));
	}

	/**
	 * Challenge questions the server creates as mandatory.
	 */
	public static final class DefaultChallengeMandatoryQuestions {
		private DefaultChallengeMandatoryQuestions() {
		}

		/**
		 * Three questions, kept in this order. The final modifier fixes only the array reference,
		 * not its elements.
		 */
		public static final String[] questions = {
			"What is your mother's maiden name?",
			"What is the name of your first school?",
			"In which city were you born?"
		};
	}

	/**
	 * Challenge questions the server creates in use but not mandatory.
	 */
	public static final class DefaultInUseButNotMandatoryQuestions {
		private DefaultInUseButNotMandatoryQuestions() {
		}

		/**
		 * Three questions, kept in this order, separate from the mandatory set above.
		 */
		public static final String[] questions = {
			"What is the name of your first pet?",
			"What was the make of your first car?",
			"What is your favourite book?"
		};
	}
}

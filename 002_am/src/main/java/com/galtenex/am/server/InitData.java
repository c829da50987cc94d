/*
 * Seeds the server's store with the default objects the rest of the system expects: policies, user
 * stores, lookup and login modules, authentication realms, admin roles and groups, users, keys,
 * message templates, delivery channels, configurations and UCM objects. initServerSystem ensures
 * the Server record, and initServerData then calls the create and migrate methods in a fixed
 * order. Each group of calls sits in its own try block, so a failure is logged and later groups
 * still run. Nearly every step first looks the object up by id and leaves an existing object
 * alone. Many steps also consult the History singleton, whose recorded creation times stop an
 * object that was once created and later removed from being created again.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IPrincipal.IPrivilege;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.LookupMethod;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.accmgmt.AuthorizationService;
import com.galtenex.am.core.accmgmt.ConflictingRolePolicy;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.LoginAccountConfiguration;
import com.galtenex.am.core.accmgmt.Right;
import com.galtenex.am.core.accmgmt.Role;
import com.galtenex.am.core.accmgmt.WSAConfiguration;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.BRTokenLogin;
import com.galtenex.am.core.auth.BasicLoginPolicy;
import com.galtenex.am.core.auth.BiometricLoginPolicy;
import com.galtenex.am.core.auth.CertificateDNLookup;
import com.galtenex.am.core.auth.CompositeLogin;
import com.galtenex.am.core.auth.DesktopLoginConfiguration;
import com.galtenex.am.core.auth.DummyLookup;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.IEditableLoginModule;
import com.galtenex.am.core.auth.IEditableLookupModule;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.ILoginPolicy;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.LdapLogin;
import com.galtenex.am.core.auth.LdapLookup;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.LookupModule;
import com.galtenex.am.core.auth.LookupModuleFactory;
import com.galtenex.am.core.auth.QAndAKBALogin;
import com.galtenex.am.core.auth.RadiusLogin;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.SMSOTPLogin;
import com.galtenex.am.core.auth.SSLClientCertificateLogin;
import com.galtenex.am.core.auth.SafenetPHEFTLoginModuleHandler;
import com.galtenex.am.core.auth.SystemLookup;
import com.galtenex.am.core.auth.SystemPasswordBasic;
import com.galtenex.am.core.auth.TrustExternalLoginHandler;
import com.galtenex.am.core.auth.VascoDP110Login;
import com.galtenex.am.core.auth.VascoDP4WebLogin;
import com.galtenex.am.core.auth.contextual.BasicContextualAuthnPolicy;
import com.galtenex.am.core.biometrics.BasicBiometricPolicyHandler;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.ESSOClientConfiguration;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.ESSOServerConfiguration;
import com.galtenex.am.core.event.CoordinateMessageFactory;
import com.galtenex.am.core.event.DefaultMessageFactory;
import com.galtenex.am.core.event.EmailDeliverer;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.HttpDeliverer;
import com.galtenex.am.core.event.IEditableMessageTemplate;
import com.galtenex.am.core.event.IEventNotificationPolicy;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.SMPPDeliverer;
import com.galtenex.am.core.event.SNMPDeliverer;
import com.galtenex.am.core.event.TokenPinMailerCoordinateMessageFactory;
import com.galtenex.am.core.event.UCMMessageFactory;
import com.galtenex.am.core.housekeeping.IHousekeepingPolicy;
import com.galtenex.am.core.housekeeping.IHousekeepingTask;
import com.galtenex.am.core.impl.ChallengeQuestion;
import com.galtenex.am.core.impl.ChallengeQuestionFactory;
import com.galtenex.am.core.impl.ChallengeQuestionRepository;
import com.galtenex.am.core.impl.DeliveryChannel;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.EncryptionKeyRulesConfiguration;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.GroupFactory;
import com.galtenex.am.core.impl.JceSymmetricKeyTemplate;
import com.galtenex.am.core.impl.KeyFactory;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.core.impl.KeyProvider;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.core.impl.NASClient;
import com.galtenex.am.core.impl.NASFactory;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.Principal.Privilege;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.ResponseConfig;
import com.galtenex.am.core.impl.Server;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.SmsOtpTokenPolicy;
import com.galtenex.am.core.impl.SystemKeyProvider;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserFactory;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.core.impl.UserResponseCollector;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.impl.UserStoreFactory;
import com.galtenex.am.core.licence.CR1063;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.AS400TargetResource;
import com.galtenex.am.core.privpwd.Device;
import com.galtenex.am.core.privpwd.IPasswordSafe;
import com.galtenex.am.core.privpwd.IUCMBackgroundTask;
import com.galtenex.am.core.privpwd.IUCMCredential;
import com.galtenex.am.core.privpwd.IUCMIndex;
import com.galtenex.am.core.privpwd.JdbcTargetResource;
import com.galtenex.am.core.privpwd.PasswordSafe;
import com.galtenex.am.core.privpwd.PasswordTargetResource;
import com.galtenex.am.core.privpwd.ShellScriptTemplate;
import com.galtenex.am.core.privpwd.UCMAccessPolicy;
import com.galtenex.am.core.privpwd.UCMConfiguration;
import com.galtenex.am.core.privpwd.UCMCredential;
import com.galtenex.am.core.privpwd.UCMCredentialPrivilege;
import com.galtenex.am.core.privpwd.UCMCredentialTag;
import com.galtenex.am.core.privpwd.UCMRepository;
import com.galtenex.am.core.privpwd.UCMRepositoryCredential;
import com.galtenex.am.core.privpwd.UnixTargetResource;
import com.galtenex.am.core.privpwd.WindowsTargetResource;
import com.galtenex.am.core.pwdbasic.BasicPasswordAlgorithm;
import com.galtenex.am.core.pwdbasic.PasswordExpiryPolicyHandler;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.core.saml.IEditableSAMLIdentityProvider;
import com.galtenex.am.core.saml.ISAMLIdentityProvider;
import com.galtenex.am.core.tokenmgmt.BRTokenPolicy;
import com.galtenex.am.core.tokenmgmt.OATHTokenPolicy;
import com.galtenex.am.core.tokenmgmt.RSATokenPolicy;
import com.galtenex.am.core.tokenmgmt.TokenImportConfiguration;
import com.galtenex.am.core.tokenmgmt.TokenPolicy;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_EracomHsm;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_SafenetHsm;
import com.galtenex.am.core.tokenmgmt.VascoKernelParameters;
import com.galtenex.am.core.workflow.AdminWorkflowConfiguration;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.CoordinateBasedTexts;
import com.galtenex.am.dto.bean.EnumConstant.DefaultAdminRole;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.dto.bean.KeyInfo.Purpose;
import com.galtenex.am.dto.bean.ResponseConfigTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.bean.UCMJdbcConnectorEnum;
import com.galtenex.am.dto.bean.UCMSaveParamCredentialTO;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException.ObjectNotFound;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.ADLdapUserStore;
import com.galtenex.am.infra.DummyUserStore;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.infra.JdbcUserStoreV2;
import com.galtenex.am.infra.OpenLdapUserStore;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.infra.TAMLdapUserStore;
import com.galtenex.am.report.ReportConfiguration;
import com.galtenex.am.server.csv.UCMCsvImport;
import com.galtenex.am.server.service.SystemSegmentStore;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.NetUtil;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;

/**
 * Initialize data in server system store. Checks for existence of each default
 * data module and creates it if missing.
 * 
 * This implementation keeps track of creation time of objects. If the object
 * was created before, it is not created again.
 */
public class InitData {
	/**
	 * Every member is static. The private constructor keeps callers from creating instances, so
	 * all state lives in the static fields below and in the repositories those fields reach.
	 */
	private InitData() {
		// hide constructor
	}

	/**
	 * Ids of the four default UCM target resources. createUCMTargetResource writes the same ids as
	 * string literals instead of reading these constants. Changing a constant here therefore does
	 * not rename the resource that gets created, and the two places must be edited together.
	 */
	static final String AS400_RESOURCE = "DefaultAS400Resource";
	static final String WINDOWS_RESOURCE = "DefaultWindowsResource";
	static final String UNIX_RESOURCE = "DefaultUnixResource";
	static final String JDBC_RESOURCE = "DefaultJdbcResource";

	/**
	 * Resolved once, when the class is first initialized, from the J2seServerContext singleton.
	 * That context must already hold its authorization service before InitData is first touched.
	 * If the service is of another type, the cast fails with a ClassCastException during class
	 * initialization, which makes the whole class unusable for the rest of the run.
	 */
	static AuthorizationService authzService = (AuthorizationService) J2seServerContext.getInstance()
			.getAuthorizationService();

	/**
	 * Shared log4j logger. Create steps report skips at info level, and initServerData reports the
	 * failures of its groups at warn level. Those failures are logged instead of thrown, so
	 * startup continues.
	 */
	static Logger logger = Logger.getLogger(InitData.class);

	/**
	 * One repository instance shared by every static method. The configuration creators save
	 * through it, createTokenImportConfiguration deletes through it, createSSFPolicy builds an
	 * editable policy through it, and createSAMLIdentityProvider finds, creates and saves through
	 * it. Because it is static, it lives for as long as the class is loaded.
	 */
	private static GenericRepository gr = new GenericRepository();

	/**
	 * Ensures only the Server record. Unlike initServerData, it has no try block, so an
	 * UpdateException or QueryException raised while the server is created reaches the caller. The
	 * record it creates is the one that housekeeping tasks and the UCM configuration later bind
	 * to.
	 */
	static void initServerSystem(BaseServerContext serverContext) throws UpdateException, QueryException {
		createInitialServer(serverContext);
	}

	/**
	 * Runs every default-data step in an order that matters. Policies come before the login
	 * modules that attach them, and login and lookup modules come before createAuthnRealms wires
	 * them into realms. Roles come before the groups and users that receive them, and users come
	 * before the UCM credentials that name them. Each try block covers one group of calls, and a
	 * failure in one member of a group skips that group's remaining members only. The segment step
	 * near the end has no try block of its own, so its exceptions leave this method.
	 */
	static void initServerData(BaseServerContext serverContext) throws UpdateException, QueryException,
			AuthorizationException, AuthenticationException {

		logger.info("Running initial data...");

		// Migrate audit policy
		try {
			// Runs before any defaults are created, so the audit policy's legacy option values are
			// converted before anything else reads them. Catching Throwable rather than Exception
			// keeps even an Error raised during migration from stopping startup; it is logged as a
			// warning.
			migrateAuditPolicyOptionValues(serverContext);
		} catch (Throwable t) {
			logger.warn("Failed to migrate audit policy for CR1257," + t.getMessage(), t);
		}

		// Upgrade JDBCUserStore v1 to v2
		try {
			// Converts each version 1 JDBC user store in place. This also happens before the user
			// store and login module steps below, and it catches Throwable for the same reason as
			// the audit migration.
			migrateJdbcUserStoreV1ToV2(serverContext);
		} catch (Throwable t) {
			logger.warn("Failed to upgrade JDBCUserStore v1 to v2=" + t.getMessage(), t);
		}

		// createBasicLoginPolicy must run before createSystemLoginModule, which looks up
		// DefaultBasicLoginPolicy by id and attaches it to the system password login.
		// createPasswordExpiryPolicy must run before createE2EELoginModule, which attaches
		// DefaultPasswordExpiryPolicy to its module. If the first call here throws, the other two
		// are skipped for this start.
		try {
			createBasicLoginPolicy(serverContext);
			createBasicContextualAuthnPolicy(serverContext);
			createPasswordExpiryPolicy(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createBasicLoginPolicy,createPasswordExpiryPolicy), msg="
					+ e.getMessage(), e);
		}
		try {
			// The dummy store is also fetched or created on demand when the RADIUS login module is
			// built. Creating it here first means that later call normally finds the existing
			// store.
			createDummyUserStore(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createDummyUserStore), msg=" + e.getMessage(), e);
		}

		try {
			// createSystemLoginModule also creates the default token login modules and the
			// directory realm objects through the two helpers it calls at its end. The first LDAP
			// store creator that follows reads the default token login by id for its composite
			// login, so it comes after them. createSecuritySystem creates InitialAdminRole, which
			// createDefaultUsers grants later.
			createSystemLoginModule(serverContext);
			createOpenLDAPUserStore(serverContext);
			createTAMLdapUserStore(serverContext);
			createSecuritySystem(serverContext);
		} catch (Exception e) {
			logger.warn(
					"Failed to initialize data (createSystemLoginModule,createOpenLDAPUserStore,createTAMLdapUserStore,createSecuritySystem), msg="
							+ e.getMessage(), e);
		}

		try {
			// Needs the Server record from initServerSystem, because both housekeeping tasks are
			// bound to the complete current server through J2seServerContext.getCompleteServer.
			createHouskeeping();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createHouskeeping), msg=" + e.getMessage(), e);
		}

		try {
			// Only ensures the BulkJobConfiguration object. It has no History guard, so a removed
			// configuration comes back on the next start.
			createBulkJobConfiguration();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createBulkJobConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			// Creates, among other things, DefaultEmailDeliveryChannel. createDP4WebRelatedObjects
			// looks that channel up by id and attaches it to its notification policy, so this step
			// must run before that one.
			createMessagePolicy();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createMessagePolicy), msg=" + e.getMessage(), e);
		}

		try {
			// Four token policies. Three of them are History-guarded, so a policy an administrator
			// removed stays removed. If one creator throws, the creators after it in this block
			// are skipped until the next start.
			createSmsOtpPolicy(serverContext);
			createRSATokenPolicy(serverContext);
			createOATHTokenPolicy(serverContext);
			createBRTokenPolicy(serverContext);
		} catch (Exception e) {
			logger.warn(
					"Failed to initialize data (createSmsOtpPolicy,createRSATokenPolicy,createOATHTokenPolicy,createBRTokenPolicy), msg="
							+ e.getMessage(), e);
		}
		try {
			// The basic biometric policy has no History guard and comes back whenever it is
			// missing.
			createBasicBiometricPolicy(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createBasicBiometricPolicy), msg=" + e.getMessage(), e);
		}

		try {
			// createGroupSelfServiceShowPassword adds demouser to its group only if that user
			// already exists. On a first start demouser is created further down, by
			// createDemoUser_DemoESSOAplication, so the group starts without members then.
			// createUCMUserGroups returns at once when the licence's UCM module is not enabled.
			createGroupSelfServiceShowPassword(serverContext);
			createUCMUserGroups(serverContext);
			createQAndAKBALoginModule();
		} catch (Exception e) {
			logger.warn(
					"Failed to initialize data (createGroupSelfServiceShowPassword,createUCMUserGroups,createQAndAKBALoginModule), msg="
							+ e.getMessage(), e);
		}

		try {
			// Must run before createAuthnRealms. The E2EE realm row there needs the login module
			// created here, and both steps test the same E2EEABASE licence attribute, so they
			// agree on whether E2EE objects exist.
			createE2EELoginModule(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createE2EELoginModule), msg=" + e.getMessage(), e);
		}

		try {
			// Realms come after all the module creators above, because each realm row names its
			// lookup and login modules by id and fails or skips when one is missing.
			// createSampleNAS then reads two of these realms, ADSMS and 40172, by id.
			createAuthnRealms(serverContext);
			createSampleNAS();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createAuthnRealms,createSampleNAS), msg=" + e.getMessage(), e);
		}

		try {
			// createDefaultUsers needs InitialAdminRole from createSecuritySystem. The demo user's
			// account is in realm 40151, which createAuthnRealms has just created.
			createDefaultUsers(serverContext);
			createDemoUser_DemoESSOAplication(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createDemoUser_DemoESSOAplication), msg=" + e.getMessage(), e);
		}
		try {
			// createSSFPolicy reads the SMSOTPLogin module and the Q&AKBA realm. If either is
			// missing, the matching policy attribute is simply left unset.
			createChallengeQuestions();
			createSSFPolicy();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createChallengeQuestions,createSSFPolicy), msg=" + e.getMessage(),
					e);
		}

		try {
			// The first call creates a template, a notification policy, a login module and a
			// realm. The second creates a template, an HTTP delivery channel and a notification
			// policy. The third creates a login module and a realm. Both realms reuse SystemLookup
			// and SystemPasswordBasic, which were created earlier.
			createDP4WebRelatedObjects();
			createDPMobile4WebRelatedObjects();
			createDP110RelatedObjects();
		} catch (Exception e) {
			logger.warn(
					"Failed to initialize data (createDP4WebRelatedObjects,createDPMobile4WebRelatedObjects,createDP110RelatedObjects), msg="
							+ e.getMessage(), e);
		}

		try {
			// The configuration steps from here on mostly share one pattern: look the
			// configuration up by id and create it with its handler class only if it is absent.
			// createTokenImportConfiguration and createUCMConfiguration also change existing
			// objects.
			createWorkflowConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createWorkflowConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createServerMonitoringConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createServerMonitoringConfiguration), msg=" + e.getMessage(), e);
		}
		try {
			createWsaConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createWsaConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createTokenImportConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createTokenImportConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createLoginAccountConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createLoginAccountConfiguration), msg=" + e.getMessage(), e);
		}
		
		// createUCMConfiguration and createUCMAccessPolicy always run. The object creators below
		// additionally need the licence's UCM max-resources value to differ from -1. Each of them
		// also checks isEnabled on the UCM module again, so a disabled module skips them even
		// here.
		try {
			createUCMConfiguration(serverContext);
			createUCMAccessPolicy(serverContext);
			LicenceModule.UCMModule ucmLicence = LicenceModule.getLicence(J2seServerContext.getInstance(),
					J2seServerContext.getInstance().getCompleteServer()).getUCMModule();
			// The calls inside keep a dependency order. Safes and devices come first, and shell
			// script templates follow because they link to devices by id. Target resources and
			// tags come next. Credentials need the safes, the resources and the users amadmin and
			// demouser. The index is built last so that it covers the new credentials.
			if (ucmLicence.getMaxResources() != -1) {
				createUCMSafe(serverContext);
				createDevice(serverContext);
				createUCMShellScriptTemplate(serverContext);
				createUCMTargetResource(serverContext);
				createUCMCredentialTag(serverContext);
				createUCMCredential(serverContext);
				createUCMIndex(serverContext);
			} else {
				logger.info("LicenceModule.getUCMModule().getMaxResources()={"
						+ ucmLicence.getMaxResources() + "}");
			}

		} catch (Exception e) {
			logger.warn("Failed to initialize data (createUCMConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createConflictingRolePolicy(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createConflictingRolePolicy), msg=" + e.getMessage(), e);
		}

		try {
			createESSOClientConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createESSOClientConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createESSOServerConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createESSOServerConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createSAMLIdentityProvider(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createSAMLIdentityProvider), msg=" + e.getMessage(), e);
		}
		try {
			createReportConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createReportConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createDesktopLoginConfiguration(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createDesktopLoginConfiguration), msg=" + e.getMessage(), e);
		}

		// Segments are set up outside any try block. An exception here therefore leaves
		// initServerData, and the reflective extension call below does not run.
		SystemSegmentStore ss = new SystemSegmentStore();
		ss.initialize(serverContext, null);

		// Create new default segments
		History hist = History.getInstance();
		// Default segments are created only once. After that, the History entry under Segment and
		// the id RootSegment stops them from being created again, even if they are later removed.
		if (hist.getCreationTime(ObjectClass.Segment, "RootSegment") == null) {
			ss.createDefaultSegments();
			hist.setCreationTime(ObjectClass.Segment, "RootSegment", new java.util.Date());
			hist.save();
		}

		// Optional extension hook. If the named class is on the classpath, its static
		// initServerData(IServerContext) is invoked with this context; invoke gets a null target,
		// so the method must be static. A missing class is only logged at info level. Any other
		// failure, including an exception thrown inside the hook, is logged as a warning.
		String uimInitDataClass = "com.galtenex.idm.serverService.InitData";
		try {
			Class cl = Class.forName(uimInitDataClass);
			Method m = cl.getMethod("initServerData", new Class[] { IServerContext.class });
			m.invoke(null, new Object[] { serverContext });
			logger.info("Invoked UIM InitData");
		} catch (ClassNotFoundException e) {
			logger.info("UIM InitData not available");
		} catch (Exception e) {
			logger.warn("Failure in UIM InitData", e);
		}
	}

	/**
	 * Pattern shared by the History-guarded token policy creators. Look the complete policy up by
	 * id. If it is absent and History has no creation time, create it with the _HandlerClass
	 * parameter, set id, name and handler, register it with PolicyRepository, then record and save
	 * the creation time. A recorded time without a policy means the policy was removed, and it
	 * stays removed.
	 */
	private static void createRSATokenPolicy(BaseServerContext serverContext) {
		final String id = "DefaultRSATokenPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();

		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.TokenPolicy);
		if (policy == null) {
			// Check if creation of this object is recorded before
			History hist = History.getInstance();
			// The creation time is read only when the policy is missing. An existing policy never
			// reaches this check.
			Date tc = hist.getCreationTime(ObjectClass.TokenPolicy, id);
			if (tc != null) {
				logger.info("Skip creation of token policy " + id + " - created before on " + tc);
				return;
			}

			// The handler is named twice: as a simple name string in the create parameters, and as
			// a class in setHandlerClass below. Both must name the same handler.
			HashMap params = new HashMap();
			params.put("_HandlerClass", "RSATokenPolicy");
			// create TokenPolicy object
			policy = (TokenPolicy) update.create(session, ObjectClass.TokenPolicy, params);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(RSATokenPolicy.class);
			// add RSATokenPolicy to PolicyRepository
			PolicyRepository.getInstance().addPolicy(session, policy);

			// Set creation time
			hist.setCreationTime(ObjectClass.TokenPolicy, id, new Date());
			// Saved right after recording, so the creation time is kept even if a later step of
			// this run fails.
			hist.save();
		}
	}

	/**
	 * Same pattern as createRSATokenPolicy. In addition, the default HOTP and TOTP suite
	 * attributes are set before the policy is registered.
	 */
	private static void createOATHTokenPolicy(BaseServerContext serverContext) {
		final String id = "DefaultOATHTokenPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();

		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.TokenPolicy);
		if (policy == null) {
			// Check if creation of this object is recorded before
			History hist = History.getInstance();
			Date tc = hist.getCreationTime(ObjectClass.TokenPolicy, id);
			if (tc != null) {
				logger.info("Skip creation of token policy " + id + " - created before on " + tc);
				return;
			}

			HashMap params = new HashMap();
			params.put("_HandlerClass", "OATHTokenPolicy");
			// create TokenPolicy object
			policy = (TokenPolicy) update.create(session, ObjectClass.TokenPolicy, params);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(OATHTokenPolicy.class);
			// HMAC-SHA1 (RFC 4226, RFC 6238) for the tokens whose seeds name no suite
			policy.setAttribute(OATHTokenPolicy.DEF_DEFAULT_HOTP_SUITE.getName(), "HmacSHA1");
			policy.setAttribute(OATHTokenPolicy.DEF_DEFAULT_TOTP_SUITE.getName(), "HmacSHA1");
			// add OATHTokenPolicy to PolicyRepository
			PolicyRepository.getInstance().addPolicy(session, policy);

			// Set creation time
			hist.setCreationTime(ObjectClass.TokenPolicy, id, new Date());
			hist.save();
		}
	}

	/**
	 * Same pattern, but the handler name comes from BRTokenPolicy.class.getSimpleName(). Renaming
	 * that class therefore changes the _HandlerClass value stored on newly created policies.
	 */
	private static void createBRTokenPolicy(BaseServerContext serverContext) {
		final String id = "DefaultBRTokenPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();

		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.TokenPolicy);

		if (policy == null) {
			// Check if creation of this object is recorded before
			History history = History.getInstance();
			Date creationTime = history.getCreationTime(ObjectClass.TokenPolicy, id);
			if (creationTime != null) {
				logger.info("Skip creation of token policy '" + id + "' - created before on " + creationTime);
				return;
			}

			Map<String, String> params = new HashMap<>();
			params.put("_HandlerClass", BRTokenPolicy.class.getSimpleName());
			// create TokenPolicy object
			policy = (TokenPolicy) update.create(session, ObjectClass.TokenPolicy, params);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(BRTokenPolicy.class);
			// add BRTokenPolicy to PolicyRepository
			PolicyRepository.getInstance().addPolicy(session, policy);

			// Set creation time
			history.setCreationTime(ObjectClass.TokenPolicy, id, new Date());
			history.save();
		}
	}

	/**
	 * Same History-guarded pattern, using the HSM token policy handler under the id
	 * DefaultBRTokenFMPolicy. The handler name is again taken from the class's simple name.
	 */
	private static void createBRTokenFMPolicy(BaseServerContext serverContext) {
		final String id = "DefaultBRTokenFMPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();

		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.TokenPolicy);

		if (policy == null) {
			// Check if creation of this object is recorded before
			History history = History.getInstance();
			Date creationTime = history.getCreationTime(ObjectClass.TokenPolicy, id);
			if (creationTime != null) {
				logger.info("Skip creation of token policy '" + id + "' - created before on " + creationTime);
				return;
			}

			Map<String, String> params = new HashMap<>();
			params.put("_HandlerClass", TokenPolicyHandler_SafenetHsm.class.getSimpleName());
			// create TokenPolicy object
			policy = (TokenPolicy) update.create(session, ObjectClass.TokenPolicy, params);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(TokenPolicyHandler_SafenetHsm.class);
			// add TokenPolicyHandler_SafenetHsm to PolicyRepository
			PolicyRepository.getInstance().addPolicy(session, policy);

			// Set creation time
			history.setCreationTime(ObjectClass.TokenPolicy, id, new Date());
			history.save();
		}
	}

	/**
	 * Creates the default authentication realms listed in the data table. Each row holds the realm
	 * id, display name and lookup module id, followed by one or more login module ids. A realm is
	 * created only when it neither exists nor has a History creation time, and all the modules it
	 * names must already exist.
	 */
	private static void createAuthnRealms(BaseServerContext cx) {
		// realm id, realm name, lookup module id, login module ids...
		String[][] data = {

		{ "SystemRealm", "Default Realm", "SystemLookup",
				"SystemPasswordBasic" },
				{ "40151", "Default Password Basic", "SystemLookup",
						"SystemPasswordBasic" },
				{ "40153", "HTTPS Certificate", "CertificateDnLookup", "ClientCertificateOverSSL" },
				{ "40171", "Windows Integrated Authentication (NTLM)", "DefaultActiveDirectoryLookup",
						"DefaultNTLMLogin" },
				{ "40172", "Active Directory Password", "DefaultActiveDirectoryLookup",
						"DefaultActiveDirectoryLogin" },
				{ "40170", "OpenLDAP Password", "DefaultOpenLDAPLookup",
						"DefaultOpenLDAPLogin" },
				{ "40192", "Vasco Token", "DefaultActiveDirectoryLookup",
						"DefaultVascoTokenLogin" },
				{ "DefaultRSAToken", "RSA SAE Token", "SystemLookup",
						"DefaultRSATokenLogin" },
				{ "DefaultOATHToken", "OATH Token", "SystemLookup", "DefaultOATHTokenLogin" },
				{ "DefaultBRToken", "BRToken", "SystemLookup", "DefaultBRTokenLogin" },
				{ "ADSMS", "AD password chained to i-Sprint SMS OTP", "DefaultActiveDirectoryLookup",
						"DefaultActiveDirectoryLogin", "SMSOTPLogin" },
				{ "ADVascoComposite", "Vasco OTP concatenated with AD password",
						"DefaultActiveDirectoryLookup", "DefaultADVascoCompositeLogin" },
				{ "OpenLdapVascoComposite", "Vasco OTP concatenated with OpenLDAP password",
						"DefaultOpenLDAPLookup", "DefaultOpenLDAPVascoCompositeLogin" },
				{ "ADRadius", "AD password followed by Radius", "DefaultActiveDirectoryLookup",
						"DefaultActiveDirectoryLogin", "RADIUSLogin" },
				{ "Q&AKBA", "Q&A KBA", "DefaultActiveDirectoryLookup", "Q&AKBALogin" },
				{ "SafeNetE2EE", "SafeNet E2EE", "SystemLookup", "SafeNetPHEFTE2EE" }

		};

		// One History instance serves all rows. Creation times are recorded realm by realm, and
		// they are saved once, after the loop.
		History hist = History.getInstance();
		// Attribute names of the five login module slots. Column 3 of a row goes into slot 1,
		// column 4 into slot 2, and so on, so a row may name at most five login modules; a longer
		// row would index past this array.
		String[] loginModAttrs = { IAuthnRealm._DEF_LoginModule_01.getName(),
				IAuthnRealm._DEF_LoginModule_02.getName(), IAuthnRealm._DEF_LoginModule_03.getName(),
				IAuthnRealm._DEF_LoginModule_04.getName(), IAuthnRealm._DEF_LoginModule_05.getName() };
		// Columns 0 to 2 hold the id, the name and the lookup module, so login module ids start at
		// column 3. For example, the ADSMS row has five entries: j runs over 3 and 4, which fills
		// _DEF_LoginModule_01 with its directory password login and _DEF_LoginModule_02 with
		// SMSOTPLogin.
		int iFirstLoginModule = 3;

		// The E2EE realm needs the licence's E2EEABASE attribute to equal the string "true". An
		// absent attribute, or any other string, counts as false.
		LicenceModule.Licence licence = LicenceModule.getLicence(cx, cx.getCompleteServer());
		boolean hasE2EEA_Base_Licence = licence.getUASModule().getAttributes().get("E2EEABASE") != null
				&& ((String)licence.getUASModule().getAttributes().get("E2EEABASE")).equals("true");

		// The label lets a missing login module give up on the whole realm through continue l1.
		// The partly built realm is then neither saved nor recorded in History, so it is tried
		// again on the next start.
		l1: for (int i = 0; i < data.length; i++) {
			String realmId = data[i][0];
			String name = data[i][1];
			String lookup = data[i][2];

			// the SafeNet E2EE realm is only created with the E2EEA base licence
			if((realmId.equals("SafeNetE2EE") && hasE2EEA_Base_Licence) || !realmId.equals("SafeNetE2EE") ){
				// Reached for every row except the E2EE one when the licence lacks E2EEABASE, and
				// for every row when it has it.
				AuthnRealm realm = (AuthnRealm) cx.getQueryService().findObjectByIdClass(cx.getServerSession(), realmId,
						ObjectClass.AuthnRealm, null);
				if (realm == null) {
					// Check if creation of this object is recorded before
					Date tc = hist.getCreationTime(ObjectClass.AuthnRealm, realmId);
					// With no creation time and no realm, the realm is built now. A recorded time
					// without a realm means the realm was removed, and it is skipped with a log
					// line.
					if (tc == null) {
						realm = (AuthnRealm) cx.getUpdateService().create(cx.getServerSession(), ObjectClass.AuthnRealm, null);
						realm.setId(realmId);
						realm.setName(name);
						ILookupModule lookupMod = RealmRepository.getInstance().findLookupModuleById(cx.getServerSession(),
								lookup);
						if (lookupMod == null) {
							// A missing lookup module ends the whole method with ObjectNotFound.
							// Later rows are not processed and the hist.save below is not reached.
							// initServerData catches the exception and logs it.
							throw new QueryException.ObjectNotFound("No lookup module found for id=" + lookup);
						}
						realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), lookupMod);

						// j - iFirstLoginModule maps the column index to a slot index from 0 to 4.
						// A missing module stops the realm before any later slot is set.
						for (int j = iFirstLoginModule; j < data[i].length; j++) {
							String id = data[i][j];
							String attr = loginModAttrs[j - iFirstLoginModule];
							ILoginModule mod = RealmRepository.getInstance().findLoginModuleById(cx.getServerSession(), id);
							if (mod == null) {
								logger.warn(
										"Skip creating realm " + realmId + "; reason: No login module found for id=" + id);
								continue l1;
							}
							realm.setAttribute(attr, mod);
						}
						// get(0) finds a module because every row names at least one login module
						// and the loop above has set all of them.
						logger.info("saving realm " + realmId + ": " + lookupMod.getId() + ", "
										+ realm.getLoginModules().get(0).getId() + ", ...");
						cx.getUpdateService().save(cx.getServerSession(), realm, null);

						// Recorded only after a successful save; it stays in memory until the
						// single hist.save below.
						hist.setCreationTime(ObjectClass.AuthnRealm, realmId, new Date());
					} else {
						logger.info("Skip creation of realm " + realmId + " - created before on " + tc);
					}
				}
			}

		}

		// One save covers the creation times of all realms made in this call.
		hist.save();
	}

	/**
	 * No History guard. Unlike the token policies, this policy is recreated whenever it is
	 * missing, even if an administrator removed it on purpose.
	 */
	private static void createPasswordExpiryPolicy(BaseServerContext serverContext) {
		final String id = "DefaultPasswordExpiryPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.PasswordExpiryPolicy);

		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, ObjectClass.PasswordExpiryPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(PasswordExpiryPolicyHandler.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}

	/**
	 * Same unguarded pattern. createSystemLoginModule looks this policy up by id and attaches it
	 * to the system password login, so this method must run first.
	 */
	private static void createBasicLoginPolicy(BaseServerContext serverContext) {
		final String id = "DefaultBasicLoginPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.LoginPolicy);

		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, ObjectClass.LoginPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(BasicLoginPolicy.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}


	/**
	 * Same unguarded pattern for the contextual authentication policy.
	 */
	private static void createBasicContextualAuthnPolicy(BaseServerContext serverContext) {
		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		String id = "DefaultBasicContextualAuthnPolicy";
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id, EnumConstant.ObjectClass.ContextualAuthnPolicy);
		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, EnumConstant.ObjectClass.ContextualAuthnPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(BasicContextualAuthnPolicy.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}
	
	/**
	 * Same unguarded pattern, with the biometric login handler under the LoginPolicy object class.
	 */
	private static void createBiometricLoginPolicy(BaseServerContext serverContext) {
		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		String id = "DefaultBiometricLoginPolicy";
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id, EnumConstant.ObjectClass.LoginPolicy);
		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, EnumConstant.ObjectClass.LoginPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(BiometricLoginPolicy.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}

	/**
	 * History-guarded SMS OTP token policy with these defaults: an 8-character numeric OTP, a
	 * 4-character numeric PAC, an expiry of 15 * 60 = 900 seconds, SMSReturnOTP set to true, and
	 * SMSMaximumBadLoginCount set to 3.
	 */
	private static void createSmsOtpPolicy(BaseServerContext serverContext) {
		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		String id = "DefaultSmsOtpPolicy";
		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id, EnumConstant.ObjectClass.TokenPolicy);
		if (policy == null) {
			History hist = History.getInstance();
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.TokenPolicy, id); 
			if (tc != null) { 
				logger.info("Skip creation of token policy " + id + " - created before on " + tc); 
				return; 
			}
			policy = (TokenPolicy) update.create(session, EnumConstant.ObjectClass.TokenPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(SmsOtpTokenPolicy.class);
			// The explicit DataType fixes how each number is stored. The lengths and the bad-login
			// count are INTEGER, while the expiry seconds are LONG.
			policy.setAttribute("SMSOTPLength", 8, AttributeTO.DataType.INTEGER);
			policy.setAttribute("SMSOTPCharSet", "Numeric");
			policy.setAttribute("SMSPAClength", 4, AttributeTO.DataType.INTEGER);
			policy.setAttribute("SMSPACCharSet", "Numeric");
			policy.setAttribute("SMSExpirySecond", 15 * 60, AttributeTO.DataType.LONG);
			policy.setAttribute("SMSReturnOTP", true, AttributeTO.DataType.BOOLEAN);
			policy.setAttribute("SMSMaximumBadLoginCount", 3, AttributeTO.DataType.INTEGER);
			PolicyRepository.getInstance().addPolicy(session, policy);
			hist.setCreationTime(EnumConstant.ObjectClass.TokenPolicy, id, new Date()); hist.save();
		}
	}
	
	/**
	 * Same unguarded pattern for the basic biometric policy handler.
	 */
	private static void createBasicBiometricPolicy(BaseServerContext serverContext) {
		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		String id = "DefaultBasicBiometricPolicy";
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id, EnumConstant.ObjectClass.BiometricPolicy);
		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, EnumConstant.ObjectClass.BiometricPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(BasicBiometricPolicyHandler.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}
	
	/**
	 * Returns the first Domain that listObjectByClass yields, or null when the list is null or
	 * empty. With several domains, the list order decides which one is returned.
	 */
	static Domain checkExistInitialDomain() {
		List list = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Domain);
		if (list != null && list.size() > 0) {
			Domain domain = (Domain) list.get(0);
			return domain;
		} 
		return null;
	}
	
	/**
	 * Returns the existing domain if there is one. Otherwise it creates, saves and returns a new
	 * domain, using a null session for both the create and the save.
	 */
	static Domain createInitialDomain(BaseServerContext serverContext ) throws UpdateException {
		Domain domain = checkExistInitialDomain(); 
		if (domain != null) return domain;

		logger.info("Creating domain ...");
		domain = (Domain) serverContext.getUpdateService().create(null, EnumConstant.ObjectClass.Domain, null);

		// The id falls back to the local host name when the domain id system property is unset or
		// empty. The same value is used as the name.
		String domainId = SystemProperties.getDomainId();
		if (domainId == null || domainId.length() < 1)
			domainId = NetUtil.getLocalHostName();

		domain.setId(domainId);
		domain.setName(domainId);
		domain.setDescription("Default Global Settings");
		// The same instant serves as the created time and, through CR1063.deriveUUID on its
		// millisecond value, as the source of the UUID. The derived bytes are stored hex-encoded.
		Date now = new Date();
		domain.setCreatedTime(now);
		
		domain.setUUID(EncodingUtil.hexBinEncodeAsString(CR1063.deriveUUID(now.getTime())));
		serverContext.getUpdateService().save(null, domain, null);
		logger.info("Domain created with id " + domain.getId());
		return domain;
	}
	
	/**
	 * Returns the first existing Server. Otherwise it creates server number 1 with the configured
	 * id or the host name, records the first MAC and IP addresses it can find, and saves the
	 * server.
	 */
	static Server createInitialServer(BaseServerContext serverContext) throws UpdateException {
		Server server;
		// zSimulated is fixed at false here, so an existing server is always returned and a new
		// server is always saved.
		boolean zSimulated = false;
		List list = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
		if (list != null && list.size() > 0 && !zSimulated) {
			server = (Server) list.get(0);
			return server;
		}
		logger.info("Creating new server with integer 1");
		server = (Server) serverContext.getUpdateService().create(null, EnumConstant.ObjectClass.Server, null);
		server.setIdInteger(new Integer(1));
		String serverId = SystemProperties.getServerId();
		if (serverId == null || serverId.length() < 1)
			serverId = NetUtil.getLocalHostName();
		server.setId(serverId);
		server.setName(serverId);
		server.setDescription("Initial Server");
		server.setUUID(UUIDUtil.nextUUID(Server.class));
		// The map is both input and output. The getHardwareAddress flag asks NetUtil for hardware
		// addresses, and on return the same key holds an ArrayList of byte arrays; the cast below
		// relies on that replacement.
		HashMap<String, Object> iop = new HashMap<String, Object>();
		iop.put("getHardwareAddress", Boolean.TRUE);
		try {
			InetAddress[] addrs = NetUtil.getLocalHostAddresses(iop);
			ArrayList<byte[]> macaddrs = (ArrayList<byte[]>) iop.get("getHardwareAddress");
			// Only the first hardware address is kept, and only if it is non-null and non-empty.
			// It is hex-encoded at two characters per byte, so a 6-byte address becomes a
			// 12-character string.
			if (macaddrs != null && macaddrs.size() > 0 &&
					macaddrs.get(0) != null && macaddrs.get(0).length > 0) {
				server.setAttribute("MacAddress", new String(HexBin.encode(macaddrs.get(0))));
			}
			// Only the first local address is recorded, in its textual form.
			if ( addrs != null && addrs.length > 0) {
				server.setAttribute("InetAddress", addrs[0].getHostAddress());
			}
		} catch (SocketException e) {
			// A socket failure is only printed. The server is still saved, just without the
			// MacAddress and InetAddress attributes.
			e.printStackTrace();
		}
		if  (!zSimulated) serverContext.getUpdateService().save(null, server, null);	
		logger.info("Created server with id " + server.getId() + " IPAddr=" + server.getIpAddress() + " MACAddr=" + server.getMacAddress());
		return server;
	}

	/**
	 * Returns the existing dummy user store, or creates and registers one. It has no History
	 * guard, so a removed dummy store comes back. Callers rely on a non-null result, such as the
	 * RADIUS login module in createDemoNtlmRealm.
	 */
	static UserStore createDummyUserStore(BaseServerContext serverContext) throws UpdateException {
		UserStore dummyUserStore;
		dummyUserStore = RealmRepository.getInstance().getCompleteUserStore(IUserStore.DUMMY_USERSTORE_ID);
		if (dummyUserStore == null) {
			dummyUserStore = (UserStore) UserStoreFactory.getInstance().createUserStore(J2seServerContext.getInstance().getServerSession(), IUserStore.DUMMY_USERSTORE_ID, IUserStore.DUMMY_USERSTORE_ID, ClassUtil.getClassShortName(DummyUserStore.class));
			RealmRepository.getInstance().addUserStore(J2seServerContext.getInstance().getServerSession(), new UserStore[] { dummyUserStore });
		}
		return dummyUserStore;
	}

	/**
	 * Ensures an LDAP user store with example connection and schema settings, then its lookup
	 * module, its password login module and a composite login. The composite login combines that
	 * password login with the default token login. The store is History-guarded, while the three
	 * modules are recreated whenever they are missing.
	 */
	static IUserStore createOpenLDAPUserStore(BaseServerContext serverContext) throws UpdateException {
		IEditableUserStore u;
		String id = "OpenLDAP";
		u = RealmRepository.getInstance().getCompleteUserStore(id);
		History hist = History.getInstance();
		if (u == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UserStore, id);
			// When the store was removed after it was first created, u stays null, and that null
			// is handed to the module factories below as the store.
			if (tc != null) logger.info("Skipped creation of " + id + " - created before on " + tc); 
			else {
				u = (UserStore) UserStoreFactory.getInstance().createUserStore(J2seServerContext.getInstance().getServerSession(), id, id, ClassUtil.getClassShortName(OpenLdapUserStore.class));
				u.setDescription("OpenLDAP User Store");
				// _Urls takes an array of directory URLs; here it holds just one localhost entry
				// on the standard LDAP port 389.
				u.setAttribute("_Urls", new String[] { "ldap://localhost:389" });
				u.setAttribute("_LoginId", "cn=root,dc=example,dc=com");
				u.setAttribute("_Password", "<openldap-password>");
				u.setAttribute("SearchContext", "dc=example,dc=com");
				u.setAttribute("SearchFilterForUser", "(objectClass=person)");
				u.setAttribute("SearchFilterForGroup", "(objectClass=groupOfUniqueNames)");
				u.setAttribute("SearchFilterForOU", "(objectClass=organizationalUnit)");
				u.setAttribute("AttributeForUUID", "entryUUID");
				u.setAttribute("AttributeForDN", "entryDN");
				u.setAttribute("AttributeForId", "cn");
				u.setAttribute("AttributeForName", "sn");
				u.setAttribute("AttributeForOU_Id", "ou");
				u.setAttribute("AttributeForMember", "uniqueMember");
				u.setAttribute("AttributeForEmail", "email");
				u.setAttribute("AttributeForMobile", "mobile");
				// ReturningAttributes is one space-separated string. It lists the attributes named
				// in the mappings above, plus objectClass.
				u.setAttribute("ReturningAttributes", "entryUUID entryDN cn sn ou uniqueMember objectClass email mobile");
				u.setAttribute("ObjectClassForUser", "person");
				u.setAttribute("ObjectClassForGroup", "groupOfUniqueNames");
				u.setAttribute("ObjectClassForOU", "organizationalUnit");
				// _SegmentStore Enabled is set on this store only. The second LDAP store in the
				// next method does not get it.
				u.setAttribute("_SegmentStore", "Enabled");
				RealmRepository.getInstance().addUserStore(J2seServerContext.getInstance().getServerSession(), new IEditableUserStore[] { u });
				hist.setCreationTime(EnumConstant.ObjectClass.UserStore, id, new Date());
			}
		}
		
		String idLookup = "DefaultOpenLDAPLookup";
		ILookupModule lookupModule = RealmRepository.getInstance().getCompleteLookupModule(idLookup);
		if (lookupModule == null) {
			IEditableLookupModule editableLookupModule = LookupModuleFactory.getInstance().createLookupModule(idLookup, idLookup, "Default OpenLDAP Lookup", u, LdapLookup.class, LookupMethod.USER_ID);
			RealmRepository.getInstance().addLookupModule(J2seServerContext.getInstance().getServerSession(), editableLookupModule);
		}

		String idLdapLogin = "DefaultOpenLDAPLogin";
		LoginModule ldapLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idLdapLogin);
		if (ldapLoginModule == null) {
			IEditableLoginModule editableLdapLogin = LoginModuleFactory.getInstance().createLoginModule(idLdapLogin, idLdapLogin, "Default OpenLDAP Login", u, LdapLogin.class, LoginMethod.PASSWORD_FORM_BASED);
			RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(), editableLdapLogin);
		}
		// Read again so that the composite login below refers to the stored module. This matters
		// when the module was created just above and the first lookup returned null.
		ldapLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idLdapLogin);//reload here
		
		String idComposite = "DefaultOpenLDAPVascoCompositeLogin";
		LoginModule compositeLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idComposite);
		// The composite login takes the LDAP password login as loginModule1, the default token
		// login found by id as loginModule2, and an otpLength of 6. If the token login is missing,
		// the lookup result is stored in that slot as it is.
		if (compositeLoginModule == null) {
			IEditableLoginModule editableCompositeLogin = LoginModuleFactory.getInstance().createLoginModule(idComposite, idComposite, "Vasco OTP + OpenLDAP password in one submission", u, CompositeLogin.class, LoginMethod.PASSWORD_FORM_BASED);
			String idVasco = "DefaultVascoTokenLogin";
			LoginModule vascoLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idVasco);
			editableCompositeLogin.setAttribute("loginModule1", ldapLoginModule, AttributeTO.DataType.BASEOBJECT);
			editableCompositeLogin.setAttribute("loginModule2", vascoLoginModule, AttributeTO.DataType.BASEOBJECT);
			editableCompositeLogin.setAttribute("otpLength", 6);
			RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(), editableCompositeLogin);
		}
		// Saves the store's creation time if one was recorded above.
		hist.save();
		return u;
	}

	
	/**
	 * Same History-guarded pattern as the first LDAP store, with a different directory schema:
	 * inetOrgPerson users, groupOfNames groups and member links. It creates no lookup or login
	 * modules.
	 */
	static IUserStore createTAMLdapUserStore(BaseServerContext serverContext) throws UpdateException {
		IEditableUserStore u;
		String id = "TAM";
		u = RealmRepository.getInstance().getCompleteUserStore(id);
		History hist = History.getInstance();
		if (u == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UserStore, id);
			if (tc != null) logger.info("Skipped creation of " + id + " - created before on " + tc);
			else { 
				u = (UserStore) UserStoreFactory.getInstance().createUserStore(J2seServerContext.getInstance().getServerSession(), id, id, ClassUtil.getClassShortName(TAMLdapUserStore.class));
				u.setDescription("TAM User Store");
				u.setAttribute("_Urls", new String[] { "ldap://localhost:389" });
				u.setAttribute("_LoginId", "cn=SecurityMaster,secAuthority=Default");
				u.setAttribute("_Password", "<tam-password>");
				u.setAttribute("SearchContext", "SECAUTHORITY=DEFAULT");
				u.setAttribute("SearchFilterForUser", "(objectClass=inetOrgPerson)");
				u.setAttribute("SearchFilterForGroup", "(objectClass=groupOfNames)");
				u.setAttribute("SearchFilterForOU", "(objectClass=organizationalUnit)");
				u.setAttribute("AttributeForUUID", "ibm-entryUuid");
				u.setAttribute("AttributeForDN", "distinguishedName");
				u.setAttribute("AttributeForId", "cn");
				u.setAttribute("AttributeForName", "sn");
				u.setAttribute("AttributeForOU_Id", "ou");
				u.setAttribute("AttributeForMember", "member");
				u.setAttribute("AttributeForEmail", "email");
				u.setAttribute("AttributeForMobile", "mobile");
				u.setAttribute("ReturningAttributes", "ibm-entryUuid distinguishedName cn sn member objectClass");
				u.setAttribute("ObjectClassForUser", "inetOrgPerson");
				u.setAttribute("ObjectClassForGroup", "groupOfNames");
				u.setAttribute("ObjectClassForOU", "organizationalUnit");
				RealmRepository.getInstance().addUserStore(J2seServerContext.getInstance().getServerSession(), new IEditableUserStore[] { u });
				hist.setCreationTime(EnumConstant.ObjectClass.UserStore, id, new Date());
			}
		}
		hist.save();
		return u;
	}

	/**
	 * Create a security system. Creates or updates the initial admin role and the other default admin roles.
	 * 
	 * @param serverContext
	 * @throws QueryException
	 * @throws UpdateException
	 * @throws AuthorizationException
	 * @throws AuthenticationException
	 */
	static void createSecuritySystem(BaseServerContext serverContext) 
		throws QueryException, UpdateException, AuthorizationException, AuthenticationException {
		
		// Every admin operation goes to InitialAdminRole except those in AaaS_OPIdTO, so an
		// operation added to OpIdTO later is granted automatically on the next start.
		AdminOperationTO.OpIdTO[] allOpIds = AdminOperationTO.OpIdTO.values();
		
		/*
		 * InitialAdminRole
		 */
		Role iniAdmRole = (Role) QueryUtil.getObject
			(DefaultAdminRole.InitialAdminRole.toString(), ObjectClass.Role, false);
		
		// A missing role is created. An existing one is taken through edit() so that changes are
		// made on an editable copy.
		if (iniAdmRole == null) {
			iniAdmRole = (Role) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.Role, null);
			iniAdmRole.setId(DefaultAdminRole.InitialAdminRole.toString());
			iniAdmRole.setName("Initial Admin Role");
			iniAdmRole.setDescription(iniAdmRole.getName());
		}
		else {
			iniAdmRole = (Role) serverContext.getUpdateService().edit(serverContext.getServerSession(), iniAdmRole, null);
		}
		// The rights list is rebuilt from scratch and replaces the role's rights on every start.
		// Rights that were added to this role by hand are therefore overwritten.
		ArrayList<Right> rts = new ArrayList();
		for (AdminOperationTO.OpIdTO op : allOpIds) {
			if (!(AdminOperationTO.AaaS_OPIdTO.contains(op))) {
				Right rt = new Right();
				rt.setAdminOperation(op);
				rts.add(rt);
			}
		}
		iniAdmRole.setRights(rts);
		serverContext.getUpdateService().save(serverContext.getServerSession(), iniAdmRole, null);
		logger.info("Created/updated InitialAdminRole");
		
		/*
		 * Other roles
		 */
		String[] otherRoleNames = {
			DefaultAdminRole.UserAdminRole.toString(),
			DefaultAdminRole.PolicyAdminRole.toString(),
			DefaultAdminRole.TokenAdminRole.toString(),
			DefaultAdminRole.WorkflowAdminRole.toString(),
			DefaultAdminRole.AuditorRole.toString()
		};
		
		// Indexed in parallel with otherRoleNames: row i lists the rights of role i, so both
		// arrays must keep the same order and length. Each entry becomes its own Right, including
		// an operation that appears twice in a row.
		OpIdTO[][] otherOpIds = {
				// UserAdminRole
				{
					OpIdTO.View_User,
					OpIdTO.Create_User,
					OpIdTO.Delete_User,
					OpIdTO.Edit_User,
					OpIdTO.AssignMembership_User,
					OpIdTO.EditLoginAccountStatus_User,
					OpIdTO.ResetPassword_User,
					OpIdTO.AssignToken_User,
					OpIdTO.Create_ESSOResource,
					OpIdTO.Edit_ESSOResource,
					OpIdTO.Delete_ESSOResource,
					OpIdTO.View_ESSOResource,
					OpIdTO.View_Token,
					OpIdTO.Assign_Right,
					OpIdTO.Assign_ESSOEntitlement,
					OpIdTO.View_Group,
					OpIdTO.Create_Group,
					OpIdTO.Edit_Group,
					OpIdTO.Delete_Group,
					OpIdTO.View_Segment,
					OpIdTO.Create_Segment,
					OpIdTO.Edit_Segment,
					OpIdTO.Delete_Segment,
					OpIdTO.EnrollTemplate_User,
					OpIdTO.VerifyTemplate_User,
					OpIdTO.RemoveTemplate_User,
					OpIdTO.View_UserApplication,
					OpIdTO.Create_UserApplication,
					OpIdTO.Edit_UserApplication,
					OpIdTO.Delete_UserApplication,
					OpIdTO.View_Policy
				},
				// PolicyAdminRole
				{
					OpIdTO.View_Infrastructure,
					OpIdTO.View_KeyInfo,
					OpIdTO.View_NASClient,
					OpIdTO.View_Policy,
					OpIdTO.Create_KeyInfo,
					OpIdTO.View_Infrastructure,
					OpIdTO.Create_Infrastructure,
					OpIdTO.Edit_Infrastructure,
					OpIdTO.Delete_Infrastructure,
					OpIdTO.View_NASClient,
					OpIdTO.Create_NASClient,
					OpIdTO.Edit_NASClient,
					OpIdTO.Delete_NASClient,
					OpIdTO.View_Policy,
					OpIdTO.Create_Policy,
					OpIdTO.Edit_Policy,
					OpIdTO.Delete_Policy
				},
				// TokenAdminRole
				{
					OpIdTO.View_Token,
					OpIdTO.View_TokenBatch,
					OpIdTO.View_User,
					OpIdTO.AssignToken_User,
					OpIdTO.View_Policy,
					OpIdTO.Create_TokenBatch,
					OpIdTO.Edit_TokenBatch,
					OpIdTO.Edit_User,
					OpIdTO.Import_Token,
					OpIdTO.Initialize_Token,
					OpIdTO.Delete_Token,
					OpIdTO.Delete_TokenBatch,
					OpIdTO.Freeze_Token,
					OpIdTO.Resync_Token,
					OpIdTO.ResetPassword_Token,
					OpIdTO.Edit_Token,
					OpIdTO.View_TokenGroup,
					OpIdTO.Create_TokenGroup,
					OpIdTO.Edit_TokenGroup,
					OpIdTO.Delete_TokenGroup,
					OpIdTO.AssignMembership_Token
				},
				// WorkflowAdminRole
				{
					OpIdTO.View_WorkflowRequest,
					OpIdTO.Process_WorkflowRequest					
				},
				// AuditorRole
				{
					OpIdTO.View_Report
				}
		};
		
		// Each default role is created or edited, then receives exactly the rights of its row,
		// which replace whatever rights it had.
		for (int i = 0; i < otherRoleNames.length; i++) {
			Role oRole = (Role) QueryUtil.getObject
				(otherRoleNames[i], ObjectClass.Role, false);
			
			if (oRole == null) {
				oRole = (Role) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.Role, null);
				oRole.setId(otherRoleNames[i]);
				oRole.setName(oRole.getId());
				oRole.setDescription(oRole.getName());
			}
			else {
				oRole = (Role) serverContext.getUpdateService().edit(serverContext.getServerSession(), oRole, null);
			}
			
			rts = new ArrayList();
			for (OpIdTO op : otherOpIds[i]) {
				Right rt = new Right();
				rt.setAdminOperation(op);
				rts.add(rt);
			}
			oRole.setRights(rts);
			serverContext.getUpdateService().save(serverContext.getServerSession(), oRole, null);
			logger.info("Created/updated role " + oRole.getId());
		}
		
	}
	
	/**
	 * Create the initial admin group and the default users in the system repository
	 * @param serverContext
	 * @throws QueryException
	 * @throws UpdateException
	 * @throws AuthorizationException
	 * @throws AuthenticationException
	 */
	static void createDefaultUsers(BaseServerContext serverContext) 
		throws QueryException, UpdateException, AuthorizationException, AuthenticationException {
		
		// Ensures the initial admin group and the built-in users. Each part is guarded by History,
		// so removed objects are not brought back.
		History hist = History.getInstance();

		/*
		 * Create InitialAdminGroup 
		 */
		Role iniAdmRole = (Role) QueryUtil.getObject
			(DefaultAdminRole.InitialAdminRole.toString(), ObjectClass.Role, false);

		// The group is looked up even when History says it was created, because the user step
		// below still passes it to createUser.
		Group grp = (Group) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "InitialAdminGroup", ObjectClass.Group, null);
		
		// The group block runs only until its creation time is recorded. From then on, neither the
		// group nor its privilege is checked again.
		if (hist.getCreationTime(ObjectClass.Group, "InitialAdminGroup") == null) {
			if (grp == null) {
				grp = (Group) GroupFactory.getInstance().createGroup(serverContext.getServerSession(), "InitialAdminGroup", "Default Admin Group");
				grp.setId("InitialAdminGroup");
				grp.setName("Default Admin Group");
				grp.setDescription("Default Admin Group");
				grp.addPrivilege(new Privilege(grp, iniAdmRole));
				
				serverContext.getUpdateService().save(serverContext.getServerSession(), grp, null);
			}
			
			// Reloaded in full so that getOwnAdminPrivileges below sees the privileges that are
			// actually stored.
			grp = (Group) QueryUtil.getCompleteObject(grp);
			
			// Add the initial admin privilege only if the group does not have it yet
			boolean hasIniAdmPrivilege = false;
			// A group that existed before History recorded it may lack the privilege. The
			// privilege is added through an edit only when no existing privilege names
			// InitialAdminRole, so a second copy is never added.
			for (IPrivilege priv: grp.getOwnAdminPrivileges()) {
				if (priv.getRole().getId().equals(iniAdmRole.getId())) {
					hasIniAdmPrivilege = true;
					break;
				}
			}
			if (!hasIniAdmPrivilege) {
				grp = (Group) serverContext.getUpdateService().edit(serverContext.getServerSession(), grp, null);
				grp.addPrivilege(new Privilege(grp, iniAdmRole));
				serverContext.getUpdateService().save(serverContext.getServerSession(), grp, null);
			}
	
			hist.setCreationTime(ObjectClass.Group, "InitialAdminGroup", new Date());
		}
				
		/*
		 * Creation of Initial Administrator Users
		 * 
		 */
		IUser amadmin = (IUser) serverContext.getQueryService()
			.findObjectByIdClass(serverContext.getServerSession(), "amadmin", ObjectClass.User, null);
		
		// amadmin, amadmin1 and backupadmin share the History key amadmin. Once that key is
		// recorded, none of the three is recreated. They are created only when amadmin is absent,
		// nothing is recorded yet, and the group is available.
		if (amadmin == null) {
			if (hist.getCreationTime(ObjectClass.User, "amadmin") != null) {
				logger.info("Skipped creation of user amadmin - already created before on " + 
						hist.getCreationTime(ObjectClass.User, "amadmin"));
			}
			else if (grp != null) {
				
				// All three are created through createUser in SystemRealm with the same initial
				// password, and createUser leaves any id that already exists untouched.
				createUser(serverContext, "amadmin", "amadmin", "Initial Administrator", null, "password", null, new Group[]{grp});
			    createUser(serverContext, "amadmin1", "amadmin1", "Initial Administrator", null, "password", null, new Group[]{grp});				
			    createUser(serverContext, "backupadmin", "Backup Admin", "Backup Administrator", null, "password", null, new Group[]{grp});
			    hist.setCreationTime(ObjectClass.User, "amadmin", new Date());
			}
		}
		
			
		IUser usoagent = (IUser) serverContext.getQueryService()
		.findObjectByIdClass(serverContext.getServerSession(), "usoagent", ObjectClass.User, null);
		
		// usoagent is created with a DN and the admin group, then turned into a non-interactive
		// account that is enabled for the certificate realm.
		if (usoagent == null) {
			if (hist.getCreationTime(ObjectClass.User, "usoagent") != null) {
				logger.info("Skipped creation of user usoagent - already created before on " + 
						hist.getCreationTime(ObjectClass.User, "usoagent"));
			}
			else {
				IEditableUser user = createUser(serverContext, "usoagent", "USO Agent", 
						"ESSO Agent Account", "CN=usoagent, OU=Security, O=ExampleOrg, L=Singapore, ST=Singapore, C=SG", 
						"<USO_AGENT_PASSWORD>", null, new Group[]{grp});

				// Re-read by UUID and put through edit(), because createUser has already stored
				// the user and set its password; the changes below go onto a fresh editable copy.
				user = (IEditableUser) serverContext.getQueryService().getObjectByUUID
					(serverContext.getServerSession(), user.getUUID(), null);
		
				user = (IEditableUser) serverContext.getUpdateService()
					.edit(serverContext.getServerSession(), user, null);
		
				user.setInteractive(false);
				// Realm 40153 is the certificate realm from createAuthnRealms. The account for it
				// is created if missing, activated and marked as assigned.
				AuthnAccount acc = user.getAuthnAccount("40153", true);
				acc.setStatus(ObjectStatus.Activated);
				acc.setRealmAssigned(true);
				
				user.setAuthnAccount(acc.getRealmId(), acc);
			
				// Saved through the system store repository rather than the update service, in the
				// same way createUser stores new users.
				new UserRepository(IUserStore.SYSTEM_STORE).saveEditablePrincipal(serverContext.getServerSession(), user);
				
				hist.setCreationTime(ObjectClass.User, "usoagent", new Date());
			}
			
		}
				
		// One save covers all the group and user creation times recorded above.
		hist.save();
			
	}
	
	/**
	 * Creates a system-store user with an activated SystemRealm account, the given groups and role
	 * privileges, then sets its password through the password service. When the id is already
	 * taken, it returns null rather than the existing user.
	 */
	public static IEditableUser createUser(BaseServerContext serverContext, 
			String userId, String name, 
			String desc, String dn, String password, IRole[] roles, Group[] grps) 
		throws QueryException, UpdateException, AuthenticationException {
		
		User existingUser = (User) serverContext.getQueryService()
		.findObjectByIdClass(serverContext.getServerSession(), userId, ObjectClass.User, null);
	
		User user = null;
		if(existingUser ==null) {
		    logger.debug("Create user " + userId);
		    
			user = (User) UserFactory.getInstance().createUser(serverContext.getServerSession(), userId, name);
			user.setDescription(desc);
			if (dn != null) user.setDN(dn);
			
			// A null grps array is treated as empty by the loop condition, and the roles loop
			// below does the same for a null roles array.
			for (int i=0; grps!=null && i<grps.length; i++) user.addGroup(grps[i]);
			
			AuthnAccount acc = user.getAuthnAccount("SystemRealm", true);
			acc.setRealmId("SystemRealm");
			acc.setStatus(ObjectStatus.Activated);
			acc.setRealmAssigned(true);
			
			user.setAuthnAccount(acc.getRealmId(), acc);
			
			for (int i=0; roles!=null && i<roles.length; i++) {
				user.addPrivilege(new Privilege(user, roles[i]));
			}
		    
			ArrayList<IPrincipal> prns = new ArrayList();
			prns.add(user);

		    // The user is stored first; only then is its password set through the
		    // SystemPasswordBasic module.
		    new UserRepository(IUserStore.SYSTEM_STORE).addPrincipals(serverContext.getServerSession(), prns);
			
		    // The module is found by id. initServerData creates it in createSystemLoginModule
		    // before any user is created.
		    ILoginModule module = RealmRepository.getInstance().findCompleteLoginModuleById(serverContext.getServerSession(), "SystemPasswordBasic");
			J2seServerContext.getInstance().getPasswordService().resetPassword
				(serverContext.getServerSession(), module, user, new Password(password), null);
		}
		return user;
	}
	
	/**
	 * Ensures the system key provider, the AEK1, PEK1, TEK1, SHA2, KWK1 and GEK1 keys and the
	 * encryption key rules configuration exist; existing ones are left as they are, so the method
	 * can run on every startup.
	 */
	static KeyProvider createSystemKeyProvider(BaseServerContext serverContext) throws QueryException, UpdateException {
		
		// Reuses the provider if it is found. A new provider is saved with SEK rollover disabled
		// before any key is made with it.
		KeyProvider kp = (KeyProvider) QueryUtil.getCompleteKeyProvider("SystemKeyProvider");
		
		if (kp == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", SystemKeyProvider.class.getSimpleName());
			kp = (KeyProvider) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.KeyProvider, params);
			kp.setId("SystemKeyProvider");
			kp.setName("SystemKeyProvider");
			kp.setDescription("System Default Key Provider");
			SystemKeyProvider.setSEKRolloverEnabled(kp, false);
			serverContext.getUpdateService().save(serverContext.getServerSession(), kp, null);
		}
		
		/*
		 * Attribute Encryption Key
		 */
		KeyInfo AEK1;

		// A key counts as missing when findKeyById throws ObjectNotFound. The catch block then
		// creates the key with the JCE symmetric template, CFB mode and PKCS5 padding, and adds it
		// to the repository.
		try {
			AEK1 = KeyRepository.getInstance().findKeyById("AEK1");
			logger.info("Key AEK1 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			AEK1 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.AttributeEncryption, "AEK1", "AEK1", "Attribute Encryption Key 1",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(AEK1);
		}
		
		// An active key is chosen only when none is set for the purpose, so an active key chosen
		// later survives restarts. PIN encryption below follows the same rule.
		String aeId = serverContext.getCryptoService().getActiveKeyIdFor(Purpose.AttributeEncryption);
		if (aeId == null) serverContext.getCryptoService().setActiveKey(Purpose.AttributeEncryption, AEK1);
		
		/*
		 * PIN Encryption Key
		 */
		KeyInfo PEK1;

		try {
			PEK1 = KeyRepository.getInstance().findKeyById("PEK1");
			logger.info("Key PEK1 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			PEK1 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.PINEncryption, "PEK1", "PEK1", "PIN Encryption Key 1",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(PEK1);
		}
		
		String peId = serverContext.getCryptoService().getActiveKeyIdFor(Purpose.PINEncryption);
		if (peId == null) serverContext.getCryptoService().setActiveKey(Purpose.PINEncryption, PEK1);
			
		/*
		 * Token Encryption Key
		 */
		KeyInfo TEK1;

		// TEK1 and SHA2 are created if missing, but no active key is set for their purposes here.
		try {
			TEK1 = KeyRepository.getInstance().findKeyById("TEK1");
			logger.info("Key TEK1 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			TEK1 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.TokenEncryption, "TEK1", "TEK1", "Token Encryption Key 1",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(TEK1);
		}
		
		/*
		 * SHA2 Integrity Key
		 */
		KeyInfo SHA2;

		try {
			SHA2 = KeyRepository.getInstance().findKeyById("SHA2");
			logger.info("Key SHA2 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			SHA2 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.DataIntegrity, "SHA2", "SHA2", "HMAC SHA2 Key",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(SHA2);
		}
		
		/*
		 * Key Wrapping Key (a data protection module's AsymmetricWrappingKey wraps its key pairs
		 * with it) and General Encryption Key (encryptValue/decryptValue)
		 */
		try {
			// KWK1 and GEK1 follow the same find-or-create rule, but use CBC mode instead of CFB.
			KeyRepository.getInstance().findKeyById("KWK1");
		}
		catch (ObjectNotFound e) {
			KeyRepository.getInstance().addKey(new KeyFactory().newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.KeyWrapping, "KWK1", "KWK1", "Key Wrapping Key 1", Mode.CBC, Padding.PKCS5Padding));
		}
		try {
			KeyRepository.getInstance().findKeyById("GEK1");
		}
		catch (ObjectNotFound e) {
			KeyRepository.getInstance().addKey(new KeyFactory().newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.General, "GEK1", "GEK1", "General Encryption Key 1", Mode.CBC, Padding.PKCS5Padding));
		}
		
		/*
		 * EncryptionKeyRules Configuration
		 */
		IConfiguration conf = (IConfiguration) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "EncryptionKeyRulesConfiguration", ObjectClass.Configuration, null);

		// The rules configuration is created with only its id, name and description, and only when
		// no configuration with that id exists.
		if (conf == null) {
			Map<String,String> params = new HashMap();
			params.put("_HandlerClass", EncryptionKeyRulesConfiguration.class.getSimpleName());
			
			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(
					serverContext.getServerSession(), ObjectClass.Configuration, params);
			
			eConf.setId("EncryptionKeyRulesConfiguration");
			eConf.setName("EncryptionKeyRulesConfiguration");
			eConf.setDescription("Encryption Key Rules");
			serverContext.getUpdateService().save(serverContext.getServerSession(), eConf, null);
		}
		
		return kp;
	}
	
	static void createAm4keys(BaseServerContext serverContext, String am4mskEncoded, String am4aekEncoded) throws UpdateException, QueryException {
	}

	/**
	 * Ensures the system password login, the client certificate login, the system lookup and the
	 * certificate DN lookup, then the token login modules and the directory realm objects. None of
	 * the four modules created here has a History guard.
	 */
	static void createSystemLoginModule(BaseServerContext serverContext) throws QueryException, UpdateException {

		LoginModule loginModule = (LoginModule) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "SystemPasswordBasic", EnumConstant.ObjectClass.LoginModule, null);
		if (loginModule == null) {
			// A new system password login also gets a newly created DefaultPasswordQualityPolicy,
			// plus the DefaultBasicLoginPolicy made earlier by createBasicLoginPolicy.
			IEditableLoginModule editableLM = LoginModuleFactory.getInstance()
					.createLoginModule("SystemPasswordBasic", "SystemPasswordBasic",
							"System Password Basic", IUserStore.SYSTEM_STORE, SystemPasswordBasic.class,
							LoginMethod.PASSWORD_FORM_BASED);

			// Set Password Quality
			IEditablePolicy policy = PolicyFactory.getInstance().createPolicy(
					serverContext.getServerSession(), "DefaultPasswordQualityPolicy",
					"DefaultPasswordQualityPolicy", EnumConstant.ObjectClass.PasswordQualityPolicy, null);
			PolicyRepository.getInstance().addPolicy(serverContext.getServerSession(), policy);
			editableLM.setAttribute(SystemPasswordBasic._ATTR_PasswordQualityPolicy, policy,
					AttributeTO.DataType.BASEOBJECT);

			// Set Login Policy
			String id = "DefaultBasicLoginPolicy";
			// The login policy is looked up with the J2seServerContext session and attached as
			// found.
			ILoginPolicy loginPolicy = (ILoginPolicy) PolicyRepository.getInstance().findCompletePolicyById(
					J2seServerContext.getInstance().getServerSession(), id, EnumConstant.ObjectClass.LoginPolicy);

			editableLM.setLoginPolicy(loginPolicy);

			RealmRepository.getInstance().addLoginModule(serverContext.getServerSession(), editableLM);
		}

		loginModule = (LoginModule) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "ClientCertificateOverSSL", EnumConstant.ObjectClass.LoginModule,
				null);
		if (loginModule == null) {
			IEditableLoginModule editableLM = LoginModuleFactory.getInstance()
					.createLoginModule("ClientCertificateOverSSL",
							"ClientCertificateOverSSL", "Client Certificate Over SSL",
							IUserStore.SYSTEM_STORE, SSLClientCertificateLogin.class, LoginMethod.CERTIFICATE);
			RealmRepository.getInstance().addLoginModule(serverContext.getServerSession(), editableLM);
		}

		LookupModule lookupModule = (LookupModule) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "SystemLookup", EnumConstant.ObjectClass.LookupModule, null);
		if (lookupModule == null) {
			IEditableLookupModule editableLookupModule = LookupModuleFactory.getInstance().createLookupModule(
					"SystemLookup", "SystemLookup", "System Lookup",
					IUserStore.SYSTEM_STORE, SystemLookup.class, LookupMethod.USER_ID);
			RealmRepository.getInstance().addLookupModule(serverContext.getServerSession(), editableLookupModule);
		}

		lookupModule = (LookupModule) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "CertificateDnLookup", EnumConstant.ObjectClass.LookupModule, null);
		if (lookupModule == null) {
			IEditableLookupModule editableLookupModule = LookupModuleFactory.getInstance().createLookupModule(
					"CertificateDnLookup", "CertificateDnLookup", "Certificate DN Lookup",
					IUserStore.SYSTEM_STORE, CertificateDNLookup.class, LookupMethod.CERTIFICATE);
			RealmRepository.getInstance().addLookupModule(serverContext.getServerSession(), editableLookupModule);
		}

		// Create default TokenLogin
		LicenceModule.Licence licence = LicenceModule.getLicence(serverContext, serverContext.getCompleteServer());

		// The vendor list only decides whether a failure in the next call is logged.
		List<String> vendors = Arrays.asList(licence.getUASModule().getTokenVendors());

		// Any failure, even an Error, is caught so that the remaining steps continue. It is logged
		// as a warning only when the licence's token vendors include that vendor, and otherwise it
		// passes silently.
		try {
			createDefaultVascoTokenLogin(serverContext);
		} catch (Throwable t) {
			if (vendors.contains("VASCO")) {
				logger.warn("Failed to create Vasco Token Login", t);
			}
		}

		// Runs after the token login modules exist, because the composite login created there
		// reads the default token login by id.
		InitData.createDemoNtlmRealm(serverContext);

	}

	/**
	 * Ensures four token login modules by handler name, then two token policies that hold kernel
	 * parameters. The login modules are recreated whenever they are missing, while the two
	 * policies are History-guarded.
	 */
	static void createDefaultVascoTokenLogin(BaseServerContext cx) throws QueryException, UpdateException {

		// ----------------------------------------------------------------
		// Create DefaultVascoTokenLogin
		// ----------------------------------------------------------------

		String id = "DefaultVascoTokenLogin";

		LoginModule lm = RealmRepository.getInstance().getCompleteLoginModule(id);

		if (lm == null) {
			// A raw map carrying the handler name as a string. The module gets only an id, a name
			// and a description here.
			HashMap params = new HashMap<>();
			params.put("_HandlerClass", "VascoTokenLogin");

			lm = (LoginModule) cx.getUpdateService().create(cx.getServerSession(), EnumConstant.ObjectClass.LoginModule,
					params);

			lm.setId(id);
			lm.setName(id);
			lm.setDescription("Default Login Module for VASCO Token");

			cx.getUpdateService().save(cx.getServerSession(), lm, null);
		}

		// ----------------------------------------------------------------
		// Create DefaultRSATokenLogin
		// ----------------------------------------------------------------

		id = "DefaultRSATokenLogin";

		lm = RealmRepository.getInstance().getCompleteLoginModule(id);

		if (lm == null) {
			HashMap params = new HashMap<>();
			params.put("_HandlerClass", "RSATokenLogin");

			lm = (LoginModule) cx.getUpdateService().create(cx.getServerSession(), EnumConstant.ObjectClass.LoginModule,
					params);

			lm.setId(id);
			lm.setName(id);
			lm.setDescription("Default Login Module for RSA Token");

			cx.getUpdateService().save(cx.getServerSession(), lm, null);
		}

		// ----------------------------------------------------------------
		// Create DefaultOathTokenLogin
		// ----------------------------------------------------------------
		id = "DefaultOATHTokenLogin";

		lm = RealmRepository.getInstance().getCompleteLoginModule(id);

		if (lm == null) {
			HashMap params = new HashMap<>();
			params.put("_HandlerClass", "OATHTokenLogin");

			lm = (LoginModule) cx.getUpdateService().create(cx.getServerSession(), EnumConstant.ObjectClass.LoginModule,
					params);

			lm.setId(id);
			lm.setName(id);
			lm.setDescription("Default Login Module for OATH Token");

			cx.getUpdateService().save(cx.getServerSession(), lm, null);
		}

		// ------------------------------------------------------------------
		// Create DefaultBRTokenLogin
		// ------------------------------------------------------------------
		id = "DefaultBRTokenLogin";

		lm = RealmRepository.getInstance().getCompleteLoginModule(id);

		if (lm == null) {
			Map<String, String> params = new HashMap<>();
			params.put("_HandlerClass", BRTokenLogin.class.getSimpleName());

			lm = (LoginModule) cx.getUpdateService().create(cx.getServerSession(), EnumConstant.ObjectClass.LoginModule,
					params);

			lm.setId(id);
			lm.setName(id);
			lm.setDescription("Default Login Module for BRToken");

			cx.getUpdateService().save(cx.getServerSession(), lm, null);
		}

		// ======================================================================
		// Create DefaultKernelParameters (Software)
		// ======================================================================

		History history = History.getInstance();

		// findPolicyById, not its complete variant, is enough here because only existence is
		// tested.
		TokenPolicy kp = (TokenPolicy) PolicyRepository.getInstance().findPolicyById(cx.getServerSession(),
				"DefaultVascoKernelParameters", EnumConstant.ObjectClass.TokenPolicy);

		// Created only if it was never recorded and is not present. The kernel parameter defaults
		// come from new_KernelParms and are written into the policy before it is saved.
		if (history.getCreationTime(EnumConstant.ObjectClass.TokenPolicy, "DefaultVascoKernelParameters") == null
				&& kp == null) {
			HashMap p = new HashMap<>();
			p.put("_HandlerClass", "VascoKernelParameters");

			TokenPolicy pol = (TokenPolicy) cx.getUpdateService().create(cx.getServerSession(),
					EnumConstant.ObjectClass.TokenPolicy, p);

			pol.setId("DefaultVascoKernelParameters");
			pol.setName("DefaultVascoKernelParameters");

			VascoKernelParameters.setIntoTokenPolicy(VascoKernelParameters.new_KernelParms(), pol);

			cx.getUpdateService().save(cx.getServerSession(), pol, null);

			history.setCreationTime(EnumConstant.ObjectClass.TokenPolicy, "DefaultVascoKernelParameters", new Date());
		}

		// ----------------------------------------------------------------
		// Create VascoKernelParameterEracomHSM
		// ----------------------------------------------------------------

		// To Create Eracom HSM Kernel Parameters, or rename the old misspelt Dracom one

		TokenPolicy oldTp = (TokenPolicy) PolicyRepository.getInstance().findPolicyById(cx.getServerSession(),
				"VascoKernelParameterDracomHSM", EnumConstant.ObjectClass.TokenPolicy);
		// Both the old misspelt id and the new id are looked up, so the block below can either
		// create the policy or rename the old one.
		TokenPolicy tp = (TokenPolicy) PolicyRepository.getInstance().findPolicyById(cx.getServerSession(),
				"VascoKernelParameterEracomHSM", EnumConstant.ObjectClass.TokenPolicy);

		// Runs only once. The creation time is recorded for the new id whichever branch applies,
		// including when the new policy already exists and nothing is done.
		if (history.getCreationTime(EnumConstant.ObjectClass.TokenPolicy, "VascoKernelParameterEracomHSM") == null) {

			// Neither id exists, so a fresh policy is created with the HSM kernel parameter
			// defaults.
			if (tp == null && oldTp == null) {
				HashMap p = new HashMap<>();
				p.put("_HandlerClass", "TokenPolicyHandler_EracomHsm");

				TokenPolicy pol = (TokenPolicy) cx.getUpdateService().create(cx.getServerSession(),
						EnumConstant.ObjectClass.TokenPolicy, p);

				pol.setId("VascoKernelParameterEracomHSM");
				pol.setName("VascoKernelParameterEracomHSM");

				TokenPolicyHandler_EracomHsm.setIntoTokenPolicy(TokenPolicyHandler_EracomHsm.new_KernelParms(), pol);

				cx.getUpdateService().save(cx.getServerSession(), pol, null);
			} else if (oldTp != null && tp == null) {
				PersistenceManager pm = (PersistenceManager) cx.getQueryService();

				// A separate Hibernate session wrapper is used. It is committed after the update
				// and closed in finally, whether or not the update succeeded.
				HibernatePersistenceProvider.SessionWrapper wrapper = pm.getSessionWrapper(false, null);

				try {
					StringBuilder sb = new StringBuilder();
					sb.append(
							"update TokenPolicy set id='VascoKernelParameterEracomHSM', idUpper='VASCOKERNELPARAMETERERACOMHSM', name='VascoKernelParameterEracomHSM', nameUpper='VASCOKERNELPARAMETERERACOMHSM' ");
					sb.append("where id='VascoKernelParameterDracomHSM' ");

					Session hSession = wrapper.getSession();
					Query query = hSession.createQuery(sb.toString());
					query.executeUpdate();

					wrapper.commit();
					logger.info("VascoKernelParameterDracomHSM corrected to VascoKernelParameterEracomHSM");

				} catch (Exception e) {
					// The failure is wrapped in a runtime exception and leaves the method before
					// the creation time is recorded, so the rename is tried again on the next
					// start.
					throw new SystemException.JavaRuntimeException(
							"Exception while updating id and name of VascoKernelParameterDracomHSM token policy to 'VascoKernelParameterEracomHSM' "
									+ e.getMessage(), e);
				} finally {
					wrapper.close();
				}
			}

			history.setCreationTime(EnumConstant.ObjectClass.TokenPolicy, "VascoKernelParameterEracomHSM", new Date());
		}

		// Persists any creation times recorded above.
		history.save();

	}

	/**
	 * Ensures the demo directory user store and the modules built on it: a directory lookup, a
	 * dummy trusted lookup, an NTLM pass-through login, a directory password login, a composite
	 * token-and-password login, an SMS OTP login and a RADIUS login. Every one of them is
	 * History-guarded.
	 */
	static void createDemoNtlmRealm(BaseServerContext cx) throws QueryException, UpdateException {

		History hist = History.getInstance();

		String idUserStore = "ActiveDirectory";

		UserStore u = RealmRepository.getInstance().getCompleteUserStore(idUserStore);

		if (u == null) {

			// If the store was removed after it was first created, u stays null, and the modules
			// below are built with that null as their store.
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UserStore, idUserStore);
			if (tc != null) {
				logger.info("Skip creation of user store " + idUserStore + " - created before on " + tc);
			} else {
				// Created through the update service with an explicit _HandlerClass, unlike the
				// two LDAP stores, which go through UserStoreFactory.
				Map<String, String> params = new HashMap<String, String>();
				params.put("_HandlerClass", ClassUtil.getClassShortName(ADLdapUserStore.class));

				u = (UserStore) cx.getUpdateService().create(cx.getServerSession(),
						EnumConstant.ObjectClass.UserStore, params);

				u.setId("ActiveDirectory");
				u.setName("Active Directory");
				u.setDescription("Active Directory User Store");
				u.setAttribute("_Urls", new String[] { "ldap://localhost:389" });
				u.setAttribute("SearchContext",
						"CN=Users,DC=corp,DC=example");
				u.setAttribute("_LoginId", "corp\\demouser");
				u.setAttribute("_Password", "password");
				u.setAttribute("AttributeForId", "sAMAccountName");
				u.setAttribute("AttributeForOU_Id", "ou");
				u.setAttribute("AttributeForName", "name");
				u.setAttribute("AttributeForUUID", "objectGUID");
				u.setAttribute("BinaryAttributes", "objectGUID objectSid");
				u.setAttribute("AttributeForMember", "member");
				u.setAttribute("AttributeForMemberOf", "memberOf");
				u.setAttribute("AttributeForDN", "distinguishedName");
				u.setAttribute("AttributeForEmail", "mail");
				u.setAttribute("AttributeForMobile", "mobile");
				u.setAttribute("SearchFilterForGroup", "(objectClass=Group)");
				// This standard LDAP filter matches user entries and excludes those whose
				// objectClass is Computer.
				u.setAttribute("SearchFilterForUser",
						"(&(objectClass=user)(!(objectClass=Computer)))");
				u.setAttribute("SearchFilterForOU", "(objectClass=organizationalUnit)");
				u.setAttribute("ObjectClassForUser", "User");
				u.setAttribute("ObjectClassForGroup", "Group");
				u.setAttribute("ObjectClassForOU", "organizationalUnit");

				cx.getUpdateService().save(cx.getServerSession(), u, null);

				// Records the store's own created time rather than new Date(), keyed by its object
				// class and id.
				hist.setCreationTime(u.getObjectClass(), u.getId(), u.getCreatedTime());
			}

		}

		String idLookup = "DefaultActiveDirectoryLookup";

		LookupModule lookupModule = RealmRepository.getInstance().getCompleteLookupModule(idLookup);

		if (lookupModule == null) {

			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.LookupModule, idLookup);
			if (tc != null) {
				logger.info("Skip creation of lookup module " + idLookup + " - created before on " + tc);
			} else {
				IEditableLookupModule editableLookupModule = LookupModuleFactory.getInstance()
						.createLookupModule(idLookup, idLookup, "Default AD Lookup via LDAP", u, LdapLookup.class,
								LookupMethod.USER_ID);

				// Registered with the J2seServerContext session rather than the cx session passed
				// in.
				RealmRepository.getInstance().addLookupModule(J2seServerContext.getInstance().getServerSession(),
						editableLookupModule);
				
				hist.setCreationTime(EnumConstant.ObjectClass.LookupModule, idLookup, new Date());
			}

		}

		idLookup = "DummyLookup";

		lookupModule = RealmRepository.getInstance().getCompleteLookupModule(idLookup);

		if (lookupModule == null) {

			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.LookupModule, idLookup);
			if (tc != null) {
				logger.info("Skip creation of lookup module " + idLookup + " - created before on " + tc);
			} else {
				IEditableLookupModule editableLookupModule = LookupModuleFactory.getInstance()
						.createLookupModule(idLookup, idLookup, "Dummy Lookup", u, DummyLookup.class,
								LookupMethod.TRUSTED);

				RealmRepository.getInstance().addLookupModule(J2seServerContext.getInstance().getServerSession(),
						editableLookupModule);
				
				hist.setCreationTime(EnumConstant.ObjectClass.LookupModule, idLookup, new Date());
			}
		} else if(lookupModule.getDescription().equals("Dummy Lookup (NTLM, RADIUS)")) {
			LookupModule editableLookupModule = (LookupModule) J2seServerContext.getInstance().getUpdateService().edit(J2seServerContext.getInstance().getServerSession(), lookupModule, null);
			editableLookupModule.setDescription("Dummy Lookup");
			J2seServerContext.getInstance().getUpdateService().save(J2seServerContext.getInstance().getServerSession(), editableLookupModule, null);
		}

		String idLogin = "DefaultNTLMLogin";

		LoginModule loginModule = RealmRepository.getInstance().getCompleteLoginModule(idLogin);

		if (loginModule == null) {

			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.LoginModule, idLogin);
			if (tc != null) {
				logger.info("Skip creation of login module " + idLogin + " - created before on " + tc);
			} else {
				// NTLM logins use the external-trust handler with the PASSTHRU_NTLM method and the
				// directory store.
				IEditableLoginModule editableLM = LoginModuleFactory.getInstance().createLoginModule(idLogin, idLogin,
						"Default NTLM Login", u, TrustExternalLoginHandler.class, LoginMethod.PASSTHRU_NTLM);

				RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(),
						editableLM);
				
				hist.setCreationTime(EnumConstant.ObjectClass.LoginModule, idLogin, new Date());
			}

		}

		String idLogin3 = "DefaultActiveDirectoryLogin";

		LoginModule loginModule3 = RealmRepository.getInstance().getCompleteLoginModule(idLogin3);

		if (loginModule3 == null) {

			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.LoginModule, idLogin3);
			if (tc != null) {
				logger.info("Skip creation of login module " + idLogin3 + " - created before on " + tc);
			} else {
				IEditableLoginModule editableLM3 = LoginModuleFactory.getInstance().createLoginModule(idLogin3,
						idLogin3, "Default Active Directory Login via LDAP", u, LdapLogin.class,
						LoginMethod.PASSWORD_FORM_BASED);

				RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(),
						editableLM3);
				
				hist.setCreationTime(EnumConstant.ObjectClass.LoginModule, idLogin3, new Date());
			}

		}
		
		// Reloaded for the same reason as in the LDAP store creator: the composite login below
		// must refer to the stored module, even if that module was created just above.
		loginModule3 = RealmRepository.getInstance().getCompleteLoginModule(idLogin3);

		idLogin3 = "DefaultADVascoCompositeLogin";

		LoginModule loginModule4 = RealmRepository.getInstance().getCompleteLoginModule(idLogin3);

		if (loginModule4 == null) {

			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.LoginModule, idLogin3);
			if (tc != null) {
				logger.info("Skip creation of login module " + idLogin3 + " - created before on " + tc);
			} else {
				IEditableLoginModule editableLM3 = LoginModuleFactory.getInstance().createLoginModule(idLogin3,
						idLogin3, "Vasco OTP + AD password in one submission", u, CompositeLogin.class,
						LoginMethod.PASSWORD_FORM_BASED);
				
				// Slot 1 holds the directory password login and slot 2 the default token login
				// found by id. otpLength is set to 6, the same as the other composite login.
				editableLM3.setAttribute("loginModule1", loginModule3, AttributeTO.DataType.BASEOBJECT);
				
				String id = "DefaultVascoTokenLogin";
				
				LoginModule lm = RealmRepository.getInstance().getCompleteLoginModule(id);
				
				editableLM3.setAttribute("loginModule2", lm, AttributeTO.DataType.BASEOBJECT);  
				editableLM3.setAttribute("otpLength", Integer.valueOf(6));

				RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(),
						editableLM3);
				
				hist.setCreationTime(EnumConstant.ObjectClass.LoginModule, idLogin3, new Date());
			}

		}
		
		
		LoginModule loginModule1 = RealmRepository.getInstance().getCompleteLoginModule("SMSOTPLogin");
		
		
		if (loginModule1 == null) {

			Date tc =
				hist.getCreationTime(EnumConstant.ObjectClass.LoginModule, "SMSOTPLogin");

			if (tc != null) {
				logger.info("Skip creation of login module SMSOTPLogin - created before on " + tc);
			} else {
				IEditableLoginModule editableLM = LoginModuleFactory.getInstance().createLoginModule(
						"SMSOTPLogin", "SMSOTPLogin",
						"Example SMS OTP Login", u, SMSOTPLogin.class,
						LoginMethod.PASSWORD_FORM_BASED);

				// Links the SMS OTP login to DefaultSmsOtpPolicy, found by id.
				IPolicy tokenPolicy = PolicyRepository.getInstance().findCompletePolicyById
					(J2seServerContext.getInstance().getServerSession(), "DefaultSmsOtpPolicy", EnumConstant.ObjectClass.TokenPolicy);

				editableLM.setAttribute(SMSOTPLogin.DEF_TOKEN_POLICY.getName(), tokenPolicy, AttributeTO.DataType.BASEOBJECT);

				// Saved through the update service directly, instead of through
				// RealmRepository.addLoginModule like the other modules.
				cx.getUpdateService()
					.save(J2seServerContext.getInstance().getServerSession(), editableLM, null);

				hist.setCreationTime(EnumConstant.ObjectClass.LoginModule, "SMSOTPLogin", new Date());
			}
		}

		LoginModule loginModule2 = RealmRepository.getInstance().getCompleteLoginModule("RADIUSLogin");
		
		if (loginModule2 == null) {

			Date tc =
				hist.getCreationTime(EnumConstant.ObjectClass.LoginModule, "RADIUSLogin");

			if (tc != null) {
				logger.info("Skip creation of login module RADIUSLogin - created before on " + tc);
			} else {

				// The RADIUS login is bound to the dummy user store, fetched or created here,
				// rather than to the directory store.
				UserStore dummyUserStore = createDummyUserStore(cx);
				
				IEditableLoginModule editableLM = LoginModuleFactory.getInstance().createLoginModule(
						"RADIUSLogin", "RADIUSLogin",
						"RADIUSLogin", dummyUserStore, RadiusLogin.class,
						LoginMethod.PASSWORD_FORM_BASED);

				RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(),
						editableLM);
				
				hist.setCreationTime(EnumConstant.ObjectClass.LoginModule, "RADIUSLogin", new Date());
			}
		}

		// One save covers all the creation times recorded in this method.
		hist.save();

	}

	/**
	 * Creates the users user0 .. user(numUsers-1) with password "pwd", unless
	 * the first and the last of them already exist.
	 */
	static void createStressTestUsers(BaseServerContext serverContext, int numUsers) throws QueryException, UpdateException {
		// Skips the batch only when both the first and the last expected ids exist. For numUsers
		// 100, it looks for user0 and user99, and any result with fewer than two rows leads to all
		// 100 users being created.
		List found=serverContext.getQueryService().findByQuery(serverContext.getServerSession(),"from User where id=? or id=?",
			Arrays.asList("user0","user" + (numUsers-1)), null);
		if (found.size()>=2)
			return;
		Collection<IPrincipal> users=new HashSet<IPrincipal>();
		// Each user is built fully in memory, and all of them are added in one addPrincipals call
		// at the end.
		for (int i=0; i<numUsers; i++) {
	        User user = (User) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.User, null);
	        user.setId("user" + i);
	        user.setName("User " + i);
	        user.setDescription("Initial User " + i + " (for Stress Test)");
	        user.setUUID(UUIDUtil.nextUUID(User.class));
	        
	        // The SystemRealm account is activated but, unlike in createUser, not marked as
	        // realm-assigned.
	        AuthnAccount acc = user.getAuthnAccount("SystemRealm", true);
	        acc.setRealmId("SystemRealm");
	        acc.setStatus(ObjectStatus.Activated);
	        user.setAuthnAccount(acc.getRealmId(), acc);

	        // The password service is bypassed. Instead, the salted SHA hash of "pwd" is wrapped
	        // in a PasswordHistory and written straight into the _SystemPasswordBasic.passwords
	        // attribute as a multi-string.
	        String encryptedPassword = BasicPasswordAlgorithm.getInstance()
			        .toSaltedSHAPasswordHash("pwd");
	        
	        PasswordHistory history = new PasswordHistory(encryptedPassword);
	        user.setAttribute("_SystemPasswordBasic.passwords", history.toStringArray(),
			        DataType.MULTISTRING);
	
	        users.add(user);
		}
		// With numUsers 0 the loop makes nothing and addPrincipals is not called. The check above
		// then looks for user0 and user-1.
		if (numUsers>0)
			new UserRepository(IUserStore.SYSTEM_STORE).addPrincipals(serverContext.getServerSession(), users);
	}

	/**
	 * Creates the demo user with the "DesktopDemo" ESSO application, unless the
	 * user exists or was created once before.
	 */
	static void createDemoUser_DemoESSOAplication(BaseServerContext serverContext) throws AuthenticationException {
		// This lookup passes an extra persistence.parentUUID parameter, which the other user
		// lookups in this class do not pass.
		String userId="demouser";
		HashMap<String,String> params=new HashMap<String,String>();
		params.put("persistence.parentUUID", "");
		User existing=(User)serverContext.getQueryService().findObjectByIdClass(
			serverContext.getServerSession(),userId,ObjectClass.User,params);
		History hist=History.getInstance();
		// An existing user returns without a log line. A recorded creation time without the user
		// logs the skip.
		if (existing!=null)
			return;
		if (hist.getCreationTime(ObjectClass.User, userId)!=null) {
			logger.info("Skipped creation of demouser - created before on " + hist.getCreationTime(ObjectClass.User, userId));
			return;
		}
        // The user stays in memory until addPrincipals below. The ESSO application is created and
        // saved first, so the entitlement can point to an application that is already stored.
        User user = (User) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.User, null);
        user.setId(userId);
        user.setName("Demo User");
        user.setDescription("Initial Demo User");

		ESSOApplication desktopDemo = (ESSOApplication)serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.ESSOApplication, null);
        desktopDemo.setId("DesktopDemo");
        desktopDemo.setName("Desktop Demo");
        desktopDemo.setDescription("Desktop Demo");
        // Application settings are plain strings keyed by names with a % prefix. Numeric settings
        // are also passed as strings: minimum length "6", maximum length "50" and maximum expiry
        // "30".
        desktopDemo.setAttribute("%processexternlaunch", "Yes");
        desktopDemo.setAttribute("%apppath", "C:\\Program Files\\AccessMatrix\\demo\\desktop\\Demo.exe");
        desktopDemo.setAttribute("%pwd.max.expiry", "30");
        desktopDemo.setAttribute("%login.mode", "Auto");
        desktopDemo.setAttribute("%pwd.gen.minlc", "0");
        desktopDemo.setAttribute("%launchOption", "Prompt");
        desktopDemo.setAttribute("%rememberprofile", "Yes");
        desktopDemo.setAttribute("%pwd.max.length", "50");
        desktopDemo.setAttribute("%pwd.maxrepc", "0");
        desktopDemo.setAttribute("%pwd.gen.minn", "0");
        desktopDemo.setAttribute("%pwd.min.special", "0");
        desktopDemo.setAttribute("%bind.process.id", "Yes");
        desktopDemo.setAttribute("%pwd.min.length", "6");
        desktopDemo.setAttribute("%pwd.chg.mode", "Manual");
        desktopDemo.setAttribute("%multiple.pwd.concat.uid", "0");
        desktopDemo.setAttribute("%pwd.policy", "Inherit");
        desktopDemo.setAttribute("%workDir", "C:\\Program Files\\AccessMatrix\\demo\\desktop");
        desktopDemo.setAttribute("%pwd.gen.minuc", "0");
        desktopDemo.setAttribute("%multiple.profile", "1");
        desktopDemo.setAttribute("%pwd.reset", "Yes");
        desktopDemo.setAttribute("%web.window.type", "Existing");
        desktopDemo.setAttribute("%pwd.isSID", "No");
        desktopDemo.setAttribute("%emu.chk.active", "Yes");
        desktopDemo.setAttribute("%multiple.pwd.prn", "1");
        desktopDemo.setAttribute("%pwd.min.age", "0");
        // The %info value is stored as it is, as a CLOB attribute.
        desktopDemo.setAttribute("%info", "ALEWTgxqLAzHnK1HUyC4m+1G9xX5g0ZgsmZ0CUui5Ew3A4Mne4fai5jfRijvUO+gX+WIs1p7O395 N2f7uyP+yXYCqvZZPJp1U3Y/vLFYwSUXioCI6pbceIBqP+mJdj43kdi3aK7+fhRLNavJNgoBIACk xXz5UgLIZY445BCRJ7Ef9tfneCVslfM4iFsGs7qBI9yODub6H8jb2n/j1lFz7AQMXywb0B7eVtVl Gogz3AwySnZ5fWAeMRgxxrf//FYfXZs+eI1ftrnyaW05CRNW22LvpSvi+sG44+0pO8VIxvdcuyNZ GSTUICndzA4VMSjHlt2IGhLFG1pYLhvLbNXcRq96QGfApWaPv6iFpnc9MD0/z9RJOB55S+Nq7byB XrMp4qsZPp7yT7Xhj1GPMkSwRmFUoUv+ersHX/9TH1COMxAq9cL9WBm1f6M0PxKTazaH5TXbdq22 8imzvSezckTKLqi2Kdno2wdQ1ChlTArQtUmfnheIOdhBfaoIV6OthMg5eGod25NRGB3TVTt1eLh7 wWjAkYrDOBgZ/MgIYQVo8L3jMxS/A9uAzUyVGglPgsh+HuoBl3HZBmFZh1k3C+HoGXW8cE0IY3Q0 gTear1eGK39eZ6rtvJj/Z8LkufOjqGS+JKLsFaCiRPZdYWe0GylL8HDyCeWvD+FDtiXHzR5hUG0z 1FiNZWTveDin+WAtIoX/nnVTU8cnmfGBWcFzoDJnKIQusjyNOwEt3wyiC/MjVXTI+V5TALIwNCzQ IGVuvBAJAOkEX2CHlHxgXmIJjXzmNFop0D7zNTJYxp/dFu7c9edAtiOyhhxi6jD5XlMAsjA0LFU7 dXi4e8Foj1GPMkSwRmH9TjYGAdNHYwjx+ixwpN5LnheIOdhBfaoyqnUZ5SxSkNRYjWVk73g4p/lg LSKF/551U1PHJ5nxgcDAsM3JsX39Z6H5JTGBo5xwPA42hoFOJp7soRLTkU4LscOIA3gSN4mwheSS WB9EgTVkfXBB2ZNOrB5w1ZDHGMGC49Kq/5voT/oLza3eP98VTA4w8torinS+LpNg9+l5jkb+f7dd 4MpSjJ1xH82B41cpRvuHh3r6BgsngS1sF9FazjFXKWCYNq1r00uABmwkN3g/rs73/6vnokAU/2Aw FJ2dAaEgVDXjLSsUp3taBJixf/61hu/YC2zaGRR0b8rEUw14ePCACBlBxUQV/XSSef5Me4DlTzzi o80LRAtvMNjmspsz1Aj6AtWM2uwsrqwARI/eb5cPPU0S4KTCyrz+T3t1zIl1l09rGqJAFP9gMBSd r+mlNleEkUbaGRR0b8rEU2Z7tmAVQ2BsXe8SoIlu2MQdLHrqjcEQET/PzVQUZN/M727wBib3jtB6 CwyUAeAVf8/G1DMmbbYYzyRunBhVeoImE7iemkH3IkImOO2qNT5k2CZ1sPavTX49uW4vem94R4iv D0ILUZtpXFnbd5B9/9OYwC1R7jAWbNpOB2CWHqiSizHF8l8LhSB/rnx/hik/zNaR6buCBND2uDej URovZjy5IQJtOKQmqB85QmZ6307lTlhoU1utYiy5IQJtOKQmqFjjLHYaoDAYqQM5I0bTXxtkbVNA Iukcib3JhtGvS16KuDejURovZjwdYcaK34qfvh85QmZ6307ljZNt1CUjx+odYcaK34qfvvf8jPEu Vq79VdXKTgZmU5o+l8FAPOTgXMXA+aBkgVfd0hekJ8SWYk9AZMyNEKb/6myjHNvPOG5oKmfDYkud eR/dUcp6ijnteF+H9WLAay5WLy1ZVbVTNl/LZ3YsDVYE+joqPmQuV3xiXiDf+AzEzA6n2d0UOcW5 N/cNMpXUy8c36MTZ+Z0MSQEBYcWnMptf1BrnXs+ZeUMdlHjykCgmTb1858/TIKuVb4U/EjF8+cQN KPcNAGFBgKuP7ZPPJBltgrc9RMMZMHvFnRxBmems3wbVgsYNzyYuAdOsU8W3msA9UNSoanLr7q+G zxmENfc+r2IVqKMG84gz0nShsIuDP6wNqgOyaXXxBNldUs1l62rZpU4abn8uZXB9ChRtVpgqAD9c xm+81IqJVrUNmAegPb39HNH7TsA8WsY7p/cwRhbsVq0bcKSyaJsI8foscKTeS54XiDnYQX2qwQKE N64jfvIMATw1hAPs35MrJaKbKOv8an1xdWxAR/5zVg4OcvSzTKABEPGFFzYTjbY/RMYvXyXQIGVu vBAJAOkEX2CHlHxgj3qmYbgjOHSKq3w8Xvg9PoQep9bp0oRiPHgWVWDF0bqtSkiuEcgjQSNjAbYQ pOePJqPbj9fIsW4SQhgdNNXpAJJkUFQDOjOzDtQxqEGj61YrCKIgJcb6+/kUahipakcO14T2CMqO MHypughPdbbx7E9x0pknsAd2ehPHB+JPkX9iVQ02z7/nW6mnSZnvk5l6uFIByPsI9he1MeLwFhRU NN3QO1+mWXMNZyI2lp8W1oYOWeGS2LYGN7B4LYbFD7IS/cEibn/tX+RoAs4z/DtwgorO1GE3zA/B HAnhnjmX41CfsUmWWw/SO5cSoeNY08kczlJvF9RrUyWztZRmdtmjVmcts3Ou8/eFU6WhWydKk7xI cyFe8bAwyhTVYdqokqHIYV6Wu1ok+1EqZDeNQ5sfvSXQ+jaETKPiOJXYRaeZlkUG7kAvsU3kuUp/ KDTkRN7e5MOimddpztw8b2fpADgrugAF3JLx1dKNUcBVW1fpNZ0tiEgDagEUrQ2qA7JpdfEEpJhp 3iv09G3ejd9G/PfT8D4D2wkpAZjEbCMkn4WviJvVZRqIM9wMMjwJ6wkYtbg71GHJ0aPG1Yl43Oem unwYX/wG6wn4URr3lH/t6MH97yzCzM8wpNWRh/xgLxgnb5wVXqyeXvKWbgyFBJfxClF+sdJ5Snpi w93FG8iLLDlCvkgLeMwUY0a9UbSKX6AieLHLMrELF8LIplFmkgtyhAHkgqAmqZjeODjdXBJO4RdG redI8iVnRur236xaWiV0M2Gi41WtPMdgP2LrQqq59NBCCTijxMTaIg2VZpILcoQB5IJO/ZDGGoia 4MQq36jimucQG8iLLDlCvkhP5B7UFS2brY19jjEGJl8H1Um1DadCBGIOWlU1Gby/+dP+eZekDNmu mSMmwm88Mq0UbZilo3ruYbwJRn+/Hi7zMoaBz63qsIjLdRM/PKKVwV448tr4VNSB8lgmzeyQJ5Zj rZH6StQBkCmgMsbDEWNi+1n2d/y0gzlD8ME8+nOMzVNj6ZirFbGAF6wsQN6g1HmYwC1R7jAWbBZ1 EzwMH4BW5DXvJ4ql6cCx4yEuflRUQ/9BUuELb2iEf8OqiJDPMme8vzgtuUNSl36tfHhNw6mAXUfb qAsJ/etDLLFGkTdVinlj/PuveDnhilXO3FfRgeaVg87nP0E+VjXcCRFgebJtis7UYTfMD8EWU8+3 HX7QAbFzWQZbaDGYkZUZzV32WlEydZvxBNOXKtAY987mZIgXMvJqein3uMOVg87nP0E+VtOHx1WQ KxQsHzlCZnrfTuWNk23UJSPH6gEEQcH5RNDN2vbtL/jKB9B1zq9+NlnrPtOHx1WQKxQsmWrO7QZG aJiQPUOou3zjP/AG1cOM9q547XIb3HS1ifnfgR1JOpP1WF8YrKRVaGDsMm8GIYwcToxaGYnUbyBr AJGVGc1d9lpR7XIb3HS1iflYrw8//m+krFca0KUTCAhgp5/FxWnXJAVQnbT6YEJC5NvWhVx+W9vF pv4fYxw8pL1qP+mJdj43kdi3aK7+fhRLNavJNgoBIACkxXz5UgLIZY445BCRJ7Ef9tfneCVslfM4 iFsGs7qBI9yODub6H8jb2n/j1lFz7AQMXywb0B7eVtVlGogz3AwySnZ5fWAeMRgxxrf//FYfXZs+ eI1ftrnyaW05CRNW22LvpSvi+sG44+0pO8VIxvdcuyNZGSTUICndzA4VMSjHlt2IGhLFG1pYLhvL bNXcRq96QGfApWaPv6iFpnc9MD0/z9RJOB55S+Nq7byBXrMp4vXC/VgZtX+jT9FSddadWmQQ0MOn Jv3vuRe8/ZtSZ9TrZ4OzDV09FwSvwFq1u4sQTF1UnQ4xjXxXDvw6nnDiVtcPb1fkKE6wYZcRxmJZ Xmc6BCls+aaZ0NLFqJi1+yTOgdHgon52ICKlTcdTS0oQ5wBnofklMYGjnHA8DjaGgU4mU8YFuqOP pIqF/OVK7XpNJRobW++4G27SCORaytt3Ah525zN4HhhP7DZX1Ii+IjpdOPmdEGfd+sA16ku+VYuI 2lA0MGwCgI31JhO4nppB9yJokmiH3fCgfVxZ23eQff/TMMhWlFhg+rk2i971E7ZsJJF5MUH7f+zL PkTs4xo1RvKeuGP3yO94dM8I3ghLQ4Q57IoyAk7WmYuSjhAxm4aA1Gk1eDxn8eArBD49t5vwxbF5 KQfiDcZ1dlyXoEe1KHQDdcd0q1sZZLYRDvMgByaA4XazoEc1ZTs+zNWzGxc9jH8hdYlQlosl5W6C w2EwdShlGq2VTyTPE/lSqOoknRP0rx60+aSCsMegf39z3RHrzPrroRwrqFLO4VVYu2ulUUisA5HG BESDm5qjHNXWcGz6uKAVnQyHKiwimz54jV+2ufJ1yqhpeMNb+QHFk71Dh4EbFVo+i/xneKJMO19O 6BBSXdTA31b/wQ7OnY3xX06SwdKdo7tM3ges159c+rLWrbW9sPuXcjpWHf61AA/2n2NfwMpjHf1q M/N5rFpaJXQzYaLjVa08x2A/YutCqrn00EIJOKPExNoiDZVmkgtyhAHkgvB4H4d4QpUOj95vlw89 TRLYE/G1KleXLABvTm72+fvgnm0iD7erSyMR+D6HjM3OiDZYAuToWEKbxR6Esqrt9+/lI/zC9uiT 2nY7qmAAcoV7UDO6kOjzTI37g4XfGBdl8T2t0kavocf9gNjN8zqHA7Qly1i1waBuXb76ImTquzrC 0PFYa0BqNG9qjGstTylE4FqB+LPs3jrOz6IMCdhfAujKpuphSHgaApjhuhb0c3LXiWiUPE7tfkF/ kT4Z9RZHwYlUGlvM2QFBdvBHhRyoCyFDplYekdcceTqAlHKv8VK+Ss1qVkdIZ6tTpaFbJ0qTvK3n Li4SdrFYX52RhihqU9gbs5Sew9Smadb+hFq7bCvUzlJvF9RrUyV3ZaOt1SnWXQ5n0PdgAwoWn7FJ llsP0ju84119rNebQhj9A4qtiwin44bgPoh1NpPIY9xtaFMB2w==",
                DataType.CLOB);
        desktopDemo.setAttribute("%multiple.pwd.concat.pwd", "0");
        desktopDemo.setAttribute("%pwd.sch.last", "0");
        desktopDemo.setAttribute("identifier", "Yes");
        desktopDemo.setAttribute("%offline", "Yes");
        // Per-user attribute definitions, each with a name, a default value and a third argument.
        // That argument is "yes" only for the %pwd.1 slot.
        desktopDemo.setPrincipalApplicationAttribute("%APIName", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%uid.1", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%profilename.1", "Profile 1", "no");
        desktopDemo.setPrincipalApplicationAttribute("%pwd.1", "", "yes");
        desktopDemo.setPrincipalApplicationAttribute("%pwd.lastModified.1", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("domain.1", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%pse.version", "10000000", "no");
        desktopDemo.setPrincipalApplicationAttribute("%prnapppath", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%workDir", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%argument", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%dllPath", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%rememberprofile", "", "no");
        desktopDemo.setPrincipalApplicationAttribute("%lastprofile", "", "no");
		serverContext.getUpdateService().save(serverContext.getServerSession(),desktopDemo,null);

		// The entitlement links the user to the application, passing each of them twice.
		user.addESSOEntitlement(new ESSOResourceEntitlement(user, desktopDemo, user, desktopDemo));

        // Realm 40151 is the Default Password Basic realm from createAuthnRealms. The demo user is
        // assigned there rather than to SystemRealm.
        AuthnAccount acc = user.getAuthnAccount("40151", true);
        acc.setRealmId("40151");
        acc.setStatus(ObjectStatus.Activated);
        acc.setRealmAssigned(true);
        user.setAuthnAccount(acc.getRealmId(), acc);

		ArrayList<IPrincipal> prns=new  ArrayList<IPrincipal>();
		prns.add(user);
		new UserRepository(IUserStore.SYSTEM_STORE).addPrincipals(serverContext.getServerSession(), prns);

		// The password is set after the user is stored, through the SystemPasswordBasic module.
		J2seServerContext.getInstance().getPasswordService().resetPassword(serverContext.getServerSession(),
			RealmRepository.getInstance().getCompleteLoginModule("SystemPasswordBasic"),user,new Password("password"),null);
		// Recorded and saved only after every step above has succeeded, so a failure leaves the
		// demo user to be tried again on the next start.
		hist.setCreationTime(ObjectClass.User,userId,new Date());
		hist.save();
	}

	/**
	 * Create default housekeeping policy and tasks
	 */
	static void createHouskeeping() {
		J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance()
				.getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		
		// The policy and both tasks are created whenever they are missing, with no History guard.
		IHousekeepingPolicy policy = (IHousekeepingPolicy) PolicyRepository
				.getInstance().findCompletePolicyById(session,
						"DefaultHousekeepingPolicy",
						EnumConstant.ObjectClass.HousekeepingPolicy);

		if (policy == null) {
			IEditablePolicy ePolicy = PolicyFactory.getInstance()
					.createPolicy(session, "DefaultHousekeepingPolicy",
							"DefaultHousekeepingPolicy",
							EnumConstant.ObjectClass.HousekeepingPolicy, null);

			PolicyRepository.getInstance().addPolicy(session, ePolicy);

			// Re-read through the repository so that the tasks get the policy in its
			// IHousekeepingPolicy form.
			policy = (IHousekeepingPolicy) PolicyRepository.getInstance()
					.findCompletePolicyById(session,
							"DefaultHousekeepingPolicy",
							EnumConstant.ObjectClass.HousekeepingPolicy);
		}

		IHousekeepingTask task = ServerRepository
				.getInstance()
				.findCompleteHousekeepingTaskById(session,
						"DefaultHousekeepingTask");

		if (task == null) {

			task = (IHousekeepingTask) update.create(session,
					EnumConstant.ObjectClass.HousekeepingTask, null);
			task.setId("DefaultHousekeepingTask");
			task.setName("Default Housekeeping Task");
			task.setHousekeepingPolicy(policy);
			// Each task is bound to the complete current server, so a task created on one server
			// names that server.
			task.setServer(J2seServerContext.getInstance().getCompleteServer());
			update.save(session, task, null);
		}
		
		IHousekeepingTask taskForUserRecon = ServerRepository
				.getInstance()
				.findCompleteHousekeepingTaskById(session,
						"DefaultUserReconciliationTask");
		
		// The user reconciliation task shares the default housekeeping policy with the first task.
		if (taskForUserRecon == null) {
			taskForUserRecon = (IHousekeepingTask) update.create(session,
					EnumConstant.ObjectClass.HousekeepingTask, null);
			taskForUserRecon.setId("DefaultUserReconciliationTask");
			taskForUserRecon.setName("Default User Reconciliation Task");
			taskForUserRecon.setHousekeepingPolicy(policy);
			taskForUserRecon.setServer(J2seServerContext.getInstance().getCompleteServer());
			update.save(session, taskForUserRecon, null);
		}
	}

	/**
	 * Create bulk job configuration
	 */
	static void createBulkJobConfiguration() {
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance()
				.getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		
		IConfiguration conf = (IConfiguration) query.findObjectByIdClass(session, "BulkJobConfiguration", 
				EnumConstant.ObjectClass.Configuration, null);
		// Only the id, name and handler class are set. The same params map is passed to save as
		// well.
		if (conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", "BulkJobConfiguration");
			IEditableConfiguration econf = (IEditableConfiguration) update
					.create(session, EnumConstant.ObjectClass.Configuration, params);
			econf.setId("BulkJobConfiguration");
			econf.setName("BulkJobConfiguration");
			update.save(session, econf, params);
		}
	}
	/**
	 * Create sample NAS
	 */
	static void createSampleNAS() {
		ISession session = J2seServerContext.getInstance().getServerSession();

		String id = "SampleNASClient";
		String name = id;
		NASClient client = RealmRepository.getInstance().findNASClientById(
				session, id);

		// Everything below runs only when the NAS client is missing.
		if (client == null) {

			IUpdateService us = J2seServerContext.getInstance().getUpdateService();
			// The response config is built through its transfer object. toTO produces a TO, one
			// field mapping is added to it, and merge copies the result back onto the object. The
			// mapping puts group membership into the memberOf response value, joined with commas.
			ResponseConfig rc = (ResponseConfig) us.create(session, EnumConstant.ObjectClass.ResponseConfig, null);
			ResponseConfigTO demoResponseConfig = (ResponseConfigTO)rc.toTO();
			
			ResponseConfigTO.ObjectField f = new ResponseConfigTO.ObjectField();
			f.responseKey = "memberOf";
			f.field = ResponseConfigTO.BaseObjectField.GroupMembership;
			f.delimiter = ",";
			demoResponseConfig.fieldResponses.add(f);
			demoResponseConfig.setId("GroupMembership");
			demoResponseConfig.setName("GroupMembership");
			rc.merge(demoResponseConfig);
			rc.setHandlerClass(UserResponseCollector.class);
			// Saved before the History check below.
			us.save(session, rc, null);

			EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.NASClient;
			History hist = History.getInstance();
			Date tc = hist.getCreationTime(oc, id);
			if (tc != null) {
				logger.info("Skip creation of " + oc + ' ' + id
						+ " - created before on " + tc);
				return;
			}

			client = NASFactory.getInstance().createNASClient(session, id,
					name, "127.0.0.1", "password",
					"Authentication required. ", "Login failed.", null, 11);
			
			// Realms are read with a null session. ADSMS becomes the _NilRealm, and 40172 becomes
			// the realm for the RADIUS realm name "ad". A missing realm is stored as whatever the
			// lookup returned.
			IAuthnRealm adRealm = (IAuthnRealm) J2seServerContext.getInstance().getQueryService().findObjectByIdClass(null, "ADSMS", 
					EnumConstant.ObjectClass.AuthnRealm, null);
			IAuthnRealm radiusRealm = (IAuthnRealm) J2seServerContext.getInstance().getQueryService().findObjectByIdClass(null, "40172", 
					EnumConstant.ObjectClass.AuthnRealm, null);
			
			client.setAttribute("_NilRealm", adRealm,
					AttributeTO.DataType.BASEOBJECT);
			client.setAttribute("_AuthnRealmForRadiusRealm1", radiusRealm, AttributeTO.DataType.BASEOBJECT);
			client.setAttribute("_RadiusRealm1", "ad", AttributeTO.DataType.STRING);
			// _ActiveResponseClass points at the response config created above.
			client.setAttribute("_ActiveResponseClass",rc);

			RealmRepository.getInstance().addNASClient(session, client);

			hist.setCreationTime(oc, id, new Date());
			hist.save();
		}
	}	

    /**
     * Creates the default message templates, delivery channels and event
     * notification policies, adding each one only when it is not already stored.
     */
    static void createMessagePolicy() {
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());

        // One params map is reused for every create call, and only its _HandlerClass entry
        // changes. Each put below therefore decides the handler for every object created after it,
        // until the next put.
        Map<String,String> params = new HashMap<String,String>();
        params.put("_HandlerClass", DefaultMessageFactory.class.getSimpleName());

        // Every template follows the same steps: find, create, save, find again. The value read
        // back is what the notification policies at the end refer to.
        IMessageTemplate templateOTPWithPAC = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultOTPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (templateOTPWithPAC == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("DefaultOTPTemplate");
            template.setName("Default OTP Template");
            template.setSender("eng@company.example");
            // Recipients may be placeholders such as $userMobile, which stay as literal text in
            // the template.
            template.setRecipientsTo(new String[] { "$userMobile" });
            template.setSubject("Your OTP");
            // $otp, $pac, $timeout, $issuetime and $issuedate are kept in the body as literal
            // text.
            template.setBody("Your OTP is $otp, PAC is $pac, valid for $timeout seconds issued at $issuetime on $issuedate\n");
            update.save(session, template, null);
            templateOTPWithPAC = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultOTPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate generalEventTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "GeneralEventTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (generalEventTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("GeneralEventTemplate");
            template.setName("General Event Template");
            // The sender string combines a quoted display name with an address in angle brackets.
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("Event by $actorId on server $serverId");
            template.setBody("$eventResult event category $eventCategory  type $eventType reported at $eventTime, target id is $targetId\n");
            update.save(session, template, null);
            generalEventTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "GeneralEventTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate systemMonitoringTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SystemMonitoringTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (systemMonitoringTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("SystemMonitoringTemplate");
            template.setName("SystemMonitoringTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("System Monitoring");
            StringBuffer sb = new StringBuffer();
            sb.append("SystemMonitoring has reported a $eventType event, with following reasons:\n");
            // ${event.serverMonitoringReason} and ${event.serverMonitoringDetail} stay in the body
            // as literal text.
            sb.append("- ${event.serverMonitoringReason}\n\n");
            sb.append("Server statistic details:\n");
            sb.append("${event.serverMonitoringDetail}");
            template.setBody(sb.toString());
            update.save(session, template, null);
            systemMonitoringTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SystemMonitoringTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate housekeepingNotificationTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "HousekeepingNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (housekeepingNotificationTemplate == null) {
        	IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
            		session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("HousekeepingNotificationTemplate");
            template.setName("HousekeepingNotificationTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("Housekeeping Notification");
            template.setBody("Housekeeping is completed. The result is: ${event.result}\n\nSummary:\n\n${event.housekeepingDetail}");
            update.save(session, template, null);
            housekeepingNotificationTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "HousekeepingNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        String templateId = "SMPPTemplate";
        IMessageTemplate smppTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SMPPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (smppTestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params); 
            template.setId("SMPPTemplate");
            template.setName("SMPPTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "$userMobile" });
            template.setSubject("HelloWorld");
            template.setBody("HelloWorld");
            update.save(session, template, null);
            smppTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SMPPTestTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        String snmpTemplateId = "SNMPTemplate";
        IMessageTemplate snmpTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SNMPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (snmpTestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("SNMPTemplate");
            template.setName("SNMPTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "$userMobile" });
            template.setSubject("HelloWorldSubject");
            template.setBody("HelloWorld");
            update.save(session, template, null);
            snmpTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SNMPTestTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate ucmSubmitRequestTemplate;
        String ucmTemplateId = "UCMSubmitRequestTemplate";
        ucmSubmitRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmSubmitRequestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            // For the UCM templates, setHandlerClass replaces the DefaultMessageFactory handler
            // given at creation.
            template.setHandlerClass(UCMMessageFactory.class);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("A credential request was submitted, credential id=$credential.id");
            template.setBody("$actorId has submitted a request on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\nCheckout reason\t: $requestReason\nCheckout comment\t: $requestComment\n\nPlease login to UCM Manager to view the credential details");
            update.save(session, template, null);
            ucmSubmitRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate ucmApproveRequestTemplate;
        ucmTemplateId = "UCMApproveRequestTemplate";
        ucmApproveRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmApproveRequestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            // UCMMessageFactory_to and UCMMessageFactory_cc are stored as the strings "1" and "0".
            // The submit, generic and reset templates leave them unset.
            template.setAttribute("UCMMessageFactory_to", "1");
            template.setAttribute("UCMMessageFactory_cc", "0");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("Your credential checkout request has been approved, credentialId=$credential.id");
            template.setBody("$actorId has approved your checkout request on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\nCheckout reason\t: $requestReason\nLast comment\t: $requestComment\n\nPlease login to UCM Manager to view the credential details");
            update.save(session, template, null);
            ucmApproveRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
            // Loaded in full after being read back by id.
            ucmApproveRequestTemplate = (IMessageTemplate) query.getCompleteObject(session, ucmApproveRequestTemplate, null, null);
        }
        
        IMessageTemplate ucmRejectRequestTemplate;
        ucmTemplateId = "UCMRejectRequestTemplate";
        ucmRejectRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmRejectRequestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            template.setAttribute("UCMMessageFactory_to", "1");
            template.setAttribute("UCMMessageFactory_cc", "0");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("Your credential checkout request has been rejected, credentialId=$credential.id");
            template.setBody("$actorId has rejected your checkout request on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\nCheckout reason\t: $requestReason\nLast comment\t: $requestComment\n\nPlease login to UCM Manager to view the credential details");
            update.save(session, template, null);
            ucmRejectRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
            ucmRejectRequestTemplate = (IMessageTemplate) query.getCompleteObject(session, ucmRejectRequestTemplate, null, null);
        }

        IMessageTemplate ucmGenericTemplate;
        ucmTemplateId = "UCMGenericTemplate";
        ucmGenericTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmGenericTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("A $requestAction action was submitted, credential id=$credential.id");
            template.setBody("$actorId has submitted a $requestAction action on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\n\nPlease login to UCM Manager to view the request details");
            update.save(session, template, null);
            ucmGenericTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        IMessageTemplate ucmResetPasswordTemplate;
        ucmTemplateId = "UCMResetPasswordTemplate";
        ucmResetPasswordTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmResetPasswordTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("A $requestAction action was submitted, credential id=$credential.id");
            template.setBody("$actorId has submitted a $requestAction action on credential id $credential.id at $eventTime\n\nReset Password Status: $eventResult\nRequester\t\t: $requester.name\n\nPlease login to UCM Manager to view the request details");
            update.save(session, template, null);
            ucmResetPasswordTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        /**
         * Message template for CSV Import
         */
        IMessageTemplate UCMCsvImportTaskTemplate;
        ucmTemplateId = "UCMCsvImportTaskTemplate";
        UCMCsvImportTaskTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (UCMCsvImportTaskTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("UCM CSV Import Task Notification");
            // The import body refers to file, result, success and failure counts and a summary
            // through ${event...} placeholders kept as text.
            template.setBody("Import credentials from file ${event.fileImport} is completed. The result is: ${event.result}\n\nImport summary: ${event.succeedImport} Succeed, ${event.failedImport} Failed\n\nSummary Detail:\n\n${event.summaryDetail}");
            update.save(session, template, null);
            UCMCsvImportTaskTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate accountDiscovery = (IMessageTemplate) query.findObjectByIdClass(session, "AccountDiscoveryNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (accountDiscovery == null) {
        	IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
            		session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("AccountDiscoveryNotificationTemplate");
            template.setName("AccountDiscoveryNotificationTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("Account Discovery Notification");
            template.setBody("The daily account discovery task is successfully completed.\n\nHere is the summary:\n\n${eventMsg}\n\nFor more detailed information," +
                    " please generate UCM Account Discovery Report in Admin Console");
            update.save(session, template, null);
            accountDiscovery = (IMessageTemplate) query.findObjectByIdClass(session, "AccountDiscoveryNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate safenetPHEFTTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SafenetPHEFTTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (safenetPHEFTTemplate == null) {
        	IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
            		session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("SafenetPHEFTTemplate");
            template.setName("SafenetPHEFTTemplate");
            template.setAttribute("summary", "$user.name \n $userAttr.address \n  $userAttr.city");
            // Coordinate texts are three parallel lists: entry i places texts[i] at coords_x[i],
            // coords_y[i]. Here there are three lines at x 1 and y 1, 2 and 3.
            CoordinateBasedTexts c = new CoordinateBasedTexts();
            ArrayList<String> coords_x = new ArrayList<String>();
            ArrayList<String> coords_y = new ArrayList<String>();
            ArrayList<String> texts = new ArrayList<String>();
            coords_x.add(0, "1");
            coords_x.add(1, "1");
            coords_x.add(2, "1");
            coords_y.add(0, "1");
            coords_y.add(1, "2");
            coords_y.add(2, "3");
            texts.add(0, "$user.name");
            texts.add(1, "$userAttr.address");
            texts.add(2, "$userAttr.city");
            
            c.setCoords_x(coords_x);
            c.setCoords_y(coords_y);
            c.setTexts(texts);
            
            // The handler becomes CoordinateMessageFactory for this template, although it was
            // created with the default factory name.
            template.setHandlerClass(CoordinateMessageFactory.class);
            // The texts object is turned into JSON with the converter of
            // CoordinateMessageFactory.DEF_texts and stored as a JSON attribute.
            JSONObject j= CoordinateMessageFactory.DEF_texts.getJsonableTOConverter().convertToJson(c);
            template.setAttribute("texts", j, AttributeTO.DataType.JSON);
                   
            update.save(session, template, null);
            safenetPHEFTTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SafenetPHEFTTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        String rawHttpTemplateId = "DefaultRawHttpTemplate"; //template for http raw request.
        IMessageTemplate defaultRawHttpTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultRawHttpTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (defaultRawHttpTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("DefaultRawHttpTemplate");
            template.setName("DefaultRawHttpTemplate");
            template.setRecipientsTo(new String[] { "${targetUserMobile}" });
            // The raw HTTP body is an XML request. Its ${...} expressions, including the nested
            // dateTool.format calls, stay in the template as literal text.
            template.setBody("<?xml version=\"1.0\" encoding=\"gb2312\" ?> \n" +
            	" <ebank>\n" +
            	" \t <gwTrxCode>gw00004</gwTrxCode>\n" +
            	" \t<gwFlwNo>100200</gwFlwNo>\n" +
            	" \t<gwReqDate>${dateTool.format(\"yyyyMMdd\", ${eventTime})}</gwReqDate>\n" +
            	" \t<gwReqTime>${dateTool.format(\"HHmmss\", ${eventTime})}</gwReqTime>\n" +
            	" \t<mobileNo>${targetUserMobile}</mobileNo>\n" +
            	" \t<mobileMsg>SMS message content</mobileMsg>\n" +
            	" \t</ebank> ");
            update.save(session, template, null);
            defaultRawHttpTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultRawHttpTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
         
        // From here on the handler parameter names the pin mailer factory, so this template is
        // created with it.
        params.put("_HandlerClass", TokenPinMailerCoordinateMessageFactory.class.getSimpleName());
        IMessageTemplate tokenPinMailerTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "TokenPinMailerTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (tokenPinMailerTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("TokenPinMailerTemplate");
            template.setName("TokenPinMailerTemplate");
            template.setAttribute("summary", "$tokenBatchId \n $tokenSerialNumber \n $tokenPIN\n $date");
            
            CoordinateBasedTexts c = new CoordinateBasedTexts();
            ArrayList<String> coords_x = new ArrayList<String>();
            ArrayList<String> coords_y = new ArrayList<String>();
            ArrayList<String> texts = new ArrayList<String>();
            // Four lines at x 1 and y 5, 10, 15 and 20. Font, style and size are stored as
            // separate attributes.
            coords_x.add(0, "1");
            coords_x.add(1, "1");
            coords_x.add(2, "1");
            coords_x.add(3, "1");
            coords_y.add(0, "5");
            coords_y.add(1, "10");
            coords_y.add(2, "15");
            coords_y.add(3, "20");
            texts.add(0, "$tokenBatchId");
            texts.add(1, "$tokenSerialNumber");
            texts.add(2, "$tokenPIN");
            texts.add(3, "$date");
            
            c.setCoords_x(coords_x);
            c.setCoords_y(coords_y);
            c.setTexts(texts);
            
            template.setHandlerClass(TokenPinMailerCoordinateMessageFactory.class);
            JSONObject j= CoordinateMessageFactory.DEF_texts.getJsonableTOConverter().convertToJson(c);
            template.setAttribute("texts", j, AttributeTO.DataType.JSON);
            template.setAttribute("font", "Arial Black", AttributeTO.DataType.STRING);
            template.setAttribute("style", "ITALIC", AttributeTO.DataType.STRING);
            template.setAttribute("size", new Integer(10), AttributeTO.DataType.INTEGER);
                                 
            update.save(session, template, null);
            tokenPinMailerTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "TokenPinMailerTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        // Each channel sets the handler parameter just before its own create call, so the channels
        // cannot inherit a template handler.
        params.put("_HandlerClass", EmailDeliverer.class.getSimpleName());
        DeliveryChannel channel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultEmailDeliveryChannel");
        if (channel == null) {
            channel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            channel.setId("DefaultEmailDeliveryChannel");
            channel.setName("DefaultEmailDeliveryChannel");
            // Email through localhost on port 25; the port is passed as a number.
            channel.setAttribute("SMTPHost", "localhost");
            channel.setAttribute("SMTPPort", 25);
            mr.addDeliveryChannels(session, channel);
            channel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultEmailDeliveryChannel");
        }
        
        params.put("_HandlerClass", HttpDeliverer.class.getSimpleName());
        DeliveryChannel channel2 = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultHTTPDeliveryChannel");
        if (channel2 == null) {
            channel2 = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            channel2.setId("DefaultHTTPDeliveryChannel");
            channel2.setName("DefaultHTTPDeliveryChannel");
            // HTTP channel using POST, with the sender, the recipient and the body sent in the
            // form fields named here.
            channel2.setAttribute("Url", "http://sms.company.example/sendsms");
            channel2.setAttribute("Method", "POST");
            channel2.setAttribute("ParamNameFrom", "sender");
            channel2.setAttribute("ParamNameTo", "handphone");
            channel2.setAttribute("ParamNameBody", "message");
            mr.addDeliveryChannels(session, channel2);
            channel2 = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultHTTPDeliveryChannel");
        } 

        String smppChannelId = "DefaultSMPPDeliveryChannel";
        params.put("_HandlerClass", SMPPDeliverer.class.getSimpleName());
        DeliveryChannel smppChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSMPPDeliveryChannel");
        if (smppChannel == null) { 
            smppChannel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            smppChannel.setId("DefaultSMPPDeliveryChannel"); 
            smppChannel.setName("DefaultSMPPDeliveryChannel");
            
            //For localhost 
            smppChannel.setAttribute("SMPPHost", "localhost");
            // SMPP on localhost port 2775, stored as INTEGER.
            smppChannel.setAttribute("SMPPPort", 2775, AttributeTO.DataType.INTEGER);
                                       
            mr.addDeliveryChannels(session, smppChannel);
            smppChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSMPPDeliveryChannel");
        }  
        
        String snmpChannelId = "DefaultSNMPDeliveryChannel";
        params.put("_HandlerClass", SNMPDeliverer.class.getSimpleName());
        DeliveryChannel snmpChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSNMPDeliveryChannel");
        if (snmpChannel == null) {
            snmpChannel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            snmpChannel.setId("DefaultSNMPDeliveryChannel"); 
            snmpChannel.setName("DefaultSNMPDeliveryChannel");
            
            //For localhost 
            snmpChannel.setAttribute("SNMPHost", "localhost");
            // SNMP on localhost port 162 with version 2. The OID string is stored as given.
            snmpChannel.setAttribute("SNMPPort", 162, AttributeTO.DataType.INTEGER);
            snmpChannel.setAttribute("SNMPOID", "1.2.3.4.5");
            snmpChannel.setAttribute("SNMPVersion", 2, AttributeTO.DataType.INTEGER);
                                       
            mr.addDeliveryChannels(session, snmpChannel);
            snmpChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSNMPDeliveryChannel");
        }  
    
        // The EmailOTP policy sends the OTP template over the email channel for every token
        // GenerateOtp event.
        IEventNotificationPolicy pol = (IEventNotificationPolicy) query.findObjectByIdClass(session, "EmailOTP", EnumConstant.ObjectClass.EventNotificationPolicy, null);
        if (pol == null) {
            pol = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            pol.setId("EmailOTP");
            pol.setName("Email OTP");
            pol.setEventCategoryTypes(new EventCategoryTypePair[] { 
            		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateOtp) });
            pol.setTemplate1(templateOTPWithPAC);
            pol.setDeliveryChannel1(channel);
            update.save(session, pol, null);
        }

        // UCM notification policies exist only when the server has UCM enabled. Each one maps one
        // UCM event to a template created above, and all of them use the email channel.
        if (J2seServerContext.getInstance().isUCMEnabled()) {
            String notificationId = "UCMSubmitRequestNotification";
            IEventNotificationPolicy ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
		                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CreateRequest) });
                ucmNotificationPolicy.setTemplate1(ucmSubmitRequestTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }

            notificationId = "UCMApprovedRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ApproveRequest) });
                ucmNotificationPolicy.setTemplate1(ucmApproveRequestTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMRejectedRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.RejectRequest) });
                ucmNotificationPolicy.setTemplate1(ucmRejectRequestTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCheckoutRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckOutRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMDisplayPasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.DisplayPasswordCredential) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCheckinRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckInRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCheckinOverdueNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckinOverdueRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            // This policy and UCMResetPasswordNotification further down both match
            // ResetPasswordCredential, with different templates.
            notificationId = "UCMManualUpdatePasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ResetPasswordCredential) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMWithdrawRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.WithdrawRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            // Backup password changes use the general event template rather than one of the UCM
            // templates.
            notificationId = "UCMCredBackupPasswordChangeNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredBackupPasswordChange) });
                ucmNotificationPolicy.setTemplate1(generalEventTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCredPasswordExpired";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredPasswordExpired) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }

            notificationId = "UCMPendingManualResetPasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.PendingManualResetPassword) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }

            notificationId = "UCMResetPasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ResetPasswordCredential) });
                ucmNotificationPolicy.setTemplate1(ucmResetPasswordTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            /**
             * Notification sent when the CSV import task is completed
             */
            notificationId = "UCMCsvImportTaskNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ImportCredentials) });
                ucmNotificationPolicy.setTemplate1(UCMCsvImportTaskTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
        }
    }

    /**
     * Creates the UCM Admin Roles and Groups if they are missing.
     *
     */
    static void createUCMUserGroups(final BaseServerContext cx) {

        final LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
        if (! lic.getUCMModule().isEnabled()) {
            logger.info("UCM not enabled - skip checking UCM Admin Roles and Groups");
            return;
        }
        logger.info("Checking required UCM Admin Roles and Groups");

        // roles and opIds are parallel arrays: opIds[i] lists the rights for roles[i], so both
        // must keep the same order and length.
        final String[] roles = {
                "UCMAdminRole"
        };

        final AdminOperationTO.OpIdTO[][] opIds = {
                new AdminOperationTO.OpIdTO[] {
                        AdminOperationTO.OpIdTO.View_PasswordConsumer,
                        AdminOperationTO.OpIdTO.Edit_PasswordConsumer,
                        AdminOperationTO.OpIdTO.Create_PasswordConsumer,
                        AdminOperationTO.OpIdTO.Delete_PasswordConsumer,
                        AdminOperationTO.OpIdTO.View_Device,
                        AdminOperationTO.OpIdTO.Edit_Device,
                        AdminOperationTO.OpIdTO.Create_Device,
                        AdminOperationTO.OpIdTO.Delete_Device,
                        AdminOperationTO.OpIdTO.View_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.Edit_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.Create_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.Delete_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.View_PasswordSafe,
                        AdminOperationTO.OpIdTO.Edit_PasswordSafe,
                        AdminOperationTO.OpIdTO.Create_PasswordSafe,
                        AdminOperationTO.OpIdTO.View_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.Edit_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.Create_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.Delete_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.View_CommandRestriction,
                        AdminOperationTO.OpIdTO.Edit_CommandRestriction,
                        AdminOperationTO.OpIdTO.Create_CommandRestriction,
                        AdminOperationTO.OpIdTO.Delete_CommandRestriction,

                        AdminOperationTO.OpIdTO.View_UCMObject,
                        AdminOperationTO.OpIdTO.Create_UCMObject,
                        AdminOperationTO.OpIdTO.Edit_UCMObject,
                        AdminOperationTO.OpIdTO.Delete_UCMObject,
                        AdminOperationTO.OpIdTO.UCMWorkflowRole_UCMObject,
                        AdminOperationTO.OpIdTO.View_UCMLauncher,
                        AdminOperationTO.OpIdTO.Create_UCMLauncher,
                        AdminOperationTO.OpIdTO.Edit_UCMLauncher,
                        AdminOperationTO.OpIdTO.Delete_UCMLauncher,
                        AdminOperationTO.OpIdTO.View_UCMResource,
                        AdminOperationTO.OpIdTO.Create_UCMResource,
                        AdminOperationTO.OpIdTO.Edit_UCMResource,
                        AdminOperationTO.OpIdTO.Delete_UCMResource,
                        AdminOperationTO.OpIdTO.View_UCMLinkedConnector,
                        AdminOperationTO.OpIdTO.Create_UCMLinkedConnector,
                        AdminOperationTO.OpIdTO.Edit_UCMLinkedConnector,
                        AdminOperationTO.OpIdTO.Delete_UCMLinkedConnector,

                        AdminOperationTO.OpIdTO.View_Infrastructure,
                        AdminOperationTO.OpIdTO.Create_Policy,
                        AdminOperationTO.OpIdTO.View_Policy,
                        AdminOperationTO.OpIdTO.Edit_Policy,
                        AdminOperationTO.OpIdTO.View_DynamicCredTag,
                        AdminOperationTO.OpIdTO.Edit_DynamicCredTag,
                        AdminOperationTO.OpIdTO.Create_DynamicCredTag,
                        AdminOperationTO.OpIdTO.Delete_DynamicCredTag,
                        AdminOperationTO.OpIdTO.View_UCMRule,
                        AdminOperationTO.OpIdTO.Edit_UCMRule,
                        AdminOperationTO.OpIdTO.Create_UCMRule,
                        AdminOperationTO.OpIdTO.Delete_UCMRule,

                    AdminOperationTO.OpIdTO.View_User,
                    AdminOperationTO.OpIdTO.View_Group,
                        AdminOperationTO.OpIdTO.View_KeyInfo,
                }
        };

        // rr keeps the role for each index, whether it was found or newly created, so the group
        // loop can grant it.
        Role[] rr = new Role[roles.length];

        // create Roles
        for ( int i = 0; i < roles.length; i++ ) {
            Role role = (Role) cx.getQueryService().findObjectByIdClass(
                    cx.getServerSession(), roles[i], EnumConstant.ObjectClass.Role, null);
            // Rights are set only when the role is created. An existing role keeps whatever rights
            // it has, unlike the roles in createSecuritySystem.
            if ( role == null ) {
                role = (Role) cx.getUpdateService().create(
                        cx.getServerSession(), EnumConstant.ObjectClass.Role, null);
                role.setId(roles[i]);
                role.setName(role.getId());
                role.setDescription(role.getId() + " - for UCM");

                ArrayList<Right> rts = new ArrayList<Right>();
                for ( AdminOperationTO.OpIdTO op : opIds[i] ) {
                    Right rt = new Right();
                    rt.setAdminOperation(op);
                    rts.add(rt);
                }
                role.setRights(rts);

                cx.getUpdateService().save(
                        cx.getServerSession(), role, null);
            }
            rr[i] = role;
        }

        // create Groups
        for ( int i = 0; i < roles.length; i++ ) {
            // Each group has the same id as its role and gets that role as its privilege. An
            // existing group is left untouched.
            Group grp = (Group) cx.getQueryService().findObjectByIdClass(
                    cx.getServerSession(), roles[i], EnumConstant.ObjectClass.Group, null);
            if ( grp == null ) {
                grp = (Group) GroupFactory.getInstance().createGroup(
                        cx.getServerSession(), roles[i], roles[i]);
                grp.setId(roles[i]);
                grp.setName(roles[i]);
                grp.setDescription(roles[i] + " (UCM)");
                grp.addPrivilege(new Principal.Privilege(grp, rr[i]));

                cx.getUpdateService().save(
                        cx.getServerSession(), grp, null);
            }
        }

        // A role without a group of its own. Its rights are set only when it is created.
        String roleId = "UCMPasswordOwner";
        AdminOperationTO.OpIdTO[] opId = {
                AdminOperationTO.OpIdTO.View_UCMObject,
                AdminOperationTO.OpIdTO.Create_UCMObject,
                AdminOperationTO.OpIdTO.Edit_UCMObject,
                AdminOperationTO.OpIdTO.ResetPassword_UCMObject,
                AdminOperationTO.OpIdTO.View_Policy,
                AdminOperationTO.OpIdTO.View_PasswordTargetResource,
                AdminOperationTO.OpIdTO.View_PasswordSafe
        };
        Role role = (Role)cx.getQueryService().
                findObjectByIdClass(cx.getServerSession(), roleId, EnumConstant.ObjectClass.Role, null);
        if (role == null) {
            role = (Role)cx.getUpdateService().
                    create(cx.getServerSession(), EnumConstant.ObjectClass.Role, null);
            role.setId(roleId);
            role.setName(role.getId());
            role.setDescription(role.getId() + " - for UCM");

            List<Right> rights = new ArrayList<Right>();
            for (AdminOperationTO.OpIdTO op : opId ) {
                Right right = new Right();
                right.setAdminOperation(op);
                rights.add(right);
            }
            role.setRights(rights);

            cx.getUpdateService().
                    save(cx.getServerSession(), role, null);
        }
    }

    /**
     * Creates the default self service role and the group allowed to show ESSO application passwords.
     *
     */
    static void createGroupSelfServiceShowPassword(final BaseServerContext cx)
            throws QueryException, UpdateException, AuthorizationException, AuthenticationException {

        // The self service role gets a single right, viewing ESSO application passwords, and only
        // when it is created.
        Role role = (Role)cx.getQueryService().findObjectByIdClass(
                cx.getServerSession(), EnumConstant.DefaultAdminRole.SelfServiceRole.toString(), EnumConstant.ObjectClass.Role, null);
        if (role == null) {
            role = (Role)cx.getUpdateService().create(
                    cx.getServerSession(), EnumConstant.ObjectClass.Role, null);
            role.setId(EnumConstant.DefaultAdminRole.SelfServiceRole.toString());
            role.setName(role.getId());
            role.setDescription(role.getId() + " - for SSF (self service functions)");

            ArrayList<Right> rts = new ArrayList<Right>();
            Right rt = new Right();
            rt.setAdminOperation(AdminOperationTO.OpIdTO.View_ESSOApplicationPassword);
            rts.add(rt);
            role.setRights(rts);

            cx.getUpdateService().
                    save(cx.getServerSession(), role, null);
        }

        Group grp = (Group)cx.getQueryService().findObjectByIdClass(
                cx.getServerSession(), "SelfServiceShowPassword", EnumConstant.ObjectClass.Group, null);
        // The group is History-guarded; the role above is not.
        if (grp == null) {
            String id = "SelfServiceShowPassword";
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.Group;
            History hist = History.getInstance();
            Date tc = hist.getCreationTime(oc, id);
            if (tc != null) {
                logger.info("Skip creation of " + oc.name() + ' ' + id + " - created before on " + tc);
            }
            else {
                grp = (Group)GroupFactory.getInstance().
                        createGroup(cx.getServerSession(), "SelfServiceShowPassword", "SelfServiceShowPassword");
                grp.setId("SelfServiceShowPassword");
                grp.setName("SelfServiceShowPassword");
                grp.setDescription("Self Service Show Password");

                User demouser = (User)cx.getQueryService().findObjectByIdClass(
                        cx.getServerSession(), "demouser", EnumConstant.ObjectClass.User, null);
                // demouser joins the group only if it already exists at this point.
                if (demouser != null) {
                    grp.addUser(demouser);
                }

                grp.addPrivilege(new Principal.Privilege(grp, role));

                cx.getUpdateService().save(cx.getServerSession(), grp, null);
                hist.setCreationTime(oc, id, new Date());
                hist.save();
            }
        }
    }


    /**
     * Creates default SSF Policy for customizing SSF feature.
     *
     */
    static void createSSFPolicy() {
        ISession session = J2seServerContext.getInstance().getServerSession();
        String id = "SSFPolicy";
        String name = id;
        Policy policy = (Policy) PolicyRepository.getInstance().
            findCompletePolicyById(session, id, EnumConstant.ObjectClass.SSFPolicy);
        // Both objects are read up front. A missing module or realm leaves its attribute unset.
        LoginModule loginModule1 = RealmRepository.getInstance().getCompleteLoginModule("SMSOTPLogin");
        IAuthnRealm realm1 = RealmRepository.getInstance().findAuthnRealmById("Q&AKBA");

        // A missing policy is created only if it was never recorded. An existing policy is filled
        // in only when its re-authentication module attribute is empty.
        if (policy == null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.SSFPolicy;
            History hist = History.getInstance();
            Date tc = hist.getCreationTime(oc, id);
            if (tc != null) {
                logger.info("Skip creation of " + oc.name() + ' ' + id + " - created before on " + tc);
            }
            else {
                policy = (Policy) PolicyFactory.getInstance().
                    createPolicy(session, id, name, EnumConstant.ObjectClass.SSFPolicy, null);
                if (loginModule1 != null) {
                  policy.setAttribute("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd", loginModule1, AttributeTO.DataType.BASEOBJECT);
                }
                if (realm1 != null) {
                  // The realm is stored by its id as a string, not as an object reference.
                  policy.setAttribute("RealmIdForQAndAKBALogin", realm1.getId(), AttributeTO.DataType.STRING);
                }
                PolicyRepository.getInstance().
                    addPolicy(session, policy);
                hist.setCreationTime(oc, id, new Date());
                hist.save();
            }
        }
        else if (policy.getAttributeBaseObjectValue("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd") == null) {
            if (loginModule1 != null) {
                policy.setAttribute("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd", loginModule1, AttributeTO.DataType.BASEOBJECT);
            }
            // The realm id is filled in only when it is still empty.
            if (policy.getAttributeStringValue("RealmIdForQAndAKBALogin") == null && realm1 != null) {
              policy.setAttribute("RealmIdForQAndAKBALogin", realm1.getId(), AttributeTO.DataType.STRING);
            }
            // The changes are made on the loaded policy, which is then turned into an editable
            // object through its PolicyTO and saved.
            IEditablePolicy ePolicy = (IEditablePolicy)gr.getEditableBaseObject(session, policy.toPolicyTO());
            PolicyRepository.getInstance().
                saveEditablePolicy(session, ePolicy);
        }

    }

    /**
     * Creates default Login Module for Security Questions.
     *
     */
    static void createQAndAKBALoginModule() {
        ISession session = J2seServerContext.getInstance().getServerSession();
        String id = "Q&AKBALogin";
        String name = "Q&A KBA Login";
        LoginModule module = (LoginModule) RealmRepository.getInstance().
            findLoginModuleById(session, id);
        if (module == null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
            History hist = History.getInstance();
            Date tc = hist.getCreationTime(oc, id);
            if (tc != null) {
                logger.info("Skip creation of " + oc.name() + ' ' + id + " - created before on " + tc);
            }
            else {
                // Created from the handler's simple name and linked to the SSFPolicy found by id.
                module = (LoginModule) LoginModuleFactory.getInstance().
                createLoginModule(session, id, name, QAndAKBALogin.class.getSimpleName());
                module.setAttribute("SSFPolicy",
                    (Policy) PolicyRepository.getInstance().findPolicyById(session,
                    "SSFPolicy", EnumConstant.ObjectClass.SSFPolicy));
                
                RealmRepository.getInstance().addLoginModule(session, module);
                hist.setCreationTime(oc, id, new Date());
                hist.save();
            }
        }
    }

    /**
     * Creates default Challenge Questions.
     *
     */
    static void createChallengeQuestions(){
        ISession session = J2seServerContext.getInstance().getServerSession();
        Collection<IChallengeQuestion> questions = ChallengeQuestionRepository.getInstance().findChallengeQuestionsByCriteria
                (session, null, true, null);
        // Existing questions are keyed by their exact Question text. A default is added only when
        // no stored question has that text, so a question whose text was edited counts as absent,
        // and its default is added again.
        Map<String,IChallengeQuestion> mapQuestions= new HashMap<String,IChallengeQuestion>();
        for (IChallengeQuestion question:questions){
           String strQuestion= question.getAttributeStringValueWithDefault("Question");
           mapQuestions.put(strQuestion, question);
        }
        for(String defaultChallengeMandatoryQuestions : EnumConstant.DefaultChallengeMandatoryQuestions.questions){
        	if(mapQuestions.containsKey(defaultChallengeMandatoryQuestions)){
        		continue;
        	}        	
            ChallengeQuestion challengeQuestion =ChallengeQuestionFactory.getInstance().
        	        createChallengeQuestion(session, null);
        	// The id and the name are both set to the generated UUID.
        	challengeQuestion.setId(challengeQuestion.getUUID());
        	challengeQuestion.setName(challengeQuestion.getUUID());
        	challengeQuestion.setAttribute("Question", defaultChallengeMandatoryQuestions);
        	// The mandatory defaults get MandatoryFlag true, and the second list gets false. All
        	// of them are marked as in use.
        	challengeQuestion.setAttribute("MandatoryFlag", true);
        	challengeQuestion.setAttribute("InUseFlag", true);
        	ChallengeQuestionRepository.getInstance().addChallengeQuestion(session, challengeQuestion);
        }
        
        for(String defaultInUseButNotMandatoryQuestions : EnumConstant.DefaultInUseButNotMandatoryQuestions.questions){
        	if(mapQuestions.containsKey(defaultInUseButNotMandatoryQuestions)){
        		continue;
        	}        	
            ChallengeQuestion challengeQuestion =ChallengeQuestionFactory.getInstance().
        	        createChallengeQuestion(session, null);
        	challengeQuestion.setId(challengeQuestion.getUUID());
        	challengeQuestion.setName(challengeQuestion.getUUID());
        	challengeQuestion.setAttribute("Question", defaultInUseButNotMandatoryQuestions);
        	challengeQuestion.setAttribute("MandatoryFlag", false);
        	challengeQuestion.setAttribute("InUseFlag", true);
        	ChallengeQuestionRepository.getInstance().addChallengeQuestion(session, challengeQuestion);
        }
    }

    /**
     * Creates default Login Module and Realm related to VASCO DP4Web.
     *
     */
    static void createDP4WebRelatedObjects() {
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());

        IMessageTemplate dp4WebActionCodeTemplate = (IMessageTemplate)query.
                findObjectByIdClass(session, "DP4WebActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        // Template sent to $userEmail, with $otp serving as the activation code in the body.
        if (dp4WebActionCodeTemplate == null) {
            Map<String,String> params = new HashMap<String, String>();
            params.put("_HandlerClass", DefaultMessageFactory.class.getSimpleName() );
            IEditableMessageTemplate template =
                (IEditableMessageTemplate)update.create(session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("DP4WebActivationCodeTemplate");
            template.setName("DP4Web Activation Code Template");
            template.setSender("\"Administrator\" <admin@mail.example>");
            template.setRecipientsTo(new String[] { "$userEmail" });
            template.setSubject("Digipass for Web Activation");
            template.setBody("Thank you for registering your Vasco Digipass for Web. Your activation code is $otp.\n");
            update.save(session, template, null);
            dp4WebActionCodeTemplate = (IMessageTemplate)query.
                findObjectByIdClass(session, "DP4WebActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IEventNotificationPolicy dp4WebPol = (IEventNotificationPolicy)query.
                findObjectByIdClass(session, "DP4WebEmailActivationCodePolicy", EnumConstant.ObjectClass.EventNotificationPolicy, null);
        // The policy reacts to the token GenerateOtp event, the same event as the EmailOTP policy,
        // and uses the default email channel found by id.
        if (dp4WebPol == null) {
            dp4WebPol = (IEventNotificationPolicy)
                    update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            dp4WebPol.setId("DP4WebEmailActivationCodePolicy");
            dp4WebPol.setName("DP4Web Email Activation Code Policy");
            dp4WebPol.setEventCategoryTypes(new EventCategoryTypePair[] {
                    EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Token,
                            EnumConstant.EventType.Token.GenerateOtp)
            });
            dp4WebPol.setTemplate1(dp4WebActionCodeTemplate);
            DeliveryChannel channel=(DeliveryChannel)mr.
                findDeliveryChannelById(session, "DefaultEmailDeliveryChannel");
            dp4WebPol.setDeliveryChannel1(channel);
            update.save(session, dp4WebPol, null);
        }


        String lmId = "DP4WebLogin";
        String lmName = "DP4Web Login";
        LoginModule module = (LoginModule) RealmRepository.getInstance().findLoginModuleById(session, lmId);
        // The login module has no History guard. Its login method is stored as an enum value, and
        // the notification policy is linked to it.
        if (module == null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
            module = (LoginModule) LoginModuleFactory.getInstance().
                createLoginModule(session, lmId, lmName, VascoDP4WebLogin.class.getSimpleName());
            module.setAttribute("_LoginMethod", LoginMethod.PASSWORD_FORM_BASED.getEnumValue());
            module.setAttribute("EventNotificationPolicy", dp4WebPol);
            RealmRepository.getInstance().addLoginModule(session, module);
        }

        History history = History.getInstance();
        String realmId = "DP4WebAuthRealm";
        String realmName = "DP4Web Auth Realm";
        AuthnRealm realm = (AuthnRealm) query.findObjectByIdClass(session, realmId, EnumConstant.ObjectClass.AuthnRealm, null);
        // The realm is created only if it was never recorded and is absent. SystemLookup is
        // required; SystemPasswordBasic goes into slot 1 if it is found, and the DP4Web login into
        // slot 2.
        if (history.getCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId) == null && realm == null) {
            realm = (AuthnRealm) update.create(session, EnumConstant.ObjectClass.AuthnRealm, null);
            realm.setId(realmId);
            realm.setName(realmName);
            ILookupModule lookupMod = RealmRepository.getInstance().findLookupModuleById(session, "SystemLookup");
            if (lookupMod == null)
                throw new QueryException.ObjectNotFound("No lookup module found for id=SystemLookup");
            realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), lookupMod);
            ILoginModule mod = RealmRepository.getInstance().findLoginModuleById(session, "SystemPasswordBasic");
            if (mod != null)
                realm.setAttribute(IAuthnRealm._DEF_LoginModule_01.getName(), mod);
            realm.setAttribute(IAuthnRealm._DEF_LoginModule_02.getName(), module);
            logger.info("saving realm " + realmId + ": " + lookupMod.getId() + ", " + realm.getLoginModules().get(0).getId() + ", ...");
            update.save(session, realm, null);
            history.setCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId, new Date());
        }
        // Saved even when nothing was recorded.
        history.save();
    }

    static void createDPMobile4WebRelatedObjects() {

		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();

		// Delivery channels
		MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());

		// Message templates
		// DP Mobile activation code template
		IMessageTemplate dpmActionCodeTemplate = (IMessageTemplate) query
				.findObjectByIdClass(session, "DPMobileActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
		// The mobile activation template uses ${event.link}, ${event.tokenSerNum} and
		// ${event.userActivationCode} as literal placeholders.
		if (dpmActionCodeTemplate == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", DefaultMessageFactory.class.getSimpleName());

			IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(session,
					EnumConstant.ObjectClass.MessageTemplate, params);

			template.setId("DPMobileActivationCodeTemplate");
			template.setName("DP Mobile Activation Code Template");
			template.setSender("noreply");
			template.setRecipientsTo(new String[]{"$userMobile"});
			template.setSubject("Digipass for Mobile Activation");

			template.setBody("Please download DIGIPASS for Mobile at ${event.link}, " +
					"Your identifier:${event.tokenSerNum}, Activation Password:${event.userActivationCode}\n");
			update.save(session, template, null);
			dpmActionCodeTemplate = (IMessageTemplate) query
					.findObjectByIdClass(session, "DPMobileActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
		}

		// A raw map, used both to create the channel and to complete a channel that was only
		// partly loaded.
		Map params = new HashMap();
		params.put("_HandlerClass", HttpDeliverer.class.getSimpleName());
		IDeliveryChannel dpmChannel = mr.findDeliveryChannelById(session, "DPMobileHTTPDeliveryChannel");
		if (dpmChannel == null) {
			DeliveryChannel newDPMChannel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
			newDPMChannel.setId("DPMobileHTTPDeliveryChannel");
			newDPMChannel.setName("DPMobileHTTPDeliveryChannel");

			newDPMChannel.setAttribute("Url",
					"http://api.clickatell.com/http/sendmsg?user=<CLICKATELL_USER>&password=<CLICKATELL_PASSWORD>&api_id=<CLICKATELL_API_ID>");

			newDPMChannel.setAttribute("Method", "POST");

			newDPMChannel.setAttribute("ParamNameFrom", "from");
			newDPMChannel.setAttribute("ParamNameTo", "to");
			newDPMChannel.setAttribute("ParamNameBody", "text");

			mr.addDeliveryChannels(session, newDPMChannel);
			dpmChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DPMobileHTTPDeliveryChannel");
		} else {
			// A channel that is not fully loaded is completed first, so that its Url attribute can
			// be read.
			if(!dpmChannel.isComplete()) {
				dpmChannel = (IDeliveryChannel) query.getCompleteObject(session, dpmChannel, null, params);
			}

			// Only a channel that still holds exactly the placeholder URL is changed. Any other
			// URL is kept.
			if (dpmChannel.getAttributeStringValue("Url").equals("http://api.clickatell.com/http/sendmsg?user=<CLICKATELL_USER>&password=<CLICKATELL_PASSWORD>&api_id=<CLICKATELL_API_ID>")) {
				// change default Url to dummy Url
				DeliveryChannel editableDPMChannel = (DeliveryChannel) J2seServerContext.getInstance()
						.getUpdateService().edit(session, dpmChannel, null);
				editableDPMChannel.setAttribute("Url",
						"http://api.clickatell.com/http/sendmsg?user=changeme&password=changeme&api_id=<CLICKATELL_API_ID>");

				J2seServerContext.getInstance().getUpdateService().save(session, editableDPMChannel, null);

				dpmChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DPMobileHTTPDeliveryChannel");
			}

		}


		// DP Mobile Action Code Policy
		IEventNotificationPolicy dp4WebPol = (IEventNotificationPolicy) query.findObjectByIdClass(session,
				"DPMobileSMSActivationCodePolicy", EnumConstant.ObjectClass.EventNotificationPolicy, null);
		// The policy reacts to the token GenerateUserActivationCode event and sends through the
		// HTTP channel above.
		if (dp4WebPol == null) {
			dp4WebPol = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy,
					null);
			dp4WebPol.setId("DPMobileSMSActivationCodePolicy");
			dp4WebPol.setName("DP Mobile SMS Activation Code Policy");
			dp4WebPol.setEventCategoryTypes(new EventCategoryTypePair[] { EventCategoryTypePair.valueOf(
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateUserActivationCode) });
			dp4WebPol.setTemplate1(dpmActionCodeTemplate);
			dp4WebPol.setDeliveryChannel1(dpmChannel);

			update.save(session, dp4WebPol, null);
		}

	}

    //create DP110 login module/auth realm
	static void createDP110RelatedObjects() {

		// Same login module and realm pattern as createDP4WebRelatedObjects, but without a
		// template or a notification policy.
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
        
        String lmId = "DP110Login", lmName = "DP110 Login";
        LoginModule module = (LoginModule)RealmRepository.getInstance().findLoginModuleById(session, lmId);
        if (module==null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
            module = (LoginModule) LoginModuleFactory.getInstance()
                .createLoginModule(session, lmId, lmName, VascoDP110Login.class.getSimpleName());
			module.setAttribute("_LoginMethod", LoginMethod.PASSWORD_FORM_BASED.getEnumValue());
            RealmRepository.getInstance().addLoginModule(session, module);
        }

        History history = History.getInstance();
        String realmId = "DP110AuthRealm", realmName = "DP110 Auth Realm";
        AuthnRealm realm = (AuthnRealm) query.findObjectByIdClass(session, realmId, EnumConstant.ObjectClass.AuthnRealm, null);
        if ( null==history.getCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId)
             && null==realm ) {
            //create auth realm: DP110AuthRealm, using SystemLookup,SystemPasswordBasic,DP110Login
            realm = (AuthnRealm) update.create(session, EnumConstant.ObjectClass.AuthnRealm, null);
            realm.setId(realmId);
            realm.setName(realmName);

            ILookupModule lookupMod = RealmRepository.getInstance().findLookupModuleById(session, "SystemLookup");
            if (lookupMod==null)
                throw new QueryException.ObjectNotFound("No lookup module found for id=SystemLookup");
			realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), lookupMod);

            ILoginModule mod;
            mod = RealmRepository.getInstance().findLoginModuleById(session, "SystemPasswordBasic");
			if (mod!=null)
            	realm.setAttribute(IAuthnRealm._DEF_LoginModule_01.getName(), mod);

            realm.setAttribute(IAuthnRealm._DEF_LoginModule_02.getName(), module);

            logger.info("saving realm "+realmId+": "+lookupMod.getId()+", "+realm.getLoginModules().get(0).getId()+", ...");
            update.save(session, realm, null);
            history.setCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId, new Date());
        }

        history.save();
    }


    /**
     * The configuration creators from here on share one pattern. They find the configuration by id
     * through ServerRepository; if it is absent, they create it through the update service with
     * the handler class as _HandlerClass, set its id, name and description, and save it through
     * gr. None of them is History-guarded.
     */
    private static void createWorkflowConfiguration(IServerContext serverContext) {
		ServerRepository sr = ServerRepository.getInstance();
		ISession session = serverContext.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "AdminWorkflowConfiguration", false, null);

		if (conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", AdminWorkflowConfiguration.class.getSimpleName());

			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
					EnumConstant.ObjectClass.Configuration, params);
		 	eConf.setId("AdminWorkflowConfiguration");
			eConf.setName("AdminWorkflowConfiguration");
			eConf.setDescription("Administrative Workflow Configuration");
			gr.save(session, eConf);
		}
	}

	private static void createDesktopLoginConfiguration(IServerContext serverContext) {
		ServerRepository sr = ServerRepository.getInstance();
		ISession session = serverContext.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "DesktopLoginConfiguration", false, null);

		if(conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", DesktopLoginConfiguration.class.getSimpleName());
			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
					EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("DesktopLoginConfiguration");
			eConf.setName("DesktopLoginConfiguration");
			eConf.setDescription("Desktop Login Configuration");
			gr.save(session, eConf);
		}
	}

	private static void createServerMonitoringConfiguration(IServerContext serverContext) {
		ServerRepository sr = ServerRepository.getInstance();
		ISession session = serverContext.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "ServerMonitoringConfiguration", false, null);

		if (conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", ServerMonitoringConfiguration.class.getSimpleName());

			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
					EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("ServerMonitoringConfiguration");
			eConf.setName("ServerMonitoringConfiguration");
			eConf.setDescription("Server Monitoring Configuration");
			gr.save(session, eConf);
		}
	}

    private static void createWsaConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "WSAConfiguration", false, null);

        if (conf == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", WSAConfiguration.class.getSimpleName());

            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("WSAConfiguration");
            eConf.setName("WSAConfiguration");
            eConf.setDescription("WSA Configuration");
            // The ignored file extensions start from the definition's default value, cast to a
            // string array.
            eConf.setAttribute(WSAConfiguration.DEF_IgnoreFileExts.getName(),
                    (String[])WSAConfiguration.DEF_IgnoreFileExts.getDefaultValue());
            gr.save(session, eConf);
        }
    }

    private static void createTokenImportConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        // Finds configurations by handler class rather than by id, so one stored under another id
        // is found as well. Only the first match is examined.
        Criterion crit = Restrictions.eq("handlerClass", TokenImportConfiguration.class.getSimpleName());
        Collection<IConfiguration> confs = sr.findConfigurationsByCriteria(session, crit, null);
        IConfiguration conf = confs.size()>0 ? confs.iterator().next() : null;

        Map<String, String> params = new HashMap<String, String>();
        // A match with any id other than TIU-Configuration is deleted and recreated under that id.
        // For example, a match with the id TokenImportConfiguration is deleted and a new
        // TIU-Configuration is created, while a match already named TIU-Configuration is left as
        // it is.
        if (conf!=null && !conf.getId().equals("TIU-Configuration")) {
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().edit(session,
                    conf, params);
            gr.delete(session, eConf);
            logger.info("Deleted existing TokenImportConfiguration id="+eConf.getId()+", will create again with id="+"TIU-Configuration");
            conf = null;
        }

        if (conf == null) {
            params.put("_HandlerClass", TokenImportConfiguration.class.getSimpleName());

            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("TIU-Configuration");
            eConf.setName("TIU-Configuration");
            eConf.setDescription("Token Import Utility Configuration");
            gr.save(session, eConf);
        }
    }

    private static void createLoginAccountConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "LoginAccountConfiguration", false, null);

        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", LoginAccountConfiguration.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("LoginAccountConfiguration");
            eConf.setName("LoginAccountConfiguration");
            eConf.setDescription("Login Account Configuration");
            // The usable login account statuses start from the definition's default.
            eConf.setAttribute(LoginAccountConfiguration.DEF_UsableLoginAccountStatus.getName(),
                    (String[])LoginAccountConfiguration.DEF_UsableLoginAccountStatus.getDefaultValue());
            gr.save(session, eConf);
        }
    }

    private static void createReportConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "ReportConfiguration", false, null);

        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", ReportConfiguration.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("ReportConfiguration");
            eConf.setName("ReportConfiguration");
            eConf.setDescription("Report Configuration");
            // The report header date format starts from the definition's default.
            eConf.setAttribute(ReportConfiguration.DEF_ReportHeaderDateFormat.getName(),
                    ReportConfiguration.DEF_ReportHeaderDateFormat.getDefaultValue());
            gr.save(session, eConf);
        }
    }

    private static void createConflictingRolePolicy(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "ConflictingRolePolicy", false, null);
        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", ConflictingRolePolicy.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("ConflictingRolePolicy");
            eConf.setName("ConflictingRolePolicy");
            eConf.setDescription("ConflictingRolePolicy Configuration");
            gr.save(session, eConf);
        }
    }

    /**
     * Creates the UCM configuration with defaults, or updates an existing one. The update clamps
     * the updater period, fills empty device lists and sets a missing HMAC key. In both cases the
     * background task first-run times are filled in afterwards.
     */
    private static void createUCMConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "UCMConfiguration", false, null);
        List listServer = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
        new UCMCsvImport();

        // The SHA2 key from the system key provider is used as the HMAC key when it is present.
        KeyInfo hmacSha256Key = KeyRepository.getInstance().findKeyById("SHA2");

        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", UCMConfiguration.class.getSimpleName());
            UCMEmergencyPeriod ep = createDefaultEmergentcyPeriod();
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("UCMConfiguration");
            eConf.setName("UCMConfiguration");
            eConf.setDescription("UCM Configuration");
            // default background task server: the first server found
            if ( (null!=listServer) && (listServer.size()>0) ){
                Server server = (Server)listServer.get(0);
                eConf.setAttribute("BackgroundTaskServer", server,
                        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
            }

            if (null!=hmacSha256Key){
                logger.debug("Hmac sha256 key found in repository, set hmac sha256 key in ucm configuration.");
                eConf.setAttribute("HmacKey", hmacSha256Key,
                        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
            }

            // Values that need JSON or multi-value handling are set on the transfer object and
            // merged back, rather than set on the configuration directly.
            BaseObjectTO to = eConf.toBaseObjectTO();

            to.setAttributeValue("UCMEmergencyPeriod", ep,
                    AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO);

            // The vendor and type lists match the DeviceVendor and DeviceType values that
            // createDevice stores on its devices.
            to.setAttributeValue("DeviceVendor",
                    new String[]{"Cisco","Huawei","Juniper","Topsec","Unix","DPtech"});
            to.setAttributeValue("DeviceType",
                    new String[]{"Switch","Router","Firewall","Server"});

            eConf.merge(to);
            gr.save(session, eConf);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            IEditableConfiguration editableUCMConf = (IEditableConfiguration) serverContext.getUpdateService()
                    .edit(session, conf, params);
            // An existing configuration is edited through its TO and saved even when nothing
            // changed.
            if (null!=editableUCMConf) {
                BaseObjectTO to = editableUCMConf.toBaseObjectTO();
                long ucmCredentialUpdaterPeriod = to.getAttributeLongValue(
                        "CredentialUpdaterPeriod");
                // A period of 0 is left alone. A nonzero period below the floor is raised to the
                // floor, so with a floor of F, a stored value from 1 to F - 1 becomes F.
                if ( 0!=ucmCredentialUpdaterPeriod
                    && ucmCredentialUpdaterPeriod < UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor().intValue() ){

                    logger.debug("Scheduled period value for UCM Credential Updater is below the minimum value" +
                            ", current value="+ucmCredentialUpdaterPeriod+", min value="+
                            UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor()+
                            ", rearrange scheduled period value to min value("+
                            UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor()+")");
                    to.setAttributeValue("CredentialUpdaterPeriod",
                            UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor());
                }

                // default device vendors and types when none are set
                if (to.getAttributeStringMultiValues("DeviceVendor")==null
                    || to.getAttributeStringMultiValues("DeviceVendor").length==0) {
                    to.setAttributeValue("DeviceVendor",
                        new String[]{"Cisco","Huawei","Juniper","Topsec","Unix","DPtech"});
                }
                if (to.getAttributeStringMultiValues("DeviceType")==null
                    || to.getAttributeStringMultiValues("DeviceType").length==0) {
                    to.setAttributeValue("DeviceType",
                        new String[]{"Switch","Router","Firewall","Server"});
                }


                // An unset HmacKey is filled with the key's UUID, stored as a BASEOBJECT
                // reference. An existing value is never replaced.
                String attrHmacKey = to.getAttributeStringValueWithDefault("HmacKey");
                if (null==attrHmacKey && null!=hmacSha256Key){
                    logger.debug("Hmac sha256 key found in repository, set hmac sha256 key in ucm configuration.");
                    to.setAttributeValue("HmacKey", hmacSha256Key.getUUID(),
                        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
                } else {
                    logger.debug("Hmac sha256 key not found or hmac attribute value is not null!" +
                            " attr="+attrHmacKey+", hmacSha256Key="+hmacSha256Key);
                }

                editableUCMConf.merge(to);

                gr.save(session, editableUCMConf);
            }
        }
        // Runs after either branch, so first-run times are filled in on every start.
        setBackgroundTaskFirstTimeDefaultValue(session,serverContext);
    }

    /**
     * Access policy for dynamic requesters, using the same find-or-create pattern without a
     * History guard.
     */
    private static void createUCMAccessPolicy(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "DynamicRequesterAccessPolicy", false, null);
        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", UCMAccessPolicy.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("DynamicRequesterAccessPolicy");
            eConf.setName("Dynamic Requester Access Policy");
            eConf.setDescription("Dynamic Requester Access Policy");
            gr.save(session, eConf);
        }
    }

    /**
     * Fills in each UCM background task's first-run time only when it is unset, so times an
     * administrator chose are kept.
     */
    private static void setBackgroundTaskFirstTimeDefaultValue(ISession session, IServerContext serverContext) {
        ServerRepository sr = com.galtenex.am.core.impl.ServerRepository.getInstance();
        IConfiguration conf = sr.findConfigurationById(session, "UCMConfiguration", false, null);
        if (conf != null) {
            Map<String, String> params = new HashMap<String, String>();
            IEditableConfiguration editableConf = (IEditableConfiguration)serverContext.getUpdateService().edit(session, conf, params);
            // Task start times are MIDNIGHT plus whole hours, where ONE_HOUR is 60*60*1000 =
            // 3,600,000 ms. The verifier runs at +0, the updater at +1 h, the expired-password
            // updater at +2 h, checkout overdue at +3 h, checkin overdue at +4 h, CSV import at +5
            // h and index reconciliation at +7 h.
            final long MIDNIGHT = IUCMBackgroundTask.FirstTimeRun.MIDNIGHT;
            final long ONE_HOUR = 60*60*1000;
            BaseObjectTO to = editableConf.toBaseObjectTO();
            if (to.getAttributeValue("CheckinOverdueTaskFirstTime") == null) {
                to.setAttributeValue("CheckinOverdueTaskFirstTime", new Date(MIDNIGHT+4*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CheckoutOverdueTaskFirstTime") == null) {
                to.setAttributeValue("CheckoutOverdueTaskFirstTime", new Date(MIDNIGHT+3*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CredentialUpdaterFirstTime") == null) {
                to.setAttributeValue("CredentialUpdaterFirstTime", new Date(MIDNIGHT+1*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CredentialUpdaterPasswordExpiredFirstTime") == null) {
                to.setAttributeValue("CredentialUpdaterPasswordExpiredFirstTime", new Date(MIDNIGHT+2*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("CredentialVerifierFirstTime") == null) {
                to.setAttributeValue("CredentialVerifierFirstTime", new Date(MIDNIGHT), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("UCMCsvImportTaskFirstTime") == null) {
                to.setAttributeValue("UCMCsvImportTaskFirstTime", new Date(MIDNIGHT+5*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            if (to.getAttributeValue("IndexReconciliationTaskFirstTime") == null) {
                to.setAttributeValue("IndexReconciliationTaskFirstTime", new Date(MIDNIGHT+7*ONE_HOUR), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            // Account discovery instead starts tomorrow at 06:00:00 local time. The millisecond
            // field is not reset and keeps the current value.
            if (to.getAttributeValue("AccountDiscoveryTaskFirstTime") == null){
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 6);
                cal.set(Calendar.MINUTE, 00);
                cal.set(Calendar.SECOND, 0);
                to.setAttributeValue("AccountDiscoveryTaskFirstTime", cal.getTime(), AttributeTO.DataType.TIMESTAMP, AttributeTO.EncryptionFlag.NO);
            }
            // Merged and saved on every start, even when no attribute was missing.
            editableConf.merge(to);
            gr.save(session, editableConf);
        }
    }

    /**
     * Builds the default emergency period. Days 1 to 5 get two time ranges, (20,0)-(23,59) and
     * (0,0)-(8,0). Days 6, 0 and 100 get one full-day range, (0,0)-(23,59). Two holidays are
     * added.
     */
    static UCMEmergencyPeriod createDefaultEmergentcyPeriod() {
        // workday range (1 - 5)
        UCMEmergencyPeriod.TimeRange trWorkday1 = new UCMEmergencyPeriod.TimeRange(20, 0, 23, 59);
        UCMEmergencyPeriod.TimeRange trWorkday2 = new UCMEmergencyPeriod.TimeRange(0, 0, 8, 0);
        // holiday range (0, 6, 100)
        UCMEmergencyPeriod.TimeRange trHoliday = new UCMEmergencyPeriod.TimeRange(0, 0, 23, 59);

        UCMEmergencyPeriod ep = new UCMEmergencyPeriod();
        for (int day = 1; day <= 5; day++) {
            ep.addTimeRange(day, trWorkday1);
            ep.addTimeRange(day, trWorkday2);
        }
        ep.addTimeRange(6, trHoliday);
        ep.addTimeRange(0, trHoliday);
        ep.addTimeRange(100, trHoliday);

        // Holiday date
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Holidays are dates in the current year and the next. During year Y the strings are
        // 25/12/Y and 01/01/(Y+1), parsed with dd/MM/yyyy in the default time zone.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        StringBuffer christmastDay = new StringBuffer("25/12/");
        christmastDay.append(currentYear);
        StringBuffer newYearDate = new StringBuffer("01/01/");
        newYearDate.append(currentYear + 1);

        // A parse failure is only printed. The period is returned without the holiday that failed
        // and any holiday after it.
        try {
            ep.addHoliday(formatter.parse(christmastDay.toString()), "Lbl_Christmas");
            ep.addHoliday(formatter.parse(newYearDate.toString()), "Lbl_NewYear");
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return ep;
    }

    /**
     * Ensures three password safes, each History-guarded. ReconSafe has password update on
     * check-in disabled and a maximum expiry of 365 days, DefaultSafe keeps its defaults, and the
     * third safe gets a password mask.
     */
    static void createUCMSafe(BaseServerContext cx) {
        LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
        History hist = History.getInstance();
        // Each UCM creator checks the licence itself, so it also does nothing when called directly
        // on a server without UCM.
        if (!lic.getUCMModule().isEnabled()) {
            logger.info("UCM not enabled - skip creating UCMSafe");
            return;
        }
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        Date tc;
        // ReconSafe
        String idReconSafe = "ReconSafe";
        PasswordSafe reconSafe = (PasswordSafe)query.findObjectByIdClass(session, idReconSafe, EnumConstant.ObjectClass.PasswordSafe, null);
        if (reconSafe == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordSafe, idReconSafe);
            if (tc != null) {
                logger.info("Skip creation of password safe ReconSafe - created before on " + tc);
            } else {
                reconSafe = (PasswordSafe)update.create(session, EnumConstant.ObjectClass.PasswordSafe, null);
                reconSafe.setMandatoryFields("ReconSafe", "ReconSafe", "ReconSafe");
                reconSafe.setAttribute("DisablePasswordUpdateOnCheckIn", Boolean.TRUE);
                reconSafe.setAttribute("PasswordMaxExpiryDays", 365);
                update.save(session, reconSafe, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordSafe, idReconSafe, new Date());
                hist.save();
            }
        }
        // Default Safe
        String idDefaultSafe = "DefaultSafe";
        PasswordSafe defSafe = (PasswordSafe)query.findObjectByIdClass(session, idDefaultSafe, EnumConstant.ObjectClass.PasswordSafe, null);
        if (defSafe == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordSafe, idDefaultSafe);
            if (tc != null) {
                logger.info("Skip creation of password safe DefaultSafe - created before on " + tc);
            } else {
                defSafe = (PasswordSafe)update.create(session, EnumConstant.ObjectClass.PasswordSafe, null);
                defSafe.setMandatoryFields("DefaultSafe", "DefaultSafe", "DefaultSafe");
                update.save(session, defSafe, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordSafe, idDefaultSafe, new Date());
                hist.save();
            }
        }
        // AS400 Safe
        String idAS400Safe = "AS400Safe";
        PasswordSafe as400Safe = (PasswordSafe)query.findObjectByIdClass(session, idAS400Safe, EnumConstant.ObjectClass.PasswordSafe, null);
        if (as400Safe == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordSafe, idAS400Safe);
            if (tc != null) {
                logger.info("Skip creation of password safe AS400Safe - created before on " + tc);
            } else {
                as400Safe = (PasswordSafe)update.create(session, EnumConstant.ObjectClass.PasswordSafe, null);
                as400Safe.setMandatoryFields("AS400Safe", "AS400Safe", "AS400Safe");
                as400Safe.setAttribute(IPasswordSafe.DEF_PasswordMask.getName(), "NN9NNNNNN");
                update.save(session, as400Safe, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordSafe, idAS400Safe, new Date());
                hist.save();
            }
        }
    }

    /**
     * Ensures the four default target resources, each History-guarded, with example host or
     * connection attributes. Their ids match the four resource constants at the top of the class.
     */
    static void createUCMTargetResource(BaseServerContext cx) {
        LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
        History hist = History.getInstance();
        if (!lic.getUCMModule().isEnabled()) {
            logger.info("UCM not enabled - skip creating UCMTargetResource");
            return;
        }
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        PasswordTargetResource res;
        Date tc;
        // Default AS400 Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultAS400Resource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultAS400Resource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultAS400Resource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", AS400TargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultAS400Resource", "DefaultAS400Resource", AS400TargetResource.class);
                res.setAttribute("host", "PUB1.RZKH.DE");
                res.setAttribute("port", "23");
                res.setAttribute("UserId", "DEMOUSER");
                res.setAttribute("Password", "PASSWORD_PLACEHOLDER");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultAS400Resource", new Date());
                hist.save();
            }
        }
        // Default JDBC Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultJdbcResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultJdbcResource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultJdbcResource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", JdbcTargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultJdbcResource", "DefaultJdbcResource", JdbcTargetResource.class);
                // The driver and database type come from the connector enum entry used here. The
                // URL points at a local database.
                res.setAttribute("JdbcDriver", UCMJdbcConnectorEnum.MSSQL.getDbDriver());
                res.setAttribute("JdbcType",  UCMJdbcConnectorEnum.MSSQL.getDbType());
                res.setAttribute("JdbcUrl", "jdbc:sqlserver://localhost:1433;databaseName=tempdb");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultJdbcResource", new Date());
                hist.save();
            }
        }
        // Default Unix Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultUnixResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultUnixResource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultUnixResource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", UnixTargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultUnixResource", "DefaultUnixResource", UnixTargetResource.class);
                res.setAttribute("host", "localhost");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultUnixResource", new Date());
                hist.save();
            }
        }
        // Default Windows Ressource
        res = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultWindowsResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
        if (res == null) {
            tc = hist.getCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultWindowsResource");
            if (tc != null) {
                logger.info("Skip creation of password target resource DefaultWindowsResource - created before on " + tc);
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("_HandlerClass", WindowsTargetResource.class.getSimpleName());
                res = (PasswordTargetResource)update.create(session, EnumConstant.ObjectClass.PasswordTargetResource, params);
                res.setMandatoryFields("DefaultWindowsResource", "DefaultWindowsResource", WindowsTargetResource.class);
                res.setAttribute("serverName", "127.0.0.1");
                update.save(session, res, null);
                hist.setCreationTime(EnumConstant.ObjectClass.PasswordTargetResource, "DefaultWindowsResource", new Date());
                hist.save();
            }
        }
    }

	/**
	 * Ensures four demo credentials, one per default target resource. Each is History-guarded and
	 * sits in its own try block, so one failure does not stop the others. Failures are logged at
	 * error level, with only the exception object.
	 */
	static void createUCMCredential(BaseServerContext cx) {
		LicenceModule.Licence lic = LicenceModule.getLicence(cx,
			cx.getCompleteServer()
		);
        History hist = History.getInstance();
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating UCMCredential");
			return;
		}
		
		UCMRepository repository = new UCMRepository(cx);
		final IQueryService query = J2seServerContext.getInstance().getQueryService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		UCMCredentialTO credentialTO = null;
        // DefaultSafe holds three of the credentials. The first credential uses its own safe,
        // found by id inside its block.
        PasswordSafe safe = (PasswordSafe) query.findObjectByIdClass(session, "DefaultSafe", EnumConstant.ObjectClass.PasswordSafe, null);
        
		// A credential recorded in the history is not created again, even if it was deleted since
		final String AS400_CREDENTIAL = "DefaultAS400Credential";
		try {
            credentialTO = repository.getCredentialTOById(session, AS400_CREDENTIAL, false);

            if (credentialTO == null) {
                Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, AS400_CREDENTIAL);
                if (tc != null) {
                    logger.info("Skip creation of credential " + AS400_CREDENTIAL + " - created before on " + tc);
                } else {
                    PasswordSafe as400Safe;
                    as400Safe = (PasswordSafe) query.findObjectByIdClass(session, "AS400Safe", EnumConstant.ObjectClass.PasswordSafe, null);
                    
                    PasswordTargetResource as400Resource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultAS400Resource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                    // prepareNewCredential builds the credential for the given resource and safe.
                    // Its TO then gets the demo user id and password.
                    credentialTO = cx.getUCMService().prepareNewCredential(session, as400Resource, as400Safe, EnumConstant.ObjectClass.UCMCredential, AS400_CREDENTIAL).toCredentialTO();
                    Password password = new Password("password8");
                    credentialTO.setPassword(password);
                    credentialTO.setUserId("as400user");
                    // Each demo credential is created disabled, without automatic password update
                    // or forced check-in, and needs one approval level.
                    credentialTO.setAutoPasswordUpdate(false);
                    credentialTO.setForceCheckIn(false);
                    credentialTO.setRequiredApprovalLevels(1);
                    credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());
                        
                    IUCMCredential as400Credential = new UCMCredential(credentialTO);
                    IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                    // amadmin becomes Approver at level 1, and demouser becomes Requester at level
                    // 0. Both are looked up by id, and initServerData creates them before the UCM
                    // block.
                    as400Credential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(as400Credential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                    principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                                        as400Credential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(as400Credential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                    // The save parameters ask for role assignments to be saved with the
                    // credential, so the two privileges above are stored.
                    UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                    saveCriteria.setSaveRoleAssignment(true);
                    cx.getUCMService().updateCredential(session, as400Credential, saveCriteria);
                    hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, AS400_CREDENTIAL, new Date());
                    hist.save();
                }
            }
		} catch (Exception e) {
            logger.error(e);
		}
		
		final String JDBC_CREDENTIAL = "DefaultJdbcCredential";
		try {
            credentialTO = repository.getCredentialTOById(session, JDBC_CREDENTIAL, false);

            if (credentialTO == null) {
                Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, JDBC_CREDENTIAL);
                if (tc != null) {
                    logger.info("Skip creation of credential " + JDBC_CREDENTIAL + " - created before on " + tc);
                } else {
                                            
                    PasswordTargetResource jdbcResource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultJdbcResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                    credentialTO = cx.getUCMService().prepareNewCredential(session, jdbcResource, safe, EnumConstant.ObjectClass.UCMCredential, JDBC_CREDENTIAL).toCredentialTO();
                    Password password = new Password("password");
                    credentialTO.setPassword(password);
                    credentialTO.setUserId("JdbcUser");
                    credentialTO.setAutoPasswordUpdate(false);
                    credentialTO.setForceCheckIn(false);
                    credentialTO.setRequiredApprovalLevels(1);
                    credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());
                    
                        IUCMCredential jdbcCredential = new UCMCredential(credentialTO);
                        IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                        jdbcCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(jdbcCredential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                        principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                        jdbcCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(jdbcCredential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                        saveCriteria.setSaveRoleAssignment(true);
                        cx.getUCMService().updateCredential(session, jdbcCredential, saveCriteria);
                        hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, JDBC_CREDENTIAL, new Date());
                        hist.save();
                    }
                }
		} catch (Exception e) {
			logger.error(e);
		}
		
		final String UNIX_CREDENTIAL = "DefaultUnixCredential";
		try {
            credentialTO = repository.getCredentialTOById(session, UNIX_CREDENTIAL, false);

		if (credentialTO == null) {
                    Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, UNIX_CREDENTIAL);
                    if (tc != null) {
                        logger.info("Skip creation of credential " + UNIX_CREDENTIAL + " - created before on " + tc);
                    } else {
                                                
                        PasswordTargetResource unixResource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultUnixResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                        credentialTO = cx.getUCMService().prepareNewCredential(session, unixResource, safe, EnumConstant.ObjectClass.UCMCredential, UNIX_CREDENTIAL).toCredentialTO();
                        Password password = new Password("password");
                        credentialTO.setPassword(password);
                        credentialTO.setUserId("user1");
                        credentialTO.setAutoPasswordUpdate(false);
                        credentialTO.setForceCheckIn(false);
                        credentialTO.setRequiredApprovalLevels(1);
                        credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());

                                                
                        IUCMCredential unixCredential = new UCMCredential(credentialTO);
                        IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                        unixCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(unixCredential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                        principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                        unixCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(unixCredential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                        saveCriteria.setSaveRoleAssignment(true);
                        cx.getUCMService().updateCredential(session, unixCredential, saveCriteria);
                        hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, UNIX_CREDENTIAL, new Date());
                        hist.save();
                    }
                }
		} catch (Exception e) {
			logger.error(e);
		}
		
		final String WINDOWS_CREDENTIAL = "DefaultWindowsCredential";
		try {
		credentialTO = repository.getCredentialTOById(session, WINDOWS_CREDENTIAL, false);
		
		if (credentialTO == null) {
                    Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredential, WINDOWS_CREDENTIAL);
                    if (tc != null) {
                        logger.info("Skip creation of credential " + WINDOWS_CREDENTIAL + " - created before on " + tc);
                    } else {
                                                
                        PasswordTargetResource windowsResource = (PasswordTargetResource)query.findObjectByIdClass(session, "DefaultWindowsResource", EnumConstant.ObjectClass.PasswordTargetResource, null);
                        credentialTO = cx.getUCMService().prepareNewCredential(session, windowsResource, safe, EnumConstant.ObjectClass.UCMCredential, WINDOWS_CREDENTIAL).toCredentialTO();
                        Password password = new Password("password");
                        credentialTO.setPassword(password);
                        credentialTO.setUserId("WindowsUser");
                        credentialTO.setAutoPasswordUpdate(false);
                        credentialTO.setForceCheckIn(false);
                        credentialTO.setRequiredApprovalLevels(1);
                        credentialTO.setStatus(EnumConstant.ObjectStatus.Disabled.name());

                                                
                        IUCMCredential windowsCredential = new UCMCredential(credentialTO);
                        IPrincipal principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "amadmin", EnumConstant.ObjectClass.User, null);
                        windowsCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(windowsCredential, principal, IUCMConstant.Role.Approver, 1, System.currentTimeMillis()));
                        principal = (IPrincipal) cx.getQueryService().findObjectByIdClass(session, "demouser", EnumConstant.ObjectClass.User, null);
                        windowsCredential.assignRoleToPrincipal(com.galtenex.am.core.auth.Session.SERVER_SESSION, new UCMCredentialPrivilege(windowsCredential,principal, IUCMConstant.Role.Requester,  0, System.currentTimeMillis()));
                        UCMSaveParamCredentialTO saveCriteria = new UCMSaveParamCredentialTO(false);
                        saveCriteria.setSaveRoleAssignment(true);
                        cx.getUCMService().updateCredential(session, windowsCredential, saveCriteria);
                        hist.setCreationTime(EnumConstant.ObjectClass.UCMCredential, WINDOWS_CREDENTIAL, new Date());
                        hist.save();
                    }
                }
		} catch (Exception e) {
			logger.error(e);
		}
		
	}
	
	private static void createUCMIndex(BaseServerContext serverContext) {
		LicenceModule.Licence lic = LicenceModule.getLicence(serverContext,
				serverContext.getCompleteServer()
			);
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating Index");
			return;
		}
		// Builds the credential index only when its directory does not exist yet, covering every
		// available credential. Once the directory exists, this step does nothing.
		if (!IUCMIndex.DIR_INDEX.exists()) {
			UCMRepositoryCredential repositoryCredential = new UCMRepositoryCredential(serverContext);
			repositoryCredential.createIndexAllAvailableCredentialTO(serverContext.getServerSession());

		}
	}

	/**
	 * Creates the default network and server device entries when the UCM module
	 * is enabled. Each creation is recorded in the history, so a device that was
	 * created once and later removed is not created again.
	 */
	private static void createDevice(BaseServerContext cx) {
		LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
		History hist = History.getInstance();
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating Device");
			return;
		}
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		// Every device follows one pattern: find it by id; if it is absent and was never recorded,
		// create it with the same id, name and description, set its vendor and type (and sometimes
		// a model), save it and record the time.
		Device device = (Device) query.findObjectByIdClass(session, "Cisco-Router", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Cisco-Router");
			if (tc != null) {
				logger.info("Skip creation of device Cisco-Router - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Cisco-Router");
				device.setName("Cisco-Router");
				device.setDescription("Cisco-Router");
				device.setAttribute("DeviceVendor", "Cisco");
				// The vendor and type strings are among the DeviceVendor and DeviceType defaults
				// of createUCMConfiguration.
				device.setAttribute("DeviceType", "Router");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Cisco-Router", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Cisco-Switch", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Cisco-Switch");
			if (tc != null) {
				logger.info("Skip creation of device Cisco-Switch - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Cisco-Switch");
				device.setName("Cisco-Switch");
				device.setDescription("Cisco-Switch");
				device.setAttribute("DeviceVendor", "Cisco");
				device.setAttribute("DeviceType", "Switch");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Cisco-Switch", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Huawei-Router", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Router");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Router - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Router");
				device.setName("Huawei-Router");
				device.setDescription("Huawei-Router");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Router");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Router", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Huawei-Switch", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Switch");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Switch - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Switch");
				device.setName("Huawei-Switch");
				device.setDescription("Huawei-Switch");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Switch");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Switch", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Huawei-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Firewall");
				device.setName("Huawei-Firewall");
				device.setDescription("Huawei-Firewall");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Firewall", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Unix-Server", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server");
				device.setName("Unix-Server");
				device.setDescription("Unix-Server");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Unix-Server-Linux", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server-Linux");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server-Linux - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server-Linux");
				device.setName("Unix-Server-Linux");
				device.setDescription("Unix-Server-Linux");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");
				// DeviceModel is set only on the model-specific entries.
				device.setAttribute("DeviceModel", "Linux");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server-Linux", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Unix-Server-Solaris", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server-Solaris");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server-Solaris - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server-Solaris");
				device.setName("Unix-Server-Solaris");
				device.setDescription("Unix-Server-Solaris");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");
				device.setAttribute("DeviceModel", "Solaris");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server-Solaris", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Unix-Server-AIX", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Unix-Server-AIX");
			if (tc != null) {
				logger.info("Skip creation of device Unix-Server-AIX - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Unix-Server-AIX");
				device.setName("Unix-Server-AIX");
				device.setDescription("Unix-Server-AIX");
				device.setAttribute("DeviceVendor", "Unix");
				device.setAttribute("DeviceType", "Server");
				device.setAttribute("DeviceModel", "AIX");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Unix-Server-AIX", new Date());
				hist.save();
			}
		}

		device = (Device) query.findObjectByIdClass(session, "Juniper-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Juniper-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device Juniper-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Juniper-Firewall");
				device.setName("Juniper-Firewall");
				device.setDescription("Juniper-Firewall");
				device.setAttribute("DeviceVendor", "Juniper");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Juniper-Firewall", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "DPtech-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "DPtech-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device DPtech-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("DPtech-Firewall");
				device.setName("DPtech-Firewall");
				device.setDescription("DPtech-Firewall");
				device.setAttribute("DeviceVendor", "DPtech");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "DPtech-Firewall", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Huawei-Firewall-H3C3040", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Huawei-Firewall-H3C3040");
			if (tc != null) {
				logger.info("Skip creation of device Huawei-Firewall-H3C3040 - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Huawei-Firewall-H3C3040");
				device.setName("Huawei-Firewall-H3C3040");
				device.setDescription("Huawei-Firewall-H3C3040");
				device.setAttribute("DeviceVendor", "Huawei");
				device.setAttribute("DeviceType", "Firewall");
				device.setAttribute("DeviceModel", "H3C 30-40");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Huawei-Firewall-H3C3040", new Date());
				hist.save();
			}
		}
		device = (Device) query.findObjectByIdClass(session, "Topsec-Firewall", ObjectClass.Device, null);
		if (device == null) {
			Date tc = hist.getCreationTime(ObjectClass.Device, "Topsec-Firewall");
			if (tc != null) {
				logger.info("Skip creation of device Topsec-Firewall - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<>();
				device = (Device) update.create(session, ObjectClass.Device, params);
				device.setId("Topsec-Firewall");
				device.setName("Topsec-Firewall");
				device.setDescription("Topsec-Firewall");
				device.setAttribute("DeviceVendor", "Topsec");
				device.setAttribute("DeviceType", "Firewall");

				update.save(session, device, null);
				hist.setCreationTime(ObjectClass.Device, "Topsec-Firewall", new Date());
				hist.save();
			}
		}
	}

	/**
	 * Ensures the default shell script templates. Each one is History-guarded and stores a
	 * change-password script, a reset-password script or both, as source text. It also stores the
	 * target resource handlers it applies to, a shell prompt and, when the device exists, a link
	 * to a device created by createDevice.
	 */
	private static void createUCMShellScriptTemplate(BaseServerContext cx) {
		LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
		History hist = History.getInstance();

		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating UCMShellScriptTemplate");
			return;
		}

		// Shell Script Templates
		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();

		ShellScriptTemplate unixShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultUnixShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (unixShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultUnixShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultUnixShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				unixShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				unixShellScriptTemplate.setId("DefaultUnixShellScriptTemplate");
				unixShellScriptTemplate.setName("DefaultUnixShellScriptTemplate");
				// The script text uses the variables session, userId, oldPassword, newPassword,
				// timeout and logger. Each step calls session.sendWait with a command and the
				// pattern expected in the reply, and turns an SshException into a UCMException.
				unixShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*exist.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				unixShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				// The shell-based templates apply to the shell target resource handler and use a
				// "$" prompt.
				unixShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				unixShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server", EnumConstant.ObjectClass.Device, null);
				// The device link is optional: when the device is missing, the template is saved
				// without it.
				if (device != null) {
					unixShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, unixShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultUnixShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate linuxShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultLinuxShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (linuxShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultLinuxShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultLinuxShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				linuxShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				linuxShellScriptTemplate.setId("DefaultLinuxShellScriptTemplate");
				linuxShellScriptTemplate.setName("DefaultLinuxShellScriptTemplate");
				// This template's change script starts with a bare passwd for the logged-in user
				// and waits for a prompt containing current. Its prompts expect retype rather than
				// re-enter.
				linuxShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd\", \".*current.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]etype.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				linuxShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]etype.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				linuxShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				linuxShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server-Linux", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					linuxShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, linuxShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultLinuxShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate AIXShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultAIXShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (AIXShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultAIXShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultAIXShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				AIXShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				AIXShellScriptTemplate.setId("DefaultAIXShellScriptTemplate");
				AIXShellScriptTemplate.setName("DefaultAIXShellScriptTemplate");
				// These scripts wait for "again" prompts and finish on a $ or # prompt. The reset
				// script ends with pwdadm -c for the user.
				AIXShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[O|o]ld.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[A|a]gain.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*(\\\\$|\\\\#).*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				AIXShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[A|a]gain.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*(\\\\$|\\\\#).*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send pwdadm command to avoid force change password\");\n    session.sendWait(\"pwdadm -c \"+userId, \".*(\\\\$|\\\\#).*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send pwdadm command failed\", e);\n    throw new UCMException(\"Send pwdadm command failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				AIXShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				AIXShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server-AIX", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					AIXShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, AIXShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultAIXShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate solarisShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultSolarisShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (solarisShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultSolarisShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultSolarisShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				solarisShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				solarisShellScriptTemplate.setId("DefaultSolarisShellScriptTemplate");
				solarisShellScriptTemplate.setName("DefaultSolarisShellScriptTemplate");
				solarisShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*exist.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send old password\");\n    session.sendWait(oldPassword, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send old password failed\", e);\n    throw new UCMException(\"Send old password failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Change password succeed\");\n");
				solarisShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send passwd command\");\n    session.sendWait(\"passwd \"+userId, \".*[N|n]ew.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send passwd command failed\", e);\n    throw new UCMException(\"Send passwd command failed\", e);\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*[R|r]e-enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password failed\", e);\n    throw new UCMException(\"Send new password failed\", e);\n}\n\ntry {\n    logger.info(\"Send confirm new password\");\n    session.sendWait(newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Confirm new password failed\", e);\n    throw new UCMException(\"Confirm new password failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");\n");
				solarisShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.UNIX_TARGET_RESOURCE.getShortHandlerClass() });
				solarisShellScriptTemplate.setAttribute("prompt.shellPrompt", "$");

				// This template is linked to the generic Unix-Server entry rather than to a
				// model-specific one.
				Device device = (Device) query.findObjectByIdClass(session, "Unix-Server", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					solarisShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, solarisShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultSolarisShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate ciscoShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultCiscoShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (ciscoShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultCiscoShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultCiscoShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				ciscoShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				ciscoShellScriptTemplate.setId("DefaultCiscoShellScriptTemplate");
				ciscoShellScriptTemplate.setName("DefaultCiscoShellScriptTemplate");
				// This SSH network template first enters privileged mode with the superuser
				// credential's password, then changes the user's password and writes the
				// configuration. The script throws when that credential or its password is null.
				ciscoShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send enable command\");\n    session.sendWait(\"enable\", \".*[P|p]assword.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send enable command failed\", e);\n    throw new UCMException(\"Send enable command failed\", e);\n}\n\ntry {\n    logger.info(\"Send enable password\");\n    if(superuserCredential == null || superuserCredential.getPassword() == null)\n        throw new UCMException(\"superuser credential or password is null\");\n\n    session.sendWait(superuserCredential.getPassword().getClearValue(), \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send enable password failed\", e);\n    throw new UCMException(\"Send enable password failed\", e);\n}\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Change password succeed\");");
				ciscoShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");");
				ciscoShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.SSH_CISCO_TARGET_RESOURCE.getShortHandlerClass() });
				ciscoShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Cisco-Switch", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					ciscoShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, ciscoShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultCiscoShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate networkDeviceCiscoRouterShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultNetworkDeviceCiscoRouterShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (networkDeviceCiscoRouterShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceCiscoRouterShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultNetworkDeviceCiscoRouterShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				networkDeviceCiscoRouterShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				networkDeviceCiscoRouterShellScriptTemplate.setId("DefaultNetworkDeviceCiscoRouterShellScriptTemplate");
				networkDeviceCiscoRouterShellScriptTemplate.setName("DefaultNetworkDeviceCiscoRouterShellScriptTemplate");
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("script.reset.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.telnet.TelnetException;\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Reset password succeed\");");
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.telnet.TelnetException;\n\ntry {\n    logger.info(\"Send enable command\");\n    session.sendWait(\"enable\", \".*[P|p]assword.*\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send enable command failed\", e);\n    throw new UCMException(\"Send enable command failed\", e);\n}\n\ntry {\n    logger.info(\"Send enable password\");\n    if(superuserCredential == null || superuserCredential.getPassword() == null)\n        throw new UCMException(\"superuser credential or password is null\");\n\n    session.sendWait(superuserCredential.getPassword().getClearValue(), \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send enable password failed\", e);\n    throw new UCMException(\"Send enable password failed\", e);\n}\n\ntry {\n    logger.info(\"Enter Configuration\");\n    session.sendWait(\"configure terminal\", \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter Configuration failed\", e);\n    throw new UCMException(\"Enter Configuration failed\", e);\n}\n\ntry {\n    logger.info(\"Send change password command\");\n    session.sendWait(\"username \" + userId + \" password \" + newPassword, \"(config)\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send change password command failed\", e);\n    throw new UCMException(\"Send change password command failed\", e);\n}\n\ntry {\n    logger.info(\"Send exit command\");\n    session.sendWait(\"end\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Send exit command failed\", e);\n    throw new UCMException(\"Send exit command failed\", e);\n}\n\ntry {\n    logger.info(\"Enter save command\");\n    session.sendWait(\"write memory\", \"#\", true, timeout);\n} catch (TelnetException e) {\n    logger.error(\"Enter save command failed\", e);\n    throw new UCMException(\"Enter save command failed\", e);\n}\n\nlogger.info(\"Change password succeed\");");
				// The router template's scripts catch TelnetException, and its connection protocol
				// is stored as TELNET. The other network templates use SSH.
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("connection.protocol", "telnet".toUpperCase());
				// The network device templates apply to the network device target resource handler
				// and use a ">" prompt.
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				networkDeviceCiscoRouterShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Cisco-Router", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					networkDeviceCiscoRouterShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, networkDeviceCiscoRouterShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceCiscoRouterShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate networkDeviceJuniperFirewallShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultJuniperFirewallShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (networkDeviceJuniperFirewallShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultJuniperFirewallShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultJuniperFirewallShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				networkDeviceJuniperFirewallShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				networkDeviceJuniperFirewallShellScriptTemplate.setId("DefaultJuniperFirewallShellScriptTemplate");
				networkDeviceJuniperFirewallShellScriptTemplate.setName("DefaultJuniperFirewallShellScriptTemplate");
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.telnet.TelnetException;\n\ntry {\n     logger.info(\"Send new password\");\n     session.sendWait(\"set admin password \" + newPassword, \".*->.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send new password failed\");\n     throw new UCMException(\"Send new password failed\");\n} \n\nlogger.info(\"Change password succeed\");");
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Juniper-Firewall", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					networkDeviceJuniperFirewallShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, networkDeviceJuniperFirewallShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultJuniperFirewallShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate networkDeviceDPtechShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultDPtechFirewallShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (networkDeviceDPtechShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultDPtechFirewallShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultDPtechFirewallShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				networkDeviceDPtechShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				networkDeviceDPtechShellScriptTemplate.setId("DefaultDPtechFirewallShellScriptTemplate");
				networkDeviceDPtechShellScriptTemplate.setName("DefaultDPtechFirewallShellScriptTemplate");
				networkDeviceDPtechShellScriptTemplate.setAttribute("script.change.password", "import com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n     logger.info(\"Send conf command\");\n     session.sendWait(\"conf\", \".*].*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send conf command failed\");\n     throw new UCMException(\"Send conf command failed\");\n}\n\ntry {\n     logger.info(\"Send local-user command\");\n     session.sendWait(\"local-user \"+userId , \".*].*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send local-user command failed\");\n     throw new UCMException(\"Send local-user command failed\");\n}\n\ntry {\n     logger.info(\"Send new password\");\n     session.sendWait(\"password \"+newPassword, \".*success.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send new password failed\");\n     throw new UCMException(\"Send new password failed\");\n}\n\ntry {\n     logger.info(\"back to view mode\");\n     session.sendWait(\"end\", \".*>.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"back to view mode failed\");\n     throw new UCMException(\"back to view mode failed\");\n}\n\ntry {\n     logger.info(\"save file\");\n     session.sendWait(\"write file\", \".*>.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"save file failed\");\n     throw new UCMException(\"save file failed\");\n}\n\nlogger.info(\"Change password succeed\");");
				networkDeviceDPtechShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				networkDeviceDPtechShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				networkDeviceDPtechShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "DPtech-Firewall", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					networkDeviceDPtechShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, networkDeviceDPtechShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultDPtechFirewallShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate huaweiH3C3040ShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (huaweiH3C3040ShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				huaweiH3C3040ShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				huaweiH3C3040ShellScriptTemplate.setId("DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate");
				huaweiH3C3040ShellScriptTemplate.setName("DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate");
				// This reset script ends with sendNoWait calls that answer the save confirmation
				// and file name prompts without waiting for a reply.
				huaweiH3C3040ShellScriptTemplate.setAttribute("script.reset.password", "/*\n * Default Huawei H3C 30-40 Shell Script Template\n * \n * == Sample code to retrieve and send privilege password == \n * IUCMCredential privilegeCredential = targetResource\n *       .getPrivilegedCredential();\n * String privilegePassword = privilegeCredential\n *       .getPassword().getClearValue();\n * session.sendWait(privilegePassword, \".*#*\", true, timeout);\n */\n\n\nimport com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n     logger.info(\"Send sys command\");\n     session.sendWait(\"sys\", \".*h30-40.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send sys command failed\");\n     throw new UCMException(\"Send sys command failed\");\n}\n\ntry {\n     logger.info(\"Send local-user command\");\n     session.sendWait(\"local-user \"+userId , \".*luser.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send local-user command failed\");\n     throw new UCMException(\"Send local-user command failed\");\n}\n\ntry {\n     logger.info(\"Send new password\");\n     session.sendWait(\"password cipher \"+newPassword, \".*luser.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send new password failed\");\n     throw new UCMException(\"Send new password failed\");\n}\n\ntry {\n     logger.info(\"Send exit command\");\n     session.sendWait(\"quit\", \".*h30-40.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send exit command failed\");\n     throw new UCMException(\"Send exit command failed\");\n}\n\ntry {\n     logger.info(\"Send save command\");\n     session.sendWait(\"save\", \".*configuration will be written.*\", true, timeout);\n} catch (SshException e) {\n     logger.error(\"Send save command failed\");\n     throw new UCMException(\"Send save command failed\");\n}\n\ntry {\n     logger.info(\"Confirm write config\");\n     session.sendNoWait(\"y\");\n} catch (SshException e) {\n     logger.error(\"Confirm write config failed\");\n     throw new UCMException(\"Confirm write config failed\");\n}\n\ntry {\n     logger.info(\"Write filename\");\n     session.sendNoWait(\"\");\n} catch (SshException e) {\n     logger.error(\"Write filename failed\");\n     throw new UCMException(\"Write filename failed\");\n}\n\ntry {\n     logger.info(\"Confirm write filename\");\n     session.sendNoWait(\"y\");\n} catch (SshException e) {\n     logger.error(\"Confirm write filename failed\");\n     throw new UCMException(\"Confirm write filename failed\");\n}\n\nlogger.info(\"Reset password succeed\");");
				huaweiH3C3040ShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				huaweiH3C3040ShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				huaweiH3C3040ShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Huawei-Firewall-H3C3040", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					huaweiH3C3040ShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, huaweiH3C3040ShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultNetworkDeviceHuaweiH3C3040ShellScriptTemplate", new Date());
				hist.save();
			}
		}

		ShellScriptTemplate topsecFirewallShellScriptTemplate = (ShellScriptTemplate) query.findObjectByIdClass(session, "DefaultTopsecShellScriptTemplate", EnumConstant.ObjectClass.ShellScriptTemplate, null);
		if (topsecFirewallShellScriptTemplate == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultTopsecShellScriptTemplate");
			if (tc != null) {
				logger.info("Skip creation of shell script template DefaultTopsecShellScriptTemplate - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				topsecFirewallShellScriptTemplate = (ShellScriptTemplate) update.create(session, EnumConstant.ObjectClass.ShellScriptTemplate, params);

				topsecFirewallShellScriptTemplate.setId("DefaultTopsecShellScriptTemplate");
				topsecFirewallShellScriptTemplate.setName("DefaultTopsecShellScriptTemplate");
				topsecFirewallShellScriptTemplate.setAttribute("script.reset.password", "/*\n * Default Topsec Firewall Shell Script Template\n * \n * == Sample code to retrieve and send privilege password == \n * IUCMCredential privilegeCredential = targetResource\n *       .getPrivilegedCredential();\n * String privilegePassword = privilegeCredential\n *       .getPassword().getClearValue();\n * session.sendWait(privilegePassword, \".*#*\", true, timeout);\n */\n\n\nimport com.galtenex.am.dto.exception.UCMException;\nimport com.jscape.inet.ssh.SshException;\n\ntry {\n    logger.info(\"Send system admininfo modify command\");\n    session.sendWait(\"\\\"system admininfo modify\\\"\", \".*manager.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send system admininfo modify command failed\");\n    throw new UCMException(\"Send system admininfo modify command failed\");\n}\n\ntry {\n    logger.info(\"Send manager username\");\n    session.sendWait(userId, \".*Modify.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send manager username failed\");\n    throw new UCMException(\"Send manager username failed\");\n}\n\ntry {\n    logger.info(\"Send y\");\n    session.sendWait(\"y\", \".*New.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send y failed\");\n    throw new UCMException(\"Send y failed\");\n}\n\ntry {\n    logger.info(\"Send new password\");\n    session.sendWait(newPassword, \".*Re_enter.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Send new password \");\n    throw new UCMException(\"Send new password failed\");\n}\n\ntry {\n    logger.info(\"Re_enter new password\");\n    session.sendWait(newPassword, \".*privilege.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"Re_enter new password failed\");\n    throw new UCMException(\"Re_enter new password failed\");\n}\n\ntry {\n    logger.info(\"send n\");\n    session.sendWait(\"n\", \".*comment.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"send n failed\");\n    throw new UCMException(\"send n failed\");\n}\n\ntry {\n    logger.info(\"send n\");\n    session.sendWait(\"n\", \".*successfully.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"send n failed\");\n    throw new UCMException(\"send n failed\");\n}\n\ntry {\n    logger.info(\"send save\");\n    session.sendWait(\"save\", \".*success.*\", true, timeout);\n} catch (SshException e) {\n    logger.error(\"send save failed\");\n    throw new UCMException(\"send save failed\");\n}\n\nlogger.info(\"Reset password succeed\");");
				topsecFirewallShellScriptTemplate.setAttribute("connection.protocol", "ssh".toUpperCase());
				topsecFirewallShellScriptTemplate.setAttribute("target.resource.handler", new String[] { IUCMConstant.TargetResource.NETWORK_DEVICE_TARGET_RESOURCE.getShortHandlerClass() });
				topsecFirewallShellScriptTemplate.setAttribute("prompt.shellPrompt", ">");

				Device device = (Device) query.findObjectByIdClass(session, "Topsec-Firewall", EnumConstant.ObjectClass.Device, null);
				if (device != null) {
					topsecFirewallShellScriptTemplate.setAttribute("device", device);
				}

				update.save(session, topsecFirewallShellScriptTemplate, null);

				hist.setCreationTime(EnumConstant.ObjectClass.ShellScriptTemplate, "DefaultTopsecShellScriptTemplate", new Date());
				hist.save();
			}
		}
	}

	//======================
	// Internal Subroutines
	//======================
	static void createUCMCredentialTag(BaseServerContext cx) {
		// Ensures two credential tags with their value lists, each History-guarded.
		LicenceModule.Licence lic = null;
		lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
		History hist = History.getInstance();
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating UCMCredentialTag");
			return;
		}

		IQueryService query = J2seServerContext.getInstance().getQueryService();		
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		final String BY_ENVIRONMENT = "ByEnvironment";
		UCMCredentialTag tag;
		tag = (UCMCredentialTag) query.findObjectByIdClass(session, BY_ENVIRONMENT, EnumConstant.ObjectClass.UCMCredentialTag, null);
		if (tag == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_ENVIRONMENT);
			if (tc != null) {
				logger.info("Skip creation of credential tag " + BY_ENVIRONMENT + " - created before on "+tc);
			}
			else {
				tag = (UCMCredentialTag) update.create(session, EnumConstant.ObjectClass.UCMCredentialTag, null);
				tag.setId(BY_ENVIRONMENT);
				tag.setName(BY_ENVIRONMENT);
				// TypeValue holds the allowed tag values as a string array.
				tag.setAttribute("TypeValue", new String[] {"SIT", "DEV", "UAT", "PROD" });
				update.save(session, tag, null);
				hist.setCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_ENVIRONMENT, new Date());
				hist.save();
			}
		}

		final String BY_OS = "ByOS";
		tag = (UCMCredentialTag) query.findObjectByIdClass(session, BY_OS, EnumConstant.ObjectClass.UCMCredentialTag, null);
		if (tag == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_OS);
			if (tc != null) {
				logger.info("Skip creation of credential tag " + BY_OS + " - created before on "+tc);
			}
			else {
				tag = (UCMCredentialTag) update.create(session, EnumConstant.ObjectClass.UCMCredentialTag, null);
				tag.setId(BY_OS);
				tag.setName(BY_OS);
				tag.setAttribute("TypeValue", new String[] { "Solaris", "AIX", "Windows", "Linux" });
				update.save(session, tag, null);
				hist.setCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_OS, new Date());
				hist.save();
			}
		}
	}
	
	/**
	 * Created once, with the client version taken from system properties. On that creation only,
	 * same-named attribute values found on the Domain are copied in.
	 */
	private static void createESSOServerConfiguration(IServerContext serverContext) {
		final ServerRepository sr = ServerRepository.getInstance();
		final IUpdateService uservice = serverContext.getUpdateService();
		final IServerContext cx = serverContext;
		ISession session = cx.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "ESSOServerConfiguration", false, null);
		if (conf == null) {
			final String HANDLER_NAME = ESSOServerConfiguration.class.getSimpleName();
			Map<String,String> params = new HashMap<String,String>();
			params.put("_HandlerClass", HANDLER_NAME);
			IEditableConfiguration eConf = (IEditableConfiguration) 
			uservice.create(session, EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("ESSOServerConfiguration");
			eConf.setName("ESSOServerConfiguration");
			eConf.setDescription("ESSO Server Configuration");
			eConf.setAttribute("Installation.Version", SystemProperties.getUSOClientVersion());
			// Assign values of same named attributes in Domain if exists
			Domain domain = checkExistInitialDomain();
			if (domain != null) {
				eConf = populateDomainESSOServerProperties(serverContext, domain, eConf);
			}
			gr.save(session, eConf);
		}		

	}

	
	/**
	 * Same as the server configuration, but without the version attribute.
	 */
	private static void createESSOClientConfiguration(IServerContext serverContext) {
		final ServerRepository sr = ServerRepository.getInstance();
		final IUpdateService uservice = serverContext.getUpdateService();
		final IServerContext cx = serverContext;
		ISession session = cx.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "ESSOClientConfiguration", false, null);
		if (conf == null) {
			final String HANDLER_NAME = ESSOClientConfiguration.class.getSimpleName();
			Map<String,String> params = new HashMap<String,String>();
			params.put("_HandlerClass", HANDLER_NAME);
			IEditableConfiguration eConf = (IEditableConfiguration) 
			uservice.create(session, EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("ESSOClientConfiguration");
			eConf.setName("ESSOClientConfiguration");
			eConf.setDescription("ESSO Client Configuration");
			// Assign values of same named attributes in Domain if exists
			Domain domain = checkExistInitialDomain();
			if (domain != null) {
				eConf = populateDomainESSOClientProperties(serverContext, domain, eConf);
			}
			gr.save(session, eConf);
		}
	}
	
	
	/**
	 * Copies each attribute named in ESSOClientConfiguration.ATTRIBUTES that the domain has set,
	 * using its value with default; attributes the domain lacks are not touched. The domain is
	 * completed first if it was only partly loaded.
	 */
	private static IEditableConfiguration populateDomainESSOClientProperties(IServerContext serverContext, Domain domain, IEditableConfiguration eConf) {
		if (!domain.isComplete()) {
			domain = (Domain) serverContext.getQueryService().getCompleteObject(null, domain, null, null);
		}
		
		for (String prop: ESSOClientConfiguration.ATTRIBUTES) {
			if (domain.getAttribute(prop)!=null)
				eConf.setAttribute(prop, domain.getAttributeValueWithDefault(prop));
		}
		return eConf;
	}
	
	/**
	 * The same copy, using the server configuration's attribute list.
	 */
	private static IEditableConfiguration populateDomainESSOServerProperties(IServerContext serverContext, Domain domain, IEditableConfiguration eConf) {
		if (!domain.isComplete()) {
			domain = (Domain) serverContext.getQueryService().getCompleteObject(null, domain, null, null);
		}
		
		for (String prop: ESSOServerConfiguration.ATTRIBUTES) {
			if (domain.getAttribute(prop)!=null)
			    eConf.setAttribute(prop, domain.getAttributeValueWithDefault(prop));
		}
		
		return eConf;
	}
	
	
	/**
	 * Runs only when the E2EEABASE licence attribute equals "true". Existence is tested by handler
	 * class rather than by id, so any login module with the E2EE handler stops creation. A new
	 * module gets a new password quality policy, the default password expiry policy and a pin
	 * mailer workflow type.
	 */
	static void createE2EELoginModule(BaseServerContext cx) {
		LicenceModule.Licence licence = null; 
		licence = LicenceModule.getLicence(cx, cx.getCompleteServer());
		boolean hasE2EEA_Base_Licence = licence.getUASModule().getAttributes().get("E2EEABASE")!=null && 
									((String)licence.getUASModule().getAttributes().get("E2EEABASE")).equals("true");
		
		if (hasE2EEA_Base_Licence) {
			ISession session = J2seServerContext.getInstance().getServerSession();
			String id = "SafeNetPHEFTE2EE";
			String name = "SafeNetPHEFTE2EELogin";
			Conjunction criteria = Restrictions.conjunction();
			criteria.add(Restrictions.eq("handlerClass",SafenetPHEFTLoginModuleHandler.class.getSimpleName()));
			Collection<ILoginModule> modules =  RealmRepository.getInstance().
												findLoginModulesByCriteria(session, criteria);
			if (modules==null || modules.size()<=0) {
				EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
				History hist = History.getInstance();
				{
					Date tc = hist.getCreationTime(oc, id);
					if (tc != null) {
						logger.info("Skip creation of "+oc.name()+' '+ id + " - created before on "+tc);
					}else {

						String handlerClass = SafenetPHEFTLoginModuleHandler.class.getSimpleName();
		
						LoginModule module = (LoginModule) LoginModuleFactory.getInstance().createLoginModule(session, id, name, handlerClass);
						IEditablePolicy policy = PolicyFactory.getInstance().
												 createPolicy(session, "E2EEPHEFTPasswordQualityPolicy", "E2EEPHEFTPasswordQualityPolicy", EnumConstant.ObjectClass.PasswordQualityPolicy, null);
						// The new quality policy allows passwords of 6 to 16 characters, both
						// bounds stored as INTEGER.
						policy.setAttribute("passwordMinLength", 6, AttributeTO.DataType.INTEGER);
						policy.setAttribute("passwordMaxLength", 16, AttributeTO.DataType.INTEGER);
						PolicyRepository.getInstance().addPolicy(session, policy);
						
						// Both policies are read again by id after being added, so the module
						// refers to the stored objects.
						module.setAttribute(SafenetPHEFTLoginModuleHandler._ATTR_PasswordQualityPolicy, 
											(Policy)PolicyRepository.getInstance().findPolicyById(session, "E2EEPHEFTPasswordQualityPolicy", EnumConstant.ObjectClass.PasswordQualityPolicy));
						module.setAttribute(SafenetPHEFTLoginModuleHandler._ATTR_PasswordExpiryPolicy, 
											(Policy)PolicyRepository.getInstance().findPolicyById(session, "DefaultPasswordExpiryPolicy", EnumConstant.ObjectClass.PasswordExpiryPolicy));
						module.setAttribute("PinMailerWorkFlowType", "PinMailerSingleControl");
						
						module.setDescription("SafeNet PHEFT E2EE Login");
						RealmRepository.getInstance().addLoginModule(session, module);				
						hist.setCreationTime(oc, id, new Date());
						hist.save();
					}
				}
			}
		}		
	}
	
	/**
	 * Find-or-create for the default SAML identity provider through gr. Only its Issuer attribute
	 * is set.
	 */
	private static void createSAMLIdentityProvider(IServerContext serverContext) {
		ISAMLIdentityProvider idp = (ISAMLIdentityProvider) gr.findObjectByIdClass(serverContext.getServerSession(), null, 
				"DefaultIdentityProvider", EnumConstant.ObjectClass.SAMLIdentityProvider, false, null);
		if (idp==null) {
			IEditableSAMLIdentityProvider eidp = (IEditableSAMLIdentityProvider) gr.create(serverContext.getServerSession(), EnumConstant.ObjectClass.SAMLIdentityProvider, null, null, null);
			eidp.setId("DefaultIdentityProvider");
			eidp.setName("DefaultIdentityProvider");
			eidp.setAttribute("Issuer", "idp-issuer.example");
			
			gr.save(serverContext.getServerSession(), eidp);
		}
	}
	
	//Adjust the configuration of JdbcUserStore instances from version 1 to version 2
	private static void migrateJdbcUserStoreV1ToV2(IServerContext serverContext) {
		// Selects, with a positional HQL parameter, every user store whose handler class is the
		// version 1 JDBC store. Each one is edited, converted and saved on its own, so a failing
		// store is logged and the rest still migrate.
		List<IUserStore> stores =  serverContext.getQueryService().findByQuery(serverContext.getServerSession(), "from UserStore where handlerClass=?", 
							Arrays.asList(JdbcUserStore.class.getSimpleName()), null);
		for (IUserStore store: stores) {
			try {
				IEditableUserStore eStore = (IEditableUserStore)serverContext.getUpdateService().edit(serverContext.getServerSession(), store, null);
				// The object returned by the migration, not the edited copy, is what gets saved.
				eStore = JdbcUserStoreV2.migrateUserStoreV1ToV2(eStore);
				serverContext.getUpdateService().save(serverContext.getServerSession(), eStore, null);
			} catch (Exception e) {
				logger.error("Failed to adjust configuration of JdbcUserStore version 1 to version 2 for userStore: "+store, e);
			}
		}
	}
	
	//Convert old values of auditRedirectTarget, auditRightChecking, auditFilterCategory, auditRedirectToFile, auditFilterEvents, auditNotLogFilterCategory of the audit policy
	//to the current option values
	private static void migrateAuditPolicyOptionValues( IServerContext serverContext){	
		// Works in two passes. The first replaces old display strings of two options with their
		// underscore forms. The second folds the legacy redirect and filter attributes into the
		// current ones. A missing audit policy means there is nothing to migrate.
		IPolicy auditPolicy = PolicyRepository.getInstance().findCompletePolicyById(serverContext.getServerSession(), "DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);

		if(auditPolicy==null)return;
		// The attribute names are captured once and used by both passes.
		List<String> attributeNames = auditPolicy.getAttributeNames();

		IEditablePolicy ePolicy = auditPolicy.edit(); 
		// Only the listed old strings are rewritten; for example "File and DB" becomes
		// "File_and_DB". Any other value, including one that was already migrated, is left as it
		// is.
		if (attributeNames.contains("auditRedirectTarget")){
			if(auditPolicy.getAttributeStringValue("auditRedirectTarget").equals("File only")){
				ePolicy.setAttribute("auditRedirectTarget", "File_only");				
			}else if(auditPolicy.getAttributeStringValue("auditRedirectTarget").equals("File and DB")){
				ePolicy.setAttribute("auditRedirectTarget", "File_and_DB");
			}
			
		}
		
		if (attributeNames.contains("auditRightChecking")){	
			if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("Medium High security Without Masking")){
				ePolicy.setAttribute("auditRightChecking", "Medium_High_Security_Without_Masking");				
			}else if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("High Security")){
				ePolicy.setAttribute("auditRightChecking", "High_Security");				
			}else if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("Normal Security Without Masking")){
				ePolicy.setAttribute("auditRightChecking", "Normal_Security_Without_Masking");				
			}else if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("Normal Security With Masking")){
				ePolicy.setAttribute("auditRightChecking", "Normal_Security_With_Masking");				
			}			
		}

		// Saved only if a value was actually rewritten, so an already migrated policy is not saved
		// again.
		if(ePolicy.wasChanged()){
			PolicyRepository.getInstance().saveEditablePolicy(serverContext.getServerSession(), ePolicy);
		}
		
		// Legacy pass. When auditRedirectToFile was true, the target becomes File_only and the
		// not-log categories are cleared. When it was false, or when only auditFilterCategory
		// exists, the filter categories move to auditNotLogFilterCategory and auditFilterEvents is
		// cleared.
		if(attributeNames!=null && ( attributeNames.contains("auditRedirectToFile") || attributeNames.contains("auditFilterCategory") ) ){
			try {
				IEditablePolicy editPolicy = auditPolicy.edit();
				if (attributeNames.contains("auditRedirectToFile")) {
					boolean redirectToFile = auditPolicy.getAttributeBooleanValue("auditRedirectToFile");
					editPolicy.removeAttribute("auditRedirectToFile");
					if (redirectToFile) {
						editPolicy.setAttribute("auditRedirectTarget", "File_only");
						editPolicy.setAttribute("auditNotLogFilterCategory", null);
					} else {
						// convert auditFilterCategory to auditNotLogFilterCategory
						editPolicy.setAttribute("auditNotLogFilterCategory", editPolicy.getAttributeValue("auditFilterCategory"));
						editPolicy.setAttribute("auditFilterEvents", null);
					}
				} else if (attributeNames.contains("auditFilterCategory")) {
					editPolicy.setAttribute("auditNotLogFilterCategory", editPolicy.getAttributeValue("auditFilterCategory"));
					editPolicy.setAttribute("auditFilterEvents", null);
				}
				// Removed only after its value has been copied above. Removing it earlier would
				// leave no value to copy.
				editPolicy.removeAttribute("auditFilterCategory");
				if (editPolicy.wasChanged()) {
					PolicyRepository.getInstance().saveEditablePolicy(serverContext.getServerSession(), editPolicy);
				}
			} catch (Exception e) {
				logger.error("Failed to migrate for AuditPolicy: "+auditPolicy, e);
			}
			
		}
	}

}

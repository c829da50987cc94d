package com.galtenex.am.server;

import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.accmgmt.AuthorizationService;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.BasicLoginPolicy;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.pwdbasic.PasswordExpiryPolicyHandler;
import com.galtenex.am.core.tokenmgmt.BRTokenPolicy;
import com.galtenex.am.core.tokenmgmt.OATHTokenPolicy;
import com.galtenex.am.core.tokenmgmt.RSATokenPolicy;
import com.galtenex.am.core.tokenmgmt.TokenPolicy;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_SafenetHsm;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.service.SystemSegmentStore;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Initialize data in server system store. Checks for existence of each default
 * data module and creates it if missing.
 * 
 * This implementation keeps track of creation time of objects. If the object
 * was created before, it is not created again.
 */
public class InitData {
	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private InitData() {
		// hide constructor
	}

	static final String AS400_RESOURCE = "DefaultAS400Resource";
	static final String WINDOWS_RESOURCE = "DefaultWindowsResource";
	static final String UNIX_RESOURCE = "DefaultUnixResource";
	static final String JDBC_RESOURCE = "DefaultJdbcResource";

	/**
	 * Initialised when the class loads, so J2seServerContext must already be set up before
	 * InitData is first touched.
	 */
	static AuthorizationService authzService = (AuthorizationService) J2seServerContext.getInstance()
			.getAuthorizationService();

	static Logger logger = Logger.getLogger(InitData.class);

	static void initServerSystem(BaseServerContext serverContext) throws UpdateException, QueryException {
		createInitialServer(serverContext);
	}

	/**
	 * Runs each default-data step inside its own try block, so a failure only logs a warning and
	 * later groups still run. Within a group, an exception skips the remaining calls of that group
	 * only. Order matters where steps depend on each other: login modules, user stores and token
	 * policies are created before createAuthnRealms, which looks them up by id.
	 */
	static void initServerData(BaseServerContext serverContext) throws UpdateException, QueryException,
			AuthorizationException, AuthenticationException {

		logger.info("Running initial data...");

		// Migrate audit policy cr 1257
		try {
			// Throwable is caught so that even an Error raised during migration does not stop
			// server start-up and the default data that follows.
			migrateAuditPolicyForCR1257(serverContext);
		} catch (Throwable t) {
			logger.warn("Failed to migrate audit policy for CR1257," + t.getMessage(), t);
		}

		// Upgrade JDBCUserStore v1 to v2
		try {
			migrateJdbcUserStoreV1ToV2(serverContext);
		} catch (Throwable t) {
			logger.warn("Failed to upgrade JDBCUserStore v1 to v2=" + t.getMessage(), t);
		}

		try {
			createBasicLoginPolicy(serverContext);
			createBasicContextualAuthnPolicy(serverContext);
			createPasswordExpiryPolicy(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createBasicLoginPolicy,createPasswordExpiryPolicy), msg="
					+ e.getMessage(), e);
		}
		try {
			createDummyUserStore(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createDummyUserStore), msg=" + e.getMessage(), e);
		}

		try {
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
			createHouskeeping();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createHouskeeping), msg=" + e.getMessage(), e);
		}

		try {
			createBulkJobConfiguration();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createBulkJobConfiguration), msg=" + e.getMessage(), e);
		}

		try {
			createMessagePolicy();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createMessagePolicy), msg=" + e.getMessage(), e);
		}

		try {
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
			createBasicBiometricPolicy(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createBasicBiometricPolicy), msg=" + e.getMessage(), e);
		}

		try {
			createGroupSelfServiceShowPassword(serverContext);
			createUCMUserGroups(serverContext);
			createQAndAKBALoginModule();
		} catch (Exception e) {
			logger.warn(
					"Failed to initialize data (createGroupSelfServiceShowPassword,createUCMUserGroups,createQAndAKBALoginModule), msg="
							+ e.getMessage(), e);
		}

		try {
			createE2EELoginModule(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createE2EELoginModule), msg=" + e.getMessage(), e);
		}

		try {
			createAuthnRealms(serverContext);
			createSampleNAS();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createAuthnRealms,createSampleNAS), msg=" + e.getMessage(), e);
		}

		try {
			createDefaultUsers(serverContext);
			createDemoUser_DemoESSOAplication(serverContext);
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createDemoUser_DemoESSOAplication), msg=" + e.getMessage(), e);
		}
		try {
			createChallengeQuestions();
			createSSFPolicy();
		} catch (Exception e) {
			logger.warn("Failed to initialize data (createChallengeQuestions,createSSFPolicy), msg=" + e.getMessage(),
					e);
		}

		try {
			createDP4WebRelatedObjects();
			createDPMobile4WebRelatedObjects();
			createDP110RelatedObjects();
		} catch (Exception e) {
			logger.warn(
					"Failed to initialize data (createDP4WebRelatedObjects,createDPMobile4WebRelatedObjects,createDP110RelatedObjects), msg="
							+ e.getMessage(), e);
		}

		try {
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
		
		try {
			createUCMConfiguration(serverContext);
			createUCMAccessPolicy(serverContext);
			LicenceModule.UCMModule ucmLicence = LicenceModule.getLicence(J2seServerContext.getInstance(),
					J2seServerContext.getInstance().getCompleteServer()).getUCMModule();
			// A UCM max-resources value of -1 skips creating the UCM safe, device, template,
			// target resource, tag, credential and index. The UCM configuration and access policy
			// above are still created.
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

		// Unlike the steps above, this block and the segment creation are not wrapped in try, so
		// an exception here propagates to the caller. The UIM hook below is then not run.
		SystemSegmentStore ss = new SystemSegmentStore();
		ss.initialize(serverContext, null);

		// Create new default segments
		History hist = History.getInstance();
		// Default segments are created once, keyed on the "RootSegment" entry in History. After
		// that entry is set they are never recreated, even if they are removed.
		if (hist.getCreationTime(ObjectClass.Segment, "RootSegment") == null) {
			ss.createDefaultSegments();
			hist.setCreationTime(ObjectClass.Segment, "RootSegment", new java.util.Date());
			hist.save();
		}

		String uimInitDataClass = "com.galtenex.idm.serverService.InitData";
		try {
			// The UIM step is optional. It is loaded by reflection so this module does not depend
			// on it at compile time, and a missing class is logged at info level as normal. The
			// target must be a public static initServerData(IServerContext), since it is invoked
			// with a null receiver.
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

	private static void createRSATokenPolicy(BaseServerContext serverContext) {
		final String id = "DefaultRSATokenPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();

		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.TokenPolicy);
		// Creation is recorded in History after the policy is added, so a deleted default policy
		// is not brought back on restart. The steps are lookup, history check, create, add,
		// record, then save.
		if (policy == null) {
			// Check if creation of this object is recorded before
			History hist = History.getInstance();
			Date tc = hist.getCreationTime(ObjectClass.TokenPolicy, id);
			if (tc != null) {
				logger.info("Skip creation of token policy " + id + " - created before on " + tc);
				return;
			}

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
			hist.save();
		}
	}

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
			// add OATHTokenPolicy to PolicyRepository
			PolicyRepository.getInstance().addPolicy(session, policy);

			// Set creation time
			hist.setCreationTime(ObjectClass.TokenPolicy, id, new Date());
			hist.save();
		}
	}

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
	 * Same pattern as createBRTokenPolicy, but with TokenPolicyHandler_SafenetHsm as the handler
	 * and its own id, so both policies can exist side by side.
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

		History hist = History.getInstance();
		String[] loginModAttrs = { IAuthnRealm._DEF_LoginModule_01.getName(),
				IAuthnRealm._DEF_LoginModule_02.getName(), IAuthnRealm._DEF_LoginModule_03.getName(),
				IAuthnRealm._DEF_LoginModule_04.getName(), IAuthnRealm._DEF_LoginModule_05.getName() };
		// Each data row holds realm id, name and lookup module id in columns 0 to 2, and login
		// module ids from column 3 on. Column j is stored under loginModAttrs[j - 3], so a row can
		// name at most five login modules. A sixth would index past the array and throw
		// ArrayIndexOutOfBoundsException.
		int iFirstLoginModule = 3;

		LicenceModule.Licence licence = LicenceModule.getLicence(cx, cx.getCompleteServer());
		// The null check comes first because equals is called on the attribute value. If the value
		// is not a String, the cast throws ClassCastException and the realm setup stops.
		boolean hasE2EEA_Base_Licence = licence.getUASModule().getAttributes().get("E2EEABASE") != null
				&& ((String)licence.getUASModule().getAttributes().get("E2EEABASE")).equals("true");

		l1: for (int i = 0; i < data.length; i++) {
			String realmId = data[i][0];
			String name = data[i][1];
			String lookup = data[i][2];

			// the SafeNet E2EE realm is only created with the E2EEA base licence
			if((realmId.equals("SafeNetE2EE") && hasE2EEA_Base_Licence) || !realmId.equals("SafeNetE2EE") ){
				AuthnRealm realm = (AuthnRealm) cx.getQueryService().findObjectByIdClass(cx.getServerSession(), realmId,
						ObjectClass.AuthnRealm, null);
				if (realm == null) {
					// Check if creation of this object is recorded before
					Date tc = hist.getCreationTime(ObjectClass.AuthnRealm, realmId);
					if (tc == null) {
						realm = (AuthnRealm) cx.getUpdateService().create(cx.getServerSession(), ObjectClass.AuthnRealm, null);
						realm.setId(realmId);
						realm.setName(name);
						ILookupModule lookupMod = RealmRepository.getInstance().findLookupModuleById(cx.getServerSession(),
								lookup);
						if (lookupMod == null) {
							// A missing lookup module throws instead of skipping the realm. This
							// ends the whole loop, so later rows are not processed and hist.save()
							// at the end is not reached. Creation times already set in memory for
							// earlier realms in this run are then not persisted by this method.
							throw new QueryException.ObjectNotFound("No lookup module found for id=" + lookup);
						}
						realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), lookupMod);

						for (int j = iFirstLoginModule; j < data[i].length; j++) {
							String id = data[i][j];
							String attr = loginModAttrs[j - iFirstLoginModule];
							ILoginModule mod = RealmRepository.getInstance().findLoginModuleById(cx.getServerSession(), id);
							if (mod == null) {
								logger.warn(
										"Skip creating realm " + realmId + "; reason: No login module found for id=" + id);
								// A missing login module abandons the whole realm, not just that
								// module. The partly filled realm is never saved and no creation
								// time is recorded, so the next start tries again once the module
								// exists.
								continue l1;
							}
							realm.setAttribute(attr, mod);
						}
						logger.info("saving realm " + realmId + ": " + lookupMod.getId() + ", "
										+ ((ILoginModule) realm.getLoginModules().get(0)).getId() + ", ...");
						cx.getUpdateService().save(cx.getServerSession(), realm, null);

						hist.setCreationTime(ObjectClass.AuthnRealm, realmId, new Date());
					} else {
						logger.info("Skip creation of realm " + realmId + " - created before on " + tc);
					}
				}
			}

		}

		// Saved once after the loop rather than per realm, so every successful creation in the
		// loop is persisted in a single write. Rows that were skipped add nothing.
		hist.save();
	}

	private static void createPasswordExpiryPolicy(BaseServerContext serverContext) {
		final String id = "DefaultPasswordExpiryPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.PasswordExpiryPolicy);

		// Unlike the token policies, this creation is not recorded in History. A deleted
		// DefaultPasswordExpiryPolicy is therefore recreated on every start.
		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, ObjectClass.PasswordExpiryPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(PasswordExpiryPolicyHandler.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}

	private static void createBasicLoginPolicy(BaseServerContext serverContext) {
		final String id = "DefaultBasicLoginPolicy";

		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		IEditablePolicy policy = (IEditablePolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id,
				ObjectClass.LoginPolicy);

		// Not recorded in History either, so deleting DefaultBasicLoginPolicy does not stop it
		// being recreated at the next start.
		if (policy == null) {
			policy = (IEditablePolicy) update.create(session, ObjectClass.LoginPolicy, null);
			policy.setId(id);
			policy.setName(id);
			policy.setHandlerClass(BasicLoginPolicy.class);
			PolicyRepository.getInstance().addPolicy(session, policy);
		}
	}

}

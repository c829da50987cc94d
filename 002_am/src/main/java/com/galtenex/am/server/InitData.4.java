package com.galtenex.am.server;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.LookupMethod;
import com.galtenex.am.core.auth.BRTokenLogin;
import com.galtenex.am.core.auth.CertificateDNLookup;
import com.galtenex.am.core.auth.CompositeLogin;
import com.galtenex.am.core.auth.DummyLookup;
import com.galtenex.am.core.auth.IEditableLoginModule;
import com.galtenex.am.core.auth.IEditableLookupModule;
import com.galtenex.am.core.auth.ILoginPolicy;
import com.galtenex.am.core.auth.LdapLogin;
import com.galtenex.am.core.auth.LdapLookup;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.LookupModule;
import com.galtenex.am.core.auth.LookupModuleFactory;
import com.galtenex.am.core.auth.RadiusLogin;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.SMSOTPLogin;
import com.galtenex.am.core.auth.SSLClientCertificateLogin;
import com.galtenex.am.core.auth.SystemLookup;
import com.galtenex.am.core.auth.SystemPasswordBasic;
import com.galtenex.am.core.auth.TrustExternalLoginHandler;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.tokenmgmt.TokenPolicy;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_EracomHsm;
import com.galtenex.am.core.tokenmgmt.VascoKernelParameters;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.ADLdapUserStore;
import com.galtenex.am.infra.HibernatePersistenceProvider;
import com.galtenex.am.infra.PersistenceManager;
import com.galtenex.am.util.ClassUtil;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Seeds the default login modules, lookup modules, token policies and the demo Active Directory
 * realm at server start. Each object is created only when a lookup by id finds nothing, so running
 * it again on a populated store adds no duplicates.
 */
public class InitData {
	static Logger logger = Logger.getLogger(InitData.class);

	static void createSystemLoginModule(BaseServerContext serverContext) throws QueryException, UpdateException {

		LoginModule loginModule = (LoginModule) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "SystemPasswordBasic", EnumConstant.ObjectClass.LoginModule, null);
		if (loginModule == null) {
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
			// This lookup uses the J2SE singleton's session, not serverContext's. If
			// DefaultBasicLoginPolicy does not exist, a null login policy is set.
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

		List<String> vendors = Arrays.asList(licence.getUASModule().getTokenVendors());

		// The Vasco, RSA, OATH and BR defaults are always attempted. A failure is only logged when
		// the licence lists VASCO, and in every case it is swallowed so the rest of initialisation
		// carries on.
		try {
			createDefaultVascoTokenLogin(serverContext);
		} catch (Throwable t) {
			if (vendors.contains("VASCO")) {
				logger.warn("Failed to create Vasco Token Login", t);
			}
		}

		// This runs after the token logins. The AD and Vasco composite login below looks up
		// DefaultVascoTokenLogin by id.
		InitData.createDemoNtlmRealm(serverContext);

	}

	/**
	 * Creates each default token login module by id only when it is missing. Unlike the policies
	 * further down, these are not gated on History, so a deleted module is created again on the
	 * next start.
	 */
	static void createDefaultVascoTokenLogin(BaseServerContext cx) throws QueryException, UpdateException {

		// ----------------------------------------------------------------
		// Create DefaultVascoTokenLogin
		// ----------------------------------------------------------------

		String id = "DefaultVascoTokenLogin";

		LoginModule lm = RealmRepository.getInstance().getCompleteLoginModule(id);

		if (lm == null) {
			HashMap params = new HashMap<>();
			// The handler is chosen by class short name. The generic create call then builds the
			// module type from this name.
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

		TokenPolicy kp = (TokenPolicy) PolicyRepository.getInstance().findPolicyById(cx.getServerSession(),
				"DefaultVascoKernelParameters", EnumConstant.ObjectClass.TokenPolicy);

		// Both checks must fail before the default kernel parameters are created. If the policy
		// was created once and later deleted, the recorded creation time in History stops it from
		// coming back. If the policy exists but has no History entry, it is also left alone.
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
		TokenPolicy tp = (TokenPolicy) PolicyRepository.getInstance().findPolicyById(cx.getServerSession(),
				"VascoKernelParameterEracomHSM", EnumConstant.ObjectClass.TokenPolicy);

		// Once a creation time is recorded for the Eracom id, this whole block is skipped on later
		// runs, even if the policy has since been deleted or renamed.
		if (history.getCreationTime(EnumConstant.ObjectClass.TokenPolicy, "VascoKernelParameterEracomHSM") == null) {

			// Neither the new id nor the misspelt old id exists, so a fresh policy is built with
			// Eracom HSM defaults.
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
				// This cast assumes the query service is the PersistenceManager. Any other
				// implementation throws ClassCastException here.
				PersistenceManager pm = (PersistenceManager) cx.getQueryService();

				HibernatePersistenceProvider.SessionWrapper wrapper = pm.getSessionWrapper(false, null);

				try {
					StringBuilder sb = new StringBuilder();
					// The bulk update bypasses the entity layer, so the upper-case shadow columns
					// have to be written by hand. Each must equal its mixed-case value in upper
					// case, or case-insensitive lookups will miss the renamed row.
					sb.append(
							"update TokenPolicy set id='VascoKernelParameterEracomHSM', idUpper='VASCOKERNELPARAMETERERACOMHSM', name='VascoKernelParameterEracomHSM', nameUpper='VASCOKERNELPARAMETERERACOMHSM' ");
					sb.append("where id='VascoKernelParameterDracomHSM' ");

					Session hSession = wrapper.getSession();
					Query query = hSession.createQuery(sb.toString());
					query.executeUpdate();

					// The commit must come before close in the finally block, otherwise the rename
					// is not kept. Any failure is rethrown as a runtime exception, so the History
					// entry below is not recorded and the rename is tried again on the next run.
					wrapper.commit();
					logger.info("VascoKernelParameterDracomHSM corrected to VascoKernelParameterEracomHSM");

				} catch (Exception e) {
					throw new SystemException.JavaRuntimeException(
							"Exception while updating id and name of VascoKernelParameterDracomHSM token policy to 'VascoKernelParameterEracomHSM' "
									+ e.getMessage(), e);
				} finally {
					wrapper.close();
				}
			}

			// This is recorded in every branch of the block above, including when the Eracom
			// policy already existed, so the check runs only once.
			history.setCreationTime(EnumConstant.ObjectClass.TokenPolicy, "VascoKernelParameterEracomHSM", new Date());
		}

		// History changes live only in memory until this save. If an exception is thrown earlier,
		// the entries recorded in this call are lost.
		history.save();

	}

	/**
	 * Creates a demo AD user store and the lookup and login modules bound to it. For each object,
	 * creation is skipped when it exists or when History shows it was created before. This lets an
	 * administrator delete a demo object without it coming back at the next start.
	 */
	static void createDemoNtlmRealm(BaseServerContext cx) throws QueryException, UpdateException {

		History hist = History.getInstance();

		String idUserStore = "ActiveDirectory";

		UserStore u = RealmRepository.getInstance().getCompleteUserStore(idUserStore);

		// If the store is missing but History has an entry, u stays null. The AD lookup, NTLM, AD
		// login, composite and SMS modules created below are then bound to a null user store.
		if (u == null) {

			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UserStore, idUserStore);
			if (tc != null) {
				logger.info("Skip creation of user store " + idUserStore + " - created before on " + tc);
			} else {
				Map<String, String> params = new HashMap<String, String>();
				params.put("_HandlerClass", ClassUtil.getClassShortName(ADLdapUserStore.class));

				u = (UserStore) cx.getUpdateService().create(cx.getServerSession(),
						EnumConstant.ObjectClass.UserStore, params);

				u.setId("ActiveDirectory");
				u.setName("Active Directory");
				u.setDescription("Active Directory User Store");
				u.setAttribute("_Urls", new String[] { "ldap://192.168.1.8:389" });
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
				u.setAttribute("SearchFilterForUser",
						"(&(objectClass=user)(!(objectClass=Computer)))");
				u.setAttribute("SearchFilterForOU", "(objectClass=organizationalUnit)");
				u.setAttribute("ObjectClassForUser", "User");
				u.setAttribute("ObjectClassForGroup", "Group");
				u.setAttribute("ObjectClassForOU", "organizationalUnit");

				cx.getUpdateService().save(cx.getServerSession(), u, null);

				// The stored creation time is recorded here, not the current time, unlike the
				// other History entries.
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
		
		// Read again so that a module created just above is seen by the composite login below. The
		// value may still be null if the module is missing and is skipped because of History.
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
				
				// Part one of the composite is the AD password login and part two is the Vasco OTP
				// login. Either part may be null if its module is absent at this point.
				editableLM3.setAttribute("loginModule1", loginModule3, AttributeTO.DataType.BASEOBJECT);
				
				String id = "DefaultVascoTokenLogin";
				
				LoginModule lm = RealmRepository.getInstance().getCompleteLoginModule(id);
				
				editableLM3.setAttribute("loginModule2", lm, AttributeTO.DataType.BASEOBJECT);  
				// The OTP length is fixed at 6 digits, for example a 6-digit OTP sent together
				// with the AD password.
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

				// If DefaultSmsOtpPolicy does not exist, a null token policy is set.
				IPolicy tokenPolicy = PolicyRepository.getInstance().findCompletePolicyById
					(J2seServerContext.getInstance().getServerSession(), "DefaultSmsOtpPolicy", EnumConstant.ObjectClass.TokenPolicy);

				editableLM.setAttribute(SMSOTPLogin.DEF_TOKEN_POLICY.getName(), tokenPolicy, AttributeTO.DataType.BASEOBJECT);

				// This module is saved through the update service, not added to RealmRepository
				// like the other modules. This may affect whether it is cached in the repository.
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

				// A new dummy user store is built only on this creation path, so its lifetime is
				// tied to the RADIUS login.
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

		// This saves every History entry recorded in this method. It is skipped if any step above
		// throws.
		hist.save();

	}
}

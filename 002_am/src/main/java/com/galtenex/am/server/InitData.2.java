package com.galtenex.am.server;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.LookupMethod;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.auth.BiometricLoginPolicy;
import com.galtenex.am.core.auth.CompositeLogin;
import com.galtenex.am.core.auth.IEditableLoginModule;
import com.galtenex.am.core.auth.IEditableLookupModule;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.LdapLogin;
import com.galtenex.am.core.auth.LdapLookup;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.LookupModuleFactory;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.contextual.BasicContextualAuthnPolicy;
import com.galtenex.am.core.biometrics.BasicBiometricPolicyHandler;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.Server;
import com.galtenex.am.core.impl.SmsOtpTokenPolicy;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.core.impl.UserStoreFactory;
import com.galtenex.am.core.licence.CR1063;
import com.galtenex.am.core.tokenmgmt.TokenPolicy;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.infra.DummyUserStore;
import com.galtenex.am.infra.OpenLdapUserStore;
import com.galtenex.am.infra.TAMLdapUserStore;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.NetUtil;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates the default objects a fresh server needs. Each method first looks the object up and only
 * creates it when absent, so running it on every start leaves existing objects unchanged.
 */
public class InitData {
	static Logger logger = Logger.getLogger(InitData.class);
	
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

	private static void createSmsOtpPolicy(BaseServerContext serverContext) {
		IUpdateService update = serverContext.getUpdateService();
		ISession session = serverContext.getServerSession();
		String id = "DefaultSmsOtpPolicy";
		TokenPolicy policy = (TokenPolicy) PolicyRepository.getInstance().findCompletePolicyById(session, id, EnumConstant.ObjectClass.TokenPolicy);
		if (policy == null) {
			// A creation record in History blocks re-creation even if the policy was later
			// deleted, so a deliberately removed default policy stays removed across restarts.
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
			// Default SMS OTP settings: an 8-character numeric OTP, a 4-character numeric PAC,
			// expiry of 15 * 60 = 900 seconds, and a limit of 3 bad logins.
			policy.setAttribute("SMSOTPLength", 8, AttributeTO.DataType.INTEGER);
			policy.setAttribute("SMSOTPCharSet", "Numeric");
			policy.setAttribute("SMSPAClength", 4, AttributeTO.DataType.INTEGER);
			policy.setAttribute("SMSPACCharSet", "Numeric");
			policy.setAttribute("SMSExpirySecond", 15 * 60, AttributeTO.DataType.LONG);
			// Stored as a boolean. When true the generated OTP is returned, as the attribute name
			// suggests.
			policy.setAttribute("SMSReturnOTP", true, AttributeTO.DataType.BOOLEAN);
			policy.setAttribute("SMSMaximumBadLoginCount", 3, AttributeTO.DataType.INTEGER);
			PolicyRepository.getInstance().addPolicy(session, policy);
			// The creation time is stored only after addPolicy has returned, so if adding fails no
			// record is kept and the next start tries again.
			hist.setCreationTime(EnumConstant.ObjectClass.TokenPolicy, id, new Date()); hist.save();
		}
	}
	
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
	
	static Domain checkExistInitialDomain() {
		List list = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Domain);
		if (list != null && list.size() > 0) {
			Domain domain = (Domain) list.get(0);
			return domain;
		} 
		return null;
	}
	
	static Domain createInitialDomain(BaseServerContext serverContext ) throws UpdateException {
		// Only the first Domain returned is used, so an existing installation keeps its domain and
		// settings.
		Domain domain = checkExistInitialDomain(); 
		if (domain != null) return domain;

		logger.info("Creating domain ...");
		domain = (Domain) serverContext.getUpdateService().create(null, EnumConstant.ObjectClass.Domain, null);

		String domainId = SystemProperties.getDomainId();
		// An empty or missing configured domain id falls back to the local host name, so the id
		// depends on the machine where the first start happens.
		if (domainId == null || domainId.length() < 1)
			domainId = NetUtil.getLocalHostName();

		domain.setId(domainId);
		domain.setName(domainId);
		domain.setDescription("Default Global Settings");
		Date now = new Date();
		domain.setCreatedTime(now);
		
		// The domain UUID is derived from the creation time in milliseconds and stored
		// hex-encoded. It is fixed at creation and not recomputed on later starts.
		domain.setUUID(EncodingUtil.hexBinEncodeAsString(CR1063.deriveUUID(now.getTime())));
		serverContext.getUpdateService().save(null, domain, null);
		logger.info("Domain created with id " + domain.getId());
		return domain;
	}
	
	static Server createInitialServer(BaseServerContext serverContext) throws UpdateException {
		Server server;
		// Always false here, so an existing server is always returned and a new one is always
		// saved.
		boolean zSimulated = false;
		List list = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
		if (list != null && list.size() > 0 && !zSimulated) {
			server = (Server) list.get(0);
			return server;
		}
		logger.info("Creating new server with integer 1");
		server = (Server) serverContext.getUpdateService().create(null, EnumConstant.ObjectClass.Server, null);
		// The first server is always numbered 1. Any other numbering is assigned elsewhere.
		server.setIdInteger(new Integer(1));
		String serverId = SystemProperties.getServerId();
		if (serverId == null || serverId.length() < 1)
			serverId = NetUtil.getLocalHostName();
		server.setId(serverId);
		server.setName(serverId);
		server.setDescription("Initial Server");
		server.setUUID(UUIDUtil.nextUUID(Server.class));
		HashMap<String, Object> iop = new HashMap<String, Object>();
		// Tells getLocalHostAddresses to also collect hardware addresses. It replaces this flag
		// with the list of MAC addresses that it reads below.
		iop.put("getHardwareAddress", Boolean.TRUE);
		try {
			InetAddress[] addrs = NetUtil.getLocalHostAddresses(iop);
			ArrayList<byte[]> macaddrs = (ArrayList<byte[]>) iop.get("getHardwareAddress");
			// Only the first interface is recorded, and only if it has a non-empty hardware
			// address. Loopback and virtual interfaces may have none.
			if (macaddrs != null && macaddrs.size() > 0 &&
					macaddrs.get(0) != null && macaddrs.get(0).length > 0) {
				server.setAttribute("MacAddress", new String(HexBin.encode(macaddrs.get(0))));
			}
			if ( addrs != null && addrs.length > 0) {
				server.setAttribute("InetAddress", addrs[0].getHostAddress());
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if  (!zSimulated) serverContext.getUpdateService().save(null, server, null);	
		logger.info("Created server with id " + server.getId() + " IPAddr=" + server.getIpAddress() + " MACAddr=" + server.getMacAddress());
		return server;
	}

	static UserStore createDummyUserStore(BaseServerContext serverContext) throws UpdateException {
		UserStore dummyUserStore;
		// The dummy store id comes from IUserStore, so every installation shares the same built-in
		// dummy store.
		dummyUserStore = RealmRepository.getInstance().getCompleteUserStore(IUserStore.DUMMY_USERSTORE_ID);
		if (dummyUserStore == null) {
			dummyUserStore = (UserStore) UserStoreFactory.getInstance().createUserStore(J2seServerContext.getInstance().getServerSession(), IUserStore.DUMMY_USERSTORE_ID, IUserStore.DUMMY_USERSTORE_ID, ClassUtil.getClassShortName(DummyUserStore.class));
			RealmRepository.getInstance().addUserStore(J2seServerContext.getInstance().getServerSession(), new UserStore[] { dummyUserStore });
		}
		return dummyUserStore;
	}

	static IUserStore createOpenLDAPUserStore(BaseServerContext serverContext) throws UpdateException {
		IEditableUserStore u;
		String id = "OpenLDAP";
		u = RealmRepository.getInstance().getCompleteUserStore(id);
		History hist = History.getInstance();
		if (u == null) {
			// When History says the store was created before but it is now missing, u stays null,
			// and the lookup and login modules below are then built with a null user store.
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UserStore, id);
			if (tc != null) logger.info("Skipped creation of " + id + " - created before on " + tc); 
			else {
				u = (UserStore) UserStoreFactory.getInstance().createUserStore(J2seServerContext.getInstance().getServerSession(), id, id, ClassUtil.getClassShortName(OpenLdapUserStore.class));
				u.setDescription("OpenLDAP User Store");
				// Default connection values for a fresh install. They are only written when the
				// store is first created, so later changes made through administration are not
				// overwritten.
				u.setAttribute("_Urls", new String[] { "ldap://192.168.1.246:389" });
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
				u.setAttribute("ReturningAttributes", "entryUUID entryDN cn sn ou uniqueMember objectClass email mobile");
				u.setAttribute("ObjectClassForUser", "person");
				u.setAttribute("ObjectClassForGroup", "groupOfUniqueNames");
				u.setAttribute("ObjectClassForOU", "organizationalUnit");
				// Only the OpenLDAP store turns on _SegmentStore. The TAM store below does not set
				// it.
				u.setAttribute("_SegmentStore", "Enabled");
				RealmRepository.getInstance().addUserStore(J2seServerContext.getInstance().getServerSession(), new IEditableUserStore[] { u });
				hist.setCreationTime(EnumConstant.ObjectClass.UserStore, id, new Date());
			}
		}
		
		String idLookup = "DefaultOpenLDAPLookup";
		ILookupModule lookupModule = RealmRepository.getInstance().getCompleteLookupModule(idLookup);
		if (lookupModule == null) {
			// Both the lookup and the login modules are bound to u at creation. If u was skipped
			// above, they are bound to null.
			IEditableLookupModule editableLookupModule = LookupModuleFactory.getInstance().createLookupModule(idLookup, idLookup, "Default OpenLDAP Lookup", u, LdapLookup.class, LookupMethod.USER_ID);
			RealmRepository.getInstance().addLookupModule(J2seServerContext.getInstance().getServerSession(), editableLookupModule);
		}

		String idLdapLogin = "DefaultOpenLDAPLogin";
		LoginModule ldapLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idLdapLogin);
		if (ldapLoginModule == null) {
			IEditableLoginModule editableLdapLogin = LoginModuleFactory.getInstance().createLoginModule(idLdapLogin, idLdapLogin, "Default OpenLDAP Login", u, LdapLogin.class, LoginMethod.PASSWORD_FORM_BASED);
			RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(), editableLdapLogin);
		}
		// Looks the login module up again because the local variable is still null when the module
		// was just created, and the composite login below needs the stored instance as its first
		// module.
		ldapLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idLdapLogin);//reload here
		
		String idComposite = "DefaultOpenLDAPVascoCompositeLogin";
		LoginModule compositeLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idComposite);
		if (compositeLoginModule == null) {
			IEditableLoginModule editableCompositeLogin = LoginModuleFactory.getInstance().createLoginModule(idComposite, idComposite, "Vasco OTP + OpenLDAP password in one submission", u, CompositeLogin.class, LoginMethod.PASSWORD_FORM_BASED);
			String idVasco = "DefaultVascoTokenLogin";
			// This module is not created here. If it does not exist yet, loginModule2 is set to
			// null.
			LoginModule vascoLoginModule = RealmRepository.getInstance().getCompleteLoginModule(idVasco);
			editableCompositeLogin.setAttribute("loginModule1", ldapLoginModule, AttributeTO.DataType.BASEOBJECT);
			editableCompositeLogin.setAttribute("loginModule2", vascoLoginModule, AttributeTO.DataType.BASEOBJECT);
			// The number of leading characters treated as the OTP when password and OTP arrive in
			// one submission, e.g. six OTP digits followed by the password.
			editableCompositeLogin.setAttribute("otpLength", 6);
			RealmRepository.getInstance().addLoginModule(J2seServerContext.getInstance().getServerSession(), editableCompositeLogin);
		}
		// Saved even when nothing was created, so History is written on every call.
		hist.save();
		return u;
	}

	
	static IUserStore createTAMLdapUserStore(BaseServerContext serverContext) throws UpdateException {
		IEditableUserStore u;
		String id = "TAM";
		u = RealmRepository.getInstance().getCompleteUserStore(id);
		History hist = History.getInstance();
		if (u == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UserStore, id);
			// As with OpenLDAP, once a creation time has been recorded, a deleted TAM store is not
			// recreated and the method returns null.
			if (tc != null) logger.info("Skipped creation of " + id + " - created before on " + tc);
			else { 
				u = (UserStore) UserStoreFactory.getInstance().createUserStore(J2seServerContext.getInstance().getServerSession(), id, id, ClassUtil.getClassShortName(TAMLdapUserStore.class));
				u.setDescription("TAM User Store");
				u.setAttribute("_Urls", new String[] { "ldap://192.168.1.91:389" });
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
				// Unlike the OpenLDAP store, email and mobile are not in the returning attributes,
				// so they are not fetched even though their attribute names are configured.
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
			
}

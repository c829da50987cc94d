/*
 * Connects a login module to a PKCS#11 device for end-to-end encrypted password handling,
 * delegating verify, change, reset, transform and preauthenticate to handler objects. initialize
 * must run first: it picks a library by name, builds and starts the host comm API, then wires
 * handlers that all read configuration through one shared module context. A static registry holds
 * library names from a system property plus an in-process simulator class, and extends the library
 * attribute's choice list. The nested simulator implements the native interface by forwarding
 * digest requests over a TCP socket and returning 0 from every other call.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChangePasswordWithSaltAndSTPV;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IVerifyPasswordWithSaltAndSTPV;
import com.galtenex.am.core.auth.commonE2EE.ChangePasswordHandler;
import com.galtenex.am.core.auth.commonE2EE.IModuleCtx;
import com.galtenex.am.core.auth.commonE2EE.PreauthenticateSessionHandler;
import com.galtenex.am.core.auth.commonE2EE.ResetPasswordHandler;
import com.galtenex.am.core.auth.commonE2EE.TransformPasswordHandler;
import com.galtenex.am.core.auth.commonE2EE.VerifyPasswordHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.HexBin;
import com.galtenex.am.util.hsm.HostCommException;
import com.galtenex.am.util.hsm.IFMConsts;
import com.galtenex.am.util.hsm.IHostCommApi;
import com.galtenex.am.util.hsm.IPkcs11Native;
import com.galtenex.am.util.hsm.Pkcs11NativeHostComm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class E2EEviaPkcs11LoginModule implements
		com.galtenex.am.core.IHasAttributeDefinitions, ILoginHandler,
		IModuleFeature.IStopable, IModuleFeature.IPreauthenticate, IModuleFeature.IVerifyPassword, 	IVerifyPasswordWithSaltAndSTPV, IModuleFeature.IResetPassword,
		IModuleFeature.IChangePassword, IChangePasswordWithSaltAndSTPV,
		IModuleFeature.ITransformPasswordsForStorage, IFMConsts, IModuleFeature.ICheckPasswordHistory {

	/**
	 * Slot read through modCtx with its default, so an unset value yields 0.
	 */
	public static final AttributeDefinition DEF_HSM_SlotId = new AttributeDefinition("HSMSlotId", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(0);

	/**
	 * Flagged for encrypted storage; read unmodified by modCtx.getHSMUserPin.
	 */
	public static final AttributeDefinition DEF_HSM_UserPin = new AttributeDefinition("HSMUserPin", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, true);

	/**
	 * The chosen string is hex-decoded into bytes by modCtx.getDefaultAlgoId; only the two listed
	 * values are offered.
	 */
	public static final AttributeDefinition DEF_HSM_PinFormat = new AttributeDefinition("HSMTPinFormat", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
			.setDefaultValue("0183")
			.setChoiceList(new String[] { "0102", "0183"});


	/**
	 * Each string value becomes one Integer in getKeyIndexes, keeping its order.
	 */
	public static final AttributeDefinition DEF_HSM_PublicKeyIndexes = new AttributeDefinition(
			"HSMPublicKeyIndexes", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);

	public static final AttributeDefinition DEF_HSM_TPinKeyIndexes = new AttributeDefinition(
			"HSMTPinKeyIndexes", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true);

	/**
	 * Unlike the HSM settings these policy attributes are not final and reference base objects of
	 * a fixed object class.
	 */
	public static AttributeDefinition DEF_PasswordExpiryPolicy = new AttributeDefinition(
			"_PasswordExpiryPolicy", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordExpiryPolicy);

	public static  AttributeDefinition DEF_PasswordQualityPolicy = new AttributeDefinition(
			"_PasswordQualityPolicy", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordQualityPolicy);


	/**
	 * A value above 0 enables the $dev.* overrides in preauthenticate.
	 */
	public static final AttributeDefinition DEF_DebugMode = new AttributeDefinition(
			"DebugMode", AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setDefaultValue(new Integer(0));

	/**
	 * Its choice list grows with every addLib call; initialize falls back to "dapkcs11" when no
	 * value is returned.
	 */
	public static final AttributeDefinition DEF_Pkcs11Library = new AttributeDefinition(
			"Pkcs11Library", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_HSM_SlotId,
			DEF_HSM_UserPin,
			DEF_HSM_PublicKeyIndexes,
			DEF_Pkcs11Library,
			DEF_HSM_PinFormat,
			DEF_HSM_TPinKeyIndexes,
			DEF_PasswordExpiryPolicy,
			DEF_PasswordQualityPolicy,
			DEF_DebugMode
		};

	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	private static Logger logger = Logger.getLogger(E2EEviaPkcs11LoginModule.class);

	/**
	 * Set by initialize and read by the handlers through modCtx; none of these are usable before
	 * initialize runs.
	 */
	private LoginModule loginModule;
	private IServerContext ctx;

	private Pkcs11NativeHostComm commApi;
	private PreauthenticateSessionHandler paSesHandler;
	private TransformPasswordHandler txfPwdHandler;
	private ResetPasswordHandler rstPwdHandler;
	private VerifyPasswordHandler vrfPwdHandler;
	private ChangePasswordHandler chgPwdHandler;

	/**
	 * Every getter reads the login module attributes on each call, so values written by
	 * preauthenticate's debug path are seen on the next read.
	 */
	private IModuleCtx modCtx = new IModuleCtx() {

		public int getHSMSlotId () {
			return loginModule.getAttributeIntegerValueWithDefault(DEF_HSM_SlotId.getName());
		}

		public String getHSMUserPin () {
			return loginModule.getAttributeStringValue(DEF_HSM_UserPin.getName());
		}

		public Object[] getHSMPublicKeyIndexes () {
			return getKeyIndexes(DEF_HSM_PublicKeyIndexes.getName());
		}

		public IHostCommApi getHostCommApi () {
			return commApi;
		}

		public int getHSMDebugMode() {
			return 10;
		}

		// Takes the attribute's characters as bytes and hex-decodes them, so a four-character
		// value such as the default gives two bytes.
		public byte[] getDefaultAlgoId () {
			return HexBin.decode(loginModule.getAttributeStringValueWithDefault(DEF_HSM_PinFormat.getName()).getBytes());
		}
		public Object[] getHSMTpinKeyIndexes () {
			return getKeyIndexes(DEF_HSM_TPinKeyIndexes.getName());
		}
		public ILoginModule getLoginModule () {
			return loginModule;
		}
		public String getPasswordQualityPolicyUUID () {
			return loginModule.getAttributeBaseObjectValueUUID(DEF_PasswordQualityPolicy.getName());
		}
	};

	/**
	 * Order matters: commApi must be initialized before the handlers are built, since they reach
	 * it through modCtx.getHostCommApi.
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj) {

		this.ctx = ctx;

		loginModule = (LoginModule) baseObj;

		String libname = loginModule.getAttributeStringValueWithDefault(DEF_Pkcs11Library.getName());
		if (libname == null)
			libname = "dapkcs11";

		// Native-only entries have a null clz and are skipped, so a name without a registered
		// class falls through to the string path below.
		Class libclz = null;
		for (Lib l : getAddedLibs()) {
			if (l.name.equals(libname) && l.clz != null) {
				libclz = l.clz;
				break;
			}
		}
		logger.info("Pkcs11NativeJNI library to load: "+libname);

		// Gets the registered Class when one matched, otherwise the library name string.
		commApi = new Pkcs11NativeHostComm(libclz != null ? libclz : libname);
		try {
			commApi.init(ctx, loginModule);
		} catch (HostCommException e) {
			// Turning the checked failure into a runtime exception makes initialize fail outright,
			// leaving the handlers unbuilt.
			throw new SystemException.JavaRuntimeException("Failed to setup host comms", e);
		}

		// The session handler is built first because the transform, verify and change handlers
		// share it; reset receives the transform handler instead.
		paSesHandler = new PreauthenticateSessionHandler(modCtx);
		txfPwdHandler = new TransformPasswordHandler(modCtx, paSesHandler);
		rstPwdHandler = new ResetPasswordHandler(ctx, modCtx, txfPwdHandler);
		vrfPwdHandler = new VerifyPasswordHandler(ctx, modCtx, paSesHandler);
		chgPwdHandler = new ChangePasswordHandler(ctx, modCtx, paSesHandler);

		logger.info("Initialized successfully, commApi="+commApi);
	}

    /**
     * Produces one Integer per configured string, via TypeUtil.parseInt with 0 as its second
     * argument; for values "3","7" it returns [3, 7], and no values give an empty array.
     */
    public Integer[] getKeyIndexes(String attrName) {
		String[] pp = loginModule.getAttributeStringMultiValues(attrName);
		Integer[] kk = new Integer[pp.length];
		for (int i = 0; i < kk.length; i++)
			kk[i] = TypeUtil.parseInt(pp[i], 0);

		return kk;
	}

    /**
     * Authenticates by verifying the credential against the user bound to the session.
     */
    public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params) throws AuthenticationException {

		ISession userSession = sessionContext.getSession();
		vrfPwdHandler.verifyPassword(userSession, userSession.getUser(), credential, params);

	}

	/**
	 * Looks the quality policy up by UUID in the cached object repository; no attribute or no
	 * cached object gives 0.
	 */
	public int getNumOfPasswordsToRemember(ISession session, IUser user, Map<String, String> params) {

		String polUUID = loginModule.getAttributeBaseObjectValueUUID(DEF_PasswordQualityPolicy.getName());
		PasswordQualityPolicy pwdQualityPolicy = polUUID == null ? null :
				(PasswordQualityPolicy)ctx.getCachedObjectRepository().getObjectByUUID(polUUID);

		return pwdQualityPolicy != null ? pwdQualityPolicy.getNumOfPasswordsToRemember() : 0;
	}


	public boolean[] matchPasswordHistory(ISession session, IUser user, ICredential credential, Password[] history, Map<String, String> params) {
		return null;
	}

	/**
	 * Returns a memento that must be passed to transformPassword and finally to
	 * transformPasswordShutdown.
	 */
	public Object transformPasswordInit(IUser user, Map<String, String> params) throws AuthenticationException {
		return txfPwdHandler.transformPasswordInit(user, params);
	}

	public String transformPassword(Object memento, IUser user, ICredential password, Map<String, String> params) throws AuthenticationException {
		return txfPwdHandler.transformPassword(memento, user, password, params);
	}

	public void transformPasswordShutdown(Object memento) {
		txfPwdHandler.transformPasswordShutdown(memento);
	}

	public PasswordResultTO changePasswordExternal(Password oldPassword, Password newPassword, String currentSTPV, String[] historicalSTPVs,
			String salt, String userId, Map<String, String> params) throws AuthenticationException {
		return chgPwdHandler.changePasswordExternal(oldPassword, newPassword, currentSTPV, historicalSTPVs, salt, userId, params);
	}

	public void changePassword(ISession userSession, IUser user, Password oldPassword, Password newPassword, Map<String, String> params)
			throws AuthenticationException {
		chgPwdHandler.changePassword(userSession, user, oldPassword, newPassword, params);
	}

	public void resetPassword(IEditableUser user, Password newPassword, Map<String, String> params) throws AuthenticationException {
		rstPwdHandler.resetPassword(user, newPassword, params);
	}

	public PasswordResultTO verifyPasswordExternal(ICredential credential, String salt, String STPV, Map<String, String> params)
			throws AuthenticationException {
		return vrfPwdHandler.verifyPasswordExternal(credential, salt, STPV, params);
	}

	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params)
			throws AuthenticationException {
		vrfPwdHandler.verifyPassword(userSession, user, credential, params);
	}

	/**
	 * With DebugMode above 0 and a $dev.slotId parameter, this overwrites the slot and, if given,
	 * the key index lists on the module, then rebuilds the handlers.
	 */
	public ChallengeTO preauthenticate(Map<String, String> params) throws AuthenticationException {

		logger.debug("preauthenticate "+params);

		// A non-numeric $dev.slotId makes Integer.valueOf throw NumberFormatException.
		if (params != null && params.get("$dev.slotId") != null
				&& loginModule.getAttributeIntegerValueWithDefault(DEF_DebugMode.getName()) > 0) {
			loginModule.setAttribute(DEF_HSM_SlotId.getName(),
					Integer.valueOf(params.get("$dev.slotId")));
			// Values are split on bare commas without trimming, so "1,2" becomes ["1", "2"].
			if (params.get("$dev.publicKeyIndexes") != null)
				loginModule.setAttribute(DEF_HSM_PublicKeyIndexes.getName(),
						params.get("$dev.publicKeyIndexes").split(","));

			if (params.get("$dev.tpinKeyIndexes") != null)
				loginModule.setAttribute(DEF_HSM_TPinKeyIndexes.getName(),
						params.get("$dev.tpinKeyIndexes").split(","));

			// New handlers are built so that a fresh session handler replaces the old one; the
			// reset handler is not rebuilt here.
			paSesHandler = new PreauthenticateSessionHandler(modCtx);
			txfPwdHandler = new TransformPasswordHandler(modCtx, paSesHandler);
			vrfPwdHandler = new VerifyPasswordHandler(ctx, modCtx, paSesHandler);
			chgPwdHandler = new ChangePasswordHandler(ctx, modCtx, paSesHandler);

			// The debug path answers with an empty challenge rather than asking the session
			// handler for one.
			return new ChallengeTO();
		}

		return paSesHandler.preauthenticate(params);
	}

	/**
	 * The library registry is static, so clearing it affects every instance; a later initialize
	 * then finds no registered class and passes the name string.
	 */
	public void stop() {
		commApi.shutdown();
		addedLibs.clear();
	}

	/**
	 * Registry entry; isNative is true exactly when no class is given.
	 */
	private static class Lib {
		String name;
		boolean isNative = true;
		Class clz;
	}

	/**
	 * Shared by all instances and guarded by the synchronized addLib and getAddedLibs.
	 */
	private static final ArrayList<Lib> addedLibs = new ArrayList<Lib>();
	static {
		// The property is a comma list with optional spaces around commas, so "a , b,c" registers
		// a, b and c as native names.
		String libs = System.getProperty("E2EEviaPkcs11LoginModule.native.libs");
		if (libs != null && libs.length()>0) {
			String[] libnames = libs.split(" *, *");
			for (String nam : libnames) {
				addLib(nam, null);
			}
		}
		// for dev/test
		addLib("E2EE/HSM Simulation Server", Pkcs11E2eeSimulatorServer.class);
	}

	/**
	 * Appends to the registry and copies the library choice list into an array one longer with the
	 * new name last, e.g. [x] becomes [x, name]; duplicate names are not checked.
	 */
	public static final synchronized void addLib(String name, Class clz) {
		Lib l = new Lib();
		l.name = name;
		l.isNative = clz == null;
		l.clz = clz;

		addedLibs.add(l);

		String[] chs = DEF_Pkcs11Library.getChoiceList();
		String[] chs2 = new String[(chs != null ? chs.length + 1 : 1)];
		if (chs != null)
			System.arraycopy(chs, 0, chs2, 0, chs.length);
		chs2[chs2.length-1] = l.name;
		DEF_Pkcs11Library.setChoiceList(chs2);

		logger.info("addLib "+name+": "+Arrays.asList(DEF_Pkcs11Library.getChoiceList()));
	}

	/**
	 * Returns a snapshot so initialize can iterate without holding the lock.
	 */
	private static synchronized Lib[] getAddedLibs() {
		return addedLibs.toArray(new Lib[addedLibs.size()]);
	}

	/*
	 * Simulator (dev/eng/test only. NOT for production)
	 */
	static public class Pkcs11E2eeSimulatorServer implements IPkcs11Native {
		/*
		 * Simulator: host calls out to an external E2EE simulator/server on
		 * local/remote
		 */
		private class Pkcs11E2eeSimServerCtx extends Context {
			/**
			 * Defaults, replaced by newContext when the base object supplies values.
			 */
			private String host = "localhost";
			private int port = 3668;
		}

		/**
		 * Carries its context so C_Digest can find the host and port of the session.
		 */
		private class SimSession extends CK_SESSION_HANDLE {
			private Pkcs11E2eeSimServerCtx c;
		}

		/**
		 * Only an IBaseObject argument is read; any other argument, including null, yields the
		 * defaults, and a port of 0 or less keeps the default port.
		 */
		public Context newContext(Object arg) {

			Pkcs11E2eeSimServerCtx c = new Pkcs11E2eeSimServerCtx();

			if (arg instanceof IBaseObject) {

				IBaseObject m = (IBaseObject) arg;

				String s = m.getAttributeStringValue("simulator.host");
				if (s != null)
					c.host = s;
				int p = m.getAttributeIntegerValue("simulator.port");
				if (p > 0)
					c.port = p;
			}

			return c;
		}

		/**
		 * Opens a new connection per request, writes the request, and copies the result of a
		 * single read of up to 1024 bytes into out. Returns 0 even when the server sends nothing,
		 * -1 for an unknown host and -2 for other I/O errors; the socket is closed in every case.
		 */
		private int sockreq(Pkcs11E2eeSimServerCtx c, byte[] req,
				ByteArrayOutputStream out) {

			Socket s = null;
			try {
				s = new Socket(c.host, c.port);
				s.getOutputStream().write(req);
				s.getOutputStream().flush();

				byte[] b = new byte[1024];
				int k;

				BufferedInputStream br = new BufferedInputStream(
						s.getInputStream());

				if ((k = br.read(b)) > -1) {
					System.err.println(" .. read " + k);
					out.write(b, 0, k);
				}

				return 0;

			} catch (UnknownHostException e) {

				e.printStackTrace();
				return -1;

			} catch (IOException e) {

				e.printStackTrace();
				return -2;
			}

			finally {

				if (s != null)
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}

		/**
		 * The context must come from newContext, otherwise the cast throws ClassCastException.
		 */
		public CK_SESSION_HANDLE newSessionHandle(Context c) {

			SimSession s = new SimSession();
			s.c = (Pkcs11E2eeSimServerCtx) c;
			return s;
		}

		/**
		 * Lifecycle and login calls report success without contacting the server.
		 */
		public int C_Initialize(Context c) {
			return 0;
		}

		public int C_Finalize(Context c) {
			return 0;
		}

		public int C_OpenSession(int slotID, long flags, Object callbackArg,
				EventCallback cb, CK_SESSION_HANDLE hSession) {
			return 0;
		}

		public int C_CloseSession(CK_SESSION_HANDLE hSession) {
			return 0;
		}

		/**
		 * The input bytes are sent unchanged as the socket request, and the reply is written into
		 * out.
		 */
		public int C_Digest(CK_SESSION_HANDLE hSession,
				byte[] data, ByteArrayOutputStream out) {

			SimSession s = (SimSession)hSession;
			return sockreq(s.c, data, out);
		}

		public int C_Login(CK_SESSION_HANDLE hSession, int userType,
				String pin) {
			return 0;
		}

		public int C_Logout(CK_SESSION_HANDLE hSession) {
			return 0;
		}
	}
}

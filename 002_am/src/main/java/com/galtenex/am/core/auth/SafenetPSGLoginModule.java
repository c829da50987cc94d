/*
 * Login module that hands password verification, change, reset, transform and preauthentication to
 * shared E2EE handler classes. It feeds them an IModuleCtx that reads the HSM slot, PIN, key
 * names, PIN format and debug mode either from the module's configured attributes or from a test
 * stub. initialize(ctx, baseObj) must run first: it records the server context and login module,
 * opens the default HSM connection over the slot labels chosen for this server, and then builds
 * the handlers, which all share one preauthentication handler. executeFM and executeFM_Ex1 send
 * raw function calls with the slot and PIN prepended, routing them to the default connection, a
 * cached connection per token label, or a reflectively loaded simulator; stop() shuts all of these
 * down.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChangePasswordWithSaltAndSTPV;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IHasAttributeDefinitions;
import com.galtenex.am.core.IModuleFeature.IChangePassword;
import com.galtenex.am.core.IModuleFeature.ICheckPasswordHistory;
import com.galtenex.am.core.IModuleFeature.IPreauthenticate;
import com.galtenex.am.core.IModuleFeature.IResetPassword;
import com.galtenex.am.core.IModuleFeature.IStopable;
import com.galtenex.am.core.IModuleFeature.ITransformPasswordsForStorage;
import com.galtenex.am.core.IModuleFeature.IVerifyPassword;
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
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.E2EESessionPolicy;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.JcprovUtil;
import com.galtenex.am.util.hsm.FMProtocol.FMParam;
import com.galtenex.am.util.hsm.FMProtocol.FMRespMsg;
import com.galtenex.am.util.hsm.HostCommException;
import com.galtenex.am.util.hsm.HostCommJcprov;
import com.galtenex.am.util.hsm.IFMConsts;
import com.galtenex.am.util.hsm.IHostCommApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SafenetPSGLoginModule 
implements
	IHasAttributeDefinitions, ILoginHandler,
	IStopable, IPreauthenticate, IVerifyPassword, IVerifyPasswordWithSaltAndSTPV,
	IResetPassword, IChangePassword, IChangePasswordWithSaltAndSTPV, ITransformPasswordsForStorage, 
	IFMConsts, ICheckPasswordHistory
{
	//
	//	Attribute definitions
	//
	public static final AttributeDefinition DEF_HSM_SlotId = new AttributeDefinition
	("HSMSlotId", DataType.INTEGER, EncryptionFlag.NO, true).setDefaultValue(0);

	public static final AttributeDefinition DEF_HSM_SlotLabel = new AttributeDefinition
	("HSMSlotLabel", DataType.MULTISTRING, EncryptionFlag.NO, true);
	
	public static final AttributeDefinition DEF_HSM_SlotLabel_By_Server = new AttributeDefinition
	("HSMSlotLabelByServer", DataType.STRING, EncryptionFlag.NO, false);

	public static final AttributeDefinition DEF_HSM_UserPin = new AttributeDefinition
	("HSMUserPin", DataType.STRING, EncryptionFlag.YES, true);
	
	/**
	 * The chosen value becomes the second byte of the default algorithm id built in
	 * ModCtxImpl.getDefaultAlgoId, so the default of 2 yields the id {1, 2}.
	 */
	public static final AttributeDefinition DEF_PinFormat = new AttributeDefinition
	("PinFormat", DataType.INTEGER, EncryptionFlag.NO, true)
	.setDefaultValue(new Integer(2))
	.setChoiceList(new String[] { "1", "2" });

	public static final AttributeDefinition DEF_HSM_PublicKeyNames =
		new AttributeDefinition("HSMPublicKeyNames", DataType.MULTISTRING, EncryptionFlag.NO, true);
	
	public static final AttributeDefinition DEF_HSM_TPinKeyNames = 
		new AttributeDefinition("HSMTPinKeyNames", DataType.MULTISTRING, EncryptionFlag.NO, true);

	public static AttributeDefinition DEF_PasswordExpiryPolicy = new AttributeDefinition(
		     "_PasswordExpiryPolicy", DataType.BASEOBJECT, EncryptionFlag.NO, false
		).setObjectClassChoiceList(ObjectClass.PasswordExpiryPolicy);
		
	public static AttributeDefinition DEF_PasswordQualityPolicy = new AttributeDefinition(
		"_PasswordQualityPolicy", DataType.BASEOBJECT, EncryptionFlag.NO, false
		).setObjectClassChoiceList(ObjectClass.PasswordQualityPolicy);
	
	public static final AttributeDefinition DEF_DebugMode = new AttributeDefinition
	("DebugMode", DataType.INTEGER, EncryptionFlag.NO, true).setDefaultValue(new Integer(0));

	public static final AttributeDefinition DEF_E2SP_AllowReuseForRetry = new AttributeDefinition
	("E2SP_AllowReuseForRetry", DataType.BOOLEAN, EncryptionFlag.NO, false)
	.setDefaultValue(true).setNameLabel("Lbl_E2SP_AllowReuseForRetry");

	public static final AttributeDefinition DEF_CheckPasswordQualityPolicyInHSM = new AttributeDefinition
	("CheckPasswordQualityPolicyInHSM", DataType.BOOLEAN, EncryptionFlag.NO, false)
	.setDefaultValue(false).setNameLabel("Lbl_CheckPasswordQualityPolicyInHSM");
	//
	//	Attribute definitions array
	//
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[]
	{
		DEF_HSM_SlotId,
		DEF_HSM_SlotLabel,
		DEF_HSM_UserPin,
		DEF_HSM_PublicKeyNames,
		DEF_PinFormat,
		DEF_HSM_TPinKeyNames,
		DEF_PasswordExpiryPolicy,
		DEF_PasswordQualityPolicy,
		DEF_DebugMode,
		DEF_HSM_SlotLabel_By_Server,
		DEF_E2SP_AllowReuseForRetry,
		DEF_CheckPasswordQualityPolicyInHSM,
	};
	
	/**
	 * Declared after ATTRIBUTE_DEFINITIONS because static fields initialize in textual order; if
	 * it were moved above the array, arrayAsDefinitionMap would receive null.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP
		= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	//
	//	Attribute definitions
	//
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return ATTRIBUTE_DEFINITIONS;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	/**
	 * Reads the configured flag through loginModule, so calling this before initialize(ctx,
	 * baseObj) throws a NullPointerException. Each feature method below stamps the result into its
	 * params before delegating.
	 */
	public boolean isE2EESessionReuseAllowForRetry()
	{
		return loginModule.getAttributeBooleanValueWithDefault(DEF_E2SP_AllowReuseForRetry.getName());
	}
	
	// Supports FM testing with standalone engines by supplying all data directly
	public class TestStub
	{
		public int               slotId     = 0;
		public String[]          slotLabels = { "?" };
		public int               debugMode  = 1;
		
		public byte[]            algoId     = { 0x01, 0x02 };

		public String            userPin;
		public String[]          pubKeyNames;
		public String[]          tpinKeyNames;
		
		public HashMap<String, ChallengeTO>   challengeCache = new HashMap<String, ChallengeTO>();
		public IHostCommApi      api;
		
		public TestStub()
		{
		}
	}
	
	/**
	 * When a stub is set, its labels are returned untrimmed; otherwise the configured labels apply
	 * unless the by-server attribute holds an entry for this server.
	 */
	public String[] getHSMSlotLabels()
	{
		{
			// Support standalone
			if (testStub != null)
				return testStub.slotLabels;
		}
		String[] slotLabels =
			loginModule.getAttributeStringMultiValuesWithDefault(DEF_HSM_SlotLabel.getName());

		// Override using server-id specific slot-labels ("serverId,label,label|serverId,label...")
		String byServer = loginModule.getAttributeStringValueWithDefault(DEF_HSM_SlotLabel_By_Server.getName());
		if(byServer != null) {
			// Strips whitespace around each "|" so the prefix and "|serverId," searches below
			// still match when entries are spaced out. Whitespace around commas stays and is
			// removed by the trim loop at the end.
			byServer = byServer.replaceAll("\\s*\\|\\s*", "|");
			String serverId = ctx.getServerId();
			int start = -1;
			// The trailing comma in both searches keeps a server id from matching a longer id that
			// begins with it, so "srvB" does not pick up the entry for "srvBB".
			if (byServer.startsWith(serverId+",")) {
				start = serverId.length()+1;
			} else {
				int index = byServer.indexOf("|"+serverId+",");
				if(index >= 0) {
					// Example: for "srvA,l1,l2|srvB,l3" and server "srvB", indexOf finds "|srvB,"
					// at 10, so start = 10 + 4 + 2 = 16. No later "|" exists, so the substring is
					// "l3" and the slot labels become {"l3"}.
					start = index+serverId.length()+2;
				}
			}
			if(start >= 0) {
				int terminatorIndex = byServer.indexOf("|", start);
				String slots = terminatorIndex < 0 ? 
					byServer.substring(start) : 
					byServer.substring(start, terminatorIndex);
				slotLabels = slots.split(",");
			}
		}
		String[] slotLabelsTrimmed = new String[slotLabels.length];
		for(int i=0; i<slotLabels.length; ++i) {
			slotLabelsTrimmed[i] = slotLabels[i].trim();
		}
		return slotLabelsTrimmed;
	}
	
	private static Logger log = Logger.getLogger(SafenetPSGLoginModule.class);

	private TestStub testStub;

	private IServerContext ctx;
	private ILoginModule   loginModule;

	private IHostCommApi commApi;

	private PreauthenticateSessionHandler paSesHandler;
	private TransformPasswordHandler txfPwdHandler;
	private ResetPasswordHandler rstPwdHandler;
	private VerifyPasswordHandler vrfPwdHandler;
	private ChangePasswordHandler chgPwdHandler;
	private ChangePasswordHandler simChgPwdHandler;

	private UserAuthStateRepository uasRepo;

	//
	// We're using the handler classes that need a module-context.  These
	// implement that interface emulating a local environment
	//
	private IModuleCtx modCtx  = new ModCtxImpl(false);
	private IModuleCtx simModCtx  = new ModCtxImpl(true);
	
	/**
	 * Two instances exist. modCtx hands handlers the module's own commApi, while simModCtx hands
	 * them the simulator connection. Every other getter behaves the same in both, preferring the
	 * test stub when one is set.
	 */
	private class ModCtxImpl implements IModuleCtx
	{
		private boolean simulation;
		ModCtxImpl(boolean FMsimulator) { simulation = FMsimulator; }
		
		public int getHSMSlotId()
		{
			// Support standalone
			if (testStub != null)
				return testStub.slotId;
			return loginModule.getAttributeIntegerValueWithDefault(DEF_HSM_SlotId.getName());
		}
	
		public String getHSMUserPin()
		{ 
			// Support standalone
			if (testStub != null)
				return testStub.userPin;
			return loginModule.getAttributeStringValueWithDefault(DEF_HSM_UserPin.getName());
		}
	
		public Object[] getHSMPublicKeyIndexes()
		{
			// Support standalone
			if (testStub != null)
				return testStub.pubKeyNames;
			return loginModule.getAttributeStringMultiValuesWithDefault(DEF_HSM_PublicKeyNames.getName());
		}
	
		public Object[] getHSMTpinKeyIndexes()
		{
			// Support standalone
			if (testStub != null)
				return testStub.tpinKeyNames;
			return loginModule.getAttributeStringMultiValuesWithDefault(DEF_HSM_TPinKeyNames.getName());
		}
		
		public IHostCommApi getHostCommApi() 
		{
			// The empty label is the cache key for the simulator on the configured slot id. A
			// failure to create it is wrapped unchecked, because this interface method declares no
			// HostCommException.
			if (simulation) {
				try {
					return SS_getSimCommApi("");
				} catch (HostCommException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
			return commApi; 
		} 
	
		public int getHSMDebugMode()
		{
			// Support standalone
			if (testStub != null)
				return testStub.debugMode;
			return loginModule.getAttributeIntegerValueWithDefault(DEF_DebugMode.getName());
		}

		public byte[] getDefaultAlgoId()
		{
			if (testStub != null)
				return testStub.algoId;
			// The first byte is always 1 and the second is the PinFormat attribute. This is a new
			// array each call, so callers may modify it.
			byte[] defaultAlgoId = { 1, (byte)loginModule.getAttributeIntegerValueWithDefault(DEF_PinFormat.getName()) };
			return defaultAlgoId;
		}

		public ILoginModule getLoginModule()
		{
			return loginModule;
		}
		
		public String getPasswordQualityPolicyUUID() {
			return loginModule.getAttributeBaseObjectValueUUID(DEF_PasswordQualityPolicy.getName());
		}
	};

	/**
	 * A non-null stub replaces commApi with the stub's api. Passing null clears any stub so that
	 * values come from attributes again, but commApi keeps whatever it already held.
	 */
	public void initialize(TestStub stub)
	{
		// Support standalone
		testStub = stub;
		if (testStub != null)
			commApi = testStub.api;
		
		log.info("Supplied commApi=" + commApi);
	}

	/**
	 * The engine requires InitialContext and Attribute Definitions
	 */
	public void initialize(IServerContext ctx, IBaseObject baseObj)
	{
		// ctx and loginModule must be set before getHSMSlotLabels and modCtx are used below, since
		// both read through them.
		this.ctx = ctx;
		this.loginModule = (ILoginModule)baseObj;

		uasRepo = new UserAuthStateRepository(ctx);
		
		// Clears any test stub; a HostCommJcprov is created only if no connection was set earlier.
		initialize(null);
		if (commApi == null)
			commApi = new HostCommJcprov();
		
		try {
			String[] slotLabels = getHSMSlotLabels();
			log.info("Login module on this server," + ctx.getServerId() + ", is configured to access these slots: " + Arrays.toString(slotLabels));
			// A failure here aborts initialization before any handler is built, so every feature
			// method would then fail on a null handler.
			commApi.init(ctx, HostCommJcprov.createModuleObject(modCtx.getHSMUserPin(), slotLabels));
		} catch (HostCommException e) {
			log.error("Failed to initialize HSM comm", e);
			throw new SystemException.JavaRuntimeException("IHostCommApi init failed",e);
		}
		// The preauthentication handler is built first because the transform, verify and change
		// handlers all take it. The reset handler wraps the transform handler, and the simulation
		// change handler differs only in using simModCtx.
		paSesHandler = new PreauthenticateSessionHandler(modCtx);
		txfPwdHandler = new TransformPasswordHandler(modCtx, paSesHandler);
		rstPwdHandler = new ResetPasswordHandler(ctx, modCtx, txfPwdHandler);
		vrfPwdHandler = new VerifyPasswordHandler(ctx, modCtx, paSesHandler);
		chgPwdHandler = new ChangePasswordHandler(ctx, modCtx, paSesHandler);
		simChgPwdHandler = new ChangePasswordHandler(ctx, simModCtx, paSesHandler);
		
		log.info("Initialize complete: commApi=" + commApi);
	}

	/**
	 * Shuts down all HSM communication APIs held by this module.
	 */
	public void stop()
	{
		// Shuts down the default connection, then the per-label and simulator connections cached
		// by SS_getCommApi and SS_getSimCommApi.
		if (commApi != null)
			commApi.shutdown();
		SS_stop();
	}
    
	public ChallengeTO preauthenticate(Map<String, String> params)
		throws AuthenticationException
	{
		return paSesHandler.preauthenticate(params);
	}

	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params)
		throws AuthenticationException
	{
		// The result is reassigned, so the handler sees whichever map setAllowReuseForRetry
		// returns.
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		vrfPwdHandler.verifyPassword(userSession, user, credential, params);
	}

	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params)
		throws AuthenticationException
	{
		IUser user = sessionContext.getUser();
		verifyPassword(sessionContext.getSession(), user, credential, params);
	}

	public PasswordResultTO verifyPasswordExternal(ICredential credential, String salt, String STPV,
		Map<String, String> params) throws AuthenticationException
	{
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		return vrfPwdHandler.verifyPasswordExternal(credential, salt, STPV, params);
	}

	public Object transformPasswordInit(IUser user, Map<String, String> params)
		throws AuthenticationException
	{
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		return txfPwdHandler.transformPasswordInit(user, params);
	}

	public String transformPassword(Object memento, IUser user, ICredential password, Map<String, String> params)
		throws AuthenticationException
	{
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		return txfPwdHandler.transformPassword(memento, user, password, params);
	}

	public void transformPasswordShutdown(Object memento)
	{
		txfPwdHandler.transformPasswordShutdown(memento);
	}

	public void resetPassword(IEditableUser user, Password newPassword, Map<String, String> params)
		throws AuthenticationException
	{
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		rstPwdHandler.resetPassword(user, newPassword, params);
	}

	// Flags the handlers to check the password quality policy inside the HSM when configured
	private Map<String, String> setParamsForChangePassword(Map<String, String> params)
	{
		if (loginModule.getAttributeBooleanValueWithDefault(DEF_CheckPasswordQualityPolicyInHSM.getName())) {
			if (params == null) {
				params = new HashMap<String, String>();
			}
			params.put(ChangePasswordHandler.PARAM_CheckPwdQualityPolicy, "true");
		}
		return params;
	}

	public PasswordResultTO changePasswordExternal(Password oldPassword, Password newPassword, String currentStoredTPV,
		String[] historicalStoredTPVs, String salt, String userId, Map<String, String> params)
		throws AuthenticationException
	{
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		params = setParamsForChangePassword(params);
		return chgPwdHandler.changePasswordExternal(oldPassword, newPassword, currentStoredTPV, historicalStoredTPVs,
			salt, userId, params);
	}

	public void changePassword(ISession userSession, IUser user, Password oldPassword, Password newPassword,
		Map<String, String> params) throws AuthenticationException
	{
		params = E2EESessionPolicy.setAllowReuseForRetry(params, isE2EESessionReuseAllowForRetry());
		params = setParamsForChangePassword(params);
		// Only this entry point checks for the "Simulation" parameter; changePasswordExternal
		// always uses the real handler.
		if (params != null && "true".equals(params.get("Simulation"))) {
			simChgPwdHandler.changePassword(userSession, user, oldPassword, newPassword, params);
		} else {
			chgPwdHandler.changePassword(userSession, user, oldPassword, newPassword, params);
		}
	}

	/**
	 * Returns 0 when no quality policy is configured or the cached repository holds no object for
	 * its UUID. Otherwise the policy is fetched from the cached object repository and cast to
	 * PasswordQualityPolicy.
	 */
	public int getNumOfPasswordsToRemember(ISession session, IUser user, Map<String, String> params)
	{
		String polUUID = loginModule.getAttributeBaseObjectValueUUID(DEF_PasswordQualityPolicy.getName());
		PasswordQualityPolicy pwdQualityPolicy = (polUUID == null) ? null
			: (PasswordQualityPolicy) ctx.getCachedObjectRepository().getObjectByUUID(polUUID);
		return (pwdQualityPolicy != null) ? pwdQualityPolicy.getNumOfPasswordsToRemember() : 0;
	}

	/**
	 * Each history entry's clear value is verified against the credential, using the user's UUID
	 * as the salt. An entry counts as a match only when the HSM return value is 0. An
	 * AuthenticationException is printed and leaves that entry false, so the result always has one
	 * entry per history item.
	 */
	public boolean[] matchPasswordHistory(ISession session, IUser user, ICredential credential, Password[] history,
		Map<String, String> params)
	{
		boolean[] matches = new boolean[history.length];
		for (int i = 0; i < matches.length; i++) {
			String salt = user.getUUID();
			try {
				VerifyPasswordHandler.VerifyPasswordResult rs = vrfPwdHandler.verifyPassword(credential, salt,
					history[i].getClearValue(), params);
				matches[i] = rs.res.getReturnValue() == 0;
			} catch (AuthenticationException e) {
				e.printStackTrace();
			}
		}
		return matches;
	}
	
    private static String toHex(byte[] bytes)
    {
    	// Returns null for null input instead of throwing.
    	return (bytes == null) ? null : new String(com.galtenex.am.util.HexBin.encode(bytes));
    }

	public FMRespMsg executeFM(int FUNCTION_ID, FMParam[] params, int maxResponseBufferLen) 
		throws HostCommException
	{
		return executeFM_Ex1(null, FUNCTION_ID, params, maxResponseBufferLen);
	}
	
	/**
	 * A null tokenLabel selects the default connection, or the simulator on the configured slot.
	 * Any other label gets its own connection, created on first use and cached.
	 */
	public FMRespMsg executeFM_Ex1(String tokenLabel, int FUNCTION_ID, FMParam[] params, int maxResponseBufferLen) 
		throws HostCommException
	{
		ArrayList<FMParam> fmparms = new ArrayList<FMParam>();
		// Parameter 1: HSM slot, parameter 4: HSM user PIN
		fmparms.add(new FMParam(e2eefm_PARAM_SlotId, new byte[]{(byte)modCtx.getHSMSlotId()}));
		fmparms.add(new FMParam(e2eefm_PARAM_UserPin, modCtx.getHSMUserPin().getBytes()));
		
		boolean sim = false;
		for(FMParam p : params) {
			// Parameter 43962 carrying "Simulation" routes the call to the simulator
			if ((p.id == 43962) && "Simulation".equals(new String(p.data))) {
				sim = true;
			}
			else
			{
				fmparms.add(p);
			}
		}

		FMRespMsg res;
		if (sim) {
			IHostCommApi api = 
				(tokenLabel == null) ? SS_getSimCommApi("") : SS_getSimCommApi(tokenLabel);
			res = api.exec(FUNCTION_ID, fmparms.toArray(new FMParam[fmparms.size()]), maxResponseBufferLen);
			// The logged count is the caller's array length, which still includes the marker and
			// excludes the two prepended parameters.
			log.info("SimCommApi: api=" + api + " label=" + tokenLabel + " params=" + params.length + " rv=0x" + Integer.toHexString(res.getReturnValue()));
		} else {
			IHostCommApi api = 
				(tokenLabel == null) ? commApi : SS_getCommApi(tokenLabel);
			if (tokenLabel != null) log.info("executeFM_Ex1 token=" + tokenLabel + " api=" + api);
			res = api.exec(FUNCTION_ID, fmparms.toArray(new FMParam[fmparms.size()]), maxResponseBufferLen);
		}
		return res;
	}

	private static Class simClass;

	/**
	 * Locks on the class object, so that the static simClass is loaded only once across all module
	 * instances. Each call still creates and initializes a fresh client instance.
	 */
	private IHostCommApi simCommApiInit(IServerContext cx, String tokenLabel) throws HostCommException 
	{
		IHostCommApi api;
		synchronized (this.getClass()) {
			try {
				// The simulator client is loaded reflectively
				if (simClass == null)
					simClass = Class.forName("com.galtenex.am.util.hsm.FMTools.FMClientSafenetCryptokiHostComm");

				api = (IHostCommApi) simClass.newInstance();
				
				int slotId = modCtx.getHSMSlotId();
				if (tokenLabel != null) {
					// A token label overrides the configured slot with the slot recorded for that
					// label, as looked up through JcprovUtil.
					slotId = JcprovUtil.getTokenInfoFromInitState(tokenLabel).slotId;
				}
				api.init(cx, new String[] {
					"-slot", ""+slotId, "-pin", modCtx.getHSMUserPin(),
				} );
				log.info("SimCommApi: slot=" + slotId + " label=" + tokenLabel);
			} catch (HostCommException e) {
				// HostCommException passes through unchanged; any other failure, such as
				// reflection or instantiation errors, is wrapped in a HostCommException with an
				// empty message.
				throw e;
			}
			catch (Exception e) {
				throw new HostCommException("", e);
			}
		}
		return api;

	} 

	/**
	 * Connection caches keyed by token label, guarded by this instance's monitor through the
	 * synchronized SS_ methods. The simulator map uses "" for the configured slot.
	 */
	private HashMap<String, IHostCommApi> SS_commApi = new HashMap<String, IHostCommApi>();
	private HashMap<String, IHostCommApi> SS_simCommApi = new HashMap<String, IHostCommApi>();

	/**
	 * The maps are not cleared, so a later call to SS_getCommApi after stop returns an already
	 * shut-down connection.
	 */
	private synchronized void SS_stop()
	{
		for (IHostCommApi api : SS_commApi.values()) {
			api.shutdown();
		}
		for (IHostCommApi api : SS_simCommApi.values()) {
			api.shutdown();
		}
	}

	/**
	 * Lazily creates one HostCommJcprov per token label, opened with the module's user PIN. If
	 * init throws, nothing is cached and the next call tries again.
	 */
	private synchronized IHostCommApi SS_getCommApi(String tokenLabel) throws HostCommException
	{
		IHostCommApi api = SS_commApi.get(tokenLabel);
		if (api == null) {
			api = new HostCommJcprov();
			api.init(ctx, HostCommJcprov.createModuleObject(modCtx.getHSMUserPin(), tokenLabel));
			SS_commApi.put(tokenLabel, api);
			log.info("put commApi: " + tokenLabel + " = " + api);
		}
		return api;
	}

	private synchronized IHostCommApi SS_getSimCommApi(String tokenLabel) throws HostCommException
	{
		IHostCommApi api = SS_simCommApi.get(tokenLabel);
		log.debug("SS_getSimCommApi " + tokenLabel + " = " + api);
		if (api == null) {
			// The empty label is turned into null so that simCommApiInit keeps the configured slot
			// id. A null tokenLabel would throw here, which is why callers pass "" instead.
			api = simCommApiInit(ctx, (tokenLabel.length() == 0) ? null : tokenLabel);
			SS_simCommApi.put(tokenLabel, api);
			log.debug("SS_getSimCommApi put " + tokenLabel + " = " + api);
		}
		return api;
	}
	
}

/*
 * Turns a token policy's kernel parameter attributes into KernelParms objects and decrypts
 * transport keys through an HSM wrapper. initialize stores the policy and calls readKernelParms
 * once, which fills a base KernelParms and three option arrays from the policy's attributes. Later
 * policy edits are not seen until initialize runs again. getKernelParms returns a fresh
 * KernelParms built from that base, optionally swapping parameters 0, 1 and 9 for configured
 * options. Transport key decryption creates the hsm wrapper lazily on first use from the slot
 * attribute, then decrypts with the configured KEK name and login PINs.
 */
package com.galtenex.am.core.tokenmgmt;

import static com.galtenex.am.dto.bean.AttributeTO.DataType.BOOLEAN;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.INTEGER;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.MULTISTRING;
import static com.galtenex.am.dto.bean.AttributeTO.DataType.STRING;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.JcprovUtil;
import com.vasco.utils.KernelParms;

import java.util.List;
import java.util.Map;

/**
 * Vasco kernel parameters policy handler.
 */
public class VascoKernelParameters implements ITokenPolicyHandler, IModuleFeature.IHasInitialValuesForNewlyCreatedObject, VascoToken.KernelParametersFactory, VascoMultiDevice.KernelParametersFactory, ITokenPolicyHandler.EncryptedTransportKeyFeature {
	/**
	 * Set only in initialize; every attribute read below goes through it, so initialize must run
	 * before any other instance method.
	 */
	private ITokenPolicy policy;
	private IServerContext cx;
	/**
	 * Template filled by readKernelParms; callers receive new KernelParms built from its
	 * parameters rather than this object.
	 */
	private KernelParms baseKernelParms;
	/**
	 * The three option arrays hold values read from the numbered option attributes; an entry of 0
	 * marks that option as not configured in getKernelParms(Map).
	 */
	private int [] iTimeWindowOpts = new int[3];
	private int [] sTimeWindowOpts = new int[3];
	private int [] syncWindowOpts = new int[3];
	/**
	 * Volatile because decryptTransportKey reads it without a lock while initializeHsm writes it
	 * under the instance lock.
	 */
	private volatile JcprovUtil.SelfManagedJcprov hsm;
	
	static AttributeDefinition DEF_ITimeWindow = new AttributeDefinition(
			"ITimeWindow", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_ITimeWindow").setDefaultValue(new Integer(10));
	static AttributeDefinition DEF_STimeWindow = new AttributeDefinition(
			"STimeWindow", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_STimeWindow").setDefaultValue(new Integer(10));
	static AttributeDefinition DEF_DiagLevel = new AttributeDefinition(
			"DiagLevel", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_DiagLevel").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_GMTAdjust = new AttributeDefinition(
			"GMTAdjust", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_GMTAdjust").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_CheckChallenge = new AttributeDefinition(
			"CheckChallenge", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_CheckChallenge").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_IThreshold = new AttributeDefinition(
			"IThreshold", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_IThreshold").setDefaultValue(new Integer(3));
	static AttributeDefinition DEF_SThreshold = new AttributeDefinition(
			"SThreshold", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_SThreshold").setDefaultValue(new Integer(3));
	static AttributeDefinition DEF_ChkInactDays = new AttributeDefinition(
			"ChkInactDays", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_ChkInactDays").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_DeriveVector = new AttributeDefinition(
			"DeriveVector", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_DeriveVector").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_SyncWindow = new AttributeDefinition(
			"SyncWindow", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_SyncWindow").setDefaultValue(new Integer(2));
	static AttributeDefinition DEF_OnLineSG = new AttributeDefinition(
			"OnLineSG", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_OnLineSG").setDefaultValue(new Integer(2));
	static AttributeDefinition DEF_EventWindow = new AttributeDefinition(
			"EventWindow", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_EventWindow").setDefaultValue(new Integer(100));
	static AttributeDefinition DEF_HSMSlotId = new AttributeDefinition(
			"HSMSlotId", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_HSMSlotId").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_StorageKeyId = new AttributeDefinition(
			"StorageKeyId", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_StorageKeyId").setDefaultValue(new Integer(0));
	static AttributeDefinition DEF_TransportKeyId = new AttributeDefinition(
			"TransportKeyId", INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_TransportKeyId").setDefaultValue(new Integer(2));
	/**
	 * The four StorageDeriveKey attributes are stored encrypted, and setInitialValue replaces
	 * these fixed defaults with random values when it runs on a new policy.
	 */
	static AttributeDefinition DEF_StorageDeriveKey1 = new AttributeDefinition(
			"StorageDeriveKey1", INTEGER, AttributeTO.EncryptionFlag.YES, false, "Lbl_StorageDeriveKey1").setDefaultValue(new Integer(0x12));
	static AttributeDefinition DEF_StorageDeriveKey2 = new AttributeDefinition(
			"StorageDeriveKey2", INTEGER, AttributeTO.EncryptionFlag.YES, false, "Lbl_StorageDeriveKey2").setDefaultValue(new Integer(0x1c));
	static AttributeDefinition DEF_StorageDeriveKey3 = new AttributeDefinition(
			"StorageDeriveKey3", INTEGER, AttributeTO.EncryptionFlag.YES, false, "Lbl_StorageDeriveKey3").setDefaultValue(new Integer(0x26));
	static AttributeDefinition DEF_StorageDeriveKey4 = new AttributeDefinition(
			"StorageDeriveKey4", INTEGER, AttributeTO.EncryptionFlag.YES, false, "Lbl_StorageDeriveKey4").setDefaultValue(new Integer(0x30));
	static AttributeDefinition DEF_CodeLength = new AttributeDefinition("codeLength",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_CodeLength").setDefaultValue(new Integer(6));
	static AttributeDefinition DEF_CodeCharacterSet = new AttributeDefinition("codeCharacterSet",STRING, AttributeTO.EncryptionFlag.NO, false, "Lbl_CodeCharacterSet").setDefaultValue("Numeric");
	/**
	 * Default validity is 24 * 3600 = 86400 seconds, one day.
	 */
	static AttributeDefinition DEF_ActivationPasswordValidityTimeSecond = new AttributeDefinition("activationPasswordValidityTimeSecond",INTEGER, AttributeTO.EncryptionFlag.NO, false, "").setDefaultValue(new Integer(24*3600));
	static AttributeDefinition DEF_ServerActivationChallengeResponse = new AttributeDefinition("serverActivationChallengeResponse",BOOLEAN, AttributeTO.EncryptionFlag.NO, false, "").setDefaultValue(false);
	/**
	 * Unlike the base windows, the numbered option attributes have no default value set.
	 */
	static AttributeDefinition DEF_ITimeWindow1 = new AttributeDefinition("ITimeWindow1",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_ITimeWindow_1");
	static AttributeDefinition DEF_ITimeWindow2 = new AttributeDefinition("ITimeWindow2",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_ITimeWindow_2");
	static AttributeDefinition DEF_ITimeWindow3 = new AttributeDefinition("ITimeWindow3",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_ITimeWindow_3");
	static AttributeDefinition DEF_STimeWindow1 = new AttributeDefinition("STimeWindow1",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_STimeWindow_1");
	static AttributeDefinition DEF_STimeWindow2 = new AttributeDefinition("STimeWindow2",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_STimeWindow_2");
	static AttributeDefinition DEF_STimeWindow3 = new AttributeDefinition("STimeWindow3",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_STimeWindow_3");
	static AttributeDefinition DEF_SyncWindow1 = new AttributeDefinition("SyncWindow1",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_SyncWindow_1");
	static AttributeDefinition DEF_SyncWindow2 = new AttributeDefinition("SyncWindow2",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_SyncWindow_2");
	static AttributeDefinition DEF_SyncWindow3 = new AttributeDefinition("SyncWindow3",INTEGER, AttributeTO.EncryptionFlag.NO, false, "Lbl_SyncWindow_3");
	
	/**
	 * A single numeric entry selects one slot, and anything else selects failover across all
	 * entries (see initializeHsm). The PIN attribute may hold several PINs, split by
	 * TypeUtil.stringSplit.
	 */
	public static final IAttributeDefinition DEF_HSM_SLOT_ID =  new AttributeDefinition("hsm.SlotId", MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
	public static final IAttributeDefinition DEF_HSM_LOGIN_PIN =  new AttributeDefinition("hsm.LoginPin", STRING, AttributeTO.EncryptionFlag.YES, false);
	public static final IAttributeDefinition DEF_HSM_TRANSPORT_KEK =  new AttributeDefinition("hsm.DPXTransportKEK", STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * Read only by getPreferredAppId.
	 */
	static AttributeDefinition DEF_PreferredAppId_RO = new AttributeDefinition("PreferredAppId.RO", STRING, AttributeTO.EncryptionFlag.NO, false);
	
	/**
	 * Only the mode "RO" yields a value. Any other mode, including null, returns null, because
	 * "RO".equals(null) is false.
	 */
	public String getPreferredAppId(String authMode){
		if ("RO".equals(authMode)) {
			return policy.getAttributeStringValue(DEF_PreferredAppId_RO.getName());
		}else	return null;
	}
	
	/**
	 * Every attribute this handler defines, including those not among the kernel parameters.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			DEF_ITimeWindow,
			DEF_STimeWindow,
			DEF_DiagLevel,
			DEF_GMTAdjust,
			DEF_CheckChallenge,
			DEF_IThreshold,
			DEF_SThreshold,
			DEF_ChkInactDays,
			DEF_DeriveVector,
			DEF_SyncWindow,
			DEF_OnLineSG,
			DEF_EventWindow,
			DEF_HSMSlotId,
			DEF_StorageKeyId,
			DEF_TransportKeyId,
			DEF_StorageDeriveKey1,
			DEF_StorageDeriveKey2,
			DEF_StorageDeriveKey3,
			DEF_StorageDeriveKey4,
			DEF_CodeCharacterSet,
			DEF_CodeLength,
			DEF_ActivationPasswordValidityTimeSecond,
			DEF_ITimeWindow1,
			DEF_ITimeWindow2,
			DEF_ITimeWindow3,
			DEF_STimeWindow1,
			DEF_STimeWindow2,
			DEF_STimeWindow3,
			DEF_SyncWindow1,
			DEF_SyncWindow2,
			DEF_SyncWindow3,
			DEF_HSM_SLOT_ID,
			DEF_HSM_LOGIN_PIN,
			DEF_HSM_TRANSPORT_KEK,
			DEF_ServerActivationChallengeResponse,DEF_PreferredAppId_RO,
	};
	
    /**
     * Lookup form of ATTRIBUTE_DEFINITIONS, built once when the class loads.
     */
    public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	@Override
	public void initialize(IServerContext serverContext, IBaseObject module) {
		// The module must be an ITokenPolicy, otherwise the cast throws ClassCastException.
		policy = (ITokenPolicy)module;
		cx = serverContext;
		readKernelParms();
	}

	/**
	 * Synchronized, and rechecks hsm == null, so concurrent first callers create only one wrapper.
	 * It throws IllegalArgumentException when the slot attribute is null or empty.
	 */
	private synchronized void initializeHsm() {
		if (hsm == null) {
			String[] slots = getHsmSlots();
			if (slots == null || slots.length == 0) {
				throw new IllegalArgumentException("HSM slot is not specified");
			}
			// -1 means "use failover". For example, ["3"] gives NormalJcprov(3), while ["1","2"],
			// ["abc"] or ["-1"] all leave -1 and go to FailoverJcprov with the whole list.
			int singleSlotIndex = -1;
			if (slots.length == 1) {
				try {
					singleSlotIndex = Integer.parseInt(slots[0]);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			if (singleSlotIndex >= 0) {
				try {
					hsm = new JcprovUtil.NormalJcprov(singleSlotIndex);
				} catch (JcprovUtil.JcprovException e) {
					// JcprovException is checked, so it is rethrown as a runtime exception and hsm
					// stays null; the next call tries again.
					throw new SystemException.JavaRuntimeException("Failed to initialize NormalJcprov", e);
				}
			} else {
				try {
					hsm = new JcprovUtil.FailoverJcprov(slots);
				} catch (JcprovUtil.JcprovException e) {
					throw new SystemException.JavaRuntimeException("Failed to initialize FailoverJcprov", e);
				}
			}
		}
	}
	
	/**
	 * Needs initialize first, since baseKernelParms is null until readKernelParms runs.
	 */
	public KernelParms getKernelParms() {
		return new KernelParms(baseKernelParms.getParms());
	}
	
	/**
	 * Each recognised key holds an option index from 0 to 2 and replaces one base parameter with
	 * that option's value. For example, with sTimeWindowOpts {0, 0, 30}, the value "2" sets
	 * parameter 1 to 30, "1" throws "not configured" and "3" throws "Invalid value".
	 */
	public KernelParms getKernelParms(Map<String, String> params) {
		KernelParms kp = getKernelParms();
		if (params != null) {
			if (params.containsKey("iTimeWindowOption")) {
				int k = TypeUtil.parseInt(params.get("iTimeWindowOption"), 0);
				if (k < 0 || k >= iTimeWindowOpts.length) 
					throw new SystemException.JavaRuntimeException("Invalid value for iTimeWindowOption: "+k);
				if (iTimeWindowOpts[k] == 0)
					throw new SystemException.JavaRuntimeException("ITimeWindow option #"+k+" is not configured in the token policy");
				// Index 0 is the ITimeWindow position in parmAttrs.
				kp.setParm(0, iTimeWindowOpts[k]);
			}
			if (params.containsKey("sTimeWindowOption")) {
				int k = TypeUtil.parseInt(params.get("sTimeWindowOption"), 0);
				if (k < 0 || k >= sTimeWindowOpts.length) 
					throw new SystemException.JavaRuntimeException("Invalid value for sTimeWindowOption: "+k);
				if (sTimeWindowOpts[k] == 0)
					throw new SystemException.JavaRuntimeException("STimeWindow option #"+k+" is not configured in the token policy");
				// Index 1 is the STimeWindow position.
				kp.setParm(1, sTimeWindowOpts[k]);
			}
			if (params.containsKey("syncWindowOption")) {
				int k = TypeUtil.parseInt(params.get("syncWindowOption"), 0);
				if (k < 0 || k >= iTimeWindowOpts.length) 
					throw new SystemException.JavaRuntimeException("Invalid value for syncWindowOption: "+k);
				if (syncWindowOpts[k] == 0)
					throw new SystemException.JavaRuntimeException("SyncWindow option #"+k+" is not configured in the token policy");
				// Index 9 is the SyncWindow position.
				kp.setParm(9, syncWindowOpts[k]);
			}
		}
		return kp;
	}
	
	/** Returns the KernelParms with all parameters initialized to default values. */
	public static KernelParms new_KernelParms()
	{
		// There are nineteen values in parameter index order, matching parmAttrs. When a policy is
		// present, readKernelParms overwrites every one of them with the attribute values.
		return new KernelParms(
				10, 
				10, 
				0, 
				0, 
				0, 
				5, 
				5, 
				0, 
				0, 
				2,
				2,
				100,
				0,
				0,
				2,
				0x1ed,
				0xab12,
				1484,
				0
		);
	}
	
	/**
	 * Entry i is the KernelParms index for parmAttrs[i]; here that is simply i. Both arrays must
	 * keep the same length and order, or values land in the wrong parameter.
	 */
	static final int [] parmInts = {
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			12,
			13,
			14,
			15,
			16,
			17,
			18,
	};
			
	/**
	 * The attribute names of the nineteen kernel parameters, in parameter order.
	 */
	static final String [] parmAttrs = {
			DEF_ITimeWindow.getName(),
			DEF_STimeWindow.getName(),
			DEF_DiagLevel.getName(),
			DEF_GMTAdjust.getName(),
			DEF_CheckChallenge.getName(),
			DEF_IThreshold.getName(),
			DEF_SThreshold.getName(),
			DEF_ChkInactDays.getName(),
			DEF_DeriveVector.getName(),
			DEF_SyncWindow.getName(),
			DEF_OnLineSG.getName(),
			DEF_EventWindow.getName(),
			DEF_HSMSlotId.getName(),
			DEF_StorageKeyId.getName(),
			DEF_TransportKeyId.getName(),
			DEF_StorageDeriveKey1.getName(),
			DEF_StorageDeriveKey2.getName(),
			DEF_StorageDeriveKey3.getName(),
			DEF_StorageDeriveKey4.getName(),
	};
	
	private void readKernelParms()
	{
		// Starts from fresh defaults on every call, so nothing from an earlier read carries over.
		baseKernelParms = new_KernelParms();
		// Each attribute value replaces the default at its mapped index. An attribute the policy
		// lacks resolves through getAttributeIntegerValueWithDefault, which is given the
		// attribute's name.
		for (int i = 0; policy != null && i < parmInts.length; i++) {
			baseKernelParms.setParm(parmInts[i], policy.getAttributeIntegerValueWithDefault(parmAttrs[i]));
		}
		// These fill the option arrays used by getKernelParms(Map); an attribute resolving to 0
		// leaves that option unusable.
		iTimeWindowOpts[0] = policy.getAttributeIntegerValueWithDefault(DEF_ITimeWindow1.getName());
		iTimeWindowOpts[1] = policy.getAttributeIntegerValueWithDefault(DEF_ITimeWindow2.getName());
		iTimeWindowOpts[2] = policy.getAttributeIntegerValueWithDefault(DEF_ITimeWindow3.getName());
		sTimeWindowOpts[0] = policy.getAttributeIntegerValueWithDefault(DEF_STimeWindow1.getName());
		sTimeWindowOpts[1] = policy.getAttributeIntegerValueWithDefault(DEF_STimeWindow2.getName());
		sTimeWindowOpts[2] = policy.getAttributeIntegerValueWithDefault(DEF_STimeWindow3.getName());
		syncWindowOpts[0] = policy.getAttributeIntegerValueWithDefault(DEF_SyncWindow1.getName());
		syncWindowOpts[1] = policy.getAttributeIntegerValueWithDefault(DEF_SyncWindow2.getName());
		syncWindowOpts[2] = policy.getAttributeIntegerValueWithDefault(DEF_SyncWindow3.getName());
	}
	
	/** Updates the kernel parameters stored to a token policy. */
	public static void setIntoTokenPolicy(KernelParms kp, TokenPolicy pol)
	{
		// Writes all nineteen parameters back as Integer attributes, the reverse of the loop in
		// readKernelParms. It leaves the option attributes untouched and does not refresh any
		// handler's cached baseKernelParms.
		for (int i = 0; i < parmInts.length; i++) {
			pol.setAttribute(parmAttrs[i], Integer.valueOf(kp.getParm(parmInts[i])));
		}
	}

	@Override
	public void setInitialValue(IServerContext cx, Object target) {
		// The target must be a BaseObject, otherwise the cast throws ClassCastException.
		BaseObject tokenPolicy = (BaseObject)target;
		// Each of the four derive keys gets its own independent CryptoUtil.getSecureRandomInt
		// value bounded by Integer.MAX_VALUE.
		tokenPolicy.setAttribute(DEF_StorageDeriveKey1.getName(), Integer.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		tokenPolicy.setAttribute(DEF_StorageDeriveKey2.getName(), Integer.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		tokenPolicy.setAttribute(DEF_StorageDeriveKey3.getName(), Integer.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
		tokenPolicy.setAttribute(DEF_StorageDeriveKey4.getName(), Integer.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
	}

	/**
	 * Returns one byte array per entry from TypeUtil.stringSplit, or null when the PIN attribute
	 * resolves to null; that null is passed straight on to hsm.decrypt.
	 */
	private byte [][] getMultipleHsmLoginPinInBytes(){
		String pin = policy.getAttributeStringValueWithDefault(DEF_HSM_LOGIN_PIN.getName());
		if(pin != null){
			List<String> pins = TypeUtil.stringSplit(pin);
			byte[][] pins_bytes = new byte[pins.size()][];
			for(int i=0;i<pins.size();i++){
				pins_bytes[i] = EncodingUtil.toBytes(pins.get(i));
			}
			return pins_bytes;
		}else{
			return null;
		}
	}
	
	private String getHsmDPXTransportKEK() {
		return policy.getAttributeStringValueWithDefault(DEF_HSM_TRANSPORT_KEK.getName());
	}

	private String[] getHsmSlots() {
		return policy.getAttributeStringMultiValuesWithDefault(DEF_HSM_SLOT_ID.getName());
	}

	/**
	 * Enabled exactly when the KEK attribute is non-empty as judged by TypeUtil.stringEmpty with
	 * its flag set to true.
	 */
	@Override
	public boolean isTransportKeyEncryptionEnabled() {
		String kek = getHsmDPXTransportKEK();
		return !TypeUtil.stringEmpty(kek, true);
	}

	@Override
	public String decryptTransportKey(String encryptedKey) {
		// This unlocked check skips the lock once hsm exists. Errors from initializeHsm are thrown
		// before the try, so they reach the caller unwrapped.
		if (hsm == null) {
			initializeHsm();
		}
		try {
			String kek = getHsmDPXTransportKEK();
			byte [][] loginPins = getMultipleHsmLoginPinInBytes();
			// The ciphertext is hex-decoded. With CBC and no padding, its length must be a whole
			// number of 8-byte blocks (16 hex characters each). The IV is eight zero bytes.
			byte [] decryptedKey = hsm.decrypt(loginPins, kek, 
					JcprovUtil.HsmObjectClass.SecretKey, 
					JcprovUtil.Mechanism.DES2_CBC_NoPadding, 
					EncodingUtil.hexBinDecode(encryptedKey),
					new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
			// The result goes back as hex, the same encoding as the input.
			return EncodingUtil.hexBinEncodeAsString(decryptedKey);
		}
		catch (Exception e) {
			// Any failure inside the try, including bad hex input, reaches the caller as this
			// single runtime exception with the cause attached.
			throw new SystemException.JavaRuntimeException("Failed to decrypt encrypted DPX Transport Key", e);
		}
	}
}

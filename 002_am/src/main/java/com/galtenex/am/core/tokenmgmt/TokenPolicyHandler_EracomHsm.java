/*
 * Token policy handler for an Eracom HSM setup. It declares the HSM attributes (slot, login flag
 * and PIN, single session, storage key name and IV, double DPX) and merges them after the Vasco
 * kernel parameter definitions in a static block. It also gives typed getters that read those
 * attributes from the policy. initialize must run before any getter or getHsm: it stores the
 * policy, which is otherwise null, initializes the kernel parameter delegate and opens the HSM
 * access object. Kernel parameter defaults and KernelParms creation are delegated to
 * VascoKernelParameters.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.JcprovUtil;
import com.vasco.utils.KernelParms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a module handler class that handles "{@link TokenPolicy}" object in the
 * "Token Management" module, and moreover "ERACOM HSM".
 *
 */
public class TokenPolicyHandler_EracomHsm
implements ITokenPolicyHandler, IModuleFeature.IHasAttributeDefinitions
		 , IModuleFeature.IHasInitialValuesForNewlyCreatedObject
		 , VascoToken.KernelParametersFactory
{
	/**
	 * These property names are also used as the attribute names in the definitions below.
	 */
	static final String  VASCOPROP_HSM_TYPE = "hsm.Type";
	static final String  VASCOPROP_HSM_ERACOM_SLOT_ID = "hsm.eracom.SlotId";
	static final String  VASCOPROP_HSM_ERACOM_STORAGE_KEY_NAME = "hsm.eracom.StorageKeyName";
	static final String  VASCOPROP_HSM_ERACOM_STORAGE_KEY_IV   = "hsm.eracom.StorageKeyIV";
	static final String  VASCOPROP_HSM_ERACOM_USE_SINGLE_SESSION = "hsm.eracom.UseSingleSession";
	static final String  VASCOPROP_HSM_ERACOM_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION = "hsm.eracom.ITimeWindowForSyncTokenEmulation";
	static final String VASCOPROP_HSM_ERACOM_LOGIN_REQUIRED = "hsm.eracom.LoginRequired";
	static final String VASCOPROP_HSM_ERACOM_LOGIN_PIN = "hsm.eracom.LoginPin";
	// apply dual dpx
	static final String VASCOPROP_HSM_ERACOM_DOUBLE_DPX_REQUIRED = "hsm.eracom.doubleDpxRequired";

	static final String  VASCOPROPVALUE_HSM_TYPE_NCIPHER = "nCipher";
	static final String  VASCOPROPVALUE_HSM_TYPE_ERACOM  = "Eracom";

	public static final IAttributeDefinition DEF_HSM_SLOT_ID =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_SLOT_ID, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true);

	public static final IAttributeDefinition DEF_HSM_LOGIN_REQUIRED =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_LOGIN_REQUIRED, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false);

	public static final IAttributeDefinition DEF_HSM_LOGIN_PIN =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_LOGIN_PIN, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, false);

	public static final IAttributeDefinition DEF_HSM_USE_SINGLE_SESSION =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_USE_SINGLE_SESSION, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false);

	public static final IAttributeDefinition DEF_HSM_STORAGE_KEY_NAME =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_STORAGE_KEY_NAME, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);

	public static final IAttributeDefinition DEF_HSM_STORAGE_KEY_IV =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_STORAGE_KEY_IV, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

	public static final IAttributeDefinition DEF_HSM_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(new Integer(0));

	// apply dual dpx
	public static final IAttributeDefinition DEF_HSM_DOUBLE_DPX_REQUIRED =
			new AttributeDefinition(VASCOPROP_HSM_ERACOM_DOUBLE_DPX_REQUIRED, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false, "Lbl_VASCODoubleDPX")
			.setDefaultValue(false);

	static final int[] parmInts = {
	};

	static final String[] parmAttrs = {
	};

	/**
	 * Pairs parmInts and parmAttrs by index, so parmAttrs must be at least as long as parmInts.
	 * Each kernel parameter read by its int id is stored on the policy as an Integer under the
	 * matching attribute name.
	 */
	public static void setIntoTokenPolicy(KernelParms kp, TokenPolicy pol)
	{
		for (int i=0; i<parmInts.length; i++) {
			pol.setAttribute(parmAttrs[i], Integer.valueOf(kp.getParm(parmInts[i])));
		}
	}
	/**
	 * HSM-only definitions; the static block copies them into MAP and into DEFINITIONS_AGG.
	 */
	private static IAttributeDefinition[] DEFINITIONS = {
		DEF_HSM_SLOT_ID,
		DEF_HSM_LOGIN_REQUIRED,
		DEF_HSM_LOGIN_PIN,
		DEF_HSM_USE_SINGLE_SESSION,
		DEF_HSM_STORAGE_KEY_NAME,
		DEF_HSM_STORAGE_KEY_IV,
		DEF_HSM_DOUBLE_DPX_REQUIRED,
	};

	private static IAttributeDefinition[] DEFINITIONS_AGG;
	private static HashMap<String, IAttributeDefinition> MAP =
			new HashMap<String, IAttributeDefinition>();
	private static HashMap<String, IAttributeDefinition> MAP_AGG =
			new HashMap<String, IAttributeDefinition>();
	// kernel parameter definitions first, followed by the HSM ones
	static {
		// The array size is the sum of both sets. With N kernel definitions, the seven HSM ones
		// fill indices N through N+6.
		DEFINITIONS_AGG = new IAttributeDefinition[DEFINITIONS.length + VascoKernelParameters.ATTRIBUTE_DEFINITIONS.length];
		int i = 0;
		for (IAttributeDefinition d: VascoKernelParameters.ATTRIBUTE_DEFINITIONS) {
			DEFINITIONS_AGG[i] = d;
			i++;
		}
		for (IAttributeDefinition d: DEFINITIONS) {
			MAP.put(d.getName(), d);
			DEFINITIONS_AGG[i] = d;
			i++;
		}
		// The kernel map is added first and the HSM map second, so if a name appears in both, the
		// HSM definition wins in MAP_AGG.
		MAP_AGG.putAll(VascoKernelParameters.ATTRIBUTE_DEFINITIONS_MAP);
		MAP_AGG.putAll(MAP);
	}

	private ITokenPolicy policy;

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.policy = (ITokenPolicy) baseObj;

		// vascoKernelParameters already exists here because its field initializer runs when the
		// handler is constructed.
		vascoKernelParameters.initialize(ctx,  baseObj);

		try {
			// The property name is built from the policy id, for example id P1 gives
			// am.crypto.vasco_fm.P1.hsmTokenLabels, so each policy can list its own labels.
			String tokenLabels = System.getProperty("am.crypto.vasco_fm."+policy.getId()+".hsmTokenLabels");
			if (!TypeUtil.stringEmpty(tokenLabels, true) ) {
				// A set label list gives a failover HSM over the labels split by
				// TypeUtil.stringSplit; otherwise a single HSM is opened on the slot id attribute.
				hsm = new JcprovUtil.FailoverJcprov(
						TypeUtil.stringSplit(tokenLabels).toArray(new String[] {})
				);
			}
			else {
				hsm = new JcprovUtil.NormalJcprov(this.getHsmSlotId());
			}
		}
		catch (JcprovUtil.JcprovException e) {
			// The checked HSM failure is rethrown as a runtime SystemException, and hsm is not
			// assigned by this call.
			throw new SystemException.JavaRuntimeException("Failed to initialize HSM HASession", e);
		}
	}

	// fixed default kernel parameter set
	public static KernelParms new_KernelParms() {
		// Each call builds a new KernelParms, so callers can change it without affecting others.
		return new KernelParms(10, 10, 0, 0, 0, 5, 2, 0, 0, 2, 0, 100, 0, 0, 2, 493, 43794, 1484, 0);
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return MAP_AGG;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return DEFINITIONS_AGG;
	}

	public int getHsmSlotId() {
		// Depends on policy, so this and every getter below need initialize to have run first.
		return policy.getAttributeIntegerValueWithDefault(DEF_HSM_SLOT_ID.getName());
	}

	public boolean isHsmLoginRequired() {
		return policy.getAttributeBooleanValueWithDefault(DEF_HSM_LOGIN_REQUIRED.getName());
	}

	public String getHsmLoginPin() {
		return policy.getAttributeStringValueWithDefault(DEF_HSM_LOGIN_PIN.getName());
	}

	public byte[] getHsmLoginPinInBytes() {
		String pin = policy.getAttributeStringValueWithDefault(DEF_HSM_LOGIN_PIN.getName());
		// A PIN that is not set gives null instead of an empty array.
		if (pin != null) {
			return EncodingUtil.toBytes(pin);
		} else {
			return null;
		}
	}

	// support hsm's cluster
	public byte[][] getMultipleHsmLoginPinInBytes() {
		String pin = policy.getAttributeStringValueWithDefault(DEF_HSM_LOGIN_PIN.getName());
		if (pin != null) {
      // The PIN attribute may hold several PINs that TypeUtil.stringSplit separates; each becomes
      // its own byte array, in the same order.
      List<String> pins = TypeUtil.stringSplit(pin);
      byte[][] pins_bytes = new byte[pins.size()][];
      for(int i =0; i < pins.size(); i++) {
       pins_bytes[i] = EncodingUtil.toBytes(pins.get(i));
      }
      return pins_bytes;
		} else {
			return null;
		}
	}

	public boolean isHsmUseSingleSession() {
		return policy.getAttributeBooleanValueWithDefault(DEF_HSM_USE_SINGLE_SESSION.getName());
	}

	public String getHsmStorageKeyName() {
		return policy.getAttributeStringValueWithDefault(DEF_HSM_STORAGE_KEY_NAME.getName());
	}

	public String getHsmStorageKeyIV() {
		return policy.getAttributeStringValueWithDefault(DEF_HSM_STORAGE_KEY_IV.getName());
	}

	public int getITimeWindowForSyncTokenEmulation() {
		return policy.getAttributeIntegerValueWithDefault(
				DEF_HSM_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION.getName());
	}

	// apply dual dpx
	public boolean isDoubleDpxRequired() {
		return policy.getAttributeBooleanValueWithDefault(DEF_HSM_DOUBLE_DPX_REQUIRED.getName());
	}

	/**
	 * One delegate per handler; initialize, setInitialValue and both getKernelParms calls all go
	 * through it.
	 */
	private VascoKernelParameters vascoKernelParameters = new VascoKernelParameters();
	@Override
	public void setInitialValue(IServerContext cx, Object target) {
		vascoKernelParameters.setInitialValue(cx, target);
	}

	@Override
	public KernelParms getKernelParms() {
		return vascoKernelParameters.getKernelParms();
	}

	@Override
	public KernelParms getKernelParms(Map<String, String> params) {
		return vascoKernelParameters.getKernelParms(params);
	}

	/**
	 * Stays null until initialize succeeds; getHsm returns it as is.
	 */
	private JcprovUtil.SelfManagedJcprov hsm;

	public JcprovUtil.SelfManagedJcprov getHsm() {
		return hsm;
	}
}

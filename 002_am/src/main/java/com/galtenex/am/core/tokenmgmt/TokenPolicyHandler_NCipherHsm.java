/*
 * Supplies the attribute schema and typed readers for a token policy that holds hardware security
 * module settings, and hands kernel parameter work to an embedded kernel parameters helper. A
 * static block merges the helper's attribute definitions with this class's own into one array and
 * one name map, and the two definition getters return these. initialize must run first, because it
 * stores the policy object that every getter reads and passes the same context and object to the
 * helper. Key blobs are stored as base64 text in underscore-prefixed attributes flagged for
 * encryption, and are decoded to bytes when read.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.EncodingUtil;
import com.vasco.utils.KernelParms;

import java.util.HashMap;
import java.util.Map;

/**
 * NCipher HSM token policy.
 * Many of these attributes are for the keyBlob part of token policy.
 * @see  com.vasco.utils.KernelParms
 *
 */
public class TokenPolicyHandler_NCipherHsm
			implements ITokenPolicyHandler, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IHasInitialValuesForNewlyCreatedObject, VascoToken.KernelParametersFactory
{
	
	/**
	 * Base name of the unencrypted key blob attributes; a dot plus a digit, or the .7fffff suffix,
	 * is appended to form each full name.
	 */
	static final String VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX 					= "hsm.ncipher.VascoKeyBlob";
	/**
	 * Same base with a leading underscore; the definitions built on it are flagged for encryption,
	 * and both key blob getters read only these names.
	 */
	static final String _VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX 					= "_hsm.ncipher.VascoKeyBlob";
	
	static final String VASCOPROP_HSM_NCIPHER_KEY_BLOB_7fffff 					= VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".7fffff";
	
	static final String VASCOPROP_HSM_NCIPHER_MODULE_ID 						= "hsm.ncipher.ModuleId";
	static final String VASCOPROP_HSM_NCIPHER_STORAGE_KEY_NAME 					= "hsm.ncipher.StorageKeyName"; 
	static final String VASCOPROP_HSM_NCIPHER_STORAGE_KEY_IV 					= "hsm.ncipher.StorageKeyIV"; 
	static final String VASCOPROP_HSM_NCIPHER_USE_SINGLE_SESSION 				= "hsm.ncipher.UseSingleSession";
	static final String VASCOPROP_HSM_NCIPHER_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION 	= "hsm.ncipher.ITimeWindowForSyncTokenEmulation";
	static final String VASCOPROP_HSM_NCIPHER_LOGIN_REQUIRED 					= "hsm.ncipher.LoginRequired";
	static final String VASCOPROP_HSM_NCIPHER_LOGIN_PIN 						= "hsm.ncipher.LoginPin";
	static final String VASCOPROP_HSM_NCIPHER_USERDATA_FILENAME 				= "hsm.ncipher.UserDataFileName";
	static final String VASCOPROP_HSM_NCIPHER_SEE_DEBUG 						= "hsm.ncipher.SEEDebug";
	static final String VASCOPROP_HSM_NCIPHER_DOUBLE_DPX_REQUIRED 				= "hsm.ncipher.doubleDpxRequired";
	
	/**
	 * Stores the policy before initializing the helper; until this runs, policy is null and every
	 * attribute getter throws NullPointerException.
	 */
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) 
	{
		this.policy						= (ITokenPolicy)baseObj;
		vascoKernelParameters.initialize( ctx, baseObj );
	}
	
	private ITokenPolicy policy;
	
	/**
	 * This class's own definitions keyed by name, filled once by the static block; it does not
	 * contain the helper's definitions.
	 */
	private static HashMap<String, IAttributeDefinition> MAP				= new HashMap<String, IAttributeDefinition>();
	
	/**
	 * Helper definitions plus this class's own, filled by the static block below.
	 */
	private static HashMap<String, IAttributeDefinition> MAP_AGG = new HashMap<String, IAttributeDefinition>(); 

	
	/**
	 * Returns the shared static map itself, so every instance hands out the same merged
	 * definitions.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap()
	{
		return MAP_AGG;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions()
	{
		return DEFINITIONS_AGG;
	}
	
	public boolean isHsmUseSingleSession()
	{
		// Read through the WithDefault variant; the matching definition below sets true as its
		// default.
		return policy.getAttributeBooleanValueWithDefault(VASCOPROP_HSM_NCIPHER_USE_SINGLE_SESSION);
	}
	
	public String getHsmStorageKeyName()
	{
		return policy.getAttributeStringValueWithDefault(VASCOPROP_HSM_NCIPHER_STORAGE_KEY_NAME);
	}
	
	public String getHsmStorageKeyIV()
	{
		return policy.getAttributeStringValueWithDefault(VASCOPROP_HSM_NCIPHER_STORAGE_KEY_IV);
	}
	
	public String getUserDataFilename()
	{
		return policy.getAttributeStringValueWithDefault(VASCOPROP_HSM_NCIPHER_USERDATA_FILENAME);
	}
	
	public boolean isSeeDebug()
	{
		return policy.getAttributeBooleanValueWithDefault(VASCOPROP_HSM_NCIPHER_SEE_DEBUG);
	}
	
	/**
	 * Builds the name from the underscore prefix, a dot and the index, so index 3 reads the prefix
	 * plus .3. An unset attribute gives null rather than an empty array. Definitions exist only
	 * for 0 to 9, but any int is accepted and forms a name.
	 */
	public byte[] getKeyBlob(int index)
	{
		String str = policy.getAttributeStringValue(_VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + "." + index);
		return (str != null) ? EncodingUtil.base64Decode(str) : null;
	}
	
	/**
	 * Same lookup as getKeyBlob but with the fixed .7fffff suffix, which an int index cannot
	 * produce.
	 */
	public byte[] getKeyBlob7fffff()
	{
		String str = policy.getAttributeStringValue(_VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".7fffff");
		return (str != null) ? EncodingUtil.base64Decode(str) : null;
	}
	
	/**
	 * Read through the WithDefault variant; the definition of this attribute sets 0 as its
	 * default.
	 */
	public int getITimeWindowForSyncTokenEmulation()
	{
		return this.policy.getAttributeIntegerValueWithDefault(VASCOPROP_HSM_NCIPHER_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION);
	}
	
	/**
	 * Looks the value up by the definition's name, which is built from the double DPX constant;
	 * the definition sets false as its default.
	 */
	public boolean isDoubleDpxRequired()
	{
		return this.policy.getAttributeBooleanValueWithDefault(DEF_HSM_DOUBLE_DPX_REQUIRED.getName());
	}
	
	
	/**
	 * Single-session mode defaults to true and the user data file name defaults to userdata.sar.
	 * In this group only the storage key IV is flagged for encryption.
	 */
	static final IAttributeDefinition DEF_USE_SINGLE_SESSION	= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_USE_SINGLE_SESSION,
			DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(Boolean.TRUE);
	static final IAttributeDefinition DEF_USERDATA_FILENAME		= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_USERDATA_FILENAME,
			DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("userdata.sar");
	static final IAttributeDefinition DEF_SEE_DEBUG				= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_SEE_DEBUG,
			DataType.BOOLEAN, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_STORAGE_KEY_NAME		= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_STORAGE_KEY_NAME,
			DataType.STRING, EncryptionFlag.NO, true);
	static final IAttributeDefinition DEF_STORAGE_KEY_IV		= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_STORAGE_KEY_IV,
			DataType.STRING, EncryptionFlag.YES, true);
	
	/**
	 * Encrypted key blob definitions for indexes 0 to 9 and .7fffff; these are the names that
	 * getKeyBlob and getKeyBlob7fffff read.
	 */
	static final IAttributeDefinition _DEF_KEY_BLOB_0			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".0",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_1			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".1",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_2			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".2",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_3			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".3",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_4			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".4",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_5			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".5",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_6			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".6",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_7			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".7",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_8			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".8",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_9			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".9",
			DataType.STRING, EncryptionFlag.YES, false);
	static final IAttributeDefinition _DEF_KEY_BLOB_7fffff		= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm._VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".7fffff",
			DataType.STRING, EncryptionFlag.YES, false);
	
	/**
	 * Unencrypted counterparts of the blob definitions above, under the prefix without an
	 * underscore; no getter in this class reads them.
	 */
	static final IAttributeDefinition DEF_KEY_BLOB_0			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".0",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_1			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".1",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_2			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".2",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_3			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".3",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_4			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".4",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_5			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".5",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_6			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".6",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_7			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".7",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_8			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".8",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_9			= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_PREFIX + ".9",
			DataType.STRING, EncryptionFlag.NO, false);
	static final IAttributeDefinition DEF_KEY_BLOB_7fffff		= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_KEY_BLOB_7fffff,
			DataType.STRING, EncryptionFlag.NO, false);
	
	static final IAttributeDefinition DEF_ITIMEWINDOW_FOR_SYNCTOKEN_EMULwATION		= new AttributeDefinition(
			TokenPolicyHandler_NCipherHsm.VASCOPROP_HSM_NCIPHER_ITIMEWINDOW_FOR_SYNCTOKEN_EMULATION,
			DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(new Integer(0));
	
	/**
	 * Unlike the other definitions here, it passes a fifth label argument, and it is public.
	 */
	public static final IAttributeDefinition DEF_HSM_DOUBLE_DPX_REQUIRED 	= new AttributeDefinition(
			VASCOPROP_HSM_NCIPHER_DOUBLE_DPX_REQUIRED, 
			AttributeTO.DataType.BOOLEAN, 
			AttributeTO.EncryptionFlag.NO, 
			false,
			"Lbl_VASCODoubleDPX"
	).setDefaultValue(false);

	
	/**
	 * This class's own 28 definitions, holding both the plain and the underscore-prefixed blob
	 * families. They appear in DEFINITIONS_AGG in this order, after the helper's entries.
	 */
	private static IAttributeDefinition[] DEFINITIONS = {

			DEF_USE_SINGLE_SESSION,
			DEF_USERDATA_FILENAME,
			DEF_STORAGE_KEY_NAME,
			DEF_STORAGE_KEY_IV,

			DEF_SEE_DEBUG,
			DEF_KEY_BLOB_7fffff,

			DEF_KEY_BLOB_0,
			DEF_KEY_BLOB_1,
			DEF_KEY_BLOB_2,
			DEF_KEY_BLOB_3,
			DEF_KEY_BLOB_4,
			DEF_KEY_BLOB_5,
			DEF_KEY_BLOB_6,
			DEF_KEY_BLOB_7,
			DEF_KEY_BLOB_8,
			DEF_KEY_BLOB_9,

			_DEF_KEY_BLOB_7fffff,

			_DEF_KEY_BLOB_0,
			_DEF_KEY_BLOB_1,
			_DEF_KEY_BLOB_2,
			_DEF_KEY_BLOB_3,
			_DEF_KEY_BLOB_4,
			_DEF_KEY_BLOB_5,
			_DEF_KEY_BLOB_6,
			_DEF_KEY_BLOB_7,
			_DEF_KEY_BLOB_8,
			_DEF_KEY_BLOB_9,
			
			DEF_HSM_DOUBLE_DPX_REQUIRED

	};
	/**
	 * Sized for the helper's definitions plus this class's own, so if the helper has k entries the
	 * array holds k + 28. DEFINITIONS must stay declared above this line, because static fields
	 * initialize in textual order and a later declaration would still be null here.
	 */
	private static IAttributeDefinition[] DEFINITIONS_AGG				= new IAttributeDefinition[DEFINITIONS.length + VascoKernelParameters.ATTRIBUTE_DEFINITIONS.length];
	// kernel parameter definitions come first, followed by this handler's own definitions
	static
	{
		// One running index serves both loops, so this class's definitions start right after the
		// helper's, at index k.
		int i = 0;
		for (IAttributeDefinition d : VascoKernelParameters.ATTRIBUTE_DEFINITIONS)
		{
			DEFINITIONS_AGG[i] = d;
			i++;
		}
		
		for (IAttributeDefinition d : DEFINITIONS )
		{
			// A duplicate name inside DEFINITIONS would leave only the later entry in MAP, while
			// both would stay in the array.
			MAP.put( d.getName(), d );
			DEFINITIONS_AGG[i] = d;
			i++;
		}
		
		// The order of the two putAll calls sets precedence: where a name is shared, this class's
		// definition replaces the helper's because it is added last.
		MAP_AGG.putAll( VascoKernelParameters.ATTRIBUTE_DEFINITIONS_MAP );
		MAP_AGG.putAll(MAP);
	}
	
	
	/**
	 * New objects get only the helper's initial values; this class adds none of its own.
	 */
	@Override
	public void setInitialValue(IServerContext cx, Object target) 
	{
		this.vascoKernelParameters.setInitialValue(cx, target);
	}
	
	/**
	 * Created with each instance; initialize, setInitialValue and both getKernelParms variants
	 * delegate to it.
	 */
	private VascoKernelParameters vascoKernelParameters = new VascoKernelParameters();
	
	@Override
	public KernelParms getKernelParms()
	{
		return this.vascoKernelParameters.getKernelParms();
	}
	
	/**
	 * Passes the extra string map unchanged to the helper and returns the helper's result.
	 */
	@Override
	public KernelParms getKernelParms( Map<String, String> otherData )
	{
		return this.vascoKernelParameters.getKernelParms( otherData );
	}
	
	static final int[] parmInts = { };
	static final String[] parmAttrs = {  }; 
		
	
	
	
}

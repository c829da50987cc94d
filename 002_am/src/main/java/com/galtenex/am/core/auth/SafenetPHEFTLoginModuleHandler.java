/*
 * Performs E2EE password verification, change and reset for a login module by passing encrypted
 * PIN blocks and stored TPV values to a native HSM layer (iNative), which is configured from the
 * module's attributes. preauthenticate asks the native layer for fresh E2EE parameters, keeps the
 * full challenge in a static repository keyed by its e2eeSid, and returns a trimmed copy to the
 * client. Later verify, change and reset calls find that challenge again from the submitted
 * password value. They parse the encrypted PIN blocks, build STPV objects from the password
 * history or from values the caller passes in, call the native layer, and then drop the challenge.
 * Native failures become AuthenticationException subtypes through mapHSMCodeToAuthExc. initialize
 * must run before anything else, and a pending system-assigned reset is finished later by the PIN
 * mailer callback onAfterPrint.
 */
package com.galtenex.am.core.auth;

import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEParams;
import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEResult;
import com.galtenex.accessmatrix.base.e2ee.AxMxE2EEStruct;
import com.galtenex.accessmatrix.base.pam.PreAutheSession;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IChangePasswordWithSaltAndSTPV;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IResetPasswordWithPinMailerOption;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IVerifyPasswordWithSaltAndSTPV;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetMkII;
import com.galtenex.am.core.auth.safenetE2EE.ISafenetNative;
import com.galtenex.am.core.auth.safenetE2EE.SafenetRpin;
import com.galtenex.am.core.event.CoordinateMessageFactory;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEventNotifier;
import com.galtenex.am.core.event.IMessage;
import com.galtenex.am.core.event.IMessageFactory;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.MessageContext;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.pinmailer.IEditablePinMailer;
import com.galtenex.am.core.pinmailer.IPinMailer;
import com.galtenex.am.core.pinmailer.IPinMailerModule;
import com.galtenex.am.core.pinmailer.PinMailer;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.core.pwdbasic.PasswordQualityChecker;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.core.pwdbasic.PasswordRepository;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.CoordinateBasedTexts;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.bean.PinMailerTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.UUIDUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Each instance keeps its own config, repositories, native handle and set of extra wrong-password
 * codes. The E2EE challenge store, however, is a static field, so every instance of this class
 * shares it.
 */
public class SafenetPHEFTLoginModuleHandler implements ILoginHandler, IVerifyPasswordWithSaltAndSTPV,
		IModuleFeature.IPreauthenticate, IResetPasswordWithPinMailerOption, IModuleFeature.IChangePassword,
		IModuleFeature.IVerifyPassword, IChangePasswordWithSaltAndSTPV, IModuleFeature.IStopable, IPinMailerModule,
		IModuleFeature.ICheckPasswordHistory {
	private static final Logger log = LogManager.getLogger(SafenetPHEFTLoginModuleHandler.class);

	/**
	 * The login module passed to initialize. Almost every getter reads an attribute through it, so
	 * calling them before initialize fails with a NullPointerException.
	 */
	private ILoginModule config;
	/**
	 * Empty after initialize. It is replaced by a fixed coordinate template only when a
	 * system-assigned reset flag is on, and it is read only through getPrintDataFormat.
	 */
	private String printDataFormat;
	/**
	 * Cached by getMessageTemplate, which swaps in the complete object the first time it finds an
	 * incomplete one.
	 */
	private IMessageTemplate messageTemplate;
	/**
	 * Loads and saves per-user password history for this module; it is created from the server
	 * context in initialize.
	 */
	private UserAuthStateRepository uasRepo;
	private IServerContext ctx;

	public ILoginModule getConfig() {
		return config;
	}

	/**
	 * Attribute keys looked up in config; each one is paired with an AttributeDefinition further
	 * down.
	 */
	public static final String ATTR_PublicKeyIndex = "PublicKeyIndex";
	public static final String HSM_VENDOR_SAFENETPHEFT = "SafeNetPHEFT";

	public static final String ATTR_KTPVIndex = "KTPVIndex";
	public static final String ATTR_MessageTemplate = "MessageTemplate";
	public static final String ATTR_PasswordLength = "PasswordLength";
	public static final String ATTR_PasswordType = "PasswordType";
	public static final String ATTR_ResetPasswordByAdmin = "ResetPasswordByAdmin";
	public static final String ATTR_ResetPasswordSystemAssigned = "ResetPasswordBySystemAssigned";
	public static final String ATTR_ResetPasswordBySystemAssignedPending = "ResetPasswordBySystemAssignedPending";
	public static final String ATTR_ResetPasswordByRandomPasswordGeneration = "ResetPasswordByRandomPasswordGeneration";
	public static final String ATTR_PinMailerWorkFlowType = "PinMailerWorkFlowType";
	public static final String ATTR_LegacyKTPVIndex = "LegacyKTPVIndex";
	public static final String ATTR_HashAlgorithm = "HashAlgorithm";
	public static final String ATTR_E2EEServerRandomLength = "ServerRandomLength";
	public static String _ATTR_PasswordQualityPolicy = "_PasswordQualityPolicy";
	public static String _ATTR_PasswordExpiryPolicy = "_PasswordExpiryPolicy";
	public static final String ATTR_HSMId = "HSMId";
	public static final String ATTR_PrintingHSMId = "PrintingHSMId";
	public static final String ATTR_PPKIndex = "PPKIndex";
	/**
	 * A multi-valued list of native result codes to be treated like a failed verification;
	 * initialize parses it into wrongPwdExtraHsmRetCodes.
	 */
	public static final String ATTR_WrongPasswordExtraHsmReturnCodes = "WrongPwdExtraHsmRetCodes";

	/**
	 * A value of 0 or less gives -1, and callers use -1 as the sign to keep the current KTPV
	 * index. For example, a configured value of 3 gives 3 and a value of 0 gives -1.
	 */
	public int getLegacyKTPVIndex() {
		if (config.getAttributeIntegerValueWithDefault(ATTR_LegacyKTPVIndex) > 0) {
			return config.getAttributeIntegerValueWithDefault(ATTR_LegacyKTPVIndex);
		} else {
			return -1;
		}
	}

	/**
	 * The name is used as a key into ISafenetMkII.HashAlgorithm.maps to get the native algorithm
	 * id; the definition's default is SHA1.
	 */
	public String getHashAlgorithm() {
		return config.getAttributeStringValueWithDefault(ATTR_HashAlgorithm);
	}

	/**
	 * Integer mirrors of the reset-generation options; resetPasswordEx compares getInt() values in
	 * the same way.
	 */
	public static final int RESETPWD_BY_MANUAL_ENTRY = EnumConstant.ResetPasswordGenerationOption.ManualEntry.getInt();
	public static final int RESETPWD_BY_SYSTEM_ASSIGNED = EnumConstant.ResetPasswordGenerationOption.SystemAssigned
			.getInt();
	public static final int RESETPWD_BY_SYSTEM_ASSIGNED_PENDING = EnumConstant.ResetPasswordGenerationOption.SystemAssignedPending
			.getInt();
	public static final int RESETPWD_BY_RANDOM_PWD_GENERATION = EnumConstant.ResetPasswordGenerationOption.RandomPasswordGeneration
			.getInt();

	/**
	 * Holds each full challenge between preauthenticate and the operation that consumes it.
	 * Because this field has the same name as its class, expressions such as
	 * E2EESessionRepository.put resolve to this static instance.
	 */
	private static E2EESessionRepository E2EESessionRepository = new E2EESessionRepository();

	/**
	 * Turns a positive configured length into a string (16 gives "16"). It returns null otherwise,
	 * so createE2EEParams leaves serverRandom untouched. The definition bounds the value to 8
	 * through 21.
	 */
	public String getServerRandomLength() {
		if (config.getAttributeIntegerValueWithDefault(ATTR_E2EEServerRandomLength) > 0) {
			return new Integer(config.getAttributeIntegerValueWithDefault(ATTR_E2EEServerRandomLength)).toString();
		} else {
			return null;
		}
	}

	/**
	 * Copies the multi-valued attribute into a list and joins it with ',' as the separator. A
	 * missing attribute returns null, which validateBeforeInitializeJNI reports as a blank Public
	 * Key Index.
	 */
	public String getPublicKeyIndexes() {
		String pkIndexes = null;

		String[] strArry = config.getAttributeStringMultiValues(ATTR_PublicKeyIndex);
		if (strArry != null) {
			List<String> list = new ArrayList<String>();

			for (String str : strArry)
				list.add(str);

			pkIndexes = ReportUtil.convertListToCommaStr(list, ',');
		}

		return pkIndexes;
	}

	/**
	 * Bounded to 1 through 99 by its definition; initialize rejects values outside that range.
	 */
	public int getKTPVIndex() {
		return config.getAttributeIntegerValueWithDefault(ATTR_KTPVIndex);
	}

	/**
	 * Loads the template attribute lazily. If the template is set but incomplete, it is fetched in
	 * full with the server session and cached, so later calls skip the query. An unset template
	 * stays null and is read from config again on every call.
	 */
	public IMessageTemplate getMessageTemplate() {
		if (messageTemplate == null)
			messageTemplate = (IMessageTemplate) config.getAttributeBaseObjectValue(ATTR_MessageTemplate);
		if (messageTemplate != null && !messageTemplate.isComplete())
			messageTemplate = (IMessageTemplate) ctx.getQueryService().getCompleteObject(ctx.getServerSession(),
					messageTemplate, null, null);
		return messageTemplate;
	}

	public String getPrintDataFormat() {
		return printDataFormat;
	}

	public int getPasswordLength() {
		return config.getAttributeIntegerValueWithDefault(ATTR_PasswordLength);
	}

	/**
	 * The type is stored as a string. A null or empty string gives 0, and non-numeric text makes
	 * new Integer throw NumberFormatException.
	 */
	public int getPasswordType() {
		String pwdType = config.getAttributeStringValueWithDefault(ATTR_PasswordType);
		int value = 0;
		if (pwdType != null && pwdType.length() > 0)
			value = new Integer(pwdType).intValue();
		return value;
	}

	public String getPinMailerWorkFlowType() {
		return (config.getAttributeStringValueWithDefault(ATTR_PinMailerWorkFlowType));
	}

	/**
	 * These flags decide in validateBeforeInitializeJNI whether the HSM ids, template, PIN mailer
	 * workflow and the other system-assigned settings are required.
	 */
	public boolean resetBySystemAssignedPending() {
		return config.getAttributeBooleanValueWithDefault(ATTR_ResetPasswordBySystemAssignedPending);
	}

	public boolean resetBySystemAssigned() {
		return config.getAttributeBooleanValueWithDefault(ATTR_ResetPasswordSystemAssigned);
	}

	public boolean resetByAdmin() {
		return config.getAttributeBooleanValueWithDefault(ATTR_ResetPasswordByAdmin);
	}

	public String getHSMId() {
		return config.getAttributeStringValueWithDefault(ATTR_HSMId);
	}

	public String getPrintingHSMId() {
		return config.getAttributeStringValueWithDefault(ATTR_PrintingHSMId);
	}

	public int getPPKIndex() {
		return config.getAttributeIntegerValueWithDefault(ATTR_PPKIndex);
	}

	/**
	 * The definitions describe each attribute's data type, encryption flag, choices and bounds for
	 * the configuration layer; the policy definitions are limited to the matching object class.
	 */
	public static AttributeDefinition DEF_PasswordQualityPolicy = new AttributeDefinition(_ATTR_PasswordQualityPolicy,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, true)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordQualityPolicy);
	public static AttributeDefinition DEF_PasswordExpiryPolicy = new AttributeDefinition(_ATTR_PasswordExpiryPolicy,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordExpiryPolicy);

	/**
	 * Public key indexes can only be chosen from 1 through 16.
	 */
	public static final AttributeDefinition DEF_PublicKeyIndex = new AttributeDefinition(ATTR_PublicKeyIndex,
			AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true).setChoiceList(
					new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15",
							"16" });
	public static final AttributeDefinition DEF_KTPVIndex = new AttributeDefinition(ATTR_KTPVIndex,
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, true).setFloor(1).setCeiling(99);
	public static final AttributeDefinition DEF_MessageTemplate = new AttributeDefinition(ATTR_MessageTemplate,
			AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
					.setObjectClassChoiceList(EnumConstant.ObjectClass.MessageTemplate)
					.setHandlerClassChoiceList(new Class[] { CoordinateMessageFactory.class });
	/**
	 * The password length defaults to 6 and is kept within 6 through 30.
	 */
	public static final AttributeDefinition DEF_PasswordLength = new AttributeDefinition(ATTR_PasswordLength,
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(6).setFloor(6)
					.setCeiling(30);
	public static final AttributeDefinition DEF_PasswordType = new AttributeDefinition(ATTR_PasswordType,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(0);
	public static final AttributeDefinition DEF_ExcludedChars = new AttributeDefinition("ExcludedChars",
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	public static final AttributeDefinition DEF_ResetPasswordByAdmin = new AttributeDefinition(ATTR_ResetPasswordByAdmin,
			AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(true);
	public static final AttributeDefinition DEF_ResetPasswordSystemAssigned = new AttributeDefinition(
			ATTR_ResetPasswordSystemAssigned, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(true);
	public static final AttributeDefinition DEF_ResetPasswordByRandomPasswordGeneration = new AttributeDefinition(
			ATTR_ResetPasswordByRandomPasswordGeneration, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO,
			false).setDefaultValue(false);

	public static final AttributeDefinition DEF_ResetPasswordBySystemAssignedPending = new AttributeDefinition(
			ATTR_ResetPasswordBySystemAssignedPending, AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO,
			false).setDefaultValue(true);
	public static final AttributeDefinition DEF_PinMailerWorkFlowType = new AttributeDefinition(
			ATTR_PinMailerWorkFlowType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * The server random length defaults to 16 and is kept within 8 through 21.
	 */
	public static final AttributeDefinition DEF_ServerRandomLength = new AttributeDefinition(
			ATTR_E2EEServerRandomLength, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(16).setFloor(8).setCeiling(21);
	public static final AttributeDefinition DEF_LegacyKTPVIndex = new AttributeDefinition(ATTR_LegacyKTPVIndex,
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setFloor(1).setCeiling(99);

	/**
	 * The choices come from the keys of the hash map, so every name offered here can be resolved
	 * by getHashAlgorithmIdentifier.
	 */
	public static final AttributeDefinition DEF_HashAlgorithm = new AttributeDefinition(ATTR_HashAlgorithm,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
					.setDefaultValue(ISafenetMkII.HashAlgorithm.SHA1.name())
					.setChoiceList(ISafenetMkII.HashAlgorithm.maps.keySet().toArray(new String[0]));

	static public final AttributeDefinition DEF_HSMId = new AttributeDefinition(ATTR_HSMId, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false);
	static public final AttributeDefinition DEF_PrintingHSMId = new AttributeDefinition(ATTR_PrintingHSMId,
			AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
	static public final AttributeDefinition DEF_PPKIndex = new AttributeDefinition(ATTR_PPKIndex,
			AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(1).setFloor(1)
					.setCeiling(99);
	static public final AttributeDefinition DEF_WrongPasswordHsmReturnCodes = new AttributeDefinition(
			ATTR_WrongPasswordExtraHsmReturnCodes, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO,
			false);

	/**
	 * The choices include SameAsTPV. preauthenticate replaces that value, or an empty value, with
	 * the TPV hash algorithm before telling the client.
	 */
	static public final AttributeDefinition DEF_RPIN_OAEP_HashAlgorithm = new AttributeDefinition(
			"RPIN_OAEP_HashAlgorithm", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
					.setChoiceList(new String[] { ISafenetMkII.HashAlgorithm.SameAsTPV.name(),
							ISafenetMkII.HashAlgorithm.SHA1.name(), ISafenetMkII.HashAlgorithm.SHA224.name(),
							ISafenetMkII.HashAlgorithm.SHA256.name(), ISafenetMkII.HashAlgorithm.SHA384.name(),
							ISafenetMkII.HashAlgorithm.SHA512.name() });

	public String getOaepHashAlgorithm() {
		return config.getAttributeStringValueWithDefault(DEF_RPIN_OAEP_HashAlgorithm.getName());
	}

	/**
	 * This is the list exposed through getAttributeDefinitions; a definition declared above takes
	 * effect only once it is added here.
	 */
	static public final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = { DEF_HSMId, DEF_PrintingHSMId, DEF_PPKIndex,
			DEF_PublicKeyIndex, DEF_KTPVIndex, DEF_MessageTemplate, DEF_PasswordLength, DEF_PasswordType,
			DEF_PasswordQualityPolicy, DEF_PasswordExpiryPolicy, DEF_ResetPasswordByAdmin,
			DEF_ResetPasswordBySystemAssignedPending, DEF_ResetPasswordSystemAssigned,
			DEF_ResetPasswordByRandomPasswordGeneration, DEF_PinMailerWorkFlowType, DEF_ExcludedChars,
			DEF_ServerRandomLength, DEF_LegacyKTPVIndex, DEF_HashAlgorithm, DEF_WrongPasswordHsmReturnCodes,
			DEF_RPIN_OAEP_HashAlgorithm };

	/**
	 * Static initializers run in textual order, so this map has to stay below the array it is
	 * built from.
	 */
	static public final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * Filled in initialize. mapHSMCodeToAuthExc treats any code in this set the same as
	 * EFT_VERIFICATION_FAILED.
	 */
	private Set<Integer> wrongPwdExtraHsmRetCodes = new HashSet<Integer>();

	private ISafenetNative iNative;
	/**
	 * Defaults to 1.01. resetPasswordEx passes ExcludedChars to generatePassword only when the
	 * version is at least 1.11, which takes a call to the package-private setter.
	 */
	private float e2eeVersion = 1.01f;

	void setE2eeVersion(float v) {
		this.e2eeVersion = v;
	}

	float getE2eeVersion() {
		return this.e2eeVersion;
	}

	/**
	 * Builds the native call context. The algorithm id comes from the hash name. The OAEP hash
	 * comes from the "rpinOaepHashAlgorithm" request parameter when one is given, and from the
	 * module attribute otherwise.
	 */
	private ISafenetNative.Context getContext(String hashAlgorithm, Map<String, String> params) {
		ISafenetNative.Context c = new ISafenetNative.Context();
		c.AlgorithmID = getHashAlgorithmIdentifier(hashAlgorithm);

		c.oaepHashAlgo = SafenetRpin.Pkcs1Parameter.toHashAlgo((params != null && params.get("rpinOaepHashAlgorithm") != null)
				? params.get("rpinOaepHashAlgorithm") : getOaepHashAlgorithm());

		return c;
	}

	/**
	 * The order matters here. The config must be set before any attribute is read, and validation
	 * runs before the native object is created, so a bad configuration throws
	 * DataValidationException without a native handle being initialized.
	 */
	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObject) {
		this.config = (ILoginModule) baseObject;

		String wrongPwdExtraRetCodesArray[] = this.config
				.getAttributeStringMultiValuesWithDefault(ATTR_WrongPasswordExtraHsmReturnCodes);

		// Blank entries are skipped and non-numeric ones are logged and dropped. For example, the
		// values "12", " " and "x" leave the set as {12}.
		if (wrongPwdExtraRetCodesArray != null) {
			for (String i : wrongPwdExtraRetCodesArray)

				if (!TypeUtil.stringEmpty(i, true))
					try {
						wrongPwdExtraHsmRetCodes.add(Integer.parseInt(i));
					} catch (NumberFormatException e) {
						log.warn("Extra HSM return codes for wrong password cannot be recognized as number: " + i);
					}
		}
		if (!wrongPwdExtraHsmRetCodes.isEmpty())
			log.info("Extra HSM return codes for wrong password (in addition to default product behaviour): "
					+ wrongPwdExtraHsmRetCodes);

		this.uasRepo = new UserAuthStateRepository(ctx);
		this.ctx = ctx;
		this.printDataFormat = "";

		// Besides validating, this call may register the module with the PIN mailer service and
		// set printDataFormat.
		validateBeforeInitializeJNI();

		// The native layer is initialized with the configured hash algorithm and no request
		// parameters, so the OAEP hash falls back to the module attribute.
		iNative = new SafenetPHEFTMkII();
		iNative.initialize(getContext(getHashAlgorithm(), null), this);
	}

	/**
	 * Verifies against the user's stored history. An AuthenticationException is tagged as a login
	 * authentication event before it is rethrown, while other exceptions pass through unchanged.
	 */
	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential, Map<String, String> params)
			throws AuthenticationException {

		Preconditions.ensureParametersNotNull(sessionContext);
		try {

			verifyPasswordEx(sessionContext.getUser(), credential, true, null, null, params);

		} catch (AuthenticationException e) {
			e.setEventType(EnumConstant.EventType.Authentication.Login);

			e.setCategoryType(EnumConstant.EventCategoryTO.Authentication);
			throw e;
		}
	}

	/**
	 * Passes null print data, so a SystemAssigned reset builds its print data from the message
	 * template.
	 */
	@Override
	public PasswordResultTO resetPassword(ISession adminSession, IEditableUser user, Password newPassword,
			EnumConstant.ResetPasswordGenerationOption resetPwdGenerationOption, String salt, Map<String, String> params)
			throws AuthenticationException {
		PasswordResultTO p = null;
		p = resetPasswordEx(adminSession, user, newPassword, resetPwdGenerationOption, salt, null, params);

		return p;
	}

	/**
	 * The user's history supplies the current and previous STPVs; no stored values come from the
	 * caller.
	 */
	@Override
	public void changePassword(ISession userSession, IUser user, Password oldPassword, Password newPassword,
			Map<String, String> params) throws AuthenticationException {

		changePasswordEx(user, oldPassword, newPassword, null, null, true, null, params);
	}

	@Override
	public void verifyPassword(ISession userSession, IUser user, ICredential credential, Map<String, String> params)
			throws AuthenticationException {

		verifyPasswordEx(user, credential, true, null, null, params);

	}

	/**
	 * For passwords kept outside this module: the caller supplies the salt and stored TPV, and no
	 * history is read or written. On success the result carries return code "0".
	 */
	@Override
	public PasswordResultTO verifyPasswordExternal(ICredential credential, String salt, String storedTPV,
			Map<String, String> params) throws AuthenticationException {

		return verifyPasswordEx(null, credential, false, salt, storedTPV, params);
	}

	/**
	 * On success the new STPV is returned in the result instead of being saved to any history.
	 */
	@Override
	public PasswordResultTO changePasswordExternal(Password oldPassword, Password newPassword, String currentStoredTPV,
			String[] historicalStoredTPVs, String salt, String userId, Map<String, String> params)
			throws AuthenticationException {

		return changePasswordEx(null, oldPassword, newPassword, currentStoredTPV, historicalStoredTPVs, false, salt,
				params);
	}

	/**
	 * The full challenge (with pubKeyIndex, expiry and module UUID) is kept on the server. The
	 * client gets only the token, public key, server random, OAEP hash and e2eeSid, plus an
	 * optional policy and random password.
	 */
	@Override
	public ChallengeTO preauthenticate(Map<String, String> params) throws AuthenticationException {
		ChallengeTO challenge = null;
		// The native layer fills the parameters for a new random sid; an error there is thrown
		// before anything is stored.
		AxMxE2EEParams axmxE2EEParams = createE2EEParams();
		challenge = toChallengeTO(axmxE2EEParams);

		// The module UUID is set only on the stored challenge and is never copied to the one sent
		// back.
		challenge.setAttribute("loginModuleUUID", config.getUUID());
		// the SID is returned as the challenge token
		ChallengeTO returnChallenge = new ChallengeTO(challenge.getChallengeToken());
		returnChallenge.setAttribute("pubKey", challenge.getAttribute("pubKey"));
		returnChallenge.setAttribute("serverRandom", challenge.getAttribute("serverRandom"));
		// For example, with the OAEP attribute set to SameAsTPV and HashAlgorithm set to SHA256,
		// the client is told SHA256.
		String oaepHashAlgo = getOaepHashAlgorithm();
		if (oaepHashAlgo.length() == 0 || ISafenetMkII.HashAlgorithm.SameAsTPV.name().equals(oaepHashAlgo))
			oaepHashAlgo = getHashAlgorithm();

		returnChallenge.setAttribute("oaepHashAlgo", oaepHashAlgo);
		// The later verify, change or reset call finds this entry through
		// getChallengeWithValidation and removes it after a successful native call.
		E2EESessionRepository.put(challenge.getAttribute("e2eeSid"), challenge);
		returnChallenge.setAttribute("e2eeSid", challenge.getAttribute("e2eeSid"));
		returnChallenge.setChallengeToken(challenge.getChallengeToken());

		if (log.isTraceEnabled()) {
			StringBuilder s = this.getE2EEParamsStringsForLogging(toAxMxE2EEParams(returnChallenge));
			if (s != null && s.length() > 0) {
				log.trace(s.toString());
			}
		}

		// "policyAttributes"=true sends the quality policy as zipped JSON, and
		// "policyAttributesClear"=true sends it as plain JSON. When both are true, the zipped form
		// wins because it is checked first.
		if (params != null && params.size() > 0) {
			if ((params.get("policyAttributes") != null
					&& Boolean.TRUE.toString().equalsIgnoreCase(params.get("policyAttributes")))
					|| (params.get("policyAttributesClear") != null && Boolean.TRUE.toString()
							.equalsIgnoreCase(params.get("policyAttributesClear")))) {
				JSONObject j = getPasswordQualityPolicyJSONObject();
				String policyInJSON = null;
				if (params.get("policyAttributes") != null && Boolean.TRUE.toString()
						.equalsIgnoreCase(params.get("policyAttributes"))) {
					try {
						policyInJSON = EncodingUtil.zipString(j.toString());
					} catch (IOException e) {
						log.debug("preauthenticate zipString error:" + e.getMessage());
					}
				} else if (params.get("policyAttributesClear") != null && Boolean.TRUE.toString()
						.equalsIgnoreCase(params.get("policyAttributesClear"))) {
					policyInJSON = j.toString();
				}
				if (j != null) {
					// The policy is written onto returnChallenge, so it appears in the response.
					// If zipping fails, the value returned is null.
					returnChallenge.setAttribute("policyAttributes", policyInJSON);
				}
			}
			// For a RandomPasswordGeneration reset, the client receives the userId followed by
			// five generated digits.
			if (params.get("ResetPasswordGenerationOption") != null && params
					.get("ResetPasswordGenerationOption")
					.equals(EnumConstant.ResetPasswordGenerationOption.RandomPasswordGeneration.name())) {
				String userId = params.get("userId");
				returnChallenge.setAttribute("randomPassword", generateRandomPasswordForResetPassword(userId));
			}
		}
		return returnChallenge;
	}

	/**
	 * Undoes the registration that validateBeforeInitializeJNI makes when pending system-assigned
	 * reset is enabled.
	 */
	@Override
	public void stop() {
		ctx.getPinMailerService().unregisterModule(config.getId(), this);
	}

	/**
	 * Finishes a pending system-assigned reset once the mailer has printed. In the finally block
	 * it always reports a ResetPassword event, which is SUCCESSFUL only if the reset returned, and
	 * any exception still propagates afterwards.
	 */
	@Override
	public void onAfterPrint(ISession session, IPinMailer pinMailer) {

		PasswordEvent pe = new PasswordEvent(session);

		IUser user = null;
		boolean successful = false;
		try {
			user = getCompleteUser(pinMailer.getContentUUID());

			// The print data comes from the mailer's resolved message and not from the template,
			// so the printed letter and the HSM-generated password use the same coordinates.
			CoordinateBasedTexts cb = pinMailer.getResolvedMessage().getCoordinateBasedTexts();
			String[] printData = null;
			if (cb != null)
				printData = cb.toPHEFTPrintData();

			if (printData == null)
				Preconditions.checkNull(printData, "Print data cannot be null");
			// Runs with the server session and the SystemAssigned option, so the pending branch is
			// not entered again.
			resetPasswordEx(J2seServerContext.getInstance().getServerSession(), user.edit(), null,
					EnumConstant.ResetPasswordGenerationOption.SystemAssigned, null, printData, null);
			successful = true;
		} finally {

			// If loading the user throws, the event is still reported, with a null user.
			EventResult eResult = EventResult.FAILED;
			if (successful)
				eResult = EventResult.SUCCESSFUL;
			pe.setBaseEventInfo(EnumConstant.EventCategoryTO.Password, EnumConstant.EventTypeTO.ResetPassword, user,
					session.getAuthenticatedUser(), eResult);

			// The event response records the mailer, the module and the option
			// SystemAssignedPending, so the audit trail can be linked back to the original
			// request.
			IResponse res = new Challenge();
			if (pinMailer != null)
				res.setAttribute("pinMailerId", pinMailer.getId());
			res.setAttribute("loginModuleId", config.getId());
			res.setAttribute("resetPasswordOption",
					EnumConstant.ResetPasswordGenerationOption.SystemAssignedPending.name());
			J2seServerContext.getInstance().getEventService().reportEvent(pe.toEvent(res));
		}

	}

	/**
	 * Generates a five-character numeric value seeded with the userId and a secure random integer,
	 * then prefixes the userId. For example, userId "u01" and digits "48213" give "u0148213".
	 */
	public String generateRandomPasswordForResetPassword(String userId) {
		PasswordGenerationSpec pwdGenSpec = new PasswordGenerationSpec(5, PasswordFormat.Numeric,
				new InputSeeds(new String[] { userId }), String.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));

		DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();

		String randomNum = algo.generatePassword(pwdGenSpec);

		StringBuilder sb = new StringBuilder().append(userId).append(randomNum);

		return sb.toString();
	}

	/**
	 * Nothing has to happen before printing; all reset work is done in onAfterPrint.
	 */
	@Override
	public void onBeforePrint(ISession session, IPinMailer pinMailer) {

	}

	/**
	 * Writes "user" and "userAttr" entries into the map that the mailer's getTransientVars
	 * returns; nothing is written if the user cannot be loaded.
	 */
	@Override
	public void prepareTransientVars(IPinMailer pinMailer, String action) {

		Map<String, Object> map = pinMailer.getTransientVars();

		IUser user = getCompleteUser(pinMailer.getContentUUID());

		if (user != null)
			map = setUserValueIntoMap(map, user);
	}

	/**
	 * Steps: an aging check for users in this module; challenge lookup; parsing the old and new
	 * PIN blocks; building the current and historical STPVs; a policy check on skipping
	 * verification; the native change; and then saving or returning the new STPV.
	 */
	private PasswordResultTO changePasswordEx(IUser user, Password oldPassword, Password newPassword,
			String currentStoredTPV, String[] historicalStoredTPVs, boolean isUserInAM, String salt,
			Map<String, String> params) throws AuthenticationException {

		PasswordResultTO passwordResultTO = new PasswordResultTO();
		// Only the password-age rule of the quality policy is enforced here; users outside this
		// module skip it.
		if (isUserInAM)
			passwordQualityChecking(user);

		Preconditions.ensureParametersNotNull(newPassword);
		Preconditions.ensureParametersNotNull(newPassword.getClearValue());

		// The challenge is found from the new password value, which carries the E2EE sid. A
		// missing or invalid challenge makes the lookup throw.
		ChallengeTO previousChallenge = E2EESessionRepository.getChallengeWithValidation(newPassword, "changePassword",
				user != null ? user.getId() : null, log, config, true);

		String e2eeSid = previousChallenge.getAttribute("e2eeSid");
		String newPin = null;
		try {
			// Returns "rpin1,rpin2", the joined new and old PIN blocks that the native change call
			// expects as one string.
			newPin = validateChgePwdReturnRPIN(newPassword.getClearValue());
		} catch (AuthenticationException e) {
			throw e;
		}

		SafenetPHEFT_STPV currentPwdSTPV = null;

		SafenetPHEFT_STPV[] historicalSTPVs = null;
		IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();
		try {
			// The salt defaults to the reversed user UUID. The legacy KTPV index is used for the
			// current STPV only when the stored value is migrated data and a legacy index is
			// configured.
			if (isUserInAM) {
				LoginModulePasswordHistory pwh = getPasswordHistory(user);
				salt = resolveSalt(salt, user.getUUID());

				if (pwh != null) {
					String KTPVIndexToBeUsed = (new Integer(getKTPVIndex())).toString();
					if (SafenetPHEFT_STPV.isAM4MigratedData(
							(pwh.getCurrentPassword() != null ? pwh.getCurrentPassword().getClearValue() : null))) {
						if (log.isDebugEnabled()) {
							log.debug("is AM4MigratedData");
						}
						if (getLegacyKTPVIndex() != -1) {
							KTPVIndexToBeUsed = (new Integer(getLegacyKTPVIndex())).toString();
						}
					}
					if (log.isDebugEnabled()) {
						log.debug("KTPVIndexToBeUsed for current pwd:" + KTPVIndexToBeUsed);
					}
					currentPwdSTPV = new SafenetPHEFT_STPV(
							pwh.getCurrentPassword() != null ? pwh.getCurrentPassword().getClearValue() : null, salt,
							KTPVIndexToBeUsed);
				}

				// Previous passwords are read from the end of the array, newest first, up to the
				// policy's remember count.
				Password[] pp = pwh.getPreviousPasswords();
				// take up to the number of remembered passwords, latest first
				int remembered = (pwdQualityPolicy != null ? pwdQualityPolicy.getNumOfPasswordsToRemember() : 0);
				// For example, with 5 previous passwords and a remember count of 3, ww becomes
				// pp[4], pp[3], pp[2]; with no policy the count is 0 and ww is empty.
				String[] ww = new String[pp.length > remembered ? remembered : pp.length];
				for (int i = 0; i < ww.length; i++)
					ww[i] = pp[pp.length - 1 - i].getClearValue();

				// Historical STPVs are built with the legacy KTPV index string, which is "-1" when
				// no legacy index is configured.
				historicalSTPVs = SafenetPHEFT_STPV.splitSTPVToTPVArray(ww, salt,
						new Integer(getLegacyKTPVIndex()).toString());
			} else {
				// External callers supply the current TPV and salt directly; historical TPVs are
				// added only when a non-empty array is given.
				currentPwdSTPV = new SafenetPHEFT_STPV(currentStoredTPV, salt);
				if (historicalStoredTPVs != null && historicalStoredTPVs.length > 0)
					historicalSTPVs = SafenetPHEFT_STPV.splitSTPVToTPVArray(historicalStoredTPVs, salt,
							new Integer(getLegacyKTPVIndex()).toString());
			}
		} catch (AuthenticationException.OtherReasons e) {
			// Only OtherReasons is rewrapped with context; other AuthenticationException subtypes
			// pass through unchanged.
			throw new AuthenticationException.OtherReasons(
					"Error resolving historicalSTPVs from password history=" + e.getMessage());
		}

		// Passing "verifyPassword"="false" skips the old-password check. That is allowed only when
		// the cached login policy has allowChangePasswordWithoutVerifyingPassword set to true;
		// otherwise DeniedByPolicy is thrown.
		boolean isVerifyPassword = true; // by default

		if (params != null && "false".equals(params.get("verifyPassword"))) {
			isVerifyPassword = false;
		}
		if (!isVerifyPassword && (config.getCachedLoginPolicy() == null
				|| !config.getCachedLoginPolicy().getAttributeBooleanValueWithDefault(
						BasicLoginPolicy.DEF_allowChangePasswordWithoutVerifyingPassword.getName()))) {
			throw new AuthenticationException.DeniedByPolicy(
					"LoginPolicy does not allow change password without verifying password");
		}

		// When verification is skipped, the current STPV is passed as null, so it is neither
		// checked nor added to the historical list.
		String tpv = changeE2EEPassword(user, toAxMxE2EEParams(previousChallenge), newPin,
				isVerifyPassword ? currentPwdSTPV : null, historicalSTPVs, salt);
		E2EESessionRepository.remove(e2eeSid);

		// A null or empty TPV from the native layer ends with an AssertionError; otherwise the
		// return code is "0".
		if (tpv != null && tpv.length() >= 1) {
			// The new STPV always uses the current KTPV index and configured hash algorithm, even
			// if the old one was legacy migrated data.
			SafenetPHEFT_STPV newPwdSTPV = new SafenetPHEFT_STPV(tpv, getKTPVIndex(), true, salt, getHashAlgorithm());
			passwordResultTO.setReturnCode(SafenetPHEFTLoginModuleHandler.EFT_NO_ERROR + "");

			// For users in this module, the new value becomes the current password, at most
			// NumOfPasswordsToKeep entries are retained, and the history is saved.
			if (isUserInAM) {
				Preconditions.ensureParametersNotNull(pwdQualityPolicy);

				LoginModulePasswordHistory pwh = getPasswordHistory(user);
				pwh.setCurrentPassword(new Password(newPwdSTPV.getStoredTPV()), pwdQualityPolicy.getNumOfPasswordsToKeep());

				uasRepo.savePasswordHistory(pwh);
			} else
				passwordResultTO.setSTPV(newPwdSTPV.getStoredTPV());
			return passwordResultTO;
		} else {
			log.error("changePassword:Error: TPV returned from HSM is null/empty");
			throw new AssertionError("TPV returned from HSM is null/empty");
		}
	}

	/**
	 * Calls the native change operation and returns its first result, the new TPV. A failure is
	 * logged with the E2EE parameters and mapped to an AuthenticationException with the native
	 * code and message attached.
	 */
	private String changeE2EEPassword(IUser user, AxMxE2EEParams challenge, String encryptedOldNNewPinBlock,
			SafenetPHEFT_STPV currentSTPVObj, SafenetPHEFT_STPV[] historicalSTPVObjs, String salt)
			throws AuthenticationException {

		// For example, with two historical STPVs the array grows to three and the current one sits
		// at index 2; with none, a one-element array holds only the current one.
		if (currentSTPVObj != null) { // current pwd verified, append to historical STPV
			historicalSTPVObjs = historicalSTPVObjs != null
					? Arrays.copyOf(historicalSTPVObjs, historicalSTPVObjs.length + 1)
					: new SafenetPHEFT_STPV[1];
			historicalSTPVObjs[historicalSTPVObjs.length - 1] = currentSTPVObj;
		}

		SafenetPHEFT_STPVCollection STPVs = new SafenetPHEFT_STPVCollection(historicalSTPVObjs);
		// This JSON string only goes into the log line; the native call receives the STPV objects
		// themselves.
		String params = currentSTPVObj != null ? STPVs.toJSONStringForJNIWrapper(salt, currentSTPVObj) : "{}";
		ISafenetNative.Context c = getContext(getHashAlgorithm(), null);
		AxMxE2EEResult e2eeResult = iNative.changePassword(c, challenge, encryptedOldNNewPinBlock, currentSTPVObj,
				STPVs, salt);

		StringBuilder s = this.getE2EEParamsStringsForLogging(challenge);
		s.append(", encryptedOldNewPinBlock=").append(encryptedOldNNewPinBlock.toString());
		if (currentSTPVObj != null)
			s.append(", currentTPV=").append(currentSTPVObj.getPrintedTPV());
		s.append(", historicalTPVs=")
				.append((new SafenetPHEFT_STPVCollection(historicalSTPVObjs)).getPrintedHistoricalTPVs())
				.append(", otherParams=").append(params);
		if (user != null) {
			s.append(", user id=").append(user.getId());
		}
		// The log line with the E2EE parameters is written at warn level on failure, but only at
		// trace level on success.
		if (!e2eeResult.isSuccess()) {
			String nativeCode = e2eeResult.getNativeResultCode();
			String nativeMsg = e2eeResult.getNativeErrorMessage();
			String code = e2eeResult.getResultCode();

			if (s != null && s.length() > 0) {
				log.warn(s.toString());
			}
			AuthenticationException ex;
			// Result code 10215 maps straight to PasswordReusedNotAllowed; every other failure is
			// mapped from the native code.
			if (code != null && code.equals(new Integer(10215).toString())) {
				ex = new AuthenticationException.PasswordReusedNotAllowed(nativeMsg);
			} else {
				ex = mapHSMCodeToAuthExc(nativeCode, nativeMsg, opType.changePassword);
			}
			log.error("changeE2EEPassword:Error: code:" + code + " NativeMsg: " + nativeMsg + "; Native Code: "
					+ nativeCode + "; AuthenticationException:" + ex.getClass() + "; AuthenticationMessage:"
					+ ex.getMessage());
			ex.setExtendedCode(Integer.parseInt(nativeCode));
			ex.setExtendedMessage(nativeMsg);
			throw ex;
		}

		if (log.isTraceEnabled()) {
			if (s != null && s.length() > 0) {
				log.trace(s.toString());
			}
		}
		// Index 0 of the result holds the new TPV, which changePasswordEx checks and stores.
		return e2eeResult.getResult(0);
	}

	/**
	 * Produces fresh E2EE parameters: a type-4 UUID sid, the optional configured server random
	 * length, then the native fill. A failure throws an exception mapped for preAuthenticate.
	 */
	private AxMxE2EEParams createE2EEParams() throws AuthenticationException {

		AxMxE2EEParams e2eeparam = AxMxE2EEParams.newInstanceFrom(new PreAutheSession());
		e2eeparam.setSid(UUIDUtil.createType4UUID());
		// use the configured server random length if it is set
		if (getServerRandomLength() != null) {
			e2eeparam.setServerRandom(getServerRandomLength());
		}

		ISafenetNative.Context c = getContext(getHashAlgorithm(), null);
		AxMxE2EEResult e2eeResult = iNative.prepareE2EEParams(c, e2eeparam);

		if (!e2eeResult.isSuccess()) {
			String nativeCode = e2eeResult.getNativeResultCode();
			String nativeMsg = e2eeResult.getNativeErrorMessage();
			String code = e2eeResult.getResultCode();
			// Unlike the other operations, this mapping uses the result code rather than the
			// native code.
			AuthenticationException ex = mapHSMCodeToAuthExc(code, nativeMsg, opType.preAuthenticate);
			log.error("createE2EEParams:Error: " + nativeMsg + " NativeCode: " + nativeCode + "; AuthenticationException:"
					+ ex.getClass() + "; AuthenticationMessage:" + ex.getMessage(), ex);
			ex.setExtendedCode(Integer.parseInt(nativeCode));
			ex.setExtendedMessage(nativeMsg);
			throw ex;
		}

		if (log.isDebugEnabled()) {
			log.debug("Configured e2eeparam server random length=" + getServerRandomLength());
			log.debug("Returned e2eeparam server random length=" + e2eeparam.getServerRandom().length());
		}
		return e2eeparam;
	}

	/**
	 * The context uses the hash algorithm stored in the STPV itself, so each stored password is
	 * checked with the algorithm it was created with. On success the method returns "0".
	 */
	private String verifyE2EEPassword(IUser user, AxMxE2EEParams challenge, String encryptedUserPinBlock,
			SafenetPHEFT_STPV currentPwdSTPV) throws AuthenticationException {
		Preconditions.ensureParametersNotNull(challenge, encryptedUserPinBlock);

		// Any native failure, including a wrong password, is mapped with the verifyPassword
		// operation, so code 8 becomes VerificationFailed.
		ISafenetNative.Context c = getContext(currentPwdSTPV.getHashAlgorithm(), null);
		AxMxE2EEResult e2eeResult = iNative.verifyPassword(c, challenge, encryptedUserPinBlock, currentPwdSTPV);

		StringBuilder s = this.getE2EEParamsStringsForLogging(challenge);
		s.append(", encryptedUserPinBlock=").append(encryptedUserPinBlock).append(", currentPwdTPV=")
				.append(currentPwdSTPV.getPrintedTPV()).append(", salt=").append(currentPwdSTPV.getSaltIfNotAM4Data())
				.append(", hash algo=").append(currentPwdSTPV.getHashAlgorithm());
		if (user != null) {
			s.append(", user id=").append(user.getId());
		}

		if (!e2eeResult.isSuccess()) {
			String nativeCode = e2eeResult.getNativeResultCode();
			String nativeMsg = e2eeResult.getNativeErrorMessage();

			if (s != null && s.length() > 0) {
				log.warn(s.toString());
			}
			AuthenticationException ex = mapHSMCodeToAuthExc(nativeCode, nativeMsg, opType.verifyPassword);
			log.warn("verifyE2EEPassword:Error: " + nativeMsg + " Native Code: " + nativeCode
					+ "; AuthenticationException:" + ex.getClass() + "; AuthenticationMessage:" + ex.getMessage());
			ex.setExtendedCode(Integer.parseInt(nativeCode));
			ex.setExtendedMessage(nativeMsg);
			throw ex;
		}

		if (log.isTraceEnabled()) {

			if (s != null && s.length() > 0) {
				log.trace(s.toString());
			}
		}
		return new String(EFT_NO_ERROR + "");
	}

	/**
	 * Finds the challenge, builds the current STPV, validates the PIN block, verifies it natively
	 * and then drops the challenge entry; the result carries return code "0".
	 */
	private PasswordResultTO verifyPasswordEx(IUser user, ICredential credential, boolean isUserInAM, String salt,
			String storedTPV, Map<String, String> params) throws AuthenticationException {
		PasswordResultTO passwordResultTO = new PasswordResultTO();
		ChallengeTO previousChallenge = E2EESessionRepository.getChallengeWithValidation(credential.getPassword(),
				"verifyPassword", user != null ? user.getId() : null, log, config, true);
		String e2eeSid = previousChallenge.getAttribute("e2eeSid");

		SafenetPHEFT_STPV currentPwdSTPV = null;
		try {
			// Users in this module must not be null. Their salt defaults to the reversed UUID, and
			// the legacy KTPV index is used only for migrated stored data.
			if (isUserInAM) {
				Preconditions.ensureParametersNotNull(user);
				salt = resolveSalt(salt, (user != null) ? user.getUUID() : null);
				LoginModulePasswordHistory pwh = getPasswordHistory(user);
				if (pwh != null) {
					String KTPVIndexToBeUsed = (new Integer(getKTPVIndex())).toString();
					if (SafenetPHEFT_STPV.isAM4MigratedData(
							(pwh.getCurrentPassword() != null ? pwh.getCurrentPassword().getClearValue() : null))) {
						if (log.isDebugEnabled()) {
							log.debug("isAM4MigratedData");
						}
						if (getLegacyKTPVIndex() != -1) {
							KTPVIndexToBeUsed = (new Integer(getLegacyKTPVIndex())).toString();
						}
					}
					if (log.isDebugEnabled()) {
						log.debug("KTPVIndexToBeUsed for current pwd:" + KTPVIndexToBeUsed);
					}
					currentPwdSTPV = new SafenetPHEFT_STPV(
							pwh.getCurrentPassword() != null ? pwh.getCurrentPassword().getClearValue() : null, salt,
							KTPVIndexToBeUsed);
				}
			} else {
				// For external callers, a configured legacy KTPV index is always preferred,
				// whether or not the stored value is migrated.
				String KTPVIndexToBeUsed = (new Integer(getKTPVIndex())).toString();
				if (getLegacyKTPVIndex() != -1) {
					KTPVIndexToBeUsed = (new Integer(getLegacyKTPVIndex())).toString();
				}
				currentPwdSTPV = new SafenetPHEFT_STPV(storedTPV, salt, KTPVIndexToBeUsed);
			}

		} catch (AuthenticationException.OtherReasons e) {
			throw new AuthenticationException.OtherReasons("Error resolving current password STPV=" + e.getMessage());
		}

		String rPin = null;
		// An invalid PIN flag raises VerificationFailed here, before any native call.
		AxMxE2EEStruct e2eeStruct = validateVerifyPassword(credential.getPassword().getClearValue());
		rPin = e2eeStruct.rpin1;
		passwordResultTO.setReturnCode(verifyE2EEPassword(user, toAxMxE2EEParams(previousChallenge), rPin, currentPwdSTPV));

		// The challenge entry is removed only after verification succeeds.
		E2EESessionRepository.remove(e2eeSid);
		return passwordResultTO;
	}

	/**
	 * Prefers the module's own history. Otherwise it creates one and seeds it from the older
	 * password repository, calling setCurrentPassword from the highest index down to 0 with a keep
	 * count of 8, so index 0 is set last.
	 */
	private LoginModulePasswordHistory getPasswordHistory(IUser user) {
		LoginModulePasswordHistory pwh = uasRepo.getPasswordHistory(user, config);

		if (pwh == null) {
			pwh = LoginModulePasswordHistory.newInstance(user, config);

			PasswordHistory history = PasswordRepository.getInstance().findPasswordHistoryByLoginModule(user,
					config.getId());
			if (history != null) {
				for (int i = history.size() - 1; i > -1; i--)
					pwh.setCurrentPassword(new Password(history.getEncryptedPassword(i)), 8);
			}
		}
		return pwh;
	}

	/**
	 * The challenge token and the e2eeSid attribute both hold the same sid, so either one can
	 * later rebuild the parameters.
	 */
	private ChallengeTO toChallengeTO(AxMxE2EEParams p) {
		ChallengeTO challenge = new ChallengeTO(p.getSid());

		challenge.setAttribute("pubKey", p.getPubKey());
		challenge.setAttribute("pubKeyIndex", p.getPubKeyIndex());
		challenge.setAttribute("serverRandom", p.getServerRandom());
		challenge.setAttribute("e2eeSid", p.getSid());
		challenge.setAttribute("expiredAt", p.getExpiryTimestamp());

		return challenge;
	}

	/**
	 * Rebuilds native parameters from a stored challenge; the sid comes from the challenge token
	 * when one is present and from the e2eeSid attribute otherwise.
	 */
	private AxMxE2EEParams toAxMxE2EEParams(ChallengeTO c) {
		AxMxE2EEParams p = new AxMxE2EEParams();
		PreAutheSession preAuth = new PreAutheSession();
		AxMxE2EEParams params = p;
		p = AxMxE2EEParams.newInstanceFrom(preAuth);

		p.setPubKey(c.getAttribute("pubKey"));
		p.setPubKeyIndex(c.getAttribute("pubKeyIndex"));
		p.setServerRandom(c.getAttribute("serverRandom"));
		p.setExpiryTimestamp(c.getAttribute("expiredAt"));
		if (c.getChallengeToken() != null)
			p.setSid(c.getChallengeToken());
		else
			p.setSid(c.getAttribute("e2eeSid"));

		return p;
	}

	/**
	 * Chooses by option: ManualEntry and RandomPasswordGeneration use a client-encrypted PIN,
	 * SystemAssigned has the HSM generate and print a password, and SystemAssignedPending only
	 * submits a PIN mailer. Any other option throws NotImplemented.
	 */
	private PasswordResultTO resetPasswordEx(ISession adminSession, IEditableUser user, Password newPassword,
			EnumConstant.ResetPasswordGenerationOption resetPwdGenerationOption, String salt, String[] printData,
			Map<String, String> params) throws AuthenticationException {

		// When no salt is given, it defaults to the reversed user UUID, which matches the salt the
		// stored STPV uses for users in this module.
		salt = resolveSalt(salt, (user != null) ? user.getUUID() : null);

		PasswordResultTO passwordResultTO = new PasswordResultTO();
		String tpv = null;

		PinMailerTO pinMailerTO = null;

		StringBuilder s = new StringBuilder();
		AxMxE2EEResult e2eeResult = null;
		// Request parameters can override the OAEP hash used for this reset.
		ISafenetNative.Context c = getContext(getHashAlgorithm(), params);

		if ((resetPwdGenerationOption.getInt() == EnumConstant.ResetPasswordGenerationOption.ManualEntry.getInt())
				|| (resetPwdGenerationOption.getInt() == EnumConstant.ResetPasswordGenerationOption.RandomPasswordGeneration
						.getInt())) {
			ChallengeTO previousChallenge = E2EESessionRepository.getChallengeWithValidation(newPassword, "resetPassword",
					user != null ? user.getId() : null, log, config, true);
			String e2eeSid = previousChallenge.getAttribute("e2eeSid");

			String RPIN = newPassword.getClearValue();
			String rpin = null;
			AxMxE2EEStruct e2eeStruct = parseRPIN(RPIN);
			rpin = (e2eeStruct != null ? e2eeStruct.rpin1 : null);
			// Any nonzero parse return code or invalid-PIN flag rejects the reset with
			// InvalidE2EEParams before the native call.
			if (e2eeStruct.retCode1 != 0 || e2eeStruct.invalidPin1) {
				log.error("resetPassword:Error: invalid pin or error " + rpin);
				throw new AuthenticationException.InvalidE2EEParams("resetPassword, invalid pin " + rpin);
			}

			e2eeResult = iNative.resetPassword(c, toAxMxE2EEParams(previousChallenge), rpin, salt);

			s = this.getE2EEParamsStringsForLogging(toAxMxE2EEParams(previousChallenge));
			s.append(", rpin=").append(rpin.toString()).append(", salt=").append(salt);

			if (user != null) {
				s.append(", user id=").append(user.getId());
			}
			// The challenge entry is removed right after the native call, before its result is
			// checked.
			E2EESessionRepository.remove(e2eeSid);
		} else if (resetPwdGenerationOption.getInt() == EnumConstant.ResetPasswordGenerationOption.SystemAssigned
				.getInt()) {
			// Print data passed in by onAfterPrint is used as is; otherwise it is built from the
			// message template and request parameters.
			if (printData == null)
				printData = preparePrintData(user, params);
			if (printData == null)
				Preconditions.checkNull(printData, "Print data cannot be null");

			String exclu = null;
			if (e2eeVersion >= 1.11)
				exclu = config.getAttributeStringValueWithDefault(DEF_ExcludedChars.getName());

			// The native layer generates and prints the password from the print data and returns
			// its TPV in result 0.
			e2eeResult = iNative.generatePassword(c, new AxMxE2EEParams(), printData, salt, exclu);

		} else if (resetPwdGenerationOption.getInt() == EnumConstant.ResetPasswordGenerationOption.SystemAssignedPending
				.getInt()) {
			// The mailer is filtered by a "LoginModule:<id>" key; its content UUID and template
			// let onAfterPrint reload the user later and finish the reset.
			IEditablePinMailer pinMailer = ctx.getPinMailerService().createPinMailer(adminSession,
					getPinMailerWorkFlowType(), null, (EnumConstant.ObjectClass.User.name()),
					// for filtering job in pin mailer search
					(EnumConstant.ObjectClass.LoginModule.name() + ":" + config.getId()), params);

			pinMailer.setContentUUID(user.getUUID());
			pinMailer.setTemplateUUID(getMessageTemplate().getUUID());
			StringBuffer contentSummary = new StringBuffer("Object Class: " + EnumConstant.ObjectClass.User.name())
					.append(AuditUtil.LINE_SEPARATOR);
			contentSummary.append("Id: ").append(user.getId()).append(AuditUtil.LINE_SEPARATOR);
			contentSummary.append("User Store: ").append(user.getUserStore().getId()).append(AuditUtil.LINE_SEPARATOR);
			// The segment line is added only when the user's parent is a segment; "-" is printed
			// if that segment cannot be found.
			String segmentId = "-";
			if (user.getParentObjectClass() != null
					&& user.getParentObjectClass().equals(EnumConstant.ObjectClass.Segment)
					&& user.getParentUUID() != null) {

				ISegment segment = ctx.getSegmentService()
						.findByUUID(J2seServerContext.getInstance().getServerSession(), user.getParentUUID(), false,
								new HashMap<>());
				if (segment != null)
					segmentId = segment.getId();
				contentSummary.append("Segment Id: ").append(segmentId).append(AuditUtil.LINE_SEPARATOR);
			}

			pinMailer.setContentSummary(contentSummary.toString());
			pinMailer.setContentType(user.getObjectClass().name());

			ctx.getPinMailerService().submit(adminSession, pinMailer, params);
			pinMailerTO = pinMailer.toPinMailerTO();
			// No native call happens in the pending case, so tpv stays null and the save block
			// below is skipped.
			e2eeResult = null;
		} else {
			log.error("resetPassowrdEx:Error: Password generation option " + resetPwdGenerationOption
					+ " not implemented");
			throw new AuthenticationException.NotImplemented(
					"Password generation option " + resetPwdGenerationOption + " not implemented");
		}

		// A failure is mapped with the resetPassword operation and carries the native code and
		// message.
		if (e2eeResult != null) {
			if (!e2eeResult.isSuccess()) {
				String nativeCode = e2eeResult.getNativeResultCode();
				String nativeMsg = e2eeResult.getNativeErrorMessage();
				e2eeResult.getUserMessage();
				e2eeResult.getResultCode();

				if (s != null && s.length() > 0) {
					log.warn(s.toString());
				}
				AuthenticationException ex = mapHSMCodeToAuthExc(nativeCode, nativeMsg, opType.resetPassword);
				ex.setExtendedCode(Integer.parseInt(nativeCode));
				log.error("resetpassword:Error: " + nativeMsg + " NativeCode: " + nativeCode
						+ "; AuthenticationException:" + ex.getClass() + "; AuthenticationMessage:" + ex.getMessage());
				ex.setExtendedMessage(nativeMsg);
				throw ex;
			}

			if (log.isTraceEnabled()) {
				if (s != null && s.length() > 0) {
					log.trace(s.toString());
				}
			}
			tpv = e2eeResult.getResult(0);
		}

		// For every non-pending option this block requires a TPV; in the pending case tpv is
		// always null, so the block is skipped.
		if (!resetPwdGenerationOption.equals(EnumConstant.ResetPasswordGenerationOption.SystemAssignedPending)
				|| tpv != null) {

			// save tpv to the password history
			if (tpv != null && tpv.length() >= 1) {
				passwordResultTO.setReturnCode(SafenetPHEFTLoginModuleHandler.EFT_NO_ERROR + "");
				if (user != null) {
					PasswordRepository.getInstance().findPasswordHistoryByLoginModule(user, config.getId());

					PasswordQualityPolicy pwdQualityPolicy = (PasswordQualityPolicy) getPasswordQualityPolicy();
					Preconditions.checkNull(pwdQualityPolicy, "Password quality policy cannot be null/empty");

					// For users in this module, the new STPV uses the reversed user UUID, the
					// current KTPV index and the configured hash. It is saved to the history
					// keeping NumOfPasswordsToRemember entries, and the login account is activated
					// and saved.
					SafenetPHEFT_STPV newPwdSTPV = new SafenetPHEFT_STPV(tpv, getKTPVIndex(), true,
							SafenetPHEFT_STPV.reverseString(user.getUUID()), getHashAlgorithm());
					LoginModulePasswordHistory pwh = getPasswordHistory(user);
					pwh.setCurrentPassword(new Password(newPwdSTPV.getStoredTPV()), pwdQualityPolicy.getNumOfPasswordsToRemember());

					uasRepo.savePasswordHistory(pwh);

					user.setLoginAccountStatus(config, EnumConstant.ObjectStatus.Activated);
					((User) user).saveLoginAccounts();

					ctx.getUpdateService().save(adminSession, user, null);

				} else {
					// Without a user, nothing is saved; the new STPV is returned to the caller in
					// the result.
					SafenetPHEFT_STPV newPwdSTPV = new SafenetPHEFT_STPV(tpv, getKTPVIndex(), true,
							SafenetPHEFT_STPV.reverseString(salt), getHashAlgorithm());
					passwordResultTO.setSTPV(newPwdSTPV.getStoredTPV());
				}
			} else {
				log.error("resetPasswordEx: Error: TPV returned from HSM is null/empty");
				throw new AssertionError("TPV returned from HSM is null/empty");
			}
		}
		// A pending reset returns only the submitted mailer, with no return code or STPV.
		if (pinMailerTO != null)
			passwordResultTO.setPinMailerTO(pinMailerTO);

		return passwordResultTO;
	}

	/**
	 * Writes one JSON key for each attribute definition of the quality policy, using the
	 * attribute's value or its default.
	 */
	private JSONObject getPasswordQualityPolicyJSONObject() {
		IPasswordQualityPolicy p = this.getPasswordQualityPolicy();
		JSONObject j = new JSONObject();
		for (IAttributeDefinition attrDef : IPasswordQualityPolicy.ATTRIBUTE_DEFINITIONS) {
			JSONUtil.put(j, attrDef.getName(), p.getAttributeValueWithDefault(attrDef.getName()));
		}
		return j;
	}

	/**
	 * Reads the policy from a freshly completed copy of the login module instead of the cached
	 * config, and completes the policy object if needed. The result can be null.
	 */
	private IPasswordQualityPolicy getPasswordQualityPolicy() {
		ILoginModule completeModule = RealmRepository.getInstance().getCompleteLoginModule(config.getId());

		IPasswordQualityPolicy p = (IPasswordQualityPolicy) completeModule
				.getAttributeValue(_ATTR_PasswordQualityPolicy);
		if (p != null && !p.isComplete()) {
			p = (IPasswordQualityPolicy) J2seServerContext.getInstance().getQueryService().getCompleteObject(null, p,
					null, null);
		}
		return p;
	}

	/**
	 * Only the password-age rule is checked here; a missing policy is rejected by
	 * ensureParametersNotNull.
	 */
	private void passwordQualityChecking(IUser user) throws AuthenticationException.DeniedByPolicy {
		IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();
		Preconditions.ensureParametersNotNull(pwdQualityPolicy);

		PasswordQualityChecker checker = null;

		if (pwdQualityPolicy != null) {
			checker = new PasswordQualityChecker((PasswordQualityPolicy) pwdQualityPolicy);
		}
		if (checker != null) {
			checker.checkPasswordAgeDays(user, config.getId()); // aging
		}
	}

	/**
	 * Loads the user by UUID with the server session, then completes it so its attributes are
	 * available to templates.
	 */
	private IUser getCompleteUser(String userUUID) {
		IUser user = (IUser) ctx.getQueryService().findObjectByUUID(J2seServerContext.getInstance().getServerSession(),
				userUUID, null);
		user = ctx.getQueryService().getCompleteUser(J2seServerContext.getInstance().getServerSession(), user, null,
				null);

		return user;
	}

	/**
	 * Encrypted attributes are left out of "userAttr", so templates only ever receive attribute
	 * values that are not encrypted.
	 */
	private Map<String, Object> setUserValueIntoMap(Map<String, Object> userMap, IUser user) {
		userMap.put("user", user);

		Map<String, Object> userAttrMap = new HashMap<String, Object>();
		for (String attrName : user.getAttributeNames()) {
			if (!user.isAttributeEncrypted(attrName))
				userAttrMap.put(attrName, user.getAttributeValueWithDefault(attrName));
		}

		userMap.put("userAttr", userAttrMap);

		return userMap;
	}

	/**
	 * Selects request parameters by the "pinmailer.attr." prefix and sets each one as a mailer
	 * attribute with its key and value trimmed; names that start with "_" are skipped.
	 */
	private IPinMailer setExternalParamsIntoMap(IPinMailer pinMailer, Map<String, String> externalParams) {
		Map<String, String> attrMap = MapUtil.filterByPrefix(externalParams, "pinmailer.attr.", true, false);
		if (attrMap != null && attrMap.size() > 0) {
			for (Map.Entry<String, String> i : attrMap.entrySet()) {
				if (i.getKey().startsWith("_")) {
					// attributes prefixed with '_' are internal and are skipped
					log.info("Attribute name prefixed with '_' is not allowed for PIN Mailer, attrName=" + i.getKey());
					continue;
				}
				((IEditablePinMailer) pinMailer).setAttributeValue(i.getKey().trim(), i.getValue().trim());
			}
		}
		return pinMailer;
	}

	/**
	 * Builds a throwaway mailer only to carry the user's variables and any external attributes
	 * into the message context. It then renders the template and converts the coordinate texts to
	 * print data; without a template it throws ObjectNotFound.
	 */
	private String[] preparePrintData(IUser user, Map<String, String> params) {
		if (getMessageTemplate() != null) {
			String templateId = getMessageTemplate().getId();
			MessageContext messageContext = new MessageContext();

			IPinMailer pinMailer = new PinMailer();
			Map<String, Object> userMap = pinMailer.getTransientVars();
			if (user != null) {
				userMap = setUserValueIntoMap(userMap, user);
				messageContext.setField("user", user);
			}

			if (params != null && params.size() > 0)
				pinMailer = setExternalParamsIntoMap(pinMailer, params);

			messageContext.setField("pinmailer", pinMailer);

			if (log.isDebugEnabled())
				log.debug("Create message for delivery summary, templateId=" + templateId);

			IEventNotifier ms = ctx.getEventNotifierService();

			// The factory is found by the template id, so the template's handler (a
			// CoordinateMessageFactory per the attribute definition) decides how the message is
			// laid out.
			IMessageFactory mf = ms.getMessageFactory(templateId);

			IMessage msg = mf.createNewMessage(messageContext);

			CoordinateBasedTexts cbt = msg.getCoordinateBasedTexts();

			return cbt.toPHEFTPrintData();
		}
		log.error("preparePrintData:Error: Failed to find message template");
		throw new QueryException.ObjectNotFound("Failed to find message template");
	}

	/**
	 * Appends only the fields that are not null; when pubKey is null, the text begins with ", ".
	 */
	private StringBuilder getE2EEParamsStringsForLogging(AxMxE2EEParams params) {
		StringBuilder s = new StringBuilder();

		if (params instanceof AxMxE2EEParams) {
			AxMxE2EEParams e2eeparam = params;
			if (e2eeparam.getPubKey() != null)
				s.append("pubKey").append("= ").append(e2eeparam.getPubKey());
			if (e2eeparam.getPubKeyIndex() != null)
				s.append(", ").append("pubKeyIndex").append("= ").append(e2eeparam.getPubKeyIndex());
			if (e2eeparam.getServerRandom() != null)
				s.append(", ").append("serverRandom").append("= ").append(e2eeparam.getServerRandom());
			if (e2eeparam.getSid() != null)
				s.append(", ").append("Sid").append("= ").append(e2eeparam.getSid());
		}
		return s;
	}

	/**
	 * Returns the parsed structure, whose rpin1 becomes the PIN block to verify.
	 */
	private AxMxE2EEStruct validateVerifyPassword(String RPIN) throws AuthenticationException {
		AxMxE2EEStruct e2eeStruct = parseRPIN(RPIN);

		String e2eeSid = e2eeStruct.sid;
		String rPin = e2eeStruct.rpin1;

		// A format error applies only to PINs not flagged invalid: a missing sid or rpin, or a
		// nonzero return code, raises InvalidE2EEParams.
		if (!e2eeStruct.invalidPin1
				&& (e2eeSid == null || rPin == null || e2eeSid.length() == 0 || rPin.length() == 0
						|| e2eeStruct.retCode1 != 0)) {
			log.warn("verifyPassword:Error: Invalid E2EE Param format '" + RPIN
					+ "', expected format is E2EE_SID,RPIN");
			AuthenticationException e = new AuthenticationException.InvalidE2EEParams(
					"Invalid E2EE Param format, expected format is E2EE_SID,RPIN");
			throw e;
		}

		// An invalid PIN counts as a wrong password, so the caller sees VerificationFailed rather
		// than a format error.
		if (e2eeStruct.invalidPin1) {
			log.warn("verifyPassword:Error: Invalid Pin treated as password not matched");
			AuthenticationException e = new AuthenticationException.VerificationFailed();
			e.setExtendedMessage("Invalid Pin treated as password not matched");
			throw e;
		}
		return e2eeStruct;
	}

	/**
	 * Expects the format "E2EE_SID,RPINNEW,RPIN2"; empty input, a missing sid or rpin2, an invalid
	 * PIN, or a nonzero return code raises InvalidE2EEParams.
	 */
	private String validateChgePwdReturnRPIN(String newRPIN) throws AuthenticationException {
		if (newRPIN == null || newRPIN.length() == 0) {
			log.warn(
					"changePassword:Error: Invalid E2EE autheinfo format is empty, expected format is E2EE_SID,RPINNEW,RPIN2");
			AuthenticationException e = new AuthenticationException.InvalidE2EEParams(
					"Invalid E2EE Param format is empty, expected format is E2EE_SID,RPINNEW,RPIN2");
			throw e;
		}

		AxMxE2EEStruct e2eeStruct = parseRPIN(newRPIN);
		if ((e2eeStruct.sid.length() == 0 || e2eeStruct.rpin2.length() == 0) && !e2eeStruct.invalidPin1
				&& !e2eeStruct.invalidPin2) {
			log.warn("changePassword:Error: Invalid E2EE Param format '" + newRPIN
					+ "', expected format is E2EE_SID,RPINNEW,RPIN2");
			AuthenticationException e = new AuthenticationException.InvalidE2EEParams(
					"Invalid E2EE Param format, expected format is E2EE_SID,RPINNEW,RPIN2");
			throw e;
		}

		// For example, rpin1 "AB" and rpin2 "CD" give "AB,CD", the string later passed to the
		// native change call.
		String rPin_rPin2 = e2eeStruct.rpin1 + ',' + e2eeStruct.rpin2;

		// The second PIN's invalid flag is checked before the first, so when both are invalid the
		// combined message wins over "Invalid New Pin".
		if (e2eeStruct.invalidPin2) {
			log.error("changePassword: Invalid Pin - either old pin or new pin is not valid");
			AuthenticationException e = new AuthenticationException.InvalidE2EEParams(
					"Invalid Pin - either old pin or new pin is not valid");
			throw e;
		}

		if (e2eeStruct.invalidPin1) {
			log.error("changePassword: Invalid New Pin");
			AuthenticationException e = new AuthenticationException.InvalidE2EEParams("Invalid New Pin");
			throw e;
		}

		if (e2eeStruct.retCode1 != 0 || e2eeStruct.retCode2 != 0) {
			log.error("changePassword: E2EE Error " + rPin_rPin2);
			AuthenticationException e = new AuthenticationException.InvalidE2EEParams(
					"Invalid Pin - either old pin or new pin is not valid");
			throw e;
		}

		return rPin_rPin2;
	}

	/**
	 * At trace level the raw RPIN string is logged before it is parsed.
	 */
	private AxMxE2EEStruct parseRPIN(String RPIN) {
		if (log.isTraceEnabled())
			log.trace("parse RPIN:" + RPIN);
		return AxMxE2EEStruct.parseRPIN(RPIN);
	}

	/**
	 * Collects every configuration problem into one message and throws DataValidationException
	 * once at the end, so all blank attributes are reported together.
	 */
	private void validateBeforeInitializeJNI() {
		StringBuffer errorMessages = new StringBuffer();

		// check necessary attributes for all configuration
		List<String> args = new ArrayList<String>();
		if (getPublicKeyIndexes() == null)
			args.add("Public Key Index ");

		if (getKTPVIndex() < 1 || getKTPVIndex() > 99)
			args.add("KTPV Index ");

		// For example, a missing public key index and a KTPV index of 0 produce "Public Key Index
		// , KTPV Index of login module m1 cannot be blank".
		String message = "of login module " + config.getId() + " cannot be blank";

		StringBuffer strBf = new StringBuffer();
		if (args != null && args.size() > 0) {
			for (String arg : args) {
				if (strBf.length() > 0) {
					strBf.append(", ");
				}
				strBf.append(arg);
			}
			strBf.append(message);
			errorMessages.append(strBf.toString());
		}

		/* check attributes needed for system assigned password reset */
		if (resetBySystemAssigned() || resetBySystemAssignedPending()) {

			// args and message are reused here; a newline separates this group from any earlier
			// error.
			args.clear();
			message = "";
			if (getHSMId() == null || getHSMId().length() == 0)
				args.add("HSM Id ");

			if (getPrintingHSMId() == null || getPrintingHSMId().length() == 0)
				args.add("Printing HSM Id ");

			if (getPPKIndex() == 0)
				args.add("PPK index ");

			if (getMessageTemplate() == null)
				args.add("Message template ");

			if (getPasswordLength() == 0)
				args.add("Password length");

			if (getPasswordType() < 0)
				args.add("Password type");

			if (getPinMailerWorkFlowType() == null || getPinMailerWorkFlowType().length() == 0)
				args.add("Pin Mailer workflow type");

			message = "of login module [" + config.getId()
					+ "] cannot be blank because attribute [Reset By System Assigned (Pending)] or attribute [Reset By System Assigned] is set to 'true'";

			strBf.delete(0, strBf.length());
			if (args != null && args.size() > 0) {
				if (errorMessages.length() > 0)
					errorMessages.append(AuditUtil.LINE_SEPARATOR);
				for (String arg : args) {
					if (strBf.length() > 0) {
						strBf.append(", ");
					}
					strBf.append(arg);
				}
				strBf.append(message);
				errorMessages.append(strBf);
			}

			// When the pending reset is enabled and a workflow type is set, the module registers
			// with the PIN mailer service here; stop() undoes that registration.
			if (resetBySystemAssignedPending()) {
				if (getPinMailerWorkFlowType() != null && getPinMailerWorkFlowType().length() != 0)
					ctx.getPinMailerService().registerModule(config.getId(), this);
				else {
					if (errorMessages.length() > 0)
						errorMessages.append(AuditUtil.LINE_SEPARATOR);

					args.clear();
					message = "[Pin Mailer Work Flow Type] of login module [" + config.getId()
							+ "] cannot be blank because attribute [Reset By System Assigned (Pending)] is set to 'true'";
					errorMessages.append(message);
				}
			}

			// Set whenever either system-assigned flag is on; otherwise it stays empty.
			printDataFormat = "x1,y1,$userName,x2,y2,$address1,x3,y3,$address2,x4,y4,$city";
		}

		// The OAEP hash attribute must hold a value, even SameAsTPV; an empty value adds an error
		// line.
		String oaepHashAlgo = getOaepHashAlgorithm();
		if (oaepHashAlgo == null || oaepHashAlgo.length() == 0) {
			if (errorMessages.length() > 0) {
				errorMessages.append(AuditUtil.LINE_SEPARATOR);
			}
			errorMessages.append("OAEP Hash Algorithm must be configured for this version onwards.");
		}

		if (errorMessages.length() > 0) {
			log.error("initialize:Error: " + errorMessages.toString());
			throw new DataValidationException(errorMessages.toString());
		}

	}

	/**
	 * A salt from the caller always wins; otherwise the reversed user UUID is used, and with both
	 * null the result is null.
	 */
	private String resolveSalt(String salt, String userUUID) {
		if (salt == null && userUUID != null) // reverse user uuid is the salt
			salt = SafenetPHEFT_STPV.reverseString(userUUID);
		return salt;
	}

	/**
	 * Native result codes. EFT_NO_ERROR becomes the "0" return code, and the others are compared
	 * in mapHSMCodeToAuthExc.
	 */
	private static final int EFT_NO_ERROR = 0;
	private static final int EFT_DES_FAULT = 1;
	private static final int EFT_PM_NOT_ENABLED = 2;
	private static final int EFT_INCORRECT_MSG_LEN = 3;
	private static final int EFT_INVALID_DATA = 4;
	private static final int EFT_INVALID_KEY_INDEX = 5;
	private static final int EFT_INVALID_PIN_FMT_SPEC = 6;
	private static final int EFT_PIN_FORMAT_ERROR = 7;
	private static final int EFT_VERIFICATION_FAILED = 8;
	private static final int EFT_TAMPERED = 9;
	private static final int EFT_UNITIALISED_KEY = 10;
	private static final int EFT_PIN_CHECK_LEN_ERROR = 11;
	private static final int EFT_INCONSISTENT_REQ_FIELDS = 12;
	private static final int EFT_INVALID_VISA_PIN_VER_KEY_IND = 15;
	private static final int EFT_INVALID_KEY_SPECIFIER_LEN = 32;
	private static final int EFT_UNSUPPORTED_KEY_SPECIFIER = 33;
	private static final int EFT_INVALID_KEY_SPECIFIER_CONTENT = 34;
	private static final int EFT_INVALID_KEY_SPECIFIER_FORMAT = 35;
	private static final int EFT_INVALID_FUNCTION_MODIFIER = 36;
	private static final int EFT_OAEP_DECODE_ERROR = 128;
	private static final int EFT_OAEP_INVALID_HEADER_BYTE = 129;
	private static final int EFT_OAEP_INVALID_PIN_BLOCK = 130;
	private static final int EFT_OAEP_INVALID_RANDOM_NUMBER = 131;
	private static final int EFT_GENERAL_PRINTER_ERROR = 144;
	private static final int EFT_PARAM_ERROR = 293;
	private static final int EFT_MEMORY_ERROR = 294;
	private static final int EFT_CL_ERROR = 295;
	private static final int EFT_INTERNAL_ERROR = 296;
	private static final int EFT_INVALID_BUFFER_LENGTH = 297;
	private static final int EFT_MAX_MSG_SIZE_EXCEEDED = 298;
	private static final int EFT_NO_SCRIPT_RETURNED_DATA = 299;
	private static final int EFT_BAD_RETURNED_DATA = 300;
	private static final int EFT_CL_ERROR_OFFSET = 256;

	/**
	 * Selects the exception subtype for codes whose meaning depends on the operation.
	 */
	private enum opType {
		changePassword, resetPassword, verifyPassword, preAuthenticate,
	}

	/**
	 * A code that cannot be parsed becomes -1 and, unless -1 is in the extra set, falls through to
	 * OtherReasons carrying the native message.
	 */
	private AuthenticationException mapHSMCodeToAuthExc(String nativeCode, String hsmMsg, opType operationType) {
		int hsmCode = -1;
		try {
			hsmCode = Integer.parseInt(nativeCode);
		} catch (NumberFormatException e) {
			log.error("failed to pass native code to int: " + nativeCode);
		}

		AuthenticationException authExc = null;

		// Code 8, or any configured extra code, gives OldPasswordNotMatched for a change and
		// VerificationFailed for every other operation. This check runs first, so an extra code
		// overrides the mappings below.
		if (hsmCode == EFT_VERIFICATION_FAILED || wrongPwdExtraHsmRetCodes.contains(hsmCode)) {
			if (operationType.equals(opType.changePassword))
				authExc = new AuthenticationException.OldPasswordNotMatched();
			else { // verify
				authExc = new AuthenticationException.VerificationFailed();
			}

		} else if (hsmCode == EFT_PIN_FORMAT_ERROR) {

			// A PIN format error counts as OtherReasons during verification but as DeniedByPolicy
			// during change or reset.
			if (operationType.equals(opType.verifyPassword)) {
				authExc = new AuthenticationException.OtherReasons(hsmMsg);
			} else {
				authExc = new AuthenticationException.DeniedByPolicy(hsmMsg);
			}
		} else if (hsmCode == EFT_PIN_CHECK_LEN_ERROR) {

			// Codes 11 and 144 both report PrinterNotReady.
			authExc = new AuthenticationException.PrinterNotReady("Printer is not ready");

		} else if (hsmCode == EFT_GENERAL_PRINTER_ERROR) {

			authExc = new AuthenticationException.PrinterNotReady("Printer is not ready");

		} else if (hsmCode == 257) {
			// Code 257 yields SystemFailure with the message "HSM not found".
			authExc = new AuthenticationException.SystemFailure("HSM not found");
		} else if (hsmCode == EFT_OAEP_DECODE_ERROR || hsmCode == EFT_OAEP_INVALID_HEADER_BYTE
				|| hsmCode == EFT_OAEP_INVALID_PIN_BLOCK) {

			// Codes 128 through 131 all report InvalidE2EEParams with the native message.
			authExc = new AuthenticationException.InvalidE2EEParams(hsmMsg);
		} else if (hsmCode == EFT_OAEP_INVALID_RANDOM_NUMBER) {

			authExc = new AuthenticationException.InvalidE2EEParams(hsmMsg);
		} else if (hsmCode == EFT_PM_NOT_ENABLED) {

			authExc = new AuthenticationException.SystemFailure(hsmMsg);
		} else {
			authExc = new AuthenticationException.OtherReasons(hsmMsg);
		}

		return authExc;
	}

	/**
	 * The name must be a key of the map; an unknown name returns null, and unboxing it into byte
	 * throws NullPointerException.
	 */
	private byte getHashAlgorithmIdentifier(String hashAlgorithm) {
		Byte hashAlgo = ISafenetMkII.HashAlgorithm.maps.get(hashAlgorithm);

		return hashAlgo;
	}

	/**
	 * Returns 0 when the module has no quality policy.
	 */
	@Override
	public int getNumOfPasswordsToRemember(ISession session, IUser user, Map<String, String> params) {
		IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();
		return pwdQualityPolicy != null ? pwdQualityPolicy.getNumOfPasswordsToRemember() : 0;
	}

	/**
	 * Checks one client PIN against each supplied historical TPV and returns one flag per entry.
	 * For example, a history of three with a match at index 1 gives {false, true, false}.
	 */
	@Override
	public boolean[] matchPasswordHistory(ISession session, IUser user, ICredential credential, Password[] history,
			Map<String, String> params) {
		boolean[] bb = new boolean[history.length];
		try {
			// The challenge entry is not removed here, so a later verify or change call can still
			// use it.
			ChallengeTO previousChallenge = E2EESessionRepository.getChallengeWithValidation(credential.getPassword(),
					"verifyPassword", user != null ? user.getId() : null, log, config, true);

			String rPin = null;
			AxMxE2EEStruct e2eeStruct = validateVerifyPassword(credential.getPassword().getClearValue());
			rPin = e2eeStruct.rpin1;

			AxMxE2EEParams challenge = toAxMxE2EEParams(previousChallenge);
			String salt = null;

			if (params != null) {
				salt = params.get("salt");
			}

			// The salt comes from the "salt" request parameter, or else from the reversed user
			// UUID.
			salt = resolveSalt(salt, (user != null) ? user.getUUID() : null);
			// Every historical entry is verified with the current KTPV index; the legacy index is
			// not used here.
			String KTPVIndexToBeUsed = (new Integer(getKTPVIndex())).toString();

			// verify the pin against each historical TPV
			for (int i = 0; i < bb.length; i++) {
				SafenetPHEFT_STPV currentPwdSTPV = new SafenetPHEFT_STPV(history[i].getClearValue(), salt,
						KTPVIndexToBeUsed);
				// Each entry uses its own stored hash algorithm, and request parameters can
				// override the OAEP hash.
				ISafenetNative.Context c = getContext(currentPwdSTPV.getHashAlgorithm(), params);
				AxMxE2EEResult rs = iNative.verifyPassword(c, challenge, rPin, currentPwdSTPV);

				// A failed native verification only sets false for that entry; it never throws.
				bb[i] = rs.isSuccess();
			}
			return bb;
		} catch (AuthenticationException e) {
			// Challenge lookup or PIN validation errors are rewrapped as SecurityException, so
			// callers see a system error instead of an authentication failure.
			throw new SystemException.SecurityException(
					"Error resolving challenge and current password STPV: " + e.getMessage(), e);
		}
	}

}

package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IHasHandlerClass;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicy;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.LoginModuleTO;

import java.util.Map;

/**
 * A login module: the user store a user is authenticated against, through the module's handler
 * class, with its policies and authentication level.
 */
public interface ILoginModule extends IBaseObject {

	/**
	 * A leading '_' marks an internal attribute, as IAttribute.isInternalAttribute reads names;
	 * ATTR_SAMLAuthnContext has none.
	 */
	public static final String _ATTR_UserStoreUUID = "_UserStoreUUID";
	public static final String _ATTR_LoginMethod = "_LoginMethod";
	public static final String _ATTR_AutheLevel = "_AutheLevel";
	public static final String _ATTR_LoginPolicy = "_LoginPolicy";
	public static final String _ATTR_PasswordQualityPolicy = "_PasswordQualityPolicy";
	public static final String _ATTR_PasswordExpiryPolicy = "_PasswordExpiryPolicy";
	public static final String ATTR_SAMLAuthnContext = "SAMLAuthnContext";

	public static final AttributeDefinition _DEF_UserStoreUUID = new AttributeDefinition(
			_ATTR_UserStoreUUID, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false, "Lbl_UserStoreUUID");
	/**
	 * @see LoginMethod
	 */
	public static final AttributeDefinition _DEF_LoginMethod = new AttributeDefinition(
			_ATTR_LoginMethod, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false, "Lbl_LoginMethod")
			.setChoiceList(LoginMethod.getAllValues());
	/**
	 * Default 1, limited to 1 through 10; kept as INTEGER though getAuthenticationLevel returns a
	 * short.
	 */
	public static final AttributeDefinition _DEF_AutheLevel = new AttributeDefinition(
			_ATTR_AutheLevel, AttributeTO.DataType.INTEGER,
			AttributeTO.EncryptionFlag.NO, false)
			.setDefaultValue(1)
			.setFloor(1)
			.setCeiling(10);
	/**
	 * The three policy attributes each refer to one object, limited to that policy's object class.
	 */
	public static final AttributeDefinition _DEF_LoginPolicy = new AttributeDefinition(
			_ATTR_LoginPolicy, AttributeTO.DataType.BASEOBJECT,
			AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.LoginPolicy);
	public static final AttributeDefinition _DEF_PasswordQualityPolicy = new AttributeDefinition(
			_ATTR_PasswordQualityPolicy, AttributeTO.DataType.BASEOBJECT,
			AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordQualityPolicy);
	public static final AttributeDefinition _DEF_PasswordExpiryPolicy = new AttributeDefinition(
			_ATTR_PasswordExpiryPolicy, AttributeTO.DataType.BASEOBJECT,
			AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordExpiryPolicy);
	/**
	 * The SAML authentication context class reference this module stands for in assertions.
	 */
	public static final AttributeDefinition DEF_SAMLAuthnContext = new AttributeDefinition(
			ATTR_SAMLAuthnContext, AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO, false);

	/**
	 * The handler class definition comes first, followed by this interface's own definitions.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
			IHasHandlerClass._DEF_HandlerClass, _DEF_UserStoreUUID, _DEF_LoginMethod, _DEF_AutheLevel,
			_DEF_LoginPolicy, _DEF_PasswordQualityPolicy, _DEF_PasswordExpiryPolicy, DEF_SAMLAuthnContext };

	/**
	 * Must stay below ATTRIBUTE_DEFINITIONS: interface fields are initialized in textual order, so
	 * placed above it the array would still be null here.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition
			.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * From 1 to 10.
	 */
	public short getAuthenticationLevel();

	/**
	 * The login policy, completed when it is not.
	 */
	public ILoginPolicy getLoginPolicy();

	/**
	 * The policy from the policy cache, which may not be complete; null when none is set. The
	 * same holds for the two methods that follow.
	 */
	public ILoginPolicy getCachedLoginPolicy();

	public IPasswordQualityPolicy getCachedPasswordQualityPolicy();

	public IPasswordExpiryPolicy getCachedPasswordExpriyPolicy();

	/**
	 * Whether the module's handler can change passwords; canResetPassword and
	 * canGenerateChallenge likewise.
	 */
	public boolean canChangePassword();

	public boolean canResetPassword();

	public boolean canGenerateChallenge();

	public LoginModuleTO toLoginModuleTO();
}

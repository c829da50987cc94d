/*
 * Defines the attribute keys and definitions shared by password target resource handlers, two
 * callback interfaces that build principal application attributes for a checkout, and the
 * update-password-mode accessor. Sub-interfaces such as INetworkDeviceTargetResource reuse
 * DEF_UPDATE_PASSWORD_MODE and DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL in their own definition
 * arrays.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.esso.IPrincipalApplicationAttribute;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;

public interface IPasswordTargetResourceHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions {
	public static final String ATTR_UPDATE_PASSWORD_MODE = "UpdatePasswordMode";
	public static final String ATTR_PRIVILEGED_RESET_PASSWORD_CREDENTIAL = "PrivilegedResetPasswordCredential";
	public static final String ATTR_TEST_CONNECTION_USER = "testConnectionUser";
	public static final String ATTR_TEST_CONNECTION_PASSWORD = "testConnectionPassword";
	
	public static interface IDynamicPrincipalApplicationAttributes {
		public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(
				IPrincipal key, UCMCredentialTO credential, UCMCheckoutEntry checkoutEntry);
	}
	
	/**
	 * Same callback as IDynamicPrincipalApplicationAttributes, with an extra gateway credential
	 * passed between the credential and the checkout entry.
	 */
	public static interface IDynamicPrincipalApplicationAttributesWithGateway {
		public IPrincipalApplicationAttribute[] getPrincipalApplicationAttributes(
				IPrincipal key, UCMCredentialTO credential, UCMCredentialTO gatewayCredential, UCMCheckoutEntry checkoutEntry);
	}
	
	/**
	 * Integer attribute whose only choices are "0" and "1", with default "0".
	 */
	public static final AttributeDefinition DEF_UPDATE_PASSWORD_MODE =
			new AttributeDefinition(ATTR_UPDATE_PASSWORD_MODE, DataType.INTEGER, EncryptionFlag.NO, true)
			.setDefaultValue("0").setChoiceList(new String[]{"0", "1"});
	
	/**
	 * Typed STRING, but its picker is restricted to the UCMCredentialPrivileged object class.
	 */
	public static final AttributeDefinition DEF_PRIVILEGED_RESET_PASSWORD_CREDENTIAL =
			new AttributeDefinition(ATTR_PRIVILEGED_RESET_PASSWORD_CREDENTIAL, DataType.STRING, EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.UCMCredentialPrivileged);
	
	public static final AttributeDefinition DEF_TEST_CONNECTION_USER = 
			new AttributeDefinition(ATTR_TEST_CONNECTION_USER, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * The password is flagged for encryption while the matching user definition above is not.
	 */
	public static final AttributeDefinition DEF_TEST_CONNECTION_PASSWORD = 
			new AttributeDefinition(ATTR_TEST_CONNECTION_PASSWORD, DataType.STRING, EncryptionFlag.YES, false);
	
	public int getUpdatePasswordMode();

}

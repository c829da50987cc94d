/*
 * Declares the handler side of a launcher: genLoginInfo builds login info keyed by string, of the
 * same map shape IUCMLauncher.getLoginInfo returns. The constants name the launcher's attributes,
 * and the AttributeDefinition fields bind some of those names to a data type, encryption flag and
 * default value.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.UCMLauncherLoginInfoTO;

import java.util.Map;

/**
 *  The logic interface to handle the behavior of a specific UCM Launcher offer GUI <br>
 *  The implementation class will contain most of the logic of how launching app should be started
 */
public interface IUCMLauncherHandler extends IModuleHandler, IModuleFeature.IHasAttributeDefinitions
{
    /**
     * Returns a map from a String key to UCMLauncherLoginInfoTO; implementations build it fresh,
     * unlike the stored map of IUCMLauncher.
     */
    public Map<String, UCMLauncherLoginInfoTO> genLoginInfo();




    /**
     * Attribute key strings; renaming one that a definition below uses also renames that
     * definition's attribute.
     */
    public static final String ATTR_TR_TYPE               = "JSON_TRType";

    public static final String ATTR_TR_ID                 = "JSON_TRID";

    public static final String ATTR_TR_ADDRESS            = "JSON_TRAddress";

	public static final String ATTR_TR_PORT               = "JSON_TRPort";

	public static final String ATTR_CRED_ID               = "JSON_CredID";

	public static final String ATTR_USERNAME              = "JSON_UserName";

	public static final String ATTR_PASSWORD              = "JSON_Password";

	public static final String ATTR_CHECKOUT_DURATION     = "JSON_CheckOutDuration";

    public static final String ATTR_PROTOCOL              = "JSON_Protocol";

    public static final String ATTR_LAUNCHING_TIMEOUT     = "JSON_LaunchingTimeout";

    /**
     * Unlike every other key here, this one has no "JSON_" prefix.
     */
    public static final String ATTR_SHOW_IN_WORKSTATION   = "ShowInWorkStation";

    public static final String ATTR_CUSTOM_PLUGIN         = "JSON_IsCustomPlugin";



	/**
	 * Only this definition and DEF_CRED_ID pass true as the fourth constructor argument; the
	 * username, password and checkout-duration definitions pass false.
	 */
	public static final AttributeDefinition DEF_TR_ID = new AttributeDefinition(
			ATTR_TR_ID,
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO,
			true)
			.setDefaultValue("$connectorID");

    /**
     * Like the other string defaults here, the default is a literal "$"-prefixed string.
     */
    public static final AttributeDefinition DEF_CRED_ID = new AttributeDefinition(
			ATTR_CRED_ID,
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO,
			true)
			.setDefaultValue("$credID");

	public static final AttributeDefinition DEF_USERNAME = new AttributeDefinition(
			ATTR_USERNAME,
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO,
			false)
			.setDefaultValue("$username");

	public static final AttributeDefinition DEF_PASSWORD = new AttributeDefinition(
			ATTR_PASSWORD,
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO,
			false)
			.setDefaultValue("$password");

	/**
	 * Declared as STRING with a string default, whereas the launching timeout below is INTEGER
	 * with the number 30.
	 */
	public static final AttributeDefinition DEF_CHECKOUT_DURATION = new AttributeDefinition(
			ATTR_CHECKOUT_DURATION,
			AttributeTO.DataType.STRING,
			AttributeTO.EncryptionFlag.NO,
			false)
            .setDefaultValue("$checkoutDuration");


    // default launching timeout: 30
    public static final AttributeDefinition DEF_LAUNCHING_TIMEOUT = new AttributeDefinition(
            ATTR_LAUNCHING_TIMEOUT,
            AttributeTO.DataType.INTEGER,
            AttributeTO.EncryptionFlag.NO,
            false)
            .setDefaultValue(30);
}

/*
 * Declares the attribute schema and the operations of an application object. Each ATTR_ constant
 * is a stored attribute key. Most keys have a DEF_ constant that sets the data type and encryption
 * flag, and, where chained setters are used, a default, a choice list or bounds.
 * ATTRIBUTE_DEFINITIONS gathers all but the two deprecated definitions, and
 * ATTRIBUTE_DEFINITIONS_MAP is built from it while the interface initializes, so both must come
 * after every definition they reference. ATTRS_NOT_IN_ADF is a separate list of names. The
 * abstract methods give access to linked objects, transfer objects and the session and
 * authentication-level checks.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Map;

public interface IESSOApplication extends IBaseObject
{
	/**
	 * These three unprefixed keys are all listed in ATTRS_NOT_IN_ADF. Their definitions use
	 * BOOLEAN and INTEGER types with non-string defaults, where the % keys below mostly use
	 * strings.
	 */
	public static final String ATTR_AllowUserViewPassword = "AllowUserViewPassword";
	public static final String ATTR_AllowUserEnrollApplication = "AllowUserEnrollApplication";
	public static final String ATTR_RequiredPrimaryAuthnLevel = "RequiredPrimaryAuthnLevel";

	/**
	 * Keys beginning with % form most of the schema. Each is paired with the DEF_ constant that
	 * has the same suffix, and that pairing is the only link between a key and its type and
	 * default.
	 */
	public static final String ATTR_info = "%info";
	public static final String ATTR_apppath = "%apppath";
	public static final String ATTR_workDir = "%workDir";
	public static final String ATTR_argument = "%argument";
	public static final String ATTR_apppath_citrix = "%apppath.citrix";
	public static final String ATTR_launchOption = "%launchOption";
	public static final String ATTR_processexternlaunch = "%processexternlaunch";
	public static final String ATTR_offline = "%offline";
	public static final String ATTR_allow_launchapp = "%allow.launchapp";
	public static final String ATTR_allow_draganddrop = "%allow.draganddrop";
	public static final String ATTR_pwd_reset = "%pwd.reset";
	public static final String ATTR_pwd_isSID = "%pwd.isSID";
	public static final String ATTR_setenv = "%setenv";
	public static final String ATTR_pwd_chg_mode = "%pwd.chg.mode";
	public static final String ATTR_pwd_min_length = "%pwd.min.length";
	public static final String ATTR_pwd_max_length = "%pwd.max.length";
	public static final String ATTR_pwd_gen_minuc = "%pwd.gen.minuc";
	public static final String ATTR_pwd_gen_minlc = "%pwd.gen.minlc";
	public static final String ATTR_pwd_gen_minn = "%pwd.gen.minn";
	public static final String ATTR_pwd_min_special = "%pwd.min.special";
	public static final String ATTR_pwd_maxrepc = "%pwd.maxrepc";
	public static final String ATTR_pwd_min_age = "%pwd.min.age";
	public static final String ATTR_pwd_max_expiry = "%pwd.max.expiry";
	public static final String ATTR_pwd_gen_mask = "%pwd.gen.mask";
	public static final String ATTR_pwd_randomizedBySystem = "%pwd.randomizedBySystem";
	public static final String ATTR_pwd_includeSpecChars = "%pwd.includeSpecChars";
	public static final String ATTR_verifyReplay = "%verifyReplay";
	public static final String ATTR_verifyReplayMethod = "%verifyReplayMethod";
	public static final String ATTR_verifyReplayBeforeLaunch = "%verifyReplayBeforeLaunch";
	public static final String ATTR_rememberprofile = "%rememberprofile";
	public static final String ATTR_multiple_profile = "%multiple.profile";
	public static final String ATTR_multiple_pwd_prn = "%multiple.pwd.prn";
	public static final String ATTR_multiple_pwd_concat_uid = "%multiple.pwd.concat.uid";
	public static final String ATTR_multiple_pwd_concat_pwd = "%multiple.pwd.concat.pwd";
	public static final String ATTR_emu_name = "%emu.name";
	public static final String ATTR_emu_version = "%emu.version";
	public static final String ATTR_emu_host = "%emu.host";
	public static final String ATTR_signoff = "%signoff";
	public static final String ATTR_signofftimeout = "%signofftimeout";
	public static final String ATTR_integritycheckingchecksum = "%integritycheckingchecksum";
	public static final String ATTR_enableintegritychecking = "%enableintegritychecking";

	/**
	 * These keys are declared apart from the earlier % keys but are registered in
	 * ATTRIBUTE_DEFINITIONS in the same way.
	 */
	public static final String ATTR_dataVersion = "%data.version";
	public static final String ATTR_recordLastLoginTime = "%recordLastLoginTime";
	public static final String ATTR_debugModeForMobile = "%debugModeForMobile";
	
	/**
	 * All six underscore keys declared from here through the ADFInfo role name appear in
	 * ATTRS_NOT_IN_ADF. Of the six, only PrincipalApplicationAttribute and DefaultLinkTo get a
	 * definition in this interface.
	 */
	public static final String _ATTR_PrincipalApplicationAttribute = "_PrincipalApplicationAttribute";
	public static final String _ATTR_DefaultLinkTo = "_DefaultLinkTo";
	public static final String _ATTR_ADFInfo = "_ADFInfo";
	public static final String _ATTR_ADFInfo_version = "_ADFInfo_version";
	public static final String _ATTR_ADFInfo_id = "_ADFInfo_id";
	public static final String _ATTR_ADFInfo_RoleName = "_ADFInfo_RoleName";
	/**
	 * The constant name uses the _ATTR_ prefix, yet the stored key begins with %. It is also not
	 * listed in ATTRS_NOT_IN_ADF.
	 */
	public static final String _ATTR_SimpleScreenInfo = "%simpleScreenInfo";

	/**
	 * Holds ten names: a literal that has no constant here, the three unprefixed keys and the six
	 * underscore keys. Adding a name here does not change ATTRIBUTE_DEFINITIONS, which is a
	 * separate list.
	 */
	public static final String[] ATTRS_NOT_IN_ADF = {
		"_AttrTemplateId",
		ATTR_AllowUserViewPassword,
		ATTR_AllowUserEnrollApplication,
		ATTR_RequiredPrimaryAuthnLevel,
		_ATTR_PrincipalApplicationAttribute,
		_ATTR_DefaultLinkTo,
		_ATTR_ADFInfo,
		_ATTR_ADFInfo_version,
		_ATTR_ADFInfo_id,
		_ATTR_ADFInfo_RoleName
	};

	/**
	 * Each chained setter's result is what the field holds, so the stored definition carries the
	 * default. This flag and the next one default to true.
	 */
	public static final AttributeDefinition DEF_AllowUserViewPassword = new AttributeDefinition(ATTR_AllowUserViewPassword,
		AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(true);
	public static final AttributeDefinition DEF_AllowUserEnrollApplication = new AttributeDefinition(ATTR_AllowUserEnrollApplication,
		AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue(true);
	/**
	 * The allowed values are the strings 1 through 10, but the default is an Integer object. The
	 * INTEGER definitions further down pass their defaults as strings.
	 */
	public static final AttributeDefinition DEF_RequiredPrimaryAuthnLevel = new AttributeDefinition(ATTR_RequiredPrimaryAuthnLevel,
		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setChoiceList(new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"})
		.setDefaultValue(new Integer(1));
    /**
     * CLOB type, unlike the STRING keys that follow. This definition and the next few have no
     * chained setter, so no default or choice list is set for them here.
     */
    public static final AttributeDefinition DEF_info =
    	new AttributeDefinition(ATTR_info,
    		AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_apppath =
    	new AttributeDefinition(ATTR_apppath,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_workDir =
    	new AttributeDefinition(ATTR_workDir,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_argument =
    	new AttributeDefinition(ATTR_argument,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_apppath_citrix =
    	new AttributeDefinition(ATTR_apppath_citrix,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Has a choice list of five values but no default value set here.
     */
    public static final AttributeDefinition DEF_launchOption =
    	new AttributeDefinition(ATTR_launchOption,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setChoiceList(new String[] {"SwitchTo", "Terminate", "Prompt", "Warning", "Ignore"});
    public static final AttributeDefinition DEF_processexternlaunch =
    	new AttributeDefinition(ATTR_processexternlaunch,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Yes")
		.setChoiceList(new String[] {"Yes", "No"});
    public static final AttributeDefinition DEF_offline =
    	new AttributeDefinition(ATTR_offline,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Yes")
		.setChoiceList(new String[] {"Yes", "No"});
    public static final AttributeDefinition DEF_allow_launchapp =
    	new AttributeDefinition(ATTR_allow_launchapp,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Yes")
		.setChoiceList(new String[] {"Yes", "No"});
    /**
     * Unlike the Yes/No flags around it, this one offers No, Auto and Manual, and defaults to No.
     */
    public static final AttributeDefinition DEF_allow_draganddrop =
    	new AttributeDefinition(ATTR_allow_draganddrop,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"No", "Auto", "Manual"});
    public static final AttributeDefinition DEF_pwd_reset =
    	new AttributeDefinition(ATTR_pwd_reset,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Yes")
		.setChoiceList(new String[] {"Yes", "No"});
    public static final AttributeDefinition DEF_pwd_isSID =
    	new AttributeDefinition(ATTR_pwd_isSID,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    public static final AttributeDefinition DEF_setenv =
    	new AttributeDefinition(ATTR_setenv,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    /**
     * Mode switch with Manual as its default and Auto as the only other choice.
     */
    public static final AttributeDefinition DEF_pwd_chg_mode =
    	new AttributeDefinition(ATTR_pwd_chg_mode,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Manual")
		.setChoiceList(new String[] {"Manual", "Auto"});
    /**
     * Numeric password limits are INTEGER but get their defaults as strings, for example 6 here
     * and 50 for the maximum length. No floor or ceiling is set, so these definitions do not keep
     * the minimum below the maximum.
     */
    public static final AttributeDefinition DEF_pwd_min_length =
    	new AttributeDefinition(ATTR_pwd_min_length,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("6");
    public static final AttributeDefinition DEF_pwd_max_length =
    	new AttributeDefinition(ATTR_pwd_max_length,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("50");
    /**
     * This default of 0 is shared by the next five numeric limits. Password expiry is the one
     * exception, with a default of 30.
     */
    public static final AttributeDefinition DEF_pwd_gen_minuc =
    	new AttributeDefinition(ATTR_pwd_gen_minuc,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_pwd_gen_minlc =
    	new AttributeDefinition(ATTR_pwd_gen_minlc,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_pwd_gen_minn =
    	new AttributeDefinition(ATTR_pwd_gen_minn,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_pwd_min_special =
    	new AttributeDefinition(ATTR_pwd_min_special,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_pwd_maxrepc =
    	new AttributeDefinition(ATTR_pwd_maxrepc,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_pwd_min_age =
    	new AttributeDefinition(ATTR_pwd_min_age,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_pwd_max_expiry =
    	new AttributeDefinition(ATTR_pwd_max_expiry,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("30");
    /**
     * Free-form STRING with no default or choices.
     */
    public static final AttributeDefinition DEF_pwd_gen_mask =
    	new AttributeDefinition(ATTR_pwd_gen_mask,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_pwd_randomizedBySystem =
    	new AttributeDefinition(ATTR_pwd_randomizedBySystem,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    public static final AttributeDefinition DEF_pwd_includeSpecChars =
    	new AttributeDefinition(ATTR_pwd_includeSpecChars,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    /**
     * Uses Enable and Disable instead of Yes and No, and has no default set here.
     */
    public static final AttributeDefinition DEF_verifyReplay =
    	new AttributeDefinition(ATTR_verifyReplay,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setChoiceList(new String[] {"Enable", "Disable"});
    /**
     * No choice list is given, so the allowed values are not limited by this definition.
     */
    public static final AttributeDefinition DEF_verifyReplayMethod =
    	new AttributeDefinition(ATTR_verifyReplayMethod,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_verifyReplayBeforeLaunch =
    	new AttributeDefinition(ATTR_verifyReplayBeforeLaunch,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    /**
     * Deprecated and left out of ATTRIBUTE_DEFINITIONS, so it is also missing from
     * ATTRIBUTE_DEFINITIONS_MAP even though the field itself can still be reached.
     */
    @Deprecated public static final AttributeDefinition DEF_rememberprofile =
    	new AttributeDefinition(ATTR_rememberprofile,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Yes")
		.setChoiceList(new String[] {"Yes", "No"});
    /**
     * Also deprecated and not registered. Its choice list 1 to 18 matches the floor of 1 and the
     * ceiling of 18, so the list and both bounds need to change together.
     */
    @Deprecated public static final AttributeDefinition DEF_multiple_profile =
    	new AttributeDefinition(ATTR_multiple_profile,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("1")
		.setChoiceList(new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
		"11", "12", "13", "14", "15", "16", "17", "18"})
		.setFloor(1)
		.setCeiling(18);
    /**
     * This key and the two concat keys after it are INTEGER and each defaults to the string 0.
     */
    public static final AttributeDefinition DEF_multiple_pwd_prn =
    	new AttributeDefinition(ATTR_multiple_pwd_prn,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_multiple_pwd_concat_uid =
    	new AttributeDefinition(ATTR_multiple_pwd_concat_uid,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_multiple_pwd_concat_pwd =
    	new AttributeDefinition(ATTR_multiple_pwd_concat_pwd,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("0");
    public static final AttributeDefinition DEF_emu_name =
    	new AttributeDefinition(ATTR_emu_name,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_emu_version =
    	new AttributeDefinition(ATTR_emu_version,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_emu_host =
    	new AttributeDefinition(ATTR_emu_host,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    /**
     * Four choices ordered from No to Force, with Graceful as the default. The timeout defined
     * next is an INTEGER that defaults to 5.
     */
    public static final AttributeDefinition DEF_signoff =
    	new AttributeDefinition(ATTR_signoff,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("Graceful")
		.setChoiceList(new String[] {"No", "Graceful", "GracefulThenForce", "Force"});
    public static final AttributeDefinition DEF_signofftimeout =
    	new AttributeDefinition(ATTR_signofftimeout,
    		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("5");
    public static final AttributeDefinition DEF_integritycheckingchecksum =
    	new AttributeDefinition(ATTR_integritycheckingchecksum,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final AttributeDefinition DEF_enableintegritychecking =
    	new AttributeDefinition(ATTR_enableintegritychecking,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    
    /**
     * BASEOBJECT type, so the value refers to another base object. This constructor form takes a
     * fifth string argument, here Lbl_DefaultLinkTo.
     */
    public static final AttributeDefinition DEF_DefaulLinkTo =
    	new AttributeDefinition(_ATTR_DefaultLinkTo, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false,
    		"Lbl_DefaultLinkTo");
   	/**
   	 * Stored as JSON. It has the same five-argument constructor form as the link definition above,
   	 * with its own Lbl_ string.
   	 */
   	public static final AttributeDefinition _DEF_PrincipalApplicationAttribute =
		new AttributeDefinition(_ATTR_PrincipalApplicationAttribute,
			AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false,
			"Lbl_PrincipalApplicationAttribute");

    /**
     * Declared as IAttributeDefinition rather than AttributeDefinition. It is a CLOB with no
     * chained setters.
     */
    public static final IAttributeDefinition _DEF_SIMPLE_SCREEN_INFO =
		new AttributeDefinition(_ATTR_SimpleScreenInfo, AttributeTO.DataType.CLOB, AttributeTO.EncryptionFlag.NO, false);
	/**
	 * Has no ATTR_ constant, so its name exists only as this literal. The object class choice list
	 * is limited to ESSOScreenInfo.
	 */
	public static final IAttributeDefinition _DEF_SCREEN_INFO =
		new AttributeDefinition("_ScreenInfo", AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.ESSOScreenInfo);

    /**
     * Defaults to the string 2.
     */
    public static final AttributeDefinition DEF_dataVersion =
    	new AttributeDefinition(ATTR_dataVersion, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("2");
    public static final AttributeDefinition DEF_recordLastLoginTime =
    	new AttributeDefinition(ATTR_recordLastLoginTime,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});
    public static final AttributeDefinition DEF_debugModeForMobile =
    	new AttributeDefinition(ATTR_debugModeForMobile,
    		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setDefaultValue("No")
		.setChoiceList(new String[] {"Yes", "No"});

	/**
	 * Holds 49 definitions: every DEF_ field above except the two deprecated ones. The order
	 * differs from the declaration order, with the two screen-info definitions first. A new key
	 * needs an entry here to reach the map.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		_DEF_SIMPLE_SCREEN_INFO,
		_DEF_SCREEN_INFO,
		DEF_RequiredPrimaryAuthnLevel,
		DEF_AllowUserViewPassword,
		DEF_AllowUserEnrollApplication,
		DEF_info,
		DEF_apppath,
		DEF_workDir,
		DEF_argument,
		DEF_apppath_citrix,
		DEF_launchOption,
		DEF_processexternlaunch,
		DEF_offline,
		DEF_allow_launchapp,
		DEF_allow_draganddrop,
		DEF_pwd_reset,
		DEF_pwd_isSID,
		DEF_setenv,
		DEF_pwd_chg_mode,
		DEF_pwd_min_length,
		DEF_pwd_max_length,
		DEF_pwd_gen_minuc,
		DEF_pwd_gen_minlc,
		DEF_pwd_gen_minn,
		DEF_pwd_min_special,
		DEF_pwd_maxrepc,
		DEF_pwd_min_age,
		DEF_pwd_max_expiry,
		DEF_pwd_gen_mask,
		DEF_pwd_randomizedBySystem,
		DEF_pwd_includeSpecChars,
		DEF_verifyReplay,
		DEF_verifyReplayMethod,
		DEF_verifyReplayBeforeLaunch,
		DEF_multiple_pwd_prn,
		DEF_multiple_pwd_concat_uid,
		DEF_multiple_pwd_concat_pwd,
		DEF_emu_name,
		DEF_emu_version,
		DEF_emu_host,
		DEF_signoff,
		DEF_signofftimeout,
		DEF_integritycheckingchecksum,
		DEF_enableintegritychecking,
		DEF_DefaulLinkTo,
		_DEF_PrincipalApplicationAttribute,
		DEF_dataVersion,
		DEF_recordLastLoginTime,
		DEF_debugModeForMobile
	};
    
    /**
     * Interface fields initialize in textual order, so this line must stay after
     * ATTRIBUTE_DEFINITIONS; placed above it, the array would still be null when read. The map
     * reflects the array's contents at that moment.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Returns an IEditableESSOApplication. Apart from setDefaultLinkTo, this interface declares no
     * setters.
     */
    IEditableESSOApplication edit();

    public IESSOScreenInfo getScreenInfo();
    /**
     * Produces the ESSOApplicationTO form of this application.
     */
    public ESSOApplicationTO toESSOApplicationTO();

    public IBaseObject getDefaultLinkTo();
    public void setDefaultLinkTo(IBaseObject defaultDomain);
    /**
     * Returns the principal-specific attributes as a map with String keys.
     */
    public Map<String, IPrincipalApplicationAttribute> getPrincipalApplicationAttributes();
    public boolean isAccessibleBySession(ISession session);
    public int getAuthenticationLevel();
    
    /**
     * Points to an IESSOApplicationGroup, whose getPasswordSharingApplications in turn returns
     * IESSOApplication instances.
     */
    IESSOApplicationGroup getPasswordSharingGroup();
}

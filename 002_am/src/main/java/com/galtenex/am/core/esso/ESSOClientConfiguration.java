package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * This module defines the settings for the ESSO client. This is a core
 * object bound to a Configuration instance.
 */
public class ESSOClientConfiguration implements IModuleHandler, IModuleFeature.IUniqueInstance,
		IModuleFeature.IHasAttributeDefinitions {

	/**
	 * Object identifier definition, fixed value.
	 */
	public static final String OBJECT_ID = "ESSOClientConfiguration";

	/**
	 * Server context instance.
	 */
	private IServerContext serverContext;

	/**
	 * Configuration owning this object.
	 */
	private IConfiguration configuration;

	/**
	 * AutoLaunchApp, space-separated list of ApplicationIDs for automatically
	 * launching applications.
	 */
	public static final String ATTR_AutoLaunchApp = "AutoLaunchApp";

	/**
	 * Minimized, indicates whether the password change dialog should be
	 * displayed in minimized mode.
	 */
	public static final String ATTR_Minimized = "Minimized";
	
	/**
	 * Indicate whether Client enable auto login after the Client initialize 
	 */
	public static final String ATTR_AutoLogin = "AutoLogin";
	
	/**
	 * Indicate whether Client enable local auto login after the Client initialize 
	 */
	public static final String ATTR_AutoLoginLocal = "AutoLoginLocal";
	
	/**
	 * AutoSwitchToOfflineMode, indicates whether the application should be automatic in offline mode if
	 * the application is online before.
	 */
	public static final String ATTR_AutoSwitchToOfflineMode = "AutoSwitchToOfflineMode";

	/**
	 * AutoSwitchToOnlineMode, indicates whether client is automatically detect the server response after network reconnect.
	 */
	public static final String ATTR_AutoSwitchToOnlineMode = "AutoSwitchToOnlineMode";
	
	/**
	 * EnableManualDragAndDrop, indicates whether the Client is able to detect Drag and Drop action.
	 */
	public static final String ATTR_EnableManualDragAndDrop = "EnableManualDragAndDrop";

	/**
	 * ForceScreenSaver, indicates whether Client transfers the Event_Screen Detect rule to its agent as
	 * the trigger of Single Signoff.
	 */
	public static final String ATTR_ForceScreenSaver = "ForceScreenSaver";
	
	/**
	 * ScreenSaverTimeout, are the Client is unaffected by playing Flash or MSVideo;
	 * the milliseconds waiting for the Client to detect screen saver.
	 */
	public static final String ATTR_ScreenSaverTimeout = "ScreenSaverTimeout";
	
	/**
	 * MinSessionCheckInterval, minimum session check interval, expressed in seconds
	 * will override value which is UI server polling time.
	 */
	public static final String ATTR_MinSessionCheckInterval = "MinSessionCheckInterval";
	
	/**
	 * IdleTimeoutPromptTime, Indicate the time which will pretend to idle timeout running application,
	 * If Client lock or screen saver in this time, application will not close.
	 */
	public static final String ATTR_IdleTimeoutPromptTime = "IdleTimeoutPromptTime";
	
	/**
	 * Environment, Indicate whether the password is case sensitive.
	 */
	public static final String ATTR_Environment = "Environment";
	
	/**
	 * KillBrowser, Indicate whether client can kill brower when signoff;
	 * ATTR_LogoutWhenBrowserClosed is used to indicate the behavior of browser close.
	 */
	public static final String ATTR_KillBrowser = "KillBrowser";
	
	/**
	 * LogoutWhenBrowserClosed, Indicate whether trigger applications to sign-off when running browser is closed.
	 */
	public static final String ATTR_LogoutWhenBrowserClosed = "LogoutWhenBrowserClosed";
	
	/**
	 * AllowDisableApplicationTemporarily, Indicate whether or not "Temporarily disable this application"
	 * right-click menu is available.
	 */
	public static final String ATTR_AllowDisableApplicationTemporarily = "AllowDisableApplicationTemporarily";
	
	/**
	 * AllowDisableApplicationPermanently, Indicate whether or not "Permanently disable this application"
	 * right-click menu is available.
	 */
	public static final String ATTR_AllowDisableApplicationPermanently = "AllowDisableApplicationPermanently";
	
	/**
	 * AllowChangingAppPath, Indicate whether or not "Change path of this application"
	 * right-click menu is available.
	 */
	public static final String ATTR_AllowChangingAppPath = "AllowChangingAppPath";
	
	/**
	 * SortApplicationListBy, Indicate sorting rule for application list.
	 */
	public static final String ATTR_SortApplicationListBy = "SortApplicationListBy";
	
	/**
	 * AllowUserToManageProfile, Indicate whether or not "Manage profile" right-click menu is available.
	 */
	public static final String ATTR_AllowUserToManageProfile = "AllowUserToManageProfile";
	
	/**
	 * OfflineAudit, Indicate whether or not to sync the offline event to server.
	 */
	public static final String ATTR_OFFLINE_AUDIT = "OfflineAudit";
	
	/**
	 * OfflineAuditServer, Indicate the server which the offline audit event is sent to.
	 */
	public static final String ATTR_OFFLINE_AUDIT_SERVER = "OfflineAuditServer";
	
	/**
	 * DefaultLanguage, Indicate default language used by client UI.
	 */
	public static final String ATTR_DefaultLanguage = "DefaultLanguage";
	
	/**
	 * StateUponSwitchOffline, Indicate the state of certain offline-able applications to be set to
	 * after switching to offline mode.
	 */
	public static final String ATTR_StateUponSwitchOffline = "StateUponSwitchOffline";
	
	/**
	 * EnablePwdChgConf, enable/disable confirmation window after password change.
	 * @deprecated
	 */
	@Deprecated
	public static final String ATTR_EnablePwdChgConf = "EnablePwdChgConf";
	
	/**
	 * PollingTime, UI server polling time.
	 */
	public static final String ATTR_PollingTime = "PollingTime";

	/**
	 * ChgPwdReappearConsiderFail, the failed change password attempt will pop up password dialog again.
	 * @deprecated
	 */
	@Deprecated
	public static final String ATTR_ChgPwdReappearConsiderFail = "ChgPwdReappearConsiderFail";

	/**
	 * DisableMenu, Disable menu options on client: Login;Local;Logout;Exit;Change Password;Change PSE Password;DisableApp;About
	 */
	public static final String ATTR_DisableMenu = "DisableMenu";
	
	/**
	 * AutorunWhenLoginOS.
	 */
	public static final String ATTR_AutorunWhenLoginOS = "AutorunWhenLoginOS";
	
	/**
	 * UninstallationAllowed, Indicate whether or not client allows uninstallation by user.
	 */
	public static final String ATTR_UninstallationAllowed = "UninstallationAllowed";
	
	/**
	 * ReloadAppListAfterChgPwd, Indicate whether register application list will be loaded
	 * after change password or login.
	 */
	public static final String ATTR_ReloadAppListAfterChgPwd = "ReloadAppListAfterChgPwd";
	
	/**
	 * DialogTimeout, Indicate the timeout period(in seconds) during which a manageable dialog
	 * should disappear without user interaction.
	 */
	public static final String ATTR_DialogTimeout = "DialogTimeout";
	
	/**
	 * LogLevel, log level.
	 */
	public static final String ATTR_LogLevel = "LogLevel";
	
	/**
	 * EnablePSE, enable/disable client certificate.
	 */
	public static final String ATTR_EnablePSE = "EnablePSE";
	
	/**
	 * PSEFileOption, option of client certificate file.
	 */
	public static final String ATTR_PSEFileOption = "PSEFileOption";
	
	/**
	 * PTDType, pseudo-token device type of client certificate.
	 */
	public static final String ATTR_PTDType = "PTDType";
	
	/**
	 * CSPName, Cryptographic Service Provider name of client certificate.
	 */
	public static final String ATTR_CSPName = "CSPName";
	
	/**
	 * DownloadMode, pop-up dialog option when a application file is downloaded after a file
	 * download operation: Never, Always or prompt.
	 */
	public static final String ATTR_DownloadMode = "DownloadMode";
	
	/**
	 * EnableHook, Indicate which hook events the client will monitor.
	 */
	public static final String ATTR_EnableHook = "EnableHook";
	
	/**
	 * EnableSingleSignoff, Indicate whether client will respond to single sign-off immediately
	 * anytime it's triggered.
	 */
	public static final String ATTR_EnableSingleSignoff = "EnableSingleSignoff";
	
	/**
	 * CreateShortcut, which indicate whether Client creates a shortcut
	 */
	public static final String ATTR_CreateShortcut = "CreateShortcut";
	
	/**
	 * RequestMethod_Default, direct logon force request method
	 */
	public static final String ATTR_RequestMethod_Default = "RequestMethod_Default";
	
	/**
	 * RequestMethod_Get, GET request method for direct logon scenario.
	 */
	public static final String ATTR_RequestMethod_Get = "RequestMethod_Get";
	
	/**
	 * RequestMethod_Post, POST request method for direct logon scenario.
	 */
	public static final String ATTR_RequestMethod_Post = "RequestMethod_Post";
	
	/**
	 * HttpTimeout, timeout of http request for special scenario.
	 */
	public static final String ATTR_HttpTimeout = "HttpTimeout";
	
	/**
	 * ServerList, list of servers capable of common authentication, used by direct login module.
	 */
	public static final String ATTR_ServerList = "ServerList";
	
	/**
	 * A dotted attribute key; it is listed in ATTRIBUTES and has a matching definition, so it is
	 * handled like any other name.
	 */
	public static final String ATTR_auditFilter_filter_wildcard_eventType = "auditFilter.filter.wildcard.eventType";
	
	/**
	 * CompressAppInfo, indicate whether application and account information will be compressed when update to server. 
	 */
	public static final String ATTR_CompressAppInfo = "CompressAppInfo";

	/**
	 * These three keys are in both ATTRIBUTES and ATTRIBUTE_DEFINITIONS, so each appears in the
	 * name-value map.
	 */
	public static final String ATTR_AutoShowLogin = "AutoShowLogin";
	/**
	 * Defined below as a Yes/No flag that defaults to "No".
	 */
	public static final String ATTR_AutoLoginInUCMGatewayServer = "AutoLoginInUCMGatewayServer";
	/**
	 * The constant name is Hide_USOClient, but the stored key is "HideUSOClient".
	 */
	public static final String ATTR_Hide_USOClient = "HideUSOClient";
	
	/**
	 * PTDServerRealm, Indicate the realm used when Client logon Server to synchronize PSE.
	 */
	public static final String ATTR_PTDServerRealm = "PTDServerRealm";
	/**
	 * MergeLoginMenu.
	 */
	public static final String ATTR_MergeLoginMenu = "MergeLoginMenu";
	/**
	 * Indicate the day ajust to login PSE login, the value -1 means when the password expires
	 */
	public static final String ATTR_MaxPSELoginDay = "MaxPSELoginDay";
	/**
	 * ClientCertificatePort, which Indicate the port use for direct logon client certificate
	 */
	public static final String ATTR_ClientCertificatePort = "ClientCertificatePort";
	/**
	 * PSEFileCustomDir, Indicated the path where the pse file  is to be saved.
	 */
	public static final String ATTR_PSEFileCustomDir = "PSEFileCustomDir";
	/**
	 *HidePSEFile, which indicate whether to hide the pse file  automatically.
	 */
	public static final String ATTR_HidePSEFile = "HidePSEFile";
	/**
	 * AutoLaunchAppOnLogOut, space-separated list of ApplicationIDs for automatically
	 * launching applications.
	 */
	public static final String ATTR_AutoLaunchAppOnLogOut = "AutoLaunchAppOnLogOut";
	/**
	 * Attribute array.
	 */
	public static final String[] ATTRIBUTES = {
		ATTR_AutoLaunchApp, ATTR_Minimized, ATTR_AutoLogin, ATTR_AutoLoginLocal, ATTR_AutoSwitchToOfflineMode,
		ATTR_AutoSwitchToOnlineMode, ATTR_EnableManualDragAndDrop, ATTR_ForceScreenSaver, ATTR_ScreenSaverTimeout,
		ATTR_MinSessionCheckInterval, ATTR_IdleTimeoutPromptTime, ATTR_Environment, ATTR_KillBrowser,
		ATTR_LogoutWhenBrowserClosed, ATTR_PollingTime, ATTR_DisableMenu, ATTR_AutorunWhenLoginOS,
		ATTR_UninstallationAllowed, ATTR_ReloadAppListAfterChgPwd, ATTR_DialogTimeout, ATTR_LogLevel, ATTR_EnablePSE,
		ATTR_PSEFileOption, ATTR_PTDType, ATTR_CSPName, ATTR_DownloadMode, ATTR_EnableHook, ATTR_EnableSingleSignoff,
		ATTR_CreateShortcut, ATTR_RequestMethod_Default, ATTR_RequestMethod_Get, ATTR_RequestMethod_Post,
		ATTR_HttpTimeout, ATTR_ServerList, ATTR_auditFilter_filter_wildcard_eventType, ATTR_CompressAppInfo,
		ATTR_AllowDisableApplicationPermanently, ATTR_AllowDisableApplicationTemporarily, ATTR_AllowChangingAppPath,
		ATTR_SortApplicationListBy, ATTR_AllowUserToManageProfile, ATTR_DefaultLanguage, ATTR_StateUponSwitchOffline,
		ATTR_AutoShowLogin, ATTR_AutoLoginInUCMGatewayServer, ATTR_Hide_USOClient, ATTR_OFFLINE_AUDIT, ATTR_OFFLINE_AUDIT_SERVER,
		ATTR_PTDServerRealm,ATTR_MergeLoginMenu, ATTR_MaxPSELoginDay,
		ATTR_ClientCertificatePort, ATTR_PSEFileCustomDir, ATTR_HidePSEFile, ATTR_AutoLaunchAppOnLogOut
	};

	/**
	 * Default AutoLaunchApp value.
	 */
	public static final AttributeDefinition DEF_AutoLaunchApp = new AttributeDefinition(
			ATTR_AutoLaunchApp, DataType.STRING, EncryptionFlag.NO, false);

	/**
	 * Default Minimized value.
	 */
	public static final AttributeDefinition DEF_Minimized = new AttributeDefinition(
			ATTR_Minimized, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");

	/**
	 * Default Auto-Login value.
	 */
	public static final AttributeDefinition DEF_AutoLogin = new AttributeDefinition(
			ATTR_AutoLogin, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * Default AutoLoginLocal value.
	 */
	public static final AttributeDefinition DEF_AutoLoginLocal = new AttributeDefinition(
			ATTR_AutoLoginLocal, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Default AutoSwitchToOfflineMode value.
	 */
	public static final AttributeDefinition DEF_AutoSwitchToOfflineMode = new AttributeDefinition(
			ATTR_AutoSwitchToOfflineMode, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Default AutoSwitchToOnlineMode value.
	 */
	public static final AttributeDefinition DEF_AutoSwitchToOnlineMode = new AttributeDefinition(
			ATTR_AutoSwitchToOnlineMode, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Default EnableManualDragAndDrop value.
	 */
	public static final AttributeDefinition DEF_EnableManualDragAndDrop = new AttributeDefinition(
			ATTR_EnableManualDragAndDrop, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Default ForceScreenSaver value.
	 */
	public static final AttributeDefinition DEF_ForceScreenSaver = new AttributeDefinition(
			ATTR_ForceScreenSaver, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No", "OS", "OS_with_Lenovo_NPDirect");
	
	/**
	 * Default ScreenSaverTimeout value.
	 */
	public static final AttributeDefinition DEF_ScreenSaverTimeout = new AttributeDefinition(
			ATTR_ScreenSaverTimeout, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(10 * 60 * 1000);
	
	/**
	 * Default MinSessionCheckInterval value.
	 */
	public static final AttributeDefinition DEF_MinSessionCheckInterval = new AttributeDefinition(
			ATTR_MinSessionCheckInterval, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(5);
	
	/**
	 * Default IdleTimeoutPromptTime value.
	 */
	public static final AttributeDefinition DEF_IdleTimeoutPromptTime = new AttributeDefinition(
			ATTR_IdleTimeoutPromptTime, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(0);
	
	/**
	 * Default Environment value.
	 */
	public static final AttributeDefinition DEF_Environment = new AttributeDefinition(
			ATTR_Environment, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Default KillBrowser value.
	 */
	public static final AttributeDefinition DEF_KillBrowser = new AttributeDefinition(
			ATTR_KillBrowser, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Default LogoutWhenBrowserClosed value.
	 */
	public static final AttributeDefinition DEF_LogoutWhenBrowserClosed = new AttributeDefinition(
			ATTR_LogoutWhenBrowserClosed, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");

	/**
	 * Default EnablePwdChgConf value.
	 * @deprecated
	 */
	@Deprecated
	public static final AttributeDefinition DEF_EnablePwdChgConf = new AttributeDefinition(
			ATTR_EnablePwdChgConf, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	
	/**
	 * Default PollingTime value.
	 */
	public static final AttributeDefinition DEF_PollingTime = new AttributeDefinition(
			ATTR_PollingTime, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(1000);
	
	/**
	 * Default ChgPwdReappearConsiderFail value.
	 * @deprecated
	 */
	@Deprecated
	public static final AttributeDefinition DEF_ChgPwdReappearConsiderFail = new AttributeDefinition(
			ATTR_ChgPwdReappearConsiderFail, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	
	/**
	 * Default DisableMenu value.
	 */
	public static final AttributeDefinition DEF_DisableMenu = new AttributeDefinition(
			ATTR_DisableMenu, DataType.MULTISTRING, EncryptionFlag.NO, false)
			.setChoiceList("Login", "Local", "Logout", "Exit", "Change Password", "Change PSE Password",
					"DisableApp", "About");
	
	/**
	 * Defaults to "No", so the client does not start with the OS login unless this is set.
	 */
	public static final AttributeDefinition DEF_AutorunWhenLoginOS = new AttributeDefinition(
			ATTR_AutorunWhenLoginOS, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Defaults to "Yes", unlike most flags here.
	 */
	public static final AttributeDefinition DEF_UninstallationAllowed = new AttributeDefinition(
			ATTR_UninstallationAllowed, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	
	/**
	 * Yes/No flag that defaults to "No".
	 */
	public static final AttributeDefinition DEF_ReloadAppListAfterChgPwd = new AttributeDefinition(
			ATTR_ReloadAppListAfterChgPwd, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Default 10*60 = 600; DialogTimeout is documented in seconds, so this is ten minutes.
	 */
	public static final AttributeDefinition DEF_DialogTimeout = new AttributeDefinition(
			ATTR_DialogTimeout, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(10*60);
	
	/**
	 * Only the codes 0, 1 and 99 are accepted; the default is 1.
	 */
	public static final AttributeDefinition DEF_LogLevel = new AttributeDefinition(
			ATTR_LogLevel, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(1).setChoiceList("0", "1", "99");
	
	/**
	 * Three states rather than a plain Yes/No; the default "NoPwd" is the middle choice.
	 */
	public static final AttributeDefinition DEF_EnablePSE = new AttributeDefinition(
			ATTR_EnablePSE, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("NoPwd").setChoiceList("Yes", "NoPwd", "No");
	
	/**
	 * Allowed codes run from 0 to 3; the default is 1.
	 */
	public static final AttributeDefinition DEF_PSEFileOption = new AttributeDefinition(
			ATTR_PSEFileOption, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(1).setChoiceList("0", "1", "2", "3");
	
	/**
	 * Allowed codes run from 0 to 4; the default is 1.
	 */
	public static final AttributeDefinition DEF_PTDType = new AttributeDefinition(
			ATTR_PTDType, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(1).setChoiceList("0", "1", "2", "3", "4");
	
	/**
	 * No default and no choice list, so any string is accepted.
	 */
	public static final AttributeDefinition DEF_CSPName = new AttributeDefinition(
			ATTR_CSPName, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Codes 0 to 2 map in order to the Never, Always and prompt options named in the
	 * ATTR_DownloadMode comment; the default 0 is the first of them.
	 */
	public static final AttributeDefinition DEF_DownloadMode = new AttributeDefinition(
			ATTR_DownloadMode, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(0).setChoiceList("0", "1", "2");
	
	/**
	 * A comma-separated list with no choice list, so the value is not limited to these four names.
	 */
	public static final AttributeDefinition DEF_EnableHook = new AttributeDefinition(
			ATTR_EnableHook, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("GetMsg,CallWnd,Mouse,Key");
	
	/**
	 * Yes/No flag that defaults to "No".
	 */
	public static final AttributeDefinition DEF_EnableSingleSignoff = new AttributeDefinition(
			ATTR_EnableSingleSignoff, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Chooses between the two direct-logon request methods; the default "Post" is one of the two
	 * listed choices.
	 */
	public static final AttributeDefinition DEF_RequestMethod_Default = new AttributeDefinition(
			ATTR_RequestMethod_Default, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Post").setChoiceList("Post", "Get");
	
	/**
	 * A STRING setting whose default is the text "13"; it is kept as given and not parsed as a
	 * number here.
	 */
	public static final AttributeDefinition DEF_RequestMethod_Get = new AttributeDefinition(
			ATTR_RequestMethod_Get, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("13");
	
	/**
	 * No default is set, so a lookup with default yields whatever AttributeDefinition gives for an
	 * unset value.
	 */
	public static final AttributeDefinition DEF_RequestMethod_Post = new AttributeDefinition(
			ATTR_RequestMethod_Post, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Defaults to 30000, which matches the millisecond unit used by ScreenSaverTimeout: 30000 ms
	 * is 30 seconds.
	 */
	public static final AttributeDefinition DEF_HttpTimeout = new AttributeDefinition(
			ATTR_HttpTimeout, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(30000);
	
	/**
	 * Free-form STRING with no default.
	 */
	public static final AttributeDefinition DEF_ServerList = new AttributeDefinition(
			ATTR_ServerList, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Free-form STRING with no default. The key keeps its dotted form as the attribute name.
	 */
	public static final AttributeDefinition DEF_auditFilter_filter_wildcard_eventType = new AttributeDefinition(
			ATTR_auditFilter_filter_wildcard_eventType, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Yes/No flag that defaults to "No".
	 */
	public static final AttributeDefinition DEF_CompressAppInfo = new AttributeDefinition(
			ATTR_CompressAppInfo, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	
	/**
	 * Defaults to "Yes", so the menu item shows unless it is turned off.
	 */
	public static final AttributeDefinition DEF_AllowDisableApplicationPermanently = new AttributeDefinition(
			ATTR_AllowDisableApplicationPermanently, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	/**
	 * Defaults to "Yes", like the permanent variant above.
	 */
	public static final AttributeDefinition DEF_AllowDisableApplicationTemporarily = new AttributeDefinition(
			ATTR_AllowDisableApplicationTemporarily, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	/**
	 * Defaults to "Yes".
	 */
	public static final AttributeDefinition DEF_AllowChangingAppPath = new AttributeDefinition(
			ATTR_AllowChangingAppPath, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	/**
	 * Defaults to "Name", one of three sort keys.
	 */
	public static final AttributeDefinition DEF_SortApplicationListBy = new AttributeDefinition(
			ATTR_SortApplicationListBy, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Name").setChoiceList("ID", "Name", "Priority");
	/**
	 * Defaults to "Yes".
	 */
	public static final AttributeDefinition DEF_AllowUserToManageProfile = new AttributeDefinition(
			ATTR_AllowUserToManageProfile, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("Yes").setChoiceList("Yes", "No");
	/**
	 * Choices are numeric codes, one per language listed in the trailing comment and in the same
	 * order; the default 56 is the first of them. DataType.INTEGER means the value is stored as a
	 * number even though the choices are given as strings.
	 */
	public static final AttributeDefinition DEF_DefaultLanguage = new AttributeDefinition(
			ATTR_DefaultLanguage, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(56).setChoiceList("56", "44", "49", "110", "205", "78"); // en-us, zh-cn, nl, it, pt, es
	/**
	 * The value stays INTEGER with three codes; the meaning of each code is given in the trailing
	 * comment, and the default 0 takes no action.
	 */
	public static final AttributeDefinition DEF_StateUponSwitchOffline = new AttributeDefinition(
			ATTR_StateUponSwitchOffline, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(0).setChoiceList("0", "1", "2"); // 0 - Nothing; 1 - Log out App; 2 - Suspend App
	/**
	 * Yes/No flag that defaults to "No".
	 */
	public static final AttributeDefinition DEF_AutoShowLogin = new AttributeDefinition(
			ATTR_AutoShowLogin, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * Yes/No flag that defaults to "No".
	 */
	public static final AttributeDefinition DEF_AutoLoginInUCMGatewayServer = new AttributeDefinition(
			ATTR_AutoLoginInUCMGatewayServer, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * The key string is "HideUSOClient", not the constant's underscored name.
	 */
	public static final AttributeDefinition DEF_Hide_USOClient = new AttributeDefinition(
			ATTR_Hide_USOClient, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * Defaults to "No", so offline events are not synced unless this is enabled.
	 */
	public static final AttributeDefinition DEF_OFFLINE_AUDIT = new AttributeDefinition(
			ATTR_OFFLINE_AUDIT, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * Free-form STRING with no default.
	 */
	public static final AttributeDefinition DEF_OFFLINE_AUDIT_SERVER = new AttributeDefinition(
			ATTR_OFFLINE_AUDIT_SERVER, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Free-form STRING with no default.
	 */
	public static final AttributeDefinition DEF_PTDServerRealm = new AttributeDefinition(
			ATTR_PTDServerRealm, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * The constant name differs in style from its attribute; the attribute key is
	 * "MergeLoginMenu".
	 */
	public static final AttributeDefinition DEF_MERGE_LOGIN_MENU = new AttributeDefinition(
			ATTR_MergeLoginMenu, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * The default 0 sits beside the documented special value -1, which is tied to password expiry;
	 * any other value is a day count.
	 */
	public static final AttributeDefinition DEF_MaxPSELoginDay = new AttributeDefinition(
			ATTR_MaxPSELoginDay, DataType.INTEGER, EncryptionFlag.NO, false)
			.setDefaultValue(0);
	/**
	 * The type is declared STRING but the default is the integer 8444, so the stored default's
	 * type depends on how setDefaultValue keeps it. Code reading this attribute should accept
	 * either form.
	 */
	public static final AttributeDefinition DEF_ClientCertificatePort = new AttributeDefinition(
			ATTR_ClientCertificatePort, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue(8444);
	/**
	 * Free-form path string with no default.
	 */
	public static final AttributeDefinition DEF_PSEFileCustomDir= new AttributeDefinition(
			ATTR_PSEFileCustomDir, DataType.STRING, EncryptionFlag.NO, false);
	/**
	 * Yes/No flag that defaults to "No".
	 */
	public static final AttributeDefinition DEF_HidePSEFile = new AttributeDefinition(
			ATTR_HidePSEFile, DataType.STRING, EncryptionFlag.NO, false)
			.setDefaultValue("No").setChoiceList("Yes", "No");
	/**
	 * Same format as AutoLaunchApp: a space-separated list with no default.
	 */
	public static final AttributeDefinition DEF_AutoLaunchAppOnLogOut = new AttributeDefinition(
			ATTR_AutoLaunchAppOnLogOut, DataType.STRING, EncryptionFlag.NO, false);
	
	/**
	 * Array of attribute definitions.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
			
			DEF_AutoLaunchApp, DEF_Minimized, DEF_AutoLogin, DEF_AutoLoginLocal, DEF_AutoSwitchToOfflineMode,
			DEF_AutoSwitchToOnlineMode, DEF_EnableManualDragAndDrop, DEF_ForceScreenSaver, DEF_ScreenSaverTimeout,
			DEF_MinSessionCheckInterval, DEF_IdleTimeoutPromptTime, DEF_Environment, DEF_KillBrowser,
			DEF_LogoutWhenBrowserClosed, DEF_PollingTime, DEF_DisableMenu, DEF_AutorunWhenLoginOS,
			DEF_UninstallationAllowed, DEF_ReloadAppListAfterChgPwd, DEF_DialogTimeout, DEF_LogLevel, DEF_EnablePSE,
			DEF_PSEFileOption, DEF_PTDType, DEF_CSPName, DEF_DownloadMode, DEF_EnableHook, DEF_EnableSingleSignoff,
			DEF_RequestMethod_Default, DEF_RequestMethod_Get, DEF_RequestMethod_Post, DEF_HttpTimeout, DEF_ServerList,
			DEF_auditFilter_filter_wildcard_eventType, DEF_CompressAppInfo, DEF_AllowDisableApplicationPermanently,
			DEF_AllowDisableApplicationTemporarily, DEF_AllowChangingAppPath, DEF_SortApplicationListBy,
			DEF_AllowUserToManageProfile, DEF_DefaultLanguage, DEF_StateUponSwitchOffline, DEF_AutoShowLogin,
			DEF_AutoLoginInUCMGatewayServer, DEF_Hide_USOClient, DEF_OFFLINE_AUDIT, DEF_OFFLINE_AUDIT_SERVER, DEF_PTDServerRealm,
			DEF_MERGE_LOGIN_MENU, DEF_MaxPSELoginDay, DEF_ClientCertificatePort,
			DEF_PSEFileCustomDir, DEF_HidePSEFile, DEF_AutoLaunchAppOnLogOut
	};

	/**
	 * Map of attribute definitions.
	 */
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP 
			= AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

	/**
	 * Returns the shared static map rather than a copy, so every instance sees the same
	 * definitions. Callers must not modify it.
	 */
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	/**
	 * Returns the shared static array itself, so a caller writing into it changes the definitions
	 * for every instance.
	 */
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}

	/**
	 * Stores the server context and the owning configuration for later lookups. The cast assumes
	 * authObject is an IConfiguration; any other type fails here with a ClassCastException rather
	 * than later.
	 */
	@Override
	public void initialize(IServerContext context, IBaseObject authObject) {
		this.serverContext = context;
		this.configuration = (IConfiguration)authObject;
	}
	
	
	/**
	 * Builds a name-to-value map for every client setting. The first loop covers every name in
	 * ATTRIBUTES, so each known setting appears even when the configuration holds no value for it.
	 * The second loop adds any other attribute stored on the configuration. It also overwrites the
	 * known names with the same lookup, so the stored value wins where both exist. The map is
	 * built fresh on each call; changing it does not touch the configuration.
	 */
	public Map<String, Object> getAttributeNameValuesMap() {
		Map<String, Object> maps = new HashMap<String, Object>();
		for (String name: ATTRIBUTES) {
			// Requires initialize to have run first; until then configuration is null and this
			// line throws a NullPointerException.
			maps.put(name, configuration.getAttributeValueWithDefault(name));
		}
		// Runs second so that attributes outside ATTRIBUTES still reach the caller. Where a name
		// appears in both lists, putting it again only replaces the entry with an identical lookup
		// result, so no duplicate keys arise.
		for (String name: configuration.getAttributeNames()) {
			maps.put(name, configuration.getAttributeValueWithDefault(name));
		}
		return maps;
	}

}

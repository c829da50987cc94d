/*
 * Defines a fixed set of named settings as static AttributeDefinition constants, each with a data
 * type, an encryption flag and usually a default value and allowed choices. It exposes them both
 * as an array and as a map built from that array. initialize stores the IConfiguration that holds
 * the actual values. That call must come before the three value-reading methods, because each of
 * them dereferences that reference. Those methods return either a merged name-to-value map or the
 * default authentication realm. The realm is found either by UUID in the realm repository cache or
 * through the configuration's default-aware lookup.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The definition array and map are static, so every instance reports identical definitions. The
 * only per-instance state is the configuration reference set by initialize.
 */
public class ESSOServerConfiguration implements IModuleHandler, IModuleFeature.IUniqueInstance, IModuleFeature.IHasAttributeDefinitions {

  public static final String OBJECT_ID = "ESSOServerConfiguration";

  /**
   * Assigned only in initialize and null until then. Calling getCachedDefaultAuthnRealm,
   * getAM4DefaultPam or getAttributeNameValuesMap before initialize throws NullPointerException.
   */
  private IConfiguration configuration;

  /**
   * Unlike the other keys, this one is defined below as a base-object reference limited to
   * AuthnRealm objects, not as a string. Both realm getters read it.
   */
  public static final String ATTR_AM4_DEFAULT_PAM = "AM4_DEFAULT_PAM";

  /**
   * Values and lookups are keyed by these string values, not by the Java constant names, so
   * renaming a constant is harmless but changing a string changes which stored value is read.
   */
  public static final String ATTR_ASA_CACHE = "ASA_CACHE";
  public static final String ATTR_ASA_CACHE_SIZE = "ASA_CACHE_SIZE";
  public static final String ATTR_ASA_CACHE_POLLING_SECS = "ASA_CACHE_POLLING_SECS";
  public static final String ATTR_ASA_CACHE_EXPIRATION_SECS = "ASA_CACHE_EXPIRATION_SECS";

  public static final String ATTR_ASA_Cache_SystemPolicy = "ASA.Cache.SystemPolicy";
  public static final String ATTR_FlowControl_Start = "FlowControl.Start";
  public static final String ATTR_FlowControl_USOClient = "FlowControl.USOClient";
  public static final String ATTR_Template_Path = "Template.Path";

  public static final String ATTR_Authentication_PAM_ChgPwdAllowedList = "Authentication.PAM.ChgPwdAllowedList";
  public static final String ATTR_Authentication_SetLoginIDToCookie = "Authentication.SetLoginIDToCookie";

  public static final String ATTR_Cookie_Domain = "Cookie.Domain";
  public static final String ATTR_Cookie_Path = "Cookie.Path";

  public static final String ATTR_OnlySendCookieOnHTTPS = "OnlySendCookieOnHTTPS";

  public static final String ATTR_Portlet_EnableIntegratedLogin = "Portlet.EnableIntegratedLogin";
  public static final String ATTR_Portlet_IntegratedLoginPAMID = "Portlet.IntegratedLoginPAMID";
  public static final String ATTR_Portlet_USOWebAppContextPath = "Portlet.USOWebAppContextPath";
  public static final String ATTR_Portlet_USOClientRequestURI = "Portlet.USOClientRequestURI";

  public static final String ATTR_Installation_EnableInstallFromWeb = "Installation.EnableInstallFromWeb";
  public static final String ATTR_Installation_EnableUpgradeFromWeb = "Installation.EnableUpgradeFromWeb";

  public static final String ATTR_Installation_TrustedLocation = "Installation.TrustedLocation";
  public static final String ATTR_Installation_Version = "Installation.Version";
  public static final String ATTR_Installation_ForwardToDoLaunchAfterInstalled = "Installation.ForwardToDoLaunchAfterInstalled";
  public static final String ATTR_Installation_ForwardToShowAppListIfNotInstalled = "Installation.ForwardToShowAppListIfNotInstalled";
  public static final String ATTR_Installation_ShowUpgrade = "Installation.ShowUpgrade";
  /**
   * The key string has no Installation. prefix, unlike its neighbours, so a stored value must use
   * the bare name ShowUSOClientInstallerURL.
   */
  public static final String ATTR_Installation_ShowUSOClientInstallerURL = "ShowUSOClientInstallerURL";

  public static final String ATTR_Language_WebPage_Charset = "Language.WebPage.Charset";
  public static final String ATTR_Language_MsgFile_Encoding = "Language.MsgFile.Encoding";
  public static final String ATTR_Language_Locale_Language = "Language.Locale.Language";
  public static final String ATTR_Language_Locale_Country = "Language.Locale.Country";

  public static final String ATTR_Custom_WaitTillUSOCompleteDownload = "Custom.WaitTillUSOCompleteDownload";
  public static final String ATTR_Custom_LogoutWhenUnloadShowAppList = "Custom.LogoutWhenUnloadShowAppList";
  /**
   * As with ShowUSOClientInstallerURL, the key is the bare AppListStyle without the Custom.
   * prefix.
   */
  public static final String ATTR_Custom_AppListStyle = "AppListStyle";

  public static final String ATTR_Biometric_Check = "Biometric.Check";
  public static final String ATTR_Biometric_LoginModule = "Biometric.LoginModule";

  /**
   * getAttributeNameValuesMap iterates these names so that declared settings appear in its result
   * even when never stored. The array lists the same names in the same order as
   * ATTRIBUTE_DEFINITIONS. A new setting must be added to both arrays to be both defined and
   * reported.
   */
  public static final String[] ATTRIBUTES = {
    ATTR_ASA_CACHE,
    ATTR_ASA_CACHE_SIZE,
    ATTR_ASA_CACHE_POLLING_SECS,
    ATTR_ASA_CACHE_EXPIRATION_SECS,

    ATTR_ASA_Cache_SystemPolicy,
    ATTR_FlowControl_Start,
    ATTR_FlowControl_USOClient,
    ATTR_Template_Path,

    ATTR_Authentication_PAM_ChgPwdAllowedList,
    ATTR_Authentication_SetLoginIDToCookie,

    ATTR_Cookie_Domain,
    ATTR_Cookie_Path,

    ATTR_OnlySendCookieOnHTTPS,

    ATTR_Portlet_EnableIntegratedLogin,
    ATTR_Portlet_IntegratedLoginPAMID,
    ATTR_Portlet_USOWebAppContextPath,
    ATTR_Portlet_USOClientRequestURI,

    ATTR_Installation_EnableInstallFromWeb,
    ATTR_Installation_EnableUpgradeFromWeb,

    ATTR_Installation_TrustedLocation,
    ATTR_Installation_Version,
    ATTR_Installation_ForwardToDoLaunchAfterInstalled,
    ATTR_Installation_ForwardToShowAppListIfNotInstalled,
    ATTR_Installation_ShowUpgrade,
    ATTR_Installation_ShowUSOClientInstallerURL,

    ATTR_Language_WebPage_Charset,
    ATTR_Language_MsgFile_Encoding,
    ATTR_Language_Locale_Language,
    ATTR_Language_Locale_Country,

    ATTR_Custom_WaitTillUSOCompleteDownload,
    ATTR_Custom_LogoutWhenUnloadShowAppList,
    ATTR_AM4_DEFAULT_PAM,

    ATTR_Custom_AppListStyle,
    ATTR_Biometric_Check,
    ATTR_Biometric_LoginModule
  };

  /**
   * The choice list offers ON and OFF, unlike the Yes/No flags further down. The default ON is one
   * of the listed choices.
   */
  public static final AttributeDefinition DEF_ASA_CACHE = new AttributeDefinition(ATTR_ASA_CACHE, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("ON").setChoiceList(new String [] {"ON","OFF"}) ;
  /**
   * The three cache settings below are typed INTEGER with numeric defaults, while every other
   * setting except AM4_DEFAULT_PAM is typed STRING.
   */
  public static final AttributeDefinition DEF_ASA_CACHE_SIZE = new AttributeDefinition(ATTR_ASA_CACHE_SIZE, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(1000);
  public static final AttributeDefinition DEF_ASA_CACHE_POLLING_SECS = new AttributeDefinition(ATTR_ASA_CACHE_POLLING_SECS, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(600);
  /**
   * With the defaults 600 and 3600, the expiration value is six times the polling value unless
   * either is overridden.
   */
  public static final AttributeDefinition DEF_ASA_CACHE_EXPIRATION_SECS = new AttributeDefinition(ATTR_ASA_CACHE_EXPIRATION_SECS, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(3600);

  public static final AttributeDefinition DEF_ASA_Cache_SystemPolicy = new AttributeDefinition(ATTR_ASA_Cache_SystemPolicy, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"}) ;
  public static final AttributeDefinition DEF_FlowControl_Start = new AttributeDefinition(ATTR_FlowControl_Start, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("start.uso");
  /**
   * The default includes a trailing ampersand, which is part of the stored string.
   */
  public static final AttributeDefinition DEF_FlowControl_USOClient = new AttributeDefinition(ATTR_FlowControl_USOClient, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("usoclientrequest.uso&");
  public static final AttributeDefinition DEF_Template_Path = new AttributeDefinition(ATTR_Template_Path, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("templates/usoagent");

  public static final AttributeDefinition DEF_Authentication_PAM_ChgPwdAllowedList = new AttributeDefinition(ATTR_Authentication_PAM_ChgPwdAllowedList, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("40151");
  public static final AttributeDefinition DEF_Authentication_SetLoginIDToCookie = new AttributeDefinition(ATTR_Authentication_SetLoginIDToCookie, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("No").setChoiceList(new String [] {"Yes","No"}) ;

  /**
   * No default is set for the cookie domain, whereas the cookie path below defaults to /.
   */
  public static final AttributeDefinition DEF_Cookie_Domain = new AttributeDefinition(ATTR_Cookie_Domain, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_Cookie_Path = new AttributeDefinition(ATTR_Cookie_Path, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("/");

  public static final AttributeDefinition DEF_OnlySendCookieOnHTTPS = new AttributeDefinition(ATTR_OnlySendCookieOnHTTPS, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("No").setChoiceList(new String [] {"Yes","No"}) ;

  public static final AttributeDefinition DEF_Portlet_EnableIntegratedLogin = new AttributeDefinition(ATTR_Portlet_EnableIntegratedLogin, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("No").setChoiceList(new String [] {"Yes","No"}) ;  ;
  public static final AttributeDefinition DEF_Portlet_IntegratedLoginPAMID = new AttributeDefinition(ATTR_Portlet_IntegratedLoginPAMID, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("40191");
  public static final AttributeDefinition DEF_Portlet_USOWebAppContextPath = new AttributeDefinition(ATTR_Portlet_USOWebAppContextPath, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("/USOPortlet");
  public static final AttributeDefinition DEF_Portlet_USOClientRequestURI = new AttributeDefinition(ATTR_Portlet_USOClientRequestURI, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("/USOPortlet/start.uso");

  public static final AttributeDefinition DEF_Installation_EnableInstallFromWeb = new AttributeDefinition(ATTR_Installation_EnableInstallFromWeb, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"}) ;
  public static final AttributeDefinition DEF_Installation_EnableUpgradeFromWeb = new AttributeDefinition(ATTR_Installation_EnableUpgradeFromWeb, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"}) ;

  /**
   * Trusted location and version get no default, so their values come only from what the
   * configuration stores.
   */
  public static final AttributeDefinition DEF_Installation_TrustedLocation = new AttributeDefinition(ATTR_Installation_TrustedLocation, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_Installation_Version = new AttributeDefinition(ATTR_Installation_Version, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
  public static final AttributeDefinition DEF_Installation_ForwardToDoLaunchAfterInstalled = new AttributeDefinition(ATTR_Installation_ForwardToDoLaunchAfterInstalled, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"}) ;;
  public static final AttributeDefinition DEF_Installation_ForwardToShowAppListIfNotInstalled = new AttributeDefinition(ATTR_Installation_ForwardToShowAppListIfNotInstalled, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"}) ;
  public static final AttributeDefinition DEF_Installation_ShowUpgrade = new AttributeDefinition(ATTR_Installation_ShowUpgrade, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"});
  public static final AttributeDefinition DEF_Installation_ShowUSOClientInstallerURL = new AttributeDefinition(ATTR_Installation_ShowUSOClientInstallerURL, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Yes").setChoiceList(new String [] {"Yes","No"});

  /**
   * The four language settings default to UTF-8, 8859_1, en and US. Each is a free string with no
   * choice list.
   */
  public static final AttributeDefinition DEF_Language_WebPage_Charset = new AttributeDefinition(ATTR_Language_WebPage_Charset, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("UTF-8");
  public static final AttributeDefinition DEF_Language_MsgFile_Encoding = new AttributeDefinition(ATTR_Language_MsgFile_Encoding, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("8859_1");;
  public static final AttributeDefinition DEF_Language_Locale_Language = new AttributeDefinition(ATTR_Language_Locale_Language, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("en");
  public static final AttributeDefinition DEF_Language_Locale_Country = new AttributeDefinition(ATTR_Language_Locale_Country, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("US");

  public static final AttributeDefinition DEF_Custom_WaitTillUSOCompleteDownload = new AttributeDefinition(ATTR_Custom_WaitTillUSOCompleteDownload, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("No").setChoiceList(new String [] {"Yes","No"});
  public static final AttributeDefinition DEF_Custom_LogoutWhenUnloadShowAppList = new AttributeDefinition(ATTR_Custom_LogoutWhenUnloadShowAppList, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("No").setChoiceList(new String [] {"Yes","No"});
  /**
   * Typed BASEOBJECT, with an object-class choice list of AuthnRealm instead of string choices,
   * and no default value is set.
   */
  public static final AttributeDefinition DEF_AM4_DEFAULT_PAM = new AttributeDefinition(ATTR_AM4_DEFAULT_PAM, AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false).setObjectClassChoiceList(EnumConstant.ObjectClass.AuthnRealm);
  public static final AttributeDefinition DEF_Custom_AppListStyle = new AttributeDefinition(ATTR_Custom_AppListStyle, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("Tiles").setChoiceList(new String [] {"Tiles","List"});
  public static final AttributeDefinition DEF_Biometric_Check = new AttributeDefinition(ATTR_Biometric_Check, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false).setDefaultValue("No").setChoiceList(new String [] {"Yes","No"});
  /**
   * The only Biometric setting with neither a default nor a choice list.
   */
  public static final AttributeDefinition DEF_Biometric_LoginModule = new AttributeDefinition(ATTR_Biometric_LoginModule, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

  /**
   * Must stay below every DEF_ field, because static initializers run in textual order and a
   * simple-name forward reference here would not compile.
   */
  public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS =
  {
    DEF_ASA_CACHE,
    DEF_ASA_CACHE_SIZE,
    DEF_ASA_CACHE_POLLING_SECS,
    DEF_ASA_CACHE_EXPIRATION_SECS,

    DEF_ASA_Cache_SystemPolicy,
    DEF_FlowControl_Start,
    DEF_FlowControl_USOClient,
    DEF_Template_Path,

    DEF_Authentication_PAM_ChgPwdAllowedList,
    DEF_Authentication_SetLoginIDToCookie,

    DEF_Cookie_Domain,
    DEF_Cookie_Path,

    DEF_OnlySendCookieOnHTTPS,

    DEF_Portlet_EnableIntegratedLogin,
    DEF_Portlet_IntegratedLoginPAMID,
    DEF_Portlet_USOWebAppContextPath,
    DEF_Portlet_USOClientRequestURI,

    DEF_Installation_EnableInstallFromWeb,
    DEF_Installation_EnableUpgradeFromWeb,

    DEF_Installation_TrustedLocation,
    DEF_Installation_Version,
    DEF_Installation_ForwardToDoLaunchAfterInstalled,
    DEF_Installation_ForwardToShowAppListIfNotInstalled,
    DEF_Installation_ShowUpgrade,
    DEF_Installation_ShowUSOClientInstallerURL,

    DEF_Language_WebPage_Charset,
    DEF_Language_MsgFile_Encoding,
    DEF_Language_Locale_Language,
    DEF_Language_Locale_Country,

    DEF_Custom_WaitTillUSOCompleteDownload,
    DEF_Custom_LogoutWhenUnloadShowAppList,
    DEF_AM4_DEFAULT_PAM,

    DEF_Custom_AppListStyle,
    DEF_Biometric_Check,
    DEF_Biometric_LoginModule
  };

  @Override
  public IAttributeDefinition[] getAttributeDefinitions() {
    // Returns the shared static array itself, not a copy, so a caller that writes into it changes
    // the definitions for every instance.
    return ATTRIBUTE_DEFINITIONS;
  }

  @Override
  public void initialize(IServerContext ctx, IBaseObject baseObj)  {
    // Throws ClassCastException when baseObj is not an IConfiguration. The ctx argument is not
    // stored.
    this.configuration = (IConfiguration)baseObj;
  }

  /**
   * Populated by the static block below. Because it is declared after ATTRIBUTE_DEFINITIONS, that
   * array is already filled when the block runs.
   */
  public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP;

  static {
    // Built once at class load from the definition array. getAttributeDefinitionMap hands this
    // same map to every caller.
    ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
  }

  /**
   * Returns null when the configuration yields no UUID for AM4_DEFAULT_PAM. Otherwise it returns
   * whatever the repository cache holds for that UUID.
   */
  public IAuthnRealm getCachedDefaultAuthnRealm() {
    // Only the UUID is read from the configuration, and the realm object itself comes from the
    // repository cache instead.
    String uuid = this.configuration.getAttributeBaseObjectValueUUID(ATTR_AM4_DEFAULT_PAM);
    IAuthnRealm defaultRealm = null;
    // Skipping the lookup on a null UUID avoids querying the repository, and the null defaultRealm
    // is returned unchanged.
    if ( uuid != null ) {
      // The cast relies on the cached object of class AuthnRealm being an IAuthnRealm, and the
      // repository's result is passed through as is.
      defaultRealm = (IAuthnRealm)RealmRepository.getInstance().getCachedAuthnObjectByUUID(EnumConstant.ObjectClass.AuthnRealm, uuid);
    }

    return defaultRealm;
  }

  public IAuthnRealm getAM4DefaultPam() {
    // Unlike getCachedDefaultAuthnRealm, this bypasses the repository cache and resolves the
    // object through the configuration. The definition sets no default, so what an unset value
    // yields is decided by that lookup.
    return (IAuthnRealm)this.configuration.getAttributeBaseObjectValueWithDefault(ATTR_AM4_DEFAULT_PAM);
  }

  @Override
  public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
    return ATTRIBUTE_DEFINITIONS_MAP;
  }

  /**
   * The result holds every name in ATTRIBUTES plus any extra names the configuration stores. For
   * example, if the configuration stores Cookie.Domain and an undeclared key X, the map contains
   * all declared names plus X.
   */
  public Map<String, Object> getAttributeNameValuesMap() {
    // HashMap keeps no iteration order and accepts null values, so a name whose lookup yields null
    // still appears as a key.
    Map<String, Object> maps = new HashMap<>();
    // This first pass makes declared names appear even when the configuration has never stored
    // them.
    for( String name: ATTRIBUTES ) {
      maps.put(name, this.configuration.getAttributeValueWithDefault(name));
    }
    // This second pass adds stored names missing from ATTRIBUTES. Names in both are put twice with
    // the same lookup call, and the later put replaces the earlier entry.
    for( String name: this.configuration.getAttributeNames() ) {
      maps.put(name,  this.configuration.getAttributeValueWithDefault(name));
    }

    return maps;
  }
}

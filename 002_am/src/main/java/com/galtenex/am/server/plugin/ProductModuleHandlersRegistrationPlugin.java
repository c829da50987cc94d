/*
 * Registers the server's built-in handler classes, key providers, event listeners, commands and
 * attribute templates with the server context when the plugin loads, and removes part of them
 * again when it unloads. Static tables list the classes, and load walks each table in turn and
 * calls the matching add method on the context. Rows in otherHandlers may name a class by string;
 * such a class is resolved with Class.forName, and one that cannot be loaded is skipped instead of
 * failing the load. The licence is read after the system key provider is added, and it gates the
 * application handlers, the end-to-end login modules, the data protection module and the token
 * vendor handlers. Unload relies on the context and listener objects that load stores in instance
 * fields, and error logging reads the static vendors list that only load sets, so load must run
 * first.
 */
package com.galtenex.am.server.plugin;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeTemplate;
import com.galtenex.am.core.IBulkJobHandler;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IKeyInfoSetHandler;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.accmgmt.BizApp;
import com.galtenex.am.core.accmgmt.ConflictingRolePolicy;
import com.galtenex.am.core.accmgmt.DefaultLocationRestrictionHandler;
import com.galtenex.am.core.accmgmt.DefaultTimeRestrictionHandler;
import com.galtenex.am.core.accmgmt.GroupMembershipRestrictionHandler;
import com.galtenex.am.core.accmgmt.IAccessRestrictionHandler;
import com.galtenex.am.core.accmgmt.LoginAccountConfiguration;
import com.galtenex.am.core.accmgmt.PhysicalAccessApp;
import com.galtenex.am.core.accmgmt.TimeRestrictionHandler;
import com.galtenex.am.core.accmgmt.WSAConfiguration;
import com.galtenex.am.core.accmgmt.WebApp;
import com.galtenex.am.core.auth.BRTokenLogin;
import com.galtenex.am.core.auth.BasicLoginPolicy;
import com.galtenex.am.core.auth.BiometricLogin;
import com.galtenex.am.core.auth.BiometricLoginPolicy;
import com.galtenex.am.core.auth.CertificateDNLookup;
import com.galtenex.am.core.auth.CompositeLogin;
import com.galtenex.am.core.auth.DesktopLoginConfiguration;
import com.galtenex.am.core.auth.DummyLookup;
import com.galtenex.am.core.auth.ILoginHandler;
import com.galtenex.am.core.auth.ILoginPolicyHandler;
import com.galtenex.am.core.auth.JdbcLookup;
import com.galtenex.am.core.auth.LdapLogin;
import com.galtenex.am.core.auth.LdapLookup;
import com.galtenex.am.core.auth.LunaSAE2EELoginModuleHandler;
import com.galtenex.am.core.auth.ModifyLoginAccountCommand;
import com.galtenex.am.core.auth.MultiChoiceLogin;
import com.galtenex.am.core.auth.MultiChoiceLookup;
import com.galtenex.am.core.auth.OATHTokenLogin;
import com.galtenex.am.core.auth.QAndAKBALogin;
import com.galtenex.am.core.auth.RSATokenLogin;
import com.galtenex.am.core.auth.RadiusLogin;
import com.galtenex.am.core.auth.ResetPasswordCommand;
import com.galtenex.am.core.auth.ResponseOnlyTokenLogin;
import com.galtenex.am.core.auth.SAMLWebBrwsSSOLookupLoginModule;
import com.galtenex.am.core.auth.SMSOTPLogin;
import com.galtenex.am.core.auth.SSLClientCertificateLogin;
import com.galtenex.am.core.auth.SafenetPHEFTLoginModuleHandler;
import com.galtenex.am.core.auth.SmsOtpTokenHandler;
import com.galtenex.am.core.auth.SystemLookup;
import com.galtenex.am.core.auth.SystemPasswordBasic;
import com.galtenex.am.core.auth.TrustExternalLoginHandler;
import com.galtenex.am.core.auth.VascoDP110Login;
import com.galtenex.am.core.auth.VascoDP4WebLogin;
import com.galtenex.am.core.auth.VascoTokenLogin;
import com.galtenex.am.core.auth.contextual.BasicContextualAuthnPolicy;
import com.galtenex.am.core.auth.contextual.IContextualAuthnPolicyHandler;
import com.galtenex.am.core.biometrics.BasicBiometricPolicyHandler;
import com.galtenex.am.core.biometrics.IBiometricPolicyHandler;
import com.galtenex.am.core.dataprotect.IDataProtectionHandler;
import com.galtenex.am.core.dataprotect.UnidirectionalDataProtection;
import com.galtenex.am.core.esso.ESSOClientConfiguration;
import com.galtenex.am.core.esso.ESSOServerConfiguration;
import com.galtenex.am.core.event.AuditWriter;
import com.galtenex.am.core.event.CoordinateMessageFactory;
import com.galtenex.am.core.event.DefaultMessageFactory;
import com.galtenex.am.core.event.EmailAddressTranslator;
import com.galtenex.am.core.event.EmailDeliverer;
import com.galtenex.am.core.event.HttpDeliverer;
import com.galtenex.am.core.event.IAddressTranslator;
import com.galtenex.am.core.event.IDeliveryChannelHandler;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.MobileAddressTranslator;
import com.galtenex.am.core.event.NumericMobileAddressTranslator;
import com.galtenex.am.core.event.RawHttpDeliverer;
import com.galtenex.am.core.event.SMPPDeliverer;
import com.galtenex.am.core.event.SNMPDeliverer;
import com.galtenex.am.core.event.SystemEventLogger;
import com.galtenex.am.core.event.TokenPinMailerCoordinateMessageFactory;
import com.galtenex.am.core.event.UCMMessageFactory;
import com.galtenex.am.core.impl.BsafeAsymmetricKeyTemplate;
import com.galtenex.am.core.impl.BsafeSymmetricKeyTemplate;
import com.galtenex.am.core.impl.BulkJobConfiguration;
import com.galtenex.am.core.impl.EncryptionKeyRulesConfiguration;
import com.galtenex.am.core.impl.EventPersister;
import com.galtenex.am.core.impl.JceAsymmetricKeyTemplate;
import com.galtenex.am.core.impl.JceSymmetricKeySet;
import com.galtenex.am.core.impl.JceSymmetricKeyTemplate;
import com.galtenex.am.core.impl.JcprovSymmetricKeyTemplate;
import com.galtenex.am.core.impl.ModifyGroupCommand;
import com.galtenex.am.core.impl.ModifyUserCommand;
import com.galtenex.am.core.impl.PheftDpkKeyTemplate;
import com.galtenex.am.core.impl.Pkcs11AsymmetricKeyTemplate;
import com.galtenex.am.core.impl.Pkcs11KeyProvider;
import com.galtenex.am.core.impl.Pkcs11SymmetricKeyTemplate;
import com.galtenex.am.core.impl.RsaBsafeKeyProvider;
import com.galtenex.am.core.impl.SafenetJcprovKeyProvider;
import com.galtenex.am.core.impl.SafenetPheftKeyProvider;
import com.galtenex.am.core.impl.SmsOtpTokenPolicy;
import com.galtenex.am.core.impl.SystemKeyProvider;
import com.galtenex.am.core.impl.UserResponseCollector;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.AS400TargetResource;
import com.galtenex.am.core.privpwd.ConnectorIBMSystem;
import com.galtenex.am.core.privpwd.ConnectorSAP;
import com.galtenex.am.core.privpwd.ConnectorWeblogic;
import com.galtenex.am.core.privpwd.ConnectorWebsphere;
import com.galtenex.am.core.privpwd.ConnectorWindows;
import com.galtenex.am.core.privpwd.ESXiTargetResource;
import com.galtenex.am.core.privpwd.FTPTargetResource;
import com.galtenex.am.core.privpwd.GenericJdbcTargetResource;
import com.galtenex.am.core.privpwd.GenericSSHTargetResource;
import com.galtenex.am.core.privpwd.GenericTelnetTargetResource;
import com.galtenex.am.core.privpwd.HttpTargetResource;
import com.galtenex.am.core.privpwd.JdbcTargetResource;
import com.galtenex.am.core.privpwd.JdbcTargetResourceStoreHandler;
import com.galtenex.am.core.privpwd.LdapTargetResource;
import com.galtenex.am.core.privpwd.NetworkDeviceTargetResource;
import com.galtenex.am.core.privpwd.RDPTargetResource;
import com.galtenex.am.core.privpwd.SSHCiscoTargetResource;
import com.galtenex.am.core.privpwd.SSHHuaweiFirewallTargetResource;
import com.galtenex.am.core.privpwd.SSHTopsecTargetResource;
import com.galtenex.am.core.privpwd.TN3270TargetResource;
import com.galtenex.am.core.privpwd.TagBySafe;
import com.galtenex.am.core.privpwd.TagByTargetResourceType;
import com.galtenex.am.core.privpwd.TelnetCiscoTargetResource;
import com.galtenex.am.core.privpwd.TelnetHuaweiFirewallTargetResource;
import com.galtenex.am.core.privpwd.TelnetHuaweiSwitchTargetResource;
import com.galtenex.am.core.privpwd.TelnetUnixTargetResource;
import com.galtenex.am.core.privpwd.UCMAccessPolicy;
import com.galtenex.am.core.privpwd.UCMConfiguration;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerCustom;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerCuteFTP;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerExceed;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerIBMDataStudio;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerIE;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerIEWithBasicAuthentication;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerMstsc;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerPCommTN3270;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerPCommTN5250;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerPLSQLDeveloper;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerPutty;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerSAPGUI;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerSQLPlus;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerSQLServerManagementStudio;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerSSHSecureFileTransfer;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerSecureCRT;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerTeraTerm;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerToadForOracle;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerVNCViewer;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerVSphereClient;
import com.galtenex.am.core.privpwd.UCMLauncherHandlerWinSCP;
import com.galtenex.am.core.privpwd.UnixTargetResource;
import com.galtenex.am.core.privpwd.WindowsServiceTargetResource;
import com.galtenex.am.core.privpwd.WindowsTargetResource;
import com.galtenex.am.core.privpwd.WindowsTaskSchedulerTargetResource;
import com.galtenex.am.core.pwdbasic.IPasswordExpiryPolicyHandler;
import com.galtenex.am.core.pwdbasic.PasswordExpiryPolicyHandler;
import com.galtenex.am.core.sso_integ.AutoProvisioningLogin;
import com.galtenex.am.core.sso_integ.AutoProvisioningLookup;
import com.galtenex.am.core.tokenmgmt.BRTokenFMHandler;
import com.galtenex.am.core.tokenmgmt.BRTokenHandler;
import com.galtenex.am.core.tokenmgmt.BRTokenPolicy;
import com.galtenex.am.core.tokenmgmt.CmdAssignToken;
import com.galtenex.am.core.tokenmgmt.CmdChangeStaticPassword;
import com.galtenex.am.core.tokenmgmt.CmdChgTokenStatus;
import com.galtenex.am.core.tokenmgmt.CmdDeleteToken;
import com.galtenex.am.core.tokenmgmt.CmdGetUnlockTokenCode;
import com.galtenex.am.core.tokenmgmt.CmdModifyTokenAttrs;
import com.galtenex.am.core.tokenmgmt.CmdResetStaticPassword;
import com.galtenex.am.core.tokenmgmt.CmdResyncToken;
import com.galtenex.am.core.tokenmgmt.ITokenPolicyHandler;
import com.galtenex.am.core.tokenmgmt.ITokenStoreHandler;
import com.galtenex.am.core.tokenmgmt.ITokenVendorHandler;
import com.galtenex.am.core.tokenmgmt.NAFTokenPolicy;
import com.galtenex.am.core.tokenmgmt.NAFTokenService;
import com.galtenex.am.core.tokenmgmt.OATHTokenHandler;
import com.galtenex.am.core.tokenmgmt.OATHTokenPolicy;
import com.galtenex.am.core.tokenmgmt.RSATokenHandler;
import com.galtenex.am.core.tokenmgmt.RSATokenPolicy;
import com.galtenex.am.core.tokenmgmt.ShanghaiDonglianDynamicCodeToken;
import com.galtenex.am.core.tokenmgmt.SystemTokenStore;
import com.galtenex.am.core.tokenmgmt.TokenImportBulkJob;
import com.galtenex.am.core.tokenmgmt.TokenImportConfiguration;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_EracomHsm;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_NCipherHsm;
import com.galtenex.am.core.tokenmgmt.TokenPolicyHandler_SafenetHsm;
import com.galtenex.am.core.tokenmgmt.TokenServiceImpl;
import com.galtenex.am.core.tokenmgmt.VascoKernelParameters;
import com.galtenex.am.core.tokenmgmt.VascoMultiDevice;
import com.galtenex.am.core.tokenmgmt.VascoToken;
import com.galtenex.am.core.workflow.AdminWorkflowConfiguration;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.ADLdapUserStore;
import com.galtenex.am.infra.DummyUserStore;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.infra.JdbcUserStoreV2;
import com.galtenex.am.infra.LdapUserStore;
import com.galtenex.am.infra.NAFServiceProviderHandler;
import com.galtenex.am.infra.NovelleDirectoryUserStore;
import com.galtenex.am.infra.OpenLdapUserStore;
import com.galtenex.am.infra.SunDSUserStore;
import com.galtenex.am.infra.TAMLdapUserStore;
import com.galtenex.am.report.ReportConfiguration;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IPlugin;
import com.galtenex.am.server.IPluginContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.util.ClassUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A plugin whose instance keeps the server context and three event listeners between load and
 * unload, so both calls must go to the same object.
 */
public class ProductModuleHandlersRegistrationPlugin implements IPlugin {

    /**
     * Static and package-visible so that the static helpers classForName and newInstanceForName
     * can log without an instance.
     */
    static Logger logger = Logger.getLogger(ProductModuleHandlersRegistrationPlugin.class);

    /**
     * Set at the start of load from the plugin context, and used by unload without a null check,
     * so unload assumes load has already run on this object.
     */
    private IServerContext serverContext;
    /**
     * Kept so that unload can pass the same listener instance to removeEventListener that load
     * passed to addEventListener.
     */
    private SystemEventLogger systemEventLogger;
    /**
     * Kept so that unload can pass the same instance to removeEventListener, and cleared to null
     * afterwards.
     */
    private EventPersister eventPersister;
    /**
     * The audit listener, registered second in load; unload detaches this same object and then
     * clears the field.
     */
    private AuditWriter persistentAuditor;

    /**
     * The id is derived from the runtime class through ClassUtil rather than from a literal, so
     * renaming the class changes the id.
     */
    @Override
    public String getId() {
        return ClassUtil.getClassShortName(getClass());
    }

    /**
     * A fixed version string that does not depend on the licence or on what was registered.
     */
    @Override
    public String getVersion() {
        return "0.1";
    }

    // {handler class or class name, object class, handler interface[, enabled flag]}
    static Object otherHandlers[][] = {
        {BasicLoginPolicy.class,
         EnumConstant.ObjectClass.LoginPolicy,
         ILoginPolicyHandler.class},
        {BasicContextualAuthnPolicy.class,
         EnumConstant.ObjectClass.ContextualAuthnPolicy,
         IContextualAuthnPolicyHandler.class},
        {BiometricLoginPolicy.class,
         EnumConstant.ObjectClass.LoginPolicy,
         ILoginPolicyHandler.class},
        {PasswordExpiryPolicyHandler.class,
         EnumConstant.ObjectClass.PasswordExpiryPolicy,
         IPasswordExpiryPolicyHandler.class},
        {VascoKernelParameters.class.getName(),
         EnumConstant.ObjectClass.TokenPolicy,
         IModuleHandler.class},
// token policy handlers
        {SmsOtpTokenPolicy.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {RSATokenPolicy.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {OATHTokenPolicy.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {TokenPolicyHandler_EracomHsm.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {BRTokenPolicy.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {NAFTokenPolicy.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {TokenPolicyHandler_SafenetHsm.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {TokenPolicyHandler_NCipherHsm.class,
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},
        {"com.galtenex.am.core.tokenmgmt.ShanghaiDonglianDCPolicy",
         EnumConstant.ObjectClass.TokenPolicy,
         ITokenPolicyHandler.class},

        {"com.galtenex.am.core.auth.ShanghaiDonglianDCLogin",
         EnumConstant.ObjectClass.LoginModule,
         ILoginHandler.class},


        {SystemTokenStore.class,
         EnumConstant.ObjectClass.TokenStore,
         ITokenStoreHandler.class},

// delivery channels
        {EmailDeliverer.class,
         EnumConstant.ObjectClass.DeliveryChannel,
         IDeliveryChannelHandler.class},
        {HttpDeliverer.class,
         EnumConstant.ObjectClass.DeliveryChannel,
         IDeliveryChannelHandler.class},
        {SMPPDeliverer.class,
         EnumConstant.ObjectClass.DeliveryChannel,
         IDeliveryChannelHandler.class},
        {SNMPDeliverer.class,
         EnumConstant.ObjectClass.DeliveryChannel,
         IDeliveryChannelHandler.class},
        {RawHttpDeliverer.class,
        EnumConstant.ObjectClass.DeliveryChannel,
        IDeliveryChannelHandler.class},

//message templates
        {DefaultMessageFactory.class,
         EnumConstant.ObjectClass.MessageTemplate,
         IMessageTemplate.class},
        {CoordinateMessageFactory.class,
         EnumConstant.ObjectClass.MessageTemplate,
         IMessageTemplate.class},
        {TokenPinMailerCoordinateMessageFactory.class,
         EnumConstant.ObjectClass.MessageTemplate,
         IMessageTemplate.class},
        {UCMMessageFactory.class,
         EnumConstant.ObjectClass.MessageTemplate,
         IMessageTemplate.class},

//access restriction handlers
        {TimeRestrictionHandler.class,
         EnumConstant.ObjectClass.Condition,
         IAccessRestrictionHandler.class},
        {GroupMembershipRestrictionHandler.class,
         EnumConstant.ObjectClass.Condition,
         IAccessRestrictionHandler.class},

//workflow
        {UserResponseCollector.class,
         EnumConstant.ObjectClass.ResponseConfig,
         IModuleFeature.IUserResponseCollector.class},
        {DefaultLocationRestrictionHandler.class,
         EnumConstant.ObjectClass.LocationRestriction,
         IAccessRestrictionHandler.class},
        {DefaultTimeRestrictionHandler.class,
         EnumConstant.ObjectClass.TimeRestriction,
         IAccessRestrictionHandler.class},
        {JceSymmetricKeySet.class,
         EnumConstant.ObjectClass.KeyInfoSet,
         IKeyInfoSetHandler.class},

        {AdminWorkflowConfiguration.class,
         EnumConstant.ObjectClass.Configuration,
         IModuleHandler.class},
        {EncryptionKeyRulesConfiguration.class,
         EnumConstant.ObjectClass.Configuration,
         IModuleHandler.class},
        {UCMConfiguration.class,
         EnumConstant.ObjectClass.Configuration,
         IModuleHandler.class},
        {UCMAccessPolicy.class,
         EnumConstant.ObjectClass.Configuration,
         IModuleHandler.class},
        {ServerMonitoringConfiguration.class,
         EnumConstant.ObjectClass.Configuration,
         IModuleHandler.class},
        {ConflictingRolePolicy.class,
         EnumConstant.ObjectClass.Configuration,
         IModuleHandler.class},
        {WSAConfiguration.class,
        EnumConstant.ObjectClass.Configuration,
        IModuleHandler.class},
        {TokenImportConfiguration.class,
        EnumConstant.ObjectClass.Configuration,
        IModuleHandler.class},
        {LoginAccountConfiguration.class,
        EnumConstant.ObjectClass.Configuration,
        IModuleHandler.class},
        {NAFServiceProviderHandler.class,
        EnumConstant.ObjectClass.NAFServiceProvider,
        IModuleHandler.class},
        {ReportConfiguration.class,
        EnumConstant.ObjectClass.Configuration,
        IModuleHandler.class},
        {BulkJobConfiguration.class,
        EnumConstant.ObjectClass.Configuration,
        IModuleHandler.class},

// Password Management - Target Resources
        {JdbcTargetResource.class.getName(),
         EnumConstant.ObjectClass.PasswordTargetResource,
         IModuleHandler.class},
        {GenericJdbcTargetResource.class.getName(),
        EnumConstant.ObjectClass.PasswordTargetResource,
        IModuleHandler.class},
         {UnixTargetResource.class.getName(),
         EnumConstant.ObjectClass.PasswordTargetResource,
         IModuleHandler.class},
        {TelnetUnixTargetResource.class.getName(),
         EnumConstant.ObjectClass.PasswordTargetResource,
         IModuleHandler.class},
         {WindowsTargetResource.class.getName(),
         EnumConstant.ObjectClass.PasswordTargetResource,
         IModuleHandler.class},
         {WindowsServiceTargetResource.class.getName(),
          EnumConstant.ObjectClass.PasswordTargetResource,
          IModuleHandler.class},
         {WindowsTaskSchedulerTargetResource.class.getName(),
          EnumConstant.ObjectClass.PasswordTargetResource,
          IModuleHandler.class},
        {JdbcTargetResourceStoreHandler.class.getName(),
         EnumConstant.ObjectClass.TargetResourceStore,
         IModuleHandler.class},
        {TelnetCiscoTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},
         {SSHCiscoTargetResource.class.getName(), 
          EnumConstant.ObjectClass.PasswordTargetResource, 
           IModuleHandler.class},
        {RDPTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {AS400TargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {SSHTopsecTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {SSHHuaweiFirewallTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {TelnetHuaweiFirewallTargetResource.class.getName(),
         EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},
        {TelnetHuaweiSwitchTargetResource.class.getName(),
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {ESXiTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {GenericSSHTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {GenericTelnetTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {FTPTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {LdapTargetResource.class.getName(), 
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {TN3270TargetResource.class.getName(),
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {HttpTargetResource.class.getName(),
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
        {NetworkDeviceTargetResource.class.getName(),
        EnumConstant.ObjectClass.PasswordTargetResource, 
        IModuleHandler.class},
         {ConnectorIBMSystem.class.getName(), 
         EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},
         {ConnectorWeblogic.class.getName(), 
         EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},
         {ConnectorWebsphere.class.getName(), 
         EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},
         {ConnectorWindows.class.getName(), 
         EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},
         {ConnectorSAP.class.getName(), 
         EnumConstant.ObjectClass.PasswordTargetResource, 
         IModuleHandler.class},

// Password Management - Tagging Rules 
        {TagByTargetResourceType.class.getName(), 
        EnumConstant.ObjectClass.DynamicCredTag, 
        IModuleHandler.class},
        {TagBySafe.class.getName(), 
        EnumConstant.ObjectClass.DynamicCredTag, 
        IModuleHandler.class},

//UCM Launchers
        {UCMLauncherHandlerCustom.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerCuteFTP.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerExceed.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerIBMDataStudio.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerIE.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerIEWithBasicAuthentication.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerMstsc.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerPCommTN3270.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerPCommTN5250.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerPLSQLDeveloper.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerPutty.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerSecureCRT.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerSQLPlus.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerSQLServerManagementStudio.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerSSHSecureFileTransfer.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerTeraTerm.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerToadForOracle.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerVNCViewer.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerVSphereClient.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerWinSCP.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        {UCMLauncherHandlerSAPGUI.class.getName(), 
        EnumConstant.ObjectClass.UCMLauncher, 
        IModuleHandler.class},
        
        {ESSOServerConfiguration.class, EnumConstant.ObjectClass.Configuration,IModuleHandler.class},
        {ESSOClientConfiguration.class, EnumConstant.ObjectClass.Configuration, IModuleHandler.class},
        {DesktopLoginConfiguration.class, EnumConstant.ObjectClass.Configuration, IModuleHandler.class},

        {BasicBiometricPolicyHandler.class, EnumConstant.ObjectClass.BiometricPolicy, IBiometricPolicyHandler.class},
    };

    /**
     * Each class here is registered only if the licence's UAM application types contain its simple
     * name exactly. For example, BizApp is added only when the list holds "BizApp", and a value
     * such as "bizapp" would not match.
     */
    static Class uamAppHandlers[] = {
        BizApp.class,
        WebApp.class,
        PhysicalAccessApp.class,
    };

    /**
     * Registered without any licence check. SAMLWebBrwsSSOLookupLoginModule appears both here and
     * in loginModuleHandlers, so it is added once as a lookup handler and once as a login handler,
     * and unload removes it from both.
     */
    static Class lookupModuleHandlers[] = {
        SystemLookup.class,
        LdapLookup.class,
        JdbcLookup.class,
        DummyLookup.class,
        CertificateDNLookup.class,
        AutoProvisioningLookup.class,
        MultiChoiceLookup.class,
        SAMLWebBrwsSSOLookupLoginModule.class,
    };

    /**
     * Registered without any licence check and removed by index in unload. The login modules that
     * load adds under the E2EEABASE licence flag are not in this table.
     */
    static Class loginModuleHandlers[] = {
        SystemPasswordBasic.class,
        LdapLogin.class,
        TrustExternalLoginHandler.class,
        RadiusLogin.class,
        SMSOTPLogin.class,
        SSLClientCertificateLogin.class,
        VascoTokenLogin.class,
        RSATokenLogin.class,
        OATHTokenLogin.class,
        CompositeLogin.class,
        QAndAKBALogin.class,
        VascoDP4WebLogin.class,
        VascoDP110Login.class,
        ResponseOnlyTokenLogin.class,
        BRTokenLogin.class,
        AutoProvisioningLogin.class,
        MultiChoiceLogin.class,
        BiometricLogin.class,
        SAMLWebBrwsSSOLookupLoginModule.class,
    };

    /**
     * User store handler classes, which load adds and unload removes with matching index loops
     * over this same array.
     */
    static Class userStoreHandlers[] = {
        LdapUserStore.class,
        JdbcUserStore.class,
        JdbcUserStoreV2.class,
        OpenLdapUserStore.class,
        ADLdapUserStore.class,
        DummyUserStore.class,
        TAMLdapUserStore.class,
        SunDSUserStore.class,
        NovelleDirectoryUserStore.class,
    };

    /**
     * Each row holds the implementation in column 0 and the interface in column 1. Load reads them
     * in that order but passes the interface first to addRegisteredClass.
     */
    static Class registeredClasses[][] = {
        {EmailAddressTranslator.class, IAddressTranslator.class},
        {MobileAddressTranslator.class, IAddressTranslator.class},
        {NumericMobileAddressTranslator.class, IAddressTranslator.class},

        {ModifyUserCommand.class, ICommand.class},
        {ResetPasswordCommand.class, ICommand.class},
        {ModifyGroupCommand.class, ICommand.class},

        {CmdResyncToken.class, ICommand.class},
        {CmdDeleteToken.class, ICommand.class},
        {CmdChangeStaticPassword.class,ICommand.class},
        {CmdResetStaticPassword.class,ICommand.class},
        {CmdChgTokenStatus.class,ICommand.class},
        {CmdGetUnlockTokenCode.class,ICommand.class},
        {CmdAssignToken.class,ICommand.class},
        {CmdModifyTokenAttrs.class,ICommand.class},
        {ModifyLoginAccountCommand.class,ICommand.class},

        {TokenImportBulkJob.class,IBulkJobHandler.class},
    };

    /**
     * Each template is built with its no-arg constructor during load. A failure is caught per
     * template, so a missing provider library for one template does not stop the rest from
     * registering.
     */
    static Class attributeTemplates[] = {
        JceSymmetricKeyTemplate.class,
        JceAsymmetricKeyTemplate.class,
        Pkcs11SymmetricKeyTemplate.class,
        Pkcs11AsymmetricKeyTemplate.class,
        PheftDpkKeyTemplate.class,
        JcprovSymmetricKeyTemplate.class,
        BsafeSymmetricKeyTemplate.class,
        BsafeAsymmetricKeyTemplate.class,
    };

    /**
     * Filled by load from the licence's token vendor list, and read only by logHandlerClassError.
     * It is static, so every instance shares it and the last load wins. It stays null until load
     * sets it, so logHandlerClassError must not receive either of its two checked names before
     * then.
     */
    private static List<String> vendors;

    /**
     * Builds the ordered list of licensed token vendor keys, each with a stub. A stub is either a
     * ready handler object produced by a factory method or a class name that load resolves and
     * instantiates later.
     */
    private class TokenVendorHandlerRegistrar {
        /**
         * Vendor keys taken from the licence's TOKENVENDORS attribute; register consults this set
         * for every candidate key.
         */
        private HashSet<String> licencedVendors;

        /**
         * Reads the licensed keys first and only then tries each known key, so register never sees
         * an empty set before the licence is parsed.
         */
        TokenVendorHandlerRegistrar(LicenceModule.Licence licence) {
            licencedVendors = new HashSet<String>();

            // A missing attribute yields an empty array, so no vendor registers. The parts are
            // kept exactly as split, without trimming, so "RSA,OATH" gives {"RSA","OATH"}, while
            // "RSA, OATH" gives " OATH", which matches no key below.
            String s = (String) licence.getUASModule().getAttributes().get("TOKENVENDORS");
            String tvs[] = (s == null) ? new String[0] : s.split(",");
            for (String v : tvs)
                licencedVendors.add(v);
            logger.info("Licensed Token Vendors: " + licencedVendors);

            // The factory calls run before register checks the licence, because arguments are
            // evaluated first, so these objects are built even for keys that are not licensed.
            register("VASCO", VascoToken.newInstance());
            register("VASCO_MULTI_DEVICE", VascoMultiDevice.newInstance());
            // The four FM keys use two factory methods: the ERACOM and SAFENET keys both call
            // newInstanceWithEracomHsm, and the NCIPHER and THALES keys both call
            // newInstanceWithNCipherHsm. Each result is registered under its own key.
            register("VASCO_FM_ERACOM", VascoToken.newInstanceWithEracomHsm());
            register("VASCO_FM_NCIPHER",VascoToken.newInstanceWithNCipherHsm());
            register("VASCO_FM_SAFENET", VascoToken.newInstanceWithEracomHsm());
            register("VASCO_FM_THALES", VascoToken.newInstanceWithNCipherHsm());

            // From here on the stubs are class names, so nothing is loaded or built unless the key
            // is licensed and load later resolves the name.
            register("RSA", RSATokenHandler.class.getName());
            register("OATH", OATHTokenHandler.class.getName());
            register("SMS", SmsOtpTokenHandler.class.getName());
            register("BRTOKEN", BRTokenHandler.class.getName());
            register("NAF_EXTERNAL", NAFTokenService.class.getName());
            register("BRTOKEN_FM_SAFENET", BRTokenFMHandler.class.getName());
            register("SHDLDC", ShanghaiDonglianDynamicCodeToken.class.getName());
        }

        /**
         * Appends the key and its stub at the same index of the two lists only when the key is
         * licensed, which keeps the lists parallel for getVendor and getStub. The result reports
         * whether the key was licensed, and a key passed twice would be added twice.
         */
        boolean register(String vendor, Object stub) {
            boolean b = licencedVendors.contains(vendor);
            if (b) {
                handlerVendors.add(vendor);
                handlerStubs.add(stub);
            }
            return b;
        }

        /**
         * Declared after the constructor, but field initializers run before the constructor body,
         * so both lists exist by the time the constructor calls register.
         */
        private ArrayList<String> handlerVendors = new ArrayList<String>();
        private ArrayList<Object> handlerStubs = new ArrayList<Object>();

        /**
         * The vendor at index i of handlerVendors belongs to the stub at the same index of
         * handlerStubs; load walks 0 to size()-1 and reads both.
         */
        int size() { return handlerVendors.size(); }
        Object getStub(int i) { return handlerStubs.get(i); }
        String getVendor(int i) { return handlerVendors.get(i); }
    }

    /**
     * The order of steps matters in two places: the key provider is added before the licence is
     * read, and the licence is read before every step it gates. Unconditional add calls below are
     * not wrapped in try blocks, so an exception from one of them leaves load and skips every
     * later step.
     */
    @Override
    public void load(IPluginContext pc) {
        serverContext = pc.getServerContext();

        // All three listeners are built from the same server context. Their references are stored
        // in fields so that unload can detach these exact objects.
        systemEventLogger = new SystemEventLogger(serverContext);
        eventPersister = new EventPersister(serverContext);
        persistentAuditor = new AuditWriter(serverContext);
        // The three listeners use a null first argument. The order here is the order of the add
        // calls; unload removes all three.
        serverContext.getEventService().addEventListener(null, systemEventLogger);
        serverContext.getEventService().addEventListener(null, persistentAuditor);
        serverContext.getEventService().addEventListener(null, eventPersister);

        // The licence reads the domain, whose encrypted attributes need this key provider.
        serverContext.addKeyProviderHandlerClass(SystemKeyProvider.class);
        // The licence object read here drives every later gate: application types, the E2EEABASE
        // and E2EEDP attributes, and the token vendor keys.
        LicenceModule.Licence licence = LicenceModule.getLicence(serverContext, serverContext.getCompleteServer());

        // Comes from getTokenVendors, a separate call from the TOKENVENDORS attribute that
        // TokenVendorHandlerRegistrar parses. This list only decides whether logHandlerClassError
        // allows a warning.
        vendors = Arrays.asList(licence.getUASModule().getTokenVendors());

        // The lookup, login and user store tables are registered in full, with no licence check
        // and no catch.
        for (int i = 0; i < lookupModuleHandlers.length; i++) {
            serverContext.addLookupModuleHandlerClass(lookupModuleHandlers[i]);
        }
        for (int i = 0; i < loginModuleHandlers.length; i++) {
            serverContext.addLoginModuleHandlerClass(loginModuleHandlers[i]);
        }

        for (int i = 0; i < userStoreHandlers.length; i++) {
            serverContext.addUserStoreHandlerClass(userStoreHandlers[i]);
        }
        // Further key providers are added after the licence read, without a licence check.
        serverContext.addKeyProviderHandlerClass(Pkcs11KeyProvider.class);

        serverContext.addKeyProviderHandlerClass(SafenetPheftKeyProvider.class);
        serverContext.addKeyProviderHandlerClass(SafenetJcprovKeyProvider.class);
        // RSA BSAFE HSM key provider
        serverContext.addKeyProviderHandlerClass(RsaBsafeKeyProvider.class);
        
        // The licensed type names are compared with each handler's simple class name, with no
        // package prefix.
        List<String> licencedUAMAppTypes = Arrays.asList(licence.getUAMModule().getAppTypes());
        for (int i = 0; i < uamAppHandlers.length; i++) {
            if (licencedUAMAppTypes.contains(uamAppHandlers[i].getSimpleName())) {
                // The three-argument addHandlerClass is reached through a cast to
                // BaseServerContext. The cast sits inside the try, so a context of another type
                // ends up in the catch instead of stopping load.
                try {
                    ((BaseServerContext)serverContext).addHandlerClass(uamAppHandlers[i], EnumConstant.ObjectClass.UserApplication, IApplication.IAppHandler.class);
                } catch (Throwable t) {
                    // None of these application classes has one of the two names that
                    // logHandlerClassError accepts, so it returns false for them and a failure
                    // here leaves no log entry.
                    if (logHandlerClassError(uamAppHandlers[i].getName()))
                        logger.warn("Failed to add handler class " + uamAppHandlers[i].getName(), t);
                }
            }
        }

        // Every row is resolved and, if enabled, added under its object class and handler
        // interface. A failing row is caught, so the remaining rows still register.
        for (int i = 0; i < otherHandlers.length; i++) {
            // A Class element is returned as it is, and a String element is loaded by name. A name
            // that cannot be loaded gives null, and the check below then skips that row.
            Class c = classForName(otherHandlers[i][0]);
            // A row with three elements is always enabled. A fourth element must equal
            // Boolean.TRUE, so Boolean.FALSE or the string "true" would disable the row. Every row
            // in the table has three elements, so every resolvable row is added.
            if ((otherHandlers[i].length <= 3 || Boolean.TRUE.equals(otherHandlers[i][3])) && c != null) {
                try {
                    ((BaseServerContext)serverContext).addHandlerClass(c, (EnumConstant.ObjectClass ) otherHandlers[i][1], (Class ) otherHandlers[i][2]);
                } catch (Throwable t) {
                    // A warning is written only for VascoKernelParameters, and only when the
                    // licence's vendor list contains "VASCO"; other failures are dropped silently.
                    if (logHandlerClassError(c.getName()))
                        logger.warn("Failed to add handler class " + c.getName(), t);
                }
            }
        }

            // The attribute must be present and equal the string "true" exactly, so a missing
            // attribute or a value such as "TRUE" leaves the E2EE login modules unregistered.
            boolean hasE2EEA_Base_Licence = licence.getUASModule().getAttributes().get("E2EEABASE") != null
                    && ((String )licence.getUASModule().getAttributes().get("E2EEABASE")).equals("true");

            if (hasE2EEA_Base_Licence) {
                serverContext.addLoginModuleHandlerClass(SafenetPHEFTLoginModuleHandler.class);
                // These two modules are optional and loaded by name. Either one that cannot be
                // loaded is skipped, and the modules around them are still added.
                Class cla = classForName("com.galtenex.am.core.auth.SafenetPSGLoginModule");
                if (cla != null) 
                    serverContext.addLoginModuleHandlerClass(cla);
                cla = classForName("com.galtenex.am.core.auth.E2EEviaPkcs11LoginModule");
                if (cla != null) 
                    serverContext.addLoginModuleHandlerClass(cla);

                serverContext.addLoginModuleHandlerClass(LunaSAE2EELoginModuleHandler.class);
            }

        // Both conditions are needed: the E2EEDP attribute must be present, and
        // hasE2EEDataProtection must report true.
        boolean hasE2EE_Data_Protection = licence.getUASModule().getAttributes().get("E2EEDP") != null
            && licence.getUASModule().hasE2EEDataProtection();

        // This call is not guarded by a try, so a failure here leaves load and skips token vendor
        // registration and everything after it.
        if (hasE2EE_Data_Protection)
            serverContext.addHandlerClass(UnidirectionalDataProtection.class, EnumConstant.ObjectClass.DataProtectionModule, IDataProtectionHandler.class);

        // The registrar holds only licensed keys, so this loop never touches a vendor that the
        // TOKENVENDORS attribute does not list.
        TokenVendorHandlerRegistrar tvhr = new TokenVendorHandlerRegistrar(licence);
        for (int i = 0; i < tvhr.size(); i++) {
            String vendor = tvhr.getVendor(i);
            // Starts as the stub's toString so that the warning can name the stub even when the
            // failure happens before the name is known more precisely.
            String clname = tvhr.getStub(i).toString();
            try {
                ITokenVendorHandler h = null;
                // A String stub is resolved and built with its no-arg constructor. An unresolvable
                // name skips the vendor without any warning from this method. A class of the wrong
                // type throws ClassCastException on the cast, and the catch below handles it.
                if (tvhr.getStub(i) instanceof String) {
                    clname = (String ) tvhr.getStub(i);
                    Class c = classForName(clname);
                    if (c == null)
                        continue;
                    h = (ITokenVendorHandler ) c.newInstance();
                } else if (tvhr.getStub(i) instanceof ITokenVendorHandler) {
                    h = (ITokenVendorHandler ) tvhr.getStub(i);
                    clname = h.getClass().getName();
                }
                // A stub of neither kind, including a null returned by a factory method, leaves h
                // null, so this call throws and the catch logs it. A vendor is added to the
                // factory only after initialize returns normally.
                h.initialize(serverContext, null);
                // The handler is stored under its licence key, for example "RSA" for
                // RSATokenHandler, so two keys that share a factory method still get separate
                // entries.
                TokenServiceImpl.TokenVendorHandlerFactory.addTokenVendorHandler(vendor, h);
                logger.info("Registered tokenVendorHandler " + vendor + " " + clname);
            } catch (Throwable e) {
                // Both branches write the same warning, so every failure to register a token
                // vendor handler is logged whatever logHandlerClassError returns.
                if (logHandlerClassError(clname))
                    logger.warn("Failed to register tokenVendorHandler " + vendor + " " + clname, e);
                else
                    logger.warn("Failed to register tokenVendorHandler " + vendor + " " + clname, e);
            }
        }

        // Registered without a licence check and without a catch, so a failing pair stops load
        // before the attribute templates are processed.
        for (int i = 0; i < registeredClasses.length; i++) {
            Class interfaceClass = registeredClasses[i][1];
            Class registeredClass = registeredClasses[i][0];
            serverContext.addRegisteredClass(interfaceClass, registeredClass);
        }

        for (Class<? extends IAttributeTemplate> templateClass : attributeTemplates) {
            try {
                // Each template needs an accessible no-arg constructor. A provider library missing
                // from the classpath shows up here as a Throwable, not as a failure when this
                // plugin loads.
                IAttributeTemplate template = templateClass.newInstance();
                serverContext.addAttributeDefinitionsFromTemplate(template);
            } catch (Throwable t) {
                // Only a ClassNotFoundException whose message starts with the jcprov package
                // prefix counts as an expected absence and is logged at info. Any other failure is
                // logged as a warning with its stack trace, and the loop goes on to the next
                // template.
                if (t instanceof ClassNotFoundException && t.getMessage() != null && t.getMessage().startsWith("eracom_tech.jcprov"))
                    logger.info("Safenet jcprov library is not detected, " + templateClass.getSimpleName() + " template will not be registered, msg=" + t.getMessage());
                else
                    logger.warn("Failed to register attribute template, template=" + templateClass + ", msg=" + t.getMessage(), t);
            }
        }
        // Runs after all built-in handlers are in place; unload calls the matching unload with the
        // same context.
        RuleBasedPolicyExtension.load(serverContext);
        // An optional plugin that is loaded by name and, when found, receives the same plugin
        // context. Nothing keeps this instance; unload builds a new one from the same name.
        IPlugin idmRegPlugin = (IPlugin ) newInstanceForName("com.galtenex.idm.policy.IdmRegistrationPlugin");
        if (idmRegPlugin != null)
            idmRegPlugin.load(pc);
    }

    /**
     * Returns null when the class cannot be resolved or when instantiation raises one of the two
     * caught exceptions. An exception thrown by the constructor itself is not caught here and
     * reaches the caller.
     */
    static Object newInstanceForName(Object classOrString) {
        Class c = classForName(classOrString);
        if (c != null)
            try {
                return c.newInstance();
            } catch (InstantiationException e) {
                logger.warn("Failed to instantiate " + classOrString, e);
            } catch (IllegalAccessException e) {
                logger.warn("Failed to instantiate " + classOrString, e);
            }

        return null;
    }

    /**
     * Accepts either a Class, which is returned unchanged, or a fully qualified class name. Any
     * failure gives null, so callers must check the result before using it.
     */
    static Class classForName(Object classOrString) {
        try {
            if (classOrString instanceof Class)
                return (Class ) classOrString;
            // Class.forName with one argument uses this class's loader and initializes the class,
            // so a static initializer that fails also lands in the catch and gives null.
            return Class.forName((String ) classOrString);
        } catch (Throwable e) {
            // Logs only when logHandlerClassError accepts the name. Every other missing class
            // stays silent, which is how optional names such as the IDM plugin are skipped without
            // noise.
            if (logHandlerClassError((String )classOrString))
                logger.warn("Exception get Class.forName: " + classOrString, e);
            return null;
        }
    }

    /**
     * Reverses part of load: the three fixed handler tables, the system key provider, the
     * listeners, otherHandlers, the rule-based extension and the optional IDM plugin.
     */
    @Override
    public void unload(IPluginContext pc) {
        for (int i = 0; i < lookupModuleHandlers.length; i++) {
            serverContext.removeLookupModuleHandlerClass(lookupModuleHandlers[i]);
        }
        for (int i = 0; i < loginModuleHandlers.length; i++) {
            serverContext.removeLoginModuleHandlerClass(loginModuleHandlers[i]);
        }
        for (int i = 0; i < userStoreHandlers.length; i++) {
            serverContext.removeUserStoreHandlerClass(userStoreHandlers[i]);
        }
        serverContext.removeKeyProviderHandlerClass(SystemKeyProvider.class);

        // All three event listeners added in load are detached here.
        serverContext.getEventService().removeEventListener(null, systemEventLogger);
        serverContext.getEventService().removeEventListener(null, persistentAuditor);
        serverContext.getEventService().removeEventListener(null, eventPersister);
        // Clearing the fields drops this plugin's references to the detached listeners.
        systemEventLogger = null;
        persistentAuditor = null;
        eventPersister = null;

        // Every resolvable row is removed, whatever its enabled flag and whether its add succeeded
        // in load. Removal is keyed by class and object class only.
        for (int i = 0; i < otherHandlers.length; i++) {
            Class c = classForName(otherHandlers[i][0]);
            if (c != null)
                ((BaseServerContext)serverContext).removeHandlerClass(c, (EnumConstant.ObjectClass ) otherHandlers[i][1]);
        }
        // Mirrors the load of the rule-based extension against the same server context.
        RuleBasedPolicyExtension.unload(serverContext);

        // A fresh instance is built here, so the optional plugin's unload runs on a different
        // object from the one its load ran on.
        IPlugin idmRegPlugin = (IPlugin ) newInstanceForName("com.galtenex.idm.policy.IdmRegistrationPlugin");
        if (idmRegPlugin != null)
            idmRegPlugin.unload(pc);
    }

    /**
     * Returns true only for VascoKernelParameters when vendors contains "VASCO", and for
     * RSATokenHandler when vendors contains "RSA". For example, RSATokenHandler's name with
     * vendors ["RSA"] gives true, with ["OATH"] gives false, and any other class name gives false
     * without reading vendors.
     */
    private static boolean logHandlerClassError(String className) {
        if (className.equals(VascoKernelParameters.class.getName())) {
            if (vendors.contains("VASCO"))
                return true;
        } else
        if (className.equals(RSATokenHandler.class.getName())) {
            if (vendors.contains("RSA"))
                return true;
        }
        return false;
    }

}

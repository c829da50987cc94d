package com.galtenex.am.server;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.accmgmt.ConflictingRolePolicy;
import com.galtenex.am.core.accmgmt.LoginAccountConfiguration;
import com.galtenex.am.core.accmgmt.WSAConfiguration;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.DesktopLoginConfiguration;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.VascoDP110Login;
import com.galtenex.am.core.event.DefaultMessageFactory;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.HttpDeliverer;
import com.galtenex.am.core.event.IEditableMessageTemplate;
import com.galtenex.am.core.event.IEventNotificationPolicy;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.impl.DeliveryChannel;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.core.impl.Server;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.privpwd.UCMAccessPolicy;
import com.galtenex.am.core.privpwd.UCMConfiguration;
import com.galtenex.am.core.tokenmgmt.TokenImportConfiguration;
import com.galtenex.am.core.workflow.AdminWorkflowConfiguration;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMEmergencyPeriod;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.report.ReportConfiguration;
import com.galtenex.am.server.csv.UCMCsvImport;
import com.galtenex.am.util.QueryUtil;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Creates default server objects at startup. Each method first looks for its object by a fixed id
 * and creates it only if it is absent, so running the methods again does not make duplicates.
 */
public class InitData {
    static Logger logger = Logger.getLogger(InitData.class);

    private static GenericRepository gr = new GenericRepository();
    /**
     * Makes sure the DP Mobile activation code template, its HTTP delivery channel and the
     * notification policy that links them all exist. The order matters, because the policy needs
     * both of the other objects.
     */
    static void createDPMobile4WebRelatedObjects() {

		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();

		// Delivery channels
		MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());

		// Message templates
		// DP Mobile activation code template
		IMessageTemplate dpmActionCodeTemplate = (IMessageTemplate) query
				.findObjectByIdClass(session, "DPMobileActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
		if (dpmActionCodeTemplate == null) {
			Map<String, String> params = new HashMap<String, String>();
			// "_HandlerClass" holds the simple class name, which decides the implementation that
			// create returns. That is why the result can be cast to the editable interface.
			params.put("_HandlerClass", DefaultMessageFactory.class.getSimpleName());

			IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(session,
					EnumConstant.ObjectClass.MessageTemplate, params);

			template.setId("DPMobileActivationCodeTemplate");
			template.setName("DP Mobile Activation Code Template");
			template.setSender("noreply");
			template.setRecipientsTo(new String[]{"$userMobile"});
			template.setSubject("Digipass for Mobile Activation");

			template.setBody("Please download DIGIPASS for Mobile at ${event.link}, " +
					"Your identifier:${event.tokenSerNum}, Activation Password:${event.userActivationCode}\n");
			update.save(session, template, null);
			// The template is read back after the save, so the policy below is linked to the
			// stored template.
			dpmActionCodeTemplate = (IMessageTemplate) query
					.findObjectByIdClass(session, "DPMobileActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
		}

		// These params are used both to create a new channel and to load the complete object of an
		// existing one.
		Map params = new HashMap();
		params.put("_HandlerClass", HttpDeliverer.class.getSimpleName());
		IDeliveryChannel dpmChannel = mr.findDeliveryChannelById(session, "DPMobileHTTPDeliveryChannel");
		if (dpmChannel == null) {
			DeliveryChannel newDPMChannel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
			newDPMChannel.setId("DPMobileHTTPDeliveryChannel");
			newDPMChannel.setName("DPMobileHTTPDeliveryChannel");

			newDPMChannel.setAttribute("Url",
					"http://api.clickatell.com/http/sendmsg?user=<CLICKATELL_USER>&password=<CLICKATELL_PASSWORD>&api_id=<CLICKATELL_API_ID>");

			newDPMChannel.setAttribute("Method", "POST");

			newDPMChannel.setAttribute("ParamNameFrom", "from");
			newDPMChannel.setAttribute("ParamNameTo", "to");
			newDPMChannel.setAttribute("ParamNameBody", "text");

			// The channel is registered through the message repository rather than by a plain
			// save, and is then read back by id.
			mr.addDeliveryChannels(session, newDPMChannel);
			dpmChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DPMobileHTTPDeliveryChannel");
		} else {
			// The channel from the lookup may be a partial object. The complete object is loaded
			// first so that its "Url" attribute can be read below.
			if(!dpmChannel.isComplete()) {
				dpmChannel = (IDeliveryChannel) query.getCompleteObject(session, dpmChannel, null, params);
			}

			// Only the shipped placeholder Url is swapped for the "changeme" form. An Url an
			// administrator has already edited never equals this text, so it is left as it is.
			if (dpmChannel.getAttributeStringValue("Url").equals("http://api.clickatell.com/http/sendmsg?user=<CLICKATELL_USER>&password=<CLICKATELL_PASSWORD>&api_id=<CLICKATELL_API_ID>")) {
				// change default Url to dummy Url
				DeliveryChannel editableDPMChannel = (DeliveryChannel) J2seServerContext.getInstance()
						.getUpdateService().edit(session, dpmChannel, null);
				editableDPMChannel.setAttribute("Url",
						"http://api.clickatell.com/http/sendmsg?user=changeme&password=changeme&api_id=<CLICKATELL_API_ID>");

				J2seServerContext.getInstance().getUpdateService().save(session, editableDPMChannel, null);

				// The channel is read back after the save, so the policy further down refers to
				// the stored channel and not to the editable copy.
				dpmChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DPMobileHTTPDeliveryChannel");
			}

		}


		// DP Mobile Action Code Policy
		IEventNotificationPolicy dp4WebPol = (IEventNotificationPolicy) query.findObjectByIdClass(session,
				"DPMobileSMSActivationCodePolicy", EnumConstant.ObjectClass.EventNotificationPolicy, null);
		// The policy is created only if it is missing. An existing policy keeps its own template
		// and channel, even when the channel was changed above.
		if (dp4WebPol == null) {
			dp4WebPol = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy,
					null);
			dp4WebPol.setId("DPMobileSMSActivationCodePolicy");
			dp4WebPol.setName("DP Mobile SMS Activation Code Policy");
			dp4WebPol.setEventCategoryTypes(new EventCategoryTypePair[] { EventCategoryTypePair.valueOf(
					EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateUserActivationCode) });
			dp4WebPol.setTemplate1(dpmActionCodeTemplate);
			dp4WebPol.setDeliveryChannel1(dpmChannel);

			update.save(session, dp4WebPol, null);
		}

	}

    //create DP110 login module/auth realm
	static void createDP110RelatedObjects() {

		IQueryService query = J2seServerContext.getInstance().getQueryService();
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
        
        String lmId = "DP110Login", lmName = "DP110 Login";
        LoginModule module = (LoginModule)RealmRepository.getInstance().findLoginModuleById(session, lmId);
        // The login module is created once and then reused. The realm below links it into slot 02.
        if (module==null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
            module = (LoginModule) LoginModuleFactory.getInstance()
                .createLoginModule(session, lmId, lmName, VascoDP110Login.class.getSimpleName());
			module.setAttribute("_LoginMethod", LoginMethod.PASSWORD_FORM_BASED.getEnumValue());
            RealmRepository.getInstance().addLoginModule(session, module);
        }

        History history = History.getInstance();
        String realmId = "DP110AuthRealm", realmName = "DP110 Auth Realm";
        AuthnRealm realm = (AuthnRealm) query.findObjectByIdClass(session, realmId, EnumConstant.ObjectClass.AuthnRealm, null);
        // The realm is created only if both checks pass: the history has no creation time for this
        // id, and no realm with this id exists. Once it has been created and recorded, deleting it
        // later does not bring it back at the next start.
        if ( null==history.getCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId)
             && null==realm ) {
            //create auth realm: DP110AuthRealm, using SystemLookup,SystemPasswordBasic,DP110Login
            realm = (AuthnRealm) update.create(session, EnumConstant.ObjectClass.AuthnRealm, null);
            realm.setId(realmId);
            realm.setName(realmName);

            ILookupModule lookupMod = RealmRepository.getInstance().findLookupModuleById(session, "SystemLookup");
            if (lookupMod==null)
                throw new QueryException.ObjectNotFound("No lookup module found for id=SystemLookup");
			// A missing SystemLookup module aborts the method before anything is saved, so no
			// realm is left half built.
			realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), lookupMod);

            ILoginModule mod;
            mod = RealmRepository.getInstance().findLoginModuleById(session, "SystemPasswordBasic");
			// SystemPasswordBasic is optional. Without it, slot 01 stays unset and DP110Login
			// still goes into slot 02.
			if (mod!=null)
            	realm.setAttribute(IAuthnRealm._DEF_LoginModule_01.getName(), mod);

            realm.setAttribute(IAuthnRealm._DEF_LoginModule_02.getName(), module);

            logger.info("saving realm "+realmId+": "+lookupMod.getId()+", "+((ILoginModule) realm.getLoginModules().get(0)).getId()+", ...");
            update.save(session, realm, null);
            // The creation time is recorded only after the save succeeds. If the save throws, the
            // next run tries again.
            history.setCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId, new Date());
        }

        // The history is saved on every run, whether or not a realm was created in this call.
        history.save();
    }


    /**
     * Each of the create...Configuration methods below follows the same pattern: look up by id,
     * and if nothing is found, create the object with its handler class, set id, name and
     * description, then save. An existing configuration is never changed.
     */
    private static void createWorkflowConfiguration(IServerContext serverContext) {
		ServerRepository sr = ServerRepository.getInstance();
		ISession session = serverContext.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "AdminWorkflowConfiguration", false, null);

		if (conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", AdminWorkflowConfiguration.class.getSimpleName());

			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
					EnumConstant.ObjectClass.Configuration, params);
		 	eConf.setId("AdminWorkflowConfiguration");
			eConf.setName("AdminWorkflowConfiguration");
			eConf.setDescription("Administrative Workflow Configuration");
			gr.save(session, eConf);
		}
	}

	private static void createDesktopLoginConfiguration(IServerContext serverContext) {
		ServerRepository sr = ServerRepository.getInstance();
		ISession session = serverContext.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "DesktopLoginConfiguration", false, null);

		if(conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", DesktopLoginConfiguration.class.getSimpleName());
			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
					EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("DesktopLoginConfiguration");
			eConf.setName("DesktopLoginConfiguration");
			eConf.setDescription("Desktop Login Configuration");
			gr.save(session, eConf);
		}
	}

	private static void createServerMonitoringConfiguration(IServerContext serverContext) {
		ServerRepository sr = ServerRepository.getInstance();
		ISession session = serverContext.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "ServerMonitoringConfiguration", false, null);

		if (conf == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", ServerMonitoringConfiguration.class.getSimpleName());

			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
					EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("ServerMonitoringConfiguration");
			eConf.setName("ServerMonitoringConfiguration");
			eConf.setDescription("Server Monitoring Configuration");
			gr.save(session, eConf);
		}
	}

    private static void createWsaConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "WSAConfiguration", false, null);

        if (conf == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", WSAConfiguration.class.getSimpleName());

            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("WSAConfiguration");
            eConf.setName("WSAConfiguration");
            eConf.setDescription("WSA Configuration");
            // The new configuration starts with the default ignored file extensions taken from the
            // attribute definition, not with an empty list.
            eConf.setAttribute(WSAConfiguration.DEF_IgnoreFileExts.getName(),
                    (String[])WSAConfiguration.DEF_IgnoreFileExts.getDefaultValue());
            gr.save(session, eConf);
        }
    }

    private static void createTokenImportConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        Criterion crit = Restrictions.eq("handlerClass", TokenImportConfiguration.class.getSimpleName());
        Collection<IConfiguration> confs = sr.findConfigurationsByCriteria(session, crit, null);
        // If several configurations share this handler class, only the first one returned is
        // checked.
        IConfiguration conf = confs.size()>0 ? confs.iterator().next() : null;

        Map<String, String> params = new HashMap<String, String>();
        // Only one token import configuration is kept, and it must have the id
        // "TIU-Configuration". One found under any other id is deleted, and conf is set to null so
        // the block below creates it again with the fixed id. Attributes set on the deleted object
        // are not carried over.
        if (conf!=null && !conf.getId().equals("TIU-Configuration")) {
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().edit(session,
                    conf, params);
            gr.delete(session, eConf);
            logger.info("Deleted existing TokenImportConfiguration id="+eConf.getId()+", will create again with id="+"TIU-Configuration");
            conf = null;
        }

        if (conf == null) {
            params.put("_HandlerClass", TokenImportConfiguration.class.getSimpleName());

            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("TIU-Configuration");
            eConf.setName("TIU-Configuration");
            eConf.setDescription("Token Import Utility Configuration");
            gr.save(session, eConf);
        }
    }

    private static void createLoginAccountConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "LoginAccountConfiguration", false, null);

        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", LoginAccountConfiguration.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("LoginAccountConfiguration");
            eConf.setName("LoginAccountConfiguration");
            eConf.setDescription("Login Account Configuration");
            // The new configuration starts with the usable login account statuses taken from the
            // attribute definition.
            eConf.setAttribute(LoginAccountConfiguration.DEF_UsableLoginAccountStatus.getName(),
                    (String[])LoginAccountConfiguration.DEF_UsableLoginAccountStatus.getDefaultValue());
            gr.save(session, eConf);
        }
    }

    private static void createReportConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "ReportConfiguration", false, null);

        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", ReportConfiguration.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("ReportConfiguration");
            eConf.setName("ReportConfiguration");
            eConf.setDescription("Report Configuration");
            // The new report configuration starts with the default header date format taken from
            // the attribute definition.
            eConf.setAttribute(ReportConfiguration.DEF_ReportHeaderDateFormat.getName(),
                    ReportConfiguration.DEF_ReportHeaderDateFormat.getDefaultValue());
            gr.save(session, eConf);
        }
    }

    private static void createConflictingRolePolicy(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "ConflictingRolePolicy", false, null);
        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", ConflictingRolePolicy.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("ConflictingRolePolicy");
            eConf.setName("ConflictingRolePolicy");
            eConf.setDescription("ConflictingRolePolicy Configuration");
            gr.save(session, eConf);
        }
    }

    /**
     * Creates the UCM configuration if it is missing. If it already exists, the method clamps the
     * credential updater period, fills in empty device lists, and adds the HmacKey when it has no
     * value.
     */
    private static void createUCMConfiguration(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        IConfiguration conf = sr.findConfigurationById(session, "UCMConfiguration", false, null);
        List listServer = QueryUtil.listObjectByClass(EnumConstant.ObjectClass.Server);
        new UCMCsvImport();

        // The key is looked up before the branch because both the create path and the update path
        // use it.
        KeyInfo hmacSha256Key = KeyRepository.getInstance().findKeyById("SHA2");

        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", UCMConfiguration.class.getSimpleName());
            UCMEmergencyPeriod ep = createDefaultEmergentcyPeriod();
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("UCMConfiguration");
            eConf.setName("UCMConfiguration");
            eConf.setDescription("UCM Configuration");
            // default background task server: the first server found
            if ( (null!=listServer) && (listServer.size()>0) ){
                Server server = (Server)listServer.get(0);
                eConf.setAttribute("BackgroundTaskServer", server,
                        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
            }

            // HmacKey is set only if the "SHA2" key is present in the key repository. Otherwise
            // the new configuration is saved without it.
            if (null!=hmacSha256Key){
                logger.debug("Hmac sha256 key found in repository, set hmac sha256 key in ucm configuration.");
                eConf.setAttribute("HmacKey", hmacSha256Key,
                        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
            }

            // Attributes are written into a transfer object and then merged back into eConf. The
            // emergency period goes in as JSON, and the lists go in as multi-valued strings.
            BaseObjectTO to = eConf.toBaseObjectTO();

            to.setAttributeValue("UCMEmergencyPeriod", ep,
                    AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO);

            to.setAttributeValue("DeviceVendor",
                    new String[]{"Cisco","Huawei","Juniper","Topsec","Unix","DPtech"});
            to.setAttributeValue("DeviceType",
                    new String[]{"Switch","Router","Firewall","Server"});

            eConf.merge(to);
            gr.save(session, eConf);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            IEditableConfiguration editableUCMConf = (IEditableConfiguration) serverContext.getUpdateService()
                    .edit(session, conf, params);
            // If edit returns null, the existing configuration is left untouched, but the
            // background task default below still runs.
            if (null!=editableUCMConf) {
                BaseObjectTO to = editableUCMConf.toBaseObjectTO();
                long ucmCredentialUpdaterPeriod = to.getAttributeLongValue(
                        "CredentialUpdaterPeriod");
                // A stored period of 0 is left alone and is not treated as too small. Only a
                // non-zero value below the floor is raised. For example, if the floor were 10, a
                // stored 5 would become 10, while 0 and 12 would stay unchanged.
                if ( 0!=ucmCredentialUpdaterPeriod
                    && ucmCredentialUpdaterPeriod < UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor().intValue() ){

                    logger.debug("Scheduled period value for UCM Credential Updater is below the minimum value" +
                            ", current value="+ucmCredentialUpdaterPeriod+", min value="+
                            UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor()+
                            ", rearrange scheduled period value to min value("+
                            UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor()+")");
                    to.setAttributeValue("CredentialUpdaterPeriod",
                            UCMConfiguration.DEF_CredentialUpdaterPeriod.getFloor());
                }

                // default device vendors and types when none are set
                if (to.getAttributeStringMultiValues("DeviceVendor")==null
                    || to.getAttributeStringMultiValues("DeviceVendor").length==0) {
                    to.setAttributeValue("DeviceVendor",
                        new String[]{"Cisco","Huawei","Juniper","Topsec","Unix","DPtech"});
                }
                if (to.getAttributeStringMultiValues("DeviceType")==null
                    || to.getAttributeStringMultiValues("DeviceType").length==0) {
                    to.setAttributeValue("DeviceType",
                        new String[]{"Switch","Router","Firewall","Server"});
                }


                // HmacKey is filled in only when the attribute has no value and the "SHA2" key
                // exists. An existing HmacKey is never overwritten. In this branch the key's UUID
                // is stored, whereas a new configuration gets the key object itself.
                String attrHmacKey = to.getAttributeStringValueWithDefault("HmacKey");
                if (null==attrHmacKey && null!=hmacSha256Key){
                    logger.debug("Hmac sha256 key found in repository, set hmac sha256 key in ucm configuration.");
                    to.setAttributeValue("HmacKey", hmacSha256Key.getUUID(),
                        AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
                } else {
                    logger.debug("Hmac sha256 key not found or hmac attribute value is not null!" +
                            " attr="+attrHmacKey+", hmacSha256Key="+hmacSha256Key);
                }

                editableUCMConf.merge(to);

                gr.save(session, editableUCMConf);
            }
        }
        // This runs in both branches, after any save above, so it sees the configuration as it is
        // now stored.
        setBackgroundTaskFirstTimeDefaultValue(session,serverContext);
    }

    private static void createUCMAccessPolicy(IServerContext serverContext) {
        ServerRepository sr = ServerRepository.getInstance();
        ISession session = serverContext.getServerSession();

        // The access policy is stored under the id "DynamicRequesterAccessPolicy". Its handler
        // class is UCMAccessPolicy.
        IConfiguration conf = sr.findConfigurationById(session, "DynamicRequesterAccessPolicy", false, null);
        if(conf==null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("_HandlerClass", UCMAccessPolicy.class.getSimpleName());
            IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(session,
                    EnumConstant.ObjectClass.Configuration, params);
            eConf.setId("DynamicRequesterAccessPolicy");
            eConf.setName("Dynamic Requester Access Policy");
            eConf.setDescription("Dynamic Requester Access Policy");
            gr.save(session, eConf);
        }
    }
}

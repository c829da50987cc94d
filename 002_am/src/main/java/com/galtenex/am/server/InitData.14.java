package com.galtenex.am.server;

import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.SafenetPHEFTLoginModuleHandler;
import com.galtenex.am.core.esso.ESSOClientConfiguration;
import com.galtenex.am.core.esso.ESSOServerConfiguration;
import com.galtenex.am.core.impl.Domain;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.core.privpwd.UCMCredentialTag;
import com.galtenex.am.core.saml.IEditableSAMLIdentityProvider;
import com.galtenex.am.core.saml.ISAMLIdentityProvider;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.infra.JdbcUserStore;
import com.galtenex.am.infra.JdbcUserStoreV2;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InitData {

	//====================
	// Member Variables
	//====================
	static Logger logger=Logger.getLogger(InitData.class);

	private static GenericRepository gr = new GenericRepository();

	//======================
	// Internal Subroutines
	//======================
	static void createUCMCredentialTag(BaseServerContext cx) {
		LicenceModule.Licence lic = null;
		lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
		History hist = History.getInstance();
		// Both credential tags exist only with a UCM licence; without it nothing is looked up or
		// created.
		if (!lic.getUCMModule().isEnabled()) {
			logger.info("UCM not enabled - skip creating UCMCredentialTag");
			return;
		}

		IQueryService query = J2seServerContext.getInstance().getQueryService();		
		IUpdateService update = J2seServerContext.getInstance().getUpdateService();
		ISession session = J2seServerContext.getInstance().getServerSession();
		final String BY_ENVIRONMENT = "ByEnvironment";
		UCMCredentialTag tag;
		tag = (UCMCredentialTag) query.findObjectByIdClass(session, BY_ENVIRONMENT, EnumConstant.ObjectClass.UCMCredentialTag, null);
		if (tag == null) {
			// History records a tag once created, so a tag deleted on purpose is not recreated on
			// the next start; only a tag that never existed gets created.
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_ENVIRONMENT);
			if (tc != null) {
				logger.info("Skip creation of credential tag " + BY_ENVIRONMENT + " - created before on "+tc);
			}
			else {
				tag = (UCMCredentialTag) update.create(session, EnumConstant.ObjectClass.UCMCredentialTag, null);
				tag.setId(BY_ENVIRONMENT);
				tag.setName(BY_ENVIRONMENT);
				tag.setAttribute("TypeValue", new String[] {"SIT", "DEV", "UAT", "PROD" });
				update.save(session, tag, null);
				// The creation time is written only after the tag is saved, so a failed save
				// leaves no record and the tag is tried again next time.
				hist.setCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_ENVIRONMENT, new Date());
				hist.save();
			}
		}

		// Same create-once rule as ByEnvironment, checked on its own, so one tag can be created
		// even when the other already exists or was deleted.
		final String BY_OS = "ByOS";
		tag = (UCMCredentialTag) query.findObjectByIdClass(session, BY_OS, EnumConstant.ObjectClass.UCMCredentialTag, null);
		if (tag == null) {
			Date tc = hist.getCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_OS);
			if (tc != null) {
				logger.info("Skip creation of credential tag " + BY_OS + " - created before on "+tc);
			}
			else {
				tag = (UCMCredentialTag) update.create(session, EnumConstant.ObjectClass.UCMCredentialTag, null);
				tag.setId(BY_OS);
				tag.setName(BY_OS);
				tag.setAttribute("TypeValue", new String[] { "Solaris", "AIX", "Windows", "Linux" });
				update.save(session, tag, null);
				hist.setCreationTime(EnumConstant.ObjectClass.UCMCredentialTag, BY_OS, new Date());
				hist.save();
			}
		}
	}
	
	private static void createESSOServerConfiguration(IServerContext serverContext) {
		final ServerRepository sr = ServerRepository.getInstance();
		final IUpdateService uservice = serverContext.getUpdateService();
		final IServerContext cx = serverContext;
		ISession session = cx.getServerSession();

		// Created only when absent, so an existing server configuration, and its installation
		// version, is never overwritten here.
		IConfiguration conf = sr.findConfigurationById(session, "ESSOServerConfiguration", false, null);
		if (conf == null) {
			final String HANDLER_NAME = ESSOServerConfiguration.class.getSimpleName();
			Map<String,String> params = new HashMap<String,String>();
			params.put("_HandlerClass", HANDLER_NAME);
			IEditableConfiguration eConf = (IEditableConfiguration) 
			uservice.create(session, EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("ESSOServerConfiguration");
			eConf.setName("ESSOServerConfiguration");
			eConf.setDescription("ESSO Server Configuration");
			eConf.setAttribute("Installation.Version", SystemProperties.getUSOClientVersion());
			// Assign values of same named attributes in Domain if exists
			Domain domain = checkExistInitialDomain();
			if (domain != null) {
				eConf = populateDomainESSOServerProperties(serverContext, domain, eConf);
			}
			gr.save(session, eConf);
		}		

	}

	
	private static void createESSOClientConfiguration(IServerContext serverContext) {
		final ServerRepository sr = ServerRepository.getInstance();
		final IUpdateService uservice = serverContext.getUpdateService();
		final IServerContext cx = serverContext;
		ISession session = cx.getServerSession();

		IConfiguration conf = sr.findConfigurationById(session, "ESSOClientConfiguration", false, null);
		if (conf == null) {
			final String HANDLER_NAME = ESSOClientConfiguration.class.getSimpleName();
			Map<String,String> params = new HashMap<String,String>();
			params.put("_HandlerClass", HANDLER_NAME);
			IEditableConfiguration eConf = (IEditableConfiguration) 
			uservice.create(session, EnumConstant.ObjectClass.Configuration, params);
			eConf.setId("ESSOClientConfiguration");
			eConf.setName("ESSOClientConfiguration");
			eConf.setDescription("ESSO Client Configuration");
			// Assign values of same named attributes in Domain if exists
			Domain domain = checkExistInitialDomain();
			if (domain != null) {
				eConf = populateDomainESSOClientProperties(serverContext, domain, eConf);
			}
			gr.save(session, eConf);
		}
	}
	
	
	/**
	 * Copies only attributes the domain actually has, so client settings created before a separate
	 * configuration existed carry over. The domain is loaded in full first because a partial
	 * object may lack attributes.
	 */
	private static IEditableConfiguration populateDomainESSOClientProperties(IServerContext serverContext, Domain domain, IEditableConfiguration eConf) {
		if (!domain.isComplete()) {
			domain = (Domain) serverContext.getQueryService().getCompleteObject(null, domain, null, null);
		}
		
		for (String prop: ESSOClientConfiguration.ATTRIBUTES) {
			if (domain.getAttribute(prop)!=null)
				eConf.setAttribute(prop, domain.getAttributeValueWithDefault(prop));
		}
		return eConf;
	}
	
	/**
	 * Server counterpart of the client copy, using ESSOServerConfiguration.ATTRIBUTES.
	 */
	private static IEditableConfiguration populateDomainESSOServerProperties(IServerContext serverContext, Domain domain, IEditableConfiguration eConf) {
		if (!domain.isComplete()) {
			domain = (Domain) serverContext.getQueryService().getCompleteObject(null, domain, null, null);
		}
		
		for (String prop: ESSOServerConfiguration.ATTRIBUTES) {
			if (domain.getAttribute(prop)!=null)
			    eConf.setAttribute(prop, domain.getAttributeValueWithDefault(prop));
		}
		
		return eConf;
	}
	
	
	static void createE2EELoginModule(BaseServerContext cx) {
		LicenceModule.Licence licence = null; 
		licence = LicenceModule.getLicence(cx, cx.getCompleteServer());
		// Compared as the string "true"; a missing attribute or any other value counts as no E2EE
		// base licence.
		boolean hasE2EEA_Base_Licence = licence.getUASModule().getAttributes().get("E2EEABASE")!=null && 
									((String)licence.getUASModule().getAttributes().get("E2EEABASE")).equals("true");
		
		if (hasE2EEA_Base_Licence) {
			ISession session = J2seServerContext.getInstance().getServerSession();
			String id = "SafeNetPHEFTE2EE";
			String name = "SafeNetPHEFTE2EELogin";
			Conjunction criteria = Restrictions.conjunction();
			criteria.add(Restrictions.eq("handlerClass",SafenetPHEFTLoginModuleHandler.class.getSimpleName()));
			Collection<ILoginModule> modules =  RealmRepository.getInstance().
												findLoginModulesByCriteria(session, criteria);
			// Any existing module with the SafeNet PHEFT handler class, whatever its id, stops the
			// default one from being created.
			if (modules==null || modules.size()<=0) {
				EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
				History hist = History.getInstance();
				{
					Date tc = hist.getCreationTime(oc, id);
					if (tc != null) {
						logger.info("Skip creation of "+oc.name()+' '+ id + " - created before on "+tc);
					}else {

						String handlerClass = SafenetPHEFTLoginModuleHandler.class.getSimpleName();
		
						LoginModule module = (LoginModule) LoginModuleFactory.getInstance().createLoginModule(session, id, name, handlerClass);
						// The quality policy must be added before the lookup below, which attaches
						// the stored copy to the module. Password length runs from 6 to 16.
						IEditablePolicy policy = PolicyFactory.getInstance().
												 createPolicy(session, "E2EEPHEFTPasswordQualityPolicy", "E2EEPHEFTPasswordQualityPolicy", EnumConstant.ObjectClass.PasswordQualityPolicy, null);
						policy.setAttribute("passwordMinLength", 6, AttributeTO.DataType.INTEGER);
						policy.setAttribute("passwordMaxLength", 16, AttributeTO.DataType.INTEGER);
						PolicyRepository.getInstance().addPolicy(session, policy);
						
						module.setAttribute(SafenetPHEFTLoginModuleHandler._ATTR_PasswordQualityPolicy, 
											(Policy)PolicyRepository.getInstance().findPolicyById(session, "E2EEPHEFTPasswordQualityPolicy", EnumConstant.ObjectClass.PasswordQualityPolicy));
						// The login module relies on DefaultPasswordExpiryPolicy already existing;
						// if the lookup finds nothing, the attribute is set to null.
						module.setAttribute(SafenetPHEFTLoginModuleHandler._ATTR_PasswordExpiryPolicy, 
											(Policy)PolicyRepository.getInstance().findPolicyById(session, "DefaultPasswordExpiryPolicy", EnumConstant.ObjectClass.PasswordExpiryPolicy));
						module.setAttribute("PinMailerWorkFlowType", "PinMailerSingleControl");
						
						module.setDescription("SafeNet PHEFT E2EE Login");
						RealmRepository.getInstance().addLoginModule(session, module);				
						// Recorded in History only after the module is added, so later starts skip
						// it even if an administrator deletes it.
						hist.setCreationTime(oc, id, new Date());
						hist.save();
					}
				}
			}
		}		
	}
	
	/**
	 * Creates DefaultIdentityProvider only when missing; an existing provider, including its
	 * Issuer, is left unchanged.
	 */
	private static void createSAMLIdentityProvider(IServerContext serverContext) {
		ISAMLIdentityProvider idp = (ISAMLIdentityProvider) gr.findObjectByIdClass(serverContext.getServerSession(), null, 
				"DefaultIdentityProvider", EnumConstant.ObjectClass.SAMLIdentityProvider, false, null);
		if (idp==null) {
			IEditableSAMLIdentityProvider eidp = (IEditableSAMLIdentityProvider) gr.create(serverContext.getServerSession(), EnumConstant.ObjectClass.SAMLIdentityProvider, null, null, null);
			eidp.setId("DefaultIdentityProvider");
			eidp.setName("DefaultIdentityProvider");
			eidp.setAttribute("Issuer", "idp-issuer.example");
			
			gr.save(serverContext.getServerSession(), eidp);
		}
	}
	
	//Adjust the configuration of JdbcUserStore instances from version 1 to version 2
	private static void migrateJdbcUserStoreV1ToV2(IServerContext serverContext) {
		List<IUserStore> stores =  serverContext.getQueryService().findByQuery(serverContext.getServerSession(), "from UserStore where handlerClass=?", 
							Arrays.asList(JdbcUserStore.class.getSimpleName()), null);
		// Each store is migrated on its own; a failure is logged and the rest still go ahead.
		for (IUserStore store: stores) {
			try {
				IEditableUserStore eStore = (IEditableUserStore)serverContext.getUpdateService().edit(serverContext.getServerSession(), store, null);
				// Stores are selected by the version 1 handler class name, so a store that
				// migrates is no longer picked up on a later run.
				eStore = JdbcUserStoreV2.migrateUserStoreV1ToV2(eStore);
				serverContext.getUpdateService().save(serverContext.getServerSession(), eStore, null);
			} catch (Exception e) {
				logger.error("Failed to adjust configuration of JdbcUserStore version 1 to version 2 for userStore: "+store, e);
			}
		}
	}
	
	//Convert old values of auditRedirectTarget, auditRightChecking, auditFilterCategory, auditRedirectToFile, auditFilterEvents, auditNotLogFilterCategory of the audit policy
	//to the current option values
	private static void migrateAuditPolicyForCR1257( IServerContext serverContext){	
		IPolicy auditPolicy = PolicyRepository.getInstance().findCompletePolicyById(serverContext.getServerSession(), "DefaultAuditPolicy", EnumConstant.ObjectClass.AuditPolicy);

		// With no DefaultAuditPolicy there is nothing to migrate.
		if(auditPolicy==null)return;
		List<String> attributeNames = auditPolicy.getAttributeNames();

		IEditablePolicy ePolicy = auditPolicy.edit(); 
		// Only the two old spaced labels are rewritten; any other value, including one already in
		// the underscored form, is left as is, so running this again changes nothing.
		if (attributeNames.contains("auditRedirectTarget")){
			if(auditPolicy.getAttributeStringValue("auditRedirectTarget").equals("File only")){
				ePolicy.setAttribute("auditRedirectTarget", "File_only");				
			}else if(auditPolicy.getAttributeStringValue("auditRedirectTarget").equals("File and DB")){
				ePolicy.setAttribute("auditRedirectTarget", "File_and_DB");
			}
			
		}
		
		if (attributeNames.contains("auditRightChecking")){	
			if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("Medium High security Without Masking")){
				ePolicy.setAttribute("auditRightChecking", "Medium_High_Security_Without_Masking");				
			}else if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("High Security")){
				ePolicy.setAttribute("auditRightChecking", "High_Security");				
			}else if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("Normal Security Without Masking")){
				ePolicy.setAttribute("auditRightChecking", "Normal_Security_Without_Masking");				
			}else if(auditPolicy.getAttributeStringValue("auditRightChecking").equals("Normal Security With Masking")){
				ePolicy.setAttribute("auditRightChecking", "Normal_Security_With_Masking");				
			}			
		}

		// Saves only when a value was actually rewritten, so a policy already in the current form
		// is not written back.
		if(ePolicy.wasChanged()){
			PolicyRepository.getInstance().saveEditablePolicy(serverContext.getServerSession(), ePolicy);
		}
		
		// Runs after the first save, on a fresh edit of the policy as first loaded, so it reads
		// the attribute names captured before any of this method's changes. If both edits touch
		// auditRedirectTarget, the value set here for auditRedirectToFile is the one that remains.
		if(attributeNames!=null && ( attributeNames.contains("auditRedirectToFile") || attributeNames.contains("auditFilterCategory") ) ){
			try {
				IEditablePolicy editPolicy = auditPolicy.edit();
				if (attributeNames.contains("auditRedirectToFile")) {
					boolean redirectToFile = auditPolicy.getAttributeBooleanValue("auditRedirectToFile");
					editPolicy.removeAttribute("auditRedirectToFile");
					if (redirectToFile) {
						editPolicy.setAttribute("auditRedirectTarget", "File_only");
						// auditRedirectToFile=true means everything goes to file, so the old
						// category filter is dropped rather than carried over as a not-log filter.
						editPolicy.setAttribute("auditNotLogFilterCategory", null);
					} else {
						// convert auditFilterCategory to auditNotLogFilterCategory
						editPolicy.setAttribute("auditNotLogFilterCategory", editPolicy.getAttributeValue("auditFilterCategory"));
						editPolicy.setAttribute("auditFilterEvents", null);
					}
				} else if (attributeNames.contains("auditFilterCategory")) {
					editPolicy.setAttribute("auditNotLogFilterCategory", editPolicy.getAttributeValue("auditFilterCategory"));
					editPolicy.setAttribute("auditFilterEvents", null);
				}
				// Removed in every branch, including when auditRedirectToFile was true, so the old
				// category attribute never survives this migration.
				editPolicy.removeAttribute("auditFilterCategory");
				if (editPolicy.wasChanged()) {
					PolicyRepository.getInstance().saveEditablePolicy(serverContext.getServerSession(), editPolicy);
				}
			} catch (Exception e) {
				logger.error("Failed to migrate for AuditPolicy: "+auditPolicy, e);
			}
			
		}
	}

}

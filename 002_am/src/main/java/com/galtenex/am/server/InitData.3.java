package com.galtenex.am.server;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IEditableConfiguration;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IPrincipal.IPrivilege;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.accmgmt.IRole;
import com.galtenex.am.core.accmgmt.Right;
import com.galtenex.am.core.accmgmt.Role;
import com.galtenex.am.core.auth.AuthnAccount;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.EncryptionKeyRulesConfiguration;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.GroupFactory;
import com.galtenex.am.core.impl.JceSymmetricKeyTemplate;
import com.galtenex.am.core.impl.KeyFactory;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.core.impl.KeyProvider;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.core.impl.Principal.Privilege;
import com.galtenex.am.core.impl.SystemKeyProvider;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.impl.UserFactory;
import com.galtenex.am.core.impl.UserRepository;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AdminOperationTO.OpIdTO;
import com.galtenex.am.dto.bean.EnumConstant.DefaultAdminRole;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.EnumConstant.ObjectStatus;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.dto.bean.KeyInfo.Purpose;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.QueryException.ObjectNotFound;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.util.QueryUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InitData {

	static Logger logger = Logger.getLogger(InitData.class);
	
	/**
	 * Create a security system. Creates or updates the initial admin role and the other default admin roles.
	 * 
	 * @param serverContext
	 * @throws QueryException
	 * @throws UpdateException
	 * @throws AuthorizationException
	 * @throws AuthenticationException
	 */
	static void createSecuritySystem(BaseServerContext serverContext) 
		throws QueryException, UpdateException, AuthorizationException, AuthenticationException {
		
		AdminOperationTO.OpIdTO[] allOpIds = AdminOperationTO.OpIdTO.values();
		
		/*
		 * InitialAdminRole
		 */
		Role iniAdmRole = (Role) QueryUtil.getObject
			(DefaultAdminRole.InitialAdminRole.toString(), ObjectClass.Role, false);
		
		if (iniAdmRole == null) {
			iniAdmRole = (Role) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.Role, null);
			iniAdmRole.setId(DefaultAdminRole.InitialAdminRole.toString());
			iniAdmRole.setName("Initial Admin Role");
			iniAdmRole.setDescription(iniAdmRole.getName());
		}
		else {
			iniAdmRole = (Role) serverContext.getUpdateService().edit(serverContext.getServerSession(), iniAdmRole, null);
		}
		// The initial admin role receives every operation except those in AaaS_OPIdTO, so newly
		// added operation ids are granted automatically on the next run.
		ArrayList<Right> rts = new ArrayList();
		for (AdminOperationTO.OpIdTO op : allOpIds) {
			if (!(AdminOperationTO.AaaS_OPIdTO.contains(op))) {
				Right rt = new Right();
				rt.setAdminOperation(op);
				rts.add(rt);
			}
		}
		iniAdmRole.setRights(rts);
		// Rights are replaced wholesale on every run, so manual edits to this role's rights are
		// overwritten at startup.
		serverContext.getUpdateService().save(serverContext.getServerSession(), iniAdmRole, null);
		logger.info("Created/updated InitialAdminRole");
		
		/*
		 * Other roles
		 */
		String[] otherRoleNames = {
			DefaultAdminRole.UserAdminRole.toString(),
			DefaultAdminRole.PolicyAdminRole.toString(),
			DefaultAdminRole.TokenAdminRole.toString(),
			DefaultAdminRole.WorkflowAdminRole.toString(),
			DefaultAdminRole.AuditorRole.toString()
		};
		
		// Row i lists the rights for otherRoleNames[i]; both arrays must keep the same order and
		// length. Duplicate entries in a row each become a separate Right.
		OpIdTO[][] otherOpIds = {
				// UserAdminRole
				{
					OpIdTO.View_User,
					OpIdTO.Create_User,
					OpIdTO.Delete_User,
					OpIdTO.Edit_User,
					OpIdTO.AssignMembership_User,
					OpIdTO.EditLoginAccountStatus_User,
					OpIdTO.ResetPassword_User,
					OpIdTO.AssignToken_User,
					OpIdTO.Create_ESSOResource,
					OpIdTO.Edit_ESSOResource,
					OpIdTO.Delete_ESSOResource,
					OpIdTO.View_ESSOResource,
					OpIdTO.View_Token,
					OpIdTO.Assign_Right,
					OpIdTO.Assign_ESSOEntitlement,
					OpIdTO.View_Group,
					OpIdTO.Create_Group,
					OpIdTO.Edit_Group,
					OpIdTO.Delete_Group,
					OpIdTO.View_Segment,
					OpIdTO.Create_Segment,
					OpIdTO.Edit_Segment,
					OpIdTO.Delete_Segment,
					OpIdTO.EnrollTemplate_User,
					OpIdTO.VerifyTemplate_User,
					OpIdTO.RemoveTemplate_User,
					OpIdTO.View_UserApplication,
					OpIdTO.Create_UserApplication,
					OpIdTO.Edit_UserApplication,
					OpIdTO.Delete_UserApplication,
					OpIdTO.View_Policy
				},
				// PolicyAdminRole
				{
					OpIdTO.View_Infrastructure,
					OpIdTO.View_KeyInfo,
					OpIdTO.View_NASClient,
					OpIdTO.View_Policy,
					OpIdTO.Create_KeyInfo,
					OpIdTO.View_Infrastructure,
					OpIdTO.Create_Infrastructure,
					OpIdTO.Edit_Infrastructure,
					OpIdTO.Delete_Infrastructure,
					OpIdTO.View_NASClient,
					OpIdTO.Create_NASClient,
					OpIdTO.Edit_NASClient,
					OpIdTO.Delete_NASClient,
					OpIdTO.View_Policy,
					OpIdTO.Create_Policy,
					OpIdTO.Edit_Policy,
					OpIdTO.Delete_Policy
				},
				// TokenAdminRole
				{
					OpIdTO.View_Token,
					OpIdTO.View_TokenBatch,
					OpIdTO.View_User,
					OpIdTO.AssignToken_User,
					OpIdTO.View_Policy,
					OpIdTO.Create_TokenBatch,
					OpIdTO.Edit_TokenBatch,
					OpIdTO.Edit_User,
					OpIdTO.Import_Token,
					OpIdTO.Initialize_Token,
					OpIdTO.Delete_Token,
					OpIdTO.Delete_TokenBatch,
					OpIdTO.Freeze_Token,
					OpIdTO.Resync_Token,
					OpIdTO.ResetPassword_Token,
					OpIdTO.Edit_Token,
					OpIdTO.View_TokenGroup,
					OpIdTO.Create_TokenGroup,
					OpIdTO.Edit_TokenGroup,
					OpIdTO.Delete_TokenGroup,
					OpIdTO.AssignMembership_Token
				},
				// WorkflowAdminRole
				{
					OpIdTO.View_WorkflowRequest,
					OpIdTO.Process_WorkflowRequest					
				},
				// AuditorRole
				{
					OpIdTO.View_Report
				}
		};
		
		// Each role is created if missing, otherwise opened for edit, and its rights are always
		// reset to the row below.
		for (int i = 0; i < otherRoleNames.length; i++) {
			Role oRole = (Role) QueryUtil.getObject
				(otherRoleNames[i], ObjectClass.Role, false);
			
			if (oRole == null) {
				oRole = (Role) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.Role, null);
				oRole.setId(otherRoleNames[i]);
				oRole.setName(oRole.getId());
				oRole.setDescription(oRole.getName());
			}
			else {
				oRole = (Role) serverContext.getUpdateService().edit(serverContext.getServerSession(), oRole, null);
			}
			
			rts = new ArrayList();
			for (OpIdTO op : otherOpIds[i]) {
				Right rt = new Right();
				rt.setAdminOperation(op);
				rts.add(rt);
			}
			oRole.setRights(rts);
			serverContext.getUpdateService().save(serverContext.getServerSession(), oRole, null);
			logger.info("Created/updated role " + oRole.getId());
		}
		
	}
	
	/**
	 * Create the initial admin group and the default users in the system repository
	 * @param serverContext
	 * @throws QueryException
	 * @throws UpdateException
	 * @throws AuthorizationException
	 * @throws AuthenticationException
	 */
	static void createDefaultUsers(BaseServerContext serverContext) 
		throws QueryException, UpdateException, AuthorizationException, AuthenticationException {
		
		History hist = History.getInstance();

		/*
		 * Create InitialAdminGroup 
		 */
		Role iniAdmRole = (Role) QueryUtil.getObject
			(DefaultAdminRole.InitialAdminRole.toString(), ObjectClass.Role, false);

		Group grp = (Group) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "InitialAdminGroup", ObjectClass.Group, null);
		
		// The history record, not the group's presence, gates this block: once a creation time is
		// stored, the group is never recreated or re-granted the privilege even if it was deleted
		// or stripped later.
		if (hist.getCreationTime(ObjectClass.Group, "InitialAdminGroup") == null) {
			if (grp == null) {
				grp = (Group) GroupFactory.getInstance().createGroup(serverContext.getServerSession(), "InitialAdminGroup", "Default Admin Group");
				grp.setId("InitialAdminGroup");
				grp.setName("Default Admin Group");
				grp.setDescription("Default Admin Group");
				grp.addPrivilege(new Privilege(grp, iniAdmRole));
				
				serverContext.getUpdateService().save(serverContext.getServerSession(), grp, null);
			}
			
			// Reloads the complete object so getOwnAdminPrivileges reflects what is stored,
			// covering both a freshly saved group and one that existed without a history entry.
			grp = (Group) QueryUtil.getCompleteObject(grp);
			
			// Add the initial admin privilege only if the group does not have it yet
			boolean hasIniAdmPrivilege = false;
			for (IPrivilege priv: grp.getOwnAdminPrivileges()) {
				if (priv.getRole().getId().equals(iniAdmRole.getId())) {
					hasIniAdmPrivilege = true;
					break;
				}
			}
			// Granting the privilege twice is avoided because the loop above matches by role id,
			// so reruns on a group that already holds InitialAdminRole change nothing.
			if (!hasIniAdmPrivilege) {
				grp = (Group) serverContext.getUpdateService().edit(serverContext.getServerSession(), grp, null);
				grp.addPrivilege(new Privilege(grp, iniAdmRole));
				serverContext.getUpdateService().save(serverContext.getServerSession(), grp, null);
			}
	
			hist.setCreationTime(ObjectClass.Group, "InitialAdminGroup", new Date());
		}
				
		/*
		 * Creation of Initial Administrator Users
		 * 
		 */
		IUser amadmin = (IUser) serverContext.getQueryService()
			.findObjectByIdClass(serverContext.getServerSession(), "amadmin", ObjectClass.User, null);
		
		if (amadmin == null) {
			// A stored creation time means amadmin was created once and later removed; it is
			// deliberately not recreated.
			if (hist.getCreationTime(ObjectClass.User, "amadmin") != null) {
				logger.info("Skipped creation of user amadmin - already created before on " + 
						hist.getCreationTime(ObjectClass.User, "amadmin"));
			}
			else if (grp != null) {
				
				createUser(serverContext, "amadmin", "amadmin", "Initial Administrator", null, "password", null, new Group[]{grp});
			    createUser(serverContext, "amadmin1", "amadmin1", "Initial Administrator", null, "password", null, new Group[]{grp});				
			    createUser(serverContext, "backupadmin", "Backup Admin", "Backup Administrator", null, "password", null, new Group[]{grp});
			    // Only amadmin is recorded in history; amadmin1 and backupadmin are skipped by
			    // createUser only when they already exist, not by history.
			    hist.setCreationTime(ObjectClass.User, "amadmin", new Date());
			}
		}
		
			
		IUser usoagent = (IUser) serverContext.getQueryService()
		.findObjectByIdClass(serverContext.getServerSession(), "usoagent", ObjectClass.User, null);
		
		if (usoagent == null) {
			if (hist.getCreationTime(ObjectClass.User, "usoagent") != null) {
				logger.info("Skipped creation of user usoagent - already created before on " + 
						hist.getCreationTime(ObjectClass.User, "usoagent"));
			}
			else {
				IEditableUser user = createUser(serverContext, "usoagent", "USO Agent", 
						"ESSO Agent Account", "CN=usoagent, OU=Security, O=ExampleOrg, L=Singapore, ST=Singapore, C=SG", 
						"<USO_AGENT_PASSWORD>", null, new Group[]{grp});

				// createUser returns null if usoagent already exists, so this path relies on the
				// null check above having found no such user; the object is reloaded by UUID and
				// opened for edit before changing it.
				user = (IEditableUser) serverContext.getQueryService().getObjectByUUID
					(serverContext.getServerSession(), user.getUUID(), null);
		
				user = (IEditableUser) serverContext.getUpdateService()
					.edit(serverContext.getServerSession(), user, null);
		
				user.setInteractive(false);
				// The second argument asks for the account to be created if absent; its realm id
				// comes from the account itself and is used as the key when storing it back.
				AuthnAccount acc = user.getAuthnAccount("40153", true);
				acc.setStatus(ObjectStatus.Activated);
				acc.setRealmAssigned(true);
				
				user.setAuthnAccount(acc.getRealmId(), acc);
			
				// Saved directly through the system store repository rather than the update
				// service.
				new UserRepository(IUserStore.SYSTEM_STORE).saveEditablePrincipal(serverContext.getServerSession(), user);
				
				hist.setCreationTime(ObjectClass.User, "usoagent", new Date());
			}
			
		}
				
		// Persists all creation times set above in one call; if an earlier step throws, none of
		// this run's history entries are saved.
		hist.save();
			
	}
	
	/**
	 * Creates a user in the system store with an activated SystemRealm account, given groups and
	 * roles, then sets the password. Returns null without changes when the user id already exists;
	 * null roles or groups are treated as empty.
	 */
	public static IEditableUser createUser(BaseServerContext serverContext, 
			String userId, String name, 
			String desc, String dn, String password, IRole[] roles, Group[] grps) 
		throws QueryException, UpdateException, AuthenticationException {
		
		User existingUser = (User) serverContext.getQueryService()
		.findObjectByIdClass(serverContext.getServerSession(), userId, ObjectClass.User, null);
	
		User user = null;
		if(existingUser ==null) {
		    logger.debug("Create user " + userId);
		    
			user = (User) UserFactory.getInstance().createUser(serverContext.getServerSession(), userId, name);
			user.setDescription(desc);
			if (dn != null) user.setDN(dn);
			
			for (int i=0; grps!=null && i<grps.length; i++) user.addGroup(grps[i]);
			
			AuthnAccount acc = user.getAuthnAccount("SystemRealm", true);
			acc.setRealmId("SystemRealm");
			acc.setStatus(ObjectStatus.Activated);
			acc.setRealmAssigned(true);
			
			user.setAuthnAccount(acc.getRealmId(), acc);
			
			for (int i=0; roles!=null && i<roles.length; i++) {
				user.addPrivilege(new Privilege(user, roles[i]));
			}
		    
			ArrayList<IPrincipal> prns = new ArrayList();
			prns.add(user);

		    // The user must be added to the store before the password reset, which operates on the
		    // stored principal.
		    new UserRepository(IUserStore.SYSTEM_STORE).addPrincipals(serverContext.getServerSession(), prns);
			
		    ILoginModule module = RealmRepository.getInstance().findCompleteLoginModuleById(serverContext.getServerSession(), "SystemPasswordBasic");
			J2seServerContext.getInstance().getPasswordService().resetPassword
				(serverContext.getServerSession(), module, user, new Password(password), null);
		}
		return user;
	}
	
	/**
	 * Ensures the system key provider, the AEK1, PEK1, TEK1 and SHA2 keys and the encryption key
	 * rules configuration exist; existing ones are left as they are, so the method can run on
	 * every startup.
	 */
	static KeyProvider createSystemKeyProvider(BaseServerContext serverContext) throws QueryException, UpdateException {
		
		KeyProvider kp = (KeyProvider) QueryUtil.getCompleteKeyProvider("SystemKeyProvider");
		
		if (kp == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("_HandlerClass", SystemKeyProvider.class.getSimpleName());
			kp = (KeyProvider) serverContext.getUpdateService().create(serverContext.getServerSession(), ObjectClass.KeyProvider, params);
			kp.setId("SystemKeyProvider");
			kp.setName("SystemKeyProvider");
			kp.setDescription("System Default Key Provider");
			// Rollover is turned off only at creation; an existing provider keeps its setting.
			SystemKeyProvider.setSEKRolloverEnabled(kp, false);
			serverContext.getUpdateService().save(serverContext.getServerSession(), kp, null);
		}
		
		/*
		 * Attribute Encryption Key
		 */
		KeyInfo AEK1;

		// A missing key surfaces as ObjectNotFound, which is the signal to generate and store it.
		try {
			AEK1 = KeyRepository.getInstance().findKeyById("AEK1");
			logger.info("Key AEK1 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			AEK1 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.AttributeEncryption, "AEK1", "AEK1", "Attribute Encryption Key 1",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(AEK1);
		}
		
		String aeId = serverContext.getCryptoService().getActiveKeyIdFor(Purpose.AttributeEncryption);
		// An active attribute key already set is kept; AEK1 becomes active only when none is set.
		if (aeId == null) serverContext.getCryptoService().setActiveKey(Purpose.AttributeEncryption, AEK1);
		
		/*
		 * PIN Encryption Key
		 */
		KeyInfo PEK1;

		try {
			PEK1 = KeyRepository.getInstance().findKeyById("PEK1");
			logger.info("Key PEK1 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			PEK1 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.PINEncryption, "PEK1", "PEK1", "PIN Encryption Key 1",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(PEK1);
		}
		
		String peId = serverContext.getCryptoService().getActiveKeyIdFor(Purpose.PINEncryption);
		if (peId == null) serverContext.getCryptoService().setActiveKey(Purpose.PINEncryption, PEK1);
			
		/*
		 * Token Encryption Key
		 */
		KeyInfo TEK1;

		try {
			TEK1 = KeyRepository.getInstance().findKeyById("TEK1");
			logger.info("Key TEK1 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			TEK1 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.TokenEncryption, "TEK1", "TEK1", "Token Encryption Key 1",
					Mode.CFB, Padding.PKCS5Padding);
			// Unlike AEK1 and PEK1, TEK1 and SHA2 are not made active keys for their purpose here.
			KeyRepository.getInstance().addKey(TEK1);
		}
		
		/*
		 * SHA2 Integrity Key
		 */
		KeyInfo SHA2;

		try {
			SHA2 = KeyRepository.getInstance().findKeyById("SHA2");
			logger.info("Key SHA2 found ... ");
		}
		catch (ObjectNotFound e) {
			KeyFactory factory = new KeyFactory();
			SHA2 = factory.newKey(kp, JceSymmetricKeyTemplate.class.getSimpleName(),
					Purpose.DataIntegrity, "SHA2", "SHA2", "HMAC SHA2 Key",
					Mode.CFB, Padding.PKCS5Padding);
			KeyRepository.getInstance().addKey(SHA2);
		}
		
		/*
		 * EncryptionKeyRules Configuration
		 */
		IConfiguration conf = (IConfiguration) serverContext.getQueryService().findObjectByIdClass(
				serverContext.getServerSession(), "EncryptionKeyRulesConfiguration", ObjectClass.Configuration, null);

		if (conf == null) {
			Map<String,String> params = new HashMap();
			params.put("_HandlerClass", EncryptionKeyRulesConfiguration.class.getSimpleName());
			
			IEditableConfiguration eConf = (IEditableConfiguration) serverContext.getUpdateService().create(
					serverContext.getServerSession(), ObjectClass.Configuration, params);
			
			eConf.setId("EncryptionKeyRulesConfiguration");
			eConf.setName("EncryptionKeyRulesConfiguration");
			eConf.setDescription("Encryption Key Rules");
			serverContext.getUpdateService().save(serverContext.getServerSession(), eConf, null);
		}
		
		return kp;
	}
	
	static void createAm4keys(BaseServerContext serverContext, String am4mskEncoded, String am4aekEncoded) throws UpdateException, QueryException {
	}
}

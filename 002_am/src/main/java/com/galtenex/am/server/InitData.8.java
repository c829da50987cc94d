package com.galtenex.am.server;

import com.galtenex.am.core.IChallengeQuestion;
import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.accmgmt.Right;
import com.galtenex.am.core.accmgmt.Role;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.ILookupModule;
import com.galtenex.am.core.auth.LoginModule;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.QAndAKBALogin;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.VascoDP4WebLogin;
import com.galtenex.am.core.event.DefaultMessageFactory;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEditableMessageTemplate;
import com.galtenex.am.core.event.IEventNotificationPolicy;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.impl.ChallengeQuestion;
import com.galtenex.am.core.impl.ChallengeQuestionFactory;
import com.galtenex.am.core.impl.ChallengeQuestionRepository;
import com.galtenex.am.core.impl.DeliveryChannel;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.GroupFactory;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.core.impl.Policy;
import com.galtenex.am.core.impl.PolicyFactory;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.licence.LicenceModule;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * Initializes some required data, and creates default objects
 * if they cannot be found in database.
 * </p>
 *
 */
public class InitData {

    static Logger logger = Logger.getLogger(InitData.class);

    /**
     * Creates the UCM Admin Roles and Groups if they are missing.
     *
     */
    static void createUCMUserGroups(final BaseServerContext cx) {

        final LicenceModule.Licence lic = LicenceModule.getLicence(cx, cx.getCompleteServer());
        // Nothing UCM-related is checked or created unless the licence enables the UCM module.
        if (! lic.getUCMModule().isEnabled()) {
            logger.info("UCM not enabled - skip checking UCM Admin Roles and Groups");
            return;
        }
        logger.info("Checking required UCM Admin Roles and Groups");

        final String[] roles = {
                "UCMAdminRole"
        };

        // opIds is parallel to roles: opIds[i] lists the rights for roles[i]. Both arrays must
        // keep the same length and order, or the loop indexing opIds[i] throws
        // ArrayIndexOutOfBoundsException.
        final AdminOperationTO.OpIdTO[][] opIds = {
                new AdminOperationTO.OpIdTO[] {
                        AdminOperationTO.OpIdTO.View_PasswordConsumer,
                        AdminOperationTO.OpIdTO.Edit_PasswordConsumer,
                        AdminOperationTO.OpIdTO.Create_PasswordConsumer,
                        AdminOperationTO.OpIdTO.Delete_PasswordConsumer,
                        AdminOperationTO.OpIdTO.View_Device,
                        AdminOperationTO.OpIdTO.Edit_Device,
                        AdminOperationTO.OpIdTO.Create_Device,
                        AdminOperationTO.OpIdTO.Delete_Device,
                        AdminOperationTO.OpIdTO.View_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.Edit_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.Create_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.Delete_ShellScriptTemplate,
                        AdminOperationTO.OpIdTO.View_PasswordSafe,
                        AdminOperationTO.OpIdTO.Edit_PasswordSafe,
                        AdminOperationTO.OpIdTO.Create_PasswordSafe,
                        AdminOperationTO.OpIdTO.View_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.Edit_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.Create_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.Delete_PasswordTargetResource,
                        AdminOperationTO.OpIdTO.View_CommandRestriction,
                        AdminOperationTO.OpIdTO.Edit_CommandRestriction,
                        AdminOperationTO.OpIdTO.Create_CommandRestriction,
                        AdminOperationTO.OpIdTO.Delete_CommandRestriction,

                        AdminOperationTO.OpIdTO.View_UCMObject,
                        AdminOperationTO.OpIdTO.Create_UCMObject,
                        AdminOperationTO.OpIdTO.Edit_UCMObject,
                        AdminOperationTO.OpIdTO.Delete_UCMObject,
                        AdminOperationTO.OpIdTO.UCMWorkflowRole_UCMObject,
                        AdminOperationTO.OpIdTO.View_UCMLauncher,
                        AdminOperationTO.OpIdTO.Create_UCMLauncher,
                        AdminOperationTO.OpIdTO.Edit_UCMLauncher,
                        AdminOperationTO.OpIdTO.Delete_UCMLauncher,
                        AdminOperationTO.OpIdTO.View_UCMResource,
                        AdminOperationTO.OpIdTO.Create_UCMResource,
                        AdminOperationTO.OpIdTO.Edit_UCMResource,
                        AdminOperationTO.OpIdTO.Delete_UCMResource,
                        AdminOperationTO.OpIdTO.View_UCMLinkedConnector,
                        AdminOperationTO.OpIdTO.Create_UCMLinkedConnector,
                        AdminOperationTO.OpIdTO.Edit_UCMLinkedConnector,
                        AdminOperationTO.OpIdTO.Delete_UCMLinkedConnector,

                        AdminOperationTO.OpIdTO.View_Infrastructure,
                        AdminOperationTO.OpIdTO.Create_Policy,
                        AdminOperationTO.OpIdTO.View_Policy,
                        AdminOperationTO.OpIdTO.Edit_Policy,
                        AdminOperationTO.OpIdTO.View_DynamicCredTag,
                        AdminOperationTO.OpIdTO.Edit_DynamicCredTag,
                        AdminOperationTO.OpIdTO.Create_DynamicCredTag,
                        AdminOperationTO.OpIdTO.Delete_DynamicCredTag,
                        AdminOperationTO.OpIdTO.View_UCMRule,
                        AdminOperationTO.OpIdTO.Edit_UCMRule,
                        AdminOperationTO.OpIdTO.Create_UCMRule,
                        AdminOperationTO.OpIdTO.Delete_UCMRule,

                    AdminOperationTO.OpIdTO.View_User,
                    AdminOperationTO.OpIdTO.View_Group,
                        AdminOperationTO.OpIdTO.View_KeyInfo,
                }
        };

        Role[] rr = new Role[roles.length];

        // create Roles
        for ( int i = 0; i < roles.length; i++ ) {
            Role role = (Role) cx.getQueryService().findObjectByIdClass(
                    cx.getServerSession(), roles[i], EnumConstant.ObjectClass.Role, null);
            // Rights are only filled in when the role is created. An existing role with the same
            // id keeps its stored rights, so new entries added to opIds never reach a role that
            // already exists.
            if ( role == null ) {
                role = (Role) cx.getUpdateService().create(
                        cx.getServerSession(), EnumConstant.ObjectClass.Role, null);
                role.setId(roles[i]);
                role.setName(role.getId());
                role.setDescription(role.getId() + " - for UCM");

                ArrayList<Right> rts = new ArrayList<Right>();
                for ( AdminOperationTO.OpIdTO op : opIds[i] ) {
                    Right rt = new Right();
                    rt.setAdminOperation(op);
                    rts.add(rt);
                }
                role.setRights(rts);

                cx.getUpdateService().save(
                        cx.getServerSession(), role, null);
            }
            // rr[i] keeps the role whether it was found or just created, so the group loop below
            // can always attach a privilege. The role loop must therefore run before the group
            // loop.
            rr[i] = role;
        }

        // create Groups
        for ( int i = 0; i < roles.length; i++ ) {
            // Groups are looked up by the same id as their role, so each role id must also work as
            // a group id.
            Group grp = (Group) cx.getQueryService().findObjectByIdClass(
                    cx.getServerSession(), roles[i], EnumConstant.ObjectClass.Group, null);
            if ( grp == null ) {
                grp = (Group) GroupFactory.getInstance().createGroup(
                        cx.getServerSession(), roles[i], roles[i]);
                grp.setId(roles[i]);
                grp.setName(roles[i]);
                grp.setDescription(roles[i] + " (UCM)");
                // Each group is tied to the role with the same id. This is how group members get
                // the UCM admin rights.
                grp.addPrivilege(new Principal.Privilege(grp, rr[i]));

                cx.getUpdateService().save(
                        cx.getServerSession(), grp, null);
            }
        }

        // This role is created without a matching group. Its rights are only set on first
        // creation, like the roles above.
        String roleId = "UCMPasswordOwner";
        AdminOperationTO.OpIdTO[] opId = {
                AdminOperationTO.OpIdTO.View_UCMObject,
                AdminOperationTO.OpIdTO.Create_UCMObject,
                AdminOperationTO.OpIdTO.Edit_UCMObject,
                AdminOperationTO.OpIdTO.ResetPassword_UCMObject,
                AdminOperationTO.OpIdTO.View_Policy,
                AdminOperationTO.OpIdTO.View_PasswordTargetResource,
                AdminOperationTO.OpIdTO.View_PasswordSafe
        };
        Role role = (Role)cx.getQueryService().
                findObjectByIdClass(cx.getServerSession(), roleId, EnumConstant.ObjectClass.Role, null);
        if (role == null) {
            role = (Role)cx.getUpdateService().
                    create(cx.getServerSession(), EnumConstant.ObjectClass.Role, null);
            role.setId(roleId);
            role.setName(role.getId());
            role.setDescription(role.getId() + " - for UCM");

            List<Right> rights = new ArrayList<Right>();
            for (AdminOperationTO.OpIdTO op : opId ) {
                Right right = new Right();
                right.setAdminOperation(op);
                rights.add(right);
            }
            role.setRights(rights);

            cx.getUpdateService().
                    save(cx.getServerSession(), role, null);
        }
    }

    /**
     * Creates the default self service role and the group allowed to show ESSO application passwords.
     *
     */
    static void createGroupSelfServiceShowPassword(final BaseServerContext cx)
            throws QueryException, UpdateException, AuthorizationException, AuthenticationException {

        Role role = (Role)cx.getQueryService().findObjectByIdClass(
                cx.getServerSession(), EnumConstant.DefaultAdminRole.SelfServiceRole.toString(), EnumConstant.ObjectClass.Role, null);
        if (role == null) {
            role = (Role)cx.getUpdateService().create(
                    cx.getServerSession(), EnumConstant.ObjectClass.Role, null);
            role.setId(EnumConstant.DefaultAdminRole.SelfServiceRole.toString());
            role.setName(role.getId());
            role.setDescription(role.getId() + " - for SSF (self service functions)");

            ArrayList<Right> rts = new ArrayList<Right>();
            Right rt = new Right();
            rt.setAdminOperation(AdminOperationTO.OpIdTO.View_ESSOApplicationPassword);
            rts.add(rt);
            role.setRights(rts);

            cx.getUpdateService().
                    save(cx.getServerSession(), role, null);
        }

        Group grp = (Group)cx.getQueryService().findObjectByIdClass(
                cx.getServerSession(), "SelfServiceShowPassword", EnumConstant.ObjectClass.Group, null);
        if (grp == null) {
            String id = "SelfServiceShowPassword";
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.Group;
            // History records when this default object was first created. If it was created once
            // and later removed, it is not created again, so a deletion by an administrator
            // survives restarts.
            History hist = History.getInstance();
            Date tc = hist.getCreationTime(oc, id);
            if (tc != null) {
                logger.info("Skip creation of " + oc.name() + ' ' + id + " - created before on " + tc);
            }
            else {
                grp = (Group)GroupFactory.getInstance().
                        createGroup(cx.getServerSession(), "SelfServiceShowPassword", "SelfServiceShowPassword");
                grp.setId("SelfServiceShowPassword");
                grp.setName("SelfServiceShowPassword");
                grp.setDescription("Self Service Show Password");

                // The demo account is added only if it exists. The group is still created without
                // it.
                User demouser = (User)cx.getQueryService().findObjectByIdClass(
                        cx.getServerSession(), "demouser", EnumConstant.ObjectClass.User, null);
                if (demouser != null) {
                    grp.addUser(demouser);
                }

                grp.addPrivilege(new Principal.Privilege(grp, role));

                cx.getUpdateService().save(cx.getServerSession(), grp, null);
                // The creation time is recorded only after a successful save. If the save throws,
                // the next start tries again.
                hist.setCreationTime(oc, id, new Date());
                hist.save();
            }
        }
    }

    /**
     * A single shared repository instance, used to get editable copies of policies.
     */
    private static GenericRepository gr = new GenericRepository();

    /**
     * Creates default SSF Policy for customizing SSF feature.
     *
     */
    static void createSSFPolicy() {
        ISession session = J2seServerContext.getInstance().getServerSession();
        String id = "SSFPolicy";
        String name = id;
        Policy policy = (Policy) PolicyRepository.getInstance().
            findCompletePolicyById(session, id, EnumConstant.ObjectClass.SSFPolicy);
        // Both lookups run before the branch because the create path and the upgrade path both use
        // them. Either may be null, and then its attribute is simply not set.
        LoginModule loginModule1 = RealmRepository.getInstance().getCompleteLoginModule("SMSOTPLogin");
        IAuthnRealm realm1 = RealmRepository.getInstance().findAuthnRealmById("Q&AKBA");

        if (policy == null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.SSFPolicy;
            // Same History guard as for the group: a policy created once and later deleted is not
            // recreated.
            History hist = History.getInstance();
            Date tc = hist.getCreationTime(oc, id);
            if (tc != null) {
                logger.info("Skip creation of " + oc.name() + ' ' + id + " - created before on " + tc);
            }
            else {
                policy = (Policy) PolicyFactory.getInstance().
                    createPolicy(session, id, name, EnumConstant.ObjectClass.SSFPolicy, null);
                if (loginModule1 != null) {
                  policy.setAttribute("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd", loginModule1, AttributeTO.DataType.BASEOBJECT);
                }
                if (realm1 != null) {
                  policy.setAttribute("RealmIdForQAndAKBALogin", realm1.getId(), AttributeTO.DataType.STRING);
                }
                PolicyRepository.getInstance().
                    addPolicy(session, policy);
                hist.setCreationTime(oc, id, new Date());
                hist.save();
            }
        }
        else if (policy.getAttributeBaseObjectValue("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd") == null) {
            if (loginModule1 != null) {
                policy.setAttribute("ReauthnLoginModuleUUIDForRetrieveESSOAppPwd", loginModule1, AttributeTO.DataType.BASEOBJECT);
            }
            // The realm id is filled in only if the policy has none, so a value chosen by an
            // administrator is kept.
            if (policy.getAttributeStringValue("RealmIdForQAndAKBALogin") == null && realm1 != null) {
              policy.setAttribute("RealmIdForQAndAKBALogin", realm1.getId(), AttributeTO.DataType.STRING);
            }
            // The change is persisted through an editable copy built from the policy's TO, not by
            // saving the policy object directly.
            IEditablePolicy ePolicy = (IEditablePolicy)gr.getEditableBaseObject(session, policy.toPolicyTO());
            PolicyRepository.getInstance().
                saveEditablePolicy(session, ePolicy);
        }

    }

    /**
     * Creates default Login Module for Security Questions.
     *
     */
    static void createQAndAKBALoginModule() {
        ISession session = J2seServerContext.getInstance().getServerSession();
        String id = "Q&AKBALogin";
        String name = "Q&A KBA Login";
        LoginModule module = (LoginModule) RealmRepository.getInstance().
            findLoginModuleById(session, id);
        if (module == null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
            // Same History guard: a login module deleted after its first creation is not
            // recreated.
            History hist = History.getInstance();
            Date tc = hist.getCreationTime(oc, id);
            if (tc != null) {
                logger.info("Skip creation of " + oc.name() + ' ' + id + " - created before on " + tc);
            }
            else {
                module = (LoginModule) LoginModuleFactory.getInstance().
                createLoginModule(session, id, name, QAndAKBALogin.class.getSimpleName());
                // The login module refers to SSFPolicy. createSSFPolicy should run before this
                // method so the lookup finds the policy.
                module.setAttribute("SSFPolicy",
                    (Policy) PolicyRepository.getInstance().findPolicyById(session,
                    "SSFPolicy", EnumConstant.ObjectClass.SSFPolicy));
                
                RealmRepository.getInstance().addLoginModule(session, module);
                hist.setCreationTime(oc, id, new Date());
                hist.save();
            }
        }
    }

    /**
     * Creates default Challenge Questions.
     *
     */
    static void createChallengeQuestions(){
        ISession session = J2seServerContext.getInstance().getServerSession();
        Collection<IChallengeQuestion> questions = ChallengeQuestionRepository.getInstance().findChallengeQuestionsByCriteria
                (session, null, true, null);
        // Existing questions are keyed by their question text. Defaults are matched by exact
        // string, so a stored question whose wording differs even slightly counts as missing and
        // the default is added beside it. If two stored questions share the same text, only one is
        // kept in the map, but only the key's presence is used.
        Map<String,IChallengeQuestion> mapQuestions= new HashMap<String,IChallengeQuestion>();
        for (IChallengeQuestion question:questions){
           String strQuestion= question.getAttributeStringValueWithDefault("Question");
           mapQuestions.put(strQuestion, question);
        }
        // Mandatory defaults are stored with MandatoryFlag true and InUseFlag true. A default text
        // already in the database is skipped whatever its flags are.
        for(String defaultChallengeMandatoryQuestions : EnumConstant.DefaultChallengeMandatoryQuestions.questions){
        	if(mapQuestions.containsKey(defaultChallengeMandatoryQuestions)){
        		continue;
        	}        	
            ChallengeQuestion challengeQuestion =ChallengeQuestionFactory.getInstance().
        	        createChallengeQuestion(session, null);
        	// The id and name are both the generated UUID. Questions are identified by UUID, not
        	// by their text.
        	challengeQuestion.setId(challengeQuestion.getUUID());
        	challengeQuestion.setName(challengeQuestion.getUUID());
        	challengeQuestion.setAttribute("Question", defaultChallengeMandatoryQuestions);
        	challengeQuestion.setAttribute("MandatoryFlag", true);
        	challengeQuestion.setAttribute("InUseFlag", true);
        	ChallengeQuestionRepository.getInstance().addChallengeQuestion(session, challengeQuestion);
        }
        
        // These defaults differ from the mandatory ones only in MandatoryFlag being false.
        for(String defaultInUseButNotMandatoryQuestions : EnumConstant.DefaultInUseButNotMandatoryQuestions.questions){
        	if(mapQuestions.containsKey(defaultInUseButNotMandatoryQuestions)){
        		continue;
        	}        	
            ChallengeQuestion challengeQuestion =ChallengeQuestionFactory.getInstance().
        	        createChallengeQuestion(session, null);
        	challengeQuestion.setId(challengeQuestion.getUUID());
        	challengeQuestion.setName(challengeQuestion.getUUID());
        	challengeQuestion.setAttribute("Question", defaultInUseButNotMandatoryQuestions);
        	challengeQuestion.setAttribute("MandatoryFlag", false);
        	challengeQuestion.setAttribute("InUseFlag", true);
        	ChallengeQuestionRepository.getInstance().addChallengeQuestion(session, challengeQuestion);
        }
    }

    /**
     * Creates default Login Module and Realm related to VASCO DP4Web.
     *
     */
    static void createDP4WebRelatedObjects() {
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());

        IMessageTemplate dp4WebActionCodeTemplate = (IMessageTemplate)query.
                findObjectByIdClass(session, "DP4WebActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (dp4WebActionCodeTemplate == null) {
            Map<String,String> params = new HashMap<String, String>();
            params.put("_HandlerClass", DefaultMessageFactory.class.getSimpleName() );
            IEditableMessageTemplate template =
                (IEditableMessageTemplate)update.create(session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("DP4WebActivationCodeTemplate");
            template.setName("DP4Web Activation Code Template");
            template.setSender("\"Administrator\" <admin@mail.example>");
            template.setRecipientsTo(new String[] { "$userEmail" });
            template.setSubject("Digipass for Web Activation");
            template.setBody("Thank you for registering your Vasco Digipass for Web. Your activation code is $otp.\n");
            update.save(session, template, null);
            // The template is fetched again after saving, so the notification policy below refers
            // to the stored object.
            dp4WebActionCodeTemplate = (IMessageTemplate)query.
                findObjectByIdClass(session, "DP4WebActivationCodeTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IEventNotificationPolicy dp4WebPol = (IEventNotificationPolicy)query.
                findObjectByIdClass(session, "DP4WebEmailActivationCodePolicy", EnumConstant.ObjectClass.EventNotificationPolicy, null);
        if (dp4WebPol == null) {
            dp4WebPol = (IEventNotificationPolicy)
                    update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            dp4WebPol.setId("DP4WebEmailActivationCodePolicy");
            dp4WebPol.setName("DP4Web Email Activation Code Policy");
            // The policy fires only on the token OTP-generation event, sending template1 through
            // the default email channel.
            dp4WebPol.setEventCategoryTypes(new EventCategoryTypePair[] {
                    EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Token,
                            EnumConstant.EventType.Token.GenerateOtp)
            });
            dp4WebPol.setTemplate1(dp4WebActionCodeTemplate);
            // The channel lookup result is used as is. The policy is saved even if the channel is
            // not found.
            DeliveryChannel channel=(DeliveryChannel)mr.
                findDeliveryChannelById(session, "DefaultEmailDeliveryChannel");
            dp4WebPol.setDeliveryChannel1(channel);
            update.save(session, dp4WebPol, null);
        }


        String lmId = "DP4WebLogin";
        String lmName = "DP4Web Login";
        LoginModule module = (LoginModule) RealmRepository.getInstance().findLoginModuleById(session, lmId);
        // Unlike the other defaults, this login module has no History check. If it is deleted, it
        // is recreated at the next start.
        if (module == null) {
            EnumConstant.ObjectClass oc = EnumConstant.ObjectClass.LoginModule;
            module = (LoginModule) LoginModuleFactory.getInstance().
                createLoginModule(session, lmId, lmName, VascoDP4WebLogin.class.getSimpleName());
            // The module uses form-based password login and refers to the policy found or created
            // above. That is why the policy step must come first.
            module.setAttribute("_LoginMethod", LoginMethod.PASSWORD_FORM_BASED.getEnumValue());
            module.setAttribute("EventNotificationPolicy", dp4WebPol);
            RealmRepository.getInstance().addLoginModule(session, module);
        }

        History history = History.getInstance();
        String realmId = "DP4WebAuthRealm";
        String realmName = "DP4Web Auth Realm";
        AuthnRealm realm = (AuthnRealm) query.findObjectByIdClass(session, realmId, EnumConstant.ObjectClass.AuthnRealm, null);
        // The realm is created only if it is absent and has never been created before. This keeps
        // a deleted realm from coming back.
        if (history.getCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId) == null && realm == null) {
            realm = (AuthnRealm) update.create(session, EnumConstant.ObjectClass.AuthnRealm, null);
            realm.setId(realmId);
            realm.setName(realmName);
            ILookupModule lookupMod = RealmRepository.getInstance().findLookupModuleById(session, "SystemLookup");
            // The exception is thrown before the realm is saved and before its creation time is
            // recorded, so the next start tries again. The template, policy and module saved
            // earlier in this method stay in place.
            if (lookupMod == null)
                throw new QueryException.ObjectNotFound("No lookup module found for id=SystemLookup");
            realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), lookupMod);
            ILoginModule mod = RealmRepository.getInstance().findLoginModuleById(session, "SystemPasswordBasic");
            // The first login-module slot is set only if SystemPasswordBasic exists. The DP4Web
            // module always goes in the second slot.
            if (mod != null)
                realm.setAttribute(IAuthnRealm._DEF_LoginModule_01.getName(), mod);
            realm.setAttribute(IAuthnRealm._DEF_LoginModule_02.getName(), module);
            // get(0) is the first configured login module of the realm.
            logger.info("saving realm " + realmId + ": " + lookupMod.getId() + ", " + ((ILoginModule)realm.getLoginModules().get(0)).getId() + ", ...");
            update.save(session, realm, null);
            history.setCreationTime(EnumConstant.ObjectClass.AuthnRealm, realmId, new Date());
        }
        // The history is saved on every call, even when nothing was added.
        history.save();
    }

}

/*
 * Stores and checks salted password hashes for one login module, keeping them in a per-user,
 * per-module password history held by UserAuthStateRepository. initialize must run first: it loads
 * the login module once and fixes the hash scheme, the salt mode and which reset options are
 * enabled. Verification, history matching, change and reset all derive the same salt from the
 * user's UUID and hand hashing and comparison to BasicPasswordAlgorithm. Change and reset both end
 * by pushing a new hash as the current password and saving the history. Change first verifies the
 * old password and applies the quality policy, the age check and the reuse check.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IPolicy;
import com.galtenex.am.core.IResetPasswordWithPinMailerOption;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.core.pwdbasic.BasicPasswordAlgorithm;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.core.pwdbasic.PasswordHistory;
import com.galtenex.am.core.pwdbasic.PasswordQualityChecker;
import com.galtenex.am.core.pwdbasic.PasswordQualityPolicy;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.PasswordResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CryptoUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * The embedded password authention service 
 * 
 */
public class SystemPasswordBasic implements 
    ILoginHandler, IModuleFeature.IVerifyPassword,IModuleFeature.IChangePassword,IModuleFeature.ICheckPasswordHistory,
    IModuleFeature.ICheckPasswordQuality,IModuleFeature.IHasAttributeDefinitions,
    IResetPasswordWithPinMailerOption
 {

	static Logger logger= Logger.getLogger(SystemPasswordBasic.class);

	private String loginModuleId;
	private BasicPasswordAlgorithm algo;
	/**
	 * Scheme used for every newly stored hash, read once from the module's _hashScheme attribute,
	 * whose default is SSHA256U.
	 */
	private BasicPasswordAlgorithm.Scheme defaultHashScheme;
	private UserAuthStateRepository uasRepo;	
	/**
	 * When true, external user UUIDs are replaced by UUIDUtil.getExternalUUID's result before
	 * being used as salt; every salt derivation below applies the same rule, so hashes stored by
	 * one method stay verifiable by the others.
	 */
	private boolean isCutOffSaltStoreId=false;
	/**
	 * This flag and the next gate the two paths of resetPassword; they are set from
	 * ResetPasswordByAdmin (default true) and ResetPasswordBySystemAssigned (default false).
	 */
	private boolean supportManualEntry=true;
	private boolean supportSystemAssigned=false;
	
	public static String _ATTR_PasswordQualityPolicy="_PasswordQualityPolicy"; // base object
	public static String _ATTR_PasswordExpiryPolicy="_PasswordExpiryPolicy"; // base object
	
	static AttributeDefinition DEF_PasswordQualityPolicy=new  AttributeDefinition(_ATTR_PasswordQualityPolicy,
		AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordQualityPolicy);
	
	static AttributeDefinition DEF_PasswordExpiryPolicy=new  AttributeDefinition(_ATTR_PasswordExpiryPolicy,
		AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
		.setObjectClassChoiceList(EnumConstant.ObjectClass.PasswordExpiryPolicy);
	
	public final static String _ATTR_hashScheme = "_hashScheme";
	public final static AttributeDefinition DEF_hashScheme = new  AttributeDefinition(_ATTR_hashScheme,
		AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
		.setChoiceList(BasicPasswordAlgorithm.Scheme.getAllValues()).setDefaultValue(BasicPasswordAlgorithm.Scheme.SSHA256U);
	
	public static String _ATTR_cutOffSaltStoreId="_cutOffSaltStoreId";
	public final static AttributeDefinition DEF_cutOffSaltStoreId = new  AttributeDefinition(_ATTR_cutOffSaltStoreId,
		AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(Boolean.FALSE);
	
	public static String ATTR_EventNotificationPolicy = "EventNotificationPolicy";
	public final static AttributeDefinition DEF_EventNotificationPolicy = new AttributeDefinition(ATTR_EventNotificationPolicy,
			   AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			   .setObjectClassChoiceList(EnumConstant.ObjectClass.EventNotificationPolicy);
	
	public final static String ATTR_PasswordLength = "PasswordLength";
	public final static String ATTR_PasswordType = "PasswordType";
	
	/**
	 * Length of system-assigned passwords: default 8, allowed range 6 to 30.
	 */
	public final static AttributeDefinition DEF_PasswordLength = new AttributeDefinition(ATTR_PasswordLength,
			   AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			   .setDefaultValue(8).setFloor(6).setCeiling(30);
	
	/**
	 * Character set for system-assigned passwords, one of four format keys, with uppercase
	 * alphanumeric as the default.
	 */
	public final static AttributeDefinition DEF_PasswordType = new AttributeDefinition(ATTR_PasswordType,
			   AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
			   .setChoiceList(new String[]{
					   PasswordFormat.UppercaseAlphanumeric.getFormatKey(),
					   PasswordFormat.UppercaseAlphabetic.getFormatKey(),
					   PasswordFormat.MixedcaseAlphanumeric.getFormatKey(),
					   PasswordFormat.MixedcaseAlphabetic.getFormatKey()}).setDefaultValue(PasswordFormat.UppercaseAlphanumeric.getFormatKey());

	public static final String ATTR_ResetPasswordByAdmin = "ResetPasswordByAdmin";
	public static final String ATTR_ResetPasswordSystemAssigned = "ResetPasswordBySystemAssigned";
	
	public final static AttributeDefinition DEF_ResetPasswordByAdmin = new  AttributeDefinition(ATTR_ResetPasswordByAdmin,
			   AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(true);
	
	public final static AttributeDefinition DEF_ResetPasswordSystemAssigned = new  AttributeDefinition(ATTR_ResetPasswordSystemAssigned,
			   AttributeTO.DataType.BOOLEAN, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(false);
	
	
	/**
	 * All nine settings this module exposes; the map below indexes the same definitions by name
	 * for lookups.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS={
		DEF_hashScheme, DEF_PasswordQualityPolicy,DEF_PasswordExpiryPolicy,DEF_cutOffSaltStoreId,DEF_EventNotificationPolicy,
		DEF_ResetPasswordByAdmin,DEF_ResetPasswordSystemAssigned,DEF_PasswordLength,DEF_PasswordType
		};
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);	

	public static final String _ATTR_Passwords = "_SystemPasswordBasic.passwords";

	public IAttributeDefinition[] getAttributeDefinitions(){
		return ATTRIBUTE_DEFINITIONS;
	}
	
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap(){
		return ATTRIBUTE_DEFINITIONS_MAP;
	}	
	private ILoginModule loginModule ;
	/**
	 * Must be called before any other method, since every later call relies on cx, loginModule,
	 * algo and uasRepo set here; settings read here stay fixed until initialize runs again.
	 */
	public void initialize(IServerContext serverContext, IBaseObject module){
		cx=(BaseServerContext) serverContext;
		loginModuleId= module.getId();
		
		loginModule=RealmRepository.getInstance().getCompleteLoginModule(loginModuleId);
		
		defaultHashScheme=BasicPasswordAlgorithm.Scheme.valueOf(loginModule.getAttributeStringValueWithDefault(_ATTR_hashScheme));
		algo=BasicPasswordAlgorithm.getInstance();
		
		isCutOffSaltStoreId=loginModule.getAttributeBooleanValueWithDefault(_ATTR_cutOffSaltStoreId);
		
		supportManualEntry=loginModule.getAttributeBooleanValueWithDefault(ATTR_ResetPasswordByAdmin);
		supportSystemAssigned=loginModule.getAttributeBooleanValueWithDefault(ATTR_ResetPasswordSystemAssigned);
					
		uasRepo = new UserAuthStateRepository(serverContext);

	}

	/**
	 * Returns the stored history for this user and module, or builds a new one when none exists. A
	 * new one is filled by replaying the legacy history from its last index down to 0, each entry
	 * pushed as current with a cap of 8, so with three legacy entries index 2 goes in first.
	 * Nothing is saved here; callers that change the history call savePasswordHistory themselves.
	 */
	private LoginModulePasswordHistory getPasswordHistory(IUser user){
		LoginModulePasswordHistory pwh=uasRepo.getPasswordHistory(user, loginModule);
		if(pwh==null){
			pwh=LoginModulePasswordHistory.newInstance(user,loginModule);
			// carry over the legacy per-user history; entry 0 ends up as the current password
			PasswordHistory history=user.getSystemPasswordBasicHistory();
			if(history!=null){  
				for(int i=history.size()-1;i>-1;i--){
					pwh.setCurrentPassword(new Password(history.getEncryptedPassword(i)),8);
				}
			}
		}
		return pwh;		
	}
	/**
	 * Login entry point that delegates to verifyPassword with the session and user from the
	 * session context, so failures surface as that method's exceptions.
	 */
	public void authenticate(SessionContext sessionCtx, ICredential context, Map<String,String> params)
			throws AuthenticationException{
		verifyPassword(sessionCtx.getSession(), sessionCtx.getUser(),context,params);
	}

	/**
	  Session session can be optional
	 **/
	public void verifyPassword(ISession userSession, IUser user, ICredential context,Map<String,String> params )
			throws AuthenticationException{
		// Checks run in this order: no stored hash gives PasswordNotFound, an empty supplied
		// password gives DeniedByPasswordLengthPolicy, then the hash comparison runs. params must
		// be non-null, since it is read on a mismatch.
		LoginModulePasswordHistory pwh=getPasswordHistory(user);
		String latestStoredPwd=null;
		// get the latest password
		if(pwh!=null &&pwh.getCurrentPassword()!=null)latestStoredPwd=pwh.getCurrentPassword().getClearValue();		
		if(latestStoredPwd==null||latestStoredPwd.length()==0)
			throw new AuthenticationException.PasswordNotFound("No password stored for user");
		
		if(context.getPassword().getClearValue()==null||context.getPassword().getClearValue().length()==0)
			throw new AuthenticationException.DeniedByPasswordLengthPolicy("Empty password is not allowed");

		// Salt derivation must match the one in changePassword and resetPassword, or hashes they
		// stored would not verify here.
		String salt=user.getUUID();
		if(isCutOffSaltStoreId){
			if(UUIDUtil.isExternal(salt))salt=UUIDUtil.getExternalUUID(salt);
		}

		boolean isVerified=algo.verifyPassword(salt,context.getPassword().getClearValue(),latestStoredPwd);
		if(isVerified)return;
		
		 // changePassword sets verifyOldPassword to true, so a wrong old password is reported as
		 // OldPasswordNotMatched; a plain login gets VerificationFailed.
		 if("true".equals(params.get("verifyOldPassword")))
		       throw new AuthenticationException.OldPasswordNotMatched("Mismatched old password ");
		 else throw new AuthenticationException.VerificationFailed("Wrong password ");
		  
	}

	/**
	 * Returns one flag per history entry, at the same index, telling whether the supplied password
	 * matches that stored hash; an empty history gives an empty array.
	 */
	public boolean[] matchPasswordHistory(ISession userSession, IUser user, ICredential context, 
			Password[] history, Map<String,String> params)  {
		boolean[] matches = new boolean[history.length];
		
		String salt=user.getUUID();
		if(isCutOffSaltStoreId){
			if(UUIDUtil.isExternal(salt))salt=UUIDUtil.getExternalUUID(salt);
		}
		
		for (int i=0; i<matches.length; i++)
			matches[i] = algo.verifyPassword(salt, context.getPassword().getClearValue(), history[i].getClearValue());
		return matches;
	}
	
	/**
	 * Applies only the quality rules of the module's current password quality policy; with no
	 * policy every password passes.
	 */
	public void ensurePasswordQuality(IUser user, ICredential newPassword, Map<String,String> params) 
		throws AuthenticationException.DeniedByPolicy {
	
		// check password quality
		IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();
		PasswordQualityChecker checker = null;
		if (pwdQualityPolicy != null) 
			checker =  new PasswordQualityChecker((PasswordQualityPolicy) pwdQualityPolicy);
		if (pwdQualityPolicy != null)
			checker.ensurePasswordQuality(user, newPassword.getPassword().getClearValue());
	
	}

	/**
	 Session session can be optional
	 **/
	public void changePassword(ISession userSession, IUser user, Password oldPassword,  Password newPassword,
			Map<String,String> params) throws  AuthenticationException{
		// Verification of the old password is skipped only when params holds verifyPassword=false
		// and the module's cached login policy allows changing without verification; if the module
		// has no login policy, that request is denied.
		final boolean isVerifyPassword;
		if(params!=null && "false".equals(params.get("verifyPassword")))isVerifyPassword=false;
		else isVerifyPassword=true;
		
		if(!isVerifyPassword){
			boolean allowedByPolicy=false;
			if(loginModule.getCachedLoginPolicy()!=null){
				allowedByPolicy=loginModule.getCachedLoginPolicy()
					.getAttributeBooleanValueWithDefault(BasicLoginPolicy.DEF_allowChangePasswordWithoutVerifyingPassword.getName());
			}
			if(!allowedByPolicy)
				throw new AuthenticationException.DeniedByPolicy("LoginPolicy does not allow change password without verifying password");
		}
		
		// Works on a copy of params with verifyOldPassword=true, leaving the caller's map
		// untouched, so verifyPassword reports a mismatch as OldPasswordNotMatched.
		params=createParams(params,"verifyOldPassword","true");

		if(isVerifyPassword)verifyPassword(null, user, new UserCredential(oldPassword),params);
		
		String clearTextNewPassword=newPassword.getClearValue();
		
		IPasswordQualityPolicy pwdQualityPolicy = getPasswordQualityPolicy();
		PasswordQualityChecker checker = null;
		if (pwdQualityPolicy != null) 
			checker =  new PasswordQualityChecker((PasswordQualityPolicy) pwdQualityPolicy);
		
		// Stays 0 without a quality policy, which makes the reuse loop below check nothing.
		int to_remember=0;
		// With a policy, the new password must pass its quality rules and the minimum time since
		// the last change before any history is read.
		if (pwdQualityPolicy != null)
		{
			to_remember  = pwdQualityPolicy.getNumOfPasswordsToRemember();
			// check password quality
			checker.ensurePasswordQuality(user, clearTextNewPassword);
			
			//check time between password changes
			checker.checkPasswordAgeDays(user, loginModuleId);
		}
		
		// get salt
		String salt=user.getUUID();
		if(isCutOffSaltStoreId){
			if(UUIDUtil.isExternal(salt))salt=UUIDUtil.getExternalUUID(salt);
		}

		//ensure password history, 
		IEditableUser editableUser = user.edit();
		LoginModulePasswordHistory pwh=getPasswordHistory(editableUser);
		// Only the last to_remember previous passwords are compared, walking from the end of the
		// array: with 5 entries and to_remember 3 the loop checks indices 4, 3 and 2, with
		// to_remember 0 it checks none, and a value above the array length checks all of them.
		Password[] pws =pwh.getPreviousPasswords();

		//check the most recent remembered passwords
		for(int i=pws.length-1; i>=0 && i>(pws.length-1-to_remember);i--){
			Password pw = pws[i];
			String encryptedPassword =pw.getClearValue();
			if(algo.verifyPassword(salt, clearTextNewPassword,encryptedPassword)){
				// Any match stops the change before anything is hashed or saved.
				throw new AuthenticationException.PasswordReusedNotAllowed("The same password has been used before");
			}
		}

		//save and store password		
		String newStoredPwd=algo.toPasswordHash(defaultHashScheme, salt,clearTextNewPassword,null);		

		// The new hash becomes current and the history is trimmed to the number given by
		// getMaxPwdHistories, then saved.
		pwh.setCurrentPassword(new Password(newStoredPwd),getMaxPwdHistories(pwdQualityPolicy));
		uasRepo.savePasswordHistory(pwh);
	}
	/**
	 * Cap on stored history: taken from the given policy, else from the module's
	 * _PasswordQualityPolicy attribute, else 3. It uses getNumOfPasswordsToKeep, while the reuse
	 * check in changePassword uses getNumOfPasswordsToRemember.
	 */
	private int getMaxPwdHistories(IPasswordQualityPolicy pwdQualityPolicy)
	{	
		if(pwdQualityPolicy==null)pwdQualityPolicy = (PasswordQualityPolicy) loginModule.getAttributeBaseObjectValueWithDefault(DEF_PasswordQualityPolicy.getName());
		
		if(pwdQualityPolicy!= null)return  pwdQualityPolicy.getNumOfPasswordsToKeep();
		else return 3;
	}
		
	/**
	 * Admin reset. A null or ManualEntry option stores the supplied password if manual entry is
	 * enabled. SystemAssigned generates a password if that option is enabled and returns it
	 * together with the event notification policy id. Any other option throws NotImplemented, and
	 * a disabled path throws DeniedByPolicy before anything is stored.
	 */
	public PasswordResultTO resetPassword(ISession adminSession, IEditableUser user, Password newPassword,
         EnumConstant.ResetPasswordGenerationOption resetPwdGenerationOption, String newSaltStoreId, Map<String, String> params)
         throws AuthenticationException{
  	
  	if(resetPwdGenerationOption!=null && resetPwdGenerationOption!=EnumConstant.ResetPasswordGenerationOption.ManualEntry){
  		if(resetPwdGenerationOption==EnumConstant.ResetPasswordGenerationOption.SystemAssigned){
				if(!supportSystemAssigned)
					throw new AuthenticationException.DeniedByPolicy("System assigned is not enabled for login module "+loginModule.getId());
 				
				newPassword=generatePassword(user);
				// The generated password is stored before the result is built, so an
				// ObjectNotFound from getEventNotificationPolicyId is raised after the new
				// password is already saved.
				resetPassword(user,newPassword,params);  	
	  	PasswordResultTO result = new PasswordResultTO();
				result.setEventNotificationPolicyId(getEventNotificationPolicyId());
	  	result.setNewGeneratedPassword(newPassword);
	  	return result;
			}else{
				logger.error("resetPassword:Error: Password generation option "+resetPwdGenerationOption+" is not implemented");
				throw new AuthenticationException.NotImplemented(
							"Password generation option "+resetPwdGenerationOption+" is not implemented");	
			}
			
		}else{
			if(!supportManualEntry)
				throw new AuthenticationException.DeniedByPolicy("Manual entry is not enabled for login module "+loginModule.getId());
			resetPassword(user,newPassword,params);
  	// Manual entry returns an empty result, so no password is sent back.
  	return new PasswordResultTO();
		}
	}
	
	/**
	 * Stores a new password with no old-password, quality, age or reuse check: it only hashes with
	 * the default scheme and pushes the hash as current. The policy is reloaded in full by UUID
	 * only to read how many entries to keep.
	 */
	public void resetPassword(IEditableUser user, Password newPassword, Map<String, String> params)
  	throws AuthenticationException{
	 IPolicy policy = getPasswordQualityPolicy();
	 PasswordQualityPolicy pwdQualityPolicy=null;
	 if(policy!=null){
	 	pwdQualityPolicy = 
	  	(PasswordQualityPolicy) PolicyRepository.getInstance().findCompletePolicyByUUID(cx.getServerSession(),policy.getUUID());
	 	}
	  // get salt
		String salt=user.getUUID();
		if(isCutOffSaltStoreId){
			if(UUIDUtil.isExternal(salt))salt=UUIDUtil.getExternalUUID(salt);
		}
  	
  	String clearTextNewPassword=newPassword.getClearValue();
  	
  	//save and store password		
  	String newStoredPwd=algo.toPasswordHash(defaultHashScheme, salt,clearTextNewPassword,null);		
		LoginModulePasswordHistory pwh =getPasswordHistory(user);   	
		pwh.setCurrentPassword(new Password(newStoredPwd),getMaxPwdHistories(pwdQualityPolicy));
		uasRepo.savePasswordHistory(pwh);
		
  }

	public Class<? extends ICredential> getCredentialImpl(){
		return UserCredential.class;
	}
	
	BaseServerContext cx;


	/**
	 * Looked up by id in the realm cache on each call, unlike loginModule, which is fetched once
	 * in initialize.
	 */
	private IPasswordQualityPolicy getPasswordQualityPolicy() {
		ILoginModule completeModule = (ILoginModule) RealmRepository.getInstance().getCachedAuthnObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId);
		return  completeModule.getCachedPasswordQualityPolicy();
	}

	/**
	 * Returns 0 when the module has no quality policy.
	 */
	public int getNumOfPasswordsToRemember(ISession session,IUser user,Map<String,String> params){
		IPasswordQualityPolicy pol=getPasswordQualityPolicy();
		return  pol!=null?pol.getNumOfPasswordsToRemember():0;
		
	}
	
	private PasswordFormat getPasswordFormat(){
		String s = loginModule.getAttributeStringValueWithDefault(ATTR_PasswordType);
		return PasswordFormat.valueOf(s);
	}
		
	private int getPasswordLength(){
		return loginModule.getAttributeIntegerValueWithDefault(ATTR_PasswordLength);
	}
 
	/**
	 * Returns null when the module has no event notification policy set, and throws ObjectNotFound
	 * when the set UUID cannot be resolved to an id.
	 */
	private String getEventNotificationPolicyId(){
		String uuid = loginModule.getAttributeBaseObjectValueUUID(ATTR_EventNotificationPolicy);
		if(uuid==null)return null;
		String id = cx.getCachedObjectRepository().getId(uuid);
		if (id == null)
			throw new QueryException.ObjectNotFound("Event notification policy, uuid=" + uuid
					+ ", cannot be found");
		return id;
	}
	
	/**
	 * Builds a password of the configured length and format from a spec seeded with the user's
	 * UUID and a secure random integer in string form.
	 */
	private Password generatePassword(IUser user) {
	     PasswordGenerationSpec pwdGenSpec = new PasswordGenerationSpec(
	         getPasswordLength(),
	             getPasswordFormat(),
	             new InputSeeds(new String[]{user.getUUID()}),
	             String.valueOf(CryptoUtil.getSecureRandomInt(Integer.MAX_VALUE)));
	     
	     DefaultPasswordGenerationAlgorithm algo = new DefaultPasswordGenerationAlgorithm();

	     return new Password(algo.generatePassword(pwdGenSpec));
	 }
	
	
	// returns a copy so the caller's map is never modified
	private <V> Map<String,V> createParams(final Map<String,V> baseParams, final String key, final V value) {
		// A null value adds nothing and returns baseParams as given, which may itself be null.
		if (value == null)
			return baseParams;
		Map<String, V> ps;
		if (baseParams == null)
			ps = new HashMap<String,V>();
		else
			ps = new HashMap<String,V>(baseParams);
		ps.put(key, value);
		return ps;
	}
  
	 
}

/*
 * Combines up to three login modules, configured as base-object attributes on the owning module,
 * into one login handler. initialize stores the server context and that module, and must run
 * before any other call because every slot is read from the module each time it is needed.
 * authenticate forwards to verifyPassword, which tries each configured slot in order and stops at
 * the first success. changePassword and resetPassword use the same fallback, but only over slots
 * whose handler class is SystemPasswordBasic. In each case only the last AuthenticationException
 * is rethrown.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Login handler that delegates to up to three configured login modules, tried in order.
 */
public class MultiChoiceLogin implements ILoginHandler,IModuleFeature.IVerifyPassword,IModuleFeature.IHasAttributeDefinitions,IModuleFeature.IResetPassword,IModuleFeature.IChangePassword{
	static Logger logger = Logger.getLogger(MultiChoiceLogin.class);
	
	/**
	 * Attribute keys on the owning module that hold the three slots; getloginModule1 to
	 * getloginModule3 read the slots by these keys.
	 */
	public static String ATTR_loginModule1 = "loginModule1";
	public static String ATTR_loginModule2 = "loginModule2";
	public static String ATTR_loginModule3 = "loginModule3";
	
	/**
	 * Each definition restricts its slot's value to a base object of the LoginModule class.
	 */
	public static AttributeDefinition DEF_loginModule1 = new AttributeDefinition(ATTR_loginModule1, AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	public static AttributeDefinition DEF_loginModule2 = new AttributeDefinition(ATTR_loginModule2, AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	public static AttributeDefinition DEF_loginModule3 = new AttributeDefinition(ATTR_loginModule3, AttributeTO.DataType.BASEOBJECT,AttributeTO.EncryptionFlag.NO,false).setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule);
	
	/**
	 * Static fields initialize in textual order, so this array must stay below the DEF_ fields it
	 * lists or it would hold nulls; the map below is built from it and must stay below it in turn.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
	    DEF_loginModule1, DEF_loginModule2, DEF_loginModule3 
	};
	
	public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	BaseServerContext cx;
	ILoginModule module;
	
	@Override
	public void initialize(IServerContext ctx, IBaseObject module) {
		// The cast throws ClassCastException for any IServerContext that is not a
		// BaseServerContext; each slot's handler is later resolved through this context.
		this.cx = (BaseServerContext) ctx;
		this.module = (ILoginModule) module;
	}

	/**
	 * @param sessionContext	holds input login-request and current session
	 */
	@Override
	public void authenticate(com.galtenex.am.core.auth.SessionContext sessionContext, ICredential credential, Map<String, String> params) throws AuthenticationException{
		// Success means a normal return; failure surfaces as the AuthenticationException thrown by
		// verifyPassword.
		verifyPassword(sessionContext.getSession(), sessionContext.getUser(), credential, params);
	}
	
	@Override
	public void verifyPassword(ISession userSession, IUser user,
			ICredential credential, Map<String, String> params) throws AuthenticationException {
		ILoginModule loginmodule;
		IModuleFeature.IVerifyPassword handler;
		// Records whether any slot was configured at all, so an empty configuration gets its own
		// error instead of returning normally.
		boolean isLoginModuleExist = false;
		AuthenticationException eAuth = null;
		// Slots are tried 1, 2, 3 and empty slots are skipped. With slot 1 empty, slot 2 throwing
		// and slot 3 succeeding, nothing escapes; if slot 3 also throws, slot 3's exception is
		// rethrown and slot 2's is only logged.
		for ( int index = 0 ; index < 3 ; index++ ) {
			loginmodule = getloginModule(index);
			if ( loginmodule != null ) {
				try {
					isLoginModuleExist = true;
					// The handler is found by the slot module's id and cast to IVerifyPassword;
					// only AuthenticationException is caught, so any other exception, including a
					// failed cast, leaves the loop at once.
					handler = (IModuleFeature.IVerifyPassword)cx.getLoginHandler(loginmodule.getId());
					handler.verifyPassword(userSession, user, credential, params);
					// Clears a failure remembered from an earlier slot, because one success is
					// enough.
					eAuth = null;
					break;
				} catch (AuthenticationException e) {
					logger.error("MultiChoiceLogin.verifyPassword["+(index+1)+"]."+loginmodule.getHandlerClass()+" failed",e);
					eAuth = e;
				}
			}
		}
		// When eAuth is set, a slot was configured, so the two checks never both apply.
		if ( eAuth != null ) throw eAuth;
		if ( !isLoginModuleExist ) throw new AuthenticationException.OtherReasons("No login modules defined!!!");
	}

	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	private ILoginModule getloginModule1() {
		return (ILoginModule)module.getAttributeBaseObjectValue(ATTR_loginModule1);
	}
	
	private ILoginModule getloginModule2() {
		return (ILoginModule)module.getAttributeBaseObjectValue(ATTR_loginModule2);
	}
	
	private ILoginModule getloginModule3() {
		return (ILoginModule)module.getAttributeBaseObjectValue(ATTR_loginModule3);
	}
	
	/**
	 * get the configured login module for the given 0-based slot, or null
	 * @param index
	 */
	private ILoginModule getloginModule( int index ) {
		ILoginModule loginmodule = null;
		switch( index ) {
		case 0:loginmodule = getloginModule1();break;
		case 1:loginmodule = getloginModule2();break;
		case 2:loginmodule = getloginModule3();break;
		}
		return loginmodule; 
	}
	
	@Override
	public void changePassword(ISession userSession, IUser user,
			Password oldPassword, Password newPasssword,
			Map<String, String> params) throws AuthenticationException {
		
		ILoginModule loginmodule;
		IModuleFeature.IChangePassword handler;
		boolean isHasSystemPasswordBasic = false;
		AuthenticationException eAuth = null;
		// Only slots whose handler class name equals the simple name of SystemPasswordBasic take
		// part; other configured slots are skipped without error. Unlike verifyPassword, failures
		// here are not logged, and the last one is rethrown.
		for ( int index = 0 ; index < 3 ; index++ ) {
			loginmodule = getloginModule(index);
			if ( ( loginmodule != null ) && loginmodule.getHandlerClass().equals(SystemPasswordBasic.class.getSimpleName()) ) {
				try {
					isHasSystemPasswordBasic = true;
					handler = (IModuleFeature.IChangePassword)cx.getLoginHandler(loginmodule.getId());
					handler.changePassword(userSession, user, oldPassword, newPasssword,params);
					eAuth = null;
					break;
					
				} catch (AuthenticationException e) {
					eAuth = e;
				}
			}
		}
		if ( eAuth != null ) throw eAuth;
		// Reached only when no slot matched, since a matching slot either succeeded or set eAuth.
		if ( !isHasSystemPasswordBasic ) throw new AuthenticationException.OtherReasons("This realm don't have SystemPasswordBasic");
	}
	
	@Override
	public void resetPassword(IEditableUser user, Password newPassword,
			Map<String, String> params) throws AuthenticationException {
		
		ILoginModule loginmodule;
		IModuleFeature.IResetPassword handler;
		AuthenticationException eAuth = null;
		boolean isHasSystemPasswordBasic = false;
		// Uses the same slot selection and fallback as changePassword, through the IResetPassword
		// view of each matching handler.
		for ( int index = 0 ; index < 3 ; index++ ) {
			loginmodule = getloginModule(index);
			if ( ( loginmodule != null ) && loginmodule.getHandlerClass().equals(SystemPasswordBasic.class.getSimpleName()) ) {
				try {
					isHasSystemPasswordBasic = true;
					handler = (IModuleFeature.IResetPassword)cx.getLoginHandler(loginmodule.getId());
					handler.resetPassword(user, newPassword,params);
					eAuth = null;
					break;
					
				} catch (AuthenticationException e) {
					eAuth = e;
				}
			}
		}
		if ( eAuth != null ) throw eAuth;
		if ( !isHasSystemPasswordBasic ) throw new AuthenticationException.OtherReasons("This user id don't have SystemPasswordBasic");
	}

	
}

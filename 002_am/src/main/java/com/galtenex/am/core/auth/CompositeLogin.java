/*
 * Checks a composite password by splitting it into an OTP part and a static part and passing each
 * to its own login module handler, so both checks must pass for the login to succeed. initialize
 * must run first because it stores the server context and this module's id. verifyPassword and
 * resetPassword use that id to fetch the complete module configuration from RealmRepository on
 * each call. They then resolve the configured modules and look up their handlers through the
 * context. authenticate is a thin wrapper over verifyPassword, and resetPassword acts only on the
 * static-password module.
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
 * Login module for a credential whose password contains both a static part and an OTP part,
 * concatenated in configurable order (see {@link #ATTR_CompositeLoginFormat}).
 * <p>
 * The static part is verified by the login module configured in {@link #_ATTR_loginModule1},
 * the OTP part by the login module configured in {@link #_ATTR_loginModule2}.
 */
public class CompositeLogin
	implements ILoginHandler, IModuleFeature.IVerifyPassword, IModuleFeature.IHasAttributeDefinitions, IModuleFeature.IResetPassword
{
	static Logger logger = Logger.getLogger(CompositeLogin.class);

	/**
	 * Id of this module's own configuration object, set in initialize and used on every call to
	 * look up the sub-module and OTP settings.
	 */
	private String loginModuleId;
	
	public static final String _ATTR_loginModule1 = "loginModule1";
	/**
	 * Names the module that checks the static part; the choice list limits it to the three listed
	 * handler classes, and its handler must implement IVerifyPassword and, for resets,
	 * IResetPassword.
	 */
	public static final AttributeDefinition DEF_loginModule1 = new AttributeDefinition(_ATTR_loginModule1,
		AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule)
			.setHandlerClassChoiceList(LdapLogin.class, SystemPasswordBasic.class, RadiusLogin.class);
	
	public static final String _ATTR_loginModule2 = "loginModule2";
	/**
	 * Names the module that checks the OTP part; RadiusLogin is allowed here as well as for the
	 * static part.
	 */
	public static final AttributeDefinition DEF_loginModule2 = new AttributeDefinition(_ATTR_loginModule2,
		AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO, false)
			.setObjectClassChoiceList(EnumConstant.ObjectClass.LoginModule)
			.setHandlerClassChoiceList(
				ResponseOnlyTokenLogin.class, VascoTokenLogin.class, RSATokenLogin.class, OATHTokenLogin.class, SMSOTPLogin.class, 
				RadiusLogin.class
		);

	public static final String _ATTR_OTPLength = "otpLength";
	/**
	 * Number of characters cut off as the OTP, limited to 2..32 with a default of 6.
	 */
	public static final AttributeDefinition DEF_otpLength = new AttributeDefinition(_ATTR_OTPLength,
		AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false)
			.setFloor(2)
			.setCeiling(32)
			.setDefaultValue(6);

	public static final String	ATTR_CompositeLoginFormat	= "CompositeLoginFormat";
	/**
	 * Choice 0 puts the OTP first and 1 puts it last; getOtpAndStaticPassword treats any non-zero
	 * value as static-first.
	 */
	public static final AttributeDefinition	DEF_CompositeLoginFormat	= new AttributeDefinition(
			ATTR_CompositeLoginFormat, AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO, false).setDefaultValue(0)
			.setChoiceList(new String[] { "0", "1" });	
	
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS =
	{
		DEF_loginModule1,
		DEF_loginModule2,
		DEF_otpLength,
		DEF_CompositeLoginFormat
	};
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	@Override public IAttributeDefinition[] getAttributeDefinitions() { return ATTRIBUTE_DEFINITIONS; }
	@Override public Map<String,IAttributeDefinition> getAttributeDefinitionMap() { return ATTRIBUTE_DEFINITIONS_MAP; }

	/**
	 * Set by initialize via a cast, so a server context that is not a BaseServerContext fails
	 * there with ClassCastException.
	 */
	BaseServerContext cx;
	@Override public void initialize(IServerContext serverContext, IBaseObject module)
	{
		cx = (BaseServerContext)serverContext;
		loginModuleId = module.getId();
	}

	@Override public void authenticate(SessionContext sessionCtx, ICredential context, Map<String,String> params)
	throws AuthenticationException
	{
		verifyPassword(sessionCtx.getSession(), sessionCtx.getUser(), context, params);
	}
	
	@Override public void verifyPassword(ISession userSession, IUser user, ICredential context, Map<String,String> params)
	throws AuthenticationException
	{
		String password = context.getPassword().getClearValue();
		ILoginModule completeModule = RealmRepository.getInstance().getCompleteLoginModule(loginModuleId);
		ILoginModule loginModule1 = (ILoginModule)completeModule.getAttributeBaseObjectValue(_ATTR_loginModule1);
		ILoginModule loginModule2 = (ILoginModule)completeModule.getAttributeBaseObjectValue(_ATTR_loginModule2);
		int otpLength = completeModule.getAttributeIntegerValueWithDefault(_ATTR_OTPLength);
		int format = completeModule.getAttributeIntegerValueWithDefault(ATTR_CompositeLoginFormat);

		// The password must be strictly longer than the OTP so the static part is never empty;
		// with otpLength 6, a 6-character password is rejected here.
		if (password.length() <= otpLength)
			throw new AuthenticationException("Unable to split password of length " + password.length() + " when otp length is " + otpLength);

		String[] otpAndStaticPassword = getOtpAndStaticPassword(password, otpLength, format);
		String otp = otpAndStaticPassword[0];
		String staticPwd = otpAndStaticPassword[1];
		
		// Both modules are required, but this check runs only after the length check and the
		// split.
		if (loginModule1 != null && loginModule2 != null)
		{
			// The static part is verified first; if that handler throws, the OTP handler is never
			// called. A handler that does not implement IVerifyPassword fails here with
			// ClassCastException.
			IModuleFeature.IVerifyPassword handler1 = (IModuleFeature.IVerifyPassword)cx.getLoginHandler(loginModule1.getId());
			handler1.verifyPassword(userSession, user, new UserCredential(new Password(staticPwd)), params);
			
			IModuleFeature.IVerifyPassword handler2 = (IModuleFeature.IVerifyPassword)cx.getLoginHandler(loginModule2.getId());
			handler2.verifyPassword(userSession, user, new UserCredential(new Password(otp)), params);
		}
		else
		{
			throw new AuthenticationException.OtherReasons("One of both login modules not defined!!!");
		}
	}

	/**
	 * Returns {otp, static}. Format 0 with "123456secret" and length 6 gives otp "123456" and
	 * static "secret". Format 1 with "secret123456" cuts at 12-6=6, giving the same split. Callers
	 * must ensure the length exceeds otpLength, or substring throws.
	 */
	private String[] getOtpAndStaticPassword(String compositePassword, int otpLength, int format)
	{
		String[] otpAndStaticPassword = new String[2];
		
		if (format == 0)  // OTP first, followed by static password
		{
			otpAndStaticPassword[0] = compositePassword.substring(0, otpLength);
			otpAndStaticPassword[1] = compositePassword.substring(otpLength);
		}
		else // static password first, followed by OTP
		{
			otpAndStaticPassword[0] = compositePassword.substring(compositePassword.length() - otpLength);
			otpAndStaticPassword[1] = compositePassword.substring(0, compositePassword.length() - otpLength);
		}
		
		return otpAndStaticPassword;
	}
	
	public Class<? extends ICredential> getCredentialImpl() {
		return UserCredential.class;
	}

	/**
	 * A reset is forwarded only to the static-password module, since the OTP module has no
	 * password to reset; a missing static module raises OtherReasons.
	 */
	@Override public void resetPassword(IEditableUser user, Password newPassword, Map<String, String> params) throws AuthenticationException {
		ILoginModule completeModule = RealmRepository.getInstance().getCompleteLoginModule(loginModuleId);
		ILoginModule loginModule1 = (ILoginModule) completeModule.getAttributeBaseObjectValue(_ATTR_loginModule1);

		if (loginModule1 != null) {
			IModuleFeature.IResetPassword handler1 = (IModuleFeature.IResetPassword) cx.getLoginHandler(loginModule1.getId());
			handler1.resetPassword(user, newPassword, params);
		} else {
			throw new AuthenticationException.OtherReasons("Static password login module not defined!!!");
		}
	}
}

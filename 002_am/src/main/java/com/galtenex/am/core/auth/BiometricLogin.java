/*
 * Authenticates a login by biometric match: the credential's clear password value is used as the
 * biometric data and sent to the server's biometric service. With it go the user's UUID, the
 * module's vendor, type and label settings, and the login policy's threshold. initialize must run
 * first, since the context and module it stores are used by the other methods. A true verification
 * returns normally; a false one ends in VerificationFailed.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.Logger;

public class BiometricLogin 
	implements ILoginHandler, IModuleFeature.IHasAttributeDefinitions{
	static Logger logger = Logger.getLogger(BiometricLogin.class);
	
	private ILoginModule loginModule;
	private BaseServerContext cx;

	@Override
	public void initialize(IServerContext ctx, IBaseObject module) {
		cx=(BaseServerContext)ctx;
		loginModule=(ILoginModule)module;
	}

	@Override
	public void authenticate(SessionContext sessionContext, ICredential credential,
			Map<String, String> params)
			throws AuthenticationException {
		Session session=sessionContext.getSession(); 
		BiometricTO to = prepareBiometricData(session.getUserUUID(), credential);
		try{
			// An AuthenticationException from the service passes through unchanged. Base and
			// update exceptions are logged and reported as SystemFailure without the cause. Any
			// other exception, like a false result, falls through to VerificationFailed.
			if(cx.getBiometricService().verifyForLogin(session,to)){
				return;
			}
		}catch(Exception e){
			if(e instanceof AuthenticationException){
				throw (AuthenticationException)e;
			}else if(e instanceof BaseException || e instanceof UpdateException){
				String errorMessage = "Unexpected exception";
				logger.error(errorMessage, e);
				throw new AuthenticationException.SystemFailure(errorMessage);
			}
		}
		throw new AuthenticationException.VerificationFailed();
	}
	
	@Override
	public java.util.Map<String,IAttributeDefinition> getAttributeDefinitionMap(){
		return ATTRIBUTE_DEFINITIONS_MAP;
	}
	
	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
	
	public int getVendor(){
		// The stored name must match a vendor enum constant exactly or valueOf throws
		// IllegalArgumentException; the definition's default vendor applies when the attribute is
		// unset.
		return BiometricTO.BiometricVendorEnum.valueOf(loginModule.getAttributeStringValueWithDefault(ATTR_BiometricVendor)).getId();
	}
	
	public int getType(){
		// BiometricType has no default; an unset value gives 0, a type that names none, which
		// verifyForLogin rejects as a missing key.
		String type = loginModule.getAttributeStringValueWithDefault(ATTR_BiometricType);
		return type == null ? 0 : BiometricTO.BiometricTypeEnum.valueOf(type).getType();
	}
	
	public String getLabel(){
		// The label definition sets no default, so this may be null.
		return loginModule.getAttributeStringValueWithDefault(ATTR_BiometricLabel);
	}
	
	public static final String ATTR_BiometricVendor = "BiometricVendor";	
	public static final String ATTR_BiometricType = "BiometricType";
	public static final String ATTR_BiometricLabel = "BiometricLabel";

	public static final AttributeDefinition DEF_BiometricVendor=new AttributeDefinition(
		ATTR_BiometricVendor,
		AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,true)
		.setChoiceList(BiometricTO.BiometricVendorEnum.values())
		.setDefaultValue(BiometricTO.BiometricVendorEnum.NEC.toString());


	public static final AttributeDefinition DEF_BiometricType=new AttributeDefinition(
		ATTR_BiometricType,
		AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,false)
		.setChoiceList(BiometricTO.BiometricTypeEnum.values());


	public static final AttributeDefinition DEF_BiometricLabel=new AttributeDefinition(
		ATTR_BiometricLabel,
		AttributeTO.DataType.STRING,AttributeTO.EncryptionFlag.NO,false);

		
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS={
			DEF_BiometricVendor,
			DEF_BiometricType,
			DEF_BiometricLabel,
		};
		
	public static final Map<String,IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP=AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
	
	private BiometricTO prepareBiometricData(String userUUID,ICredential credential){
		
		// The threshold is the login policy attribute that BiometricLoginPolicy defines, with that
		// definition's default when unset.
		int threshold = loginModule.getLoginPolicy().getAttributeIntegerValueWithDefault("biometricThreshold");
		
		// The credential's clear value is the biometric data itself and goes unchanged into the
		// transfer object, next to the module settings.
		BiometricTO to = new BiometricTO(userUUID,getVendor(),getType(),getLabel(),credential.getPassword().getClearValue());
		to.setThreshold(threshold);
		return to;
		
	}

}

/*
 * Declares remote biometric operations in two styles. The first group passes a BiometricTO and
 * returns a boolean or BiometricTO array. The second group adds a device session token, usually a
 * user identifier and template name, and returns BiometricResultTO or ChallengeTO.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface IBiometricService
{
       boolean enrollTemplate(String sessionToken, BiometricTO template) throws XmlRpcException;

        boolean verifyForLogin(String sessionToken, BiometricTO template) throws XmlRpcException;
        
        /**
         * @param specs Biometric Specification 
         */
        BiometricTO[] findBiometricData(String sessionToken, String userStoreId, String userId, BiometricSpec specs) throws XmlRpcException;

        
        boolean renewTemplate(String sessionToken, BiometricTO template) throws XmlRpcException;
        
        //-----------------------------------------------------------------------------------------------------
	BiometricResultTO enrollTemplates(String sessionToken, String deviceSessionToken, BaseObjectIdentifier userIdentifier, String templateName, String[] samples, Map params) throws XmlRpcException;
	/**
	 * Unlike enrollTemplates, it takes no sample strings, only the user identifier and template
	 * name.
	 */
	BiometricResultTO removeTemplates(String sessionToken, String deviceSessionToken, BaseObjectIdentifier userIdentifier, String templateName,  Map params) throws XmlRpcException;
	BiometricResultTO verifyTemplates(String sessionToken, String deviceSessionToken, BaseObjectIdentifier userIdentifier, String templateName, String[] candidateTemplates, Map params) throws XmlRpcException;
	/**
	 * It takes no user identifier or template name; samples are compared only against the
	 * candidate templates the caller supplies.
	 */
	BiometricResultTO verifyTemplatesExternal(String sessionToken, String deviceSessionToken, String[] samples, String[] candidateTemplates, Map params) throws XmlRpcException;
	/**
	 * Takes both candidate templates and samples in one call, with the template name after them,
	 * so argument order differs from enrollTemplates.
	 */
	BiometricResultTO verifyAndEnrollTemplates(String sessionToken, String deviceSessionToken, BaseObjectIdentifier userIdentifier, String[] candidateTemplates, String[] samples, String templateName, Map params) throws XmlRpcException;
	/**
	 * Takes samples without a user identifier, unlike the verify methods that name a user.
	 */
	BiometricResultTO templateIdentifier(String sessionToken, String deviceSessionToken, String[] samples, Map params) throws XmlRpcException;
	
	/**
	 * Returns a ChallengeTO instead of a BiometricResultTO, as preVerifyTemplates does.
	 */
	ChallengeTO preEnrollTemplates(String sessionToken, String deviceSessionToken, BaseObjectIdentifier userIdentifier, Map params) throws XmlRpcException;
	ChallengeTO preVerifyTemplates(String sessionToken, String deviceSessionToken, BaseObjectIdentifier userIdentifier, Map params) throws XmlRpcException;
	
}

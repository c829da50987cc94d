/*
 * Forwards each token-service operation to a remote XML-RPC method through one shared ApiProxy.
 * The remote method name is the module prefix, a dot and the Java method name, and the Java
 * arguments are sent in their declared order. Most arguments pass through
 * ApiProxy.translateToXmlRpcType first; some methods send them as given or flatten objects with
 * toMap. Replies come back as Object and become beans either through ApiProxy.fromXmlRpcType, with
 * a Class cached in static fields, or through a new bean filled by setFrom, element by element for
 * array replies. Calls share no state beyond the proxy, the module prefix and that class cache.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Package-private, so instances are created only from code in this package. Each instance pairs a
 * proxy with a module prefix and keeps no per-call state, so calls do not affect one another
 * except by filling the shared static Class cache.
 */
class TokenSvc implements ITokenService {
	/**
	 * Single channel for every remote call made by this class. The constructor does not check it,
	 * so a null proxy surfaces as a NullPointerException on the first method call rather than at
	 * construction.
	 */
	private final ApiProxy proxy;
	/**
	 * Prepended with a dot to every remote method name, so with module "tok" findTokens calls
	 * "tok.findTokens". The shown code assigns it only in the constructor. A null module still
	 * builds a name, "null.findTokens", by Java string concatenation.
	 */
	private String module;

	/**
	 * Stores both references as given; no validation and no remote call happen here.
	 */
	TokenSvc(ApiProxy proxy, String module) {
		this.proxy = proxy;
		this.module = module;
	}

	/**
	 * @param tokenSearchParams Search parameters
	 */
	@SuppressWarnings("unchecked")
	public TokenInfoBean[] findTokens(String sessionToken, String tokenStoreId,
			        TokenSearchParams tokenSearchParams, TokenInfoBean template, Map params)
	        throws XmlRpcException {
		// Sends session token, store id, search parameters, template and params in that order,
		// each passed through translateToXmlRpcType. The remote method sees exactly this
		// positional list, so reordering the array changes which value it receives in each slot.
		Object m = proxy.execWithTimeout( module + ".findTokens",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						           ApiProxy.translateToXmlRpcType(tokenStoreId),
									     ApiProxy.translateToXmlRpcType(tokenSearchParams),
									     ApiProxy.translateToXmlRpcType(template),
									     ApiProxy.translateToXmlRpcType(params)});
		// The reply must be an Object[]: anything else throws ClassCastException, and a null reply
		// throws NullPointerException at oo.length. An empty reply yields an empty array, not
		// null.
		Object[] oo = (Object[]) m;
		TokenInfoBean[] array = new TokenInfoBean[oo.length];
		// Converts element i into array[i], keeping reply order; for a two-element reply, oo[0]
		// and oo[1] become array[0] and array[1]. The ternary loads tokenInfoBeanClass only while
		// it is still null, so an empty reply leaves the cache untouched.
		for (int i = 0; i < oo.length; i++)
			array[i] = (TokenInfoBean) ApiProxy.fromXmlRpcType(
			        tokenInfoBeanClass != null ? tokenInfoBeanClass
			                : (tokenInfoBeanClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenInfoBean")),
					null, oo[i]);

		return array;
	}
	public UserInfoBean[] getTokenAssignees(String sessionToken,
	        String tokenStoreId, String tokenUUID, UserInfoBean returnFieldInfo, Map params) throws XmlRpcException {
		// Looks up the users linked to the token named by its UUID. returnFieldInfo is a
		// UserInfoBean sent as one translated argument, after the UUID and before params.
		Object m = proxy.execWithTimeout( module + ".getTokenAssignees",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				               ApiProxy.translateToXmlRpcType(tokenStoreId),
											 ApiProxy.translateToXmlRpcType(tokenUUID),
											 ApiProxy.translateToXmlRpcType(returnFieldInfo),
											 ApiProxy.translateToXmlRpcType(params)});
		// Same element-by-element conversion as findTokens, here into UserInfoBean through
		// userInfoBeanClass, which getTokenAssigneesBySerialNum shares. The same
		// ClassCastException and NullPointerException cases apply to the reply.
		Object[] oo = (Object[]) m;
		UserInfoBean[] array = new UserInfoBean[oo.length];
		for (int i = 0; i < oo.length; i++)
			array[i] = (UserInfoBean) ApiProxy.fromXmlRpcType(userInfoBeanClass != null ? userInfoBeanClass :
			                             (userInfoBeanClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")), null, oo[i]);
		return array;
	}
	public UserInfoBean[] getTokenAssigneesBySerialNum(String sessionToken, String tokenStoreId,
													   String tokenVendorId, String tokenSerialNumber, UserInfoBean returnFieldInfo, Map params)
														   throws XmlRpcException {
		// Names the token by store id, vendor id and serial number instead of a UUID, giving six
		// translated arguments in that order.
		Object m = proxy.execWithTimeout( module + ".getTokenAssigneesBySerialNum",
						new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								ApiProxy.translateToXmlRpcType(tokenStoreId),
								ApiProxy.translateToXmlRpcType(tokenVendorId),
								ApiProxy.translateToXmlRpcType(tokenSerialNumber),
								ApiProxy.translateToXmlRpcType(returnFieldInfo),
								ApiProxy.translateToXmlRpcType(params) });
		// Identical conversion to getTokenAssignees; the two methods differ only in how the
		// request identifies the token.
		Object[] oo = (Object[]) m;
		UserInfoBean[] array = new UserInfoBean[oo.length];
		for (int i = 0; i < oo.length; i++)
			array[i] = (UserInfoBean) ApiProxy.fromXmlRpcType(userInfoBeanClass != null ? userInfoBeanClass :
			                             (userInfoBeanClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UserInfoBean")), null, oo[i]);
		return array;
	}
	public TokenInfoBean[] getAssignedTokens(String sessionToken,
	        String tokenStoreId, String userUUID, TokenInfoBean returnFieldInfo, Map params)
	        throws XmlRpcException {
		// Mirror of getTokenAssignees in the other direction: the user is named by userUUID, the
		// reply is an array of token records, and returnFieldInfo is a TokenInfoBean.
		Object m = proxy.execWithTimeout( module + ".getAssignedTokens",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				               ApiProxy.translateToXmlRpcType(tokenStoreId),
											 ApiProxy.translateToXmlRpcType(userUUID),
											 ApiProxy.translateToXmlRpcType(returnFieldInfo),
											 ApiProxy.translateToXmlRpcType(params)});
		// Converts each element through the same cached tokenInfoBeanClass as findTokens; an empty
		// reply gives a zero-length array.
		Object[] oo = (Object[]) m;
		TokenInfoBean[] array = new TokenInfoBean[oo.length];
		for (int i = 0; i < oo.length; i++)
			array[i] = (TokenInfoBean) ApiProxy.fromXmlRpcType(tokenInfoBeanClass != null ? tokenInfoBeanClass :
			                             (tokenInfoBeanClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenInfoBean")), null, oo[i]);
		return array;
	}
	public ChallengeTO verifyOTP(String sessionToken, String tokenUUID,
	        String otp, Map params) throws XmlRpcException {
		// Sends four translated arguments: session, token UUID, otp and params.
		Object m = proxy.execWithTimeout( module + ".verifyOTP",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				               ApiProxy.translateToXmlRpcType(tokenUUID),
											 ApiProxy.translateToXmlRpcType(otp),
											 ApiProxy.translateToXmlRpcType(params)});
		// The whole reply, not an array, goes to fromXmlRpcType with ChallengeTO's class.
		// challengeToClass is shared by every ChallengeTO method that converts this way, so
		// whichever runs first loads it. A reply that does not convert to a ChallengeTO throws
		// ClassCastException at the cast.
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO verifyOTPBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String otp, Map params) throws XmlRpcException { 
		// Serial-number form of verifyOTP: store id, vendor id and serial number replace the token
		// UUID, so six translated arguments are sent, with otp fifth.
		Object m = proxy.execWithTimeout( module + ".verifyOTPBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(otp),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO activateTokenByOTPSerial(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String otp, Map params) throws XmlRpcException {
		// Same six-argument layout as verifyOTPBySerialNum, sent to a different remote method; the
		// result is converted the same way.
		Object m = proxy.execWithTimeout( module + ".activateTokenByOTPSerial",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(otp),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO activateTokenByDerivationCode(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String derivationCode, Map params) throws XmlRpcException {
		// Same layout again, with derivationCode in the fifth position where the OTP methods put
		// otp.
		Object m = proxy.execWithTimeout( module + ".activateTokenByDerivationCode",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(derivationCode),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO generateOTP(String sessionToken, String tokenUUID,
	        String otpPolicy, String[] inputSeeds, Map params) throws XmlRpcException {
		// inputSeeds, a String[], is translated like the scalar arguments and sent as the fourth
		// argument, after otpPolicy.
		Object m = proxy.execWithTimeout( module + ".generateOTP",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				               ApiProxy.translateToXmlRpcType(tokenUUID),
											 ApiProxy.translateToXmlRpcType(otpPolicy),
											 ApiProxy.translateToXmlRpcType(inputSeeds),
											 ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO generateOTPBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String otpPolicy, String[] inputSeeds, Map params) throws XmlRpcException {
		// Serial-number form of generateOTP with seven arguments: session, store, vendor, serial,
		// otpPolicy, inputSeeds, params.
		Object m = proxy.execWithTimeout( module + ".generateOTPBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(otpPolicy),
						ApiProxy.translateToXmlRpcType(inputSeeds),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass
		        != null ? challengeToClass
		        : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO generateChallengeBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber, Map params)
			throws XmlRpcException {
		// Takes no challenge input; only the token identity and params are sent, five arguments in
		// all.
		Object m = proxy.execWithTimeout( module + ".generateChallengeBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO generateChallenge(String sessionToken, String tokenUUID, Map params)
	        throws XmlRpcException {
		// UUID form of generateChallengeBySerialNum, with three arguments.
		Object m = proxy.execWithTimeout( module + ".generateChallenge",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				               ApiProxy.translateToXmlRpcType(tokenUUID), 
											 ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
	        challengeToClass != null ? challengeToClass
	                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO verifyResponseBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String challengeData, String response, Map params) throws XmlRpcException {
		// challengeData and response follow the token identity, so the remote method receives
		// seven arguments, with response sixth.
		Object m = proxy.execWithTimeout( module + ".verifyResponseBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber), 
						ApiProxy.translateToXmlRpcType(challengeData),
						ApiProxy.translateToXmlRpcType(response), 
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
		        challengeToClass != null ? challengeToClass
		                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null,
		        m);
	}
	public ChallengeTO verifyResponse(String sessionToken, String tokenUUID,
	        String challengeData, String response, Map params) throws XmlRpcException {
		// UUID form of verifyResponseBySerialNum: five arguments, with challengeData third and
		// response fourth.
		Object m = proxy.execWithTimeout( module + ".verifyResponse",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
				               ApiProxy.translateToXmlRpcType( tokenUUID),
											 ApiProxy.translateToXmlRpcType( challengeData),
											 ApiProxy.translateToXmlRpcType( response), 
											 ApiProxy.translateToXmlRpcType( params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
		        challengeToClass != null ? challengeToClass
		                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null,
		        m);
	}
	public ChallengeTO verifyDigitalSignatureBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String[] inputData, String signature, Map params)
			throws XmlRpcException {
		// inputData is a String[] translated as one argument, followed by signature and params.
		Object m = proxy.execWithTimeout( module + ".verifyDigitalSignatureBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber), 
						ApiProxy.translateToXmlRpcType( inputData),
						ApiProxy.translateToXmlRpcType( signature), 
						ApiProxy.translateToXmlRpcType( params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
		        challengeToClass != null ? challengeToClass
		                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null,
		        m);
	}
	public ChallengeTO verifyDigitalSignature(String sessionToken,
	        String tokenUUID, String[] inputData, String signature, Map params)
	        throws XmlRpcException {
		// UUID form of verifyDigitalSignatureBySerialNum, with five arguments.
		Object m = proxy.execWithTimeout( module + ".verifyDigitalSignature",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
				               ApiProxy.translateToXmlRpcType( tokenUUID),
											 ApiProxy.translateToXmlRpcType( inputData),
											 ApiProxy.translateToXmlRpcType( signature), 
											 ApiProxy.translateToXmlRpcType( params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
		        challengeToClass != null ? challengeToClass
		                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null,
		        m);
	}
	public ChallengeTO generateActivationCodeBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String sharedSecret, Map params) throws XmlRpcException {
		// sharedSecret is sent as the fifth translated argument after the token identity; the
		// reply is converted to ChallengeTO.
		Object m = proxy
				.execWithTimeout( module + ".generateActivationCodeBySerialNum",
						new Object[] {
								ApiProxy.translateToXmlRpcType(sessionToken),
								ApiProxy.translateToXmlRpcType(tokenStoreId),
								ApiProxy.translateToXmlRpcType(tokenVendorId),
								ApiProxy.translateToXmlRpcType(tokenSerialNumber),
								ApiProxy.translateToXmlRpcType(sharedSecret),
								ApiProxy.translateToXmlRpcType(params) });
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	public ChallengeTO generateActivationCode(String sessionToken,
	        String tokenUUID, String sharedSecret, Map params) throws XmlRpcException {
		// UUID form of generateActivationCodeBySerialNum, with four arguments.
		Object m = proxy.execWithTimeout( module + ".generateActivationCode",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				               ApiProxy.translateToXmlRpcType(tokenUUID),
											 ApiProxy.translateToXmlRpcType(sharedSecret),
											 ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
		        challengeToClass != null ? challengeToClass : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ResultTO getUnlockTokenCodeBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String challenge, Map params) throws XmlRpcException {
		// challenge is the fifth argument. Unlike the methods above, the reply becomes a ResultTO.
		Object m = proxy.execWithTimeout( module + ".getUnlockTokenCodeBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber), 
						ApiProxy.translateToXmlRpcType(challenge), 
						ApiProxy.translateToXmlRpcType(params)});
		// resultToClass is the shared cache for every ResultTO returned through fromXmlRpcType.
		// Methods that build ResultTO with setFrom, such as executeAll and
		// NAFUnlinkAndUnassignToken, do not touch it.
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO getUnlockTokenCode(String sessionToken, String tokenUUID,
	        String challenge, Map params) throws XmlRpcException {
		// UUID form of getUnlockTokenCodeBySerialNum, with four arguments.
		Object m = proxy.execWithTimeout( module + ".getUnlockTokenCode",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenUUID),
						ApiProxy.translateToXmlRpcType( challenge),
						ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO resyncTokenBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber, Map params)
			throws XmlRpcException {
		// Sends only the token identity and params; the reply is converted to ResultTO.
		Object m = proxy.execWithTimeout( module + ".resyncTokenBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenStoreId),
						ApiProxy.translateToXmlRpcType( tokenVendorId),
						ApiProxy.translateToXmlRpcType( tokenSerialNumber), 
						ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO resyncToken(String sessionToken, String tokenUUID, Map params)
	        throws XmlRpcException {
		// UUID form of resyncTokenBySerialNum, with three arguments.
		Object m = proxy.execWithTimeout( module + ".resyncToken",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenUUID), 
						ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ChallengeTO syncTokenAndHostBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String challenge1, String response1, String challenge2,
			String response2, Map params) throws XmlRpcException {
		// Two challenge/response pairs follow the token identity in the order challenge1,
		// response1, challenge2, response2, giving nine arguments. Swapping any two changes what
		// the remote method receives at those positions.
		Object m = proxy.execWithTimeout( module + ".syncTokenAndHostBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenStoreId),
						ApiProxy.translateToXmlRpcType( tokenVendorId),
						ApiProxy.translateToXmlRpcType( tokenSerialNumber), 
						ApiProxy.translateToXmlRpcType( challenge1), 
						ApiProxy.translateToXmlRpcType( response1), 
						ApiProxy.translateToXmlRpcType( challenge2), 
						ApiProxy.translateToXmlRpcType( response2), 
						ApiProxy.translateToXmlRpcType( params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	public ChallengeTO syncTokenBlobsBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber, Map params)
			throws XmlRpcException {
		// Five arguments, the token identity and params, with a ChallengeTO reply.
		Object m = proxy.execWithTimeout( module + ".syncTokenBlobsBySerialNum",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenStoreId),
													ApiProxy.translateToXmlRpcType( tokenVendorId),
													ApiProxy.translateToXmlRpcType( tokenSerialNumber), 
													ApiProxy.translateToXmlRpcType( params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	public ResultTO resetStaticPasswordBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber, Map params)
			throws XmlRpcException {
		// Same five-argument layout as syncTokenBlobsBySerialNum, but the reply is a ResultTO.
		Object m = proxy.execWithTimeout( module + ".resetStaticPasswordBySerialNum",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenStoreId),
													ApiProxy.translateToXmlRpcType( tokenVendorId),
													ApiProxy.translateToXmlRpcType( tokenSerialNumber),
													ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO resetStaticPassword(String sessionToken, String tokenUUID, Map params)
	        throws XmlRpcException {
		// UUID form of resetStaticPasswordBySerialNum, with three arguments.
		Object m = proxy.execWithTimeout( module + ".resetStaticPassword",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenUUID),
								      ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO changeStaticPasswordBySerialNum(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String password1, String password2, Map params)
			throws XmlRpcException {
		// password1 and password2 are sent as the fifth and sixth arguments, in that order.
		Object m = proxy.execWithTimeout( module + ".changeStaticPasswordBySerialNum",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenStoreId),
													ApiProxy.translateToXmlRpcType( tokenVendorId),
													ApiProxy.translateToXmlRpcType( tokenSerialNumber), 
													ApiProxy.translateToXmlRpcType( password1), 
													ApiProxy.translateToXmlRpcType( password2), 
													ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO changeStaticPassword(String sessionToken, String tokenUUID,
	        String password1, String password2, Map params) throws XmlRpcException {
		// UUID form of changeStaticPasswordBySerialNum, with five arguments.
		Object m = proxy.execWithTimeout( module + ".changeStaticPassword",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenUUID),
								      ApiProxy.translateToXmlRpcType( password1),
								      ApiProxy.translateToXmlRpcType( password2),
								      ApiProxy.translateToXmlRpcType( params) });
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO changeTokenStatusBySerialNum(String sessionToken,
	        String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String tokenStatus, Map params) throws XmlRpcException {
		// tokenStatus is sent as a plain translated string in the fifth position.
		Object m = proxy.execWithTimeout( module + ".changeTokenStatusBySerialNum",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenStoreId),
													ApiProxy.translateToXmlRpcType( tokenVendorId),
													ApiProxy.translateToXmlRpcType( tokenSerialNumber),
													ApiProxy.translateToXmlRpcType( tokenStatus),
													ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass
		        : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO changeTokenStatus(String sessionToken, String tokenUUID,
	        String tokenStatus, Map params) throws XmlRpcException {
		// UUID form of changeTokenStatusBySerialNum, with four arguments.
		Object m = proxy.execWithTimeout( module + ".changeTokenStatus",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenUUID),
								      ApiProxy.translateToXmlRpcType( tokenStatus),
								      ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass
		        : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO setTokenPropertiesBySerialNum(String sessionToken,
	        String tokenStoreId, String tokenVendorId, String tokenSerialNumber, Map properties, Map params)
	        throws XmlRpcException {
		// properties and params are two separate Map arguments, fifth and sixth, each translated
		// on its own.
		Object m = proxy.execWithTimeout( module + ".setTokenPropertiesBySerialNum",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenStoreId),
													ApiProxy.translateToXmlRpcType( tokenVendorId),
													ApiProxy.translateToXmlRpcType( tokenSerialNumber),
													ApiProxy.translateToXmlRpcType( properties),
													ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass
		        : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO deleteToken(String sessionToken, String tokenUUID, Map params)
	        throws XmlRpcException {
		// Three arguments: session, token UUID and params; the reply is converted to ResultTO.
		Object m = proxy.execWithTimeout( module + ".deleteToken",
				new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
								      ApiProxy.translateToXmlRpcType( tokenUUID),
								      ApiProxy.translateToXmlRpcType( params)});
		return (ResultTO) ApiProxy.fromXmlRpcType(resultToClass != null ? resultToClass
		        : (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")), null, m);
	}
	public ResultTO deleteTokenByTokenSerialNumber(String sessionToken, String tokenStoreId,
			String tokenVendorId, String tokenSerialNumber, Map params) throws XmlRpcException {
		// The four strings go into the request as given; only params passes through
		// translateToXmlRpcType.
		Object m = proxy.execWithTimeout( module + ".deleteTokenByTokenSerialNumber",
				new Object[] { sessionToken, tokenStoreId, tokenVendorId, tokenSerialNumber, 
						ApiProxy.translateToXmlRpcType( params)} );
		return (ResultTO) ApiProxy.fromXmlRpcType(
				        resultToClass != null ? resultToClass
				                : ( resultToClass = loadClass(
				                		"com.galtenex.am.xmlrpc.clientcore.ResultTO" ) ), 
				        null, m );
	}
	public ResultTO deleteTokensByTokenSerialNumber(String sessionToken, String[] tokenStoreId,
			String[] tokenVendorId, String[] tokenSerialNumber, Map params) throws XmlRpcException {
		// sessionToken goes as given and each String[] passes through ApiProxy.toObjectArray. The
		// three arrays are separate arguments, and their lengths are not compared here.
		Object m = proxy.execWithTimeout( module + ".deleteTokensByTokenSerialNumber",
				new Object[] { sessionToken,
						ApiProxy.toObjectArray( tokenStoreId), 
						ApiProxy.toObjectArray( tokenVendorId), 
						ApiProxy.toObjectArray( tokenSerialNumber), 
						ApiProxy.translateToXmlRpcType( params)} );
		return (ResultTO) ApiProxy.fromXmlRpcType(
				        resultToClass != null ? resultToClass
				                : ( resultToClass = loadClass(
				                		"com.galtenex.am.xmlrpc.clientcore.ResultTO" ) ), 
				        null, m );
	}
	public ResultTO assignTokenBySerialNumId(String sessionToken, String tokenStoreId,
			String[][] tokenSerialIdToBeAssigned, String[][] tokenSerialIdToBeRemoved,
			String userStoreId, String userId, Map params) throws XmlRpcException {
		// The two String[][] arguments are translated like the others. The user is named by
		// userStoreId and userId, so seven arguments are sent.
		Object m = proxy.execWithTimeout( module + ".assignTokenBySerialNumId",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenStoreId), 
						ApiProxy.translateToXmlRpcType( tokenSerialIdToBeAssigned), 
						ApiProxy.translateToXmlRpcType( tokenSerialIdToBeRemoved), 
						ApiProxy.translateToXmlRpcType( userStoreId), 
						ApiProxy.translateToXmlRpcType( userId), 
						ApiProxy.translateToXmlRpcType( params) } );
		return (ResultTO) ApiProxy.fromXmlRpcType(
				        resultToClass != null ? resultToClass
				                : ( resultToClass = loadClass(
				                		"com.galtenex.am.xmlrpc.clientcore.ResultTO" ) ), 
				        null, m );
	}	
	public ResultTO assignTokenBySerialNum(String sessionToken, String tokenStoreId,
			String[][] tokenSerialIdToBeAssigned, String[][] tokenSerialIdToBeRemoved,
			String userUUID, Map params) throws XmlRpcException {
		// Same as assignTokenBySerialNumId, except that one userUUID replaces the store id and
		// user id pair, giving six arguments.
		Object m = proxy.execWithTimeout( module + ".assignTokenBySerialNum",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenStoreId), 
						ApiProxy.translateToXmlRpcType( tokenSerialIdToBeAssigned), 
						ApiProxy.translateToXmlRpcType( tokenSerialIdToBeRemoved), 
						ApiProxy.translateToXmlRpcType( userUUID), 
						ApiProxy.translateToXmlRpcType( params) } );
		return (ResultTO) ApiProxy.fromXmlRpcType(
				        resultToClass != null ? resultToClass
				                : ( resultToClass = loadClass(
				                		"com.galtenex.am.xmlrpc.clientcore.ResultTO" ) ), 
				        null, m );
	}
	
	public ResultTO assignToken(String sessionToken, String tokenStoreId,
	        String[] tokenUUIDToBeAssigned, String[] tokenUUIDToBeRemoved, String userUUID, Map params)
	        throws XmlRpcException {
		// Token lists are String[] of UUIDs rather than String[][]; the layout otherwise matches
		// assignTokenBySerialNum.
		Object m = proxy.execWithTimeout( module + ".assignToken",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenStoreId), 
						ApiProxy.translateToXmlRpcType( tokenUUIDToBeAssigned), 
						ApiProxy.translateToXmlRpcType( tokenUUIDToBeRemoved), 
						ApiProxy.translateToXmlRpcType( userUUID), 
						ApiProxy.translateToXmlRpcType( params) } );
		return (ResultTO) ApiProxy.fromXmlRpcType(
				        resultToClass != null ? resultToClass
				                : ( resultToClass = loadClass(
				                		"com.galtenex.am.xmlrpc.clientcore.ResultTO" ) ), 
				        null, m );
	}
	public DeliveryResult getOTPDeliveryStatus(String sessionToken, String tokenUUID, Map params) throws XmlRpcException {
		// Three translated arguments; the reply converts to DeliveryResult.
		Object m = proxy.execWithTimeout( module + ".getOTPDeliveryStatus",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
				               ApiProxy.translateToXmlRpcType( tokenUUID),
				               ApiProxy.translateToXmlRpcType( params) });
		// deliveryResultClass is used by this method alone.
		return (DeliveryResult) ApiProxy.fromXmlRpcType(
		        deliveryResultClass != null ? deliveryResultClass
		       : (deliveryResultClass = loadClass("com.galtenex.am.xmlrpc.clientcore.DeliveryResult")), null, m);
	}
	@SuppressWarnings("unchecked")
	public Map getTokenAttributes(String sessionToken, String tokenStoreId, String tokenVendorId, 
			String tokenSerialNum, Map returnFieldInfo, Map params) throws XmlRpcException {
		// returnFieldInfo here is a Map, not a bean, sent fifth among six translated arguments.
		Object m = proxy.execWithTimeout( module + ".getTokenAttributes",
			new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
				ApiProxy.translateToXmlRpcType( tokenStoreId), 
				ApiProxy.translateToXmlRpcType( tokenVendorId),
				ApiProxy.translateToXmlRpcType( tokenSerialNum),
				ApiProxy.translateToXmlRpcType( returnFieldInfo),
				ApiProxy.translateToXmlRpcType( params) });
		// Conversion targets java.util.Map through the cached mapClass, so the caller gets a Map
		// rather than a bean.
		return (Map) ApiProxy.fromXmlRpcType( mapClass != null ? mapClass : (mapClass= loadClass("java.util.Map")), null, m);
	}
	public String generateActivationPassword(String sessionToken,
			String tokenVendorId, String tokenSerialNum, Map properties)
			throws XmlRpcException {
		// No store id is sent; the request has four arguments, with properties last.
		Object m = proxy.execWithTimeout( module + ".generateActivationPassword",
			new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNum),
						ApiProxy.translateToXmlRpcType(properties)});
		// The reply is read through stringFromXmlRpcType rather than fromXmlRpcType, so no Class
		// is cached.
		return ApiProxy.stringFromXmlRpcType(m);
	}
	public boolean generateActivationPasswordEx(String sessionToken,
			String tokenVendorId, String tokenSerialNum,
			String linkResendActPasswordTo,String postProcessEPId,Map properties)
			throws XmlRpcException {
		// Adds linkResendActPasswordTo and postProcessEPId before properties, six arguments in
		// all.
		Object m = proxy.execWithTimeout( module + ".generateActivationPasswordEx",
			new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNum),
						ApiProxy.translateToXmlRpcType(linkResendActPasswordTo),
						ApiProxy.translateToXmlRpcType(postProcessEPId),
						ApiProxy.translateToXmlRpcType(properties)});
		// The reply is read as a boolean through booleanFromXmlRpcType.
		return ApiProxy.booleanFromXmlRpcType(m);
	}
	public Map generateActivationPasswordEx2(String sessionToken,
			String tokenVendorId, String tokenSerialNum,
			String linkResendActPasswordTo,String postProcessEPId,Map properties)
			throws XmlRpcException {
		// Same six arguments as generateActivationPasswordEx, sent to a different remote method.
		Object m = proxy.execWithTimeout( module + ".generateActivationPasswordEx2",
			new Object[] {ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNum),
						ApiProxy.translateToXmlRpcType(linkResendActPasswordTo),
						ApiProxy.translateToXmlRpcType(postProcessEPId),
						ApiProxy.translateToXmlRpcType(properties)});
		// Unlike generateActivationPasswordEx, the reply is converted to a Map through mapClass.
		return (Map) ApiProxy.fromXmlRpcType(mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")), null, m);
	}
	public Map generateAuthorizationCode(String sessionToken, String tokenVendorId,
			String tokenSerialNum, String eventNotificationPolicyId, Map params) throws XmlRpcException {
		// Sends session, vendor id, serial number, eventNotificationPolicyId and params; no store
		// id is included.
		Object m = proxy.execWithTimeout( module + ".generateAuthorizationCode",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType( tokenVendorId),
						ApiProxy.translateToXmlRpcType( tokenSerialNum),
						ApiProxy.translateToXmlRpcType( eventNotificationPolicyId),
						ApiProxy.translateToXmlRpcType( params)});
		return (Map) ApiProxy.fromXmlRpcType(
	        mapClass != null ? mapClass
	                : (mapClass = loadClass("java.util.Map")), null, m);
	}
	public ChallengeTO generateOnlineActivationCredentials(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNum,
			boolean withActivationPassword, boolean withAuthorizationCode,
			String userIdentifier, Map params) throws XmlRpcException
			{
		// The two boolean flags go to translateToXmlRpcType directly and are sent fifth and sixth,
		// before userIdentifier and params.
		Object m = proxy.execWithTimeout( module + ".generateOnlineActivationCredentials",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNum),
						ApiProxy.translateToXmlRpcType(withActivationPassword),
						ApiProxy.translateToXmlRpcType(withAuthorizationCode),
						ApiProxy.translateToXmlRpcType(userIdentifier),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
	        challengeToClass != null ? challengeToClass
	                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public ChallengeTO generateActivationData(String sessionToken,
			String tokenSerialNum, boolean isOnlineMode, Map params) throws XmlRpcException {
		// Sends only the serial number, with no store or vendor id, and isOnlineMode third.
		// generateActivationBinData calls the same remote method name with a different argument
		// list.
		Object m = proxy.execWithTimeout( module + ".generateActivationData",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenSerialNum),
						ApiProxy.translateToXmlRpcType(isOnlineMode),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
	        challengeToClass != null ? challengeToClass
	                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), null, m);
	}
	public TokenTO[] getAssignedTokensByUserAndTokenModel(
			String sessionToken, String tokenVendorId, String tokenModelUUID, 
			String userStoreId, String userUUID, Map params) throws XmlRpcException {
		// Six translated arguments: the token model is named by tokenModelUUID, and the user by
		// userStoreId and userUUID.
		Object m = proxy.execWithTimeout( module + ".getAssignedTokensByUserAndTokenModel",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
						ApiProxy.translateToXmlRpcType( tokenVendorId),
						ApiProxy.translateToXmlRpcType( tokenModelUUID),
						ApiProxy.translateToXmlRpcType( userStoreId),
						ApiProxy.translateToXmlRpcType(userUUID),
						ApiProxy.translateToXmlRpcType(params)});
		// Converts each element to TokenTO through tokenToClass, which only
		// getAssignedTokensBySegmentAndUserAndTokenModel shares. Reply order is kept, and an empty
		// reply gives an empty array.
		Object[] oo = (Object[]) m;
		TokenTO[] array = new TokenTO[oo.length];
		for (int i = 0; i < oo.length; i++)
			array[i] = (TokenTO) ApiProxy.fromXmlRpcType(
	        	tokenToClass != null ? tokenToClass
	                : (tokenToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenTO")), null, oo[i]);

		return array;		
	}
	public TokenTO[] getAssignedTokensBySegmentAndUserAndTokenModel(
			String sessionToken, String tokenVendorId, String tokenModelUUID, 
			String userStoreId, String segmentId, String userUUID, 
			TokenInfoBean template, Map params) throws XmlRpcException {
		// Extends the previous request with segmentId between userStoreId and userUUID and a
		// TokenInfoBean template before params, eight arguments in all.
		Object m = proxy.execWithTimeout( module + ".getAssignedTokensBySegmentAndUserAndTokenModel",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(tokenVendorId),
				ApiProxy.translateToXmlRpcType(tokenModelUUID),
				ApiProxy.translateToXmlRpcType(userStoreId),
				ApiProxy.translateToXmlRpcType(segmentId),
				ApiProxy.translateToXmlRpcType(userUUID),
				ApiProxy.translateToXmlRpcType(template),
				ApiProxy.translateToXmlRpcType(params)});
		// Same TokenTO conversion as getAssignedTokensByUserAndTokenModel.
		Object[] oo = (Object[]) m;
		TokenTO[] array = new TokenTO[oo.length];
		for (int i = 0; i < oo.length; i++)
			array[i] = (TokenTO) ApiProxy.fromXmlRpcType(
	        	tokenToClass != null ? tokenToClass
	                : (tokenToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenTO")), null, oo[i]);

		return array;		
	}
	public TokenInfoBean assignTokenByTokenGroupId(String sessionToken, String tokenStoreId,
			String tokenSerialNum, String tokenVendorId, String tokenGroupId, 
			String userId, String userStoreId, Map params) throws XmlRpcException {
		// tokenSerialNum comes before tokenVendorId, and userId before userStoreId, the reverse of
		// most methods here. The array follows the Java parameter order exactly.
		Object m = proxy.execWithTimeout( module + ".assignTokenByTokenGroupId",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(tokenStoreId),
				ApiProxy.translateToXmlRpcType(tokenSerialNum),
				ApiProxy.translateToXmlRpcType(tokenVendorId),
				ApiProxy.translateToXmlRpcType(tokenGroupId),
				ApiProxy.translateToXmlRpcType(userId),
				ApiProxy.translateToXmlRpcType(userStoreId),
				ApiProxy.translateToXmlRpcType(params)});
		// A single TokenInfoBean is returned, converted through the tokenInfoBeanClass cache
		// shared with findTokens and getAssignedTokens.
		return (TokenInfoBean) ApiProxy.fromXmlRpcType(
	        	tokenInfoBeanClass != null ? tokenInfoBeanClass
	                : (tokenInfoBeanClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenInfoBean")), null, m);

	}
	public TokenInfoBeanWithClearSeed assignAndRetrieveTokenByTokenGroupId(String sessionToken, String tokenStoreId,
			String tokenSerialNum, String tokenVendorId, String tokenGroupId, 
			String userId, String userStoreId, Map params) throws XmlRpcException {
		// Same eight arguments, in the same order, as assignTokenByTokenGroupId, sent to a
		// different remote method.
		Object m = proxy.execWithTimeout( module + ".assignAndRetrieveTokenByTokenGroupId",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
				ApiProxy.translateToXmlRpcType(tokenStoreId),
				ApiProxy.translateToXmlRpcType(tokenSerialNum),
				ApiProxy.translateToXmlRpcType(tokenVendorId),
				ApiProxy.translateToXmlRpcType(tokenGroupId),
				ApiProxy.translateToXmlRpcType(userId),
				ApiProxy.translateToXmlRpcType(userStoreId),
				ApiProxy.translateToXmlRpcType(params)});
		// The reply converts to TokenInfoBeanWithClearSeed through its own cache field.
		return (TokenInfoBeanWithClearSeed) ApiProxy.fromXmlRpcType(
	        	tokenInfoBeanWithClearSeedClass != null ? tokenInfoBeanWithClearSeedClass
	                : (tokenInfoBeanWithClearSeedClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed")), null, m);
	}
	public TokenInfoBeanWithClearSeed createAndAssignOATHToken(String sessionToken, 
			String userStoreId, String userUUID, TokenSpecTO[] tokenSpecs, String tokenStoreId, 
			String tokenGroupId, String tokenBatchId)
			throws XmlRpcException {
		// Takes no params Map, so exactly seven translated arguments are sent; tokenSpecs, a
		// TokenSpecTO[], is translated as one argument.
		Object m = proxy.execWithTimeout( module + ".createAndAssignOATHToken",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
				ApiProxy.translateToXmlRpcType( userStoreId),
				ApiProxy.translateToXmlRpcType( userUUID),
				ApiProxy.translateToXmlRpcType( tokenSpecs),
				ApiProxy.translateToXmlRpcType( tokenStoreId),
				ApiProxy.translateToXmlRpcType( tokenGroupId),
				ApiProxy.translateToXmlRpcType( tokenBatchId)});
		return (TokenInfoBeanWithClearSeed) ApiProxy.fromXmlRpcType(
	        	tokenInfoBeanWithClearSeedClass != null ? tokenInfoBeanWithClearSeedClass
	                : (tokenInfoBeanWithClearSeedClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed")), null, m);
	}
	
	public TokenInfoBeanWithClearSeed createAndAssignOATHTokenEx(String sessionToken, 
			UserIdentifier userIden, TokenSpecTO[] tokenSpecs, String tokenStoreId, 
			BaseObjectIdentifier tokenGroup, BaseObjectIdentifier tokenBatch, Map params)
			throws XmlRpcException {
		// userIden, tokenGroup and tokenBatch are flattened with toMap, and params goes as given.
		// A null in any of the three throws NullPointerException before the remote call is made.
		Object m = proxy.execWithTimeout( module + ".createAndAssignOATHTokenEx",
				new Object[] { ApiProxy.translateToXmlRpcType( sessionToken),
				userIden.toMap(),
				ApiProxy.translateToXmlRpcType( tokenSpecs),
				ApiProxy.translateToXmlRpcType( tokenStoreId),
				tokenGroup.toMap(),
				tokenBatch.toMap(),
				params});
		return (TokenInfoBeanWithClearSeed) ApiProxy.fromXmlRpcType(
	        	tokenInfoBeanWithClearSeedClass != null ? tokenInfoBeanWithClearSeedClass
	                : (tokenInfoBeanWithClearSeedClass = loadClass("com.galtenex.am.xmlrpc.clientcore.TokenInfoBeanWithClearSeed")), null, m);
	}
	
	public ChallengeTO verifyEMVCAPMode1(String sessionToken,
			String tokenStoreId, String tokenVendorId,
			String tokenSerialNumber, String otp, String challenge,
			String amount, String transCurrency, Map params)
			throws XmlRpcException {
		// Nine translated arguments; amount and transCurrency are strings sent seventh and eighth,
		// after otp and challenge.
		Object m = proxy.execWithTimeout( module + ".verifyEMVCAPMode1",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(otp),
						ApiProxy.translateToXmlRpcType(challenge),
						ApiProxy.translateToXmlRpcType(amount),
						ApiProxy.translateToXmlRpcType(transCurrency),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
		        challengeToClass != null ? challengeToClass
		                : (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")), 
		        null, m);
	}
	
	public ChallengeTO verifyEMVCAPMode2(String sessionToken,
			String tokenStoreId, String tokenVendorId,
			String tokenSerialNumber, String otp, String[] signedDataFieldStr,
			boolean TDSSignature, Map params)
			throws XmlRpcException {
		// signedDataFieldStr, a String[], and the boolean TDSSignature are translated and sent
		// sixth and seventh.
		Object m = proxy
				.execWithTimeout(module + ".verifyEMVCAPMode2", new Object[] {
						ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(otp),
						ApiProxy.translateToXmlRpcType(signedDataFieldStr),
						ApiProxy.translateToXmlRpcType(TDSSignature),
						ApiProxy.translateToXmlRpcType(params) });
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public ChallengeTO verifyEMVCAPMode3(String sessionToken,
			String tokenStoreId, String tokenVendorId,
			String tokenSerialNumber, String otp, String challenge,
			Map params) throws XmlRpcException {
		// Sends the token identity, otp, challenge and params, seven arguments in all.
		Object m = proxy.execWithTimeout( module + ".verifyEMVCAPMode3",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenStoreId),
						ApiProxy.translateToXmlRpcType(tokenVendorId),
						ApiProxy.translateToXmlRpcType(tokenSerialNumber),
						ApiProxy.translateToXmlRpcType(otp),
						ApiProxy.translateToXmlRpcType(challenge),
						ApiProxy.translateToXmlRpcType(params)});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public TokenCountByStatusBean[] findTokenCountsByCriteria(String sessionToken,
					String tokenStoreId, String tokenVendorId,
					String tokenBatchId, String segmentStoreId,
					String segmentIdPath, Map params) throws XmlRpcException {
		// The reply is cast to Object[] at once, so a non-array reply throws ClassCastException
		// before any bean is made.
		Object[] mm = (Object[]) proxy.execWithTimeout( module + ".findTokenCountsByCriteria",
				new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
							ApiProxy.translateToXmlRpcType(tokenStoreId),
							ApiProxy.translateToXmlRpcType(tokenVendorId),
							ApiProxy.translateToXmlRpcType(tokenBatchId),
							ApiProxy.translateToXmlRpcType(segmentStoreId),
							ApiProxy.translateToXmlRpcType(segmentIdPath),
							ApiProxy.translateToXmlRpcType(params)});
		// Each element must be a Map; it fills a new TokenCountByStatusBean through setFrom
		// instead of fromXmlRpcType, so no Class is cached. Two map elements yield two beans in
		// the same order.
		TokenCountByStatusBean[] bb = new TokenCountByStatusBean[mm.length];
		for(int i=0; i<bb.length; i++) {
			bb[i] = new TokenCountByStatusBean();
			bb[i].setFrom( (Map)mm[i] );
		}
		return bb;
	}
	
	public ResultTO execute(String sessionToken,
			AbstractInstruction tokenInstruction, Map params) throws XmlRpcException {
		// The instruction object is translated as one argument between session and params; the
		// reply converts to ResultTO.
		Object m = proxy
				.execWithTimeout(module + ".execute", new Object[] {
						ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(tokenInstruction),
						ApiProxy.translateToXmlRpcType(params) });
		return (ResultTO) ApiProxy.fromXmlRpcType(
				resultToClass != null ? resultToClass
						: (resultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ResultTO")),
				null, m);
	}
	
	public ResultTO[] executeAll(String sessionToken,
			AbstractInstruction[] tokenInstructions, Map params)
			throws XmlRpcException {
		// Flattens each instruction with toMap before the call. A null element throws
		// NullPointerException and stops the batch before anything is sent, and a null array fails
		// at .length.
		Object[] ins = new Object[tokenInstructions.length];
		for (int i = 0; i < ins.length; i++)
			ins[i] = tokenInstructions[i].toMap();
		// The flattened Object[] is translated as a single argument, so all instructions travel in
		// one remote call, in array order.
		Object[] mm = (Object[]) proxy.execWithTimeout(module + ".executeAll",
				new Object[] {
						ApiProxy.translateToXmlRpcType(sessionToken),
						ApiProxy.translateToXmlRpcType(ins),
						ApiProxy.translateToXmlRpcType(params) });
		// Builds one ResultTO per reply element through setFrom. The result length follows the
		// reply, not the instruction count, so a reply of three maps for four instructions gives
		// three results.
		ResultTO[] rr = new ResultTO[mm.length];
		for (int i = 0; i < rr.length; i++) {
			rr[i] = new ResultTO();
			rr[i].setFrom((Map) mm[i]);
		}
		return rr;
	}
	
	public NAFResultTO NAFAssignTokenAndLinkToExtVendor(String sessionToken, 
					String userStoreId,
					String userUUID, 
					String deviceId, 
					String twoFAData, 
					String challenge,
					String tokenBatchId, 
					String tokenGroupId,
					NAFTokenRequestTO params,
					Map otherParams) throws XmlRpcException {
		// Sends every string as given, with params flattened by toMap and otherParams as given. A
		// null params throws NullPointerException before the call.
		Object m = proxy.execWithTimeout(
				module + ".NAFAssignTokenAndLinkToExtVendor",
				new Object[] { 
						sessionToken,
						userStoreId,
						userUUID, 
						deviceId, 
						twoFAData, 
						challenge,
						tokenBatchId, 
						tokenGroupId,
						params.toMap(),
						otherParams
				});
		// The reply must be a Map; it fills a new NAFResultTO through setFrom, with no class cache
		// involved.
		NAFResultTO rs = new NAFResultTO();
		rs.setFrom((Map)m);
		return rs;
	}
	
	public NAFResultTO NAFDeviceRegistrationRequest(String sessionToken, 
					String userTrueIDFlag,  
					String userTrueId, 
					NAFTokenRequestTO params,
					Map otherParams) throws XmlRpcException {
		// Five arguments, with the same raw and flattened treatment as
		// NAFAssignTokenAndLinkToExtVendor.
		Object m = proxy.execWithTimeout(
				module + ".NAFDeviceRegistrationRequest",
				new Object[] { 
						sessionToken, 
						userTrueIDFlag,  
						userTrueId, 
						params.toMap(), 
						otherParams
				});
		NAFResultTO rs = new NAFResultTO();
		rs.setFrom((Map)m);
		return rs;
	}
	
	public NAFResultTO NAFTransactionSigningVerificationRequest(String sessionToken, 
					String deviceId, 
					String otp, 
					String[] txInfo,
					NAFTokenRequestTO params, 
					Map otherParams) throws XmlRpcException {
		// txInfo passes through toObjectArray; the other strings and otherParams go as given, and
		// params is flattened.
		Object m = proxy.execWithTimeout(
				module + ".NAFTransactionSigningVerificationRequest",
				new Object[] { 
						sessionToken, 
						deviceId, 
						otp, 
						ApiProxy.toObjectArray(txInfo),
						params.toMap(), 
						otherParams
				});
		NAFResultTO rs = new NAFResultTO();
		rs.setFrom((Map)m);
		return rs;
	}
	
	public NAFResultTO NAFAuthenticationRequest(String sessionToken, 
					String deviceId, 
					String otp, 
					String challenge,
					NAFTokenRequestTO params, 
					Map otherParams) throws XmlRpcException {
		// Same treatment as NAFTransactionSigningVerificationRequest, with a challenge string in
		// place of txInfo.
		Object m = proxy.execWithTimeout(
				module + ".NAFAuthenticationRequest",
				new Object[] { 
						sessionToken, 
						deviceId, 
						otp, 
						challenge,
						params.toMap(), 
						otherParams
				});
		NAFResultTO rs = new NAFResultTO();
		rs.setFrom((Map)m);
		return rs;
	}
	
	public NAFResultTO NAFChallengeRequest(String sessionToken, 
					String deviceId,
					NAFTokenRequestTO params, 
					Map otherParams) throws XmlRpcException {
		// The shortest request of this group: session, deviceId, flattened params and otherParams.
		Object m = proxy.execWithTimeout(
				module + ".NAFChallengeRequest",
				new Object[] { 
						sessionToken, 
						deviceId,
						params.toMap(), 
						otherParams
				});
		NAFResultTO rs = new NAFResultTO();
		rs.setFrom((Map)m);
		return rs;
	}
	
	public ResultTO NAFUnlinkAndUnassignToken(String sessionToken, 
					String userStoreId,
					String userUUID, 
					String deviceId, 
					String revokeReasonCode, 
					String otherInfo,
					NAFTokenRequestTO params,
					Map otherParams) throws XmlRpcException {
		// Eight arguments, with the same raw and flattened treatment as the other methods of this
		// group.
		Object m = proxy.execWithTimeout(
				module + ".NAFUnlinkAndUnassignToken",
				new Object[] { 
						sessionToken,
						userStoreId,
						userUUID, 
						deviceId, 
						revokeReasonCode, 
						otherInfo,
						params.toMap(),
						otherParams
				});
		// Builds the ResultTO with setFrom, so this method never loads resultToClass, unlike the
		// ResultTO methods that use fromXmlRpcType.
		ResultTO rs = new ResultTO();
		rs.setFrom((Map)m);
		return rs;
	}
	
	public NAFActivatedDeviceTO[] NAFQueryActivatedDevices(
				String sessionToken, 
				String userTrueIDFlag,
				String userTrueId, 
				String NAFServerAOId, 
				String NAFServerUId, 
				Map params)
		throws XmlRpcException
	{
		// Only params is translated; the five strings go as given. The reply is cast to Object[]
		// directly.
		Object[] m = (Object[]) proxy.execWithTimeout(
				module + ".NAFQueryActivatedDevices",
				new Object[] { 
						sessionToken, 
						userTrueIDFlag,
						userTrueId, 
						NAFServerAOId, 
						NAFServerUId, 
						ApiProxy.translateToXmlRpcType(params)
				});
		// Each element must be a Map and becomes a new NAFActivatedDeviceTO in reply order; an
		// empty reply gives an empty array.
		NAFActivatedDeviceTO[] beans = new NAFActivatedDeviceTO[m.length];
		for (int i=0; i<m.length; i++) {
			beans[i] = new NAFActivatedDeviceTO();
			beans[i].setFrom( (Map)m[i] );
		}
		return beans;
	}
	
	public ChallengeTO verifyOTPEx(String sessionToken, TokenVerifyOtpArgs params,
			Map ext) throws XmlRpcException {
		// The argument bean is flattened with toMap and ext is sent as given, three arguments in
		// all. A null params throws NullPointerException before the call.
		Object m = proxy.execWithTimeout( module + ".verifyOTPEx",
				new Object[] { sessionToken,
						params.toMap(), 
						ext
				});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public ChallengeTO verifyDigitalSignatureEx(String sessionToken,
						TokenVerifyDigitalSignatureArgs params, Map ext)
				throws XmlRpcException {
		// Like verifyOTPEx, except that ext passes through translateToXmlRpcType.
		Object m = proxy.execWithTimeout( module + ".verifyDigitalSignatureEx",
				new Object[] { sessionToken,
						params.toMap(), 
						ApiProxy.translateToXmlRpcType(ext)
				});
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public TokenCountByStatusBean[] findTokenCountsByTokenGroupId(
			String sessionToken, String tokenStoreId, String tokenVendorId,
			String tokenGroupUUID, Map params) throws XmlRpcException {
		// All five arguments go as given; the reply conversion matches findTokenCountsByCriteria.
		Object[] mm = (Object[]) proxy.execWithTimeout(
				module + ".findTokenCountsByTokenGroupId",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenGroupUUID, params });
		TokenCountByStatusBean[] bb = new TokenCountByStatusBean[mm.length];
		for (int i = 0; i < mm.length; i++) {
			bb[i] = new TokenCountByStatusBean();
			bb[i].setFrom((Map) mm[i]);
		}
		return bb;
	}
	
	public TokenInfoBean[] findByAssignmentFlagNTokenStates(String sessionToken,
			String[] tokenStates, boolean assignmentFlag, String tokenGroupUUID, Map params)
	        throws XmlRpcException {
		// tokenStates is translated, the flag is boxed as a Boolean, and the rest go as given.
		Object[] mm = (Object[]) proxy.execWithTimeout( module + ".findByAssignmentFlagNTokenStates",
				new Object[] { sessionToken, ApiProxy.translateToXmlRpcType(tokenStates),
						new Boolean(assignmentFlag), tokenGroupUUID, params });
		// Fills new TokenInfoBean instances through setFrom, so tokenInfoBeanClass is not used
		// here; each element must be a Map.
		TokenInfoBean[] beans = new TokenInfoBean[mm.length];
		for (int i = 0; i < mm.length; i++) {
			beans[i] = new TokenInfoBean();
			beans[i].setFrom((Map) mm[i]);
		}
		return beans;
	}
	
	public byte[] generateActivationBinData(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNo, Map p)
	        throws XmlRpcException {
		// Calls the same remote name as generateActivationData, but with store id, vendor id and
		// serial number, five arguments in all. The reply is cast straight to byte[] with no
		// conversion, so any other reply type throws ClassCastException.
		return (byte[]) proxy.execWithTimeout( module + ".generateActivationData",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNo, p });
	}
	
	public TokenInfoBean createTokenWithSeedGeneration(String sessionToken,
            String tokenStoreId, String vendorId, String tokenSerialNum,
            String batchId, String[] groupIDsToAssign,
            String[] groupIDsToUnassign, String[] inputSeeds, Map params)
			throws XmlRpcException {
		// Every argument, including the three String[] values, goes as given. The reply is cast to
		// Map before it fills a new TokenInfoBean.
		Map m = (Map) proxy.execWithTimeout( module + ".createTokenWithSeedGeneration",
				new Object[] { sessionToken, tokenStoreId,
						vendorId, tokenSerialNum, batchId,
						groupIDsToAssign, groupIDsToUnassign,
						inputSeeds, params });
		TokenInfoBean b = new TokenInfoBean();
		b.setFrom(m);
		return b;
	}
	
	public ChallengeTO generateSignatureBySerialNum(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
            String otpPolicy, String[] inputData, Map params)
			throws XmlRpcException {
		// Copies the String references into an Object[] of the same length and sends that array;
		// the strings themselves are not copied. A null inputData throws NullPointerException
		// here, and an empty array sends an empty list.
		final Object[] seeds = new Object[inputData.length];
		System.arraycopy(inputData, 0, seeds, 0, seeds.length);
		// otpPolicy precedes the copied array and params follows it. The reply must be a Map,
		// which fills a new ChallengeTO through setFrom.
		Map m = (Map) proxy.execWithTimeout(module + ".generateSignatureBySerialNum",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber, otpPolicy, seeds, params });
		ChallengeTO c = new ChallengeTO();
		c.setFrom(m);
		return c;
	}
	
	public String generateTokenSeed(String sessionToken, String tokenStoreId,
			String vendorId, String tokenSerialNum, String batchId,
			String[] inputData, Map params) throws XmlRpcException {
		// Same Object[] copy of inputData as generateSignatureBySerialNum, with the same null and
		// empty cases.
		final Object[] seeds = new Object[inputData.length];
		System.arraycopy(inputData, 0, seeds, 0, seeds.length);
		// The reply is cast to String directly; a non-string reply throws ClassCastException.
		return (String) proxy.execWithTimeout(module + ".generateTokenSeed",
				new Object[] { sessionToken, tokenStoreId,
						vendorId, tokenSerialNum, batchId, seeds, params });		
	}
	
	public ChallengeTO multiDeviceActivationStep1(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
            boolean isOnline,
			Map params) throws XmlRpcException {
		// The online flag is boxed with new Boolean; all other arguments go as given.
		Object m = proxy.execWithTimeout(module + ".multiDeviceActivationStep1",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber, new Boolean(isOnline),
				params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public ChallengeTO multiDeviceActivationStep2(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String deviceCode, String deviceFriendlyName, Map params) throws XmlRpcException {
		// Sends deviceCode and deviceFriendlyName after the token identity, seven arguments as
		// given.
		Object m = proxy.execWithTimeout(module + ".multiDeviceActivationStep2",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
				deviceCode, deviceFriendlyName, params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}

	public ChallengeTO multiDeviceActivationStep3(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String responseCode, Map params) throws XmlRpcException {
		// Sends responseCode after the token identity, six arguments as given.
		Object m = proxy.execWithTimeout(module + ".multiDeviceActivationStep3",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
				responseCode, params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public ChallengeTO generateSecureChannelMessageRequest(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
            String messageType, String messageTitle, Map messageContent,
            boolean isCronto, Map params) throws XmlRpcException {
		// messageContent is a Map sent as given, and the flag is boxed with new Boolean before
		// params, nine arguments in all.
		Object m = proxy.execWithTimeout(module + ".generateSecureChannelMessageRequest",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						messageType, messageTitle, messageContent,
						new Boolean(isCronto), params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}

	public ChallengeTO verifyMessageSignature(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
            String responseCode, String signedMessage, Map params)
	        throws XmlRpcException {
		// responseCode and signedMessage follow the token identity, seven arguments as given.
		Object m = proxy.execWithTimeout(module + ".verifyMessageSignature",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						responseCode, signedMessage, params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public ChallengeTO pushNotificationRegistration(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String sequenceNumber, String pushNotificationIdentifier, Map params)
	        throws XmlRpcException {
		// sequenceNumber precedes pushNotificationIdentifier; seven arguments are sent as given.
		Object m = proxy.execWithTimeout(module + ".pushNotificationRegistration",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						sequenceNumber, pushNotificationIdentifier, params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}

	public ChallengeTO sendPushNotification(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String sequenceNumber, String versionTag,
	        String actionIdentifier,
            String notificationTitle, String notificationSubject, Map params)
	        throws XmlRpcException {
		// Ten arguments as given, with the notification fields in the order sequenceNumber,
		// versionTag, actionIdentifier, notificationTitle, notificationSubject.
		Object m = proxy.execWithTimeout(module + ".sendPushNotification",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						sequenceNumber, versionTag,
						actionIdentifier, notificationTitle, notificationSubject,
						params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}

	public ChallengeTO generateDeactivationMessage(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String deviceFriendlyName, String sequenceNumber, Map params)
	        throws XmlRpcException {
		// deviceFriendlyName precedes sequenceNumber; seven arguments are sent as given.
		Object m = proxy.execWithTimeout(module + ".generateDeactivationMessage",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						deviceFriendlyName, sequenceNumber, params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public ChallengeTO getPushNotificationId(String sessionToken,
            String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
	        String deviceFriendlyName, String sequenceNumber, Map params)
	        throws XmlRpcException {
		// Same argument layout as generateDeactivationMessage, sent to a different remote method.
		Object m = proxy.execWithTimeout(module + ".getPushNotificationId",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						deviceFriendlyName, sequenceNumber,
						params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public Map getTokenInstanceInfo(String sessionToken, String tokenStoreId,
			String tokenVendorId,
			String tokenSerialNumber, String authMode, Map params) 
					throws XmlRpcException { 
		// authMode is the fifth of six translated arguments; the reply converts to a Map through
		// mapClass.
		Object m = proxy.execWithTimeout( module + ".getTokenInstanceInfo",
			new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
			ApiProxy.translateToXmlRpcType(tokenStoreId),
			ApiProxy.translateToXmlRpcType(tokenVendorId),
			ApiProxy.translateToXmlRpcType(tokenSerialNumber),
			ApiProxy.translateToXmlRpcType(authMode),
			ApiProxy.translateToXmlRpcType(params) });
		return (Map) ApiProxy.fromXmlRpcType( mapClass != null ? mapClass : (mapClass= loadClass("java.util.Map")), null, m);
		
	}
	
	public TokenBatchTO[] findTokenBatch(
			String sessionToken, int maxResults, Map params) throws XmlRpcException {
		// maxResults is boxed as an Integer; the reply must be an Object[] of Maps.
		Object[] oo = (Object[]) proxy.execWithTimeout( module + ".findTokenBatch",
				new Object[] { sessionToken, new Integer(maxResults), params });
		// The result length follows the reply, and nothing here trims it to maxResults. Each
		// element fills a new TokenBatchTO through setFrom.
		TokenBatchTO[] mm = new TokenBatchTO[oo.length];
		for (int i=0; i<mm.length; i++) {
			mm[i] = new TokenBatchTO();
			mm[i].setFrom( (Map)oo[i] );
		}
		return mm;
	}
	
	public TokenGroupTO[] findTokenGroup(
			String sessionToken, int maxResults, Map params) throws XmlRpcException {
		// Same as findTokenBatch, with each element filling a new TokenGroupTO.
		Object[] oo = (Object[]) proxy.execWithTimeout( module + ".findTokenGroup",
				new Object[] { sessionToken, new Integer(maxResults), params });
		TokenGroupTO[] mm = new TokenGroupTO[oo.length];
		for (int i=0; i<mm.length; i++) {
			mm[i] = new TokenGroupTO();
			mm[i].setFrom( (Map)oo[i] );
		}
		return mm;
	}
	
	public ChallengeTO sendActivationPassword(String sessionToken,
			String tokenStoreId, String tokenVendorId, String tokenSerialNumber,
			String userStoreId, String segmentId, String userId, 
			String notificationEventId, Map params)
			throws XmlRpcException {
		// Nine arguments as given: the token identity, then userStoreId, segmentId, userId,
		// notificationEventId and params.
		Object m = proxy.execWithTimeout(module + ".sendActivationPassword",
				new Object[] { sessionToken, tokenStoreId,
						tokenVendorId, tokenSerialNumber,
						userStoreId, segmentId, userId,
						notificationEventId, params });		
		return (ChallengeTO) ApiProxy.fromXmlRpcType(
				challengeToClass != null ? challengeToClass
						: (challengeToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.ChallengeTO")),
				null, m);
	}
	
	public UAFResultTO UAFGenerateRegistrationRequest(String sessionToken,
			String userId, String userStoreId, String UAFPolicyId, 
			String tokenBatchId, Map params)
	        throws XmlRpcException {
		// The reply is cast to Map before conversion, so a non-map reply throws ClassCastException
		// at that cast. It then converts to UAFResultTO through uafResultToClass, which five UAF
		// methods share.
		Map m = (Map) proxy.execWithTimeout(module + ".UAFGenerateRegistrationRequest",
				new Object[] { sessionToken, userId, userStoreId, 
						UAFPolicyId, tokenBatchId, params });		
		return (UAFResultTO) ApiProxy.fromXmlRpcType(
				uafResultToClass != null ? uafResultToClass
						: (uafResultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UAFResultTO")),
				null, m);
	}
	
	public UAFResultTO UAFProcessRegistrationResponse(String sessionToken,
			String responseData, String friendlyName, Map params)
	        throws XmlRpcException {
		// Four arguments as given; the reply handling matches UAFGenerateRegistrationRequest.
		Map m = (Map) proxy.execWithTimeout(module + ".UAFProcessRegistrationResponse",
				new Object[] { sessionToken, responseData, friendlyName, params });		
		return (UAFResultTO) ApiProxy.fromXmlRpcType(
				uafResultToClass != null ? uafResultToClass
						: (uafResultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UAFResultTO")),
				null, m);
	}
	
	public UAFResultTO UAFGenerateAuthnRequest(String sessionToken,
			String userId, String userStoreId, String UAFPolicyId, 
			String tokenBatchId, Map params)
	        throws XmlRpcException {
		// Same five leading arguments as UAFGenerateRegistrationRequest, sent to a different
		// remote method.
		Map m = (Map) proxy.execWithTimeout(module + ".UAFGenerateAuthnRequest",
				new Object[] { sessionToken, userId, userStoreId, 
						UAFPolicyId, tokenBatchId, params });		
		return (UAFResultTO) ApiProxy.fromXmlRpcType(
				uafResultToClass != null ? uafResultToClass
						: (uafResultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UAFResultTO")),
				null, m);
	}
	
	public UAFAuthnResultTO UAFProcessAuthnResponse(String sessionToken,
			String responseData, UserInfoBean returnFieldInfo, Map params)
	        throws XmlRpcException {
		// Only returnFieldInfo is translated; the reply converts to UAFAuthnResultTO through its
		// own cache field.
		Map m = (Map) proxy.execWithTimeout(module + ".UAFProcessAuthnResponse",
				new Object[] { sessionToken, responseData, ApiProxy.translateToXmlRpcType(returnFieldInfo), params });		
		return (UAFAuthnResultTO) ApiProxy.fromXmlRpcType(
				uafAuthnResultToClass != null ? uafAuthnResultToClass
						: (uafAuthnResultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UAFAuthnResultTO")),
				null, m);
	}


	public UAFResultTO UAFGenerateAuthnTrxRequest(String sessionToken,
			String userId, String userStoreId, String UAFPolicyId, 
			String tokenBatchId, String transactionContent, Map params)
	        throws XmlRpcException {
		// Adds transactionContent before params, seven arguments as given.
		Map m = (Map) proxy.execWithTimeout(module + ".UAFGenerateAuthnTrxRequest",
				new Object[] { sessionToken, userId, userStoreId, 
						UAFPolicyId, tokenBatchId, transactionContent, params });		
		return (UAFResultTO) ApiProxy.fromXmlRpcType(
				uafResultToClass != null ? uafResultToClass
						: (uafResultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UAFResultTO")),
				null, m);
	}

	public UAFResultTO UAFProcessDeregistrationRequest(String sessionToken,
			String userId, String userStoreId, String tokenBatchId, Map params)
	        throws XmlRpcException {
		// No policy id is sent: only session, userId, userStoreId, tokenBatchId and params.
		Map m = (Map) proxy.execWithTimeout(module + ".UAFProcessDeregistrationRequest",
				new Object[] { sessionToken, userId, userStoreId, tokenBatchId, params });		
		return (UAFResultTO) ApiProxy.fromXmlRpcType(
				uafResultToClass != null ? uafResultToClass
						: (uafResultToClass = loadClass("com.galtenex.am.xmlrpc.clientcore.UAFResultTO")),
				null, m);
	}
	
	@SuppressWarnings("unchecked")
	public Map generateSRPUserPassword(String sessionToken, String tokenStoreId,
			String tokenVendorId, String tokenSerialNumber,
			String notificationEventPolicyId, Map params) throws XmlRpcException {
		// Six translated arguments, with notificationEventPolicyId fifth; the reply converts to a
		// Map.
		Object m = proxy.execWithTimeout( module + ".generateSRPUserPassword",
			new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
			ApiProxy.translateToXmlRpcType(tokenStoreId),
			ApiProxy.translateToXmlRpcType(tokenVendorId),
			ApiProxy.translateToXmlRpcType(tokenSerialNumber),
			ApiProxy.translateToXmlRpcType(notificationEventPolicyId),
			ApiProxy.translateToXmlRpcType(params) });
		return (Map) ApiProxy.fromXmlRpcType( mapClass != null ? mapClass : (mapClass= loadClass("java.util.Map")), null, m);
	}
	
	@SuppressWarnings("unchecked")
	public Map generateSRPServerEphemeralKeys(String sessionToken, String tokenStoreId,
			String tokenVendorId, String tokenSerialNumber,
			String authorizationCode, Map params) throws XmlRpcException {
		// Same layout as generateSRPUserPassword, with authorizationCode in the fifth position.
		Object m = proxy.execWithTimeout( module + ".generateSRPServerEphemeralKeys",
			new Object[] { ApiProxy.translateToXmlRpcType(sessionToken),
			ApiProxy.translateToXmlRpcType(tokenStoreId),
			ApiProxy.translateToXmlRpcType(tokenVendorId),
			ApiProxy.translateToXmlRpcType(tokenSerialNumber),
			ApiProxy.translateToXmlRpcType(authorizationCode),
			ApiProxy.translateToXmlRpcType(params) });
		return (Map) ApiProxy.fromXmlRpcType( mapClass != null ? mapClass : (mapClass= loadClass("java.util.Map")), null, m);
	}
	
	
	/**
	 * Static, so all instances share this cache. Each field starts null, is set by the first
	 * method needing that type, and is reused afterwards. Concurrent first uses may each call
	 * loadClass, which returns the same Class every time. This field serves findTokens,
	 * getAssignedTokens and assignTokenByTokenGroupId.
	 */
	static Class tokenInfoBeanClass;
	/**
	 * Used by getTokenAssignees and getTokenAssigneesBySerialNum.
	 */
	static Class userInfoBeanClass;
	/**
	 * Used by every ChallengeTO method that converts through fromXmlRpcType; those that build
	 * ChallengeTO with setFrom, such as generateSignatureBySerialNum, skip it.
	 */
	static Class challengeToClass;
	/**
	 * Used only where a ResultTO comes from fromXmlRpcType.
	 */
	static Class resultToClass;
	/**
	 * Used only by getOTPDeliveryStatus.
	 */
	static Class deliveryResultClass;
	/**
	 * Holds the java.util.Map interface; six methods convert their replies through it.
	 */
	static Class mapClass;
	/**
	 * Used by the two methods returning TokenTO arrays.
	 */
	static Class tokenToClass;
	/**
	 * Used by assignAndRetrieveTokenByTokenGroupId and both createAndAssignOATHToken variants.
	 */
	static Class tokenInfoBeanWithClearSeedClass;
	/**
	 * Used by the five UAF methods returning UAFResultTO.
	 */
	static Class uafResultToClass;
	/**
	 * Used only by UAFProcessAuthnResponse.
	 */
	static Class uafAuthnResultToClass;
	
	/**
	 * Fills the cache fields above. It is called inside the ternaries, so it either returns a
	 * Class or throws, and never returns null.
	 */
	static Class loadClass(String className) {
		try {
			// Class.forName with one argument uses this class's loader and initializes the loaded
			// class.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError,
			// keeping it as the cause, so no caller has to declare it. The cast is needed because
			// initCause returns Throwable.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

}

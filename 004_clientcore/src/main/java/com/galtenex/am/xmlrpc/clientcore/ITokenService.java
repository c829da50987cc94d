/*
 * Declares the token operations a client can call over XML-RPC. These cover searching tokens and
 * their assignees, OTP, challenge and signature generation and checks, activation, status and
 * password changes, assignment and deletion, and the NAF, UAF and SRP exchanges. Every method
 * takes a session id as its first argument and declares XmlRpcException, so a caller needs a
 * session before any call and must handle that checked exception on each one. Many operations come
 * in pairs that name the token either by a single tokenId or by tokenModel, userId and serial
 * number. All methods except createAndAssignOATHToken end with a raw Map of extra options.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public interface ITokenService
{
    /**
     * Takes three separate filters at once: the xmlFilter string, a TokenSearchParams and a
     * TokenInfoBean. Matches come back as a TokenInfoBean array.
     */
    public TokenInfoBean[] findTokens(String sessionId, String xmlFilter, TokenSearchParams searchParams,
            TokenInfoBean searchFilter, Map properties) throws XmlRpcException;

    /**
     * Returns users, not tokens, narrowed by a UserInfoBean filter; the BySerialNum form below
     * takes tokenModel and serial where this one takes userId.
     */
    public UserInfoBean[] getTokenAssignees(String sessionId, String xmlFilter, String userId,
            UserInfoBean userSearchFilter, Map properties) throws XmlRpcException;

    public UserInfoBean[] getTokenAssigneesBySerialNum(String sessionId, String xmlFilter,
            String tokenModel, String serial, UserInfoBean userSearchFilter, Map properties)
            throws XmlRpcException;

    /**
     * Goes the opposite direction from the assignee lookups above: from a userId to TokenInfoBean
     * entries, narrowed by tokenFilter.
     */
    public TokenInfoBean[] getAssignedTokens(String sessionId, String xmlFilter, String userId,
            TokenInfoBean tokenFilter, Map properties) throws XmlRpcException;

    /**
     * Names the token by tokenId and passes the code as response; the BySerialNum form passes it
     * as otp together with tokenModel, userId and serialNum.
     */
    public ChallengeTO verifyOTP(String sessionId, String tokenId, String response, Map properties)
            throws XmlRpcException;

    public ChallengeTO verifyOTPBySerialNum(String sessionId, String tokenModel, String userId,
            String serialNum, String otp, Map properties) throws XmlRpcException;

    /**
     * The two activation calls take the same token coordinates and differ only in the final
     * credential: an OTP here, a derivation code dc in the next one.
     */
    public ChallengeTO activateTokenByOTPSerial(String sessionId, String tokenModel, String userId,
            String serialNum, String otp, Map properties) throws XmlRpcException;

    public ChallengeTO activateTokenByDerivationCode(String sessionId, String tokenModel,
            String userId, String serialNum, String dc, Map properties) throws XmlRpcException;

    /**
     * Takes a packageName and an xmlData array next to the token; the BySerialNum form adds
     * xmlFilter and names the token by model and serial, with no userId.
     */
    public ChallengeTO generateOTP(String sessionId, String tokenId, String packageName,
            String[] xmlData, Map properties) throws XmlRpcException;

    public ChallengeTO generateOTPBySerialNum(String sessionId, String xmlFilter, String tokenModel,
            String serial, String packageName, String[] xmlData, Map properties)
            throws XmlRpcException;

    public ChallengeTO generateChallengeBySerialNum(String sessionId, String tokenModel,
            String userId, String serial, Map properties) throws XmlRpcException;

    public ChallengeTO generateChallenge(String sessionId, String tokenId, Map properties)
            throws XmlRpcException;

    /**
     * Both response checks carry a challengeId alongside the response, unlike verifyOTP, which
     * takes the response alone.
     */
    public ChallengeTO verifyResponseBySerialNum(String sessionId, String tokenModel,
            String userId, String serialNum, String challengeId, String response, Map properties)
            throws XmlRpcException;

    public ChallengeTO verifyResponse(String sessionId, String tokenId, String challengeId,
            String response, Map properties) throws XmlRpcException;

    /**
     * The two signature checks take different inputs. This form sends data values and a
     * messageTemplate with no signature argument, while verifyDigitalSignature below sends
     * signValues and a separate signature string.
     */
    public ChallengeTO verifyDigitalSignatureBySerialNum(String sessionId, String xmlFilter,
            String tokenModel, String serial, String[] data, String messageTemplate,
            Map properties) throws XmlRpcException;

    public ChallengeTO verifyDigitalSignature(String sessionId, String tokenId, String[] signValues,
            String signature, Map properties) throws XmlRpcException;

    public ChallengeTO generateActivationCodeBySerialNum(String sessionId, String xmlFilter,
            String tokenModel, String serialNum, String deviceId, Map properties)
            throws XmlRpcException;

    /**
     * Unlike its BySerialNum partner, this form names no token model or serial, only userId and
     * deviceId.
     */
    public ChallengeTO generateActivationCode(String sessionId, String userId, String deviceId, Map properties)
            throws XmlRpcException;

    /**
     * Both unlock-code calls return a ResultTO rather than a ChallengeTO and take a controlCode as
     * input.
     */
    public ResultTO getUnlockTokenCodeBySerialNum(String sessionId, String xmlFilter,
            String tokenModel, String serialNum, String controlCode, Map properties)
            throws XmlRpcException;

    public ResultTO getUnlockTokenCode(String sessionId, String tokenId, String controlCode,
            Map properties) throws XmlRpcException;

    public ResultTO resyncTokenBySerialNum(String sessionId, String tokenModel, String userId,
            String serialNum, Map properties) throws XmlRpcException;

    /**
     * The only resync form that names the token by serialNum alone, with neither a model nor a
     * user.
     */
    public ResultTO resyncToken(String sessionId, String serialNum, Map properties)
            throws XmlRpcException;

    /**
     * Takes two OTP values, challengeOTP and responseOTP, plus a hostUuid and a sharedSecret, all
     * in one call.
     */
    public ChallengeTO syncTokenAndHostBySerialNum(String sessionId, String tokenModel,
            String userId, String serialNum, String challengeOTP, String responseOTP,
            String hostUuid, String sharedSecret, Map properties) throws XmlRpcException;

    public ChallengeTO syncTokenBlobsBySerialNum(String sessionId, String tokenModel, String userId,
            String serialNum, Map properties) throws XmlRpcException;

    public ResultTO resetStaticPasswordBySerialNum(String sessionId, String tokenModel,
            String userId, String serialNum, Map properties) throws XmlRpcException;

    public ResultTO resetStaticPassword(String sessionId, String tokenId, Map properties)
            throws XmlRpcException;

    public ResultTO changeStaticPasswordBySerialNum(String sessionId, String tokenModel,
            String userId, String serialNum, String oldPassword, String newPassword,
            Map properties) throws XmlRpcException;

    /**
     * Takes strParam where the BySerialNum form above takes oldPassword; both pass the replacement
     * as newPassword.
     */
    public ResultTO changeStaticPassword(String sessionId, String tokenId, String strParam,
            String newPassword, Map properties) throws XmlRpcException;

    public ResultTO changeTokenStatusBySerialNum(String sessionId, String xmlFilter,
            String tokenModel, String serial, String status, Map properties) throws XmlRpcException;

    /**
     * Status is a plain String in both forms; no constant or enum type restricts its value at this
     * interface.
     */
    public ResultTO changeTokenStatus(String sessionId, String tokenId, String status,
            Map properties) throws XmlRpcException;

    /**
     * Carries two Map arguments: tokenProperties, specific to this call, and the trailing
     * properties map that nearly every method takes.
     */
    public ResultTO setTokenPropertiesBySerialNum(String sessionId, String xmlFilter,
            String tokenModel, String serial, Map tokenProperties, Map properties)
            throws XmlRpcException;

    public ResultTO deleteToken(String sessionId, String tokenId, Map properties)
            throws XmlRpcException;

    public ResultTO deleteTokenByTokenSerialNumber(String sessionId, String tokenModel,
            String userId, String serialNum, Map properties) throws XmlRpcException;

    /**
     * The three assignment calls differ in shape. This one and the next take two-dimensional
     * arrays of token type ids and serial ids, and this one adds a reason. assignToken takes flat
     * arrays of type ids and token ids.
     */
    public ResultTO assignTokenBySerialNumId(String sessionId, String userIdType, String[][] tokenTypeId,
            String[][] tokenSerialIds, String userId, String reason, Map properties) throws XmlRpcException;

    public ResultTO assignTokenBySerialNum(String sessionId, String userIdType, String[][] tokenTypeId,
            String[][] tokenSerialIds, String userId, Map properties) throws XmlRpcException;

    public ResultTO assignToken(String sessionId, String userIdType, String[] tokenTypeId, String[] tokenId,
            String userId, Map properties) throws XmlRpcException;

    public DeliveryResult getOTPDeliveryStatus(String sessionId, String packageName,
            Map properties) throws XmlRpcException;

    /**
     * Both the requested attribute set and the reply are untyped Maps.
     */
    public Map getTokenAttributes(String sessionId, String xmlFilter, String tokenModel, String serialNum,
            Map selectedAttributes, Map properties) throws XmlRpcException;

    public String generateActivationPassword(String sessionId, String tokenId, String template, Map properties)
            throws XmlRpcException;

    /**
     * The Ex and Ex2 forms take identical parameters, including pwd and a trailing map named
     * parameters. They differ only in returning a boolean or a Map.
     */
    public boolean generateActivationPasswordEx(String sessionId, String packageName, String tokenId,
            String template, String pwd, Map parameters) throws XmlRpcException;

    public Map generateActivationPasswordEx2(String sessionId, String packageName, String tokenId,
            String template, String pwd, Map parameters) throws XmlRpcException;

    public Map generateAuthorizationCode(String sessionId, String packageName, String tokenId, String template,
            Map properties) throws XmlRpcException;

    /**
     * Packs several switches into one call: useTransactionMessage, requestActivationCode and
     * customHostData.
     */
    public ChallengeTO generateOnlineActivationCredentials(String sessionId, String packageName,
            String tokenId, String template, boolean useTransactionMessage,
            boolean requestActivationCode, String customHostData, Map properties)
            throws XmlRpcException;

    public ChallengeTO generateActivationData(String sessionId, String tokenId, boolean encrypted,
            Map properties) throws XmlRpcException;

    public TokenTO[] getAssignedTokensByUserAndTokenModel(String sessionId, String tokenModel,
            String userId, String mode, String extraData, Map properties) throws XmlRpcException;

    public TokenTO[] getAssignedTokensBySegmentAndUserAndTokenModel(String sessionId,
            String xmlFilter, String tokenModel, String userId, String segment, String mode,
            TokenInfoBean tokenFilter, Map properties) throws XmlRpcException;

    /**
     * This and the next method take the same arguments; assignAndRetrieveTokenByTokenGroupId
     * returns a TokenInfoBeanWithClearSeed instead of a TokenInfoBean.
     */
    public TokenInfoBean assignTokenByTokenGroupId(String sessionId, String tokenModel,
            String userId, String tokenGroupId, String tokenTypeId, String serialNum,
            String applicationId, Map properties) throws XmlRpcException;

    public TokenInfoBeanWithClearSeed assignAndRetrieveTokenByTokenGroupId(String sessionId,
            String tokenModel, String userId, String tokenGroupId, String tokenTypeId,
            String serialNum, String applicationId, Map properties)
            throws XmlRpcException;

    /**
     * The only method here without a trailing Map; it ends with containerStatus and takes the
     * token specs as a TokenSpecTO array. createAndAssignOATHTokenEx below adds user and org
     * identifiers and a Map.
     */
    public TokenInfoBeanWithClearSeed createAndAssignOATHToken(String sessionId,
            String tokenModel, String userId, TokenSpecTO[] tokenSpec, String serialNum,
            String applicationId, String containerStatus) throws XmlRpcException;

    /**
     * The three EMV CAP modes take different inputs: mode 1 a challenge, response and template;
     * mode 2 a data array and a pinRequired flag; mode 3 panSN, ipb2 and ida.
     */
    public ChallengeTO verifyEMVCAPMode1(String sessionId, String tokenModel, String userId,
            String pan, String atc, String challenge, String response, String template, Map properties)
            throws XmlRpcException;

    public ChallengeTO verifyEMVCAPMode2(String sessionId, String tokenModel, String userId,
            String pan, String atc, String[] data, boolean pinRequired, Map properties)
            throws XmlRpcException;

    public ChallengeTO verifyEMVCAPMode3(String sessionId, String tokenModel, String userId,
            String panSN, String ipb2, String ida, Map properties) throws XmlRpcException;

    /**
     * Every criterion, statuses included, is passed as one String, and the reply is an array of
     * TokenCountByStatusBean entries.
     */
    public TokenCountByStatusBean[] findTokenCountsByCriteria(String sessionId, String range,
            String domain, String owner, String statuses, String criteria, Map properties)
            throws XmlRpcException;

    /**
     * execute takes one AbstractInstruction and returns one ResultTO; executeAll below takes an
     * array and returns a ResultTO array.
     */
    public ResultTO execute(String sessionId, AbstractInstruction instruction, Map properties)
            throws XmlRpcException;
    
    /**
     * Every NAF method takes an extAuthSessionId right after sessionId, and all but
     * NAFQueryActivatedDevices also take a NAFTokenRequestTO.
     */
    public NAFResultTO NAFAssignTokenAndLinkToExtVendor(String sessionId, String extAuthSessionId,
            String tokenModel, String userId, String deviceId, String genericData,
            String applicationId, String tokenGroupId, NAFTokenRequestTO nafRequestTO, Map properties)
    		throws XmlRpcException;
    
    public NAFResultTO NAFDeviceRegistrationRequest(String sessionId, String extAuthSessionId,
            String userId, NAFTokenRequestTO nafRequestTO, Map properties)
    		throws XmlRpcException;
    
    public NAFResultTO NAFTransactionSigningVerificationRequest(String sessionId, String extAuthSessionId,
            String userId, String[] data, NAFTokenRequestTO nafRequestTO, Map properties)
    		throws XmlRpcException;
    
    public NAFResultTO NAFAuthenticationRequest(String sessionId, String extAuthSessionId,
            String userId, String tokenModel, NAFTokenRequestTO nafRequestTO, Map properties)
    		throws XmlRpcException;
    
    public NAFResultTO NAFChallengeRequest(String sessionId, String extAuthSessionId,
            NAFTokenRequestTO nafRequestTO, Map properties) throws XmlRpcException;
    
    /**
     * Returns a plain ResultTO rather than a NAFResultTO, and names the device twice, by
     * amDeviceId and externalDeviceId.
     */
    public ResultTO NAFUnlinkAndUnassignToken(String sessionId, String extAuthSessionId,
            String tokenModel, String orderId, String amDeviceId, String externalDeviceId,
            NAFTokenRequestTO nafRequestTO, Map properties) throws XmlRpcException;
    
    public NAFActivatedDeviceTO[] NAFQueryActivatedDevices(String sessionId,
    		String extAuthSessionId, String selfServiceEnabledTokenModuleName,
    		String userName, String userId, Map properties) throws XmlRpcException;

    /**
     * Takes tokenModels, users and serials as three separate arrays rather than one array of
     * records.
     */
    public ResultTO deleteTokensByTokenSerialNumber(String sessionId, String[] tokenModels,
            String[] users, String[] serials, Map properties) throws XmlRpcException;
    
    public ResultTO[] executeAll(String sesionId, AbstractInstruction[] instructions, Map properties)
    		throws XmlRpcException;

    public ChallengeTO verifyOTPEx(String sessionId, TokenVerifyOtpArgs element, Map properties) 
	   		throws XmlRpcException;

    public ChallengeTO verifyDigitalSignatureEx(String sesionId, TokenVerifyDigitalSignatureArgs args,
    		Map properties) throws XmlRpcException;

	public TokenCountByStatusBean[] findTokenCountsByTokenGroupId(String sesionId,
			String tokenTypeId, String tokenModel, String applicationId, Map properties)
			throws XmlRpcException;
	
	/**
	 * The tokenTypes array and the notAssigned flag are the selection inputs, scoped by
	 * applicationId.
	 */
	public TokenInfoBean[] findByAssignmentFlagNTokenStates(String sesionId, String[] tokenTypes,
			boolean notAssigned, String applicationId, Map properties)
			throws XmlRpcException;

	/**
	 * The only method here that returns a byte array.
	 */
	public byte[] generateActivationBinData(String sessionId, String tokenModel,
			String userId, String serialNum, Map parameters) throws XmlRpcException;

	/**
	 * Token attributes arrive as three String arrays, one each for creation, common data and
	 * device data.
	 */
	public TokenInfoBean createTokenWithSeedGeneration(String sessionId,
			String tokenModel, String userId, String tokenGroupId,
			String serialNum,
			String[] tokenCreationAttributes, String[] tokenCommondataAttributes,
			String[] tokenDeviceDataAttributes, Map properties) throws XmlRpcException;

	public ChallengeTO generateSignatureBySerialNum(String sessionId, String tokenModel,
			String userId, String serialNum, String message, String[] dataValues,
			Map properties) throws XmlRpcException;

	public TokenInfoBeanWithClearSeed createAndAssignOATHTokenEx(
			String sessionId, UserIdentifier userId,
			TokenSpecTO[] tokenSpec, String serialNum,
			BaseObjectIdentifier user, BaseObjectIdentifier org,
			Map properties) throws XmlRpcException;

	public String generateTokenSeed(String sessionId, String tokenModel,
			String userId, String serialNum, String strParam,
			String[] strCommonDataParam, Map properties)	throws XmlRpcException;

	/**
	 * The three activation steps are numbered by name. Step 1 takes an isOTPValid flag, step 2 a
	 * requestedDeviceId and requestMessage, and step 3 a signedActivationMessage.
	 */
	public ChallengeTO multiDeviceActivationStep1(String sessionId,
			String tokenModel, String userId, String serialNum,
			boolean isOTPValid, Map properties) throws XmlRpcException;

	public ChallengeTO multiDeviceActivationStep2(String sessionId,
			String tokenModel, String userId, String serialNum,
			String requestedDeviceId,  String requestMessage, Map properties)	throws XmlRpcException;

	public ChallengeTO multiDeviceActivationStep3(String sessionId,
			String tokenModel, String userId, String serialNum,
			String signedActivationMessage, Map properties) throws XmlRpcException;

	/**
	 * Takes two Maps: properties sits before the encrypted flag and properties1 comes last.
	 */
	public ChallengeTO generateSecureChannelMessageRequest(String sessionId,
			String tokenModel, String userId,	String serialNum, String messageType,
			String message, Map properties, boolean encrypted, Map properties1) throws XmlRpcException;

	public ChallengeTO	verifyMessageSignature(String sessionId, String tokenModel,
			String userId, String serialNum, String message, String signature, Map properties)  throws XmlRpcException;

	public ChallengeTO	pushNotificationRegistration(String sessionId, String tokenModel,
			String userId, String serialNum, String deviceId, String registrationId, Map properties) throws XmlRpcException;

	public ChallengeTO	sendPushNotification(String sessionId, String tokenModel,
			String userId, String serialNum, String messageTitle, String messageBody, String messageType, String callbackData, String extraData, Map properties) throws XmlRpcException;

	public ChallengeTO	generateDeactivationMessage(String sessionId, String tokenModel,
			String userId, String serialNum, String deviceId, String reason, Map properties) throws XmlRpcException;

	public ChallengeTO	getPushNotificationId(String sessionId, String tokenModel,
			String userId, String serialNum, String deviceId, String applicationId, Map properties) throws XmlRpcException;

	public Map getTokenInstanceInfo(String sessionId, String tokenModel,
			String userId, String serialNum, String instanceId, Map properties) throws XmlRpcException;

	/**
	 * Both the batch and group lookups cap the reply with an int maxResults.
	 */
	public TokenBatchTO[] findTokenBatch(String sessionId, int maxResults, Map properties) throws XmlRpcException;

	public TokenGroupTO[] findTokenGroup(String sessionId, int maxResults, Map properties) throws XmlRpcException;

	public ChallengeTO sendActivationPassword(String sessionId, String tokenModel,
			String userId, String serialNum, String template, String deliveryChannel, String recipient, String extraData, Map properties) throws XmlRpcException;
	
	/**
	 * Every UAF method except UAFProcessAuthnResponse takes a tokenModel; that one takes a
	 * UserInfoBean instead and returns the distinct UAFAuthnResultTO.
	 */
	public UAFResultTO UAFGenerateRegistrationRequest(String sessionId, String tokenModel,
			String userId, String appId, String extraData, Map properties) throws XmlRpcException;

	public UAFResultTO UAFProcessRegistrationResponse(String sessionId, String tokenModel,
			String response, Map properties) throws XmlRpcException;

	public UAFResultTO UAFGenerateAuthnRequest(String sessionId, String tokenModel,
			String userId, String appId, String extraData, Map properties) throws XmlRpcException;

	public UAFAuthnResultTO UAFProcessAuthnResponse(String sessionId, String response,
			UserInfoBean user, Map properties) throws XmlRpcException;

	public UAFResultTO UAFGenerateAuthnTrxRequest(String sessionId, String tokenModel,
			String userId, String appId, String transactionText, String extraData, Map properties) throws XmlRpcException;

	public UAFResultTO UAFProcessDeregistrationRequest(String sessionId, String tokenModel,
			String userId, String deviceId, Map properties) throws XmlRpcException;

	/**
	 * Both SRP calls return untyped Maps; the second also takes the clientPublicKey.
	 */
	public Map generateSRPUserPassword(String sessionId, String tokenModel,
			String userId, String serialNum, String extraData, Map properties) throws XmlRpcException;

	public Map generateSRPServerEphemeralKeys(String sessionId, String tokenModel,
			String userId, String serialNum, String clientPublicKey, Map properties) throws XmlRpcException;

}

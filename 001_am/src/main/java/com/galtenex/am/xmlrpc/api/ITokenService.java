/*
 * Declares the token operations a client can call over XML-RPC. Lookups return arrays of token or
 * user beans, OTP, challenge, signature and EMV-CAP checks return a ChallengeTO, and most state
 * changes return a ResultTO. Every method takes a session token as its first argument and declares
 * XmlRpcException, and most end with a free-form Map of extra parameters. Many operations come in
 * two forms: one names the token by tokenId, and a BySerialNum form names it by userId, tokenModel
 * and serialNumber.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AbstractInstruction;
import com.galtenex.am.dto.bean.BaseObjectIdentifier;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.DeliveryResult;
import com.galtenex.am.dto.bean.NAFResultTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenCountByStatusBean;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenInfoBeanWithClearSeed;
import com.galtenex.am.dto.bean.TokenSearchParams;
import com.galtenex.am.dto.bean.TokenSpecTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.TokenVerifyDigitalSignatureArgs;
import com.galtenex.am.dto.bean.TokenVerifyOtpArgs;
import com.galtenex.am.dto.bean.UserIdentifier;
import com.galtenex.am.dto.bean.UserInfoBean;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The trailing params are raw Maps, so their keys and value types are not checked at compile time
 * in any implementation.
 */
public interface ITokenService {
   /**
    * Scopes the search by segmentId and a TokenSearchParams object and returns the matches as a
    * TokenInfoBean array; a TokenInfoBean is passed in beside the criteria.
    */
   TokenInfoBean[] findTokens(String sessionToken, String segmentId, TokenSearchParams searchParams, TokenInfoBean tokenInfo, Map params) throws XmlRpcException;

   /**
    * Looks up a token's assignees by tokenId within one user store and returns them as a
    * UserInfoBean array.
    */
   UserInfoBean[] getTokenAssignees(String sessionToken, String tokenId, String userStoreId, UserInfoBean userInfo, Map params) throws XmlRpcException;

   /**
    * Same lookup as getTokenAssignees, but the token is named by tokenModel and serialNumber.
    * Unlike most BySerialNum methods, it takes a userStoreId instead of a userId.
    */
   UserInfoBean[] getTokenAssigneesBySerialNum(String sessionToken, String userStoreId, String tokenModel, String serialNumber, UserInfoBean userInfo, Map params) throws XmlRpcException;

   /**
    * Works in the opposite direction to getTokenAssignees: it starts from a user (userId plus
    * userStoreId) and returns that user's tokens.
    */
   TokenInfoBean[] getAssignedTokens(String sessionToken, String userId, String userStoreId, TokenInfoBean tokenInfo, Map params) throws XmlRpcException;

   /**
    * Checks an OTP against the token named by tokenId and returns a ChallengeTO rather than a
    * boolean.
    */
   ChallengeTO verifyOTP(String sessionToken, String tokenId, String otp, Map params) throws XmlRpcException;

   /**
    * Serial-number form of verifyOTP. The user is named by userId alone, with no user store
    * argument.
    */
   ChallengeTO verifyOTPBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String otp, Map params) throws XmlRpcException;

   /**
    * Has exactly the same parameter list as verifyOTPBySerialNum, so calling one in place of the
    * other still compiles.
    */
   ChallengeTO activateTokenByOTPSerial(String sessionToken, String userId, String tokenModel, String serialNumber, String otp, Map params) throws XmlRpcException;

   /**
    * Besides the tokenId, takes a deliveryChannel string and a String[] of extra data.
    */
   ChallengeTO generateOTP(String sessionToken, String tokenId, String deliveryChannel, String[] data, Map params) throws XmlRpcException;

   /**
    * Serial-number form of generateOTP, with the same deliveryChannel and data arguments.
    */
   ChallengeTO generateOTPBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String deliveryChannel, String[] data, Map params) throws XmlRpcException;

   /**
    * Serial-number form of generateChallenge; it takes no input beyond the token's identity.
    */
   ChallengeTO generateChallengeBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   ChallengeTO generateChallenge(String sessionToken, String tokenId, Map params) throws XmlRpcException;

   /**
    * Takes the challenge string back as an argument together with the response, so the caller must
    * keep the challenge between calls.
    */
   ChallengeTO verifyResponseBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String challenge, String response, Map params) throws XmlRpcException;

   /**
    * tokenId form of verifyResponseBySerialNum, with the same challenge and response strings.
    */
   ChallengeTO verifyResponse(String sessionToken, String tokenId, String challenge, String response, Map params) throws XmlRpcException;

   /**
    * The signed content is passed as a String[] and the signature as a single String.
    */
   ChallengeTO verifyDigitalSignatureBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String[] data, String signature, Map params) throws XmlRpcException;

   ChallengeTO verifyDigitalSignature(String sessionToken, String tokenId, String[] data, String signature, Map params) throws XmlRpcException;

   /**
    * Takes a requestCode string and returns the generated result in a ChallengeTO.
    */
   ChallengeTO generateActivationCodeBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String requestCode, Map params) throws XmlRpcException;

   ChallengeTO generateActivationCode(String sessionToken, String tokenId, String requestCode, Map params) throws XmlRpcException;

   /**
    * Takes a lockCode and, unlike the activation-code methods, returns a ResultTO.
    */
   ResultTO getUnlockTokenCodeBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String lockCode, Map params) throws XmlRpcException;

   ResultTO getUnlockTokenCode(String sessionToken, String tokenId, String lockCode, Map params) throws XmlRpcException;

   /**
    * Takes no input beyond the token's identity and returns a ResultTO.
    */
   ResultTO resyncTokenBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   ResultTO resyncToken(String sessionToken, String tokenId, Map params) throws XmlRpcException;

   /**
    * Takes two OTPs and two blobs, one labelled token and one labelled host, all as strings.
    */
   ChallengeTO syncTokenAndHostBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String firstOtp, String secondOtp, String tokenBlob, String hostBlob, Map params) throws XmlRpcException;

   /**
    * Same token identity as syncTokenAndHostBySerialNum, but without the OTP and blob arguments.
    */
   ChallengeTO syncTokenBlobsBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   ResultTO resetStaticPasswordBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   ResultTO resetStaticPassword(String sessionToken, String tokenId, Map params) throws XmlRpcException;

   /**
    * Carries both the old and the new password as plain strings.
    */
   ResultTO changeStaticPasswordBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String oldPassword, String newPassword, Map params) throws XmlRpcException;

   ResultTO changeStaticPassword(String sessionToken, String tokenId, String oldPassword, String newPassword, Map params) throws XmlRpcException;

   /**
    * The status is an unconstrained String, so the type system does not limit which values callers
    * pass.
    */
   ResultTO changeTokenStatusBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String status, Map params) throws XmlRpcException;

   ResultTO changeTokenStatus(String sessionToken, String tokenId, String status, Map params) throws XmlRpcException;

   /**
    * Both properties and params are raw Maps of the same type, so swapping them compiles.
    */
   ResultTO setTokenPropertiesBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, Map properties, Map params) throws XmlRpcException;

   ResultTO deleteToken(String sessionToken, String tokenId, Map params) throws XmlRpcException;

   /**
    * Scopes the token by userStoreId rather than userId, unlike most serial-number methods.
    */
   ResultTO deleteTokenByTokenSerialNumber(String sessionToken, String userStoreId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   /**
    * Identical to assignTokenBySerialNum apart from the extra segmentId. Serials and attributes
    * are two-dimensional arrays.
    */
   ResultTO assignTokenBySerialNumId(String sessionToken, String userId, String[][] tokenSerials, String[][] tokenAttributes, String userStoreId, String segmentId, Map params) throws XmlRpcException;

   ResultTO assignTokenBySerialNum(String sessionToken, String userId, String[][] tokenSerials, String[][] tokenAttributes, String userStoreId, Map params) throws XmlRpcException;

   /**
    * Names the tokens by a flat tokenIds array, with attributes as a flat array as well.
    */
   ResultTO assignToken(String sessionToken, String userId, String[] tokenIds, String[] tokenAttributes, String userStoreId, Map params) throws XmlRpcException;

   /**
    * Looks up the delivery status by a deliveryId string.
    */
   DeliveryResult getOTPDeliveryStatus(String sessionToken, String deliveryId, Map params) throws XmlRpcException;

   /**
    * Takes a Map of attributes and returns a Map.
    */
   Map getTokenAttributes(String sessionToken, String userId, String tokenModel, String serialNumber, Map attributes, Map params) throws XmlRpcException;

   /**
    * Three generateActivationPassword variants differ in their return type: String here, boolean
    * and Map in the Ex forms. The Ex forms also add userStoreId and deliveryChannel.
    */
   String generateActivationPassword(String sessionToken, String userId, String tokenModel, Map params) throws XmlRpcException;

   boolean generateActivationPasswordEx(String sessionToken, String userId, String userStoreId, String tokenModel, String deliveryChannel, Map params) throws XmlRpcException;

   Map generateActivationPasswordEx2(String sessionToken, String userId, String userStoreId, String tokenModel, String deliveryChannel, Map params) throws XmlRpcException;

   /**
    * The regenerate flag is a primitive boolean, so it always has a value.
    */
   ChallengeTO generateActivationData(String sessionToken, String tokenId, boolean regenerate, Map params) throws XmlRpcException;

   TokenTO[] getAssignedTokensByUserAndTokenModel(String sessionToken, String userId, String userStoreId, String tokenModel, String tokenStatus, Map params) throws XmlRpcException;

   /**
    * Extends getAssignedTokensByUserAndTokenModel with a segmentId and a TokenInfoBean.
    */
   TokenTO[] getAssignedTokensBySegmentAndUserAndTokenModel(String sessionToken, String segmentId, String userId, String userStoreId, String tokenModel, String tokenStatus, TokenInfoBean tokenInfo, Map params) throws XmlRpcException;

   TokenInfoBean assignTokenByTokenGroupId(String sessionToken, String userId, String userStoreId, String segmentId, String tokenGroupId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   /**
    * Takes the same arguments as assignTokenByTokenGroupId but returns a
    * TokenInfoBeanWithClearSeed.
    */
   TokenInfoBeanWithClearSeed assignAndRetrieveTokenByTokenGroupId(String sessionToken, String userId, String userStoreId, String segmentId, String tokenGroupId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   /**
    * One of the few methods with no trailing Map params. The Ex form takes a Map and identifier
    * objects instead.
    */
   TokenInfoBeanWithClearSeed createAndAssignOATHToken(String sessionToken, String userId, String userStoreId, TokenSpecTO[] tokenSpecs, String tokenModel, String segmentId, String tokenGroupId) throws XmlRpcException;

   /**
    * The three EMV-CAP modes differ in their extra inputs: challenge, amount and currency here; a
    * data array with a signData flag in mode 2; and a challenge alone in mode 3.
    */
   ChallengeTO verifyEMVCAPMode1(String sessionToken, String userId, String tokenModel, String serialNumber, String otp, String challenge, String amount, String currency, Map params) throws XmlRpcException;

   ChallengeTO verifyEMVCAPMode2(String sessionToken, String userId, String tokenModel, String serialNumber, String otp, String[] data, boolean signData, Map params) throws XmlRpcException;

   ChallengeTO verifyEMVCAPMode3(String sessionToken, String userId, String tokenModel, String serialNumber, String otp, String challenge, Map params) throws XmlRpcException;

   /**
    * Returns counts as TokenCountByStatusBean entries, filtered by segment, user store, model,
    * group and status.
    */
   TokenCountByStatusBean[] findTokenCountsByCriteria(String sessionToken, String segmentId, String userStoreId, String tokenModel, String tokenGroupId, String status, Map params) throws XmlRpcException;

   /**
    * IUpdateService declares the same execute and executeAll signatures, so one class implementing
    * both interfaces provides a single method for each.
    */
   ResultTO execute(String sessionToken, AbstractInstruction instruction, Map params) throws XmlRpcException;

   /**
    * Every NAF method takes a NAFTokenRequestTO. Most return NAFResultTO, but
    * NAFUnlinkAndUnassignToken returns a ResultTO.
    */
   NAFResultTO NAFAssignTokenAndLinkToExtVendor(String sessionToken, String userId, String userStoreId, String segmentId, String tokenModel, String serialNumber, String vendorId, String vendorReference, NAFTokenRequestTO request, Map params) throws XmlRpcException;

   NAFResultTO NAFDeviceRegistrationRequest(String sessionToken, String userId, String userStoreId, NAFTokenRequestTO request, Map params) throws XmlRpcException;

   NAFResultTO NAFTransactionSigningVerificationRequest(String sessionToken, String userId, String userStoreId, String[] data, NAFTokenRequestTO request, Map params) throws XmlRpcException;

   NAFResultTO NAFAuthenticationRequest(String sessionToken, String userId, String userStoreId, String otp, NAFTokenRequestTO request, Map params) throws XmlRpcException;

   NAFResultTO NAFChallengeRequest(String sessionToken, String userId, NAFTokenRequestTO request, Map params) throws XmlRpcException;

   ResultTO NAFUnlinkAndUnassignToken(String sessionToken, String userId, String userStoreId, String segmentId, String tokenModel, String serialNumber, NAFTokenRequestTO request, Map params) throws XmlRpcException;

   /**
    * Takes three parallel arrays where deleteTokenByTokenSerialNumber takes the same three values
    * as scalars.
    */
   ResultTO deleteTokensByTokenSerialNumber(String sessionToken, String[] userStoreIds, String[] tokenModels, String[] serialNumbers, Map params) throws XmlRpcException;

   /**
    * Takes an array of instructions and returns an array of ResultTO.
    */
   ResultTO[] executeAll(String sessionToken, AbstractInstruction[] instructions, Map params) throws XmlRpcException;

   /**
    * Bundles the verifyOTP arguments into a single TokenVerifyOtpArgs object.
    */
   ChallengeTO verifyOTPEx(String sessionToken, TokenVerifyOtpArgs args, Map params) throws XmlRpcException;

   ChallengeTO verifyDigitalSignatureEx(String sessionToken, TokenVerifyDigitalSignatureArgs args, Map params) throws XmlRpcException;

   TokenCountByStatusBean[] findTokenCountsByTokenGroupId(String sessionToken, String segmentId, String tokenGroupId, String status, Map params) throws XmlRpcException;

   /**
    * Selects tokens by a set of token states, an assigned flag and a tokenModel.
    */
   TokenInfoBean[] findByAssignmentFlagNTokenStates(String sessionToken, String[] tokenStates, boolean assigned, String tokenModel, Map params) throws XmlRpcException;

   /**
    * Returns raw bytes rather than a bean.
    */
   byte[] generateActivationBinData(String sessionToken, String userId, String tokenModel, String serialNumber, Map params) throws XmlRpcException;

   /**
    * Attribute names and values arrive as separate arrays, and seed settings as a further
    * seedParams array.
    */
   TokenInfoBean createTokenWithSeedGeneration(String sessionToken, String segmentId, String tokenGroupId, String tokenModel, String serialNumber, String[] attributeNames, String[] attributeValues, String[] seedParams, Map params) throws XmlRpcException;

   ChallengeTO generateSignatureBySerialNum(String sessionToken, String userId, String tokenModel, String serialNumber, String challenge, String[] data, Map params) throws XmlRpcException;

   TokenInfoBeanWithClearSeed createAndAssignOATHTokenEx(String sessionToken, UserIdentifier user, TokenSpecTO[] tokenSpecs, String tokenModel, BaseObjectIdentifier segment, BaseObjectIdentifier tokenGroup, Map params) throws XmlRpcException;

   /**
    * Takes the same identifiers and seedParams as createTokenWithSeedGeneration, without
    * attributes, and returns a String.
    */
   String generateTokenSeed(String sessionToken, String segmentId, String tokenGroupId, String tokenModel, String serialNumber, String[] seedParams, Map params) throws XmlRpcException;
}

/*
 * Adapts the ITokenService interface onto a token service obtained through a ProxyImpl, with one
 * forwarding method per operation. Each method fetches the service through
 * impl.$proxy.getTokenService() and passes the session token, identifiers and params map through
 * unchanged. Any bean argument is first turned into its wire form by that bean's convert method.
 * Single replies are wrapped in a new ChallengeTO, ResultTO, DeliveryResult, NAFResultTO,
 * TokenInfoBean or TokenInfoBeanWithClearSeed, array replies go through the static read methods,
 * and a few Map, String, boolean or byte[] replies are returned as received. The only shared state
 * is the impl reference set at construction, which no method changes.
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
 * Package-private, so only code in the same package can construct it or refer to it by this type.
 */
class TokenSvc
    implements ITokenService
{

  /**
   * The single dependency of every call; it is read on each invocation and the token service is
   * fetched anew each time rather than cached in this class.
   */
  private ProxyImpl impl;
  
  /**
   * Stores the given ProxyImpl without a null check; a null impl only shows up later, as a
   * NullPointerException on the first forwarded call.
   */
  TokenSvc(ProxyImpl impl)
  {
    this.impl = impl;   
  }
  
  /**
   * Both tokenSearchParams and template are converted while the call's arguments are evaluated, so
   * either being null throws NullPointerException and the service's findTokens is never invoked.
   * The returned wire array is rebuilt into TokenInfoBean objects by readTokenInfoBeans.
   */
  public TokenInfoBean[] findTokens(String sessionToken,
                                    String tokenStoreId,
                                    TokenSearchParams tokenSearchParams,
                                    TokenInfoBean template,
                                    Map params) throws XmlRpcException {
    return TokenInfoBean.readTokenInfoBeans(impl.$proxy.getTokenService().findTokens(sessionToken, tokenStoreId, tokenSearchParams.convertTokenSearchParams(), template.convertTokenInfoBean(), params));
  }

  /**
   * The UserInfoBean template must be non-null because convertUserInfoBean is called on it; the
   * reply array is rebuilt with readUserInfoBeans.
   */
  public UserInfoBean[] getTokenAssignees(String sessionToken,
                                          String tokenStoreId,
                                          String tokenUUID,
                                          UserInfoBean template,
                                          Map params) throws XmlRpcException {
    return UserInfoBean.readUserInfoBeans(impl.$proxy.getTokenService().getTokenAssignees(sessionToken, tokenStoreId, tokenUUID, template.convertUserInfoBean(), params));
  }

  /**
   * Same lookup as getTokenAssignees, but the token is addressed by store, vendor and serial
   * number instead of its UUID; the same non-null template rule applies.
   */
  public UserInfoBean[] getTokenAssigneesBySerialNum(String sessionToken,
                                                     String tokenStoreId,
                                                     String vendor,
                                                     String tokenSerialNum,
                                                     UserInfoBean template,
                                                     Map params) throws XmlRpcException {
    return UserInfoBean.readUserInfoBeans(impl.$proxy.getTokenService().getTokenAssigneesBySerialNum(sessionToken, tokenStoreId, vendor, tokenSerialNum, template.convertUserInfoBean(), params));
  }

  /**
   * Reverse of getTokenAssignees: takes a user's UUID and returns TokenInfoBean objects, with a
   * TokenInfoBean template that must be non-null because it is converted before the call.
   */
  public TokenInfoBean[] getAssignedTokens(String sessionToken,
                                           String tokenStoreId,
                                           String userUUID,
                                           TokenInfoBean template,
                                           Map params) throws XmlRpcException {
    return TokenInfoBean.readTokenInfoBeans(impl.$proxy.getTokenService().getAssignedTokens(sessionToken, tokenStoreId, userUUID, template.convertTokenInfoBean(), params));
  }

  /**
   * Passes the token UUID and the otp string through unchanged and wraps the reply in a new
   * ChallengeTO; no format or length check is applied to otp here.
   */
  public ChallengeTO verifyOTP(String sessionToken,
                               String tokenUUID,
                               String otp,
                               Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyOTP(sessionToken, tokenUUID, otp, params));
  }

  /**
   * Serial-number form of verifyOTP: the token is located by storeID, vendor and serialNum rather
   * than by UUID, and the reply is wrapped the same way.
   */
  public ChallengeTO verifyOTPBySerialNum(String sessionToken,
                                          String storeID,
                                          String vendor,
                                          String serialNum,
                                          String otp,
                                          Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyOTPBySerialNum(sessionToken, storeID, vendor, serialNum, otp, params));
  }

  /**
   * Sends store, vendor, serial and otp exactly as given; like the verification calls, the reply
   * comes back as a ChallengeTO.
   */
  public ChallengeTO activateTokenByOTPSerial(String sessionToken,
                                              String storeId,
                                              String vendor,
                                              String serialNum,
                                              String otp,
                                              Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().activateTokenByOTPSerial(sessionToken, storeId, vendor, serialNum, otp, params));
  }

  /**
   * inputSeeds is forwarded as the caller's own array, not a copy made here, together with
   * policyId and the token UUID.
   */
  public ChallengeTO generateOTP(String sessionToken,
                                 String tokenUUID,
                                 String policyId,
                                 String[] inputSeeds,
                                 Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().generateOTP(sessionToken, tokenUUID, policyId, inputSeeds, params));
  }

  /**
   * Serial-number form of generateOTP with the same policyId and inputSeeds pass-through.
   */
  public ChallengeTO generateOTPBySerialNum(String sessionToken,
                                            String storeID,
                                            String vendor,
                                            String serialNum,
                                            String policyId,
                                            String[] inputSeeds,
                                            Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().generateOTPBySerialNum(sessionToken, storeID, vendor, serialNum, policyId, inputSeeds, params));
  }

  /**
   * Takes no challenge input: only the token's store, vendor and serial plus params are sent, and
   * the reply is wrapped in a ChallengeTO.
   */
  public ChallengeTO generateChallengeBySerialNum(String sessionToken,
                                                  String storeId,
                                                  String vendor,
                                                  String serialNum,
                                                  Map params)
                                           throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().generateChallengeBySerialNum(sessionToken, storeId, vendor, serialNum, params));
  }

  /**
   * UUID form of generateChallengeBySerialNum.
   */
  public ChallengeTO generateChallenge(String sessionToken,
                                       String tokenUUID,
                                       Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().generateChallenge(sessionToken, tokenUUID, params));
  }

  /**
   * Forwards the challenge and response strings as given, with the token addressed by store,
   * vendor and serial; the reply comes back as a ChallengeTO.
   */
  public ChallengeTO verifyResponseBySerialNum(String sessionToken,
                                               String storeId,
                                               String vendor,
                                               String serialNum,
                                               String challenge,
                                               String response,
                                               Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyResponseBySerialNum(sessionToken, storeId, vendor, serialNum, challenge, response, params));
  }

  /**
   * UUID form of verifyResponseBySerialNum.
   */
  public ChallengeTO verifyResponse(String sessionToken,
                                    String tokenUUID,
                                    String challenge,
                                    String response,
                                    Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyResponse(sessionToken, tokenUUID, challenge, response, params));
  }

  /**
   * dataToSign is the caller's string array, sent alongside the single digitalSignature string;
   * nothing here joins, reorders or encodes the array.
   */
  public ChallengeTO verifyDigitalSignatureBySerialNum(String sessionToken,
                                                       String storeId,
                                                       String vendor,
                                                       String serialNum,
                                                       String[]  dataToSign,
                                                       String digitalSignature,
                                                       Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyDigitalSignatureBySerialNum(sessionToken, storeId, vendor, serialNum, dataToSign, digitalSignature, params));
  }

  /**
   * UUID form of verifyDigitalSignatureBySerialNum; compare verifyDigitalSignatureEx, which takes
   * one args bean instead of separate parameters.
   */
  public ChallengeTO verifyDigitalSignature(String sessionToken,
                                            String tokenUUID,
                                            String[] dataToSign,
                                            String digitalSignature,
                                            Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyDigitalSignature(sessionToken, tokenUUID, dataToSign, digitalSignature, params));
  }

  /**
   * sharedSecret is passed as a plain String argument to the service call; this wrapper keeps no
   * reference to it after the call.
   */
  public ChallengeTO generateActivationCodeBySerialNum(String sessionToken,
      String storeId,
      String vendor,
      String serialNum,
      String sharedSecret,
      Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().generateActivationCodeBySerialNum(sessionToken, storeId, vendor, serialNum, sharedSecret, params));
  }

  /**
   * UUID form of generateActivationCodeBySerialNum.
   */
  public ChallengeTO generateActivationCode(String sessionToken,
      String tokenUUID,
      String sharedSecret,
      Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().generateActivationCode(sessionToken, tokenUUID, sharedSecret, params));
  }

  /**
   * Unlike the challenge-producing calls, this reply is wrapped in ResultTO rather than
   * ChallengeTO.
   */
  public ResultTO getUnlockTokenCodeBySerialNum(String sessionToken,
      String storeId,
      String vendor,
      String serialNum,
      String challenge,
      Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().getUnlockTokenCodeBySerialNum(sessionToken, storeId, vendor, serialNum, challenge, params));
  }

  /**
   * UUID form of getUnlockTokenCodeBySerialNum.
   */
  public ResultTO getUnlockTokenCode(String sessionToken,
                                     String tokenUUID,
                                     String challenge,
                                     Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().getUnlockTokenCode(sessionToken, tokenUUID, challenge, params));
  }

  /**
   * Sends only the token's location and params, with no OTP values; the reply is a ResultTO.
   */
  public ResultTO resyncTokenBySerialNum(String sessionToken,
                                         String storeId,
                                         String vendor,
                                         String serialNum,
                                         Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().resyncTokenBySerialNum(sessionToken, storeId, vendor, serialNum, params));
  }

  /**
   * UUID form of resyncTokenBySerialNum.
   */
  public ResultTO resyncToken(String sessionToken,
                              String tokenUUID,
                              Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().resyncToken(sessionToken, tokenUUID, params));
  }

  /**
   * Forwards two challenge/password pairs in the order challenge1, password1, challenge2,
   * password2; nothing here reorders them, so a caller that swaps the pairs changes what the
   * service receives.
   */
  public ChallengeTO syncTokenAndHostBySerialNum(String sessionToken,
      String storeId,
      String vendor,
      String serialNum,
      String challenge1,
      String password1,
      String challenge2,
      String password2,
      Map params) throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().syncTokenAndHostBySerialNum(sessionToken, storeId, vendor, serialNum, challenge1, password1, challenge2, password2, params));
  }

  /**
   * Takes only the token location and params; its reply is a ChallengeTO.
   */
  public ChallengeTO syncTokenBlobsBySerialNum(String sessionToken,
                                               String storeId,
                                               String vendor,
                                               String serialNum,
                                               Map params)
                                        throws XmlRpcException {
    return new ChallengeTO(impl.$proxy.getTokenService().syncTokenBlobsBySerialNum(sessionToken, storeId, vendor, serialNum, params));
  }

  /**
   * Serial-number form of resetStaticPassword; no new password value is passed in.
   */
  public ResultTO resetStaticPasswordBySerialNum(String sessionToken,
                                                 String storeID,
                                                 String vendor,
                                                 String serialNum,
                                                 Map params)
                                          throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().resetStaticPasswordBySerialNum(sessionToken, storeID, vendor, serialNum, params));
  }

  /**
   * UUID form of resetStaticPasswordBySerialNum.
   */
  public ResultTO resetStaticPassword(String sessionToken,
                                      String tokenUUID,
                                      Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().resetStaticPassword(sessionToken, tokenUUID, params));
  }

  /**
   * password1 and password2 are sent in the order received; this wrapper does not compare them or
   * check that either is non-empty.
   */
  public ResultTO changeStaticPasswordBySerialNum(String sessionToken,
                                                  String storeID,
                                                  String vendor,
                                                  String serialNum,
                                                  String password1,
                                                  String password2,
                                                  Map params) throws XmlRpcException{
    return new ResultTO(impl.$proxy.getTokenService().changeStaticPasswordBySerialNum(sessionToken, storeID, vendor, serialNum, password1, password2, params));
  }

  /**
   * UUID form of changeStaticPasswordBySerialNum.
   */
  public ResultTO changeStaticPassword(String sessionToken,
                                       String tokenUUID,
                                       String password1,
                                       String password2,
                                       Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().changeStaticPassword(sessionToken, tokenUUID, password1, password2, params));
  }

  /**
   * status is a free-form String passed straight through; no set of allowed values is enforced
   * here, so any value reaches the service unchanged.
   */
  public ResultTO changeTokenStatusBySerialNum(String sessionToken,
                                               String storeID,
                                               String vendor,
                                               String serialNum,
                                               String status,
                                               Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().changeTokenStatusBySerialNum(sessionToken, storeID, vendor, serialNum, status, params));
  }

  /**
   * UUID form of changeTokenStatusBySerialNum.
   */
  public ResultTO changeTokenStatus(String sessionToken,
                                    String tokenUUID,
                                    String status,
                                    Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().changeTokenStatus(sessionToken, tokenUUID, status, params));
  }

  /**
   * Carries two maps, properties and params, and forwards both without copying or checking their
   * keys.
   */
  public ResultTO setTokenPropertiesBySerialNum(String sessionToken,
                                                String storeID,
                                                String vendor,
                                                String serialNum,
                                                Map properties, Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().setTokenPropertiesBySerialNum(sessionToken, storeID, vendor, serialNum, properties, params));
  }

  /**
   * Deletes by token UUID; the two serial-number forms follow.
   */
  public ResultTO deleteToken(String sessionToken,
                              String tokenUUID,
                              Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().deleteToken(sessionToken, tokenUUID, params));
  }

  /**
   * Addresses one token by store id, vendor id and serial number.
   */
  public ResultTO deleteTokenByTokenSerialNumber(String sessionToken,
                                                 String tokenStoreId,
                                                 String tokenVendorId,
                                                 String tokenSerialNumber,
                                                 Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().deleteTokenByTokenSerialNumber(sessionToken, tokenStoreId, tokenVendorId, tokenSerialNumber, params));
  }

  /**
   * Batch form that takes three arrays instead of single strings. The arrays are forwarded as-is,
   * with no length comparison here, and one ResultTO comes back for the whole call.
   */
  public ResultTO deleteTokensByTokenSerialNumber(String sessionToken,
                                                  String[] tokenStoreId,
                                                  String[] tokenVendorId,
                                                  String[] tokenSerialNumber,
                                                  Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().deleteTokensByTokenSerialNumber(sessionToken, tokenStoreId, tokenVendorId, tokenSerialNumber, params));
  }

  /**
   * tokensToAssign and tokensToUnassign are two-dimensional string arrays passed through
   * unchanged. The user is given by userStoreId plus userId, whereas assignTokenBySerialNum uses a
   * single holderUUID.
   */
  public ResultTO assignTokenBySerialNumId(String sessionToken,
                                           String storeId,
                                           String[][] tokensToAssign,
                                           String[][] tokensToUnassign,
                                           String userStoreId,
                                           String userId,
                                           Map params) throws XmlRpcException{
    return new ResultTO(impl.$proxy.getTokenService().assignTokenBySerialNumId(sessionToken, storeId, tokensToAssign, tokensToUnassign, userStoreId, userId, params));
  }

  /**
   * Takes the same assign/unassign pair of String[][] lists as assignTokenBySerialNumId, but the
   * holder is named by one UUID.
   */
  public ResultTO assignTokenBySerialNum(String sessionToken,
                                         String storeId,
                                         String[][] tokensToAssign,
                                         String[][] tokensToUnassign,
                                         String holderUUID,
                                         Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().assignTokenBySerialNum(sessionToken, storeId, tokensToAssign, tokensToUnassign, holderUUID, params));
  }

  /**
   * UUID form: tokens are plain String[] arrays of UUIDs rather than nested arrays, with a single
   * storeId argument for the call.
   */
  public ResultTO assignToken(String sessionToken,
                              String storeId,
                              String[] tokenUUIDsToAssign,
                              String[] tokenUUIDsToUnassign,
                              String holderUUID,
                              Map params) throws XmlRpcException {
    return new ResultTO(impl.$proxy.getTokenService().assignToken(sessionToken, storeId, tokenUUIDsToAssign, tokenUUIDsToUnassign, holderUUID, params));
  }

  /**
   * Wraps the reply in DeliveryResult; it is the only method here that returns that type.
   */
  public DeliveryResult getOTPDeliveryStatus(String sessionToken,
      String tokenUUID,
      Map params) throws XmlRpcException {
    return new DeliveryResult(impl.$proxy.getTokenService().getOTPDeliveryStatus(sessionToken, tokenUUID, params));
  }

  /**
   * Returns the service's Map unwrapped. Here template is a raw Map, not a bean, so no convert
   * step runs and a null template is passed on rather than throwing in this method.
   */
  public Map getTokenAttributes(String sessionToken, String tokenStoreId, String vendor,
                                              String tokenSerialNum, Map template, Map params)
      throws XmlRpcException {
    return impl.$proxy.getTokenService().getTokenAttributes(sessionToken, tokenStoreId, vendor, tokenSerialNum,
            template, params);
  }

  /**
   * Returns the service's String as is, with no bean wrapping; the token is identified by vendor
   * and serial only, with no store id.
   */
  public String generateActivationPassword(String sessionToken,
                                           String tokenVendor,
                                           String tokenSerialNum,
                                           Map params) throws XmlRpcException
  {
    return impl.$proxy.getTokenService().generateActivationPassword(sessionToken, tokenVendor, tokenSerialNum, params);
  }
  
  /**
   * Takes the same vendor and serial as generateActivationPassword plus midletLink and
   * eventNotificationPolicyId, and returns the service's boolean unchanged.
   */
  public boolean generateActivationPasswordEx(String sessionToken, 
                                              String tokenVendor, 
                                              String tokenSerialNum, 
                                              String midletLink, 
                                              String eventNotificationPolicyId, 
                                              Map params) throws XmlRpcException
  {
    return impl.$proxy.getTokenService().generateActivationPasswordEx(sessionToken, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, params);
  }

  /**
   * Same arguments as generateActivationPasswordEx, but returns the service's Map as received
   * instead of a boolean.
   */
  public Map generateActivationPasswordEx2(String sessionToken, 
                                              String tokenVendor, 
                                              String tokenSerialNum, 
                                              String midletLink, 
                                              String eventNotificationPolicyId, 
                                              Map params) throws XmlRpcException
  {
    return impl.$proxy.getTokenService().generateActivationPasswordEx2(sessionToken, tokenVendor, tokenSerialNum, midletLink, eventNotificationPolicyId, params);
  }

  /**
   * isOnlineMode is forwarded as a primitive boolean, so it can never be null; the reply is
   * wrapped in ChallengeTO.
   */
  public ChallengeTO generateActivationData(String sessionToken, 
                                              String tokenSerialNum, 
                                              boolean isOnlineMode, 
                                              Map params) throws XmlRpcException
  {
    return new ChallengeTO(impl.$proxy.getTokenService().generateActivationData(sessionToken, tokenSerialNum, isOnlineMode, params));
  }
  
  /**
   * Looks up tokens by vendor, model and a user given as userStoreId plus userId. The reply array
   * is converted with TokenTO.readTokenTOs, so it yields TokenTO rather than TokenInfoBean.
   */
  public TokenTO[] getAssignedTokensByUserAndTokenModel(String sessionToken, 
                                                              String tokenVendor, 
                                                              String tokenModel,  
                                                              String userStoreId,
                                                              String userId,
                                                              Map params)
          throws XmlRpcException {
     return TokenTO.readTokenTOs(impl.$proxy.getTokenService().getAssignedTokensByUserAndTokenModel(sessionToken, tokenVendor, tokenModel, userStoreId, userId, params));
  }

  /**
   * Adds segmentId and a TokenInfoBean template to getAssignedTokensByUserAndTokenModel. The
   * template is converted before the call, so it must be non-null, and results still come back as
   * TokenTO.
   */
  public TokenTO[] getAssignedTokensBySegmentAndUserAndTokenModel(String sessionToken, 
                                                              String tokenVendor, 
                                                              String tokenModel,  
                                                              String userStoreId,
                                                              String segmentId,
                                                              String userId,
                                                              TokenInfoBean template,
                                                              Map params)
          throws XmlRpcException {
     return TokenTO.readTokenTOs(impl.$proxy.getTokenService().getAssignedTokensBySegmentAndUserAndTokenModel(sessionToken, tokenVendor, tokenModel, userStoreId, segmentId, userId, template.convertTokenInfoBean(), params));
  }

  /**
   * Argument order matters: the serial number comes before the vendor id, and userId before
   * userStoreId, matching the service call. The reply is wrapped in a single TokenInfoBean.
   */
  public TokenInfoBean assignTokenByTokenGroupId(String sessionToken, 
                                                  String tokenStoreId, 
                                                  String tokenSerialNum, 
                                                  String tokenVendorId, 
                                                  String tokenGroupId, 
                                                  String userId, 
                                                  String userStoreId, 
                                                  Map params) throws XmlRpcException{
     return new TokenInfoBean(impl.$proxy.getTokenService().assignTokenByTokenGroupId(sessionToken, tokenStoreId, tokenSerialNum, tokenVendorId, tokenGroupId, userId, userStoreId,  params));
  }
  
  /**
   * Same arguments and order as assignTokenByTokenGroupId, but the reply is wrapped in
   * TokenInfoBeanWithClearSeed instead of TokenInfoBean.
   */
  public TokenInfoBeanWithClearSeed assignAndRetrieveTokenByTokenGroupId(String sessionToken, 
                                                  String tokenStoreId, 
                                                  String tokenSerialNum, 
                                                  String tokenVendorId, 
                                                  String tokenGroupId, 
                                                  String userId, 
                                                  String userStoreId, 
                                                  Map params) throws XmlRpcException{
      return new TokenInfoBeanWithClearSeed(impl.$proxy.getTokenService().assignAndRetrieveTokenByTokenGroupId(sessionToken, tokenStoreId, tokenSerialNum, tokenVendorId, tokenGroupId, userId, userStoreId,  params));

  }
  
  /**
   * specs is converted by the static TokenSpecTO.convertTokenSpecTOs before sending. Unlike
   * createAndAssignOATHTokenEx, this form takes no params map, so none is forwarded.
   */
  public TokenInfoBeanWithClearSeed createAndAssignOATHToken(String sessionToken, String userStoreId, String userId, TokenSpecTO[] specs, String tokenStoreId, String tokenGroupId, String tokenBatchID)
          throws XmlRpcException {
      return new TokenInfoBeanWithClearSeed(impl.$proxy.getTokenService().createAndAssignOATHToken(sessionToken, userStoreId, userId, TokenSpecTO.convertTokenSpecTOs(specs), tokenStoreId, tokenGroupId, tokenBatchID));
  }
  
  /**
   * User, group and batch are identified by beans instead of strings. A convert method is called
   * on each of userIden, tokenGroup and tokenBatch, so all three must be non-null or a
   * NullPointerException is thrown before the service method runs.
   */
  public TokenInfoBeanWithClearSeed createAndAssignOATHTokenEx(String sessionToken, 
      UserIdentifier userIden, TokenSpecTO[] specs, String tokenStoreId, BaseObjectIdentifier tokenGroup,
      BaseObjectIdentifier tokenBatch, Map params)
    throws XmlRpcException
  {
    return new TokenInfoBeanWithClearSeed(impl.$proxy.getTokenService().createAndAssignOATHTokenEx(sessionToken, userIden.convertUserIdentifier(), TokenSpecTO.convertTokenSpecTOs(specs), tokenStoreId, tokenGroup.convertBaseObjectIdentifier(), tokenBatch.convertBaseObjectIdentifier(), params));
  }
  
  /**
   * otp, challenge, amount and currency are all Strings passed as given; amount is not parsed as a
   * number here.
   */
  public ChallengeTO verifyEMVCAPMode1(
      String sessionToken,
      String storeID,
      String vendor,
      String serialNum,
      String otp,
      String challenge,
      String amount,
      String currency,
      Map params
      ) throws XmlRpcException
  {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyEMVCAPMode1(sessionToken, storeID, vendor, serialNum, otp, challenge, amount, currency, params));
  }
  
  /**
   * signedDataFields is the caller's array forwarded unchanged, and withTDS is a primitive flag;
   * the reply is a ChallengeTO, as in the other two EMVCAP verify calls.
   */
  public ChallengeTO verifyEMVCAPMode2(
      String sessionToken,
      String storeID,
      String vendor,
      String serialNum,
      String otp,
      String[] signedDataFields,
      boolean withTDS,
      Map params
      ) throws XmlRpcException
  {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyEMVCAPMode2(sessionToken, storeID, vendor, serialNum, otp, signedDataFields, withTDS, params));
  }
  
  /**
   * Takes only otp and challenge, without the amount and currency of verifyEMVCAPMode1 or the data
   * fields of verifyEMVCAPMode2.
   */
  public ChallengeTO verifyEMVCAPMode3(
      String sessionToken,
      String storeID,
      String vendor,
      String serialNum,
      String otp,
      String challenge,
      Map params
      ) throws XmlRpcException
  {
    return new ChallengeTO(impl.$proxy.getTokenService().verifyEMVCAPMode3(sessionToken, storeID, vendor, serialNum, otp, challenge, params));
  }
  
  /**
   * Filters by vendor, batch and a segment given by store id and id path. The counts come back as
   * an array read by TokenCountByStatusBean.readTokenCountByStatusBeans.
   */
  public TokenCountByStatusBean[] findTokenCountsByCriteria(String sessionToken, 
      String storeID,  
      String vendor,
      String tokenBatchId,
      String segmentStoreId,
      String segmentIdPath, 
      Map params) throws XmlRpcException{
    return TokenCountByStatusBean.readTokenCountByStatusBeans(impl.$proxy.getTokenService().findTokenCountsByCriteria(sessionToken, storeID, vendor, tokenBatchId, segmentStoreId, segmentIdPath, params));
  }
  
  /**
   * The instruction is converted with convertAbstractInstruction while arguments are evaluated, so
   * a null tokenInstruction fails before the service method is called; the reply becomes a single
   * ResultTO.
   */
  public ResultTO execute(
      String sessionToken,
      AbstractInstruction tokenInstruction,
      Map params
      ) throws XmlRpcException
  {
    return new ResultTO(impl.$proxy.getTokenService().execute(sessionToken, tokenInstruction.convertAbstractInstruction(), params));
  }
  
  /**
   * Batch counterpart of execute: the whole instruction array is converted by the static
   * convertAbstractInstructions and sent in one service call, and the reply array is rebuilt by
   * ResultTO.readResultTOs.
   */
  public ResultTO[] executeAll(
      String sessionToken,
      AbstractInstruction[] tokenInstructions,
      Map params
      ) throws XmlRpcException
  {
    return ResultTO.readResultTOs(impl.$proxy.getTokenService().executeAll(sessionToken, AbstractInstruction.convertAbstractInstructions(tokenInstructions), params));
  }
  
  //NAF API
  public NAFResultTO NAFAssignTokenAndLinkToExtVendor(String sessionToken, String userStoreId, String userId, String deviceId, String twoFAData, String challenge, String tokenBatchId, String tokenGroupId, NAFTokenRequestTO to, Map params) throws XmlRpcException {
      // Each NAF method converts its NAFTokenRequestTO with convertNAFTokenRequestTO before the
      // call, so to must be non-null. This one also sends user, device, twoFAData, challenge,
      // batch and group ids in the order listed.
      return new NAFResultTO(impl.$proxy.getTokenService().NAFAssignTokenAndLinkToExtVendor(sessionToken, userStoreId, userId, deviceId, twoFAData, challenge, tokenBatchId, tokenGroupId, to.convertNAFTokenRequestTO(), params));
  }
  
  public NAFResultTO NAFDeviceRegistrationRequest(String sessionToken, String userIdentifierFlag, String userIdentifier, NAFTokenRequestTO to, Map params) throws XmlRpcException {
      // userIdentifierFlag travels beside userIdentifier as a separate string; nothing here
      // interprets the flag.
      return new NAFResultTO(impl.$proxy.getTokenService().NAFDeviceRegistrationRequest(sessionToken, userIdentifierFlag, userIdentifier, to.convertNAFTokenRequestTO(), params));
  }
  
  public NAFResultTO NAFTransactionSigningVerificationRequest(String sessionToken, String deviceId, String twoFAData, String[] transactionInfo, NAFTokenRequestTO to, Map params) throws XmlRpcException {
      // transactionInfo is the caller's String array, passed unchanged together with deviceId and
      // twoFAData.
      return new NAFResultTO(impl.$proxy.getTokenService().NAFTransactionSigningVerificationRequest(sessionToken, deviceId, twoFAData, transactionInfo, to.convertNAFTokenRequestTO(), params));
  }
  
  public NAFResultTO NAFAuthenticationRequest(String sessionToken, String deviceId, String twoFAData, String challenge, NAFTokenRequestTO to, Map params) throws XmlRpcException {
      // Like NAFTransactionSigningVerificationRequest, but sends one challenge string in place of
      // the transaction data array.
      return new NAFResultTO(impl.$proxy.getTokenService().NAFAuthenticationRequest(sessionToken, deviceId, twoFAData, challenge, to.convertNAFTokenRequestTO(), params));
  }
  
  public NAFResultTO NAFChallengeRequest(String sessionToken, String deviceId, NAFTokenRequestTO to, Map params) throws XmlRpcException {
      // Sends only deviceId and the converted request bean; the reply is a NAFResultTO.
      return new NAFResultTO(impl.$proxy.getTokenService().NAFChallengeRequest(sessionToken, deviceId, to.convertNAFTokenRequestTO(), params));
  }

  public ResultTO NAFUnlinkAndUnassignToken(String sessionToken, String userStoreId, String userId, String deviceID, String reasonCode, String remark, NAFTokenRequestTO to, Map params) throws XmlRpcException {
      // Unlike the other NAF calls, this one wraps its reply in ResultTO, not NAFResultTO;
      // reasonCode and remark are forwarded as plain strings.
      return new ResultTO(impl.$proxy.getTokenService().NAFUnlinkAndUnassignToken(sessionToken, userStoreId, userId, deviceID, reasonCode, remark, to.convertNAFTokenRequestTO(), params));
  }
  
  public ChallengeTO verifyOTPEx(String sessionToken, TokenVerifyOtpArgs args, Map params) throws XmlRpcException {
      // Bundles the OTP inputs in one TokenVerifyOtpArgs bean, which is converted before the call,
      // so args must be non-null; the reply is a ChallengeTO, as in verifyOTP.
      return new ChallengeTO(impl.$proxy.getTokenService().verifyOTPEx(sessionToken, args.convertTokenVerifyOtpArgs(), params));
  }
  
  public ChallengeTO verifyDigitalSignatureEx(String sessionToken, TokenVerifyDigitalSignatureArgs args, Map params) throws XmlRpcException {
      // Bean-argument form of verifyDigitalSignature; args is converted first and must be
      // non-null.
      return new ChallengeTO(impl.$proxy.getTokenService().verifyDigitalSignatureEx(sessionToken, args.convertTokenVerifyDigitalSignatureArgs(), params));
  }
  
  public TokenCountByStatusBean[] findTokenCountsByTokenGroupId(String sessionToken, 
      String storeID,  
      String vendor,
      String tokenGroupId,
      Map params) throws XmlRpcException{
    // Narrower count query than findTokenCountsByCriteria that filters by a single token group id;
    // results are read the same way.
    return TokenCountByStatusBean.readTokenCountByStatusBeans(impl.$proxy.getTokenService().findTokenCountsByTokenGroupId(sessionToken, storeID, vendor, tokenGroupId, params));
  }
  
  public TokenInfoBean[] findByAssignmentFlagNTokenStates(String sessionToken, 
                                String[] tokenStat, 
                                boolean assignmentFlag, 
                                String tokenGroupId, 
                                Map params) throws XmlRpcException {
      // tokenStat is an array of state strings and assignmentFlag is a primitive; the reply array
      // is rebuilt into TokenInfoBean objects.
      return TokenInfoBean.readTokenInfoBeans(impl.$proxy.getTokenService().findByAssignmentFlagNTokenStates(sessionToken, tokenStat, assignmentFlag, tokenGroupId, params));
  }
  
  public byte[] generateActivationBinData(String sessionToken,  
          String tokenStore,  
          String tokenVendor,
          String tokenSerialNum, 
          Map params) throws XmlRpcException {
      // Returns the service's byte array as received; no copy is made, so the caller gets the same
      // array object the service call returned.
      return impl.$proxy.getTokenService().generateActivationBinData(sessionToken, tokenStore, tokenVendor, tokenSerialNum, params);
  }
  
  public TokenInfoBean createTokenWithSeedGeneration(String sessionToken, 
          String storeId,  
          String vendorId,
          String tokenSerialNumber,
          String batchId,
          String[] groupIdsToAssign,
          String[] groupIdsToUnassign,
          String[] inputSeeds, 
          Map params) throws XmlRpcException {
      // groupIdsToAssign, groupIdsToUnassign and inputSeeds are separate arrays forwarded
      // unchanged; the single reply is wrapped in a TokenInfoBean.
      return new TokenInfoBean(impl.$proxy.getTokenService().createTokenWithSeedGeneration(sessionToken, storeId, vendorId, tokenSerialNumber, batchId, groupIdsToAssign, groupIdsToUnassign, inputSeeds, params));
  }
  
  public ChallengeTO generateSignatureBySerialNum(String sessionToken, 
          String storeID,  
          String vendor,
          String serialNum,
          String policyId,
          String[] inputSeeds,
          Map params) throws XmlRpcException {
      // Takes the same argument list as generateOTPBySerialNum (store, vendor, serial, policyId,
      // inputSeeds, params), with the reply wrapped in ChallengeTO.
      return new ChallengeTO(impl.$proxy.getTokenService().generateSignatureBySerialNum(sessionToken, storeID, vendor, serialNum, policyId, inputSeeds, params));
  }
  
  public String generateTokenSeed(String sessionToken,  
          String storeId,  
          String vendorId,
          String tokenSerialNumber,
          String batchId,
          String[] inputSeeds, 
          Map params) throws XmlRpcException {
      // Takes the same store, vendor, serial, batch and inputSeeds as
      // createTokenWithSeedGeneration, but without group lists, and returns the service's String
      // unchanged.
      return impl.$proxy.getTokenService().generateTokenSeed(sessionToken, storeId, vendorId, tokenSerialNumber, batchId, inputSeeds, params);
  }
  
}

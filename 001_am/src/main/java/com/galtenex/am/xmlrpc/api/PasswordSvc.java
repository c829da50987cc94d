/*
 * Implements the password service by forwarding each call to the service that
 * proxyImpl.$proxy.getPasswordService() returns. On the way, ChallengeTO and ResetPasswordParams
 * arguments are converted with their convert methods. Most results are wrapped in a new
 * AuthResultTO. The only state is the ProxyImpl passed to the constructor. $proxy is read anew on
 * every call, so each call uses whichever proxy the ProxyImpl holds at that moment.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AuthResultTO;
import com.galtenex.am.dto.bean.ChallengeQuestion;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.ResetPasswordParams;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Package-private, so it can only be created from inside this package.
 */
class PasswordSvc implements IPasswordService {
   /**
    * Set once in the constructor and never reassigned here.
    */
   private ProxyImpl proxyImpl;

   PasswordSvc(ProxyImpl impl) {
      this.proxyImpl = impl;
   }

   public AuthResultTO verifyPassword(String sessionToken, String userId, String userStoreId, String loginModule, String password, Map params) throws XmlRpcException {
      // Wraps the returned value in a new AuthResultTO.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().verifyPassword(sessionToken, userId, userStoreId, loginModule, password, params));
   }

   public AuthResultTO verifyPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String password, ChallengeTO challenge, Map params) throws XmlRpcException {
      // Calls challenge.convertChallengeTO() before forwarding, so a null challenge throws
      // NullPointerException before any remote call. The same holds for every method here that
      // takes a ChallengeTO.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().verifyPasswordEx(sessionToken, userId, userStoreId, loginModule, password, challenge.convertChallengeTO(), params));
   }

   public AuthResultTO verifyExternalUserPassword(String sessionToken, String externalUserId, String loginModule, String password, String salt, String STPV, ChallengeTO challenge, Map params) throws XmlRpcException {
      // The salt and STPV strings are passed through unchanged.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().verifyExternalUserPassword(sessionToken, externalUserId, loginModule, password, salt, STPV, challenge.convertChallengeTO(), params));
   }

   public AuthResultTO changePassword(String sessionToken, String loginModule, String oldPassword, String newPassword, Map params) throws XmlRpcException {
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().changePassword(sessionToken, loginModule, oldPassword, newPassword, params));
   }

   public AuthResultTO changePasswordEx(String sessionToken, String loginModule, String oldPassword, String newPassword, ChallengeTO challenge, Map params) throws XmlRpcException {
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().changePasswordEx(sessionToken, loginModule, oldPassword, newPassword, challenge.convertChallengeTO(), params));
   }

   public AuthResultTO changeExternalUserPassword(String sessionToken, String loginModule, String oldPassword, String newPassword, String currentSTPV, String[] historicalSTPVs, ChallengeTO challenge, String salt, String externalUserId, Map params) throws XmlRpcException {
      // Forwards every argument in the same order; only the challenge is converted, and
      // historicalSTPVs is passed as the same array.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().changeExternalUserPassword(sessionToken, loginModule, oldPassword, newPassword, currentSTPV, historicalSTPVs, challenge.convertChallengeTO(), salt, externalUserId, params));
   }

   public AuthResultTO resetPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ChallengeTO challenge, Map params) throws XmlRpcException {
      // Overloaded with a ResetPasswordParams version. A call that passes a literal null as the
      // last argument matches both overloads and fails to compile without a cast.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().resetPasswordEx(sessionToken, userId, userStoreId, loginModule, newPassword, challenge.convertChallengeTO(), params));
   }

   public AuthResultTO resetPasswordEx(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ChallengeTO challenge, ResetPasswordParams params) throws XmlRpcException {
      // Converts ResetPasswordParams with convertResetPasswordParams(), so a null params object
      // throws NullPointerException here.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().resetPasswordEx(sessionToken, userId, userStoreId, loginModule, newPassword, challenge.convertChallengeTO(), params.convertResetPasswordParams()));
   }

   public AuthResultTO resetExternalUserPassword(String sessionToken, String loginModule, String newPassword, ChallengeTO challenge, String salt, String externalUserId, Map params) throws XmlRpcException {
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().resetExternalUserPassword(sessionToken, loginModule, newPassword, challenge.convertChallengeTO(), salt, externalUserId, params));
   }

   public AuthResultTO resetExternalUserPassword(String sessionToken, String loginModule, String newPassword, ChallengeTO challenge, String salt, String externalUserId, ResetPasswordParams params) throws XmlRpcException {
      // ResetPasswordParams overload of resetExternalUserPassword; both the challenge and the
      // params are converted.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().resetExternalUserPassword(sessionToken, loginModule, newPassword, challenge.convertChallengeTO(), salt, externalUserId, params.convertResetPasswordParams()));
   }

   public AuthResultTO resetPassword(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, Map params) throws XmlRpcException {
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().resetPassword(sessionToken, userId, userStoreId, loginModule, newPassword, params));
   }

   public AuthResultTO resetPassword(String sessionToken, String userId, String userStoreId, String loginModule, String newPassword, ResetPasswordParams params) throws XmlRpcException {
      // Same Map versus ResetPasswordParams overload pair as resetPasswordEx, with the same null
      // ambiguity.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().resetPassword(sessionToken, userId, userStoreId, loginModule, newPassword, params.convertResetPasswordParams()));
   }

   public AuthResultTO unlockLoginAccount(String sessionToken, String userId, String userStoreId, String loginModule, Map params) throws XmlRpcException {
      // Takes no challenge, so nothing is converted; only the result is wrapped.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().unlockLoginAccount(sessionToken, userId, userStoreId, loginModule, params));
   }

   public byte[] encryptValue(String sessionToken, String keyId, byte[] data, String salt, Map params) throws XmlRpcException {
      // Returns the remote byte array directly, with no AuthResultTO wrapping; decryptValue does
      // the same.
      return this.proxyImpl.$proxy.getPasswordService().encryptValue(sessionToken, keyId, data, salt, params);
   }

   public byte[] decryptValue(String sessionToken, String keyId, byte[] encryptedValue, String salt, Map params) throws XmlRpcException {
      return this.proxyImpl.$proxy.getPasswordService().decryptValue(sessionToken, keyId, encryptedValue, salt, params);
   }

   public AuthResultTO changePasswordWithoutSession(String sessionToken, String userStoreId, String segmentId, String userId, String loginModule, String oldPassword, String newPassword, Map params) throws XmlRpcException {
      // Takes userStoreId and segmentId in addition to userId, and still takes a sessionToken
      // first.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().changePasswordWithoutSession(sessionToken, userStoreId, segmentId, userId, loginModule, oldPassword, newPassword, params));
   }

   public AuthResultTO changePasswordExWithoutSession(String sessionToken, String userStoreId, String segmentId, String userId, String loginModule, String oldPassword, String newPassword, ChallengeTO challenge, Map params) throws XmlRpcException {
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().changePasswordExWithoutSession(sessionToken, userStoreId, segmentId, userId, loginModule, oldPassword, newPassword, challenge.convertChallengeTO(), params));
   }

   public AuthResultTO setPasswordHistory(String agentSessionToken, String userStoreId, String segmentId, String userId, boolean externalUser, String loginModule, String[] passwords, ChallengeTO[] challenges, Map params) throws XmlRpcException {
      // Converts the whole challenges array with the static ChallengeTO.convertChallengeTOs rather
      // than one element at a time.
      return new AuthResultTO(this.proxyImpl.$proxy.getPasswordService().setPasswordHistory(agentSessionToken, userStoreId, segmentId, userId, externalUser, loginModule, passwords, ChallengeTO.convertChallengeTOs(challenges), params));
   }

   public ChallengeQuestion[] getUnsetChallengeQuestions(String sessionToken, boolean onlyIfPolicyNotMet, Map params) throws XmlRpcException {
      // Builds the ChallengeQuestion array with ChallengeQuestion.readChallengeQuestions instead
      // of wrapping it in AuthResultTO.
      return ChallengeQuestion.readChallengeQuestions(this.proxyImpl.$proxy.getPasswordService().getUnsetChallengeQuestions(sessionToken, onlyIfPolicyNotMet, params));
   }
}

/*
 * Declares the token use-case operations that callers invoke with a session: seed-file import,
 * token creation, one-time password and challenge-response checks, static password handling,
 * activation, status changes, holder assignment and message signing. Most operations come in two
 * forms. One finds the token by its UUID; the other finds it by serial number plus vendor name,
 * usually within a store id. Nearly every method ends with a string map of extra options for the
 * implementation. The last group takes an already loaded Token instead of an identifier and
 * reports failures as TokenException, some also as the message SDK exception.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.IUseCase;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TokenInfoBean;
import com.galtenex.am.dto.bean.TokenPinMailerTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.vasco.message.exception.MessageSDKException;

import java.util.List;
import java.util.Map;

public interface ITokenService extends IUseCase
{
    /**
     * Reads a seed file, given by path and file name, into transfer objects for a store, group and
     * batch reference. The attribs map is a separate string map from the other parameters, and
     * failures surface as UpdateException or TokenException.
     */
    List<TokenTO> readTokenSeedFile ( ISession session, String storeId, String groupName,
        String batchRef, String filePath, String fileName, String classId, Map<String,String> attribs )
        throws UpdateException, TokenException;

    /**
     * Unlike the other methods, params here is a raw Map and only UpdateException is declared. The
     * caller supplies the policy and the data array directly.
     */
    TokenTO createToken ( ISession session, String storeId, String serialNum, String vendorName,
        ITokenPolicy policy, String[] data, Map params ) throws UpdateException;

    /**
     * Finds the token by UUID within a store. The data array holds caller-supplied input strings,
     * and the result comes back as a generic IResponse rather than a typed bean.
     */
    IResponse generateOTP ( ISession session, String storeId, String tokenUUID, String[] data,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    IResponse verifyOTP ( ISession session, String storeId, String tokenUUID, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    /**
     * Returns a ResultTO, while the generate and verify calls return IResponse, so callers handle
     * two result types across this interface.
     */
    ResultTO getUnlockTokenCode ( ISession session, String storeId, String tokenUUID, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    /**
     * Takes no store id, unlike generateOTP, verifyOTP and getUnlockTokenCode, so only the token
     * UUID is passed to pick the token.
     */
    public ResultTO resetStaticPassword ( ISession session, String tokenUUID, Map<String,String> params )
    throws UpdateException, AuthenticationException;

    public ResultTO changeStaticPassword ( ISession session, String tokenUUID, String curPassword, String newPassword,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    IResponse generateChallenge ( ISession session, String tokenUUID, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    IResponse verifyResponse ( ISession session, String tokenUUID, String challenge, String response,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    IResponse verifyDigitalSignature ( ISession session, String tokenUUID, String[] data, String signature,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    public ResultTO resyncToken ( ISession session, String tokenUUID, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    public IResponse generateActivationCode ( ISession session, String tokenUUID, String activationData,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    public ResultTO changeTokenStatus ( ISession session, String tokenUUID, String status,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    public ResultTO assignToken ( ISession session, String tokenUUID, String holderId, String holderType,
        Map<String,String> params ) throws UpdateException, AuthenticationException, DataValidationException;

    public IResponse changeEncryptedStaticPasswordEs ( ISession session, String tokenUUID,
        String encryptedPassword, Map<String,String> params ) throws UpdateException, AuthenticationException;

    /**
     * Declares no checked exceptions, so an implementation can only report failure through
     * unchecked exceptions or the returned list of property maps.
     */
    public List<Map<String,String>> getTokenProperties ( ISession session, String tokenUUID, Map<String,String> params );

    /**
     * Starts the serial-number variants. Each takes serialNum and then vendorName after the store
     * id, in place of a token UUID; serialReq is an extra string specific to this call.
     */
    IResponse generateOTPBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        String serialReq, String[] data, Map<String,String> params ) throws UpdateException, AuthenticationException;

    public IResponse verifyOTPBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        String response, Map<String,String> params ) throws UpdateException, AuthenticationException;

    IResponse generateChallengeBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    IResponse verifyResponseBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        String challenge, String response, Map<String,String> params ) throws UpdateException, AuthenticationException;

    IResponse verifyDigitalSignatureBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        String[] data, String signature, Map<String,String> params ) throws UpdateException, AuthenticationException;

    public IResponse generateActivationCodeBySerialNum ( ISession session, String storeId, String serialNum,
        String vendorName, String activationData, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    ResultTO getUnlockTokenCodeBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        String challenge, Map<String,String> params ) throws UpdateException, AuthenticationException;

    public IResponse syncTokenAndHostBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        String hostId, String hostKey, String hostBlob, String activationToken, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    ResultTO resyncTokenBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    public IResponse syncTokenBlobsBySerialNum ( ISession session, String storeId, String serialNum, String vendorName,
        Map<String,String> params ) throws UpdateException, AuthenticationException;

    public ResultTO resetStaticPasswordBySerialNum ( ISession session, String storeId, String serialNum,
        String vendorName, Map<String,String> params ) throws UpdateException, AuthenticationException;

    public ResultTO changeStaticPasswordBySerialNum ( ISession session, String storeId, String serialNum,
        String vendorName, String curPassword, String newPassword, Map<String,String> params )
        throws UpdateException, AuthenticationException;

    /**
     * Bulk form in which params and tokenList are two-dimensional arrays and a requestedStatus is
     * supplied. It is the only assignment method here that also declares AuthorizationException.
     */
    public ResultTO assignTokenBySerialNum ( ISession session, String storeId, String[][] params,
        String[][] tokenList, String requestedStatus, Map<String,String> otherParams )
        throws DataValidationException, UpdateException, AuthenticationException, AuthorizationException;

    /**
     * Overloads assignToken with a store id and one-dimensional arrays; the other overload takes a
     * single holder id and holder type.
     */
    public ResultTO assignToken ( ISession session, String storeId, String[] params, String[] tokenList,
        String requestedStatus, Map<String,String> otherParams ) throws UpdateException, AuthenticationException, DataValidationException;

    /**
     * Also declares QueryException.ObjectNotFound, the only method here that names that nested
     * type, so callers can catch a missing token separately from other failures.
     */
    public ResultTO changeTokenStatusBySerialNum ( ISession session, String storeId, String serNum, String vendorName,
        String status, Map<String,String> params ) throws UpdateException, AuthenticationException, AuthorizationException, QueryException.ObjectNotFound;

    /**
     * Returns a WorkflowRequestTO rather than an immediate result, and declares only
     * AuthenticationException.
     */
    public WorkflowRequestTO assignTokenBatch ( ISession session, String batchId, String[] serialNums, Map<String,String> params )
        throws AuthenticationException;

    public WorkflowRequestTO assignTokenGroup ( ISession session, String storeId, List<String> holderAttrs, List<String> tokenAttrs,
        Map<String,String> params ) throws AuthenticationException;

    /**
     * Reports its outcome as a boolean and declares no checked exceptions.
     * generateActivationPasswordEx2 takes the same inputs but returns a map of named results.
     */
    public boolean generateActivationPasswordEx ( ISession session, String storeId, String serialNum,
        String vendorName, String serialReq, Map<String,String> params );

    public ResultTO saveModifiedAttrs ( ISession session, Token token ) throws UpdateException, AuthenticationException;

    Map<String,Object> generateActivationPasswordEx2 ( ISession session, String storeId, String serNum,
        String vendorName, String serialReq, Map<String,String> params );

    String generateActivationPassword ( ISession session, String storeId, String serialNum, Map<String,String> params );

    /**
     * Declares plain Exception besides its narrower types, so every caller must catch or rethrow
     * Exception. An overload below instead returns raw bytes built from text and image format
     * strings.
     */
    ChallengeTO generateActivationData ( ISession session, String tokenUUID, boolean forHost,
            Map<String,String> params ) throws Exception, QueryException, UpdateException, TokenException;

    TokenInfoBean assignTokenByTokenGroupId ( ISession session, String storeId, String orgId, String attributeValueId, String vendorName,
            String tokenGroupId, Map<String,String> params ) throws UpdateException, AuthenticationException, QueryException;

    /**
     * The three EMV-CAP checks differ in inputs: mode 1 takes amount, challenge, transaction count
     * and field data; mode 2 takes a field list with a fieldsMustExist flag; mode 3 takes an event
     * string.
     */
    IResponse verifyEMVCAPMode1 ( ISession session, String storeId, String tokenId, String type, String amount,
            String challenge, String transactionCount, String fieldData, Map<String,String> params )
            throws UpdateException, AuthenticationException;

    IResponse verifyEMVCAPMode2( ISession session, String storeId, String tokenId, String type,
            String termAmount, String[] listField, boolean fieldsMustExist, Map<String,String> params )
            throws UpdateException, AuthenticationException;

    IResponse verifyEMVCAPMode3 ( ISession session, String storeId, String tokenId, String type,
            String termAmount, String event, Map<String,String> params )
            throws UpdateException, AuthenticationException;

    /**
     * The only method that takes a list of sessions rather than one session; it declares the base
     * exception type.
     */
    public TokenPinMailerTO getTokenPinMailersByBatchAndMessageTemplate ( List<ISession> sessionList, String batchId,
            String messageTemplateId, String language, Map<String,String> params ) throws BaseException;

    public byte[] generateActivationData ( ISession session, String tokenUUID,
            String textFmt, String imagFmt, Map<String,String> params ) throws AuthenticationException, QueryException;

    public ResultTO unassignTokenBySerialNum ( ISession session, String storeId, String serNum, String vendorName,
            String holderId, Map<String,String> params ) throws UpdateException, AuthenticationException;

    /**
     * From here on, each method receives a loaded Token and an options map instead of an
     * identifier, and the three message-request builders also declare the message SDK exception.
     */
    IResponse generateActivationMessage1 ( ISession session, Token token, Map<String,String> options ) throws TokenException;

    IResponse generateActivationMessage2 ( ISession session, Token token, String code, Map<String,String> options ) throws TokenException;

    IResponse verifyDeviceCode ( ISession session, Token token, String code, Map<String,String> options ) throws TokenException;

    IResponse verifyMessageSignature ( ISession session, Token token, String msg, String signature, Map<String,String> options ) throws TokenException;

    IResponse generateChallengeMsgRequest ( ISession session, Token token, String challenge, Map<String,String> options ) throws TokenException, MessageSDKException;

    IResponse generateTransactionMsgRequest ( ISession session, Token token, Map<String,String> options ) throws TokenException, MessageSDKException;

    IResponse generateFreeTextMsgRequest ( ISession session, Token token, String message, Map<String,String> options ) throws TokenException, MessageSDKException;
}

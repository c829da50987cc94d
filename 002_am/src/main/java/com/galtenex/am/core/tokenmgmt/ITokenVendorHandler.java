/*
 * Declares what every vendor-specific token handler must provide: property listing, seed-file
 * import, conversion of encrypted security data to and from JSON, setup of a new token, and OTP
 * generation and checking. Optional abilities are split into nested interfaces that a handler may
 * implement alongside this one. These cover challenge-response, EMV-CAP checks, activation, static
 * passwords, resynchronisation, seed reading from a Reader and multi-device messaging. Most
 * operations take a Token or batch and report failures as TokenException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IModuleHandler;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.TokenException;
import com.vasco.message.exception.MessageSDKException;
import com.vasco.message.model.KeyValue;

import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ITokenVendorHandler extends IModuleHandler
{
    /**
     * Returns one string map per property row for the given token.
     */
    List<Map<String,String>> getTokenProperties ( Token token, Map<String,String> params ) throws TokenException;

    List<TokenTO> readTokenSeedFile ( ITokenBatch batch, String filePath, String fileName,
            String classId, String vendorName, Map<String,String> params ) throws TokenException;

    /**
     * serializeSecurityData and deserializeSecurityData convert between encrypted bytes and a JSON
     * object and declare no checked exceptions. The two must stay inverse of each other for stored
     * security data to round-trip.
     */
    JSONObject serializeSecurityData ( byte[] secDataEnc );

    byte[] deserializeSecurityData ( JSONObject secData );

    /**
     * newProviderParams and providerMap carry setup input for the new token; unlike the other maps
     * here, providerMap holds Object values.
     */
    IResponse initNewToken ( Token token, ITokenPolicy policy, String[] newProviderParams,
            Map<String,Object> providerMap ) throws TokenException;

    IResponse generateOTP ( Token token, ITokenPolicy policy, String[] data, Map<String,String> params )
                                    throws TokenException;

    IResponse verifyOTP ( Token token, String code, Map<String,String> params ) throws TokenException;

    /**
     * Capability for handlers that produce security data for a token within a batch under a
     * policy, taking the secData strings as input.
     */
    public interface SeedGenerator
    {
        IResponse generateSecurityData ( ITokenBatch batch, ITokenPolicy policy, Token token,
                String[] secData, Map<String,String> params ) throws TokenException;
    }

    public interface TokenEnableDisable
    {
        public void enableToken ( IToken token, boolean enable ) throws TokenException;
    }

    /**
     * A batch is opened with openHSM, and closeHSM takes no argument.
     */
    public interface SafenetHSMRestricts
    {
        public void openHSM ( ITokenBatch batch ) throws TokenException;

        public void closeHSM () throws TokenException;
    }

    /**
     * EMV-CAP checks in three modes with the service-level inputs minus session, store, token id,
     * and the field data of mode 1 and the terminal amount of modes 2 and 3.
     */
    public interface EMVCAPModeFeature
    {
        IResponse verifyEMVCAPMode1 ( Token token, String type, String amount, String challenge,
                String transactionCount, Map<String,String> params ) throws TokenException;

        IResponse verifyEMVCAPMode2 ( Token token, String type,
            String[] arrayField, boolean fieldsMustExist, Map<String,String> params ) throws TokenException;

        IResponse verifyEMVCAPMode3 ( Token token, String type,
                String event, Map<String,String> params ) throws TokenException;
    }

    public interface HasKCV
    {
        String getKCV ( String keysetName ) throws TokenException;
    }

    public interface NeedsActivation
    {
        IResponse activateToken ( Token token, String input, Map<String,String> params ) throws TokenException;
    }

    /**
     * Two ways to build an activation code from an encryption key; the XErc form adds a code type
     * and the convert and upCase flags.
     */
    public interface HasActivationCode
    {
        IResponse generateActivationCode ( Token token, String encKey, Map<String,String> params ) throws TokenException;

        IResponse generateActivationCodeXErc ( Token token, String encKey, String codeType,
            boolean convert, boolean upCase, Map<String,String> params ) throws TokenException;
    }

    /**
     * Lets a handler publish which token properties may change, as attribute definitions keyed by
     * string, and apply a map of new values to the current token.
     */
    public interface ModifiableProperties
    {
        public Map<String,IAttributeDefinition> getModifiablePropertyDefinitions ( Token token, Map<String,String> params );

        public IResponse setTokenProperties ( Token currentToken, Map<String,String> newProvProps, Map<String,String> params )
                            throws TokenException;
    }

    /**
     * Static-password operations; getUnlockTokenCode also belongs here and takes a challenge
     * string.
     */
    public interface PasswordProtectedToken
    {
        public IResponse resetStaticPassword ( Token token, Map<String,String> params ) throws TokenException;

        public IResponse changeStaticPassword ( Token token, String oldPassword, String newPassword, Map<String,String> params ) throws TokenException;

        public IResponse getUnlockTokenCode ( Token token, String challenge, Map<String,String> params ) throws TokenException;
    }

    public interface ChallengeResponseFeature
    {
        IResponse generateChallenge ( Token token, Map<String,String> params ) throws TokenException;

        IResponse verifyResponse ( Token token, String challenge, String response, Map<String,String> params ) throws TokenException;
    }

    public interface GenerateSignatureFeature
    {
        public IResponse generateSignature ( Token token, ITokenPolicy pwPolicy, String[] signingData, Map<String,String> params ) throws TokenException;
    }

    public interface DigitalSignatureFeature
    {
        IResponse verifyDigitalSignature ( Token token, String[] challenge, String signedData, Map<String,String> providerParams ) throws TokenException;
    }

    public interface Resyncable
    {
        public IResponse resyncToken ( Token token, Map<String,String> params ) throws TokenException;
    }

    public interface SyncTokenBlobs
    {
        public IResponse syncTokenBlobs ( Token token, Map<String,String> params ) throws TokenException;
    }

    public interface SyncTokenAndHost
    {
        public IResponse syncTokenAndHost ( Token token, String hostId, String hostKey, String hostBlob,
                String activationToken, Map<String,String> params ) throws TokenException;
    }

    /**
     * Alternative to readTokenSeedFile that reads seeds from an open Reader instead of a file
     * path.
     */
    public interface ReadTokenSeedsFromReader
    {
        List<TokenTO> readTokenSeeds ( ITokenBatch batch, Reader reader, String fileName, String classId,
                String vendorName, Map<String,String> params ) throws TokenException;
    }

    /**
     * Validation hooks for both reading styles, by path and by Reader. They return nothing and
     * report a problem by throwing TokenException.
     */
    public interface ReadTokenSeedsValidation
    {
        public void validateTokenSeedsReading ( ITokenBatch batch, String filePath, String fileName,
                String classId, String vendorName, Map<String,String> params ) throws TokenException;

        public void validateTokenSeedsReading ( ITokenBatch batch, Reader reader, String fileName,
                String classId, String vendorName, Map<String,String> params ) throws TokenException;
    }

    /**
     * Multi-device flow: two activation messages, device-code and message-signature checks,
     * builders for challenge, signature and free-text message bodies, and a request that wraps a
     * message for a token.
     */
    public interface MultiDeviceTokenFeature
    {
        public Token setTokenCustomAttributes ( Token currentToken, TokenTO newTokenAttribs ) throws TokenException;

        public IResponse generateActivationMessage1 ( Token token, Map<String,String> options ) throws TokenException;

        public IResponse generateActivationMessage2 ( Token token, String code, Map<String,String> options ) throws TokenException;

        public IResponse verifyDeviceCode ( Token token, String code, Map<String,String> options ) throws TokenException;

        public IResponse verifyMessageSignature ( Token token, String msg, String signature, Map<String,String> options ) throws TokenException;

        /**
         * These three body builders take no Token, only the content and options, and may also
         * throw the message SDK exception.
         */
        public IResponse generateChallengeTransactionMessageBodyV2 ( String challenge, Map<String,String> options ) throws TokenException, MessageSDKException;

        public IResponse generateSignatureTransactionMessageBodyV2 ( KeyValue[] body, Map<String,String> options ) throws TokenException, MessageSDKException;

        public IResponse generateFreeTextTransactionMessageBody ( String freeText, Map<String,String> options ) throws TokenException, MessageSDKException;

        public IResponse generateMessageRequest ( Token token, String msgRequest, Map<String,String> options ) throws TokenException;
    }
}

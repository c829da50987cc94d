/*
 * Builds the activation payload for a mobile OTP token. It restores an OathToken from the stored
 * Token plus the request params and checks that the requested manufacturer matches both the token
 * and the one vendor name this code accepts. It then passes the token's seed, counter, period,
 * length and algorithm type to TokenManager.createMobileToken. Every failure inside that call is
 * logged and surfaces as a TokenException.ContainsAuthenticationException wrapping an
 * AuthenticationException.TokenError, so callers handle a single exception type.
 */
package com.galtenex.am.core.tokenmgmt;

import com.asiasoft.yeskey.TokenManager;
import com.asiasoft.yeskey.exception.IAException;
import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.TokenException;

import java.util.Map;

import org.apache.log4j.Logger;

public class YesKeyMobileToken {
    
    static Logger logger = Logger.getLogger(YesKeyMobileToken.class);
    /**
     * Returns null with no check or error when params is null; otherwise it either returns
     * non-null activation bytes or throws.
     */
    public static byte[] generateActivationData(ISession session, Token token, Map<String, String> params) throws TokenException {
        byte[] rs = null;
        if (params != null) {
            String manufacturer = params.get("manufacturer");
            
            OathToken oathToken = OathToken.restore(token, params);
        
            // All three tests must pass: the param must be present, must equal the restored
            // token's manufacturer ignoring case, and must equal the fixed vendor name ignoring
            // case; any mismatch, including a missing param, goes to the else branch and reports
            // the value received.
            if (manufacturer != null
                && manufacturer.equalsIgnoreCase(oathToken.getManufacturer())
                && manufacturer.equalsIgnoreCase("Asiasoft")) 
            {
                try {
                    int otpPeriod = oathToken.getTimeInterval();
                    long counter = oathToken.getCounter();
                    // length
                    long otpLength = oathToken.getResponseFormatLength();
                    // Secret
                    String seed = oathToken.getClearTokenSecretSeed();
                    // The mobile type is fixed at 1 for every request.
                    int mobileType = 1;
                    // OTP Type: 2 = time based, 0 = event based
                    int tokenType = -1;
                    // An algorithm that is neither TOTP nor HOTP leaves tokenType at -1, and that
                    // value is still passed to the vendor call.
                    if (OathToken.isTotp(oathToken.getAlgorithm()))
                        tokenType = 2;
                    else if (OathToken.isHotp(oathToken.getAlgorithm()))
                        tokenType = 0;
                    // Company
                    String company = params.get("company") != null ? params.get("company") : "i-sprint";
                    // Application Name
                    String appName = params.get("appName") != null ? params.get("appName") : "Mobile Token";
                    logger.info("mobileType=" + mobileType + ", tokenType=" + tokenType
                            + ", serial num=" + oathToken.getSerialNum() 
                            + ", company=" + company+ ", appName=" + appName
                            + ", counter=" +counter + ", OtpPeriod=" + otpPeriod 
                            + ", otpLength=" + otpLength);
                    
                    rs = TokenManager.createMobileToken(seed, mobileType, tokenType,
                                                        oathToken.getSerialNum(), 
                                                        company, appName,
                                                        counter, otpPeriod, (int)otpLength);
                    // A null result becomes a TokenException here; the TokenException catch below
                    // logs it and rethrows it unchanged instead of wrapping it a second time.
                    if (rs == null)
                    {
                        throw new TokenException.ContainsAuthenticationException(
                            new AuthenticationException.TokenError("error creating mobile token (owned by Asiasoft) - returned activation data is null"));
                    }
                } catch (IAException ia) {
                    int extendedCode = IAException.a;
                    // The vendor error's own text is kept as the extended message, so callers see
                    // the library's message alongside the generic one.
                    String extMessage = ia.getMessage();
                    logger.warn("error creating mobile token (owned by Asiasoft)", ia);
                    AuthenticationException.TokenError tokenError = new AuthenticationException.TokenError("error creating mobile token (owned by Asiasoft)");
                    tokenError.setExtendedCode(extendedCode);
                    tokenError.setExtendedMessage(extMessage);
                    TokenException te = new TokenException.ContainsAuthenticationException(tokenError);
                    throw te;
                } catch (TokenException t) {
                    logger.warn("error creating mobile token (owned by Asiasoft)", t);
                    throw t;
                } catch (Throwable t) {
                    // Any other throwable, such as a runtime error from the OathToken getters or
                    // the vendor library, is wrapped with only its message kept; the cause itself
                    // appears only in the log.
                    logger.warn("error creating mobile token (owned by Asiasoft)", t);
                    TokenException te = new TokenException.ContainsAuthenticationException(
                        new AuthenticationException.TokenError("error creating mobile token (owned by Asiasoft)"));
                    te.setExtendedMessage(t.getMessage());
                    throw te;
                }
            } else {
                TokenException te = new TokenException.ContainsAuthenticationException(
                        new AuthenticationException.TokenError("error creating mobile token, invalid token manufacturer: "+manufacturer));

                throw te;
            }
        }
        return rs; 
    }
    

}

/*
 * Delivers a message body to an HTTP gateway whose URL, method, content type and success criteria
 * come from attributes of the delivery channel passed to initialize. send passes the body to
 * sendInternal, which checks the URL, builds a GET or POST request, executes it and turns the
 * response into a MessageDeliveryResult through setSuccessResult or setFailureResult. Success
 * needs HTTP 200 plus the configured check: the code alone, a named header with an expected value,
 * or the body containing a success text. initialize must run first, because every attribute getter
 * reads the stored channel.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.CustomProtocolSocketFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;

@SuppressWarnings("deprecation")
public class RawHttpDeliverer implements IDeliveryChannelHandler, IModuleFeature.IHasAttributeDefinitions{

    private final Logger logger = Logger.getLogger(RawHttpDeliverer.class);
    
    /**
     * Choice values for ResponseVerifyingWays; the verifyBy methods compare the configured value
     * to these with case-sensitive equals, so only these exact strings select a mode.
     */
    public static final String ResponseVerifyingWays_ResponseCode = "HTTP Response Code";
    public static final String ResponseVerifyingWays_ReponseHeader = "HTTP Response Header";
    public static final String ResponseVerifyingWays_ResponseBody = "HTTP Response Body";
    
    
    // custom attribute definitions
    public static final String ATTR_SMSGatewayHost = "SMSGatewayHost";
    /**
     * Attribute names read from the delivery channel by the private getters below.
     */
    public static final String ATTR_SMSMethod = "Method";
    public static final String ATTR_ResponseVerifyingWays = "ResponseVerifyingWays";
    public static final String ATTR_ResponseHeaderStatusName = "ResponseHeaderStatusName";
    public static final String ATTR_ResponseHeaderSuccessStatusValue = "ResponseHeaderSuccessValue";
    public static final String ATTR_SuccessMessage = "SuccessMessage";
    public static final String ATTR_ContentTypeMIMEType = "ContentTypeMIMEType";
    public static final String ATTR_ContentTypeCharset = "ContentTypeCharset";
    
    // Custom Attribute Definitions
    public static final AttributeDefinition DEF_SMSGatewayHost = 
            new AttributeDefinition(ATTR_SMSGatewayHost, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true);
    
    /**
     * The method defaults to POST; sendInternal matches the configured value against GET and POST
     * ignoring case.
     */
    public static final AttributeDefinition DEF_SMSMethod = 
            new AttributeDefinition(ATTR_SMSMethod, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                    .setChoiceList(new String[] { "POST", "GET"})
                    .setDefaultValue("POST");
    
    /**
     * With no configured way the body check applies, which also needs SuccessMessage to be set to
     * ever succeed.
     */
    public static final AttributeDefinition DEF_ReponseVerifyingWays = 
            new AttributeDefinition(ATTR_ResponseVerifyingWays, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true)
                    .setChoiceList(new String[] {ResponseVerifyingWays_ResponseCode, ResponseVerifyingWays_ReponseHeader, ResponseVerifyingWays_ResponseBody})
                    .setDefaultValue(ResponseVerifyingWays_ResponseBody);
    
    /**
     * Header name and expected value matter only in header mode; neither definition sets a
     * default.
     */
    public static final AttributeDefinition DEF_ReponseHeaderStatusName = 
            new AttributeDefinition(ATTR_ResponseHeaderStatusName, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    
    public static final AttributeDefinition DEF_ResponseHeaderSuccessValue = 
            new AttributeDefinition(ATTR_ResponseHeaderSuccessStatusValue, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    
    /**
     * Text searched for in the unescaped response body in body mode.
     */
    public static final AttributeDefinition DEF_SuccessMessage = 
            new AttributeDefinition(ATTR_SuccessMessage, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    
    /**
     * Charset and MIME type form the Content-Type header for both methods and encode the POST
     * entity; with the defaults the header is text/xml;charset=UTF-8.
     */
    public static final AttributeDefinition DEF_ContentTypeCharset = 
            new AttributeDefinition(ATTR_ContentTypeCharset, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
                    .setDefaultValue("UTF-8");
    
    public static final AttributeDefinition DEF_ContentTypeMIMEType = 
            new AttributeDefinition(ATTR_ContentTypeMIMEType, AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false)
                    .setChoiceList(new String[] { "application/x-www-form-urlencoded","application/xml", "application/soap+xml", "text/html","text/xml","text/plain" })
                    .setDefaultValue("text/xml");

    /**
     * The map below is built from this array, so a new definition added here appears in both
     * accessors.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        DEF_SMSGatewayHost,
        DEF_SMSMethod,
        DEF_ReponseVerifyingWays,
        DEF_ReponseHeaderStatusName,
        DEF_ResponseHeaderSuccessValue,
        DEF_SuccessMessage,
        DEF_ContentTypeCharset,
        DEF_ContentTypeMIMEType
    };

    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * Set by initialize; every attribute getter dereferences it, so send before initialize fails.
     */
    private IDeliveryChannel deliveryChannel;

    /**
     * Created and initialized in initialize; a failure of its init aborts initialization.
     */
    private VelocityEngine ve;
    
    /**
     * baseObj must be an IDeliveryChannel or the cast throws ClassCastException; a Velocity init
     * failure is rethrown as SystemException.JavaRuntimeException.
     */
    @Override
    public void initialize(IServerContext ctx, IBaseObject baseObj) {
        if (logger.isDebugEnabled()) {
            logger.debug("Initialize SMSDeliverer. The delivery channel is " + baseObj.getId());
        }
        deliveryChannel = (IDeliveryChannel) baseObj;
        ve = new VelocityEngine();
        
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Initialize velocity engine");
            }
            ve.init();
        }
        catch (Exception e) {
            throw new SystemException.JavaRuntimeException("Exception while initializing velocity engine", e);
        }
    }

    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }
    
    /**
     * Only the message body reaches the gateway; nothing else from the message context is read
     * here.
     */
    @Override
    public MessageDeliveryResult send(IMessageContext messageContext) throws Exception {
        return sendInternal(messageContext.getMessage().getBody());
    }
    
    /**
     * IOExceptions, including URI and encoding errors from building the request, propagate to the
     * caller instead of producing a result.
     */
    private MessageDeliveryResult sendInternal(String message) throws IOException{
        MessageDeliveryResult r = new MessageDeliveryResult();
        
        String urlString = getHost();
        String method = getMethod();
        
        // Only http and https URLs are sent; the check ignores case. On failure the status is set
        // to failed along with the extended code and message.
        if (urlString==null || (!urlString.toLowerCase().startsWith("http://") && !urlString.toLowerCase().startsWith("https://"))) {
            // An invalid URL puts FailedDelivery in both status and extended code, unlike HTTP
            // failures, whose extended code is the numeric status.
            logger.error("Invalid Url: " + urlString);
            r.setStatus("FailedDelivery");
            r.setExtendedResultCode("FailedDelivery");
            r.setResultMessage("send: Invalid Url: "+urlString);
            return r;
        }
        
        // Registers https process-wide with CustomProtocolSocketFactory on port 443 before each
        // send, replacing any earlier https registration for every HttpClient in the JVM.
        Protocol.registerProtocol("https", new Protocol("https", new CustomProtocolSocketFactory(), 443));
        
        HttpClient client = new HttpClient();
        HttpMethod httpMethod = null;
        // The comparison ignores case, so "get" and "Get" both build a GetMethod.
        if(method.equalsIgnoreCase("GET")){
            httpMethod = get(urlString, message);
        } else if(method.equalsIgnoreCase("POST")){
            httpMethod = post(urlString, message);
        }
        
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Doing "+method+" to " + urlString);
                logger.trace("Request message: " + httpMethod);
            }
            
            // executeMethod returns the HTTP status code; connection and I/O errors throw instead
            // and skip result building.
            int resultCode = client.executeMethod(httpMethod);
            logger.info("Message sent to " + urlString + ". Response resultCode = " + resultCode);
            
            // Body and status text are read once before branching, so the body is available both
            // for the body check and for failure audits.
            String contents = httpMethod.getResponseBodyAsString();
            String statusText = httpMethod.getStatusText();
            // Only exactly 200 goes on to verification; for example 201 or 503 takes the else
            // branch and yields FailedDelivery with extended code "201" or "503". If the
            // configured way matches none of the three constants, no branch runs and the newly
            // constructed result is returned.
            if (resultCode == 200) {
                //1. verify by HTTP Response Code : 200
                if(verifyByResponseCode()){
                    r = setSuccessResult(r, resultCode, statusText);
                }
                //2. verify by HTTP Response Header : key-value pair
                else if(verifyByReponseHeader()){
                    Header resHeader = httpMethod.getResponseHeader(getResponseHeaderStatusName());
                    // If the header is missing, the delivery is marked as failed.
                    if(resHeader != null) {
                        if(logger.isDebugEnabled()){
                            logger.debug("Capture response header: name="+getResponseHeaderStatusName()+", value="+resHeader.getValue());
                        }
                        
                        // The comparison ignores case, so "ok" matches a configured "OK"; on
                        // mismatch the header's name, not its value, is stored as the responseBody
                        // audit.
                        if(resHeader.getValue().equalsIgnoreCase(getResponseHeaderSuccessStatusValue())){
                            r = setSuccessResult(r, resultCode, statusText);
                        } else {
                            r = setFailureResult(r, resultCode, statusText, resHeader.getName());
                        }
                    } else {
                        r = setFailureResult(r, resultCode, statusText, null);
                    }
                }
                //3. verify by EntityBody : contains successMessage
                else if(verifyByResponseBody()){
                    if(logger.isDebugEnabled())
                        logger.debug("Capture Response body before unescape="+contents);
                    // XML entities are decoded before searching, so a success text such as "a&b"
                    // matches "a&amp;b" in the body.
                    contents = StringEscapeUtils.unescapeXml(contents);//convert XML entities back to plain characters
                    if(logger.isDebugEnabled())
                        logger.debug("Capture Response body after unescape="+contents);
                    
                    String successMessageDefined = getSuccessMessage();
                    // Success needs a non-empty SuccessMessage found case-sensitively in the
                    // unescaped body; for example body "<r>STATUS=0</r>" with SuccessMessage
                    // "STATUS=0" succeeds. Otherwise the whole unescaped body is recorded as
                    // audit.
                    if (!TypeUtil.stringEmpty(successMessageDefined,  true) && contents.indexOf(successMessageDefined) > -1) {
                        r = setSuccessResult(r, resultCode, statusText);
                    } else {
                        r = setFailureResult(r, resultCode, statusText, contents);
                    }
                }
            } else {
                logger.error("Failed to get response from SMS gatewaty host: " + urlString + ", HTTP connection code is: " + resultCode);
                r = setFailureResult(r, resultCode, statusText, null);
            }
        } finally {
            // Releasing in finally returns the connection even when execution or reading throws.
            if(httpMethod != null){
                httpMethod.releaseConnection();
            }
        }
        return r;
    }
    
    private HttpMethod get(String urlString, String parameter) throws URIException{
        HttpMethod method = new GetMethod(urlString);
        addContentType(method);
        
        String q1 = method.getURI().getEscapedQuery();//original query
        // setQueryString replaces the query parsed from the URL, which is why q1 is captured
        // before this call.
        method.setQueryString(parameter);
        String q2 = method.getURI().getEscapedQuery();//parameter query
        String finalQueryString = "";
        if(!TypeUtil.stringEmpty(q1, true)){
            if(!TypeUtil.stringEmpty(q2, true)){
                finalQueryString = q1 + "&" + q2;
            } else {
                finalQueryString = q1;
            }
        } else {
            if(!TypeUtil.stringEmpty(q2, true)){
                finalQueryString = q2;
            }
        }
        method.setQueryString(finalQueryString);
        return method;
    }
    
    /**
     * The entity is encoded with the configured MIME type and charset, matching the Content-Type
     * header that is also added.
     */
    private HttpMethod post(String urlString, String parameters) throws UnsupportedEncodingException{
        HttpMethod method = new PostMethod(urlString);
        addContentType(method);
        
        ((PostMethod)method).setRequestEntity(new StringRequestEntity(parameters,
                getContentTypeMIMEType(), getContentTypeCharset()));
        return method;
    }
    

    private void addContentType(HttpMethod method){
        // Content-Type is added to GET requests too, even though they carry no entity.
        String contentType = getContentTypeMIMEType() +";charset="+getContentTypeCharset();
        method.addRequestHeader("Content-Type", contentType);
    }
    
    /**
     * Marks FailedDelivery with the HTTP code as a string for the extended code and the status
     * text as message; the responseBody audit entry is added only when the content is non-empty
     * per TypeUtil.stringEmpty.
     */
    private MessageDeliveryResult setFailureResult(MessageDeliveryResult r, int resultCode,
            String statusText, String auditContent){
        r.setStatus("FailedDelivery");
        r.setExtendedResultCode(String.valueOf(resultCode));
        r.setResultMessage(statusText);
        if(!TypeUtil.stringEmpty(auditContent,  true)){
            r.setCustomAudit("responseBody", auditContent);
        }
        return r;
    }
    
    /**
     * Success is recorded as status SentAndPending with the HTTP code as extended code and the
     * status text as message.
     */
    private MessageDeliveryResult setSuccessResult(MessageDeliveryResult r, int resultCode, String statusText){
        r.setStatus("SentAndPending");
        r.setExtendedResultCode(String.valueOf(resultCode));
        r.setResultMessage(statusText);
        return r;
    }
    
    /**
     * Host and success message are read without a default, so an unset host gives null and fails
     * the URL check in sendInternal.
     */
    private String getHost() {
        return deliveryChannel.getAttributeStringValue(ATTR_SMSGatewayHost);
    }
    
    private String getMethod() {
        return deliveryChannel.getAttributeStringValueWithDefault(ATTR_SMSMethod);
    }
    
    private String getSuccessMessage() {
        return deliveryChannel.getAttributeStringValue(ATTR_SuccessMessage);
    }
    
    private String getContentTypeMIMEType(){
        return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ContentTypeMIMEType);
    }
    
    private String getContentTypeCharset(){
        return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ContentTypeCharset);
    }
    
    private String getResponseVerifyingWay() {
        return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ResponseVerifyingWays);
    }
    
    /**
     * Each verifyBy method re-reads the configured way and tests it against one constant; since
     * the constants differ, at most one of them returns true.
     */
    private boolean verifyByResponseCode(){
        if(ResponseVerifyingWays_ResponseCode.equals(getResponseVerifyingWay())){
            return true;
        } else {
            return false;
        }
    }
    
    private boolean verifyByReponseHeader(){
        if(ResponseVerifyingWays_ReponseHeader.equals(getResponseVerifyingWay())){
            return true;
        } else {
            return false;
        }
    }
    
    private boolean verifyByResponseBody(){
        if(ResponseVerifyingWays_ResponseBody.equals(getResponseVerifyingWay())){
            return true;
        } else {
            return false;
        }
    }
    
    private String getResponseHeaderStatusName(){
        return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ResponseHeaderStatusName);
    }
    
    private String getResponseHeaderSuccessStatusValue(){
        return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ResponseHeaderSuccessStatusValue);
    }
    
}

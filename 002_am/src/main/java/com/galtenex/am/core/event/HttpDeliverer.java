/*
 * Delivers a message to an HTTP endpoint, making one GET or POST request for each distinct
 * translated recipient. Every setting is read on demand from the delivery channel's attributes,
 * which the static definitions describe, so initialize must run before send. send copies event
 * fields into the message, then sendInternal gathers the recipients and translates them through a
 * lazily created address translator. It then builds name-value pairs shared by all recipients from
 * attribute mappings, message fields, body and sender, and sets up authentication and proxy on one
 * HttpClient before looping over the recipients. The returned result reports SentAndPending only
 * if every request returned the configured success code, and it also carries any audited response
 * headers and body.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.DeliveryChannel;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.bean.AttributeTO.EncryptionFlag;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.ClassUtil;
import com.galtenex.am.util.CustomProtocolSocketFactory;
import com.galtenex.am.util.MapUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

public class HttpDeliverer implements IDeliveryChannelHandler
{

   private static Logger log = Logger.getLogger (HttpDeliverer.class);

   // Public constants
   public static final String ATTR_Url = "Url";
   public static final String ATTR_UseBasicAuth = "UseBasicAuth";
   public static final String ATTR_Method = "Method";
   public static final String ATTR_UserName = "UserName";
   public static final String ATTR_UserPassword = "UserPassword";
   public static final String ATTR_ParamName_To = "ParamNameTo";
   public static final String ATTR_ParamName_From = "ParamNameFrom";
   public static final String ATTR_ParamName_Body = "ParamNameBody";
   public static final String ATTR_ResponseCode_Success = "ResponseCodeSuccess";
   public static final String ATTR_ParamsMapping = "ParamsMapping";
   public static final String ATTR_ParamsAttrMapping = "ParamsAttrMapping";
   public static final String ATTR_AddressTranslator = "AddressTranslator";
   public static final String ATTR_ResponseHeadersToAudit = "ResponseHeadersToAudit";
   public static final String ATTR_ResponseBodyToAudit = "ResponseBodyToAudit";
   public static final String ATTR_ProxyEnabled = "ProxyEnabled";
   public static final String ATTR_ProxyUrl = "ProxyUrl";
   public static final String ATTR_ProxyPort = "ProxyPort";
   public static final String ATTR_ProxyUserName = "ProxyUserName";
   public static final String ATTR_ProxyPassword = "ProxyPassword";
   public static final String ATTR_ContentType = "ContentType";
   public static final String ATTR_ContentTypeCharset = "ContentTypeCharset";

   public static final AttributeDefinition DEF_Url = new AttributeDefinition (ATTR_Url, DataType.STRING, EncryptionFlag.NO, true);
   public static final AttributeDefinition DEF_UseBasicAuth = new AttributeDefinition (ATTR_UseBasicAuth, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
   /**
    * The choice list limits Method to POST or GET, with POST as the default; sendInternal treats
    * any value other than exactly "GET" as POST.
    */
   public static final AttributeDefinition DEF_Method = new AttributeDefinition (ATTR_Method, DataType.STRING, EncryptionFlag.NO, false).setChoiceList(new String[]{"POST", "GET"}).setDefaultValue("POST");
   public static final AttributeDefinition DEF_UserName = new AttributeDefinition (ATTR_UserName, DataType.STRING, EncryptionFlag.NO, false);
   public static final AttributeDefinition DEF_UserPassword = new AttributeDefinition (ATTR_UserPassword, DataType.STRING, EncryptionFlag.YES, false);
   public static final AttributeDefinition DEF_ParamName_To = new AttributeDefinition ("ParamNameTo", DataType.STRING, EncryptionFlag.NO, true);
   public static final AttributeDefinition DEF_ParamName_From = new AttributeDefinition ("ParamNameFrom", DataType.STRING, EncryptionFlag.NO, true);
   public static final AttributeDefinition DEF_ParamName_Body = new AttributeDefinition ("ParamNameBody", DataType.STRING, EncryptionFlag.NO, true);
   public static final AttributeDefinition DEF_ParamsMapping = new AttributeDefinition ("ParamsMapping", DataType.MULTISTRING, EncryptionFlag.NO, false);
   public static final AttributeDefinition DEF_ParamsAttrMapping = new AttributeDefinition (ATTR_ParamsAttrMapping, DataType.MULTISTRING, EncryptionFlag.NO, false);
   /**
    * sendInternal compares each HTTP response status against this value, whose default is 200.
    */
   public static final AttributeDefinition DEF_ResponseCode_Success = new AttributeDefinition (ATTR_ResponseCode_Success, DataType.INTEGER, EncryptionFlag.NO, false).setDefaultValue(200);
   /**
    * The default is the short class name of MobileAddressTranslator, which getAddressTranslator
    * looks up in the server context's registered classes.
    */
   public static final AttributeDefinition DEF_AddressTranslator = new AttributeDefinition (ATTR_AddressTranslator, DataType.STRING, EncryptionFlag.NO, true).setDefaultValue(ClassUtil.getClassShortName(MobileAddressTranslator.class));
   public static final AttributeDefinition DEF_ResponseHeadersToAudit = new AttributeDefinition (ATTR_ResponseHeadersToAudit, DataType.MULTISTRING, EncryptionFlag.NO, false);
   public static final AttributeDefinition DEF_ResponseBodyToAudit = new AttributeDefinition (ATTR_ResponseBodyToAudit, DataType.BOOLEAN, EncryptionFlag.NO, false).setDefaultValue(false);
   public static final AttributeDefinition DEF_ProxyEnabled = new AttributeDefinition (ATTR_ProxyEnabled, DataType.BOOLEAN, EncryptionFlag.NO, true).setDefaultValue(false);
   public static final AttributeDefinition DEF_ProxyUrl = new AttributeDefinition (ATTR_ProxyUrl, DataType.STRING, EncryptionFlag.NO, false);
   /**
    * The floor of 0 rejects negative proxy ports at the definition level.
    */
   public static final AttributeDefinition DEF_ProxyPort = new AttributeDefinition (ATTR_ProxyPort, DataType.INTEGER, EncryptionFlag.NO, false).setFloor(0);
   public static final AttributeDefinition DEF_ProxyUserName = new AttributeDefinition (ATTR_ProxyUserName, DataType.STRING, EncryptionFlag.NO, false);
   public static final AttributeDefinition DEF_ProxyPassword = new AttributeDefinition (ATTR_ProxyPassword, DataType.STRING, EncryptionFlag.YES, false);
   /**
    * addContentType also falls back to UTF-8 when this attribute comes back empty.
    */
   public static final AttributeDefinition DEF_ContentTypeCharset = new AttributeDefinition (ATTR_ContentTypeCharset, DataType.STRING, EncryptionFlag.NO, false).setDefaultValue("UTF-8");

   public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
      DEF_Url,
      DEF_UseBasicAuth,
      DEF_Method,
      DEF_ResponseCode_Success,
      DEF_UserName,
      DEF_UserPassword,
      DEF_ParamName_To,
      DEF_ParamName_From,
      DEF_ParamName_Body,
      DEF_ParamsMapping,
      DEF_ParamsAttrMapping,
      DEF_AddressTranslator,
      DEF_ResponseHeadersToAudit,
      DEF_ResponseBodyToAudit,
      DEF_ProxyEnabled,
      DEF_ProxyUrl,
      DEF_ProxyPort,
      DEF_ProxyUserName,
      DEF_ProxyPassword,
      DEF_ContentTypeCharset,
   };

   /**
    * Built once from the array when the class loads, and shared by every instance through
    * getAttributeDefinitionMap.
    */
   public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);
   /**
    * sendInternal cuts an audited response body longer than this to its first 1024 characters.
    */
   public static final int MAX_RESPONSE_TO_AUDIT_LENGTH = 1024; // limit of string.



   /**
    * Both fields are set by initialize, and every attribute getter reads deliveryChannel, so
    * calling send before initialize throws NullPointerException.
    */
   private IServerContext serverContext;
   private IDeliveryChannel deliveryChannel;
      /**
       * Created on first use by getAddressTranslator, then reused for every address this instance
       * translates.
       */
      private IAddressTranslator translator;
      

   public IAttributeDefinition[] getAttributeDefinitions()
   {
      return ATTRIBUTE_DEFINITIONS;
   }

   public static Map<String, IAttributeDefinition> getAttributeDefinitionMap()
   {
      return ATTRIBUTE_DEFINITIONS_MAP;
   }

   private boolean isBasicAuthnEnabled()
   {
      return deliveryChannel.getAttributeBooleanValueWithDefault(ATTR_UseBasicAuth);
   }

   private String getHttpMethod()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_Method);
   }

   private String getUrl()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_Url);
   }

   private String getUserName()
   {
      return deliveryChannel.getAttributeStringValue(ATTR_UserName);
   }

   private String getUserPassword()
   {
      return deliveryChannel.getAttributeStringValue(ATTR_UserPassword);
   }

   private String getParamNameTo()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ParamName_To);
   }

   private String getParamNameFrom()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ParamName_From);
   }

   private String getParamNameBody()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ParamName_Body);
   }

   private int getResponseCodeForSuccess()
   {
      return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_ResponseCode_Success);
   }

   private boolean isProxyEnabled()
   {
      return deliveryChannel.getAttributeBooleanValueWithDefault(ATTR_ProxyEnabled);
   }

   private String getProxyUrl()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ProxyUrl);
   }

   private int getProxyPort()
   {
      return deliveryChannel.getAttributeIntegerValueWithDefault(ATTR_ProxyPort);
   }

   private String getProxyUserName()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ProxyUserName);
   }

   private String getProxyPassword()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ProxyPassword);
   }

   private String getContentType()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ContentType);
   }

   private String getContentTypeCharset()
   {
      return deliveryChannel.getAttributeStringValueWithDefault(ATTR_ContentTypeCharset);
   }

   private boolean isAuditResponseBody()
   {
      return deliveryChannel.getAttributeBooleanValueWithDefault(ATTR_ResponseBodyToAudit);
   }

   /**
    * Splits each multi-value entry on "=" into a param name and a value; when parseToMap returns
    * null, an empty map is returned so callers can iterate without a null check.
    */
   private Map<String, String> getParamsMapping()
   {
      String[] values = deliveryChannel.getAttributeStringMultiValues(ATTR_ParamsMapping);
      Map<String, String> result = MapUtil.parseToMap(values, "=", true, false, false);
      if (result == null) {
        result = new HashMap<String, String>(0);
      }
      return result;
   }

   /**
    * Parsed the same way as getParamsMapping, but here each key is an HTTP param name and each
    * value names a channel attribute whose value is sent.
    */
   private Map<String, String> getParamsAttrMapping()
   {
      String[] values = deliveryChannel.getAttributeStringMultiValues(ATTR_ParamsAttrMapping);
      Map<String, String> result = MapUtil.parseToMap(values, "=", true, false, false);
      if (result == null) {
        result = new HashMap<String, String>(0);
      }
      return result;
   }

   /**
    * Uses only the mapping keys: each HTTP param takes the message field of the same name, so an
    * entry "acct=x" sends message field "acct" and ignores "x".
    */
   private Map<String, String> resolveParamsMapping(IMessage message)
   {
      Map<String, String> map = getParamsMapping();
      Map<String, String> result = new HashMap<String, String>(map.size());
      for (Map.Entry<String, String> entry : map.entrySet()) {
         result.put(entry.getKey(), message.getFieldAsString(entry.getKey()));
      }
      return result;
   }
   
   /**
    * Builds pairs of param name and attribute value from the channel's own attributes; a mapping
    * that names a defined attribute, such as UserPassword, is logged and skipped.
    */
   private Map<String, String> resolveParamsAttrMapping()
   {
      Map<String, String> map = getParamsAttrMapping();
      Map<String, String> result = new HashMap<String, String>(map.size());
      for (Map.Entry<String, String> entry : map.entrySet()) {
         // Attribute names that belong to an attribute definition are not mapped
         if (deliveryChannel.getAttributeDefinition(entry.getValue()) == null) {
            result.put(entry.getKey(), deliveryChannel.getAttributeStringValue(entry.getValue()));
         } else {
            log.info("HTTP param to attr mapping for param name=" + entry.getKey() + " attr name=" + entry.getValue() + 
                  " cannot be done since the attribute name is used for attribute definition");
         }
      }
      return result;
   }

   /**
    * Lazy creation with a double check under the instance lock. translator is assigned only after
    * initialize returns, so a failed creation leaves it null and the next call tries again; any
    * exception from creation or initialize is rethrown as a JavaRuntimeException.
    */
   private IAddressTranslator getAddressTranslator() {
      if (translator == null) {
         synchronized (this) {
            if (translator == null) {
               String className = deliveryChannel.getAttributeStringValueWithDefault(HttpDeliverer.ATTR_AddressTranslator);
               Class<? extends IAddressTranslator> clazz = serverContext.getRegisteredClass(IAddressTranslator.class, className);
               try {
                  IAddressTranslator newTranslator = clazz.newInstance();
                  newTranslator.initialize(serverContext);
                  translator = newTranslator;
               } catch (Exception e) {
                  throw new SystemException.JavaRuntimeException("Failed to create new instance of translator, clazz=" + clazz + ", msg=" + e.getMessage(), e);
               }
            }
         }
      }
      return translator;
   }

   /**
    * Returns an empty array when no headers are configured, so the audit loop in sendInternal
    * needs no null check.
    */
   private String[] getResponseHeadersToAudit () {
      String[] headers = deliveryChannel.getAttributeStringMultiValuesWithDefault(HttpDeliverer.ATTR_ResponseHeadersToAudit);
      if (headers == null) {
        return new String[0];
      }
      return headers;
   }

      /**
       * Maps each address through the translator and drops any that translate to null; because the
       * result is a set, two addresses that translate to the same value yield one recipient and
       * one request.
       */
      private Set<String> translateAddress(Set<String> addresses) {
         Set<String> result = new HashSet<String>(addresses.size());
         for (String address: addresses) {
            if (log.isTraceEnabled()) {
               log.trace("Translating " + address);
            }
            // If address cannot be translated, don't add the address.
            String value = getAddressTranslator().translate(address);
            if (log.isTraceEnabled()) {
               log.trace("Translated to " + value);
            }
            if (value != null) {
               result.add(value);
            }
            
         }
         return result;
      }

   /**
    * Sends the message to every recipient, one request each.
    * If a request fails, the remaining recipients are still tried, but the
    * operation as a whole is reported as failed.
    * 
    * @param message Message object
    * @return the delivery result. On success the status is SentAndPending; on failure
    *         it is FailedDelivery. The extended result code is the HTTP response code
    *         and the result message is the HTTP status text.
    */
   private MessageDeliveryResult sendInternal(IMessage message) throws HttpException, IOException 
   {
     // A single result object is shared by all recipient requests, and each request may update it
     // under the rules in the loop below.
     MessageDeliveryResult result = new MessageDeliveryResult ();

      String url = getUrl();
     // A missing Url returns a FailedDelivery result with code -1.
     if (url == null)
     {
        log.error ("send: url argument is null, HttpNotification requires a URL");
        result.setStatus("FailedDelivery");
        result.setExtendedResultCode("-1");
        result.setResultMessage("send: url argument is null, HttpNotification requires a URL");
        return result;
     }
     
     if (log.isTraceEnabled())
     {
        log.trace ("url: " + url);
     }
     
     String from = message.getSender ();

     // Collect into all recepients in the to, cc, bcc. The recepients will be done one by one.
     Set<String> recipients = new HashSet<String>();
     if (message.getRecepientsTo() != null) {
        recipients.addAll(Arrays.asList(message.getRecepientsTo()));
     }
     if (message.getRecepientsCc() != null) {
        recipients.addAll(Arrays.asList(message.getRecepientsCc()));
     }
     if (message.getRecepientsBcc() != null) {
        recipients.addAll(Arrays.asList(message.getRecepientsBcc()));
     }
     
     // The merged to, cc and bcc set, already free of duplicates, is replaced by its translations
     // before any request is made; the first call here creates the translator.
     recipients = translateAddress(recipients);

     if (log.isDebugEnabled())
     {
        log.debug ("from: " + from + ", recipients: " + recipients);
     }

     // If no recipient is solved properly, return.
     if (recipients.size() == 0)
     {
        // This path sets no extended result code, whereas the missing-url path sets -1.
        result.setResultMessage("No recipient is solved properly");
        result.setStatus("FailedDelivery");
        return result;
     }

     // Merge the params into parameters for all destination
     Map<String, String> params = resolveParamsAttrMapping();
     // Message-field params are merged after attribute params, so when a name appears in both, the
     // message-field value replaces the attribute value.
     params.putAll(resolveParamsMapping(message));

     // The body and the sender override mapped params of the same name.
     params.put (getParamNameBody(), message.getBody());

     params.put(getParamNameFrom(), from);

     // Build the name-value pairs shared by all recipients
     Set<NameValuePair> pairs = getParameters(params);

     // Use the custom socket factory for https.
     Protocol.registerProtocol("https", new Protocol("https", new CustomProtocolSocketFactory(), 443));

     // One client, holding the credentials and proxy settings below, is reused for every recipient
     // request.
     HttpClient client = new HttpClient();
     
     // Check for basic authentication
     if (isBasicAuthnEnabled())
     {
        if (log.isDebugEnabled())
        {
           log.debug ("Basic Authn enabled for HTTP " + getHttpMethod ());
        }

        // An AuthScope with null host, port -1 and null realm matches any host, port and realm, so
        // these credentials apply to whatever server the url names.
        AuthScope authScope = new AuthScope(null, -1, null);
        client.getState().setCredentials(authScope, new UsernamePasswordCredentials(getUserName(), getUserPassword()));
     }

     // Proxy routing and proxy credentials are configured only when ProxyEnabled is true.
     if ( isProxyEnabled()) {
        String domain = null;
        // A user name of the form domain\\user selects NTLM credentials
        String proxyUserName = getProxyUserName();
        String[] usernameAndDomain = proxyUserName == null ? new String[0] : proxyUserName.split("\\\\");
        String credentialName;
        String username;
        if (usernameAndDomain.length == 2) {
           credentialName = "ntlm";
           domain = usernameAndDomain[0];
           username = usernameAndDomain[1];

        } else {
           credentialName = "usernamepassword";
           username = getProxyUserName();
        }
        // The proxy user and password are placed only in the proxy scope, so preemptive
        // authentication sends them to the proxy and not to the delivery target.
        if (!isBasicAuthnEnabled() && username != null) {
           // Preemptively send it the first time, scoped to the proxy host and port.
           Credentials preemptiveCred = new UsernamePasswordCredentials(username, getProxyPassword());
           AuthScope authScope = new AuthScope(getProxyUrl(), getProxyPort());
           client.getState().setProxyCredentials(authScope, preemptiveCred);   
        }
        client.getHostConfiguration().setProxy(getProxyUrl(), getProxyPort());
     
        // setProxyCredentials only for proxy 
        AuthScope authScope = new AuthScope(getProxyUrl(), getProxyPort());
        // With no proxy user name, no proxy credentials are set here and the proxy is used without
        // authentication.
        if (username != null) {
           // For NTLM the workstation passed is the server context's domain id; getHttpCredential
           // throws NullPointerException when the proxy password is missing, which ends
           // sendInternal before any request is made.
           Credentials credentials = getHttpCredential(credentialName, username, getProxyPassword(), serverContext.getDomain().getId(), domain);
           client.getState().setProxyCredentials(authScope, credentials);
        }
       
        if (log.isDebugEnabled()) {
           log.debug("HTTP proxy is enabled " + getProxyUrl() + " port "+ getProxyPort());
           log.debug("Authenticate to proxy with " + (username == null ? "no credentials" : client.getState().getProxyCredentials(authScope).getClass().getName()));
        }
     }

     // Make preemptive authentication
     client.getParams().setAuthenticationPreemptive(true);
     
     // Start sending messages
     boolean atLeastOneIsFailed = false;
     // The recipients form a HashSet, so the order of requests is unspecified, and that order
     // decides which failure the result keeps.
     for (String to : recipients) {
        
        HttpMethod method = null;
        // Each recipient gets a fresh copy of the shared pairs, so the To pair added here never
        // reaches the next request.
        Set<NameValuePair> requestParams = new HashSet<NameValuePair>(pairs);
        requestParams.add(new NameValuePair(getParamNameTo(), to));
        NameValuePair[] pairsArray = requestParams.toArray(new NameValuePair[requestParams.size()]);
        
        // The comparison is exact and case-sensitive, so only "GET" builds a GetMethod; any other
        // value, including "get", sends a POST.
        if (getHttpMethod ().equals ("GET"))
        {
          // The GetMethod constructor takes the query string from the url,
          // and setQueryString overwrites it. To keep both, read the query
          // string before and after setting the pairs, then set the concatenation.
          method = new GetMethod(url);

          // set content type.
          addContentType(method);
          
          String q1 = method.getURI().getEscapedQuery();
          method.setQueryString (pairsArray);
          String q2 = method.getURI().getEscapedQuery();
          String finalQueryString = "";
          if (! TypeUtil.stringEmpty(q1, true))
          {
            if (! TypeUtil.stringEmpty(q2, true))
            {
              finalQueryString = q1 + "&" + q2;
            }
            else
            {
              finalQueryString = q1;
            }
          }
          else
          {
            if (! TypeUtil.stringEmpty(q2, true))
            {
              finalQueryString = q2;
            }
          }
          method.setQueryString(finalQueryString);
          if (log.isTraceEnabled())
          {
            log.trace("charset: " + ((GetMethod)method).getRequestCharSet());
          }
        }
        else // POST
        {
          // For POST, the pairs are sent in the request body.
          method = new PostMethod(url);
          // set content type.
          addContentType(method);
          
          // Set the request body with the given pairs.
          ((PostMethod)method).setRequestBody(pairsArray);
          if (log.isTraceEnabled())
          {
            log.trace("charset: " + ((PostMethod)method).getRequestCharSet());
          }
        }

        // Set the basicAuth flag for basic authentication
        if (isBasicAuthnEnabled())
        {
           // With Basic auth on, the method answers authentication challenges using the
           // credentials placed on the client state above.
           method.setDoAuthentication(true);
        }

        String contents = null;
        int resultCode = -1 ;
        try
        {
           if (log.isDebugEnabled())
           {
              log.debug("Doing " + getHttpMethod() + " to " + method.getURI() + " with basicAuth=" + isBasicAuthnEnabled());
           }
           if (log.isTraceEnabled()) {
             log.trace("Request params: " + Arrays.toString(pairsArray));
           }
           resultCode = client.executeMethod (method);
           contents = method.getResponseBodyAsString();
           log.info("HttpDeliverer, message sent for " + to + ". Response resultCode = " + resultCode);
           if (log.isDebugEnabled()) {
             log.debug("Response body=" + contents);
           }
           // A success updates the result only while no earlier request has failed, and a failure
           // always overwrites it. For example, codes 200, 500 and 404 across three recipients end
           // as FailedDelivery with code 404, while 200 and 200 end as SentAndPending with the
           // second request's status text.
           if (resultCode == getResponseCodeForSuccess())
           {
              if (!atLeastOneIsFailed) {
                 result.setStatus("SentAndPending");
                 result.setExtendedResultCode(String.valueOf(resultCode));
                 result.setResultMessage(method.getStatusText());
              }
           }
           else
           {
              // Keep the last failure.
              atLeastOneIsFailed = true;
              result.setStatus("FailedDelivery");
              result.setExtendedResultCode(String.valueOf(resultCode));
              result.setResultMessage(method.getStatusText());
           }

           // Extract the response headers and set them into result
           for (String headerName: getResponseHeadersToAudit()) {
              Header resHeader = method.getResponseHeader(headerName);
              if (log.isDebugEnabled() && resHeader != null) {
                 log.debug("Capture response header: name=" + headerName + ", value=" + resHeader.getValue());
              }
              if (resHeader != null) {
                 result.setCustomAudit(headerName, resHeader.getValue());
              }
           }

           // Each request replaces responseBody, so only the body of the last recipient processed,
           // at most 1024 characters, is audited; a null body is passed through as null.
           if (isAuditResponseBody()) {
              // Truncate the body to the audit length limit.
              if (contents != null && contents.length() > MAX_RESPONSE_TO_AUDIT_LENGTH) {
                 contents = contents.substring(0, MAX_RESPONSE_TO_AUDIT_LENGTH);
              }
              if (log.isDebugEnabled()) {
                 log.debug("Set response body to customAudit=" + contents);
              }
              result.setCustomAudit("responseBody", contents);
           }
        }
        finally
        {
          // Releasing in finally returns the connection even when executeMethod or reading the
          // body throws.
          method.releaseConnection ();
        }         
        
     }

      return result; 
   }
   
   /**
    * Adds one Content-Type header, defaulting to form encoding and UTF-8, and appends the charset
    * unless one is already present. Empty settings give
    * "application/x-www-form-urlencoded;charset=UTF-8", while "text/plain; Charset=ISO-8859-1" is
    * kept unchanged because the check ignores case.
    */
   private void addContentType(HttpMethod method)
   {
      String contentType = getContentType();
      String charset = getContentTypeCharset();
      if (TypeUtil.stringEmpty(contentType, true))
      {
        contentType = "application/x-www-form-urlencoded";
      }
      if (TypeUtil.stringEmpty(charset, true))
      {
        charset = "UTF-8";
      }
      // Check if the content-type already includes charset=.
      // If it does, don't add.
      if (! contentType.toLowerCase().contains("charset="))
      {
        contentType = contentType + ";charset=" + charset;
      }
      method.addRequestHeader("Content-Type", contentType);
   }
   
   /**
    * Chooses plain or NTLM credentials by the credential name, ignoring case. A null name, user or
    * password throws NullPointerException, NTLM also needs a workstation and a domain, and any
    * other name throws RuntimeException.
    */
   private Credentials getHttpCredential(String credentialName, String userName, String password, String workstation, String domain) {
      if (credentialName == null || userName == null || password == null) {
         throw new NullPointerException("Credential and Username and Password cannot null");
      }
      
      if (credentialName.equalsIgnoreCase("usernamepassword")){
         return new UsernamePasswordCredentials(userName, password);
      } else if (credentialName.equalsIgnoreCase("ntlm")) {
         // if credential is NTCredentials then workstation and domain must not null
         if (workstation != null && domain != null) {
            return new NTCredentials(userName, password, workstation, domain);
         } else {
            throw new NullPointerException("For NTCredential workstation and domain cannot null"); 
         }
      } else {
         throw new RuntimeException("Http credentials not found: " + credentialName);
      }
   }
   
   /**
    * Creates one NameValuePair per map entry, and values may be null; sendInternal shares the
    * resulting set across recipients and copies it for each request.
    */
   private Set<NameValuePair> getParameters(Map<String, String> params)
   {
      Set<NameValuePair> pairs = new HashSet<NameValuePair>();
      for (String key: params.keySet())
      {
        NameValuePair pair = new NameValuePair();
        pair.setName(key);
        pair.setValue(params.get(key));
        if (log.isTraceEnabled()) {
          log.trace("Setting name-value pair, name=" + key + ",value=" + pair.getValue());
        }
        pairs.add(pair);
      }
      return pairs;
   }


   /**
    * For each mapping key, copies the event field of the same name into the message before
    * sendInternal runs, because resolveParamsMapping reads those params from the message. Keys to,
    * from and body are skipped in any letter case, and a null event value leaves the message field
    * unchanged.
    */
   @Override
   public MessageDeliveryResult send (IMessageContext messageContext) throws Exception {
     
     IEvent event = messageContext.getEvent();
     IMessage message = messageContext.getMessage();
     
      Map<String, String> params = getParamsMapping(); 
     // For each param, get existing field from event and put it into the message fields which cannot be done during message creation.
      for (String key: params.keySet())
        {
           if (!key.equalsIgnoreCase("to") && !key.equalsIgnoreCase("from") && !key.equalsIgnoreCase("body")) {
              String fieldValue = event.getFieldAsString(key);
              if (fieldValue != null) {
                 message.setField(key, fieldValue);
              }
           }
        }

     MessageDeliveryResult result = sendInternal(message);

     return result;
   }

  /**
   * Must run before send; the base object is cast to DeliveryChannel, so any other IBaseObject
   * type throws ClassCastException here.
   */
  @Override
  public void initialize(IServerContext ctx, IBaseObject baseObj) {
    this.serverContext = ctx;
    this.deliveryChannel = (DeliveryChannel) baseObj;
  }
   
   

}

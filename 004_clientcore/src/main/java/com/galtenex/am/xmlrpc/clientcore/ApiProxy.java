/*
 * Client-side proxy over an Apache XML-RPC client that exposes a set of service objects, each
 * built with this proxy and a service name, and runs remote calls with a timeout, host failover
 * and argument conversion. The constructor leases a host URL from the factory's host-URL factory
 * under a generated client id and configures the client for it. execWithTimeout strips routing
 * options through ProxyParam, rejects null arguments, picks or switches the host, and waits on a
 * TimingOutCallback. On a timeout or an I/O-caused XmlRpcException, failover either throws a code
 * 5999 error for a pinned host or switches hosts and throws ConnectionException, which the outer
 * loop catches to retry. close releases the host and disables the proxy.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.TimingOutCallback.TimeoutException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.HostUrl;
import com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.NoAvailableHostUrlException;
import com.galtenex.am.xmlrpc.clientcore.IHostUrlFactory.SSLTransportFactoryException;

public class ApiProxy {
   /**
    * The class is resolved by name through loadClass and cached in apiProxyClass, the same lazy
    * pattern used for the other static Class fields below.
    */
   private static Logger logger = Logger.getLogger(ApiProxy.apiProxyClass == null ? (apiProxyClass = com.galtenex.am.xmlrpc.clientcore.ApiProxy.loadClass("com.galtenex.am.xmlrpc.clientcore.ApiProxy")) : ApiProxy.apiProxyClass);
   private String clientUUID;
   private XmlRpcClient client = new XmlRpcClient();
   private ApiProxyFactory factory;
   /**
    * These are field initializers, so they run before the constructor body and receive this proxy
    * while factory, clientUUID and hostUrl are still unset.
    */
   private AuthnSvc authnService = new AuthnSvc(this, "AuthenticationService");
   private AuthzSvc authzService = new AuthzSvc(this, "AuthorizationService");
   private BiometricSvc biometricSvc = new BiometricSvc(this, "BiometricService");
   private CsvProvisioningSvc csvProvService = new CsvProvisioningSvc(this, "CSVProvisioningService");
   private DataProtectionSvc dataProtectionService = new DataProtectionSvc(this, "DataProtectionService");
   private ESSOSvc essoService = new ESSOSvc(this, "ESSOService");
   private PasswordSvc passwordService = new PasswordSvc(this, "PasswordService");
   private PinMailerSvc pinMailerService = new PinMailerSvc(this, "PinMailerService");
   private UCMSvc ucmService = new UCMSvc(this, "UCMService");
   private QuerySvc queryService = new QuerySvc(this, "QueryService");
   private TokenSvc tokenService = new TokenSvc(this, "TokenService");
   private UpdateSvc updateService = new UpdateSvc(this, "UpdateService");
   private PkiSvc pkiService = new PkiSvc(this, "PkiService");
   private SecureAuthnSvc secureAuthnSvc = new SecureAuthnSvc(this, "SecureAuthenticationService");
   private SecureAuthzSvc secureAuthzSvc = new SecureAuthzSvc(this, "SecureAuthorizationService");
   private AuditSvc auditService = new AuditSvc(this, "AuditService");
   private PDFMailerSvc PDFMailerSvc = new PDFMailerSvc(this, "PDFMailerService");
   /**
    * The host currently in use; setClientConfig replaces it, and so does execWithTimeout_ when it
    * switches hosts.
    */
   private HostUrl hostUrl;
   /**
    * Each of these stays null until first needed, then is filled through loadClass and reused.
    */
   static Class apiProxyClass;
   static Class listClass;
   static Class objectArrayClass;
   static Class dataTransferObjectClass;
   static Class mapClass;

   /**
    * A null array becomes an empty array, not null, and each element is converted recursively, so
    * {dto, "a"} becomes {dto.toMap(), "a"} and nested arrays are handled the same way.
    */
   static Object translateToXmlRpcType(Object[] xs) {
      if(xs == null) {
         return new Object[0];
      } else {
         Object[] result = new Object[xs.length];

         for(int i = 0; i < xs.length; ++i) {
            result[i] = translateToXmlRpcType(xs[i]);
         }

         return result;
      }
   }

   /**
    * Checks run in this order: DataTransferObject, then any Object[] (including String[]), then
    * AbstractInstruction; anything else, Maps included, passes through unchanged and unexamined.
    */
   static Object translateToXmlRpcType(Object x) {
      if(x instanceof DataTransferObject) {
         return ((DataTransferObject)x).toMap();
      } else if(x instanceof Object[]) {
         return translateToXmlRpcType((Object[])x);
      } else {
         return x instanceof AbstractInstruction?((AbstractInstruction)x).toMap():x;
      }
   }

   static Object translateToXmlRpcType(int x) {
      return new Integer(x);
   }

   /**
    * booleanFromXmlRpcType compares by identity with Boolean.TRUE, so only the canonical constants
    * are returned here.
    */
   static Object translateToXmlRpcType(boolean x) {
      return x?Boolean.TRUE:Boolean.FALSE;
   }

   /**
    * A List type yields a list of the array's elements, each converted to elmType when it is not
    * already an instance of it; a DTO type must have a no-arg
    * constructor and value must be a Map. Every failure, including the explicit throws, is
    * rewrapped as RuntimeException("mapSerializer").
    */
   static Object fromXmlRpcType(Class type, Class elmType, Object value) {
      // Example: type List, elmType a DTO class, value {map1, map2} gives a list of two new DTOs
      // filled from those maps; with a null value the result is an empty list.
      try {
         if((listClass == null?(listClass = com.galtenex.am.xmlrpc.clientcore.ApiProxy.loadClass("java.util.List")):listClass).isAssignableFrom(type)) {
            ArrayList list = new ArrayList();
            if(value != null) {
               Object[] xs = (Object[])value;
               for(int i = 0; i < xs.length; ++i) {
                  // A null elmType keeps raw elements, and elements already of elmType are not
                  // converted again.
                  list.add(elmType == null || elmType.isInstance(xs[i]) ? xs[i] : fromXmlRpcType(elmType, null, xs[i]));
               }
            }
            return list;
         } else if((objectArrayClass == null?(objectArrayClass = com.galtenex.am.xmlrpc.clientcore.ApiProxy.loadClass("[Ljava.lang.Object;")):objectArrayClass).isAssignableFrom(type)) {
            throw new RuntimeException("mapSerializer: cannot handle type=" + type);
         } else if((dataTransferObjectClass == null?(dataTransferObjectClass = com.galtenex.am.xmlrpc.clientcore.ApiProxy.loadClass("com.galtenex.am.xmlrpc.clientcore.DataTransferObject")):dataTransferObjectClass).isAssignableFrom(type)) {
            // Uses the no-arg constructor; a value that is not a Map fails the cast and reaches
            // the catch below.
            DataTransferObject to = (DataTransferObject)type.newInstance();
            to.setFrom((Map)value);
            return to;
         } else if((mapClass == null?(mapClass = com.galtenex.am.xmlrpc.clientcore.ApiProxy.loadClass("java.util.Map")):mapClass).isAssignableFrom(type)) {
            return (Map)value;
         } else {
            throw new RuntimeException("mapSerializer: cannot handle type=" + type);
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw new RuntimeException("mapSerializer", e);
      }
   }

   /**
    * Only the Boolean.TRUE instance reads as true; null or any other object yields false.
    */
   static boolean booleanFromXmlRpcType(Object value) {
      return value == Boolean.TRUE;
   }

   static String stringFromXmlRpcType(Object value) {
      return (String)value;
   }

   static byte[] bytesFromXmlRpcType(Object value) {
      return (byte[])value;
   }

   /**
    * Copies element by element so callers get an Object[] as XML-RPC parameters; null gives an
    * empty array.
    */
   static Object[] toObjectArray(String[] x) {
      if(x == null) {
         return new Object[0];
      } else {
         Object[] result = new Object[x.length];

         for(int i = 0; i < result.length; ++i) {
            result[i] = x[i];
         }

         return result;
      }
   }

   public IAuthenticationService getAuthnService() {
      return this.authnService;
   }

   public IAuthorizationService getAuthzService() {
      return this.authzService;
   }

   public IBiometricService getBiometricSvc() {
      return this.biometricSvc;
   }

   public ICSVProvisioningService getCSVProvisioningService() {
      return this.csvProvService;
   }

   public IDataProtectionService getDataProtectionService() {
      return this.dataProtectionService;
   }

   public IESSOService getEssoService() {
      return this.essoService;
   }

   public IPasswordService getPasswordService() {
      return this.passwordService;
   }

   public IPinMailerService getPinMailerService() {
      return this.pinMailerService;
   }

   public IUCMService getUCMService() {
      return this.ucmService;
   }

   public IQueryService getQueryService() {
      return this.queryService;
   }

   public ITokenService getTokenService() {
      return this.tokenService;
   }

   public IUpdateService getUpdateService() {
      return this.updateService;
   }

   public IPkiService getPkiService() {
      return this.pkiService;
   }

   public ISecureAuthenticationService getSecureAuthnSvc() {
      return this.secureAuthnSvc;
   }

   public ISecureAuthorizationService getSecureAuthzSvc() {
      return this.secureAuthzSvc;
   }

   public IAuditService getAuditSvc() {
      return this.auditService;
   }

   public IPDFMailerService getPDFMailerSvc() {
      return this.PDFMailerSvc;
   }

   ApiProxy(ApiProxyFactory f) throws NoAvailableHostUrlException, SSLTransportFactoryException {
      this.factory = f;
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
      // The id is a yyyyMMdd-HHmmss timestamp, a dash and the identity hash code, so two proxies
      // made in the same second differ only by the hash.
      this.clientUUID = df.format(new Date()) + '-' + this.hashCode();
      // The same clientUUID is later passed to freeHostUrl and getHostUrl, so it keys this proxy's
      // host lease.
      this.setClientConfig(this.factory.hostUrlFactory.getHostUrl(this.clientUUID));
   }

   private void assertValidState() {
      // Only close nulls these fields, so every call after close fails here.
      if(this.factory == null || this.client == null) {
         throw new RuntimeException("Proxy has already been closed!");
      }
   }

   public void close() {
      this.assertValidState();
      // Releases the lease under the same id it was taken with, before the fields are nulled so
      // that a second close throws.
      this.factory.hostUrlFactory.freeHostUrl(this.clientUUID, this.hostUrl);
      this.factory = null;
      this.client = null;
   }

   public String getHostUrlAsString() {
      // Produces "index,url", the format ProxyParam.init parses from Proxy.Param.SpecifiedHostUrl;
      // index 2 yields "2," followed by the URL's external form, letting a caller pin a later call
      // to this host.
      return this.hostUrl.getIndex() + "," + this.hostUrl.getUrl().toExternalForm();
   }

   public HostUrl getHostUrl() {
      // Builds a new HostUrl with the same URL and index rather than handing out the proxy's own
      // instance.
      return new HostUrl(this.hostUrl.getUrl(), this.hostUrl.getIndex());
   }

   public String getClientUUID() {
      return this.clientUUID;
   }

   /**
    * Runs on construction and on every host switch, so the server URL, the factory's settings and
    * any SSL transport always match the current host.
    */
   private void setClientConfig(HostUrl hu) {
      XmlRpcClientConfigImpl cfg = new XmlRpcClientConfigImpl();
      this.hostUrl = hu;
      cfg.setServerURL(this.hostUrl.getUrl());
      this.factory.configure(cfg);
      this.client.setConfig(cfg);
      SSLSocketFactory sslSocketFactory = this.factory.getSSLSocketFactory();
      if(sslSocketFactory != null) {
         // The SSL transport is built for this specific URL and index, which is why it is
         // recreated whenever the host changes.
         this.client.setTransportFactory(DefHostUrlFactory.createSSLTransportFactory(this.client, this.hostUrl.getUrl(), sslSocketFactory, this.hostUrl.getIndex()));
      }

      cfg.setEncoding("UTF-8");
   }

   /**
    * ProxyParam is built once, so routing options and sanitized arguments stay the same across all
    * attempts.
    */
   public Object execWithTimeout(String method, Object[] params) throws XmlRpcException {
      this.assertValidState();
      ProxyParam pxp = new ProxyParam(params);

      // Up to ten attempts; a ConnectionException means failover has already switched the client
      // to another host, so the next pass uses it.
      for(int i = 0; i < 10; ++i) {
         // Captured before the attempt, so the log names the host that failed rather than the one
         // switched to.
         String currentMessage = "#" + this.hostUrl.getIndex() + " url=" + this.hostUrl.getUrl();

         try {
            return this.execWithTimeout_(pxp, method, pxp.sanitizedArgs);
         } catch (NoAvailableHostUrlException e) {
            logger.warn("Exec#" + i + " no avail hosts: " + currentMessage, e);
            throw e;
         } catch (ConnectionException e) {
            logger.info("Exec#" + i + " " + currentMessage, e);
         }
      }

      // Reached only after ten consecutive failovers.
      throw new NoAvailableHostUrlException();
   }

   /**
    * Recurses into arrays and Maps so the message gives the path to the null, for example "Method
    * parameter 2 map key=name array element index=0 should not be null"; Map keys must be Strings
    * or the cast throws, and other types are not inspected.
    */
   private void checkNullField(String prelude, Object field) {
      int i;
      if(field.getClass().isArray()) {
         int len = Array.getLength(field);

         for(i = 0; i < len; ++i) {
            if(Array.get(field, i) == null) {
               throw new NullPointerException(prelude + " array element index=" + i + " should not be null");
            }

            this.checkNullField(prelude + " array element index=" + i, Array.get(field, i));
         }
      } else if(field instanceof Map) {
         Map m = (Map)field;

         String key;
         // The recursive check sits in the loop's update clause, so it runs for each key after the
         // null test in the body.
         for(Iterator keys = ((Map)field).keySet().iterator(); keys.hasNext(); this.checkNullField(prelude + " map key=" + key, m.get(key))) {
            key = (String)keys.next();
            if(m.get(key) == null) {
               throw new NullPointerException(prelude + " map key=" + key + " should not be null");
            }
         }
      }

   }

   /**
    * params are the sanitized arguments, so HostUrl arguments were already removed; positions in
    * messages are 1-based.
    */
   private Object execWithTimeout_(ProxyParam pxp, String method, Object[] params) throws XmlRpcException {
      TimingOutCallback cb = new TimingOutCallback(this.factory.getConnectionTimeoutMillis());

      for(int i = 0; i < params.length; ++i) {
         if(params[i] == null) {
            throw new NullPointerException("Method parameter " + (i + 1) + " should not be null; null parameters are not supported in orignal XML-RPC specs");
         }

         this.checkNullField("Method parameter " + (i + 1), params[i]);
      }

      try {
         // With ConnectLastHost the current host is kept as is; otherwise a pinned host is used,
         // or the lease is re-read for this client id, switching only when the index differs.
         if(!pxp.bConnectLastHost) {
            HostUrl hu;
            if(pxp.hostUrl != null) {
               if(this.hostUrl.getIndex() != pxp.hostUrl.getIndex()) {
                  if(pxp.hostUrl.getUrl() == null) {
                     // A pinned host known only by index is resolved to a URL through the factory.
                     pxp.hostUrl = this.factory.getHostUrl(pxp.hostUrl.getIndex());
                  }

                  this.hostUrl = pxp.hostUrl;
                  this.setClientConfig(pxp.hostUrl);
               }
            } else {
               hu = this.factory.hostUrlFactory.getHostUrl(this.clientUUID);
               if(this.hostUrl.getIndex() != hu.getIndex()) {
                  this.hostUrl = hu;
                  this.setClientConfig(hu);
               }
            }
         }

         // The wait is bounded by the factory's connection timeout; a TimeoutException arrives
         // through the Throwable branch.
         this.client.executeAsync(method, params, cb);
         return cb.waitForResponse();
      } catch (XmlRpcException e) {
         this.handleException(pxp, e);
      } catch (Throwable e) {
         logger.warn("WARNING: exception encountered connecting to host", e);
         this.handleException(pxp, e);
      }

      return null;
   }

   /**
    * Timeouts and XmlRpcExceptions caused by an IOException fail over, the latter passing the
    * IOException as the cause; other XmlRpcExceptions such as server faults are rethrown
    * unchanged, and anything unrecognised is wrapped in a RuntimeException.
    */
   private void handleException(ProxyParam pxp, Throwable e) throws XmlRpcException {
      if(e instanceof TimeoutException) {
         this.failover(pxp, "timeout exception: " + e.getMessage(), e);
      } else if(e instanceof XmlRpcException) {
         if(e.getCause() instanceof IOException) {
            this.failover(pxp, "connection exception: " + e.getMessage(), e.getCause());
         } else {
            throw (XmlRpcException)e;
         }
      } else if(e instanceof XmlRpcException) {
         if(e.getCause() instanceof IOException) {
            this.failover(pxp, "connection exception: " + e.getMessage(), e.getCause());
         } else {
            throw (XmlRpcException)e;
         }
      } else if(e instanceof NoAvailableHostUrlException) {
         throw (NoAvailableHostUrlException)e;
      } else {
         throw new RuntimeException("Unhandled exception", e);
      }
   }

   /**
    * Every branch throws: the host is first reported and released, then a pinned call gets a code
    * 5999 XmlRpcException with a URL-encoded "message=" text, and an unpinned one is reconfigured
    * to a newly leased host before ConnectionException signals execWithTimeout to retry.
    */
   private void failover(ProxyParam pxp, String msg, Throwable cause) throws ConnectionException, XmlRpcException {
      this.factory.hostUrlFactory.notifyHostUrlError(this.hostUrl, cause);
      this.factory.hostUrlFactory.freeHostUrl(this.clientUUID, this.hostUrl);
      String errMsg;
      XmlRpcException xe;
      if(pxp.bConnectLastHost) {
         errMsg = "Host " + this.hostUrl.getIndex() + ' ' + this.hostUrl.getUrl().toExternalForm() + " is not available; not retrying since ConnnectLastHost is specified";
         xe = new XmlRpcException(5999, "message=" + URLEncoder.encode(errMsg));
         throw xe;
      } else if(pxp.hostUrl != null) {
         errMsg = "Host " + this.hostUrl.getIndex() + ' ' + this.hostUrl.getUrl().toExternalForm() + " is not available; not retrying since ConnectSpecifiedHost is specified";
         xe = new XmlRpcException(5999, "message=" + URLEncoder.encode(errMsg));
         throw xe;
      } else {
         // Must run before the throw so the message and the next attempt both use the new host.
         this.setClientConfig(this.factory.hostUrlFactory.getHostUrl(this.clientUUID));
         throw new ConnectionException(msg + "; failover to #" + this.hostUrl.getIndex() + ' ' + this.hostUrl.getUrl(), cause);
      }
   }

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         // A missing class becomes an Error carrying the ClassNotFoundException as its cause.
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }

   public static class ConnectionException extends RuntimeException {
      private static final long serialVersionUID = 1L;

      ConnectionException(String msg, Throwable cause) {
         // The cause must be non-null, since its message is read and appended.
         super(msg + "; causeMessage=" + cause.getMessage(), cause);
      }
   }

   // Strips routing options (a HostUrl argument, or a trailing map with proxy keys) from the call arguments.
   private class ProxyParam {
      /**
       * Set from Proxy.Param.ConnectLastHost; keeps the current host and turns any failure into a
       * 5999 error with no retry.
       */
      boolean bConnectLastHost;
      /**
       * A pinned host; it may carry only an index until execWithTimeout_ resolves the URL.
       */
      HostUrl hostUrl;
      Object[] sanitizedArgs;

      /**
       * The trailing Map is read for options but still passed on as an argument, since only
       * HostUrl elements are dropped; a HostUrl argument is read after the Map, so it overrides a
       * host from the Map, and the last one wins.
       */
      ProxyParam(Object[] args) {
         ArrayList sargs = new ArrayList();
         if(args != null && args.length > 0) {
            if(args[args.length - 1] instanceof Map) {
               this.init((Map)args[args.length - 1]);
            }

            for(int i = 0; args != null && i < args.length; ++i) {
               if(args[i] instanceof HostUrl) {
                  this.hostUrl = (HostUrl)args[i];
               } else {
                  sargs.add(args[i]);
               }
            }
         }

         this.sanitizedArgs = sargs.toArray();
      }

      void init(Map m) {
         if(m != null) {
            // Any case of "true" enables it; a missing key gives false.
            this.bConnectLastHost = "true".equalsIgnoreCase((String)m.get("Proxy.Param.ConnectLastHost"));
            String s = (String)m.get("Proxy.Param.SpecifiedHostUrl");
            if(s != null) {
               // Expects "index,url", for example "3," followed by a URL gives index 3; a
               // non-numeric index makes parseInt throw out of the constructor.
               String[] parts = s.split(",");
               if(parts.length > 0) {
                  int index = Integer.parseInt(parts[0]);
                  String url = null;

                  try {
                     if(parts.length > 1) {
                        url = parts[1];
                     }

                     this.hostUrl = new HostUrl(new URL(url), index);
                  } catch (MalformedURLException e) {
                     // A malformed URL is only printed, leaving hostUrl as it was.
                     e.printStackTrace();
                  }
               }
            }

         }
      }
   }
}

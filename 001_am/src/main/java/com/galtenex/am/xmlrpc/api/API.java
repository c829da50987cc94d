/*
 * Gives client code a facade over the XML-RPC client: ProxyFactory wraps a ProxyFactoryImpl
 * registered under a name with server URLs and a connection timeout, and Proxy wraps one ProxyImpl
 * channel taken from such a factory. A Proxy builds its service objects once in its constructor,
 * and each of them is handed that same ProxyImpl, so they all share one channel. The expected
 * order is to register a factory, create proxies from it, call services, close each proxy, and
 * only then shut the factory down. Static helpers on Proxy forward XML-RPC type conversions to
 * ProxyImpl, so they need no channel.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.xmlrpc.clientcore.ApiProxy;

import java.net.MalformedURLException;
import java.util.Properties;

import org.apache.xmlrpc.XmlRpcException;

public class API {
	public static final String VERSION="5.2.0.2";
	
	public static final String VERSION_REMARK=
			"AuthorizationService.authorizeForApplications, " +
			"TokenService.findByAssignmentFlagNTokenStates";
	
	/**
	 * Class to manage a pool of connections of different hosts.
	 */
	public static class ProxyFactory {
		/**
		 * Delegate for every instance method of this wrapper; the wrapper adds no state of its
		 * own.
		 */
		private ProxyFactoryImpl impl;
		
		/**
		 * Property key naming the host url factory to use.
		 */
		public static final String PROP_HOST_URL_FACTORY="ProxyFactory.HOST_URL_FACTORY";
		
		/**
		 * Property key holding the URL used for health check posts.
		 */
		public static final String PROP_HEALTH_CHECK_URL="HEALTH_CHECK_URL";
		
		/**
		 * Private, so a ProxyFactory is only obtained through registerFactory or built internally
		 * by the static createProxy.
		 */
		private ProxyFactory(ProxyFactoryImpl imp) {
			super();
			impl=imp;
		}
		
		/**
		 * Register a factory object
		 * @param name the name to reference itself
		 * @param urls servers url
		 * @param connTimeoutSecs connection timeout in secs
		 * @throws MalformedURLException
		 */
		public static synchronized ProxyFactory registerFactory(
				String name,
				String[] urls,
				int connTimeoutSecs) 
				throws MalformedURLException {
			// Delegates to the four-argument overload with no properties, so no health check URL
			// or host URL factory property is supplied.
			return registerFactory(name, urls, connTimeoutSecs, (Properties)null);
		}
		
		/**
		 * Static synchronized methods all lock the ProxyFactory class, so registration and
		 * shutdownFactory never run at the same time; the static createProxy and addListener do
		 * not take that lock.
		 */
		public static synchronized ProxyFactory registerFactory(
				String name,
				String[] urls,
				int connTimeoutSecs,
				Properties props) 
				throws MalformedURLException {
			ProxyFactoryImpl pf=ProxyFactoryImpl.registerFactory(name, urls, connTimeoutSecs, props);
			// A fresh wrapper is made on every call, so two registrations give two distinct
			// ProxyFactory objects even if they wrap the same impl; compare factories by name, not
			// by identity.
			return new ProxyFactory(pf);
		}
		

		/**
		 * Shutdown a registered factory by name.
		 */
		public static synchronized boolean shutdownFactory(String name) {
			return ProxyFactoryImpl.shutdownFactory(name);
		}
		
		/**
		 * Create a proxy from a registered factory by name
		 */
		public static Proxy createProxy(String factoryName) {
			ProxyFactoryImpl pfimp=ProxyFactoryImpl.getInstance(factoryName);
			// Wraps the looked-up impl in a new ProxyFactory, so getFactory on the resulting Proxy
			// is not the same object that registerFactory returned, though both forward to the
			// same impl.
			return new Proxy(new ProxyFactory(pfimp),ProxyFactoryImpl.createProxy(factoryName));
		}
		
		/**
		 * Create a proxy from this factory
		 */
		public Proxy createProxy() {
			// Unlike the static variant, no name lookup happens here; the proxy's getFactory
			// returns this very object.
			return new Proxy(this, impl.createProxy());
		}

		/**
		 * Close the factory.<br>
		 * Only do this if all the proxies are already closed.
		 */
		public void shutdown() {
			impl.shutdown();
		}

		public int getConnectionTimeoutMillis() {
			return impl.getConnectionTimeoutMillis();
		}
		
		/**
		 * Listen to new-host-to-connect / connection-lost events
		 * @param factoryName
		 * @param l
		 */
		public static void addListener(String factoryName, ConnectionEvent.Listener l) {
			ProxyFactoryImpl pfimp=ProxyFactoryImpl.getInstance(factoryName);
			// The listener is attached to the impl registered under the name, so it sees events
			// for every ProxyFactory wrapper of that name.
			pfimp.addListener(l);
		}
	}
	
	/**
	 * Holds one channel and, for most services, two wrappers over it: a plain one returned as the
	 * outer-package interface and an inner subclass returned as the nested interface of the same
	 * name.
	 */
	public static class Proxy {
		private ProxyFactory factory;
		
		private ProxyImpl impl;
		
		private AuthnSvc authnService;
		private IAuthenticationService authnSvc;

		private AuthzSvc authzService;
		private IAuthorizationService authzSvc;

		private TokenSvc tokenService;
		private ITokenService tokenSvc;
		
		private QuerySvc queryService;
		private IQueryService querySvc;

		private UpdateSvc updateService;
		private IUpdateService updateSvc;

		private PasswordSvc passwordService;
		private IPasswordService passwordSvc;
		
		private ESSOSvc essoService;
		private IESSOService essoSvc;
		
		private CsvProvisioningSvc csvProvService;
		private ICSVProvisioningService csvProvSvc;

		private DataProtectionSvc dataProtectionService;
		private IDataProtectionService dataProtectionSvc;
		
		private PinMailerSvc pinMailerService;
		private IPinMailerService pinMailerSvc;
		
		private SecureAuthnSvc1 secureAuthnSvc;
		private SecureAuthzSvc1 secureAuthzSvc;
		
		private UCMSvc ucmService;
		private IUCMService ucmSvc;
		private BiometricSvc biometricSvc;
		
		private PkiSvc pkiService;
	
		public ProxyFactory getFactory() {
			return factory;
		}
		
		public ApiProxy getApiProxy() {
			// Exposes the same clientcore proxy the service wrappers call into, so a caller can
			// reach the lower-level API over this channel.
			return impl.$proxy;
		}

		/**
		 * All service objects are built eagerly here, each holding this same impl; closing this
		 * Proxy therefore affects every service obtained from it.
		 */
		private Proxy(ProxyFactory f, ProxyImpl imp) {
			super();
			factory=f;
			impl=imp;
			
			queryService=new QuerySvc(impl);
			querySvc=new QuerySvc1(impl);
			
			authnService=new AuthnSvc(impl);
			authnSvc=new AuthnSvc1(impl);
			
			authzService=new AuthzSvc(impl);
			authzSvc=new AuthzSvc1(impl);
			
			biometricSvc=new BiometricSvc(impl);
			
			csvProvService=new CsvProvisioningSvc(impl);
			csvProvSvc=new CsvProvisioningSvc1(impl);
			
			dataProtectionService=new DataProtectionSvc(impl);
			dataProtectionSvc=new DataProtectionSvc1(impl);
			
			essoService=new ESSOSvc(impl);
			essoSvc=new ESSOSvc1(impl);
			
			passwordService=new PasswordSvc(impl);
			passwordSvc=new PasswordSvc1(impl);
			
			pinMailerService=new PinMailerSvc(impl);
			pinMailerSvc=new PinMailerSvc1(impl);

			pkiService=new PkiSvc(impl);
			
			secureAuthnSvc=new SecureAuthnSvc1(impl);
			secureAuthzSvc=new SecureAuthzSvc1(impl);
			
			tokenService=new TokenSvc(impl);
			tokenSvc=new TokenSvc1(impl);
			
			ucmService=new UCMSvc(impl);
			ucmSvc=new UCMSvc1(impl);			
			
			updateService=new UpdateSvc(impl);	
			updateSvc=new UpdateSvc1(impl);			
		}
		
		/**
		 * Close this channel to return it to the connection pool.
		 */
		public void close() {
			// Service objects returned earlier keep their reference to impl, so they should not be
			// used after this call.
			impl.close();
		}
		
		/**
		 * @see IHostUrlFactory
		 */
		public IHostUrlFactory.HostUrl getHostUrl() {
			return impl.getHostUrl();
		}
		
		/**
		 * @see #getHostUrl()
		 */
		public String getHostUrlAsString() {
			return impl.getHostUrlAsString();
		}
		
		/**
		 * Need this for {@link IHostUrlFactory}.{@link IHostUrlFactory#getHostUrl(String)} calls
		 * @return the connection uuid assigned to the channel
		 */
		public String getClientUUID() {
			return impl.getClientUUID();
		}
		
		/**
		 * getAuthnService and getAuthnSvc return two different objects over the same channel; pick
		 * by the interface type the caller needs.
		 */
		public com.galtenex.am.xmlrpc.api.IAuthenticationService getAuthnService() {
			return authnService;
		}
		public IAuthenticationService getAuthnSvc() {
			return authnSvc;
		}
		/**
		 * A non-static inner class adds no methods; the inherited AuthnSvc methods satisfy the
		 * nested interface because it declares nothing beyond its parent. The other inner service
		 * classes in this file follow the same pattern.
		 */
		private class AuthnSvc1 extends AuthnSvc implements IAuthenticationService {
			AuthnSvc1(ProxyImpl p) {
				super(p);
			}
		}
		
		
		public com.galtenex.am.xmlrpc.api.IAuthorizationService getAuthzService() {
			return authzService;
		}
		public IAuthorizationService getAuthzSvc() {
			return authzSvc;
		}
		private class AuthzSvc1 extends AuthzSvc implements IAuthorizationService {
			AuthzSvc1(ProxyImpl p) {
				super(p);
			}
		}

		
		public com.galtenex.am.xmlrpc.api.ITokenService getTokenService() {
			return tokenService;
		}
		public ITokenService getTokenSvc() {
			return tokenSvc;
		}
		private class TokenSvc1 extends TokenSvc implements ITokenService {
			TokenSvc1(ProxyImpl p) {
				super(p);
			}
		}
		
		public  com.galtenex.am.xmlrpc.api.IQueryService getQueryService() {
			return queryService;
		}
		public  IQueryService getQuerySvc() {
			return querySvc;
		}
		private class QuerySvc1 extends QuerySvc implements IQueryService {
			QuerySvc1(ProxyImpl p) {
				super(p);
			}
		}

		


		public  com.galtenex.am.xmlrpc.api.IUpdateService getUpdateService() {
			return updateService;
		}
		public  IUpdateService getUpdateSvc() {
			return updateSvc;
		}
		private class UpdateSvc1 extends UpdateSvc implements IUpdateService {
			UpdateSvc1(ProxyImpl p) {
				super(p);
			}
		}


		public  com.galtenex.am.xmlrpc.api.IPasswordService getPasswordService() {
			return passwordService;
		}
		public  IPasswordService getPasswordSvc() {
			return passwordSvc;
		}
		private class PasswordSvc1 extends PasswordSvc implements IPasswordService {
			PasswordSvc1(ProxyImpl p) {
				super(p);
			}
		}


		public  com.galtenex.am.xmlrpc.api.IESSOService getEssoService() {
			return essoService;
		}
		public  IESSOService getEssoSvc() {
			return essoSvc;
		}
		private class ESSOSvc1 extends ESSOSvc implements IESSOService {
			ESSOSvc1(ProxyImpl p) {
				super(p);
			}
		}
		


		public  com.galtenex.am.xmlrpc.api.ICSVProvisioningService getCSVProvisioningService() {
			return csvProvService;
		}
		public  ICSVProvisioningService getCSVProvisioningSvc() {
			return csvProvSvc;
		}
		private class CsvProvisioningSvc1 extends CsvProvisioningSvc implements ICSVProvisioningService {
			CsvProvisioningSvc1(ProxyImpl p) {
				super(p);
			}
		}


		public  com.galtenex.am.xmlrpc.api.IDataProtectionService getDataProtectionService() {
			return dataProtectionService;
		}
		public  IDataProtectionService getDataProtectionSvc() {
			return dataProtectionSvc;
		}
		private class DataProtectionSvc1 extends DataProtectionSvc implements IDataProtectionService {
			DataProtectionSvc1(ProxyImpl p) {
				super(p);
			}
		}
		
		
		

		public  com.galtenex.am.xmlrpc.api.IPinMailerService getPinMailerService() {
			return pinMailerService;
		}
		public  IPinMailerService getPinMailerSvc() {
			return pinMailerSvc;
		}
		private class PinMailerSvc1 extends PinMailerSvc implements IPinMailerService {
			PinMailerSvc1(ProxyImpl p) {
				super(p);
			}
		}
		
		
		/**
		 * The secure services have only the nested-interface getter; no plain wrapper is kept for
		 * them.
		 */
		public  ISecureAuthenticationService getSecureAuthnSvc() {
			return secureAuthnSvc;
		}
		private class SecureAuthnSvc1 extends SecureAuthnSvc implements ISecureAuthenticationService {
			SecureAuthnSvc1(ProxyImpl impl) {
				super(impl);
			}
		}
		
		public  ISecureAuthorizationService getSecureAuthzSvc() {
			return secureAuthzSvc;
		}
		private class SecureAuthzSvc1 extends SecureAuthzSvc implements ISecureAuthorizationService {
			SecureAuthzSvc1(ProxyImpl p) {
				super(p);
			}
		}
		

		


		public  com.galtenex.am.xmlrpc.api.IUCMService getUCMService() {
			return ucmService;
		}
		public  IUCMService getUCMSvc() {
			return ucmSvc;
		}
		private class UCMSvc1 extends UCMSvc implements IUCMService {
			UCMSvc1(ProxyImpl p) {
				super(p);
			}
		}
		/**
		 * Biometric access has a single wrapper, returned as the outer-package interface type.
		 */
		public com.galtenex.am.xmlrpc.api.IBiometricService getBiometricSvc() {
			return biometricSvc;
		}
		
		// abstract service interfaces
		public static interface IAuthenticationService extends com.galtenex.am.xmlrpc.api.IAuthenticationService {}
		/**
		 * These nested interfaces are empty extensions that give each service a type name under
		 * API.Proxy; the inner SvcN classes are what implement them.
		 */
		public static interface IAuthorizationService  extends com.galtenex.am.xmlrpc.api.IAuthorizationService {}
		public static interface ITokenService  extends com.galtenex.am.xmlrpc.api.ITokenService {}
		public static interface IQueryService extends com.galtenex.am.xmlrpc.api.IQueryService {}
		public static interface IUpdateService extends com.galtenex.am.xmlrpc.api.IUpdateService {}
		public static interface IPasswordService extends com.galtenex.am.xmlrpc.api.IPasswordService {}
		public static interface IESSOService extends com.galtenex.am.xmlrpc.api.IESSOService {}
		public static interface ICSVProvisioningService extends com.galtenex.am.xmlrpc.api.ICSVProvisioningService {}
		public static interface IDataProtectionService extends com.galtenex.am.xmlrpc.api.IDataProtectionService {}
		public static interface IPinMailerService extends com.galtenex.am.xmlrpc.api.IPinMailerService {}
		public static interface ISecureAuthorizationService extends com.galtenex.am.xmlrpc.api.ISecureAuthorizationService {}
		public static interface ISecureAuthenticationService extends com.galtenex.am.xmlrpc.api.ISecureAuthenticationService {}
		public static interface IUCMService extends com.galtenex.am.xmlrpc.api.IUCMService {}
		
		/**
		 * Pure forwards to ProxyImpl's static converters, kept here so callers can convert values
		 * without holding a channel.
		 */
		public static Object fromXmlRpcType(Class type, Class elmType, Object m) {
			return ProxyImpl.fromXmlRpcType(type, elmType, m);
		}

		public static Object translateToXmlRpcType(Object o) {
			return ProxyImpl.translateToXmlRpcType(o);
		}

		public static Object translateToXmlRpcType(boolean o) {
			return ProxyImpl.translateToXmlRpcType(o);
		}

		public static Object translateToXmlRpcType(int o) {
			return ProxyImpl.translateToXmlRpcType(o);
		}

		public static Object translateToXmlRpcType(Object[] o) {
			return ProxyImpl.translateToXmlRpcType(o);
		}

		public static boolean booleanFromXmlRpcType(Object m) {
			return ProxyImpl.booleanFromXmlRpcType(m);
		}

		public static String stringFromXmlRpcType(Object m) {
			return ProxyImpl.stringFromXmlRpcType(m);
		}

		public static byte[] bytesFromXmlRpcType(Object m) {
			return ProxyImpl.bytesFromXmlRpcType(m);
		}

		public static Object[] toObjectArray(String[] ss) {
			return ProxyImpl.toObjectArray(ss);
		}

		public Object execWithTimeout(String fnName, Object[] args) throws XmlRpcException {
			// Raw call by remote function name with positional arguments over this proxy's
			// channel, for functions without a typed wrapper; XmlRpcException from impl propagates
			// unchanged.
			return impl.execWithTimeout(fnName, args);
		}

		public IPkiService getPkiService() {
			return pkiService;
		}

	}
	
	/**
	 * Implementing IConsts makes every constant of that interface reachable as API.Consts.NAME.
	 */
	public static class Consts implements IConsts {
	}
}

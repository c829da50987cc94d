package com.galtenex.am.server.soap;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.AuthzEntryParamTO;
import com.galtenex.am.dto.bean.AuthzEntryResultTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.BatchAuthorizationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.SoapExceptionBean;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.SoapException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.service.AuthorizationService;
import com.galtenex.am.server.soap.dto.BasicTypeMapEntry;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.SoapHelper;
import com.galtenex.am.server.xmlrpc.XmlRpcAuthnService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The SOAP Authorization service.
 */
@WebService
(name = "AuthzService", serviceName = "AuthzService", portName = "AuthzServicePort", targetNamespace = "http://service.am.galtenex.com/")
public class SoapAuthzService
{
	// the service logic
	private AuthorizationService authzSvc = null;
	// the logger
	private static final Logger logger =
		LogManager.getLogger(SoapAuthzService.class);


	/**
	 * Used to perform authorization checks post authentication against given
	 * set of application identifiers, resources and methods for the
	 * authenticated user.
	 * <p>
	 * This method will allow authz for a list of resource and actions for
	 * a given list of applications at once. The result corresponds with
	 * the order of the applications, resources and actions supplied.
	 * A failed check for an entry is reported in that entry instead of
	 * failing the whole call.
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param appIdResourceMethods the array of String[application], String[resource]
	 *        and String[method] that map to each other
	 * @param params additional parameters
	 * @return An array of BatchAuthorizationTO
	 * @throws com.galtenex.am.dto.exception.SoapException
	 */
	@WebMethod(operationName = "isAuthorizedForApplications")
	@WebResult(name = "isAuthorizedForApplicationsResponse")
	public BatchAuthorizationTO[] isAuthorizedForApplications(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "appIdResourceMethods") final BatchAuthorizationTO[] appIdResourceMethods,
		@WebParam(name = "params") final SoapMap params
	)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"isAuthorizedForApplications",  // method
				getShorterSessionToken(sessionToken)    // session
			);
		// Converts the SOAP parameter map once, before the try, so a conversion failure propagates
		// without passing through handleException.
		final Map<String, String> lparams = SoapHelper.toMap(params, null, true);

		try
		{
			// Delegates to the private per-entry loop, which records each entry's failure in its
			// own result instead of throwing, so only a failure outside that loop reaches the
			// catch below.
			return isAuthorizedForApplications(
					sessionToken,
					appIdResourceMethods,
					lparams
				);
		}
		catch (final Throwable t)
		{
			// handleException rethrows the failure converted to a SoapException; the null return
			// only satisfies the compiler.
			handleException(t);
			return null;
		}
		finally
		{
			// Runs on success and on failure, so every entry logged by MethodLogger.enter is
			// paired with an exit.
			ml.exit();
		}
	}


	/**
	 * Used to perform authorization given a list of applications the user
	 * requested access and resources.
	 * <p>
	 * This method allows authz for a list of resources given a set of
	 * application access requests.
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param authzParams the array of application, resource and method
	 *        identifiers that map to each other
	 * @param params additional parameters
	 * @return An array of AuthzEntryResultTO
	 * @throws com.galtenex.am.dto.exception.SoapException
	 */
	@WebMethod(operationName = "authorizeForApplications")
	@WebResult(name = "authorizeForApplicationsResponse")
	public AuthzEntryResultTO[] authorizeForApplications(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "authzParams") final AuthzEntryParamTO[] authzParams,
		@WebParam(name = "params") final SoapMap params
	)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"authorizeForApplications",  // method
				getShorterSessionToken(sessionToken),   // session
				"entries=" + authzParams.length // outParams
			);
		// authzParams.length is already read by the entry log above, so a null array fails there
		// with a NullPointerException before this conversion or the try block is reached.
		final Map<String, String> lparams = SoapHelper.toMap(params, null, true);

		/*---- begin response time monitor ----*/
		final StopWatch w = StopWatch.getInstance();

		// Timing is switched on only when debug logging is enabled; the enabled flag is checked
		// again in the finally block to decide whether to log the response time.
		if (logger.isDebugEnabled())
			w.setEnabled(true);
		// Clears laps left over from earlier use of the StopWatch instance, so the total measures
		// only this call.
		w.reset();

		// Sized from the request rather than from the service results; if the service returns more
		// results than entries, the loop below throws ArrayIndexOutOfBoundsException, and if
		// fewer, the trailing slots stay null.
		AuthzEntryResultTO[] lresultsSoapMapArry =
			new AuthzEntryResultTO[authzParams.length];
		
		/*---- end response time monitor ----*/

		try
		{
			// convert to map to conform with `getAuthorizationService()`
			// input param
		final ArrayList<Map<Object, Object>>  lauthzParams = 
			new ArrayList<Map<Object, Object>>();
			
			// Each entry becomes a map keyed "appId", "method" and "resource", the input form the
			// service's authorizeForApplications takes; the list keeps the request order.
			for(AuthzEntryParamTO p : authzParams )
			{
				Map<Object, Object> par = new HashMap<Object, Object>();
				par.put("appId", p.getAppId());
				par.put("method",p.getMethod());
				par.put("resource",p.getResource());
				lauthzParams.add(par);
			}
			final Object[] results =
				getAuthorizationService().authorizeForApplications(
					sessionToken,
					lauthzParams.toArray(),
					lparams
				);
			
			ArrayList<HashMap> lresultsMapArry = 
				new ArrayList<HashMap>();
			// Result i is placed at index i, so the response order follows the order the service
			// returns, which is expected to match the request order.
			for(int i = 0; i < results.length; i++)
			{
				// Each result must be a HashMap holding an Integer under "code"; any other type
				// throws ClassCastException and fails the whole call.
				HashMap<String, Object> result = (HashMap) results[i];
				Integer code = (Integer) result.get("code");
				// A missing message becomes "" so that no entry carries a null message.
				String message = result.get("message")!= null? 
								 (String) result.get("message") : "";
					
				// convert result to AuthzEntryResultTO[]
				AuthzEntryResultTO r = new AuthzEntryResultTO(code, message);
				lresultsSoapMapArry[i] = r;
			}
			return lresultsSoapMapArry;
		}
		catch (final Throwable t)
		{
			// AuthorizationException is an expected outcome and is only logged through
			// handleException; any other throwable also gets its stack trace printed to standard
			// error.
			if (!(t instanceof AuthorizationException))
				t.printStackTrace();
			handleException(t);
			return null;
		}
		finally
		{
			ml.exit();

			/*---- begin response time monitor ----*/
			if (w.isEnabled())
			{
				// config
				final ServerMonitoringConfiguration config =
					(ServerMonitoringConfiguration)
					J2seServerContext.getInstance().getModuleHandler(
						EnumConstant.ObjectClass.Configuration,
						"ServerMonitoringConfiguration"
					);
				// log if > threshold
				final int threshold =
					config.getAverageAuthzResponseTimeWarn();
				// Warns when the total time measured up to the "exit" mark exceeds the configured
				// average authz response-time threshold, or always when trace logging is on; for
				// example, a threshold of 500 with a 620 total logs a warning.
				final int respTime = w.total("exit");
				if (respTime > threshold || logger.isTraceEnabled())
					logger.warn(w.getLogMsg());
			}
			// Reset runs even when timing was disabled, so the next call starts with a clean
			// watch.
			w.reset();
			/*---- end response time monitor ----*/
		}
	}


	/**
	 * Perform authorization given an application id and resource to access.
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param appId the application id
	 * @param resource the resource to be accessed
	 * @param method the method to be accessed resource to be accessed
	 * @param params additional parameters
	 * @return An AuthorizationResultTO
	 * @throws com.galtenex.am.dto.exception.SoapException
	 */
	@WebMethod(operationName = "authorizeForApplication")
	@WebResult(name = "authorizeForApplicationResponse")
	public AuthorizationResultTO authorizeForApplication(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "appId") final String appId,
		@WebParam(name = "resource") final String resource,
		@WebParam(name = "method") final String method,
		@WebParam(name = "params") final SoapMap params
	)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"authorizeForApplication",  // method
				getShorterSessionToken(sessionToken)    // session
			);
		final Map<String, String> lparams = SoapHelper.toMap(params, null, true);

		try
		{
			return
				getAuthorizationService().authorizeForApplication(
					sessionToken,
					appId,
					resource,
					method,
					lparams
				);
		}
		catch (final Throwable t)
		{
			handleException(t);
			return null;
		}
		finally
		{
			ml.exit();
		}
	}


	/**
	 * Obtain the Web Applications available for a valid session.
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param appIds a list of application ids that are to be filtered
	 * @param params additional parameters
	 * @return An array of ApplicationTO
	 * @throws com.galtenex.am.dto.exception.SoapException
	 */
	@WebMethod(operationName = "getWebApplications")
	@WebResult(name = "getWebApplicationsResponse")
	public ApplicationTO[] getWebApplications(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "appIds") final Object[] appIds,
		@WebParam(name = "params") final SoapMap params)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"getWebApplications"  // method
			);
		final Map<String, String> lparams = SoapHelper.toMap(params, null, true);

		try
		{
			final List<ApplicationTO> apps =
				getAuthorizationService().getWebApplications(
					sessionToken,
					appIds,
					lparams
				);
			// Never returns null on success: a null or empty service result becomes an empty
			// array.
			return
				(apps != null && apps.size() > 0)
				? apps.toArray(new ApplicationTO[apps.size()])
				: new ApplicationTO[0];
		}
		catch (final Throwable t)
		{
			handleException(t);
			return null;
		}
		finally
		{
			ml.exit();
		}
	}

	/**
	 * Obtain the Web Applications and the URLs to them that are
	 * accessible for a valid session.
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param appIds a list of application ids that are to be filtered
	 * @param params additional parameters
	 * @return a map of application id to the array of its resource ids
	 * @throws com.galtenex.am.dto.exception.SoapException
	 */
	@WebMethod(operationName = "getWebApplicationUrls")
	@WebResult(name = "getWebApplicationUrlsResponse")
	public BasicTypeSoapMap getWebApplicationUrls(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "appIds") final Object[] appIds,
		@WebParam(name = "params") final SoapMap params)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"getWebApplicationUrls"  // method
			);
		final Map<String, String> lparams = SoapHelper.toMap(params, null, true);

		try
		{
			final BasicTypeSoapMap basicTypeSoapMap =
				new BasicTypeSoapMap();
			final List<BasicTypeMapEntry> entries =
				new ArrayList<BasicTypeMapEntry>();

			final Collection<? extends IBaseObject> apps =
				getAuthorizationService().getWebApplicationUrls(
					sessionToken,
					appIds,
					lparams
				);
			// Each element must be an Application; any other IBaseObject throws
			// ClassCastException, which is turned into a SoapException.
			for(IBaseObject o : apps )
			{
				final Application app = (Application)o;
				// The array is sized from getResources().size() and filled in that collection's
				// iteration order, one resource id per slot.
				final String[] urlsStrArry =
					new String[app.getResources().size()];
				int i = 0;
				for(BaseObjectTO u : app.getResources())
				{
					urlsStrArry[i] = u.getId();
					i++;
				}
				
				final BasicType urlsStrArryBasicType =
					 new BasicType(urlsStrArry);
				
				// Each entry maps an application id to the array of its resource ids.
				final BasicTypeMapEntry m =
					new BasicTypeMapEntry(app.getId(), urlsStrArryBasicType);
				entries.add(m);
			}
			
			basicTypeSoapMap.setEntries(entries);
			return basicTypeSoapMap;
		}
		catch (final Throwable t)
		{
			handleException(t);
			return null;
		}
		finally
		{
			ml.exit();
		}
	}

	/**
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param appIds the array of application 
	 *        identifiers to perform search (client application)
	 * @param params additional parameters
	 * @return an array of ApplicationTO objects
	 * @throws SoapException 
	 */
	@WebMethod(operationName = "findApplicationsByIds")
	@WebResult(name = "findApplicationsByIdsResponse")
	public ApplicationTO[] findApplicationsByIds(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "appIds") final Object[] appIds,
		@WebParam(name = "params") final SoapMap params
	)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"findApplicationsByIds"  // method
			);
		final Map<String, String> lparams = SoapHelper.toMap(params, null, true);
		
		try
		{
			// The session is restored once and shared by every lookup in the loop, rather than
			// restored per id.
			final Session s = Session.restore(sessionToken);
			final Collection<ApplicationTO> appsTO = 
				new ArrayList<ApplicationTO>();
			// Each id must be a String or the cast fails; ids the service does not resolve (null
			// result) are dropped, so the response can be shorter than appIds and loses positional
			// correspondence.
			for(Object appId: appIds)
			{
				final ApplicationTO to = 
					getAuthorizationService().findApplicationById(
						s, (String)appId, lparams);
				if(to != null)
					appsTO.add(to);
			}
			return appsTO.toArray(new ApplicationTO[appsTO.size()]);
		}
		catch (final Throwable t)
		{
			t.printStackTrace();
			handleException(t);
			return null;
		}
		finally
		{
			ml.exit();
		}
	}
	
	@WebMethod(operationName = "getAccessibleUrls")
	@WebResult(name = "getAccessibleUrls")
	public String[] getAccessibleUrls(
		@WebParam(name = "session") final String sessionToken,
		@WebParam(name = "webAppId") final String webAppId,
		@WebParam(name = "params") final SoapMap params
	)
		throws SoapException
	{
		// log method entry
		final XmlRpcAuthnService.MethodLogger ml =
			XmlRpcAuthnService.MethodLogger.enter(
				logger,
				"getAccessibleUrls"  // method
			);
		// The result is discarded; this call still runs before the try, so a conversion failure
		// propagates outside the exception handling.
		SoapHelper.toMap(params, null, true);
		
		try
		{
			final Session s = Session.restore(sessionToken);
			return
				getAuthorizationService().getAccessibleUrls(
					webAppId, s.getAuthenticatedUser());
		}
		catch (final Throwable t)
		{
			t.printStackTrace();
			handleException(t);
			return null;
		}
		finally
		{
			ml.exit();
		}
	}
	
	
	/**
	 * Perform authorization for each given application id, resource and
	 * method; a failure is kept in the entry's result.
	 * 
	 * @param sessionToken the established session token from the Authentication
	 *        service
	 * @param appIdResourceMethods the array of String[application], String[resource]
	 *        and String[method] that map to each other
	 * @param params additional parameters
	 * @return An array of BatchAuthorizationTO
	 * @throws com.galtenex.am.dto.exception.AuthorizationException
	 */
	private BatchAuthorizationTO[] isAuthorizedForApplications(
		final String sessionToken,
		final BatchAuthorizationTO[] appIdResourceMethods,
		final Map<String, String> params
	)
		throws AuthorizationException
	{
		// One result slot per request entry, in the same order, so callers can match results by
		// index.
		final BatchAuthorizationTO[] batchAuthorizationTO =
			new BatchAuthorizationTO[appIdResourceMethods.length];

		for(int i = 0; i < appIdResourceMethods.length; i++)
		{
			// These conditional expressions return the getter's value either way; null fields are
			// passed through to the service unchanged.
			final String appId =
				appIdResourceMethods[i].getAppId() != null
				? appIdResourceMethods[i].getAppId() : null;
			final String resource =
				appIdResourceMethods[i].getResource() != null
				? appIdResourceMethods[i].getResource() : null;
			final String method =
				appIdResourceMethods[i].getMethod() != null
				? appIdResourceMethods[i].getMethod() : null;
			AuthorizationResultTO authzResultTO = null;
			SoapExceptionBean b = null;
			try{
				authzResultTO =
					getAuthorizationService().authorizeForApplication(
						sessionToken,
						appId,
						resource,
						method,
						params
					);
			} catch(Throwable t) {
				// Any failure for this entry is captured as fault info in its result rather than
				// thrown, so the remaining entries are still checked; authzResultTO then stays
				// null.
				b = SoapException.handleExceptionReturnSoapException(t).getFaultInfo();
			}
			final BatchAuthorizationTO eachBatchAuthzTO =
				new BatchAuthorizationTO(
					authzResultTO, appId, method, resource, b
				);
			batchAuthorizationTO[i] = eachBatchAuthzTO;
		}
		return batchAuthorizationTO;
	}


	/**
	 * Get the authorization service.
	 * @return an AuthorizationService object
	 */
	private synchronized AuthorizationService getAuthorizationService()
	{
		// Created lazily on first use; synchronized so that concurrent requests cannot create two
		// instances.
		if (this.authzSvc == null)
			this.authzSvc = new AuthorizationService();
		return this.authzSvc;
	}
	
	// Logs at most the first 16 characters of the token, and the literal "null" for a null token.
	private final String getShorterSessionToken(final String sessionToken)
	{
		if (sessionToken == null)
			return "null";
		if (sessionToken.length() < 16)
			return sessionToken;
		return sessionToken.substring(0, 16);
	}
	
	
	//===========================
	// Exception Handling
	//===========================
	
	/**
	 * Handle an exception, or given throwable, by properly logging as well as
	 * converting it to a SoapException.
	 * @param t the throwable need handling
	 * @throws SoapException the converted SOAP exception
	 */
	private static void handleException(final Throwable t)
		throws SoapException
	{
		logger.error("Exception, msg=" + t.getMessage(), t);
		// Rethrows the throwable converted to a SoapException, so callers of handleException never
		// return normally past it.
		SoapException.handleException(t);
	}
}

/*
 * Exposes authorization checks, web application lookups, secondary account maintenance, SAML and
 * OAuth request handling and impersonation rules as XML-RPC methods. Each public method turns
 * XML-RPC maps and arrays into beans or identifiers, delegates to AuthorizationService,
 * QueryService, GenericRepository, SecondaryAccount or ImpersonationRepository, and converts the
 * result back with MapSerializer.translateToXmlRpcType. Most methods open a MethodLogger on entry
 * and close it in finally, and send any Throwable to MapSerializer.handleException before
 * returning null, false or a default result. Sessions are rebuilt from the token with
 * Session.restore inside each call, so no session state is kept between calls. Several
 * authorization, SAML and OAuth methods also time themselves with a StopWatch and log when the
 * time passes a configured threshold.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.accmgmt.ImpersonationRepository;
import com.galtenex.am.core.accmgmt.SecondaryAccount;
import com.galtenex.am.core.accmgmt.WSACEK;
import com.galtenex.am.core.accmgmt.WSAConfiguration;
import com.galtenex.am.core.accmgmt.WSAFeatures;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.oauth.IOAuthClient;
import com.galtenex.am.core.saml.ISAMLServiceProvider;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.ApplicationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.AuthorizationResultTO;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identifiers;
import com.galtenex.am.dto.bean.ImpersonationRule;
import com.galtenex.am.dto.bean.OAuthResponseTO;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.SAMLAuthnContextTO;
import com.galtenex.am.dto.bean.SAMLAuthnResponseTO;
import com.galtenex.am.dto.bean.SecondaryAccountTO;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.criteria.Conjunction;
import com.galtenex.am.dto.criteria.Disjunction;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerMonitoringConfiguration;
import com.galtenex.am.server.service.AuthenticationService;
import com.galtenex.am.server.service.AuthorizationService;
import com.galtenex.am.server.service.QueryService;
import com.galtenex.am.server.service.UpdateService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

public class XmlRpcAuthzService {


    /**
     * Shared by every method here, by the MethodLogger instances and by exHandler; its debug and
     * trace levels also decide whether the StopWatch timing in the timed methods is enabled and
     * whether a timing message is logged regardless of the threshold.
     */
    static Logger logger = Logger.getLogger( XmlRpcAuthzService.class );

    /**
     * Repository used for criteria searches in getWebApplicationUrls, the positional-parameter
     * query in getWebApplications and creating new SecondaryAccount objects when saving accounts.
     */
    private GenericRepository gr = new GenericRepository();
    /**
     * Used for user lookups by store, segment and ID or by UUID; inside getWebApplications a local
     * StringBuffer with the same name hides this field for the rest of that method.
     */
    private QueryService qs = new QueryService();
    private UpdateService us = new UpdateService();
    /**
     * Target of most delegating calls: authorization decisions, application lookup, accessible
     * URLs, SAML and OAuth processing.
     */
    private AuthorizationService as = new AuthorizationService();
    /**
     * Taken from J2seServerContext once when the instance is built; the newer secondary account
     * methods use this field, while older methods call J2seServerContext.getInstance() again on
     * each call.
     */
    private IServerContext serverContext = J2seServerContext.getInstance();


    /**
     * Copies the service's collection of admin operation names into a String array so XML-RPC can
     * send it as an array; this method has no try/catch or MethodLogger, so any exception from the
     * service leaves it unconverted by MapSerializer.
     */
    public Object[] getAllAdminOperations()
    {
        Collection<String> ss = as.getAllAdminOperations();
        // Passing an array of exactly the collection's size lets toArray fill it instead of
        // allocating a second one.
        return ss.toArray( new String[ ss.size() ] );
    }


    /**
     * Plain delegation to AuthorizationService.isAuthorized with the raw session token; the
     * resource ID, class and params are passed through unchanged.
     */
    public boolean isAuthorized( String sessionToken, String operation, String resourceId,
            String resourceClass, Map params ) throws XmlRpcException
    {
        // The logger returned here must be closed with exit(), which is done in finally so it runs
        // on success, on a returned false and on an exception.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "isAuthorized" );
        try {
            return as.isAuthorized( sessionToken, operation, resourceId, resourceClass, params );
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            // Reached only if handleException returns normally instead of throwing; the caller
            // then sees a denial.
            return false;
        } finally {
            ml.exit();
        }
    }


    /**
     * Authorizes a resource and method inside one application and returns the
     * AuthorizationResultTO as an XML-RPC map; the application is taken from the RealmRepository
     * cache rather than loaded through a session, and an unknown ID raises ObjectNotFound, which
     * ends up in handleException.
     */
    @SuppressWarnings( "unchecked" )
    public Map authorizeForApplication( String sessionToken, String appId, String resource,
            String method, Map<String, String> params ) throws XmlRpcException
    {
        // Unlike isAuthorized, the application ID, resource and method are passed to the
        // MethodLogger so they appear in its entry log.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "authorizeForApplication", appId, resource, method );
        // Timing is switched on only when debug logging is enabled, so the threshold lookup and
        // timing message in finally cost nothing otherwise; reset() runs at the start and end so
        // laps from an earlier use of this StopWatch do not leak into this call.
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        try {
            // The cast assumes the cached UserApplication object implements IApplication; a null
            // result is handled right below.
            IApplication app = (IApplication)RealmRepository.getInstance().getCachedAuthnObjectById( EnumConstant.ObjectClass.UserApplication, appId );
            if ( app == null ) {
                throw new QueryException.ObjectNotFound( "application=" + appId );
            }
            // The lap splits the time spent finding the application from the time spent in the
            // authorization call, so the logged message shows which part was slow.
            w.lapse( "Found appObj" );
            AuthorizationResultTO rs = as.authorizeForApplication( sessionToken, app,
                    resource, method, params );
            // The result bean is flattened into an XML-RPC map; a null return below only happens
            // after handleException returns normally.
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            // The threshold comes from the ServerMonitoringConfiguration module; for example with
            // a threshold of 200 and a total of 350 the timing message is logged at warn, while a
            // total of 150 is logged only when trace is enabled.
            if ( w.isEnabled() ) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                        J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
                int threshold = config.getAverageAuthzResponseTimeWarn();
                // Total time up to a lap labelled "exit", which the threshold is compared against
                // as a whole number.
                int respTime = w.total( "exit" );
                if ( respTime > threshold || logger.isTraceEnabled() ) {
                    logger.warn( w.getLogMsg() );
                }
            }
            // Leaves the StopWatch empty for the next user of the same instance.
            w.reset();
        }
    }


    /**
     * Boolean form of authorizeForApplication: same cached application lookup and ObjectNotFound
     * on an unknown ID, but no timing and false on error once handleException returns.
     */
    public boolean isAuthorizedForApplication( String sessionToken, String appId, String resource,
            String method, Map<String, String> params ) throws XmlRpcException
    {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "isAuthorizedForApplication" );
        try {
            IApplication app = (IApplication)RealmRepository.getInstance().getCachedAuthnObjectById( EnumConstant.ObjectClass.UserApplication, appId );
            if ( app == null ) {
                throw new QueryException.ObjectNotFound( "application=" + appId );
            }
            return as.isAuthorizedForApplication( sessionToken, app, resource, method,
                    params );
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return false;
        } finally {
            ml.exit();
        }
    }
    

    /**
     * Do authorization for multiple entries in one call.
     *
     * @param sessionToken
     * @param authzParams an array of authorization entries.
     * @param params optional general parameters.
     *
     * @return an array of authorization results.
     *
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Object[] authorizeForApplications(
            String sessionToken, Object[] authzParams, Map params ) throws XmlRpcException
    {
        // authzParams.length is read before the try block, so a null array raises
        // NullPointerException here without going through handleException.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "authorizeForApplications", "entries=" + authzParams.length );
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        Object[] results = new Object[ authzParams.length ];
        try {
            // The whole batch is handed to the service in one call and its Object array is
            // returned as is, without translateToXmlRpcType, so each entry must already be an
            // XML-RPC type.
            results = as.authorizeForApplications( sessionToken, authzParams, params );
            return results;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            // Same threshold check as authorizeForApplication; the timing covers the whole batch,
            // so a large batch is compared against the same per-call threshold.
            if ( w.isEnabled() ) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                        J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
                int threshold = config.getAverageAuthzResponseTimeWarn();
                int respTime = w.total( "exit" );
                if ( respTime > threshold || logger.isTraceEnabled() ) {
                    logger.warn( w.getLogMsg() );
                }
            }
            w.reset();
        }

    }


    /**
     * @param sessionToken
     * @param applicationIds if not empty, only these web apps are returned.
     * @param params optional parameters, "remoteAddr" sets the client info.
     * @return map key=appId, value=List of url
     * @throws XmlRpcException
     */
    @SuppressWarnings( {
            "unchecked", "unchecked"
    } )
    public Map<String, List<String>> getWebApplicationUrls( String sessionToken,
            Object[] applicationIds, Map<String,String> params )
            throws XmlRpcException
    {
        // Builds a map from each web application ID to the IDs of its resources, which are treated
        // as its URLs.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "getWebApplicationUrls" );
        // The "remoteAddr" parameter is stored as thread-local client info before the search; this
        // call sits outside the try, so an exception from it is not passed to handleException.
        if ( params != null ) {
            AuthenticationService.setThreadLocalClientInfo( params.get( "remoteAddr" ) );
        }
        try {
            HashMap<String, List<String>> m = new HashMap<String, List<String>>();
            J2seServerContext.getInstance();
            // The criteria always require handlerClass "WebApp"; with IDs ["crm","hr"] they become
            // handlerClass = WebApp AND (id = crm OR id = hr), and an empty array leaves only the
            // handlerClass restriction, which matches every web application.
            Conjunction cr = Restrictions.conjunction();
            cr.add( Restrictions.eq( "handlerClass", "WebApp" ) );
            if ( applicationIds.length > 0 ) {
                Disjunction dis = Restrictions.disjunction();
                for ( Object o : applicationIds ) {
                    // Each element must be a String; any other type throws ClassCastException,
                    // which is caught below and passed to handleException.
                    dis.add( Restrictions.eq( "id", (String)o ) );
                }
                cr.add( dis );
            }
            Session s = Session.restore( sessionToken );
            // Searches UserApplication objects through the session restored above, with the call's
            // params passed through.
            Collection<? extends IBaseObject> apps = gr.findObjectsByCriteria( s, "",
                    cr, EnumConstant.ObjectClass.UserApplication, true, true, params );
            // Each result is cast to Application; enabled state is not checked here, unlike
            // getWebApplications, so disabled web apps are also listed.
            for ( IBaseObject o : apps ) {
                Application app = (Application)o;
                ArrayList<String> urls = new ArrayList<String>();
                for ( BaseObjectTO u : app.getResources() ) {
                    urls.add( u.getId() );
                }
                // A web app with no resources still appears, mapped to an empty list.
                m.put( app.getId(), urls );
            }
            return m;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Return the specified apps if any are given, otherwise return all web apps,
     * namely all enabled UserApplications with handlerClass WebApp.
     *
     * @param sessionToken
     * @param applicationIds if not empty, only interested in these apps. Otherwise get all web apps.
     * @param params optional {"WSAConfiguration" --> "true"} to include the {@link WSAConfiguration}
     * object in the list, and {"WSACEK" --> "true"} to include the {@link WSACEK} object
     * in the list. The two objects are treated as special cases, not the regular
     * Application objects.
     *
     * @return objects of XmlRpcType
     * @throws XmlRpcException
     */
    public Object[] getWebApplications( String sessionToken, Object[] applicationIds,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Returns the requested web applications, optionally preceded by the special
        // WSAConfiguration and WSACEK entries described above.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "getWebApplications" );
        if ( params != null ) {
            // Failure to set the client info is logged and ignored, so the lookup still runs
            // without it.
            try {
                AuthenticationService.setThreadLocalClientInfo( params.get( "remoteAddr" ) );
            } catch ( Throwable e ) {
                logger.error( "in setThreadClientInfo", e );
            }
        }
        try {
            Session s = Session.restore( sessionToken );

            List<ApplicationTO> apps = new ArrayList<ApplicationTO>();

            // The special entries are added before the queried applications, so when requested
            // they are the first elements of the result array.
            if ( params != null ) {
                // Only the exact string "true" enables this entry; any other value or a missing
                // key skips it.
                if ( "true".equals( params.get( "WSAConfiguration" ) ) ) {
                    // If the configuration is not in the cache, nothing is added and no error is
                    // raised.
                    IBaseObject cfg = RealmRepository.getInstance().getCachedAuthnObjectById(
                            EnumConstant.ObjectClass.Configuration, "WSAConfiguration" );
                    if ( cfg != null ) {
                        ApplicationTO ato = new ApplicationTO();
                        ato.setUUID( cfg.getUUID() );
                        ato.setId( cfg.getId() );
                        ato.setName( cfg.getName() );
                        // Every attribute defined for WSAConfiguration is copied with its data
                        // type and encryption flag, using the defined default when no value is
                        // set; attributes whose value is still null are left out.
                        for ( IAttributeDefinition d : WSAConfiguration.ATTRIBUTE_DEFINITIONS ) {
                            Object v = cfg.getAttributeValueWithDefault( d.getName() );
                            if ( v != null ) {
                                ato.setAttributeValue( d.getName(), v, d.getDataType(), d
                                        .getEncryptionFlag() );
                            }
                        }
                        // session idle timeout
                        ato.setAttributeValue( "SessionIdleTimeoutSecs", Integer.valueOf( J2seServerContext
                                .getInstance().getDomain().getSessionIdleTimeoutInSeconds() ),
                                AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO );
                        // Session lifetime from the domain is added next to the idle timeout as an
                        // integer attribute that is not encrypted.
                        ato.setAttributeValue( "SessionLifeTimeSecs", Integer.valueOf( J2seServerContext
                                .getInstance().getDomain().getSessionLifeTimeInSeconds() ),
                                AttributeTO.DataType.INTEGER, AttributeTO.EncryptionFlag.NO );
                        // The feature IDs are sent as a multi-valued string attribute.
                        ato.setAttributeValue( "WSAFeatures", WSAFeatures.getFeatureIds(),
                                AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO );
                        apps.add( ato );
                    }
                }
                if ( "true".equals( params.get( "WSACEK" ) ) ) {
                    // A new WSACEK is filled from the server context and the call's params and
                    // then converted into an ApplicationTO so it travels in the same list as real
                    // applications.
                    WSACEK wsacek = new WSACEK();
                    wsacek.retrieveSessionKeys( J2seServerContext.getInstance(), params );
                    apps.add( wsacek.toApplicationTO() );
                }
            }

            // Positional placeholders keep the IDs out of the query text; for IDs ["a","b"] the
            // query becomes "from UserApplication where handlerClass=? and id in (?,?)" with
            // parameters ["WebApp","a","b"].
            StringBuffer qs = new StringBuffer( "from UserApplication where handlerClass=?" );
            ArrayList<String> qp = new ArrayList<String>();
            qp.add( "WebApp" );
            if ( applicationIds.length > 0 ) {
                qs.append( " and id in (" );
                for ( int i = 0; i < applicationIds.length; i++ ) {
                    // A comma goes before every placeholder except the first, so the list has no
                    // leading or trailing comma.
                    if ( i > 0 ) {
                        qs.append( "," );
                    }
                    qs.append( "?" );
                    // toString() is used, so non-String IDs are accepted and bound by their string
                    // form; a null element throws NullPointerException, which is caught below.
                    qp.add( applicationIds[i].toString() );
                }
                qs.append( ")" );
            }
            // The query runs under the restored session; an empty applicationIds array leaves the
            // "in" clause out and matches every web app.
            Collection<?> apps1 = gr.findByQuery( s, "", qs.toString(), qp,
                    true, params );
            for ( Object o1 : apps1 ) {
                IBaseObject o = (IBaseObject)o1;
                // Disabled applications are dropped here, even when they were named explicitly in
                // applicationIds.
                if ( o.isEnabled() ) {
                    apps.add( (ApplicationTO)((Application)o).toBaseObjectTO() );
                }
            }
            // The whole list, special entries included, is converted into an XML-RPC array of
            // maps.
            return (Object[])MapSerializer.translateToXmlRpcType( apps );
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Find and return the application with the ID.
     * Throws exception if the app is not found.
     *
     * @param sessionToken
     * @param appId
     * @param params
     * @return an instance of ApplicationTO.toMap()
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map findApplicationById( String sessionToken, String appId, Map<String, String> params )
            throws XmlRpcException
    {
        // Unlike most methods here, failures go through exHandler, so a missing application is
        // logged at debug level only.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "findApplicationById" );

        try {
            Session s = Session.restore( sessionToken );
            ApplicationTO to = as.findApplicationById( s, appId, params );
            // The service returns null for an unknown ID; this turns it into an exception so the
            // caller gets an error instead of an empty result.
            if ( to == null ) {
                throw new QueryException.ObjectNotFound();
            }
            return (Map)MapSerializer.translateToXmlRpcType( to );
        } catch ( Throwable t ) {
            // exHandler tells MapSerializer how to log the throwable; everything other than a
            // QueryException is left to MapSerializer.
            MapSerializer.handleException( t, exHandler );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Find the application with these IDs.
     * Non-existing apps are ignored.
     *
     * @param sessionToken
     * @param appIds An array of ID strings
     * @param params
     * @return an array of instances of ApplicationTO.toMap()
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Object[] findApplicationsByIds( String sessionToken, Object[] appIds,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Looks up each ID in turn under one restored session; unknown IDs are skipped, so the
        // result can be shorter than appIds and never holds nulls.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "findApplicationsByIds" );

        try {
            Session s = Session.restore( sessionToken );
            Collection<ApplicationTO> appsTO = new ArrayList<ApplicationTO>();
            for ( Object appId : appIds ) {
                // A non-String element throws ClassCastException, which aborts the whole call
                // rather than only skipping that entry.
                ApplicationTO to = as.findApplicationById( s, (String)appId, params );
                if ( to != null ) {
                    appsTO.add( to );
                }
            }

            return (Object[])MapSerializer.translateToXmlRpcType( appsTO );
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    public Object[] getAccessibleUrls( String sessionToken, String webAppId,
            Map<String, String> params )
            throws XmlRpcException
    {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "getAccessibleUrls" );
        try {
            Session session = Session.restore( sessionToken );
            // URLs are computed for the user authenticated in the restored session, not for any
            // user named by the caller.
            String[] urls = as.getAccessibleUrls( webAppId, session.getAuthenticatedUser() );
            // The String array is copied element by element into a plain Object array of the same
            // length for the XML-RPC return.
            Object[] rs = new Object[ urls.length ];
            System.arraycopy( urls, 0, rs, 0, rs.length );
            return rs;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * The web app IDs are passed on as a comma separated "appId" parameter.
     *
     * @param sessionToken
     * @param webAppIds
     * @param params
     * @return a map of string arrays.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map getAllAccessibleUrls( String sessionToken, Object[] webAppIds,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Logs under the name "getAccessibleUrls", so entries from this method and the single-app
        // method carry the same name.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "getAccessibleUrls" );
        try {
            Session session = Session.restore( sessionToken );
            StringBuilder appId = new StringBuilder();
            // Joins the IDs with commas, for example ["a","b","c"] becomes "a,b,c"; an empty array
            // gives an empty string.
            for ( int i = 0; i < webAppIds.length; i++ ) {
                if ( i > 0 ) {
                    appId.append( ',' );
                }
                appId.append( webAppIds[ i ] );
            }
            // A null params map is replaced so the appId entry can be added; a non-null caller map
            // is changed in place and any existing "appId" entry is overwritten.
            if ( params == null ) {
                params = new HashMap<String, String>();
            }
            params.put( "appId",
                    appId.toString() );
            // The service reads the comma-separated "appId" entry and returns a map from
            // application ID to URL array, which is then translated for XML-RPC.
            Map<String, String[]> urlMap = as.getAccessibleUrls(
                    session.getAuthenticatedUser(), params );
            return (Map)MapSerializer.translateToXmlRpcType( urlMap );
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Get User app secondary accounts for a user.
     * 
     * @param sessionToken
     * @param userIdentity
     * @param appIdentities if empty, all secondary accounts of the user are returned.
     * @param params system and optional parameters.
     * @return an array of {@link SecondaryAccountTO#toMap()}.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Object[] getSecondaryAccounts( String sessionToken, Map userIdentity,
            Object[] appIdentities, Map<String, String> params )
            throws XmlRpcException
    {
        // Reads the user's secondary accounts for UserApplications, identifying the user by store,
        // segment and ID from the userIdentity map.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "getSecondaryAccounts" );
        try {
            BaseObjectIdentityBean boid = BaseObjectIdentityBean.fromMap( userIdentity );
            IUser usr = qs.find_UserById( sessionToken, boid.getStoreId(),
                    boid.getSegmentId(), boid.getId() );
            // An unknown user gives an empty array instead of an error.
            if ( usr == null ) {
                return new Object[ 0 ];
            }
            List<SecondaryAccount> accs = null;
            // With no application identities every secondary account of the user is returned, with
            // both filters null; a null array instead throws NullPointerException, which is caught
            // below.
            if ( appIdentities.length == 0 ) {
                accs = SecondaryAccount.findSecondaryAccounts( usr.getUUID(),
                        null, null );
            } else {
                accs = new ArrayList<SecondaryAccount>();
                for ( int i = 0; i < appIdentities.length; i++ ) {
                    BaseObjectIdentityBean ab = BaseObjectIdentityBean.fromMap( (Map)appIdentities[ i ] );
                    // Applications are looked up in the cached object repository by ID and store;
                    // an unknown application, or one with no account for this user, is skipped
                    // silently.
                    IBaseObject app = J2seServerContext.getInstance().
                            getCachedObjectRepository().getObjectById( EnumConstant.ObjectClass.UserApplication,
                            ab.getId(), ab.getStoreId() );
                    if ( app != null ) {
                        SecondaryAccount acc = SecondaryAccount.findSecondaryAccount( usr.getUUID(),
                                app.getUUID(), app.getObjectClass() );
                        if ( acc != null ) {
                            accs.add( acc );
                        }
                    }
                }
            }
            // Each account is turned into a SecondaryAccountTO and then into a map, keeping the
            // order in which they were found.
            Object[] oo = new Object[ accs.size() ];
            for ( int i = 0; i < oo.length; i++ ) {
                SecondaryAccountTO to = accs.get( i ).toSecondaryAccountTO();
                oo[ i ] = to.toMap();
            }
            return oo;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Get app secondary accounts for a user.
     * 
     * @param sessionToken
     * @param userIdentifier
     * @param appObjectClassString
     * @param appIdentifiers if null or empty, all secondary accounts of the user
     * for the app object class are returned.
     * @param params system and optional parameters.
     * @return an array of {@link SecondaryAccountTO#toMap()}.
     * @throws XmlRpcException
     */
    public Object[] getSecondaryAccounts2( String sessionToken,
            Map<String, Serializable> userIdentifier, String appObjectClassString,
            Object[] appIdentifiers, Map<String, String> params )
            throws XmlRpcException
    {
        // Same as getSecondaryAccounts but for any application object class and with the user
        // given as a UserIdentifier map.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "getSecondaryAccounts2" );
        try {
            Identifiers.UserIdentifier boid = Identifiers.UserIdentifier.fromMap( userIdentifier );
            IUser usr = qs.find_UserById( sessionToken, boid.getStoreId(),
                    boid.getSegmentId(), boid.getId() );
            if ( usr == null ) {
                return new Object[ 0 ];
            }
            // An empty or blank class string means no class filter; a non-empty string that is not
            // an ObjectClass name makes valueOf throw IllegalArgumentException.
            EnumConstant.ObjectClass appObjectClass  = TypeUtil.stringEmpty( appObjectClassString,
                    true ) ? null : EnumConstant.ObjectClass.valueOf( appObjectClassString );
            List<SecondaryAccount> accs = null;
            // Null and empty identifier arrays are both treated as "all accounts", filtered by
            // class when one was given.
            if ( appIdentifiers == null || appIdentifiers.length == 0 ) {
                accs = SecondaryAccount.findSecondaryAccounts( usr.getUUID(), null,
                        appObjectClass );
            } else {
                accs = new ArrayList<SecondaryAccount>();
                for ( Object appIdentity : appIdentifiers ) {
                    Identifiers.BaseObjectIdentifier appIdentifier = Identifiers.BaseObjectIdentifier.fromMap( (Map)appIdentity );
                    String appId = appIdentifier.getId();
                    IBaseObject app = null;
                    // Without a class, or for a blank ID, no lookup happens and the entry is
                    // skipped, so per-application requests with an empty class always return an
                    // empty array.
                    if ( appObjectClass != null && !TypeUtil.stringEmpty( appId, true ) ) {
                        // The store is passed as null here, unlike getSecondaryAccounts, which
                        // passes the identifier's store ID.
                        app = serverContext.getCachedObjectRepository().getObjectById( appObjectClass, appId, null );
                    }
                    if ( app != null ) {
                        SecondaryAccount acc = SecondaryAccount.findSecondaryAccount( usr.getUUID(), app.getUUID(), app.getObjectClass() );
                        if ( acc != null ) {
                            accs.add( acc );
                        }
                    }
                }
            }
            Object[] oo = new Object[ accs.size() ];
            for ( int i = 0; i < oo.length; i++ ) {
                SecondaryAccountTO to = accs.get( i ).toSecondaryAccountTO();
                oo[ i ] = to.toMap();
            }
            return oo;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Save the secondary accounts.
     * Accounts that do not exist yet are created.
     * 
     * @param sessionToken
     * @param userIdentity
     * @param accounts an instance of {@link SecondaryAccountTO#toMap()}
     * @param params system and optional parameters.
     * @return an instance of {@link ResultTO#toMap()}.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map saveSecondaryAccounts( String sessionToken, Map userIdentity, Object[] accounts,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Creates or updates the user's secondary accounts for UserApplications, setting the login
        // ID from each account map.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "saveSecondaryAccounts" );
        try {
            BaseObjectIdentityBean boid = BaseObjectIdentityBean.fromMap( userIdentity );
            IUser usr = qs.find_UserById( sessionToken, boid.getStoreId(),
                    boid.getSegmentId(), boid.getId() );
            // Unlike the read methods, an unknown user is an error here.
            if ( usr == null ) {
                throw new UpdateException.ObjectNotFound( "user id=" + boid.getId() + " segmentId=" + boid.getSegmentId() + " store=" + boid.getStoreId() );
            }
            // check operation's permission
            serverContext.getAuthorizationService().authorize( Session.restore( sessionToken ),
                    AdminOperationTO.OpIdTO.Edit_User, usr, usr.getObjectClass(), null );
            // Work is split in two passes: every account is resolved or created first, and only
            // then are all of them saved, so an unknown application in any entry stops the call
            // before anything is saved.
            List<SecondaryAccountTO> accs = new ArrayList<SecondaryAccountTO>();
            for ( int i = 0; i < accounts.length; i++ ) {
                String appId = SecondaryAccountTO.getAppId(
                        (Map)accounts[ i ] );
                String loginId = SecondaryAccountTO.getId(
                        (Map)accounts[ i ] );
                // Only UserApplication objects are looked up, with no store, so accounts for other
                // application types cannot be saved through this method.
                IBaseObject app = J2seServerContext.getInstance().getCachedObjectRepository().
                        getObjectById( EnumConstant.ObjectClass.UserApplication, appId,
                        null );
                if ( app == null ) {
                    throw new UpdateException.ObjectNotFound( "application id=" + appId );
                }
                SecondaryAccount acc = SecondaryAccount.findSecondaryAccount( usr.getUUID(), app.getUUID(), app.getObjectClass() );
                // A missing account is created through the repository under the restored session
                // and linked to the user and application; it is not saved until the second pass.
                if ( acc == null ) {
                    acc = (SecondaryAccount)gr.create( Session.restore( sessionToken ), EnumConstant.ObjectClass.SecondaryAccount, null, null, params );
                    acc.setUser( usr );
                    acc.setApplication( (IApplication)app );
                }
                // The transfer object is added to the list before its login ID is set; the list
                // holds the same object, so the ID set afterwards is what gets saved.
                SecondaryAccountTO to = acc.toSecondaryAccountTO();
                accs.add( to );
                to.setLoginId( loginId );
            }
            // Saves in the order the accounts were given; a failure part way leaves the earlier
            // saves done.
            for ( int i = 0; i < accs.size(); i++ ) {
                SecondaryAccount.save( accs.get( i ) );
            }
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
        } finally {
            ml.exit();
        }
        // The result is built after the try block and carries no information from the saves.
        ResultTO rs = new ResultTO();
        return (Map)MapSerializer.translateToXmlRpcType( rs );
    }


    /**
     * Save the secondary accounts.
     * Accounts that do not exist yet are created.
     * 
     * @param sessionToken
     * @param userIdentifier
     * @param accounts an instance of {@link SecondaryAccountTO#toMap()}
     * @param params system and optional parameters.
     * @return an instance of {@link ResultTO#toMap()}.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map saveSecondaryAccounts2( String sessionToken,
            Map<String, Serializable> userIdentifier,
            Object[] accounts,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Same as saveSecondaryAccounts but each account map names its application object class,
        // so OAuth clients and SAML service providers can be linked as well.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "saveSecondaryAccounts2" );
        try {
            Identifiers.UserIdentifier boid = Identifiers.UserIdentifier.fromMap( userIdentifier );
            IUser usr = qs.find_UserById( sessionToken, boid.getStoreId(),
                    boid.getSegmentId(), boid.getId() );
            if ( usr == null ) {
                throw new UpdateException.ObjectNotFound( "user id=" + boid.getId() + " segmentId=" + boid.getSegmentId() + " store=" + boid.getStoreId() );
            }
            // check operation's permission
            ISession session = Session.restore( sessionToken );
            serverContext.getAuthorizationService().authorize( session,
                    AdminOperationTO.OpIdTO.Edit_User, usr, usr.getObjectClass(), null );
            List<SecondaryAccountTO> accs = new ArrayList<SecondaryAccountTO>();
            for ( Object account : accounts ) {
                // The application class is read from each account map; a missing or unknown name
                // makes valueOf throw, which stops the call before any save.
                EnumConstant.ObjectClass appObjectClass = EnumConstant.ObjectClass.valueOf(
                        SecondaryAccountTO.getAppObjectClass( (Map)account ) );
                String appId = SecondaryAccountTO.getAppId(
                        (Map)account );
                String loginId = SecondaryAccountTO.getId(
                        (Map)account );
                IBaseObject app = null;
                // A blank application ID skips the lookup and leads straight to the ObjectNotFound
                // below.
                if ( !TypeUtil.stringEmpty( appId, true ) ) {
                    app = serverContext.getCachedObjectRepository().getObjectById( appObjectClass, appId, null );
                }
                if ( app == null ) {
                    throw new UpdateException.ObjectNotFound( "App objectClass=" + appObjectClass + ", appId=" + appId );
                }
                SecondaryAccount acc = SecondaryAccount.findSecondaryAccount(
                        usr.getUUID(), app.getUUID(), app.getObjectClass() );
                if ( acc == null ) {
                    acc = (SecondaryAccount)gr.create( session,
                            EnumConstant.ObjectClass.SecondaryAccount, null, null, params );
                    acc.setUser( usr );
                    // The application is linked through the overload for its type: a
                    // UserApplication or any IApplication first, then OAuthClient, then
                    // SAMLServiceProvider; any other class throws IllegalArgumentException, again
                    // before anything is saved.
                    if ( app.getObjectClass() == EnumConstant.ObjectClass.UserApplication || app instanceof IApplication ) {
                        acc.setApplication( (IApplication)app );
                    } else if ( app.getObjectClass() == EnumConstant.ObjectClass.OAuthClient ) {
                        acc.setApplication( (IOAuthClient)app );
                    } else if ( app.getObjectClass() == EnumConstant.ObjectClass.SAMLServiceProvider ) {
                        acc.setApplication( (ISAMLServiceProvider)app );
                    } else {
                        throw new IllegalArgumentException( "App object class is not supported, appObjectClass=" + appObjectClass );
                    }
                }
                // As in saveSecondaryAccounts, the login ID is set on the same transfer object
                // that is already in the list.
                SecondaryAccountTO to = acc.toSecondaryAccountTO();
                accs.add( to );
                to.setLoginId( loginId );
            }
            // Second pass: all accounts are saved only after every entry has been resolved.
            for ( int i = 0; i < accs.size(); i++ ) {
                SecondaryAccount.save( accs.get( i ) );
            }
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
        } finally {
            ml.exit();
        }
        ResultTO rs = new ResultTO();
        return (Map)MapSerializer.translateToXmlRpcType( rs );
    }


    /**
     * Delete the secondary accounts.
     * Throws exception if an application or account is not found.
     * 
     * @param sessionToken
     * @param userIdentity
     * @param appIdentities
     * @param params system and optional parameters.
     * @return an instance of {@link ResultTO#toMap()}.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map deleteSecondaryAccounts( String sessionToken, Map userIdentity, Object[] appIdentities,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Deletes the user's secondary accounts for the given UserApplications after checking
        // Edit_User permission on the user.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "deleteSecondaryAccounts" );
        try {
            BaseObjectIdentityBean boid = BaseObjectIdentityBean.fromMap( userIdentity );
            IUser usr = qs.find_UserById( sessionToken, boid.getStoreId(),
                    boid.getSegmentId(), boid.getId() );
            if ( usr == null ) {
                throw new UpdateException.ObjectNotFound( "user id=" + boid.getId() + " segmentId=" + boid.getSegmentId() + " store=" + boid.getStoreId() );
            }
            // check operation's permission
            serverContext.getAuthorizationService().authorize( Session.restore( sessionToken ),
                    AdminOperationTO.OpIdTO.Edit_User, usr, usr.getObjectClass(), null );
            // All accounts are resolved first, so an unknown application or a missing account in
            // any entry stops the call before any deletion.
            List<SecondaryAccountTO> accs = new ArrayList<SecondaryAccountTO>();
            for ( int i = 0; i < appIdentities.length; i++ ) {
                BaseObjectIdentityBean aoid = BaseObjectIdentityBean.fromMap( (Map)appIdentities[ i ] );
                // Applications are looked up as UserApplication with no store, whatever store the
                // identity map holds.
                IBaseObject app = J2seServerContext.getInstance().getCachedObjectRepository().
                        getObjectById( EnumConstant.ObjectClass.UserApplication, aoid.getId(), null );
                if ( app == null ) {
                    throw new UpdateException.ObjectNotFound( "application id=" + aoid.getId() );
                }
                SecondaryAccount acc = SecondaryAccount.findSecondaryAccount( usr.getUUID(), app.getUUID(), app.getObjectClass() );
                if ( acc == null ) {
                    throw new UpdateException.ObjectNotFound( "secondary account for appId=" + aoid.getId() );
                }
                accs.add( acc.toSecondaryAccountTO() );
            }
            // Deletes in order; a failure part way leaves the earlier deletions done.
            for ( int i = 0; i < accs.size(); i++ ) {
                SecondaryAccount.delete( accs.get( i ) );
            }
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
        } finally {
            ml.exit();
        }
        ResultTO rs = new ResultTO();
        return (Map)MapSerializer.translateToXmlRpcType( rs );
    }


    /**
     * Delete the specified secondary accounts.
     * Throws exception if an application or account is not found.
     * 
     * @param sessionToken
     * @param userIdentifier
     * @param appObjectClassString
     * @param appIdentifiers an instance of {@link Identifiers.BaseObjectIdentifier} as a map.
     * @param params system and optional parameters.
     * @return an instance of {@link ResultTO#toMap()}.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map deleteSecondaryAccounts2( String sessionToken, Map userIdentifier,
            String appObjectClassString, Object[] appIdentifiers, Map<String, String> params )
            throws XmlRpcException
    {
        // Deletes the user's secondary accounts for applications of one given object class,
        // checking Edit_User permission first.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "deleteSecondaryAccounts2" );
        try {
            Identifiers.UserIdentifier boid = Identifiers.UserIdentifier.fromMap( userIdentifier );
            IUser usr = qs.find_UserById( sessionToken, boid.getStoreId(),
                    boid.getSegmentId(), boid.getId() );
            if ( usr == null ) {
                throw new UpdateException.ObjectNotFound( "user id=" + boid.getId() + " segmentId=" + boid.getSegmentId() + " store=" + boid.getStoreId() );
            }
            // The class is resolved before the permission check, so an invalid class name fails
            // even for callers without permission.
            EnumConstant.ObjectClass appObjectClass  = TypeUtil.stringEmpty( appObjectClassString,
                    true ) ? null : EnumConstant.ObjectClass.valueOf( appObjectClassString );
            // check operation's permission
            ISession session = Session.restore( sessionToken );
            serverContext.getAuthorizationService().authorize( session,
                    AdminOperationTO.OpIdTO.Edit_User, usr, usr.getObjectClass(), null );
            List<SecondaryAccountTO> accs = new ArrayList<SecondaryAccountTO>();
            // A null or blank class, or a blank ID, leaves app null and raises ObjectNotFound, so
            // with no class every non-empty list fails and an empty list deletes nothing.
            for ( Object account : appIdentifiers ) {
                Identifiers.BaseObjectIdentifier appIdentifier = Identifiers.BaseObjectIdentifier.fromMap( (Map)account );
                String appId = appIdentifier.getId();
                IBaseObject app = null;
                if ( appObjectClass != null && !TypeUtil.stringEmpty( appId, true ) ) {
                    app = serverContext.getCachedObjectRepository().getObjectById( appObjectClass, appId, null );
                }
                if ( app == null ) {
                    throw new UpdateException.ObjectNotFound( "App objectClass=" + appObjectClass + ", id=" + appId );
                }
                SecondaryAccount acc = SecondaryAccount.findSecondaryAccount( usr.getUUID(), app.getUUID(), app.getObjectClass() );
                if ( acc == null ) {
                    // The message names the user, class and application so the missing account can
                    // be identified from the error.
                    throw new UpdateException.ObjectNotFound( "Secondary account for userId=" + usr.getId() + ", appObjectClass=" + app.getObjectClass() + ", appId=" + app.getId() );
                }
                accs.add( acc.toSecondaryAccountTO() );
            }
            // Deletion starts only after every entry has a resolved account.
            for ( int i = 0; i < accs.size(); i++ ) {
                SecondaryAccount.delete( accs.get( i ) );
            }
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
        } finally {
            ml.exit();
        }
        ResultTO rs = new ResultTO();
        return (Map)MapSerializer.translateToXmlRpcType( rs );
    }


    /**
     * Read a SAML authentication request.
     * 
     * @param authenticationRequest
     * @param relayState
     * @param params params for audit logging
     * @return a representation of an authn request.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map samlReadAuthnRequest( String authenticationRequest, String relayState, Map<String, String> params )
            throws XmlRpcException
    {
        // Parses a SAML authentication request without a session token; params are only passed on
        // to the service for audit logging.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "samlReadAuthnRequest" );
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        try {
            SAMLAuthnContextTO rs = as.samlReadAuthnRequest( authenticationRequest, relayState, params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            // The exception is logged at error level here before handleException, so it is logged
            // even if handleException only converts it.
            logger.error( "Exception occurred in samlReadAuthnRequest", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            if ( w.isEnabled() ) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                        J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
                // SAML timing is compared against the same authorization response threshold as
                // authorizeForApplication.
                int threshold = config.getAverageAuthzResponseTimeWarn();
                int respTime = w.total( "exit" );
                if ( respTime > threshold || logger.isTraceEnabled() ) {
                    logger.warn( w.getLogMsg() );
                }
            }
            w.reset();
        }
    }


    /**
     * Generate the authentication response for a SAML authn request.
     *
     * @param sessionToken
     * @param authenticationRequest
     * @param relayState
     * @param params
     *
     * @return the response to send back to the consumer.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map samlGenerateAuthnResponse( String sessionToken, String authenticationRequest, String relayState,
            Map<String, String> params )
            throws XmlRpcException
    {
        // Builds the SAML response for an incoming request under the caller's session and returns
        // it as an XML-RPC map.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "samlGenerateAuthnResponse" );
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        try {
            SAMLAuthnResponseTO rs = as.samlGenerateAuthnResponse( sessionToken, authenticationRequest, relayState, params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in samlGenerateAuthnResponse", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            if ( w.isEnabled() ) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                        J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
                int threshold = config.getAverageAuthzResponseTimeWarn();
                int respTime = w.total( "exit" );
                if ( respTime > threshold || logger.isTraceEnabled() ) {
                    logger.warn( w.getLogMsg() );
                }
            }
            w.reset();
        }
    }


    /**
     * Generate the authentication response for IdP-initiated SSO.
     * 
     * @param sessionToken
     * @param spId the ID of the SP application.
     * @param params
     * @return the same structure as samlGenerateAuthnResponse.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map samlGenerateAuthnResponseIdPInitiated( String sessionToken, String spId, Map<String, String> params )
            throws XmlRpcException
    {
        // IdP-initiated form: no incoming request, only the service provider ID, which is also
        // passed to the MethodLogger.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "samlGenerateAuthnResponseIdPInitiated", spId );
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        try {
            SAMLAuthnResponseTO rs = as.samlGenerateAuthnResponseIdPInitiated( sessionToken, spId, params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in samlGenerateAuthnResponseIdPInitiated", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            if ( w.isEnabled() ) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                        J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
                int threshold = config.getAverageAuthzResponseTimeWarn();
                int respTime = w.total( "exit" );
                if ( respTime > threshold || logger.isTraceEnabled() ) {
                    logger.warn( w.getLogMsg() );
                }
            }
            w.reset();
        }
    }




    /**
     * Generate the authentication response for IdP-initiated SSO.
     * 
     * @param sessionToken
     * @param spId the ID of the SP application.
     * @param relayState
     * @param attributes name/value pairs to pass along
     * @param params
     * @return the same structure as samlGenerateAuthnResponse.
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map samlGenerateAuthnResponseIdPInitiatedEx( String sessionToken, String spId, String relayState,
            Map<String, String> attributes, Map<String, String> params )
            throws XmlRpcException
    {
        // Extended IdP-initiated form that also passes a relay state and extra name/value
        // attributes to the service.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "samlGenerateAuthnResponseIdPInitiatedEx", spId, relayState );
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        try {
            SAMLAuthnResponseTO rs = as.samlGenerateAuthnResponseIdPInitiatedEx( sessionToken, spId, relayState, attributes, params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in samlGenerateAuthnResponseIdPInitiatedEx", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            if ( w.isEnabled() ) {
                ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                        J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
                int threshold = config.getAverageAuthzResponseTimeWarn();
                int respTime = w.total( "exit" );
                if ( respTime > threshold || logger.isTraceEnabled() ) {
                    logger.warn( w.getLogMsg() );
                }
            }
            w.reset();
        }
    }


    /**
     * Process an OAuth2 Authorization Request.
     *
     * @param sessionToken
     * @param clientId
     * @param responseType
     * @param redirectUri
     * @param scope
     * @param params
     *
     * @return a map serialized from OAuthResponseTO.
     * 
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map oauthProcessAuthorizationRequest( String sessionToken, String clientId, String responseType,
            String redirectUri, String scope, Map<String, String> params )
            throws XmlRpcException
    {
        // The client, response type, redirect URI and scope are all passed to the MethodLogger, so
        // they appear in its entry log.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger,
                "oauthProcessAuthorizationRequest", clientId, responseType, redirectUri, scope );
        StopWatch w = StopWatch.getInstance();
        if ( logger.isDebugEnabled() ) {
            w.setEnabled( true );
        }
        w.reset();
        try {
            OAuthResponseTO rs = as.oauthProcessAuthorizationRequest( sessionToken, clientId,
                    responseType, redirectUri, scope, params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in oauthProcessAuthorizationRequest", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
            if ( w.isEnabled() ) {
                // The threshold check is wrapped so that a failure reading the monitoring
                // configuration is logged at info and does not replace the return value or
                // exception of the call.
                try {
                    // Reads the same ServerMonitoringConfiguration threshold as the other timed
                    // methods, through the helper below.
                    int threshold = getAverageAuthzResponseTimeWarn();
                    int respTime = w.total( "exit" );
                    if ( respTime > threshold || logger.isTraceEnabled() ) {
                        logger.warn( w.getLogMsg() );
                    }
                } catch ( Throwable t ) {
                    logger.info( "Failed to calculate average response time", t );
                }
            }
            w.reset();
        }
    }


    /**
     * Return user info for a user login. This method requires an access
     * token from the resource owner.
     *
     * @param accessToken
     * @param expectedClientId
     * @param userTemplate optional.
     * @param params optional.
     *
     * @return resource owner information.
     *
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map oauthGetUserInfo( String accessToken, String expectedClientId, Map userTemplate,
            Map<String, String> params )
            throws XmlRpcException
    {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "oauthGetUserInfo" );
        
        try {
            // The template is optional; when given, the XML-RPC map is converted into a
            // UserInfoBean before it is passed on, otherwise null is passed.
            UserInfoBean tplt = null;
            if ( userTemplate != null ) {
                tplt = (UserInfoBean)MapSerializer.convertFromXmlRpcType( UserInfoBean.class,
                        null, userTemplate );
            }
            // The access token and expected client ID go to the service unchanged, and its
            // UserInfoBean is translated back into a map.
            UserInfoBean rs = as.oauthGetUserInfo( accessToken, expectedClientId, tplt, params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in oauthGetUserInfo", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Get the secondary account login ID of the user for the given application.
     * 
     * @param accessToken
     * @param expectedClientId
     * @param params optional.
     *
     * @return secondary account login ID
     *
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public String oauthGetUserSecondaryAccount( String accessToken, String expectedClientId,
            Map<String, String> params )
            throws XmlRpcException
    {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "oauthGetUserSecondaryAccount" );
        
        try {
            // The service's login ID string is returned directly; a null is returned only after
            // handleException returns normally.
            return as.oauthGetUserSecondaryAccount( accessToken, expectedClientId, params );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in oauthGetUserSecondaryAccount", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * Verify an access token.
     *
     * @param accessToken
     * @param expectedClientId
     * @param params optional.
     * 
     * @return true if token is valid.
     *
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public boolean oauthVerifyAccessToken( String accessToken, String expectedClientId, Map<String, String> params )
            throws XmlRpcException
    {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "oauthVerifyAccessToken" );
        StopWatch w = StopWatch.getInstance();
        // Unlike the other timed methods, timing is always on here, whatever the log level.
        w.setEnabled( true );
        w.reset();
        
        try {
            return as.oauthVerifyAccessToken( accessToken, expectedClientId, params );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in oauthVerifyAccessToken", t );
            MapSerializer.handleException( t );
            return false;
        } finally {
            ml.exit();
            int respTime = w.total( "exit" );
            // The total is compared with a fixed 8 rather than the configured threshold, and the
            // message is logged at info instead of warn.
            if ( respTime > 8 || logger.isTraceEnabled() ) {
                logger.info( w.getLogMsg() );
            }
            w.reset();
        }
    }


    /**
     * Return an OAuth client info object.
     * 
     * @param sessionToken
     * @param clientId
     * @param template
     * @param params
     *
     * @return client info.
     *
     * @throws XmlRpcException
     */
    @SuppressWarnings( "unchecked" )
    public Map oauthGetClientInfo( String sessionToken, String clientId, Map template,
            Map<String, String> params )
            throws XmlRpcException
    {
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter( logger, "oauthGetClientInfo" );
        
        try {
            BaseObjectInfoBean tplt = null;
            if ( template != null ) {
                 // The optional template is converted into a BaseObjectInfoBean the same way as in
                 // oauthGetUserInfo; null passes null to the service.
                 tplt = (BaseObjectInfoBean)MapSerializer.convertFromXmlRpcType( BaseObjectInfoBean.class,
                         null, template );
            }
            BaseObjectInfoBean rs = as.oauthGetClientInfo( sessionToken, clientId, tplt,
                    params );
            return (Map)MapSerializer.translateToXmlRpcType( rs );
        } catch ( Throwable t ) {
            logger.error( "Exception occurred in oauthGetClientInfo", t );
            MapSerializer.handleException( t );
            return null;
        } finally {
            ml.exit();
        }
    }


    /**
     * @return the authorization response time warning threshold from the server monitoring configuration.
     */
    private int getAverageAuthzResponseTimeWarn()
    {
        // Cast to ServerMonitoringConfiguration; if the module handler is missing, the call below
        // throws NullPointerException, which oauthProcessAuthorizationRequest catches.
        ServerMonitoringConfiguration config = (ServerMonitoringConfiguration)
                J2seServerContext.getInstance().getModuleHandler( EnumConstant.ObjectClass.Configuration, "ServerMonitoringConfiguration" );
        return config.getAverageAuthzResponseTimeWarn();
    }


    /**
     * Looks the user up by UUID if given, otherwise by ID.
     *
     * @return the user, or null if neither UUID nor ID is given.
     */
    private IUser findUser( String sessionToken, String uuid,
            String userStoreId, String segmentId, String userId )
    {
        // A UUID takes priority and the store and segment are then ignored; for example with both
        // a UUID and an ID given, only the UUID is used, and with neither given null is returned
        // without a query.
        if ( uuid != null ) {
            return qs.find_UserByUUID( sessionToken, null, uuid );
        } else if ( userId != null ) {
            return qs.find_UserById( sessionToken, userStoreId,
                    segmentId, userId );
        }
        return null;
    }


    private Map toMap( String sessionToken, ImpersonationRule r )
    {
        // Builds the map of one rule, adding readable user IDs next to the stored UUIDs.
        MapWrapper m = new MapWrapper();
        m.set( "impersonatedUUID", r.getImpersonatedUUID() );
        m.set( "impersonatorUUID", r.getImpersonatorUUID() );
        // A user that cannot be found just leaves its ID key out of the map.
        IUser u = findUser( sessionToken, r.getImpersonatedUUID(), null, null, null );
        if ( u != null ) {
            m.set( "impersonatedId", u.getId() );
        }
        u = findUser( sessionToken, r.getImpersonatorUUID(), null, null, null );
        if ( u != null ) {
            m.set( "impersonatorId", u.getId() );
        }
        m.set( "sequence", r.getSequence() );
        m.set( "startTime", r.getStartTime() );
        m.set( "endTime", r.getEndTime() );
        // The application ID set is copied into a String array; an empty set leaves the
        // "essoAppIds" key out, and HashSet order means the array order is not fixed.
        HashSet<String> ids = r.getEssoAppIds();
        if ( ids.size() > 0 ) {
            String[] ss = new String[ ids.size() ];
            int i = 0;
            for ( String id : ids ) {
                ss[ i++ ] = id;
            }
            m.set( "essoAppIds", ss );
        }
        return m.toMap();
    }


    /**
     * Params for search are:
     * impersonatedUUID_eq, impersonatorUUID_eq,
     * impersonatedStoreId_eq, impersonatorStoreId_eq,
     * impersonatedSegmentId_eq, impersonatorSegmentId_eq,
     * impersonatedId_eq, impersonatorId_eq
     *
     * @param sp
     * @return Array of maps of ImpersonationRule
     */
    @SuppressWarnings( "unchecked" )
    public Object[] findImpersonationRules( String sessionToken, Map sp )
            throws XmlRpcException
    {
        // Both users must be named, so the search always covers exactly one impersonated and
        // impersonator pair; this method has no MethodLogger.
        IServerContext cx = J2seServerContext.getInstance();
        ImpersonationRepository repo = new ImpersonationRepository( cx );
        try {
            IUser impersonated = findUser( sessionToken, (String)sp.get( "impersonatedUUID_eq" ),
                    (String)sp.get( "impersonatedStoreId_eq" ),
                    (String)sp.get( "impersonatedSegmentId_eq" ),
                    (String)sp.get( "impersonatedId_eq" ) );
            IUser impersonator = findUser( sessionToken, (String)sp.get( "impersonatorUUID_eq" ),
                    (String)sp.get( "impersonatorStoreId_eq" ),
                    (String)sp.get( "impersonatorSegmentId_eq" ),
                    (String)sp.get( "impersonatorId_eq" ) );
            // The impersonated user is checked first, so when both are missing the error names
            // only the impersonated one.
            if ( impersonated == null ) {
                throw new QueryException.ObjectNotFound( "Impersonated user not found" );
            }
            if ( impersonator == null ) {
                throw new QueryException.ObjectNotFound( "Impersonator user not found" );
            }

            ImpersonationRepository.SearchParams spms = new ImpersonationRepository.SearchParams();
            spms.impersonatedUUID_eq = impersonated.getUUID();
            spms.impersonatorUUID_eq = impersonator.getUUID();
            // The session is restored only here, after both user lookups have used the raw token.
            List<ImpersonationRule> ruls = repo.find( Session.restore( sessionToken ), spms, true );
            Object[] oo = new Object[ ruls.size() ];
            for ( int i = 0; i < oo.length; i++ ) {
                // Each rule costs two more user lookups in toMap to add the readable IDs.
                oo[ i ] = toMap( sessionToken, ruls.get( i ) );
            }

            return oo;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return null;
        }
    }


    /**
     * 
     * @param specs
     * @return true if succeeded.
     */
    public boolean saveImpersonationRule( String sessionToken, Map specs )
            throws XmlRpcException
    {
        // The specs map is wrapped so values can be read typed; this wrapping sits outside the try
        // block.
        MapWrapper m = new MapWrapper();
        m.setFrom( specs );
        try {
            IServerContext cx = J2seServerContext.getInstance();
            ImpersonationRepository repo = new ImpersonationRepository( cx );
            IUser impersonated = findUser( sessionToken, m.getString( "impersonatedUUID" ),
                    m.getString( "impersonatedStoreId" ),
                    m.getString( "impersonatedSegmentId" ),
                    m.getString( "impersonatedId" ) );
            IUser impersonator = findUser( sessionToken, m.getString( "impersonatorUUID" ),
                    m.getString( "impersonatorStoreId" ),
                    m.getString( "impersonatorSegmentId" ),
                    m.getString( "impersonatorId" ) );
            if ( impersonated == null ) {
                throw new QueryException.ObjectNotFound( "Impersonated user not found" );
            }
            if ( impersonator == null ) {
                throw new QueryException.ObjectNotFound( "Impersonator user not found" );
            }
            ImpersonationRule rul = new ImpersonationRule();
            rul.setImpersonatedUUID( impersonated.getUUID() );
            rul.setImpersonatorUUID( impersonator.getUUID() );
            // The impersonator's object class name is stored with the rule, taken from the user
            // found, not from the specs.
            rul.setImpersonatorObjectClass( impersonator.getObjectClass().name() );
            rul.setSequence( m.getint( "sequence" ) );
            rul.setStartTime( m.getDate( "startTime" ) );
            rul.setEndTime( m.getDate( "endTime" ) );
            String[] ss = m.getStrings( "essoAppIds" );
            // A missing "essoAppIds" entry gives null, and the loop then runs zero times, so the
            // rule is saved without target objects.
            for ( int i = 0; ss != null && i < ss.length; i++ ) {
                IBaseObject app = cx.getCachedObjectRepository().getObjectById(
                        EnumConstant.ObjectClass.ESSOApplication, ss[ i ], null );
                // Every ID must be a cached ESSOApplication; an unknown one stops the call before
                // the rule is saved.
                if ( app == null ) {
                    throw new QueryException.ObjectNotFound( "ESSOApplication " + ss[ i ] );
                }
                ImpersonationRule.TargetObject to = new ImpersonationRule.TargetObject( rul );
                to.setObjectClass( app.getObjectClass().name() );
                to.setObjectUUID( app.getUUID() );
                rul.getTargetObjects().add( to );
            }

            // The rule and its target objects are saved together in one repository call under the
            // restored session.
            repo.save( Session.restore( sessionToken ), rul );
            return true;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return false;
        }
    }


    public boolean deleteImpersonationRule( String sessionToken, String impersonatedUUID,
            String impersonatorUUID, int sequenceNumber )
            throws XmlRpcException
    {
        try {
            IServerContext cx = J2seServerContext.getInstance();
            ImpersonationRepository repo = new ImpersonationRepository( cx );
            Session session = Session.restore( sessionToken );

            // The rule passed to delete carries only the two UUIDs as given, the sequence number
            // and the User object class; no users are looked up, so the UUIDs are not checked
            // against existing users.
            ImpersonationRule rul = new ImpersonationRule();
            rul.setImpersonatedUUID( impersonatedUUID );
            rul.setImpersonatorUUID( impersonatorUUID );
            rul.setImpersonatorObjectClass( EnumConstant.ObjectClass.User.name() );
            rul.setSequence( sequenceNumber );

            repo.delete( session, rul );
            return true;
        } catch ( Throwable t ) {
            MapSerializer.handleException( t );
            return false;
        }
    }


    /**
     * Used only by findApplicationById: it logs any QueryException at debug level with its class
     * name and message and returns true, and returns false for every other throwable without
     * logging it; what MapSerializer does with that result is decided there.
     */
    private static MapSerializer.IExceptionHandler exHandler = new MapSerializer.IExceptionHandler() {

        public boolean log( Logger logger, Throwable t )
        {
            if ( t instanceof QueryException ) {
                logger.debug( t.getClass().getSimpleName() + ": " + t.getMessage() );
                return true;
            }
            return false;
        }
    };

}

/*
 * Servlet filter that starts the embedded server once per JVM at init, then tags each HTTP request
 * with client details in ThreadLocalClientInfo before passing it down the chain. init reads six
 * comma-separated URL lists. For each request, the inner UrlInfo picks the first group whose entry
 * appears inside the request URI. Browser-facing groups record the caller address and a client
 * type. XML-RPC and SOAP requests also resolve a client certificate, either the container's or one
 * loaded from a configured file, to a user by its subject DN. start and stop share the static
 * server_started flag and are synchronized on the class.
 */
package com.galtenex.am.server;

import com.galtenex.am.core.IUser;
import com.galtenex.am.dto.bean.IdName;
import com.galtenex.am.server.service.AuthenticationService;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Embeddable AccessMatrix Server Filter.
 */
public class EmbeddableServerContextFilter implements Filter {
    private static final Logger logger = Logger.getLogger(EmbeddableServerContext.class);

    /**
     * Shared by all filter instances in the class loader, so a second instance or a later init
     * does not start the server again; it is set only after J2seServerContext.main returns.
     */
    private static boolean server_started = false;

    /**
     * Each array holds the raw pieces of a comma-split init parameter, matched as substrings of
     * the request URI.
     */
    private String[] urls_adminConsole; // Admin Console
    private String[] urls_ssf; // SSF
    private String[] urls_ucm; // Unified Credential Management
    private String[] urls_xmlrpc; // XML-RPC
    private String[] urls_idm; // IDM
    private String[] urls_soap; // Web Services

    /**
     * Stays null when no file path is configured or loading failed.
     */
    private X509Certificate $simCert;

    private String           $simCert_file;

    /**
     * Marks that $simCert_init has run; it is set before the file is read, so $simCert_do does not
     * retry a failed load.
     */
    private Date             $simCert_initTime;

    @Override
    public void init(FilterConfig config) throws ServletException {
        logger.info("Embeddable Server Context init");
        // Exceptions from config reading, server start or certificate loading are only printed, so
        // the filter stays in service; if start throws, $simCert_init is skipped and later runs
        // from $simCert_do with no FilterConfig.
        try {
            this.urls_adminConsole = readUrlsConfig(config, "urls-adminconsole", "/wpe");
            this.urls_ssf = readUrlsConfig(config, "urls-ssf", "/ssf");
            this.urls_ucm = readUrlsConfig(config, "urls-ucm", "/ucm");
            this.urls_xmlrpc = readUrlsConfig(config, "urls-xmlrpc", "/wpe/xmlrpc,/wpe/rpc/post,/xmlrpc");
            this.urls_soap = readUrlsConfig(config, "urls-soap", "/soap");
            this.urls_idm = readUrlsConfig(config, "urls-idm", "/wpe,/idmssf");
            // Start server
            start();
            // Init $simCert
            $simCert_init(config);
        } catch (Exception exc) {
            System.err.println("ERROR IN STARTING ACCESSMATRIX SERVER");
            exc.printStackTrace();
        }
    }

    /**
     * Read URL config
     *
     * @param config Filter Config
     * @param initparam Name
     * @param defaultValue Default value
     * @return array of URL's
     */
    private static String[] readUrlsConfig(FilterConfig config, String initparam, String defaultValue) {
        String value = config.getInitParameter(initparam);
        if (value == null || value.trim().length() == 0) {
            value = defaultValue;
        }
        // The default applies only when the whole parameter is blank; pieces are not trimmed, so
        // "/wpe, /ssf" yields "/wpe" and " /ssf", and the empty piece from "/a,,/b" matches every
        // URI.
        return value.split(",");
    }

    /**
     * Check which type of URL
     */
    private class UrlInfo {
        /**
         * At most one flag is set per request; all stay false when the URI is null or matches no
         * group.
         */
        boolean isAdminConsole = false;
        boolean isSsf = false;
        boolean isIdm = false;
        boolean isUcm = false;
        boolean isXmlRpc = false;
        boolean isSoap = false;

        /**
         * Size up request by its URI; only the first matching type is set.
         */
        public UrlInfo(HttpServletRequest req) {
            String uri = req.getRequestURI();
            if (uri == null) {
                return;
            }
            // Check XML-RPC first: its URLs overlap with the Admin Console ones.
            isXmlRpc = matches(uri, urls_xmlrpc);
            // With the defaults, "/ctx/wpe/xmlrpc" contains both "/wpe/xmlrpc" and "/wpe"; this
            // early return keeps it XML-RPC rather than Admin Console.
            if (isXmlRpc) {
                return;
            }
            isSoap = matches(uri, urls_soap);
            if (isSoap) {
                return;
            }
            // Then check Admin Console
            isAdminConsole = matches(uri, urls_adminConsole);
            if (isAdminConsole) {
                return;
            }
            isSsf = matches(uri, urls_ssf);
            if (isSsf) {
                return;
            }
            // With the defaults, "/wpe" in the IDM list is never reached because Admin Console
            // already claimed it, so only URIs containing "/idmssf" become IDM; "/idmssf" does not
            // contain "/ssf", so SSF does not take it.
            isIdm = matches(uri, urls_idm);
            if (isIdm) {
                return;
            }
            isUcm = matches(uri, urls_ucm);
            if (isUcm) {
                return;
            }
        }
    }

    /**
     * Check whether match specified urls or not.
     *
     * @param uri URI to be check.
     * @param urls urls with some pattern.
     *
     * @return True if the URI contains any of the urls, false otherwise.
     */
    private static boolean matches(String uri, String[] urls) {
        // Plain substring test anywhere in the URI, not a prefix check: "/app/ssf/x" and "/x/ssf"
        // both match "/ssf"; an empty list returns false.
        for (String url : urls) {
            if (uri.indexOf(url) != -1) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /**
     * Start Server contexts.
     */
    public static synchronized void start() throws Exception {
        // The empty first argument keeps main from taking its -version early return; main exits
        // the JVM when start fails, so reaching the next line means the server started.
        if (!server_started) {
            J2seServerContext.main(new String[] { "" });
            server_started = true;
        }
    }

    /**
     * Stop server contexts.
     */
    public static synchronized void stop() {
        if (server_started) {
            // The flag is cleared only when a service context was found; otherwise it stays set
            // and start will not run main again.
            BaseServerContext server = (BaseServerContext) ServletUtil.getServiceContext();
            if (server != null) {
                server.stop();
                server_started = false;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest arg0, ServletResponse arg1, FilterChain arg2) throws java.io.IOException,
            ServletException {
        try {
            if (arg0 instanceof HttpServletRequest) {
                HttpServletRequest req = (HttpServletRequest) arg0;
                UrlInfo urlInfo = new UrlInfo(req);
                // Runs for every HTTP request, before the group check, so a request that matches
                // no group reaches the chain with only the reset state.
                ThreadLocalClientInfo.getInstance().reset();
                if (urlInfo.isAdminConsole || urlInfo.isSsf || urlInfo.isUcm || urlInfo.isIdm) {
                    ThreadLocalClientInfo.getInstance().setClientId(req.getRemoteAddr());
                    ThreadLocalClientInfo.getInstance().setUserIPAddr(req.getRemoteAddr());
                    // Client types by group: Admin Console 1, SSF 5, UCM 8, IDM 115; below,
                    // XML-RPC 2 and SOAP 7.
                    if (urlInfo.isAdminConsole) {
                        ThreadLocalClientInfo.getInstance().setClientType(1);
                        ThreadLocalClientInfo.getInstance().setServerURL(
                                req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort()
                                        + req.getContextPath());
                    } else if (urlInfo.isSsf) {
                        ThreadLocalClientInfo.getInstance().setClientType(5);
                    } else if (urlInfo.isUcm) {
                        ThreadLocalClientInfo.getInstance().setClientType(8);
                    } else if (urlInfo.isIdm) {
                        ThreadLocalClientInfo.getInstance().setClientType(115);
                    }
                } else if (urlInfo.isXmlRpc || urlInfo.isSoap) {
                    // Browser groups store the address with setUserIPAddr, service groups with
                    // setRemoteAddr; the client id starts as the remote address and may be
                    // replaced by a user id below.
                    ThreadLocalClientInfo.getInstance().setClientId(req.getRemoteAddr());
                    ThreadLocalClientInfo.getInstance().setRemoteAddr(req.getRemoteAddr());
                    if (urlInfo.isXmlRpc) {
                        ThreadLocalClientInfo.getInstance().setClientType(2);
                    } else if (urlInfo.isSoap) {
                        ThreadLocalClientInfo.getInstance().setClientType(7);
                    }
                    // A container-supplied client certificate takes precedence; the simulated one
                    // is added only when TLS gave none, and always on plain HTTP.
                    if (req.isSecure()) {
                        // Check SSL Client Authentication
                        X509Certificate anyCert = getX509CertificateFromHttpRequest(req);
                        if (anyCert == null) {
                            $simCert_do(req);
                        }
                    } else {
                        // Check simulated certificate if any for unsecure http
                        $simCert_do(req);
                    }
                    // Check X509Certificate
                    X509Certificate c = getX509CertificateFromHttpRequest(req);
                    // The attribute is read again after $simCert_do, so this sees either the
                    // container certificate or the simulated one.
                    if (c != null) {
                        ThreadLocalClientInfo.getInstance().setCertificate(c);
                        // Get User
                        String dn = c.getSubjectDN().getName();
                        IUser user = AuthenticationService.getUserFromDN(dn, null);
                        // When the subject DN maps to a user, the client id switches from the
                        // remote address to the user id.
                        if (user != null) {
                            ThreadLocalClientInfo.getInstance().setClientId(user.getId());
                            ThreadLocalClientInfo.getInstance().setAgentSessionIdentity(
                                    new IdName(user.getId(), user.getName(), user.getUUID()));
                        }
                    }
                }
            }
        } catch (Exception exc) {
            logger.error("Embeddable Server Context doFilter:" + exc.getMessage());
        }
        // Reached even after a failure above, which was logged by message only, so tagging never
        // keeps a request from the chain.
        if (arg2 != null) {
            arg2.doFilter(arg0, arg1);
        }
    }

    /**
     * Get client certificate from HttpServletRequest
     *
     * @param pRequest HttpServletRequset.
     * @return client certificate.
     */
    private static X509Certificate getX509CertificateFromHttpRequest(HttpServletRequest pRequest) {
        X509Certificate[] certs = (X509Certificate[]) pRequest
                .getAttribute("javax.servlet.request.X509Certificate");
        // Per the servlet spec the array starts with the client's own certificate, so element 0
        // supplies the subject DN; a null or empty array means no certificate.
        if (certs != null && certs.length >= 1) {
            return certs[0];
        }
        return null;
    }

    /**
     * Initialize $simCert from cfg or system properties.
     *
     * @param cfg FilterConfiguration.
     * @throws ServletException
     */
    private void $simCert_init(FilterConfig cfg) throws ServletException {
        /*
         * Look for java system property $simCert.file which points to a file in
         * disk that contains the certificate to simulate.
         *
         * e.g.
         * -Dcom.isprint.am.server.xmlrpc.XmlRpcServlet.$simCert.file=/path/to/cert.pem
         *
         * Filter configurations in web.xml can shadow the global system
         * property.
         */
        $simCert_file = null;
        if (cfg != null) {
            // The init parameter wins, then the XML-RPC system property, then the SOAP one; when
            // called from $simCert_do, cfg is null and only the system properties count.
            $simCert_file = cfg.getInitParameter("$simCert.file");
        }
        $simCert_initTime = new Date();
        if ($simCert_file == null) {
            $simCert_file = System.getProperty("com.galtenex.am.server.xmlrpc.XmlRpcServlet.$simCert.file");
        }
        if ($simCert_file == null) {
            $simCert_file = System.getProperty("com.galtenex.am.server.soap.WrappedWSServlet.$simCert.file");
        }
        // An empty path counts as not configured and leaves $simCert null.
        if ($simCert_file != null && $simCert_file.length() > 0) {
            System.out.println("Loading simulated certificate (if any) from file=" + $simCert_file);
            logger.info("Loading simulated certificate (if any) from file=" + $simCert_file);
            CertificateFactory cf;
            try {
                cf = CertificateFactory.getInstance("X.509");
                $simCert = (X509Certificate) cf.generateCertificate(new FileInputStream($simCert_file));
            } catch (Throwable e) {
                e.printStackTrace();
                logger.error("Failed to load simulated certificate", e);
                // Raised as ServletException, but init catches it, so a bad file only leaves
                // $simCert null.
                throw new ServletException(e);
            }
        }
    }

    /**
     * Handle $simCert, by loading it from disk once and inserting it into the
     * HttpServletRequest.
     */
    private void $simCert_do(HttpServletRequest request) {
        try {
            // Lazy path for when init never reached $simCert_init, for example because start
            // threw.
            if ($simCert_initTime == null) {
                $simCert_init(null);
            }
            if ($simCert != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("X509Certificate <SIMULATED:" + $simCert_file + "> found and set: sernum="
                            + $simCert.getSerialNumber().toString(16) + " issuer={" + $simCert.getIssuerDN().getName()
                            + "} subject={" + $simCert.getSubjectDN().getName() + "}");
                }
                // Overwrites the standard certificate attribute with a one-element array so
                // getX509CertificateFromHttpRequest reads it like a container certificate; the
                // second attribute records the source file.
                request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { $simCert });
                request.setAttribute("javax.servlet.request.X509Certificate.$simCert_file", $simCert_file);
            }
        } catch (Throwable e) {
            // Errors are printed and swallowed; the request then continues without a simulated
            // certificate.
            e.printStackTrace();
        }
    }

}

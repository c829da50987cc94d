package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServletUtil;
import com.galtenex.am.server.ThreadLocalClientInfo;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;

/**
 * XML-RPC Servlet.  This exports the services as XML-RPC calls.  This is extended
 * from the Apache implementation in order to provide an HTTP POST API in addition
 * to regular XML-RPC using the Apache implementation.
 * <br>
 * The in-JVM server is only started by this servlet when the init parameter
 * "AccessMatrix.startServer" is "true".
 * HTTP "keep alive" is offered using "Connection: keep-alive" header parameters,
 * configured through the "XmlRpcServlet.Keep-Alive" context parameter.
 */
public class XmlRpcServlet extends org.apache.xmlrpc.webserver.XmlRpcServlet {

  private static final Logger logger = Logger.getLogger(XmlRpcServlet.class);
 
  private static final long serialVersionUID = 1L;

  /** Configure the service handlers */
  @Override
  protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
    phm.addHandler("AuthenticationService", XmlRpcAuthnService.class);
    phm.addHandler("ESSOService", XmlRpcESSOService.class);
    phm.addHandler("AuthorizationService", XmlRpcAuthzService.class);
    phm.addHandler("PasswordService", XmlRpcPasswordService.class);
    phm.addHandler("QueryService", XmlRpcQueryService.class);
    phm.addHandler("UpdateService", XmlRpcUpdateService.class);
    phm.addHandler("TokenService", XmlRpcTokenService.class);
    phm.addHandler("BiometricService", XmlRpcBiometricService.class);
    phm.addHandler("ReportService", com.galtenex.am.server.service.ReportService.class);
    phm.addHandler("AuditService", XmlRpcAuditService.class);
    phm.addHandler("PDFMailerService", XmlRpcPDFMailerService.class);

    // Load additional component/libraries
    try {
      // All optional handlers share one try block: the first missing class stops registration of
      // every handler listed after it, and only a log entry records it. The external ASA handler,
      // which may be absent, therefore comes last.
      phm.addHandler("CSVProvisioningService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcCsvProvisioningService"));
      phm.addHandler("DataProtectionService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcDataProtectionService"));
      phm.addHandler("SecureAuthenticationService", Class.forName(
        "com.galtenex.am.server.xmlrpc.DynSesXmlRpcAuthnService"));
      phm.addHandler("SecureAuthorizationService", Class.forName(
        "com.galtenex.am.server.xmlrpc.DynSesXmlRpcAuthzService"));
      // Registering DataProtectionService a second time with the same class replaces the earlier
      // mapping and has no further effect.
      phm.addHandler("DataProtectionService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcDataProtectionService"));
      phm.addHandler("PinMailerService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcPinMailerService"));
      phm.addHandler("UCMService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcUCMService"));
      phm.addHandler("PkiService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcPkiService"));    
      phm.addHandler("ContextualAuthnService", Class.forName(
        "com.galtenex.am.server.xmlrpc.XmlRpcContextualAuthnService"));    
      phm.addHandler("ASAService", Class.forName(
        "com.galtenex.accessmatrix.serviceapi5.XmlRpcASAService"));
    } catch (ClassNotFoundException e) {
      logger.error("WARN: XmlRpcServlet cannot load class: " + e.getMessage());
    } catch (Exception e) {
      throw new XmlRpcException(e.getMessage(), e);
    }
    
    // Custom handlers given as "name class" pairs in a system property
    String serviceHandlers = System.getProperty(
      "com.galtenex.am.server.xmlrpc.XmlRpcServlet.serviceHandlers");
    if (serviceHandlers != null) {
      // Names and classes may be separated by whitespace or commas, e.g. "Foo com.x.Foo, Bar
      // com.x.Bar" yields two handlers.
      String[] parts = serviceHandlers.trim().split("[\\s,]+");
      for (int index = 0; index < parts.length; ) {
        String hname = parts[index];
        // A trailing name with no class is ignored instead of failing startup.
        if (index + 1 >= parts.length) break;
        String hclass = parts[index + 1];
        try {
          phm.addHandler(hname, Class.forName(hclass));
          logger.info("Added custom service "  + hname + " -> " + hclass);
          index += 2;
        } catch (RuntimeException e) {
          // just rethrow
          throw e;
        } catch (Exception e) {
          // A custom class that cannot be loaded aborts handler setup entirely, unlike the
          // optional built-in handlers above.
          throw new SystemException.JavaRuntimeException("Failed to load custom service", e);
        }
      }
    }    
    
    return phm;
  }
  
  /**
   * Declared with an initializer, this field is set before newXmlRpcHandlerMapping can be invoked
   * from super.init.
   */
  private PropertyHandlerMapping phm = new PropertyHandlerMapping();
    
  /**
   * Whether our server initializes itself in the servlet too. This if the
   * application is packaged with server jars or libraries internally for
   * spawning the server instance internally in the servlet
   */
  private boolean startServer = false;
  
  public static final int KEEP_ALIVE_MAX_CONNS = 25;
  
  public static final int KEEP_ALIVE_TIMEOUT_SECS = 300;

  /** When servlet is initiated server is intialized if startServer=true */
  @Override
  public synchronized void init(ServletConfig cfg) throws ServletException {
    super.init(cfg);
    
    // Anything other than a case-insensitive "true", including a missing parameter, leaves the
    // embedded server off.
    startServer  = "true".equalsIgnoreCase(cfg.getInitParameter("AccessMatrix.startServer"));
    if (startServer) {
      try {
        J2seServerContext.getInstance().start(null);
        ServletUtil.setServerContext(J2seServerContext.getInstance());
  	    System.err.println("+ ---- Started server");
      } catch (Throwable t) {
        t.printStackTrace(System.err);
        System.err.println("Failed to start server: " + t.getMessage());
        // A failed embedded start terminates the whole JVM, not just this servlet.
        System.exit(1);
      }
    }
  }

  /**
   * Stops the server if it was started by this servlet.
   */
  @Override
  public void destroy() {
    if (startServer) {
      ((BaseServerContext)ServletUtil.getServiceContext()).stop();
    }
    
    // Printed even when this servlet never started a server.
    System.err.println("+ ---- Stopped server");
    
    super.destroy();
  }
  
  /**
   * This method is overriden to support --
   * a) Dynamic "keep alive" parameter based on context-params
   * b) An HTTP POST API for request URIs ending with "post"
   */
  @Override
  public void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws IOException, ServletException {

    try {
      // Report the server status when the client pings
      String ping = pRequest.getHeader("isServerStarted");
      if (ping != null) {
        pResponse.addHeader("isServerStarted", 
          J2seServerContext.getInstance().isServerStarted() + "");
      }
     
      // Optional keep-alive settings from the context parameter
      String keepAlive = getServletContext().getInitParameter(
        "XmlRpcServlet.Keep-Alive");
      logger.debug("Context-param Keep-Alive: " + keepAlive);
      if (keepAlive != null) { 
        int timeout = -1;
        int maxConnections = -1;
        
        // Patterns are compiled per request; the context value is read each time, so e.g.
        // "timeout=60, max=10" yields "timeout=60, max=10".
        RE timeoutPattern = new RE("timeout *= *(\\d+)");
        RE maxPattern = new RE("max *= *(\\d+)");
        if (timeoutPattern.match(keepAlive)) { 
          timeout = TypeUtil.parseInt(timeoutPattern.getParen(1), -1); 
        }
        if (maxPattern.match(keepAlive)) { 
          maxConnections = TypeUtil.parseInt(maxPattern.getParen(1), -1);
        }
        
        StringBuffer headerValue = new StringBuffer();
        // Bounds are exclusive: timeout must be 6 to 299 and max 2 to 24; out-of-range values are
        // dropped, e.g. timeout=300 is omitted.
        if (timeout > 5 && timeout < KEEP_ALIVE_TIMEOUT_SECS) {
          headerValue.append("timeout=").append(timeout);
        }
        if (maxConnections > 1 && maxConnections < KEEP_ALIVE_MAX_CONNS) {
          if (headerValue.length() > 0) {
            headerValue.append(", ");
          }
          headerValue.append("max=").append(maxConnections);
        }
        
        // Keep-alive headers are sent only when at least one value survived the range checks.
        if (headerValue.length() > 0) {        
          pResponse.addHeader("Connection", "keep-alive");
          pResponse.addHeader("Keep-Alive", headerValue.toString());
        } else {
          logger.warn("Keep-alive parameters are not valid: timeout=" + timeout
            + ", max=" + maxConnections);
        }
      }
      
      // Any URI ending in "post" goes to the HTTP POST API instead of XML-RPC parsing.
      if (pRequest.getRequestURI().endsWith("post")) {        
        httpApi.execute(pRequest, pResponse);
        pResponse.flushBuffer();
      } else {
        super.doPost(pRequest, pResponse);
      }
    }
    finally {
      // Thread local cleanup should be done by any API layer handled by servlet
      ThreadLocalClientInfo.getInstance().reset();
    }
  }
  
  private HttpApi httpApi = new HttpApi();
}

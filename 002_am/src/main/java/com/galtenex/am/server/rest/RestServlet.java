/*
 * Routes HTTP GET and POST requests to registered REST services by URL path. init fills a
 * name-to-service map, keeps the display order in serviceNames and initializes every service. Each
 * request is wrapped as IRequest/IResponse, and the path info "/Service/method" is split to find a
 * service and a method. The method's verb set and mandatory parameters are checked before exec
 * runs. A "doc" parameter instead renders HTML documentation. When nothing matches, the public
 * doGet/doPost return false and the HttpServlet default runs. init registers this servlet as a
 * singleton in the server context, and destroy removes it.
 */
package com.galtenex.am.server.rest;

import com.galtenex.am.server.J2seServerContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** REST servlet.
 * A "doc" parameter provides documentation.
*/
public class RestServlet
extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    
    /** Registers the REST services, initializes them and stores this servlet
     * as singleton.
     */
    @Override
    public void init(ServletConfig config)
    throws ServletException
    {
        super.init(config);
        // put returns each name as it stores the service, so this array keeps registration order.
        // doHelp's index relies on that order, because the HashMap has none.
        serviceNames = new String[] { 
                put("QueryService", new QuerySvc()),
                put("AuthenticationService", new AuthnSvc()),
                put("PasswordService", new PasswordSvc()),
                put("TokenService", new TokenSvc()),
                put("DataProtectionService", new DataProtectionSvc())
        };
        // All services are registered before any is initialized; each receives the same servlet
        // config.
        for (IService svc : services.values()) {
            svc.init(config);
        }
        // The singleton is registered only after every service's init has returned without
        // throwing.
        J2seServerContext.getInstance().setSingleton(this);

        System.err.println("init " + services);
    }
    
    @Override
    public void destroy() {
        // Removal and logging happen only if a singleton of this class is still registered.
        Object o = J2seServerContext.getInstance().getSingleton(getClass()); 
        if (o != null) {
            J2seServerContext.getInstance().removeSingleton(getClass()); 
            System.err.println("destroy singleton " + o);
        }
        super.destroy();
    }

    /**
     * Result of parseUrl. A field stays null when its path segment is missing or names nothing
     * registered.
     */
    private class Parsed
    {
        IService        svc;
        IMethod         meth;
        String          svcName;
    }
    
    /** Splits the path info into service name and method name. */
    private Parsed parseUrl(String pathInfo) {
        Parsed par = new Parsed();
        String pi = pathInfo;
        if (pi != null && pi.length() > 0)
        {
            // With a leading slash, "/TokenService/get" splits to ["", "TokenService", "get"], so
            // index 1 is the service and index 2 the method. "/TokenService" or "/TokenService/"
            // gives length 2 and no method, and segments after index 2 are ignored.
            String[] ss = pi.split("\\/");
            String function = null;
            if (ss.length > 2)
                function = ss[2];
            if (ss.length > 1)
                par.svcName = ss[1];
            if (par.svcName != null) {
                // An unknown service name leaves svc null, so meth also stays null.
                par.svc = services.get(par.svcName);

                if (par.svc != null && function != null)
                    par.meth = par.svc.getMethod(function);
            }
        }
        return par;
    }
    
    /**
     * Maps the names that put registers to their service instances, for lookup by URL segment.
     */
    private HashMap<String, IService> services = new HashMap<String, IService>();
    private String[] serviceNames;
    
    /** Registers a service and returns its name. */
    private String put(String nam, IService svc) {
        services.put(nam, svc);
        return nam;
    }

    private void startResponse(IResponse resp)
    throws ServletException, IOException
    {
        // Sets the default content type after the parameter check passes and before exec writes
        // any output.
        resp.setContentType("text/plain");
    }

    /** 
     * @throws IOException */
    private void doMethod(IMethod meth, IRequest req, IResponse resp)
    throws ServletException, IOException
    {
        // Check mandatory parameters:
        for (InputParam p : meth.getInputParams()) {
            // Only presence is checked, so an empty value counts as given. The first missing
            // parameter yields a 400 error, and exec is not called.
            if (p.isMandatory() && req.getParameter(p.getName()) == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Mandatory input parameter not found: " + p.getName());
                return;
            }
        }

        startResponse(resp);
        // Execute:
        meth.exec(req, resp);
    }
    
    /**
     * Adapts an HttpServletRequest to IRequest by delegating each call unchanged.
     */
    static class HttpRequestWrapper
    implements IRequest
    {
        private HttpServletRequest req;
        
        HttpRequestWrapper(HttpServletRequest req) {
            this.req = req;
        }

        @Override
        public String getPathInfo() {
            return req.getPathInfo();
        }

        @Override
        public String getParameter(String name) {
            return req.getParameter(name);
        }

        @Override
        public String[] getParameterValues(String name) {
            return req.getParameterValues(name);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return req.getParameterNames();
        }
    }
    
    public interface IRequest
    {
        /** Return the extra path information in the request URI. */
        String getPathInfo();
        
        /** getParameter(paramName) */
        String getParameter(String name);
        
        /** getParameterValues(paramName) */
        String[] getParameterValues(String name);
        
        /** getParameterNames() */
        Enumeration<String> getParameterNames();
    }
    
    /**
     * Adapts an HttpServletResponse to IResponse. write sends output.toString() through the
     * response writer.
     */
    static class HttpResponseWrapper
    implements IResponse
    {
        private HttpServletResponse res;
        
        HttpResponseWrapper(HttpServletResponse res) {
            this.res = res;
        }

        @Override
        public void setContentType(String header) {
            res.setContentType(header);
            
        }

        @Override
        public void sendError(int code, String message)
        throws IOException {
            res.sendError(code, message);
        }

        @Override
        public void write(Object output)
        throws IOException {
            res.getWriter().write(output.toString());
        }

        @Override
        public Writer getWriter()
        throws IOException {
            return res.getWriter();
        }
    }
    
    public interface IResponse
    {
        void setContentType(String header);
        
        void sendError(int code, String message) throws IOException;
        
        void write(Object output) throws IOException;

        Writer getWriter() throws IOException;
    }

    @Override
    protected void doGet(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException
    {
        // A false result hands the request to HttpServlet's default doGet, which reports GET as
        // not supported.
        boolean done = doGet(
                new HttpRequestWrapper(req), 
                new HttpResponseWrapper(resp));
        if (!done) {
            super.doGet(req, resp);
        }
    }
    
    /**
     * @return false if HTTP method or URL is not supported here. */
    public boolean doGet(IRequest req, IResponse resp)
    throws ServletException, IOException
    {
        // "doc" is checked before the path is parsed, so it works on any path, including an
        // unknown one.
        if (req.getParameter("doc") != null) {
            doHelp(req, resp);
            return true;
        }

        Parsed par = parseUrl(req.getPathInfo());
        // The verb must appear in the method's set exactly as "GET"; the comparison is
        // case-sensitive.
        if (par.svc != null && par.meth != null && par.meth.getVerbs().contains("GET")) {
            doMethod(par.meth, req, resp);
            return true;
        }
        
        // This logs only when the service and method exist but do not allow GET.
        if (par.svc != null && par.meth != null) {
            System.err.println("get " + par.svcName + " " + par.meth + ", " +
                    par.meth.getVerbs());
        }
        return false;
    }

    @Override
    protected void doPost(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException
    {
        boolean done = doPost(
                new HttpRequestWrapper(req), 
                new HttpResponseWrapper(resp));
        if (!done) {
            super.doPost(req, resp);
        }
    }

    /**
     * @return false if HTTP method POST isn't supported here. */
    public boolean doPost(IRequest req, IResponse resp)
    throws ServletException, IOException
    {
        // Same flow as the GET variant, without the log line for a disallowed verb.
        if (req.getParameter("doc") != null) {
            doHelp(req, resp);
            return true;
        }

        Parsed par = parseUrl(req.getPathInfo());
        if (par.svc != null && par.meth != null && par.meth.getVerbs().contains("POST")) {
            doMethod(par.meth, req, resp);
            return true;
        }
        return false;
    }

    /** Writes HTML documentation of one service, or of all services. */
    private void doHelp(IRequest req, IResponse resp)
    throws ServletException, IOException
    {
        // An unknown or missing service makes the page list all services instead.
        Parsed par = parseUrl(req.getPathInfo());

        resp.setContentType("text/html");

        // The body is opened here and closed at the end of this method. Htmbuf writes to the same
        // writer in between.
        resp.getWriter().write("<html><head><style>.smal{font-family:monospace;font-size:9pt}</style></head><body>");
        Htmbuf h = new Htmbuf(resp.getWriter());

        if (par.svc != null) {
            h.h(2, par.svcName);
            IMethod[] mm = par.svc.getMethods();
            h.p("<ol>");
            for (IMethod m : mm) {
                h.p("<li>");
                h.h(3, m.getName());
                h.p("<br>URL: /REST/");
                h.p(par.svcName + '/' + m.getName());
                h.p("<br>Desc: ");
                h.p(m.getDesc());
                h.p("<br>HTTP method: ");
                // The verb set is written through its toString, e.g. "[GET, POST]". The
                // Collection<Object> overload does not accept a HashSet<String>.
                h.p((Object) m.getVerbs());
                h.p("<table class='smal' border='1'>");
                h.tr(true, new String[]{"Input field", "Mandatory", "Desc"});
                for (InputParam p : m.getInputParams()) {
                    // The boolean is boxed and written as "true" or "false".
                    h.tr(false, new Object[]{p.getName(), p.isMandatory() , p.getDesc()} );
                }
                h.p("</table>");
            }
            h.p("</ol>");
        }
        else {
            h.h(2, "AccessMatrix REST API");
            // serviceNames is iterated rather than the map, so services appear in registration
            // order.
            for (String n : serviceNames) {
                h.h(3, n);
                String url = "/REST/" + n;
                h.p("<br>URL: ");
                // Each link adds "?doc", so following it renders that service's page.
                h.a(url + "?doc", url);
            }
        }

        resp.getWriter().write("</body></html>");
    }
    
    /**
     * Writes HTML fragments directly to the given writer and inserts text as is.
     */
    static class Htmbuf {
        private Writer w;
        
        Htmbuf(Writer w) {
            this.w = w;
        }
        
        /**
         * tr(true, {"A", "B"}) writes "<tr><th>A</th><th>B</th></tr>"; with false it writes td
         * cells instead.
         */
        void tr(boolean header, Object[] cells) throws IOException {
            p("<tr>");
            for (Object c : cells) {
                p(header ? "<th>" : "<td>");
                p(c);
                p(header ? "</th>" : "</td>");
            }
            p("</tr>");
        }
        
        /**
         * h(2, "X") writes "<h2>X</h2>".
         */
        void h(int lvl, String s) throws IOException {
            w.write("<h");
            w.write(Integer.toString(lvl));
            w.write(">");
            w.write(s);
            w.write("</h");
            w.write(Integer.toString(lvl));
            w.write(">");
        }
        
        void p(Object o) throws IOException {
            w.write(o.toString());
        }
        
        void a(String url, String s) throws IOException {
            w.write("<a href=\"");
            w.write(url);
            w.write("\">");
            w.write(s);
            w.write("</a>");
        }

        /**
         * Joins items with ", ", so [a, b] gives "a, b" and an empty collection writes nothing.
         */
        void p(Collection<Object> oo) throws IOException {
            int k = 0;
            for (Object o : oo) {
                if (k > 0)
                    p(", ");
                p(o);
                k++;
            }
        }
    }
    
    interface InputParam
    {
        String getName();
        
        boolean isMandatory();

        String getDesc();
    }

    /**
     * parseUrl treats a null from getMethod as an unknown method.
     */
    interface IService {
        void init(ServletConfig config);
        IMethod getMethod(String n);
        IMethod[] getMethods();
    }
    
    /**
     * A service method: doMethod checks its input params, then calls exec with the response
     * already set to text/plain.
     */
    interface IMethod
    {
        String getName();
        String getDesc();

        /** HTTP POST or HTTP GET */
        HashSet<String> getVerbs();

        InputParam[] getInputParams();

        /**
         * @param req
         * @param resp
         * @throws IOException 
         * @throws ServletException 
         */
        void exec(IRequest req, IResponse resp)
        throws ServletException, IOException;
    }
}

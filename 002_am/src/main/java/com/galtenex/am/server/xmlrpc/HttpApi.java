/*
 * Dispatches internal HTTP hook calls on the "method" request parameter and writes results as
 * URL-encoded name=value pairs. For "TokenService.verifyOTPBySerialNum", execute hands the request
 * to a Method handler. That handler collects the "p."-prefixed parameters, asks TokenService to
 * verify the OTP, and writes the challenge code, challenge message and stopwatch lap times. An
 * unknown method raises ServletException. A BaseRuntimeException thrown inside the dispatch
 * becomes an HTTP 500 whose message holds the error fields separated by tabs.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.server.service.TokenService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP API for internal hooks of the server.
 *
 * The response is a URL-encoded list of name=value pairs joined by '&amp;'.
 */
public class HttpApi {
    void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // A missing parameter leaves method null, which matches no branch and falls through to the
        // ServletException below.
        String method = request.getParameter("method");
        try {
            if ("TokenService.verifyOTPBySerialNum".equals(method)) {
                Token_VerifyOTPBySerialNum.execute(request, response);
            } else if ("MemoryTokenStore".equals(method)) {
                if ("true".equalsIgnoreCase(request.getParameter("HouseKeeper.enabled"))) {
                }
            } else {
                // For example, a request without "method" fails with "Method not implemented for
                // null".
                throw new ServletException("Method not implemented for " + method);
            }
        } catch (BaseRuntimeException e) {
            // The message is code, message, extended code and extended message separated by tab
            // characters. Other exception types are not caught here and propagate to the caller.
            response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    e.getCode() + "\t" + e.getMessage() + '\t' +
                    e.getExtendedCode() + '\t' + e.getExtendedMessage());
        }
    }
    /**
     * A single TokenService is shared by all requests served through this HttpApi instance.
     */
    private TokenService tokSvc = new TokenService();
    /**
     * Handler contract for one named API method: it reads its inputs from the request and writes
     * its own response body.
     */
    interface Method {
        void execute(HttpServletRequest req, HttpServletResponse res)
            throws IOException, AuthenticationException;

    }
    private final Method Token_VerifyOTPBySerialNum = new Method() {
        @Override
        public void execute(HttpServletRequest req, HttpServletResponse res) throws IOException, AuthenticationException
        {
            StopWatch w = StopWatch.getInstance();
            // Clearing earlier laps first means the lap times written at the end cover only this
            // request.
            w.reset();

            String sessionToken = req.getParameter("sessionToken");
            String vendor = req.getParameter("vendor");
            String serialNum = req.getParameter("serialNum");
            String storeId = req.getParameter("storeId");
            String otp = req.getParameter("otp");
            HashMap<String,String> parms = new HashMap<String,String>();
            Enumeration nams = req.getParameterNames();
            String nam = null;
            while (nams.hasMoreElements()) {
                nam = (String) nams.nextElement();
                // Only parameters prefixed "p." are forwarded, with the prefix stripped; for
                // example "p.lang=en" becomes the entry "lang" -> "en".
                if (nam.startsWith("p.")) {
                    String n = nam.substring(2);
                    String v = req.getParameter(nam);
                    parms.put(n, v);
                    // This flag switches the stopwatch while the request is handled, so it decides
                    // whether the laps recorded below are taken.
                    if (n.equals("$dev.StopWatch.enabled")) {
                        StopWatch.getInstance().setEnabled("true".equalsIgnoreCase(v));
                    }
                }
            }
            w.lapse("httpapi.params");
            
            ChallengeTO c = tokSvc.verifyOTPBySerialNum(sessionToken, storeId, vendor, serialNum, otp, parms);
            w.lapse("httpapi.verifyOTP");
            StringBuffer buf = new StringBuffer();
            // A null challenge writes no code or message pairs; only the lap entries, if any, make
            // up the body.
            if (c!=null) {
                addNameValue(buf, "code", c.getCode());
                addNameValue(buf, "message", c.getMessage());
            }
            Map<String,Integer> laps = w.getLapses();
            for (String l : laps.keySet()) {
                // Each lap name is prefixed "l."; for example a lap "httpapi.params" of 3 is
                // written as "l.httpapi.params=3".
                addNameValue(buf, "l."+l, "" + laps.get(l));
            }
            res.getWriter().write(buf.toString());
        }
    };

    /**
     * A null value drops the whole pair, and '&' goes only between pairs. For example,
     * ("code","0") then ("message","ok bye") gives "code=0&message=ok+bye".
     */
    static void addNameValue(StringBuffer buf, String name, String value) {
        if (value==null) return;
        if (buf.length() > 0) {
            buf.append('&');
        }
        try {
            buf.append(java.net.URLEncoder.encode(name, "UTF-8"));
            buf.append('=');
            buf.append(java.net.URLEncoder.encode(value, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

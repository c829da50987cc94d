/*
 * Handles SAML authentication requests from service providers. The SAML request and RelayState
 * come from request attributes or request parameters; an SP id for IdP-initiated login is used
 * when there is no SAML request. The SAML service builds an authentication context first. A
 * session token is then looked up in the HTTP session or a cookie. With no token, or one that
 * cannot be restored, the request is forwarded to the login page. Otherwise a SAML response is
 * generated, its parts are stored as request attributes, and the request is forwarded to the
 * configured response handler.
 */
package com.galtenex.am.server.servlet;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.saml.AuthenticationResponse;
import com.galtenex.am.core.saml.ISAMLService;
import com.galtenex.am.core.saml.SAMLAuthnContext;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 处理从SP发过来的用户认证请求。该类抽取SAMLRequest，在session或cookie中判断用户是否已登录。
 * 如果该用户未登录，则转入登录页面；否则，生成SAMLResponse，并转发给
 * samlResponseHandlerUrl指定的处理器进行处理。
 * 
 */
public class SAMLAuthnProcessor extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(SAMLAuthnProcessor.class);

	/**
	 * Taken from the server context singleton in init, so every request handler depends on init
	 * having run.
	 */
	private ISAMLService samlService;

	/**
	 * 登录页面的路径。
	 */
	private String loginPageUrl;

	/**
	 * 出现异常时的出错页面路径。
	 */
	private String errorPageUrl;

	/**
	 * 处理SAMLResponse的Servlet的URL。
	 */
	private String samlResponseHandlerUrl;

    private IServerContext serverContext;
    
    /**
     * Used both as the HTTP session attribute name and as the cookie name when searching for the
     * token.
     */
    private String sessionTokenAttributeName;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public SAMLAuthnProcessor() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

        serverContext = J2seServerContext.getInstance();
        samlService = serverContext.getSAMLService();

		loginPageUrl = config.getInitParameter("loginPageUrl");
		errorPageUrl = config.getInitParameter("errorPageUrl");
		samlResponseHandlerUrl = config.getInitParameter("samlResponseHandlerUrl");
		sessionTokenAttributeName  = config.getInitParameter("sessionTokenAttrName");
		// When the init parameter is absent, both the session lookup and the cookie lookup use
		// "WSASID".
		if (sessionTokenAttributeName == null)
			sessionTokenAttributeName = "WSASID";
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET and POST share one flow, so a SAMLRequest can arrive in the query string or in a
		// form body.
		doPost(req, resp);
	}

	protected void toLoginPage(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Attributes set earlier in doPost, such as SAMLRequest, RelayState and the SP fields,
		// remain visible to the forwarded login page.
		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(loginPageUrl);
		dispatcher.forward(req, resp);
	}

	/**
	 * 处理SAMLRequest的请求
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Attributes are checked first so a forwarding servlet can supply the request. Parameters
		// are read only when the SAMLRequest attribute is null, and then RelayState is replaced
		// from the parameters too.
		String samlRequest = (String) req.getAttribute("SAMLRequest");
		String relayState = (String) req.getAttribute("RelayState");
		
		if (samlRequest == null) {
			// get it from query string
			samlRequest = req.getParameter("SAMLRequest");
			relayState  = req.getParameter("RelayState");
		}

		String spIdForIdpInitiated = (String) req.getAttribute("SPId");
		if (spIdForIdpInitiated == null) {
			// get it from query string
			spIdForIdpInitiated = req.getParameter("SPId");
		}

		// getSession() creates an HTTP session if none exists. A session attribute takes
		// precedence over cookies, and only the first cookie with the matching name is used.
		String sessionToken = (String) req.getSession().getAttribute(sessionTokenAttributeName);
		if (sessionToken == null && req.getCookies() != null) {
		    for (Cookie cookie : req.getCookies()) {
		        if (sessionTokenAttributeName.equals(cookie.getName())) {
		            sessionToken = cookie.getValue();
		            break;
		        }
		    }
		}

		// Whichever source supplied them, the values are stored as attributes so the login or
		// error page sees the same values.
		req.setAttribute("SAMLRequest", samlRequest);
		req.setAttribute("RelayState", relayState);

		if (log.isDebugEnabled())
			log.debug("samlRequest=" + samlRequest + ", relay=" + relayState
					+ ", spIdForIdpInitiated=" + spIdForIdpInitiated);
		
		SAMLAuthnContext ctx = null;

		try {
			// A non-empty SAMLRequest means SP-initiated login; otherwise an SPId is required, or
			// the IllegalArgumentException is routed to the error page like any parse failure.
			if (!TypeUtil.stringEmpty(samlRequest, true))
				ctx = samlService.readAuthnRequest(samlRequest, relayState);
			else {
				if (TypeUtil.stringEmpty(spIdForIdpInitiated, true))
					throw new IllegalArgumentException(
							"Neither SAML request nor issuer is specified");

				ctx = samlService.newSAMLAuthnRequestContext(spIdForIdpInitiated);
			}

			req.setAttribute("SPId", ctx.getServiceProvider().getId());
			req.setAttribute("SPName", ctx.getServiceProvider().getName());

			req.setAttribute("ProviderName", ctx.getProviderName());

		} catch (Exception e) {
			log.error("Exception when reading authentication request or initiating request", e);

			if (errorPageUrl != null) {
				req.setAttribute("exception", e);

				// forward to static error page
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(errorPageUrl);
				dispatcher.forward(req, resp);
				return;
			}

			throw new ServletException("Exception occurred during processing", e);
		}

		// The login check comes after parsing, so a malformed request reaches the error page even
		// when the user has a token.
		if (sessionToken == null) {
			// to the login page
			toLoginPage(req, resp);
			return;
		}

        ISession session;
        try {
            // Any failure to restore the token is treated as "not logged in" rather than as an
            // error.
            session = Session.restore(sessionToken);
        } catch (Exception e) {
            // invalid session, go to login page
            log.info("Session is invalid, authentication is required");

            toLoginPage(req, resp);
			return;
        }

		try {
		    // session exists
			AuthenticationResponse rsp = samlService.generateAuthnResponse(ctx, session);

			log.info("Response generated for user " + session.getUserId() + " and sp="
					+ ctx.getServiceProvider());

			req.setAttribute("SAMLResponseXML", rsp.getSAMLResponse());

			req.setAttribute("SAMLResponseBase64Encoded", rsp.getSAMLResponseBase64Encoded());

			// These overwrite the RelayState and SP attributes set earlier with the values carried
			// by the generated response.
			req.setAttribute("RelayState", rsp.getRelayState());
			req.setAttribute("ACSUrl", rsp.getACSUrl());

			req.setAttribute("SPId", rsp.getSPId());
			req.setAttribute("SPName", rsp.getSPName());

			req.setAttribute("ProviderName", rsp.getProviderName());

			req.setAttribute("SAMLResponseWrapper", rsp);

			if (log.isDebugEnabled())
				log.debug("Response generated, forwarding to " + samlResponseHandlerUrl);

			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(samlResponseHandlerUrl);
			dispatcher.forward(req, resp);

		} catch (Exception e) {
		    // exception occurred
			log.error("Exception occurred", e);

			if (errorPageUrl != null) {
				req.setAttribute("exception", e);

				// forward to static error page
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(errorPageUrl);
				dispatcher.forward(req, resp);
				return;
			}

			throw new ServletException("Exception occurred during processing", e);
		}
	}

}

/*
 * Drives SAMLAuthnProcessor outside a servlet container. setUp generates an RSA key pair with
 * keytool, points the default identity provider and a new test service provider at it, and
 * initialises the servlet with a ServletConfig built from dynamic proxies. post hands the servlet
 * a proxied request whose attributes are kept in a plain map, so each test reads the forward
 * target and every attribute the servlet set from that map. The first test checks the three
 * outcomes of an AuthnRequest. The second serves an ArtifactResponse from a local HTTP server and
 * expects resolution to fail for an unknown user.
 */
package com.galtenex.am.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.saml.IEditableSAMLIdentityProvider;
import com.galtenex.am.core.saml.IEditableSAMLServiceProvider;
import com.galtenex.am.core.saml.SAMLArtifactResolution;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.SAMLException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.service.AuthenticationService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * SAMLAuthnProcessor with the init parameters of web.xml, on requests as the servlet container
 * hands them over; the pages it forwards to are recorded. Artifact resolution asks an identity
 * provider that this test serves over SOAP.
 */
public class SAMLAuthnProcessorTest {

    /**
     * Namespace of SAML assertion elements, used both to build XML and to look up NameID and
     * Audience in the parsed response.
     */
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    /**
     * Success status fragment pasted into both the ArtifactResponse and the inner Response, so
     * both levels report success.
     */
    private static final String SUCCESS = "<p:Status><p:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></p:Status>";
    /**
     * Shared by every test and set up once in setUp.
     */
    private static SAMLAuthnProcessor servlet;
    private static File keyStore;
    /**
     * Local HTTP server acting as the identity provider's artifact resolution endpoint; it is
     * bound in setUp so its port can go into the saved configuration, but it gets a handler and is
     * started only by the artifact test.
     */
    private static HttpServer soap;

    @BeforeClass
    public static void setUp() throws Exception {
        J2seServerContext cx = StartedServer.context();
        keyStore = new File(StartedServer.home(), "idp.jks");
        // Generates the RSA key pair under alias idp into a JKS file in the server home; waitFor
        // blocks until keytool exits, so the file exists before its path is stored below.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "idp",
                "-dname", "CN=idp", "-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start().waitFor();
        GenericRepository gr = GenericRepository.getInstance();
        ISession s = cx.getServerSession();
        // The identity provider is fetched by id and opened for editing through the update
        // service, then saved below with the generated key store and alias.
        IEditableSAMLIdentityProvider idp = (IEditableSAMLIdentityProvider) cx.getUpdateService().edit(s,
                gr.findObjectByIdClass(s, null, "DefaultIdentityProvider", ObjectClass.SAMLIdentityProvider, true, null), null);
        idp.setAttribute("KeyStore", keyStore.getPath());
        idp.setAttribute("KeyStorePass", "changeit");
        idp.setAttribute("KeyAlias", "idp");
        // Port 0 lets the system choose a free port; getAddress then reports the bound one, which
        // goes into ArtifactResolveURLs before the save.
        soap = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        idp.setAttribute("ArtifactResolveURLs", new String[] { "http://localhost:" + soap.getAddress().getPort() + "/artifact" });
        gr.save(s, idp);
        // The Issuer must match the issuer the tests put into their AuthnRequest, and the single
        // ACS URL is what the servlet is expected to hand back as ACSUrl.
        IEditableSAMLServiceProvider sp = (IEditableSAMLServiceProvider) gr.create(s, ObjectClass.SAMLServiceProvider, null, null, null);
        sp.setId("SAMLAuthnProcessorTestSP");
        sp.setName("SAMLAuthnProcessorTestSP");
        sp.setAttribute("Issuer", "https://sp.example/saml");
        sp.setAttribute("ACSUrls", new String[] { "https://sp.example/acs" });
        sp.setAttribute("NameIdValue", "Id");
        // SSL client authentication reuses the same key store and alias.
        sp.setAttribute("SSLClientAuthnKeyStore", keyStore.getPath());
        sp.setAttribute("SSLClientAuthnKeyStorePass", "changeit");
        sp.setAttribute("SSLClientAuthnKeyStoreAlias", "idp");
        gr.save(s, sp);

        // Init parameters as in web.xml; the tests tell the three outcomes apart only by which of
        // these paths the servlet forwards to.
        Map<String, String> init = new HashMap<String, String>();
        init.put("loginPageUrl", "/saml/login.jsp");
        init.put("samlResponseHandlerUrl", "/saml/response.jsp");
        init.put("errorPageUrl", "/saml/error.jsp");
        servlet = new SAMLAuthnProcessor();
        // Only getInitParameter and getServletContext are answered; the context answers only
        // getRequestDispatcher, and the dispatcher, on any call, stores the requested path as the
        // request attribute forwardedTo unless one is already set, so the first forward or include
        // wins.
        servlet.init(proxy(ServletConfig.class, (name, args) -> "getInitParameter".equals(name) ? init.get(args[0])
                : "getServletContext".equals(name) ? proxy(ServletContext.class, (n, a) -> "getRequestDispatcher".equals(n)
                        ? proxy(RequestDispatcher.class, (f, fa) -> ((HttpServletRequest) fa[0]).getAttribute("forwardedTo") == null
                                ? set((HttpServletRequest) fa[0], "forwardedTo", a[0]) : null)
                        : null) : null));
    }

    /**
     * Plays the role of an InvocationHandler that sees only the method name and arguments, so
     * overloads of one name are answered alike.
     */
    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    /**
     * Routes every call on the proxy, including Object methods such as toString, to the answer; a
     * null answer for a method with a primitive return type makes the proxy throw
     * NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> answer.answer(m.getName(), a));
    }

    /**
     * Lets the dispatcher's expression lambda record an attribute and still return null as its
     * answer.
     */
    private static Object set(HttpServletRequest req, String name, Object value) {
        req.setAttribute(name, value);
        return null;
    }

    /** Runs one request with the given parameters (and session cookie) and answers its attributes. */
    private static Map<String, Object> post(Map<String, String> params, String sessionToken) throws Exception {
        // Starts empty for each request and backs getAttribute and setAttribute of the proxied
        // request; it is returned so the test sees what the servlet set.
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Every session method answers null, so nothing carries over between requests through the
        // HTTP session.
        HttpSession session = proxy(HttpSession.class, (name, args) -> null);
        HttpServletRequest req = proxy(HttpServletRequest.class, (name, args) -> {
            switch (name) {
            case "getParameter": return params.get(args[0]);
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": return attributes.put((String) args[0], args[1]);
            case "getSession": return session;
            // Without a token getCookies answers null, as the Servlet API specifies for a request
            // with no cookies; with one it sends the session token as the WSASID cookie.
            case "getCookies": return sessionToken == null ? null : new Cookie[] { new Cookie("WSASID", sessionToken) };
            default: return null;
            }
        });
        // The response proxy ignores every call, so the outcome is visible only through the
        // recorded forward and attributes.
        servlet.doPost(req, proxy(HttpServletResponse.class, (name, args) -> null));
        return attributes;
    }

    /**
     * Builds an unsigned AuthnRequest with the given ID and Issuer and base64-encodes it,
     * uncompressed, as SAMLRequest; RelayState is derived from the ID, so _r1 gives state-_r1 and
     * a test can check that it is echoed back.
     */
    private static Map<String, String> authnRequest(String id, String issuer) {
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + SAML + "\" ID=\"" + id
                + "\" Version=\"2.0\" IssueInstant=\"" + new DateTime() + "\"><saml:Issuer>" + issuer + "</saml:Issuer></samlp:AuthnRequest>";
        Map<String, String> params = new HashMap<String, String>();
        params.put("SAMLRequest", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        params.put("RelayState", "state-" + id);
        return params;
    }

    @Test
    public void answersSignedResponsesLoginPageAndErrorPage() throws Exception {
        // A password login yields a real session token; passed as the cookie, it is what lets the
        // first request get a response rather than the login page.
        String token = new AuthenticationService().loginEx2(null, "amadmin1", "password", null, new HashMap<String, String>(), null)
                .getSession().getSessionToken();
        // With a session and a known issuer, the servlet forwards to the response handler page
        // with the SP's ACS URL and the request's RelayState.
        Map<String, Object> rs = post(authnRequest("_r1", "https://sp.example/saml"), token);
        assertEquals("/saml/response.jsp", rs.get("forwardedTo"));
        assertEquals("https://sp.example/acs", rs.get("ACSUrl"));
        assertEquals("state-_r1", rs.get("RelayState"));

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                Base64.getDecoder().decode((String) rs.get("SAMLResponseBase64Encoded"))));
        // Registers ID as an ID attribute so the signature's same-document reference can be
        // resolved; without it, validation cannot find the referenced element.
        d.getDocumentElement().setIdAttribute("ID", true);
        assertEquals("_r1", d.getDocumentElement().getAttribute("InResponseTo"));
        assertEquals("amadmin1", d.getElementsByTagNameNS(SAML, "NameID").item(0).getTextContent());
        assertEquals("https://sp.example/saml", d.getElementsByTagNameNS(SAML, "Audience").item(0).getTextContent());
        // The public key comes from the same key store the identity provider was given, so a valid
        // signature shows the response was signed with that key.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keyStore), "changeit".toCharArray());
        DOMValidateContext vc = new DOMValidateContext(ks.getCertificate("idp").getPublicKey(),
                d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue("signed by the identity provider", XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc));

        // The same request without a cookie goes to the login page, and SPId tells that page which
        // service provider asked.
        rs = post(authnRequest("_r2", "https://sp.example/saml"), null);
        assertEquals("no session", "/saml/login.jsp", rs.get("forwardedTo"));
        assertEquals("SAMLAuthnProcessorTestSP", rs.get("SPId"));

        // An issuer that matches no service provider ends on the error page, with the exception
        // stored as a request attribute.
        rs = post(authnRequest("_r3", "https://unknown.example/saml"), token);
        assertEquals("/saml/error.jsp", rs.get("forwardedTo"));
        assertTrue(rs.get("exception") instanceof Exception);
    }

    @Test
    public void artifactResponseForAUserNotInTheStoreFailsAsInvalidResponse() throws Exception {
        // The handler finds the ID of the incoming ArtifactResolve with a regular expression and
        // echoes it as InResponseTo; if the pattern is absent, group throws IllegalStateException
        // inside the handler.
        soap.createContext("/artifact", x -> {
            Matcher id = Pattern.compile("ArtifactResolve [^>]*ID=\"([^\"]+)\"").matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            id.find();
            String now = new DateTime().toString();
            // A successful ArtifactResponse wrapping a successful Response whose assertion names
            // nosuchuser, a user not in the store; every IssueInstant is the current time.
            byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><p:ArtifactResponse xmlns:p=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                    + " xmlns:a=\"" + SAML + "\" ID=\"_ar\" InResponseTo=\"" + id.group(1) + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + SUCCESS
                    + "<p:Response ID=\"_rp\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + SUCCESS + "<a:Assertion ID=\"_as\" Version=\"2.0\" IssueInstant=\"" + now
                    + "\"><a:Issuer>idp-issuer.example</a:Issuer><a:Subject><a:NameID>nosuchuser</a:NameID></a:Subject></a:Assertion></p:Response>"
                    + "</p:ArtifactResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "text/xml");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        // Started only here, once its context exists.
        soap.start();
        try {
            // Resolution goes to the ArtifactResolveURLs saved in setUp; it must fail with
            // InvalidResponse naming the user, and the server is stopped in finally either way.
            new SAMLArtifactResolution("https://sp.example/saml", "https://sp.example/saml").sendReceiveArtifactResolution("AAQ", "rs", "DefaultStore", false);
            fail("no user");
        } catch (SAMLException.InvalidResponse expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("nosuchuser"));
        } finally {
            soap.stop(0);
        }
    }
}

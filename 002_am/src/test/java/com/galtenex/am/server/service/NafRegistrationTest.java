package com.galtenex.am.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.NAFResultTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.naf.ws.RTAPServiceStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/**
 * A NAF device registration through the NAF service provider the server is configured with, to the
 * RTAP stand-in of stubs/ published on this machine.
 */
public class NafRegistrationTest {

    @Test
    public void userRegistersThroughTheRtapStandIn() throws Exception {
        J2seServerContext cx = StartedServer.context();
        String session = new AuthenticationService().login(null, "amadmin", new UserCredential("password"), null)
                .getSession().getSessionToken();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String address = "http://localhost:" + port + "/RTAPService";
        Endpoint endpoint = Endpoint.publish(address, new RTAPServiceStandIn(new byte[] { 1 }, "http://localhost/register"));
        try {
            // the client key the provider presents (its key store doubles as the trust store)
            File ks = new File(Files.createTempDirectory("naf").toFile(), "client.p12");
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "naf",
                    "-keyalg", "RSA", "-dname", "CN=am", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "changeit").inheritIO().start();
            assertEquals(0, p.waitFor());

            DomainTO domain = new QueryService().findCompleteDomainById(session, cx.getDomain().getId());
            String[][] domainAttrs = { { "NAFEndPointURL", address + "?wsdl" }, { "SSLClientKeyStorePath", ks.getPath() },
                    { "SSLClientKeyStorePassword", "changeit" }, { "SSLClientTrustStorePath", ks.getPath() },
                    { "SSLClientTrustStorePassword", "changeit" }, { "ServiceProviderId", "NAFSP1" },
                    { "AuthenticationOperatorId", "NAFAO1" } };
            for (String[] a : domainAttrs)
                domain.setAttributeValue(a[0], a[1], AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
            new UpdateService().saveModifiedDomain(session, domain);

            BaseObject sp = (BaseObject) cx.getUpdateService().create(cx.getServerSession(),
                    EnumConstant.ObjectClass.NAFServiceProvider, Collections.singletonMap("_HandlerClass", "NAFServiceProviderHandler"));
            sp.setId("NAFSP1");
            sp.setName("NAF service provider");
            sp.setAttribute("SSLClientKeyStorePath", ks.getPath());
            sp.setAttribute("SSLClientKeyStorePassword", "changeit");
            sp.setAttribute("KeyStoreAlias", "naf");
            cx.getUpdateService().save(cx.getServerSession(), sp, null);

            // the domain's default provider and operator
            NAFResultTO r = new TokenService().nafDeviceRegistrationRequest(session, "MSISDN", "6590000001", new NAFTokenRequestTO(), null);
            assertEquals(0, r.getStatusCode());
            assertTrue(r.getURLMessage(), r.getURLMessage().contains("user=6590000001"));

            NAFTokenRequestTO other = new NAFTokenRequestTO();
            other.setSPId("NAFSP9");
            try {
                new TokenService().nafDeviceRegistrationRequest(session, "MSISDN", "6590000002", other, null);
                fail("registration through a provider that is not configured");
            } catch (BaseRuntimeException expected) {
            }
        } finally {
            endpoint.stop();
        }
    }
}

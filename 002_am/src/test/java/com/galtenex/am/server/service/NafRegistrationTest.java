/*
 * Registers and links a NAF device end to end. A SOAP endpoint is published from
 * RTAPServiceStandIn on a free local port, and a PKCS12 key store made with keytool serves as both
 * key store and trust store. The domain is pointed at that endpoint and given a default provider
 * and operator, and a NAFServiceProvider object with the same id is created. A registration
 * through the default provider succeeds, while one naming an unconfigured provider fails. The
 * user's device is then linked to a token of a NAF batch and group and authenticates with the time
 * codes from code. The endpoint is stopped in the finally block whatever the outcome.
 */
package com.galtenex.am.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.NAFResultTO;
import com.galtenex.am.dto.bean.NAFTokenRequestTO;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.naf.ws.RTAPServiceStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/**
 * A NAF device registration and link through the NAF service provider the server is configured with,
 * to the RTAP stand-in of stubs/ published on this machine.
 */
public class NafRegistrationTest {

    @Test
    public void userRegistersAndLinksADeviceThroughTheRtapStandIn() throws Exception {
        J2seServerContext cx = StartedServer.context();
        String session = new AuthenticationService().login(null, "amadmin", new UserCredential("password"), null)
                .getSession().getSessionToken();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String address = "http://localhost:" + port + "/RTAPService";
        // The byte array given to RTAPServiceStandIn is the same key that code uses, so both sides
        // derive the same device codes.
        Endpoint endpoint = Endpoint.publish(address, new RTAPServiceStandIn(new byte[] { 1 }, "http://localhost/register"));
        try {
            // the client key the provider presents (its key store doubles as the trust store)
            File ks = new File(Files.createTempDirectory("naf").toFile(), "client.p12");
            // keytool runs from the running JDK's own bin directory; the key pair gets the alias
            // naf, which the provider's KeyStoreAlias names further down.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "naf",
                    "-keyalg", "RSA", "-dname", "CN=am", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "changeit").inheritIO().start();
            // A non-zero exit means no key store was written, and the test stops here.
            assertEquals(0, p.waitFor());

            DomainTO domain = new QueryService().findCompleteDomainById(session, cx.getDomain().getId());
            // The WSDL address, the SSL files and the default provider NAFSP1 and operator NAFAO1
            // are all stored as plain, unencrypted string attributes.
            String[][] domainAttrs = { { "NAFEndPointURL", address + "?wsdl" }, { "SSLClientKeyStorePath", ks.getPath() },
                    { "SSLClientKeyStorePassword", "changeit" }, { "SSLClientTrustStorePath", ks.getPath() },
                    { "SSLClientTrustStorePassword", "changeit" }, { "ServiceProviderId", "NAFSP1" },
                    { "AuthenticationOperatorId", "NAFAO1" } };
            for (String[] a : domainAttrs)
                domain.setAttributeValue(a[0], a[1], AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO);
            new UpdateService().saveModifiedDomain(session, domain);

            // The provider's id must equal the domain's ServiceProviderId for the default
            // registration to find it.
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
            // Status 0 and a URL message that carries the user's number mark a successful
            // registration.
            assertEquals(0, r.getStatusCode());
            assertTrue(r.getURLMessage(), r.getURLMessage().contains("user=6590000001"));

            NAFTokenRequestTO other = new NAFTokenRequestTO();
            other.setSPId("NAFSP9");
            try {
                // NAFSP9 is not configured anywhere, so the request must throw.
                new TokenService().nafDeviceRegistrationRequest(session, "MSISDN", "6590000002", other, null);
                fail("registration through a provider that is not configured");
            } catch (BaseRuntimeException expected) {
            }

            // the registered user's device is linked to a token of a NAF batch and group, then authenticates
            BaseObject policy = (BaseObject) cx.getUpdateService().create(cx.getServerSession(),
                    EnumConstant.ObjectClass.TokenPolicy, Collections.singletonMap("_HandlerClass", "NAFTokenPolicy"));
            policy.setId("NAFPolicy1");
            cx.getUpdateService().save(cx.getServerSession(), policy, null);
            TokenService ts = new TokenService();
            BaseObjectTO batch = ts.createTokenBatch(session, "NAFBatch1", "NAF batch", null);
            batch.setAttributeValue("TokenPolicy", policy.getUUID(), AttributeTO.DataType.BASEOBJECT, AttributeTO.EncryptionFlag.NO);
            ts.addTokenBatch(session, batch, null);
            TokenGroupTO group = ts.createTokenGroup(session, null);
            group.setId("NAFGroup1");
            group.setName("NAF group");
            // The group is marked NAF_EXTERNAL through its first discriminator.
            group.setDiscriminator1("NAF_EXTERNAL");
            ts.addTokenGroup(session, group, null);
            NAFTokenRequestTO link = new NAFTokenRequestTO();
            link.setNAFUserName("naf1");
            link.setDeviceType("Time_Based_OTP");
            link.setUserIdentifierFlag("MSISDN");
            link.setUserIdentifier("6590000001");
            // TOTP step count in 30-second units: 90,000 ms since the epoch gives step 3.
            long step = System.currentTimeMillis() / 30000;
            assertEquals(0, ts.nafLinkAndAssignToken(session, "", "amadmin1", "DEV-A", code("DEV-A", step), "", "NAFBatch1",
                    "NAFGroup1", link, new HashMap<String, String>()).getCode());
            NAFTokenRequestTO auth = new NAFTokenRequestTO();
            auth.setDeviceType("Time_Based_OTP");
            // Authentication uses the code of the following step, which the server must also
            // accept.
            assertEquals(0, ts.nafAuthenticationRequest(session, "DEV-A", code("DEV-A", step + 1), "", auth, null).getCode());
            try {
                // A code computed from DEV-B's key must fail verification for DEV-A.
                ts.nafAuthenticationRequest(session, "DEV-A", code("DEV-B", step + 1), "", auth, null);
                fail("another device's code authenticated");
            } catch (AuthenticationException.VerificationFailed expected) {
            }
        } finally {
            endpoint.stop();
        }
    }

    /** The device's code as the stand-in derives it: TOTP over HMAC-SHA1(provider key, device id). */
    private static String code(String deviceId, long step) throws Exception {
        // Two HMAC-SHA1 rounds: the provider key over the device id gives the device key, and that
        // key over the step gives the hash. init with a new key resets the same Mac for the second
        // round.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(new byte[] { 1 }, "HmacSHA1"));
        mac.init(new SecretKeySpec(mac.doFinal(deviceId.getBytes(StandardCharsets.UTF_8)), "HmacSHA1"));
        // The step is encoded as 8 bytes, big-endian.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // Dynamic truncation: the low four bits of the last byte give an offset from 0 to 15, and
        // with a 20-byte hash four bytes from there always fit. A last byte of 0x5A gives offset
        // 10, which reads bytes 10 to 13.
        int o = h[h.length - 1] & 0xf;
        // The sign bit is masked off and the value is reduced mod 1,000,000, then zero-padded, so
        // 123 becomes 000123.
        return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000);
    }
}

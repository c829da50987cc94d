/*
 * Exercises XmlRpcUpdateService and XmlRpcDataProtectionService with an admin token obtained once
 * before the class. One test creates a data protection module over XML-RPC and waits until its
 * parameters can be fetched. It then encrypts as a client would with encrypt, checks that the
 * server decrypts the result, and checks that a changed ciphertext is rejected. The other tests
 * cover value encryption with a general and a non-general key, a deleted key, and a duplicate ESSO
 * application id.
 */
package com.galtenex.am.server.xmlrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.KeyInfo;
import com.galtenex.am.core.impl.KeyRepository;
import com.galtenex.am.dto.bean.KeyInfo.Mode;
import com.galtenex.am.dto.bean.KeyInfo.Padding;
import com.galtenex.am.dto.bean.KeyInfo.Purpose;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.util.QueryUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data protection modules and ESSO applications over the XML-RPC update service, and the data
 * protection calls a client makes with them.
 */
public class XmlRpcUpdateServiceTest {

    /**
     * Uppercase hex for what encrypt sends; parseHex reads either case.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * Set once in login and shared by all tests, while the service fields are created for each
     * test instance.
     */
    private static String token;
    private final XmlRpcUpdateService update = new XmlRpcUpdateService();
    private final XmlRpcDataProtectionService dp = new XmlRpcDataProtectionService();

    @BeforeClass
    public static void login() throws Exception {
        StartedServer.context();
        token = StartedServer.login("amadmin", "password");
    }

    /** What a client sends: label ":" RSA-OAEP(data | SHA-256(data) | random number), in hex. */
    private static String encrypt(byte[] data, Map<?, ?> dpParams) throws Exception {
        // The public key arrives as "modulus,exponent" in hex and is rebuilt into an RSA key from
        // those two numbers.
        String[] pk = ((String) dpParams.get("pk")).split(",");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(pk[0], 16), new BigInteger(pk[1], 16)));
        // The label is the OAEP encoding parameter and is also sent in clear before the colon, so
        // the server can rebuild the same OAEP parameters.
        byte[] label = "label-01".getBytes(StandardCharsets.US_ASCII);
        byte[] rn = HEX.parseHex((String) dpParams.get("randomNumber"));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        // The buffer is sized to the three parts exactly, so array() yields the data, its 32-byte
        // SHA-256, then the random number; for the 19-byte test data that is 19 + 32 bytes plus
        // the random number's length.
        byte[] plain = ByteBuffer.allocate(data.length + hash.length + rn.length).put(data).put(hash).put(rn).array();
        return HEX.formatHex(label) + ":" + HEX.formatHex(rsa.doFinal(plain));
    }

    @Test
    public void moduleCreatedOverXmlRpcDecryptsWhatTheClientEncrypts() throws Exception {
        // The service hands out a template of the given module type as a map; id, name and
        // attributes are filled in and the map is sent back to be saved.
        Map<String, Object> module = update.createDataProtectionModule(token, "UnidirectionalDataProtection");
        module.put("id", "DPT1");
        module.put("name", "DPT1");
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("EndPoint", "Server");
        // The module wraps its keys with the existing key KWK1 and asks for one asymmetric key.
        attributes.put("AsymmetricWrappingKey", KeyRepository.getInstance().findKeyById("KWK1").getUUID());
        attributes.put("NumberOfAsymmetricKeys", 1);
        module.put("attributes", attributes);
        update.saveModifiedDataProtectionModule(token, module, null);
        // Key generation answers the ids of the new keys; with one key the expected id is
        // DP-DPT1-0000.
        assertArrayEquals(new Object[] { "DP-DPT1-0000" }, update.generateDataProtectionKeys(token, "DPT1"));

        byte[] data = "4111 1111 1111 1111".getBytes(StandardCharsets.UTF_8);
        // the saved module's handler is replaced, with the new keys, by the event worker
        Map<?, ?> params = null;
        // getDPParams throws until the new handler is in place; it is tried up to 51 times, 100 ms
        // apart, about five seconds in all, and the last failure is rethrown.
        for (int i = 0; params == null; i++) {
            try {
                params = dp.getDPParams(token, "DPT1", null);
            } catch (XmlRpcException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
        String ciphertext = encrypt(data, params);
        // The key index and random number from the same params must accompany the ciphertext to
        // decrypt it.
        int pki = (Integer) params.get("pki");
        String rn = (String) params.get("randomNumber");
        assertArrayEquals(data, dp.decrypt(token, "DPT1", ciphertext, pki, rn, null));

        // Replaces the last hex digit with 1 if it was 0 and with 0 otherwise, so the final
        // ciphertext byte always changes and decryption must fail.
        char last = ciphertext.charAt(ciphertext.length() - 1);
        String bad = ciphertext.substring(0, ciphertext.length() - 1) + (last == '0' ? '1' : '0');
        try {
            dp.decrypt(token, "DPT1", bad, pki, rn, null);
            fail("a changed ciphertext is decrypted");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("DataProtectionException"));
        }
    }

    @Test
    public void encryptValueRoundTripsWithAGeneralPurposeKeyOnly() throws Exception {
        byte[] value = "a value".getBytes(StandardCharsets.UTF_8);
        // Decryption needs the same key id and salt as encryption.
        byte[] encrypted = dp.encryptValue(token, "GEK1", value, "salt-1", null);
        assertArrayEquals(value, dp.decryptValue(token, "GEK1", encrypted, "salt-1", null));
        try {
            // AEK1 must be refused for value encryption, with SecurityException named in the fault
            // message.
            dp.encryptValue(token, "AEK1", value, "salt-1", null);
            fail("encrypted with the attribute encryption key");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SecurityException"));
        }
    }

    @Test
    public void deletedKeyNoLongerEncrypts() throws Exception {
        // Builds a general-purpose symmetric key with CBC and PKCS5 padding through the system key
        // provider and adds it, so one encryptValue succeeds before the key is deleted.
        KeyInfo key = new com.galtenex.am.core.impl.KeyFactory().newKey(QueryUtil.getCompleteKeyProvider("SystemKeyProvider"), "JceSymmetricKeyTemplate",
                Purpose.General, "GEK9", "GEK9", "General Encryption Key 9", Mode.CBC, Padding.PKCS5Padding);
        KeyRepository.getInstance().addKey(key);
        byte[] value = "a value".getBytes(StandardCharsets.UTF_8);
        dp.encryptValue(token, "GEK9", value, "salt-1", null);
        ISession session = J2seServerContext.getInstance().getServerSession();
        // The key is looked up by UUID with the server session and deleted; the next call must
        // fail with the key id percent-encoded in the message, where keyId=GEK9 becomes
        // keyId%3DGEK9.
        KeyRepository.getInstance().deleteKeyInfo(session, KeyRepository.getInstance().findKeyInfoByUUID(session, key.getUUID(), false, null), null);
        try {
            dp.encryptValue(token, "GEK9", value, "salt-1", null);
            fail("encrypted with a deleted key");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("keyId%3DGEK9"));
        }
    }

    @Test
    public void duplicateEssoApplicationAnswersObjectAlreadyExist() throws Exception {
        // A template from createESSOApplication gets an id and is added; adding the same map again
        // must fail with ObjectAlreadyExist and fault code 1000.
        Map<String, Object> app = update.createESSOApplication(token, null);
        app.put("id", "DupApp");
        app.put("name", "DupApp");
        update.addESSOApplication(token, app);
        try {
            update.addESSOApplication(token, app);
            fail("the same application id is added twice");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ObjectAlreadyExist"));
            assertEquals(1000, e.code);
        }
    }
}

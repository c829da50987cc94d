/*
 * Drives token management through GeneralizedUpdateService instructions and TokenService, against
 * a server started by StartedServer. The @BeforeClass method logs in once as amadmin, keeps the
 * session token in a static field, creates batch and group TIT-OATH, and imports two OATH tokens
 * that share one secret. Later tests rely on those statics and tokens, and several of them import
 * more tokens into the same batch under new serials. exec and bean turn alternating key/value
 * arguments into an InstructionBean. hotp and totp compute the expected codes locally from SEED,
 * so each server check can be compared with a known right or wrong code.
 */
package com.galtenex.am.server.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.auth.UserCredential;
import com.galtenex.am.core.tokenmgmt.OATHTokenFactory;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.TabularResultsetBean;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.DataValidationException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.xmlrpc.XmlRpcPasswordService;
import com.galtenex.am.server.xmlrpc.XmlRpcUpdateService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Token batches, token import and OTP checks through TokenService, with the instructions as
 * 004_clientcore's CreateTokenBatch, CreateTokenGroup, DeleteTokenBatch and ImportTokenInstruction
 * send them.
 */
public class TokenImportTest {

    private static final HexFormat HEX = HexFormat.of();
    /**
     * This is the HMAC key of every token imported here: 20 ASCII bytes, sent as hex in seed().
     */
    private static final byte[] SEED = "12345678901234567890".getBytes();
    /**
     * Set once by importTwoOathTokens and read by every helper that calls a service.
     */
    private static String session;
    private static String groupUUID;
    /**
     * Holds the serials returned by the first import; importPutsTheSeedsIntoTheBatchAndGroup sorts
     * it in place.
     */
    private static String[] imported;

    @BeforeClass
    public static void importTwoOathTokens() throws Exception {
        StartedServer.context();
        session = new AuthenticationService().login(null, "amadmin", new UserCredential("password"), null)
                .getSession().getSessionToken();
        // batchAndGroup creates only the batch with its token policy; the group comes from the
        // next instruction.
        batchAndGroup("OATH", "TIT-OATH", "DefaultOATHTokenPolicy");
        // The group's uuid is kept so findTokenUUIDByGroup can count its members later.
        groupUUID = exec("CreateTokenGroup", "vendor", "OATH", "id", "TIT-OATH", "name", "g").getValue().getAttribute("uuid");
        List<Map<String, Object>> seeds = new ArrayList<Map<String, Object>>();
        seeds.add(seed("TIT-H1", 2)); // ALGO_EVENT_BASED
        seeds.add(seed("TIT-T1", 1)); // ALGO_TIME_BASED
        imported = exec("ImportToken", "vendor", "OATH", "batchId", "TIT-OATH", "groupId", "TIT-OATH", "seeds", seeds)
                .getValue().getStringArrayAttribute("tokenSerNums");
    }

    @Test
    public void importPutsTheSeedsIntoTheBatchAndGroup() throws Exception {
        // Sorted so the comparison does not depend on the order in which the server reports
        // serials.
        Arrays.sort(imported);
        assertArrayEquals(new String[] { "TIT-H1", "TIT-T1" }, imported);
        // Only the first import names groupId TIT-OATH, and later imports use no group or
        // TIT-OATH2, so the count stays 2 whatever order the tests run in.
        assertEquals(2, new TokenService().findTokenUUIDByGroup(session, Arrays.asList(groupUUID), null).size());
        try {
            // TIT-NONE is never created, so the import must fail with ObjectNotFound.
            exec("ImportToken", "vendor", "OATH", "batchId", "TIT-NONE", "seeds", Arrays.asList(seed("TIT-X", 1)));
            fail("import into a batch that does not exist");
        } catch (UpdateException.ObjectNotFound expected) {
        }

        // a batch is listed by QueryTokenBatchInstruction until DeleteTokenBatch removes it
        exec("CreateTokenBatch", "id", "TIT-SPARE", "name", "spare",
                "listOfInstructions", Arrays.asList(policy("DefaultOATHTokenPolicy")));
        assertEquals(true, batchIds().contains("TIT-SPARE"));
        // the tokens' compound column leaves no current token behind: the next query lists all batches
        InstructionBean tokens = bean(map("instructionName", "QueryTokenInstruction", "vendor_eq", "OATH", "batchId_eq", "TIT-OATH",
                "column.tokenGroups", 1, "column.tokenGroups.value", map("instructionName", "QueryTokenGroupInstruction", "column.id", 1)));
        InstructionBean batches = bean(map("instructionName", "QueryTokenBatchInstruction", "column.id", 1));
        // Index 1 is the result of the second bean; its row count must equal that of a standalone
        // batch query.
        assertEquals(batchIds().size(), new GeneralizedUpdateService().query(session, new InstructionBean[] { tokens, batches },
                new HashMap<String, String>())[1].getRows().size());
        exec("DeleteTokenBatch", "id", "TIT-SPARE");
        assertEquals(false, batchIds().contains("TIT-SPARE"));
    }

    @Test
    public void rightOtpVerifiesAndWrongOneIsRefused() throws Exception {
        TokenService ts = new TokenService();
        // The second argument is empty in every TokenService call here; the time-based token gets
        // the code for the current 30-second step.
        ts.verifyOTPBySerialNum(session, "", "OATH", "TIT-T1", totp(SEED, 30), null);
        // the imported counter is the last one used, so the first code is that of counter 1
        ts.verifyOTPBySerialNum(session, "", "OATH", "TIT-H1", hotp(SEED, 1), null);
        // Counter 1 was just used, so the same code is refused on a second attempt.
        refused("OATH", "TIT-H1", hotp(SEED, 1));
        // The wrong code is 000000 unless that is the current code, in which case it is 111111, so
        // it never matches.
        refused("OATH", "TIT-T1", "000000".equals(totp(SEED, 30)) ? "111111" : "000000");
    }

    /** An OATH re-authentication in a session that already passed one checks the OTP again. */
    @Test
    public void eachOathReAuthenticationChecksItsOtp() throws Exception {
        // TIT-T2 is imported into the batch with no group.
        exec("ImportToken", "vendor", "OATH", "batchId", "TIT-OATH", "seeds", Arrays.asList(seed("TIT-T2", 1)));
        // The user is created in SystemRealm and DefaultOATHToken so both password and OTP logins
        // apply.
        new XmlRpcUpdateService().createUser(session, "tituser", "tituser", new Object[] { "SystemRealm", "DefaultOATHToken" },
                new Object[0], new Object[0], new HashMap<String, String>());
        new XmlRpcPasswordService().resetPassword(session, "tituser", "DefaultStore", "SystemPasswordBasic", "tit#Pass1", new HashMap<String, String>());
        // Assigns TIT-T2 to tituser in DefaultStore, so its codes count for that user.
        new TokenService().assignTokenBySerialNumId(session, "", new String[][] { { "OATH", "TIT-T2" } }, new String[0][], "DefaultStore", "tituser", null);
        AuthenticationService authn = new AuthenticationService();
        // The first re-authentication passes with the current TOTP and yields the session token
        // that the second one starts from.
        String user = authn.reauthenticate(StartedServer.login("tituser", "tit#Pass1"), "DefaultOATHTokenLogin",
                new UserCredential(totp(SEED, 30)), new HashMap<String, String>()).getSession().getSessionToken();
        try {
            // The same session now presents a code that cannot be the current one and must be
            // refused.
            authn.reauthenticate(user, "DefaultOATHTokenLogin", new UserCredential("000000".equals(totp(SEED, 30)) ? "111111" : "000000"),
                    new HashMap<String, String>());
            fail("a wrong OTP passed the second re-authentication");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void tokensAssignedTogetherKeepTheirOwnStatus() throws Exception {
        exec("ImportToken", "vendor", "OATH", "batchId", "TIT-OATH", "seeds",
                Arrays.asList(seed("TIT-A1", 2), seed("TIT-A2", 2)));
        TokenService ts = new TokenService();
        // TIT-A2 is locked before both tokens are assigned in a single call.
        ts.changeTokenStatusBySerialNum(session, "", "OATH", "TIT-A2", "Locked", new HashMap<String, String>());
        // the domain's TokenStatusAfterTokenAssign is NoChange
        ts.assignTokenBySerialNumId(session, "", new String[][] { { "OATH", "TIT-A1" }, { "OATH", "TIT-A2" } },
                new String[0][], "DefaultStore", "backupadmin", new HashMap<String, String>());
        // A2 is still Locked after the joint assignment.
        assertEquals("Locked", ts.findTokenBySerialNum(session, "", "OATH", "TIT-A2", false, null).getStatus().name());
    }

    @Test
    public void assigningToAHolderThatDoesNotExistIsRefused() throws Exception {
        TokenService ts = new TokenService();
        String uuid = ts.findTokenBySerialNum(session, "", "OATH", "TIT-H1", false, null).getUUID();
        try {
            // The holder id is a 32-hex-digit value given to no user, so TokenHolderNotFound is
            // expected.
            ts.assignToken(session, "", new String[] { uuid }, null, "0123456789abcdef0123456789abcdef", null);
            fail("a token assigned to a holder that does not exist");
        } catch (DataValidationException.TokenHolderNotFound expected) {
        }
    }

    /** A token without a status records its first status change, with no previous status. */
    @Test
    public void statusChangeOfATokenWithoutStatusIsRecorded() throws Exception {
        // The token is built by the factory alone and never stored; clearing its status makes the
        // first history entry have no previous status.
        Token t = OATHTokenFactory.createToken("TIT-S1", "M6", null);
        t.setStatus(null);
        t.addStatusHistory(EnumConstant.ObjectStatus.Locked, null, 1, null);
        assertNull(t.getStatusHistories().get(0).getPreviousStatus());
        assertEquals(EnumConstant.ObjectStatus.Locked, t.getStatusHistories().get(0).getStatus());
    }

    /** Without a group filter the expiry report keeps the rows of each group of one batch. */
    @Test
    public void expiryReportListsTheSerialsOfEveryGroupOfABatch() throws Exception {
        // A second group in the same batch: E1 lands there, while H1 sits in TIT-OATH.
        exec("CreateTokenGroup", "vendor", "OATH", "id", "TIT-OATH2", "name", "g2");
        exec("ImportToken", "vendor", "OATH", "batchId", "TIT-OATH", "groupId", "TIT-OATH2", "seeds", Arrays.asList(seed("TIT-E1", 2)));
        // The filter names only the batch, so rows from both groups must appear.
        String csv = csvReport("TokenExpiryReport", "1_BATCH_ID_NAME", "TIT-OATH");
        assertTrue(csv, csv.contains("TIT-E1") && csv.contains("TIT-H1"));
    }

    /** Without a sort order the inventory by token group and the assignment report still list their tokens. */
    @Test
    public void tokenReportsWithoutSortOrderListTheirTokens() throws Exception {
        // TIT-OATH holds H1 and T1, so both serials must show up.
        String csv = csvReport("TokenInventoryDetailByTokenGroupReport", "02_TOKEN_GROUP_ID", "TIT-OATH");
        assertTrue(csv, csv.contains("TIT-H1") && csv.contains("TIT-T1"));
        exec("ImportToken", "vendor", "OATH", "batchId", "TIT-OATH", "seeds", Arrays.asList(seed("TIT-R1", 1)));
        // R1 is assigned to amadmin1 in DefaultStore, so the DefaultStore assignment report must
        // list it.
        new TokenService().assignTokenBySerialNumId(session, "", new String[][] { { "OATH", "TIT-R1" } }, new String[0][],
                "DefaultStore", "amadmin1", new HashMap<String, String>());
        csv = csvReport("TokenAssignmentReport", "0_USER_STORE", "DefaultStore");
        assertTrue(csv, csv.contains("TIT-R1"));
    }

    /**
     * Generates the report with one filter, takes its result by report name from the returned map,
     * and exports it as CSV bytes decoded as UTF-8.
     */
    private static String csvReport(String report, String filter, String value) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("report", report);
        params.put("format", "CSV");
        params.put("locale", "default");
        params.put("SESSION_ID", "SERVER_SESSION");
        params.put(filter, value);
        ReportService reports = new ReportService();
        return new String(reports.exportReport(session, reports.generateReport(params).get(report), report, "CSV"), "UTF-8");
    }

    /** VASCO DPX and RSA token files in the stand-ins' formats (README, Stand-ins). */
    @Test
    public void vendorFilesImportAndTheirCodesVerify() throws Exception {
        File dir = Files.createTempDirectory("seeds").toFile();
        byte[] dpxKey = HEX.parseHex("00112233445566778899aabbccddeeff");
        File dpx = new File(dir, "t.dpx");
        // The KCV written is the first 3 bytes of the zero block encrypted under the key; the seed
        // is zero-padded to 32 bytes before AES, giving 64 hex digits.
        Files.write(dpx.toPath(), ("VDPX 1\nKCV " + HEX.formatHex(Arrays.copyOf(aes(dpxKey, new byte[16]), 3))
                + "\nSTATICVECTOR 0102\nAPPL APPLI1 RO TIME 6 30 -\nTOKEN TITV000001 DP270 0 - "
                + HEX.formatHex(aes(dpxKey, Arrays.copyOf(SEED, 32))) + "\n").getBytes());
        // The RSA file key is the first 16 bytes of the SHA-256 of "pass", the same passphrase
        // given as initKey below.
        byte[] rsaKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("pass".getBytes()), 16);
        File sdtid = new File(dir, "t.sdtid");
        Files.write(sdtid.toPath(), ("SDTID 1\nTOKEN TITR00000001 "
                + HEX.formatHex(aes(rsaKey, Arrays.copyOf(SEED, 32))) + " 6 60\n").getBytes());

        // Each row gives the vendor, token policy id, file path, initKey, expected serial and the
        // TOTP step in seconds used for the check.
        String[][] vendors = { { "VASCO", "DefaultVascoKernelParameters", dpx.getPath(), "00112233445566778899aabbccddeeff", "TITV000001", "30" },
                { "RSA", "DefaultRSATokenPolicy", sdtid.getPath(), "pass", "TITR00000001", "60" } };
        for (String[] v : vendors) {
            // This creates batch TIT-VASCO or TIT-RSA.
            batchAndGroup(v[0], "TIT-" + v[0], v[1]);
            String[] serials = exec("ImportToken", "vendor", v[0], "batchId", "TIT-" + v[0], "initKey", v[3], "fileName", v[2])
                    .getValue().getStringArrayAttribute("tokenSerNums");
            assertArrayEquals(new String[] { v[4] }, serials);
            // The right code must verify, then a code that differs from it must be refused.
            new TokenService().verifyOTPBySerialNum(session, "", v[0], v[4], totp(SEED, Integer.parseInt(v[5])), null);
            refused(v[0], v[4], "000000".equals(totp(SEED, Integer.parseInt(v[5]))) ? "111111" : "000000");
        }
    }

    /**
     * Passes only when verification throws AuthenticationException; a normal return fails the test
     * with the vendor, serial and code.
     */
    private static void refused(String vendor, String serial, String otp) throws Exception {
        try {
            new TokenService().verifyOTPBySerialNum(session, "", vendor, serial, otp, null);
            fail(vendor + " " + serial + " accepted " + otp);
        } catch (AuthenticationException expected) {
        }
    }

    private static void batchAndGroup(String vendor, String id, String policyId) throws Exception {
        exec("CreateTokenBatch", "id", id, "name", id, "listOfInstructions", Arrays.asList(policy(policyId)));
    }

    private static Map<String, Object> policy(String policyId) {
        // A nested instruction that sets the batch's TokenPolicy attribute to the given base
        // object.
        return map("instructionName", "setBaseObjectAttribute", "name", "TokenPolicy", "objectClass", "TokenPolicy",
                "baseObjectId", policyId);
    }

    private static Map<String, Object> seed(String serial, int algorithm) {
        // Every seed shares SEED, 6 digits, counter 0 and a 30-second interval, which is why
        // hotp(SEED, 1) and totp(SEED, 30) produce its codes.
        return map("vendor", "OATH", "manufacturer", "Galtenex", "serialNo", serial, "model", "M6",
                "algorithm", algorithm, "secretHex", HEX.formatHex(SEED), "respLength", 6, "counter", 0, "timeInterval", 30);
    }

    private static List<Object> batchIds() throws Exception {
        // Asks only for the id column, so the first cell of each row is a batch id.
        TabularResultsetBean rs = new GeneralizedUpdateService().query(session, new InstructionBean[] {
                bean(map("instructionName", "QueryTokenBatchInstruction", "column.id", 1)) }, new HashMap<String, String>())[0];
        List<Object> ids = new ArrayList<Object>();
        for (Object[] row : rs.getRows())
            ids.add(row[0]);
        return ids;
    }

    private static ResultTO exec(String name, Object... keysAndValues) throws Exception {
        Map<String, Object> m = map(keysAndValues);
        // Set after building the map, so any "instructionName" among the arguments is overwritten.
        m.put("instructionName", name);
        return new GeneralizedUpdateService().execute(session, bean(m), new HashMap<String, String>());
    }

    private static InstructionBean bean(Map<String, Object> m) {
        InstructionBean b = new InstructionBean();
        b.init(m);
        return b;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        // Keys sit at even indexes and values follow them; an odd-length list throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static byte[] aes(byte[] key, byte[] data) throws Exception {
        // ECB without padding needs input lengths that are multiples of 16, which is why a 16-byte
        // zero block and 32-byte padded seeds are used.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    /** RFC 4226 HOTP, HMAC-SHA1, 6 digits. */
    private static String hotp(byte[] key, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The counter is hashed as 8 big-endian bytes.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15, and the 4 bytes there, with
        // the sign bit masked off, form the number.
        int o = h[h.length - 1] & 0xf;
        int bin = ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff;
        // The number is reduced modulo 1000000 and zero-padded, so for example 1234 becomes
        // "001234".
        return String.format("%06d", bin % 1000000);
    }

    /** RFC 6238 TOTP with the given step in seconds. */
    private static String totp(byte[] key, int step) throws Exception {
        // The counter is whole seconds since the epoch divided by the step; at 95 seconds with a
        // 30-second step the counter is 3.
        return hotp(key, System.currentTimeMillis() / 1000 / step);
    }
}

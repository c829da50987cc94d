/*
 * Calls the XML-RPC handler classes directly with the untyped maps and arrays a client would send,
 * as the amadmin session made once in start. Criteria and new objects are built as maps whose
 * _class names the DTO class to rebuild. Found objects come back as maps, whose attributes map is
 * edited and sent back to be saved. All tests share one server and database, so each uses its own
 * ids and puts back the server attributes it changes. Two tests poll for up to five seconds
 * because an event worker applies their effects asynchronously.
 */
package com.galtenex.am.server.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.oauth.AccessToken;
import com.galtenex.am.core.oauth.OAuthClient;
import com.galtenex.am.core.oauth.OAuthRepository;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.TokenGroupTO;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.server.service.TokenService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update and query jobs of the XML-RPC handlers, called with the maps a client sends.
 */
public class UpdateQueryOverXmlRpcTest {

    private static XmlRpcQueryService query;
    private static XmlRpcUpdateService update;
    private static XmlRpcPasswordService password;
    private static J2seServerContext server;
    /**
     * Session token of the amadmin login, used by every call that needs an administrator.
     */
    private static String admin;

    @BeforeClass
    public static void start() throws Exception {
        server = StartedServer.context();
        query = new XmlRpcQueryService();
        update = new XmlRpcUpdateService();
        password = new XmlRpcPasswordService();
        admin = login("amadmin", "password", null);
    }

    /**
     * more holds key and value pairs, taken two at a time. Any login that is not authenticated
     * fails the assertion here.
     */
    private static String login(String userId, String pw, String realmId, String... more) throws XmlRpcException {
        Map<String, String> params = new HashMap<String, String>();
        if (realmId != null) {
            params.put("realmId", realmId);
        }
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        Map session = (Map) new XmlRpcAuthnService().login(null, userId, pw, params).get("session");
        assertEquals(Boolean.TRUE, session.get("authenticated"));
        return (String) session.get("sessionToken");
    }

    /**
     * fields likewise alternate field names and values; the criterion class is named by its simple
     * name under the criteria package.
     */
    private static Map criterion(String type, Object... fields) {
        Map m = new HashMap();
        m.put("_class", "com.galtenex.am.dto.criteria." + type);
        for (int i = 0; i < fields.length; i += 2) {
            m.put(fields[i], fields[i + 1]);
        }
        return m;
    }

    private static Map idIs(String id) {
        return criterion("SimpleExpression", "field", "id", "value", id, "op", "eq");
    }

    /**
     * Searches the object class with the given criterion as admin, passing true and an empty map.
     */
    private static Object[] find(String objectClass, Map criterion) throws XmlRpcException {
        return query.findObjectsByCriteria(admin, objectClass, true, criterion, new HashMap());
    }

    private static Map find(String objectClass, String id) throws XmlRpcException {
        // The id lookup must match exactly one object; zero or several fail here.
        Object[] found = find(objectClass, idIs(id));
        assertEquals(1, found.length);
        return (Map) found[0];
    }

    /** A new BaseObjectTO as a client sends it to addNewBaseObject. */
    private static Map newObject(String objectClass, String id, Map attributes) {
        Map to = new HashMap();
        to.put("_class", "com.galtenex.am.dto.bean.BaseObjectTO");
        to.put("objectClass", objectClass);
        to.put("isNew", Boolean.TRUE);
        to.put("id", id);
        to.put("attributes", attributes);
        return to;
    }

    private static Map attributes(Map to) {
        return (Map) to.get("attributes");
    }

    private static void createUser(String userId, String realmId, String pw) throws XmlRpcException {
        Map params = new HashMap();
        // The returned map's id must equal the requested user id. The password goes to
        // DefaultStore through SystemPasswordBasic.
        assertEquals(userId, update.createUser(admin, userId, userId + " name", new Object[] {realmId}, new Object[0], new Object[0], params).get("id"));
        password.resetPassword(admin, userId, "DefaultStore", "SystemPasswordBasic", pw, params);
    }

    @Test
    public void criteriaSearchReturnsOnlyTheMatches() throws Exception {
        Object[] modules = query.findLoginModulesByCriteria(admin, idIs("SystemPasswordBasic"));
        assertEquals(1, modules.length);
        assertEquals("SystemPasswordBasic", ((Map) modules[0]).get("id"));

        // A Disjunction of two id matches returns both realms, and an id that doesn't exist
        // matches none.
        Object[] realms = find("AuthnRealm", criterion("Disjunction", "criteria", new Object[] {idIs("SystemRealm"), idIs("40151")}));
        assertEquals(2, realms.length);
        assertEquals(0, find("AuthnRealm", idIs("NoSuchRealm")).length);
    }

    @Test
    public void decryptValueNeedsASession() throws Exception {
        byte[] encrypted = password.encryptValue(admin, "GEK1", "a value".getBytes(StandardCharsets.UTF_8), "salt-1", null);
        try {
            // An empty session token must fail with fault code 4003; segment lookup refuses it
            // with the same code.
            password.decryptValue("", "GEK1", encrypted, "salt-1", null);
            fail("decrypted without a session");
        } catch (XmlRpcException e) {
            assertEquals(4003, e.code);
        }
    }

    @Test
    public void segmentIsFoundByUUIDOnlyWithASession() throws Exception {
        try {
            query.findSegmentByUUID("", "ROOT_SEGMENT_UUID", new HashMap(), new HashMap<String, String>());
            fail("a segment found without a session");
        } catch (XmlRpcException e) {
            assertEquals(4003, e.code);
        }
    }

    @Test
    public void loginModuleIsAddedModifiedAndDeleted() throws Exception {
        // The module is created as the SystemPasswordBasic type, then added.
        update.addLoginModule(admin, update.createLoginModule(admin, "PwdModule", "PwdModule", "SystemPasswordBasic"));
        Map module = query.findCompleteLoginModuleById(admin, "PwdModule");
        module.put("name", "Renamed");
        // Only name is changed in the fetched map before it is sent back whole.
        update.saveModifiedLoginModule(admin, module);
        module = query.findCompleteLoginModuleById(admin, "PwdModule");
        assertEquals("Renamed", module.get("name"));

        update.deleteLoginModule(admin, module);
        assertEquals(0, query.findLoginModulesByCriteria(admin, idIs("PwdModule")).length);
    }

    @Test
    public void savedAttributesReadBackChanged() throws Exception {
        Map s = query.findCompleteServerById(admin, server.getServerId());
        // A copy of the attributes, taken before the edit, so the server can be saved back
        // unchanged afterwards.
        Map before = new HashMap(attributes(s));
        attributes(s).put("RadiusServerPort", 18120);
        attributes(s).put("RadiusServerEnabled", Boolean.FALSE);
        update.saveModifiedServer(admin, s);
        s = query.findCompleteServerById(admin, server.getServerId());
        // The port comes back as an int and the flag as a Boolean, so types survive the round
        // trip.
        assertEquals(18120, attributes(s).get("RadiusServerPort"));
        assertEquals(Boolean.FALSE, attributes(s).get("RadiusServerEnabled"));
        // Putting back the snapshot keeps the change from reaching other tests on the shared
        // server.
        attributes(s).clear();
        attributes(s).putAll(before);
        update.saveModifiedServer(admin, s);

        // the references to other objects, sent as their UUIDs, stay
        Map realm = find("AuthnRealm", "40153");
        realm.put("description", "changed");
        update.saveModifiedBaseObject(admin, realm, new HashMap<String, String>());
        Map saved = find("AuthnRealm", "40153");
        assertEquals("changed", saved.get("description"));
        // Reference attributes travel as UUIDs; saving the map back must leave every attribute
        // equal to what was read.
        assertEquals(attributes(realm), attributes(saved));
    }

    @Test
    public void createdUsersLogInWithTheirPasswords() throws Exception {
        for (String u : new String[] {"usera", "userb"}) {
            createUser(u, "SystemRealm", u + "#Pass1");
            login(u, u + "#Pass1", null);
        }
    }

    @Test
    public void verifyPasswordRefusesAWrongPasswordOnEveryModule() throws Exception {
        createUser("userv", "SystemRealm", "userv#Pass1");
        password.verifyPassword(admin, "userv", "DefaultStore", "SystemPasswordBasic", "userv#Pass1", new HashMap<String, String>());
        // ClientCertificateOverSSL's handler cannot check a password
        for (String module : new String[] {"SystemPasswordBasic", "ClientCertificateOverSSL"}) {
            try {
                // Both modules must throw for the wrong password; a normal return fails the test.
                password.verifyPassword(admin, "userv", "DefaultStore", module, "wrong", new HashMap<String, String>());
                fail(module + " verified a wrong password");
            } catch (XmlRpcException expected) {
            }
        }
    }

    @Test
    public void modifyUserInDefaultStoreApplies() throws Exception {
        createUser("userm", "SystemRealm", "userm#Pass1");
        Map set = new HashMap();
        set.put("instructionName", "setDescription");
        set.put("value", "changed");
        Map instruction = new HashMap();
        instruction.put("instructionName", "ModifyUser");
        instruction.put("storeId", "DefaultStore");
        instruction.put("userId", "userm");
        // A ModifyUser instruction carries its steps in listOfInstructions, and each step is a map
        // named by instructionName.
        instruction.put("listOfInstructions", new Object[] {set});
        update.execute(admin, instruction, new HashMap<String, String>());
        assertEquals("changed", find("User", "userm").get("description"));
    }

    @Test
    public void createUserWithForcedPasswordChangeForcesIt() throws Exception {
        Map[] subs = {new HashMap(), new HashMap(), new HashMap(), new HashMap()};
        subs[0].put("instructionName", "setId");
        subs[0].put("value", "userf");
        subs[1].put("instructionName", "setName");
        subs[1].put("value", "userf");
        subs[2].put("instructionName", "assignRealm");
        subs[2].put("realmId", "SystemRealm");
        subs[3].put("instructionName", "resetPassword");
        subs[3].put("loginModuleId", "SystemPasswordBasic");
        subs[3].put("password", "userf#Pass1");
        // The last step resets the password and sets forcePasswordChange, so the next login must
        // report it.
        subs[3].put("forcePasswordChange", Boolean.TRUE);
        Map instruction = new HashMap();
        instruction.put("instructionName", "CreateUser");
        instruction.put("storeId", "DefaultStore");
        instruction.put("listOfInstructions", subs);
        update.execute(admin, instruction, new HashMap<String, String>());
        Map answer = new XmlRpcAuthnService().login(null, "userf", "userf#Pass1", new HashMap<String, String>());
        // The first login module state of the answer must carry forceChangePassword.
        assertEquals(Boolean.TRUE, ((Map) ((Object[]) answer.get("loginModuleStates"))[0]).get("forceChangePassword"));
    }

    @Test
    public void samlServiceProviderIsCreatedAndIdentityProviderGetsItsKeyStore() throws Exception {
        Map a = new HashMap();
        a.put("Issuer", "urn:sp");
        a.put("ACSUrls", new Object[] {"http://localhost/sp/acs"});
        a.put("NameIdFormat", "Unspecified");
        a.put("NameIdValue", "Id");
        update.addNewBaseObject(admin, newObject("SAMLServiceProvider", "sp", a), new HashMap<String, String>());
        Map saved = attributes(find("SAMLServiceProvider", "sp"));
        assertEquals("urn:sp", saved.get("Issuer"));
        // Multi-valued attributes are sent and returned as Object arrays.
        assertEquals(Arrays.asList("http://localhost/sp/acs"), Arrays.asList((Object[]) saved.get("ACSUrls")));

        Map idp = find("SAMLIdentityProvider", "DefaultIdentityProvider");
        attributes(idp).put("KeyStore", "/tmp/idp.jks");
        attributes(idp).put("KeyStorePass", "secret");
        attributes(idp).put("KeyAlias", "idp");
        // The key store settings are saved as attributes of the default identity provider and read
        // back from a fresh lookup.
        update.saveModifiedBaseObject(admin, idp, new HashMap<String, String>());
        saved = attributes(find("SAMLIdentityProvider", "DefaultIdentityProvider"));
        assertEquals("/tmp/idp.jks", saved.get("KeyStore"));
        assertEquals("idp", saved.get("KeyAlias"));
    }

    @Test
    public void administratorReadsEachUsersContextualHistory() throws Exception {
        Map policy = find("ContextualAuthnPolicy", "DefaultBasicContextualAuthnPolicy");
        // the other tests' logins give no location: unknown is a low-risk country then
        attributes(policy).put("ifGeolocationCannotBeDetermined", "treatAsLowRiskCountry");
        attributes(policy).put("lowRiskCountriesList", new Object[] {"SG", "FR"});
        update.saveModifiedBaseObject(admin, policy, new HashMap<String, String>());
        Map realm = find("AuthnRealm", "40151");
        // The realm refers to the policy through its UUID, so logins into realm 40151 are judged
        // by the policy edited above.
        attributes(realm).put("ContextualAuthnPolicy", policy.get("uuid"));
        update.saveModifiedBaseObject(admin, realm, new HashMap<String, String>());

        XmlRpcContextualAuthnService history = new XmlRpcContextualAuthnService();
        // places of res/geonames-custom.txt
        String[][] places = {{"userc", "1.30", "103.86", "Singapore", "SG"}, {"userd", "48.86", "2.34", "Paris", "FR"}};
        for (String[] place : places) {
            String u = place[0];
            createUser(u, "40151", u + "#Pass1");
            // The location is passed as context.latitude and context.longitude login parameters.
            login(u, u + "#Pass1", "40151", "context.latitude", place[1], "context.longitude", place[2]);
            // an event worker records the login
            Object[] entries = new Object[0];
            // Polls up to 50 times at 100 ms intervals, about five seconds, until the history
            // holds the entry.
            for (int i = 0; i < 50 && entries.length == 0; i++) {
                Thread.sleep(100);
                entries = history.getContextualAuthnHistory(admin, u, new HashMap<String, String>());
            }
            assertEquals(1, entries.length);
            assertEquals(u, ((Map) entries[0]).get("userId"));
            // City and country code must match the place these coordinates resolve to.
            assertEquals(place[3], ((Map) entries[0]).get("city"));
            assertEquals(place[4], ((Map) entries[0]).get("countryIsoCode"));
        }
        try {
            // Tokyo: not a low-risk country, so high risk
            login("userc", "userc#Pass1", "40151", "context.latitude", "35.68", "context.longitude", "139.69");
            fail("login from a high-risk country");
        } catch (XmlRpcException e) {
            // The refusal's message must name DeniedByPolicy.
            assertTrue(e.getMessage(), e.getMessage().contains("DeniedByPolicy"));
        }
        try {
            history.getContextualAuthnHistory(admin, "nobody", new HashMap<String, String>());
            fail("history of an unknown user");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ObjectNotFound"));
        }
    }

    @Test
    public void oauthClientIsDeletedByClientId() throws Exception {
        OAuthRepository repo = new OAuthRepository(server);
        // The client is created and added through OAuthRepository with a session restored from the
        // admin token; the deletion runs over XML-RPC.
        OAuthClient client = repo.createOAuthClient(Session.restore(admin), new HashMap<String, String>());
        client.setId("oauthDeleted");
        client.setName("oauthDeleted");
        client.setClientId("clientDeleted");
        repo.addOAuthClient(Session.restore(admin), client, null);

        update.deleteOAuthClientByClientId(admin, "clientDeleted", new HashMap<String, String>());
        assertEquals(0, find("OAuthClient", idIs("oauthDeleted")).length);
        try {
            // A second deletion of the same client id finds nothing, and its fault names
            // ObjectNotFound.
            update.deleteOAuthClientByClientId(admin, "clientDeleted", new HashMap<String, String>());
            fail("deleted twice");
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ObjectNotFound"));
        }
    }

    @Test
    public void oauthTokenLivesAsLongAsItsClientSays() throws Exception {
        Map a = new HashMap();
        a.put("RedirectUris", new Object[] {"http://localhost/cb"});
        a.put("ExpiryInSecs", 600);
        update.addNewBaseObject(admin, newObject("OAuthClient", "oauthExpiry", a), new HashMap<String, String>());
        // The saved client's discriminator1 serves as the client id for the authorization request.
        String clientId = (String) find("OAuthClient", "oauthExpiry").get("discriminator1");

        Map answer = new XmlRpcAuthzService().oauthProcessAuthorizationRequest(admin, clientId, "token",
                "http://localhost/cb", "", new HashMap<String, String>());
        assertEquals(600, answer.get("expiresIn"));
        AccessToken token = AccessToken.restore(server, (String) answer.get("accessToken"), true, clientId);
        // 600 seconds of ExpiryInSecs give 600 × 1000 = 600,000 ms between creation and expiry.
        assertEquals(600000L, token.getExpiryTime() - token.getCreatedTime());
    }

    @Test
    public void renamedObjectIsNoLongerFoundByItsOldId() throws Exception {
        TokenService tokens = new TokenService();
        TokenGroupTO group = tokens.createTokenGroup(admin, null);
        group.setId("group57");
        group.setName("group57");
        tokens.addTokenGroup(admin, group, null);
        CachedObjectRepository cache = server.getCachedObjectRepository();
        String uuid = cache.getObjectById(ObjectClass.TokenGroup, "group57", null).getUUID();
        group = tokens.findTokenGroups(admin, Restrictions.eq("id", "group57"), true, null).get(0);
        group.setId("group57b");
        tokens.saveModifiedTokenGroup(admin, group);
        // The cache finds the renamed group under its new id at once, with the same UUID.
        assertEquals(uuid, cache.getObjectById(ObjectClass.TokenGroup, "group57b", null).getUUID());
        // an event worker evicts the old id
        for (int i = 0; i < 50 && cache.getObjectById(ObjectClass.TokenGroup, "group57", null) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(cache.getObjectById(ObjectClass.TokenGroup, "group57", null));
    }
}

/*
 * Exercises BiometricService and a biometric login module against a server started by
 * StartedServer. The first test logs in as amadmin and uses that session token to enroll one voice
 * template for each of two users. It verifies each user with its own template, expects
 * VerificationFailed when amadmin is checked against the other user's template, and then finds
 * amadmin1's template with an empty BiometricSpec. The second test builds a login policy, a login
 * module that has a vendor but no biometric type, and a realm on top of them. It then creates a
 * user in that realm and expects the login to fail with OtherReasons naming the missing required
 * keys.
 */
package com.galtenex.am.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtenex.am.core.IEditablePolicy;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.LoginMethod;
import com.galtenex.am.core.auth.AuthnRealm;
import com.galtenex.am.core.auth.BiometricLogin;
import com.galtenex.am.core.auth.BiometricLoginPolicy;
import com.galtenex.am.core.auth.IAuthnRealm;
import com.galtenex.am.core.auth.IEditableLoginModule;
import com.galtenex.am.core.auth.ILoginPolicy;
import com.galtenex.am.core.auth.LoginModuleFactory;
import com.galtenex.am.core.auth.RealmRepository;
import com.galtenex.am.core.impl.PolicyRepository;
import com.galtenex.am.dto.bean.BiometricSpec;
import com.galtenex.am.dto.bean.BiometricTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.StartedServer;
import com.galtenex.am.util.EncodingUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Two users' I2R voice templates are enrolled; each verifies with its own template only, and
 * findBiometricData with a spec that names nothing lists the user's template. A login module
 * without a biometric type fails the login for the missing key.
 */
public class BiometricServiceTest {

    @Test
    public void eachUserVerifiesWithItsOwnTemplateOnly() throws Exception {
        // Called only so the server is running; the context is not needed here.
        StartedServer.context();
        String token = new AuthenticationService().loginEx2(null, "amadmin", "password", null,
                new HashMap<String, String>(), null).getSession().getSessionToken();
        BiometricService bio = new BiometricService();
        String[] users = {"amadmin", "amadmin1"};
        // The two templates are base64 of different strings, so a cross-match cannot pass because
        // the bytes happen to be equal.
        String[] templates = {b64("a1b2c3d4e5f6a7b8c9d0"), b64("z9y8x7w6v5u4t3s2r1q0")};
        for (int i = 0; i < users.length; i++) {
            assertTrue(bio.enrollTemplate(token, voice(users[i], templates[i])));
        }
        for (int i = 0; i < users.length; i++) {
            assertTrue(bio.verifyForLogin(token, voice(users[i], templates[i])));
        }
        try {
            // This is amadmin's identity with amadmin1's template.
            bio.verifyForLogin(token, voice("amadmin", templates[1]));
            fail("another user's template");
        } catch (AuthenticationException.VerificationFailed expected) {
        }

        // Looks in DefaultStore for amadmin1; the empty spec narrows nothing, so the single
        // enrolled template comes back with the same base64 text that was sent.
        List<BiometricTO> found = bio.findBiometricData(token, "DefaultStore", "amadmin1", new BiometricSpec());
        assertEquals(1, found.size());
        assertEquals(templates[1], found.get(0).getTemplate());
    }

    @Test
    public void loginModuleWithoutTypeFailsForTheMissingKey() throws Exception {
        J2seServerContext cx = StartedServer.context();
        ISession s = cx.getServerSession();
        // The policy is created, then registered in PolicyRepository before the module points at
        // it.
        IEditablePolicy policy = (IEditablePolicy) cx.getUpdateService().create(s, ObjectClass.LoginPolicy, null);
        policy.setId("BioNoTypePolicy");
        policy.setName("BioNoTypePolicy");
        policy.setHandlerClass(BiometricLoginPolicy.class);
        PolicyRepository.getInstance().addPolicy(s, policy);
        // The module reads users from DefaultStore's complete user store and uses the
        // BiometricLogin handler with the BIOMETRIC method.
        IEditableLoginModule module = LoginModuleFactory.getInstance().createLoginModule("BioNoType", "BioNoType", "no type",
                RealmRepository.getInstance().getCompleteUserStore("DefaultStore"), BiometricLogin.class, LoginMethod.BIOMETRIC);
        // Only the vendor is set; the biometric type attribute is left out on purpose, and that
        // gap is what the login trips on.
        module.setAttribute(BiometricLogin.ATTR_BiometricVendor, "I2R");
        module.setLoginPolicy((ILoginPolicy) policy);
        // The module must be registered here so that findLoginModuleById can resolve "BioNoType"
        // when the realm is wired below.
        RealmRepository.getInstance().addLoginModule(s, module);
        AuthnRealm realm = (AuthnRealm) cx.getUpdateService().create(s, ObjectClass.AuthnRealm, null);
        realm.setId("BioNoTypeRealm");
        realm.setName("BioNoTypeRealm");
        // The realm looks users up through SystemLookup and authenticates them with BioNoType as
        // its first login module.
        realm.setAttribute(IAuthnRealm._DEF_LookupModule.getName(), RealmRepository.getInstance().findLookupModuleById(s, "SystemLookup"));
        realm.setAttribute(IAuthnRealm._DEF_LoginModule_01.getName(), RealmRepository.getInstance().findLoginModuleById(s, "BioNoType"));
        cx.getUpdateService().save(s, realm, null);
        String token = new AuthenticationService().loginEx2(null, "amadmin", "password", null,
                new HashMap<String, String>(), null).getSession().getSessionToken();
        // The user belongs only to BioNoTypeRealm, with empty arrays for the other two lists.
        new UpdateService().createUser(token, "bionotype", "bionotype", new String[] {"BioNoTypeRealm"}, new String[0], new String[0], new HashMap<String, String>());
        HashMap<String, String> params = new HashMap<String, String>();
        // realmId sends the login to the new realm instead of the default one.
        params.put("realmId", "BioNoTypeRealm");
        try {
            new AuthenticationService().loginEx2(null, "bionotype", "voiceprobe", null, params, null);
            fail("logged in");
        } catch (AuthenticationException.OtherReasons expected) {
            // The message is passed as the assertion text, so a failure shows what was actually
            // reported.
            assertTrue(expected.getMessage(), expected.getMessage().contains("required keys not specified"));
        }
    }

    /**
     * Builds an I2R voice transfer object around the given template; the user id is set afterwards
     * because the constructor does not take it.
     */
    private static BiometricTO voice(String userId, String template) {
        BiometricTO to = new BiometricTO(null, BiometricTO.BiometricVendorEnum.I2R.getId(),
                BiometricTO.BiometricTypeEnum.Voice.getType(), "voice", 80, template, 0);
        to.setUserId(userId);
        return to;
    }

    /**
     * The platform default charset is used; the strings passed here are ASCII, so the bytes match
     * under common charsets.
     */
    private static String b64(String s) {
        return EncodingUtil.base64EncodeAsString(s.getBytes());
    }
}

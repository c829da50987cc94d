package com.galtenex.am.dto.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The API (e.g. PasswordSvc.verifyPassword) wraps the clientcore AuthResultTO it gets from the wire
 * in the dto AuthResultTO; what is set on the dto must reach the clientcore bean in wire form.
 */
public class AuthResultWrapTest {

    @Test
    public void wireResultReadsThroughDtoAndDtoChangesGoBackAsMaps() {
        // the reply as the XML-RPC client decodes it: structs are maps, arrays Object[]
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("sessionToken", "tok-1");
        session.put("authenticated", Boolean.TRUE);
        Map<String, Object> state = new HashMap<String, Object>();
        state.put("loginModuleId", "pwd");
        state.put("forceChangePassword", Boolean.TRUE);
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("session", session);
        reply.put("loginModuleStates", new Object[] { state });
        reply.put("workflowRequestId", "wf-7");
        com.galtenex.am.xmlrpc.clientcore.AuthResultTO wire = new com.galtenex.am.xmlrpc.clientcore.AuthResultTO();
        wire.setFrom(reply);

        // The dto reads through the wrapped clientcore object, so values decoded from the reply
        // show up on it without copying.
        AuthResultTO dto = new AuthResultTO(wire);
        assertEquals("tok-1", dto.getSession().getSessionToken());
        assertTrue(dto.getSession().isAuthenticated());
        assertEquals("pwd", dto.getLoginModuleStates()[0].getLoginModuleId());
        assertTrue(dto.getLoginModuleStates()[0].isForceChangePassword());
        assertEquals("wf-7", dto.getWorkflowRequestId());

        // Nested dto beans set here must come back as nested maps, not as dto objects.
        ChallengeTO ch = new ChallengeTO();
        ch.setMessage("Enter OTP");
        dto.setChallenge(ch);
        LoginModuleState otp = new LoginModuleState();
        otp.setLoginModuleId("otp");
        dto.setLoginModuleStates(new LoginModuleState[] { otp });

        // toMap gives the wire form: a nested bean becomes a Map and a bean array becomes an
        // Object[] of maps.
        Map back = dto.convertAuthResultTO().toMap();
        assertEquals("Enter OTP", ((Map) back.get("challenge")).get("message"));
        Object[] states = (Object[]) back.get("loginModuleStates");
        assertEquals("otp", ((Map) states[0]).get("loginModuleId"));
        // Replacing the challenge and states leaves the session read from the wire in place.
        assertEquals("tok-1", dto.convertAuthResultTO().getSession().getSessionToken());
    }
}

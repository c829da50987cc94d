/*
 * Builds beans on the idm side, converts them with their convert methods and checks the resulting
 * idmcore bean or its map, with no server involved. The tests pin the wire form: the "_class"
 * names, the "resourceUUID", "ITRoleUUID" and "scopes" keys, and which status letters keep or lose
 * their case. They also pin the bean-state flags the conversion is expected to set: 1 for a role
 * or entitlement that was added, and 3 for one added and then deleted.
 */
package com.galtenex.am.xmlrpc.idm;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

import com.galtenex.am.xmlrpc.idmcore.IdmEntitlementBean;

/**
 * The idm beans hand their map to the idmcore beans that go on the wire; the core bean must read
 * every field, nested beans included, under the same keys and in the same form.
 */
public class IdmBeanConversionTest {

    @Test
    public void assignRoleWithScopeConvertsToCoreInstruction() {
        InstructionAssignRole role = new InstructionAssignRole("res-1", "role-1");
        role.add(new InstructionAddRoleScope("role-1", "scope-1", "branch=HK"));

        // Nested scopes come back as an Object[] of maps, each with its own "_class" key, so the
        // value is cast first to Object[] and then to Map.
        Map m = role.convertInstructionAssignRole().toMap();
        assertEquals("com.galtenex.idm.serverService.soap.InstructionAssignRole", m.get("_class"));
        assertEquals("res-1", m.get("resourceUUID"));
        assertEquals("role-1", m.get("ITRoleUUID"));
        Map scope = (Map) ((Object[]) m.get("scopes"))[0];
        assertEquals("com.galtenex.idm.serverService.soap.InstructionAddRoleScope", scope.get("_class"));
        assertEquals("scope-1", scope.get("scopeUUID"));
        assertEquals("branch=HK", scope.get("scopeValue"));
    }

    @Test
    public void userWithRolesAndEntitlementsConvertsToCoreUser() {
        IdmUserBean user = new IdmUserBean();
        // A fixed instant keeps the equality check on the start time deterministic.
        Date start = new Date(1700000000000L);
        user.setStartTime(start);
        user.addBizRole("biz-1");
        user.addEntitlement("res-1", "acct-1", "biz-1");
        // The upper-case 'A' given here is expected to stay 'A' for the user, while the role and
        // entitlement statuses checked below are expected as a lower-case 'a'.
        user.setUserStatus('A');

        com.galtenex.am.xmlrpc.idmcore.IdmUserBean core = user.convertIdmUserBean();
        assertEquals(start, core.getStartTime());
        com.galtenex.am.xmlrpc.idmcore.IdmBizRoleAssgBean br = core.getBizRoles()[0];
        assertEquals("biz-1", br.getRoleUUID());
        assertEquals('a', br.getStatus());
        // A business role added through addBizRole is expected to carry flag 1, the same as the
        // added entitlement.
        assertEquals(1, br.getBeanState().getFlag());
        IdmEntitlementBean ent = core.getEntitlement("res-1", "acct-1");
        assertEquals("acct-1", ent.getAccountUUID());
        assertEquals("biz-1", ent.getBusinessRoleUUID());
        assertEquals('a', ent.getStatus());
        // a status travels as a one-letter string, like the roles' and entitlements' status
        assertEquals("A", core.toMap().get("userStatus"));
        assertEquals('A', core.getUserStatus());
    }

    @Test
    public void twoAccountsOnOneResourceKeepTheirOwnEntitlements() {
        IdmUserBean user = new IdmUserBean();
        user.addEntitlement("res-1", "acct-1", "biz-1");
        user.addEntitlement("res-1", "acct-2", "biz-2");
        // Deleting acct-2 does not drop it from the converted bean: both entitlements remain, and
        // only the deleted one is expected to carry flag 3.
        user.deleteEntitlement("res-1", "acct-2");

        com.galtenex.am.xmlrpc.idmcore.IdmUserBean core = user.convertIdmUserBean();
        // Two entries on one resource show that entitlements are told apart by resource and
        // account together, not by resource alone.
        assertEquals(2, core.getEntitlements().length);
        assertEquals("biz-2", core.getEntitlement("res-1", "acct-2").getBusinessRoleUUID());
        assertEquals(3, core.getEntitlement("res-1", "acct-2").getBeanState().getFlag());
        assertEquals(1, core.getEntitlement("res-1", "acct-1").getBeanState().getFlag());
    }
}

/*
 * Grants one principal a role on a credential, with an approval level and a sequence number, all
 * fixed at construction because there are no setters. Privileges sort by role index and then by
 * approval level; the principal, credential and sequence play no part in the order.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMCredentialPrivilegeTO implements ITransferObject, Comparable<UCMCredentialPrivilegeTO> {

    private static final long serialVersionUID = 1L;

    private String ucmCredentialUUID;

    private String principalUUID;

    private EnumConstant.ObjectClass principalObjectClass;

    private IUCMConstant.Role role;

    private int approvalLevel;

    /**
     * Stored and printed but not used by compareTo.
     */
    private long sequence;

    /**
     * Private, so outside code must build a privilege with every value given.
     */
    private UCMCredentialPrivilegeTO() {
    }

    public UCMCredentialPrivilegeTO(String ucmCredentialUUID, String principalUUID, EnumConstant.ObjectClass principalObjectClass,
            IUCMConstant.Role role, int approvalLevel, long sequence) {
        this.ucmCredentialUUID = ucmCredentialUUID;
        this.principalUUID = principalUUID;
        this.principalObjectClass = principalObjectClass;
        this.role = role;
        this.approvalLevel = approvalLevel;
        this.sequence = sequence;
    }

    public String getUCMCredentialUUID() {
        return ucmCredentialUUID;
    }

    public IUCMConstant.Role getRole() {
        return role;
    }

    public String getPrincipalUUID() {
        return principalUUID;
    }

    public int getApprovalLevel() {
        return approvalLevel;
    }

    public EnumConstant.ObjectClass getPrincipalObjectClass() {
        return principalObjectClass;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public int compareTo(UCMCredentialPrivilegeTO o) {
        // Both roles must be non-null or getRole().getIndex() throws. For example, role indexes 1
        // and 2 give -1 whatever the levels; equal role indexes with levels 2 and 1 give 1.
        int thisRoleIndex = this.getRole().getIndex();
        int oRoleIndex = o.getRole().getIndex();
        int thisAppLevel = this.getApprovalLevel();
        int oAppLevel = o.getApprovalLevel();

        if (thisRoleIndex == oRoleIndex) {
            if (thisAppLevel == oAppLevel) {
                // Equal role and level return 0, so a sorted set treats two such privileges as
                // duplicates.
                return 0;
            } else if (thisAppLevel < oAppLevel) {
                return -1;
            } else {
                return 1;
            }
        } else {
            // Lower role index sorts first, giving -1, otherwise 1; approval levels are not
            // consulted here.
            return (thisRoleIndex == oRoleIndex) ? 0 : ((thisRoleIndex < oRoleIndex) ? -1 : 1);
        }
    }

    @Override
    public String toString() {
        // Every field, the last included, is followed by a semicolon.
        String str = "";
        str += "ucmCredentialUUID=" + this.getUCMCredentialUUID() + ";";
        str += "principalUUID=" + this.getPrincipalUUID() + ";";
        str += "principalObjectClass=" + this.getPrincipalObjectClass() + ";";
        str += "role=" + this.getRole() + ";";
        str += "approvalLevel=" + this.getApprovalLevel() + ";";
        str += "sequence=" + this.getSequence() + ";";
        return str;
    }
}

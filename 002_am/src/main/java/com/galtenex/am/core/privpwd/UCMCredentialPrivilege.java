/*
 * Wraps one role assignment of a principal on a credential, held as a UCMCredentialPrivilegeTO,
 * and converts it into a role-assignment relation. The principal is looked up by UUID through the
 * query services each time it is needed, so toUCMRelationTO, getPrincipal and toString each
 * trigger a lookup.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant.Role;
import com.galtenex.am.dto.bean.UCMCredentialPrivilegeTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.QueryUtil;

public class UCMCredentialPrivilege {
    
    private UCMCredentialPrivilegeTO dto;
    
    /**
     * A null principal or credential is accepted: the UUIDs then stay empty strings and the object
     * class stays null in the stored transfer object.
     */
    public UCMCredentialPrivilege(IUCMCredential credential, IPrincipal principal, Role role, int approvalLevel, long sequence){
        String principalUUID = "";
        ObjectClass objectClass = null;
        String credentialUUID = "";
        
        if (principal!=null){
            principalUUID = principal.getUUID();
            objectClass = principal.getObjectClass();
        }
        
        if (credential!=null){
            credentialUUID = credential.getUUID();
        }
        
        dto = new UCMCredentialPrivilegeTO(credentialUUID, principalUUID, objectClass, role, approvalLevel, sequence);
    }
    
    public UCMCredentialPrivilege(UCMCredentialPrivilegeTO dto, long sequence){
        this.dto = dto;
    }
    
    public UCMRelationTO toUCMRelationTO(){
        UCMRelationTO rel = new UCMRelationTO();
        rel.setUUID1(dto.getUCMCredentialUUID());
        // Side one is always tagged with the base UCMCredential class name, whatever subtype the
        // credential actually has.
        rel.setObjectClass1(ObjectClass.UCMCredential.name());
        rel.setRelation(UCMRelationTO.REL_ROLEASSG);
        // The relation sequence comes from the role's index, not from the sequence passed to the
        // constructor.
        rel.setSequence(dto.getRole().getIndex());
        rel.asRoleAssg.setRole(dto.getRole());
        // The principal is fetched with the server session only to read its object class for the
        // relation.
        IPrincipal principal = ((IPrincipal)J2seServerContext.getInstance().getQueryService().findObjectByUUID(Session.SERVER_SESSION, dto.getPrincipalUUID(), null));
        rel.asRoleAssg.setPrincipal(dto.getPrincipalUUID(), principal.getObjectClass() );
        rel.asRoleAssg.setApprovalLevel(dto.getApprovalLevel());
        return rel;
    }
    
    public UCMCredentialPrivilegeTO toUCMCredentialPrivilegeTO(){
        return dto;
    }
    
    public IPrincipal getPrincipal(){
        return (IPrincipal)QueryUtil.getCompleteObject(dto.getPrincipalUUID());
    }
    
    public Role getRole(){
        return dto.getRole();
    }
    
    public int getApprovelLevel(){
        return dto.getApprovalLevel();
    }
    
    /**
     * Each call looks the principal up again in order to print its id.
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("UCMCredentialPrivilege {");
        sb.append("principalId=").append(this.getPrincipal().getId()).append(",");
        sb.append("role=").append(this.getRole()).append(",");
        sb.append("approvalLevel=").append(this.getApprovelLevel()).append("}");
        return sb.toString();
    }
    
}

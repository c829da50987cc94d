/*
 * Base instruction that records the target business role's UUID under "roleUUID".
 */
package com.galtenex.am.xmlrpc.idmcore;

public abstract class AbstractBusinessRoleInstruction extends AbstractIdmInstruction {
  
  AbstractBusinessRoleInstruction(String roleUUID) {
    $m.set("roleUUID", roleUUID);
  }

}

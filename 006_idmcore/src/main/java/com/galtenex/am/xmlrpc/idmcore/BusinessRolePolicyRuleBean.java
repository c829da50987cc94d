/*
 * Read-only policy rule: id, serial number, description, target business role UUIDs and its
 * conditions.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Map;

public class BusinessRolePolicyRuleBean extends AbstractMapTO {
  public String getId() {
    return $m.getString("id");
  }
  public int getSerialNo() {
    return $m.getint("serialNo");
  }
  public String getDesc() {
    return $m.getString("desc");
  }
  public String[] getBusinessRoleUUIDs() {
    return $m.getStrings("businessRoleUUIDs");
  }
  /**
   * Wraps each element of "conditions", which must be a Map, in a new condition bean, keeping
   * array order.
   */
  public BusinessRolePolicyConditionBean[] getConditions() {
    Object[] os = $m.getObjects("conditions");
    BusinessRolePolicyConditionBean[] cs = new BusinessRolePolicyConditionBean[os.length];
    for (int i=0; i<os.length; i++) {
      cs[i] = new BusinessRolePolicyConditionBean();
      cs[i].setFrom((Map)os[i]);
    }
    return cs;
  }
}

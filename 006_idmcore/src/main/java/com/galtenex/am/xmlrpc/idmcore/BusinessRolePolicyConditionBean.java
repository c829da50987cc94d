/*
 * Read-only condition of a business role policy: an attribute definition UUID, an operator from
 * the OP_ constants, and a comparison value kept under one of four type-specific keys.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class BusinessRolePolicyConditionBean extends AbstractMapTO {
  public final static String OP_EQ = "==";
  public final static String OP_NE = "!=";
  public final static String OP_LT = "<";
  public final static String OP_GT = ">";

  public String getAttributeDefinitionUUID() {
    return $m.getString("attributeDefinitionUUID");
  }
  public String getOperator() {
    return $m.getString("operator");
  }
  public String getValueString() {
    return $m.getString("valueString");
  }
  public Date getValueDate() {
    return $m.getDate("valueDate");
  }
  /**
   * Casts the raw object, so a stored value of another type throws ClassCastException.
   */
  public Integer getValueInt() {
    return (Integer)$m.getObject("valueInt");
  }
  public Boolean getValueBoolean() {
    return (Boolean)$m.getObject("valueBoolean");
  }
}

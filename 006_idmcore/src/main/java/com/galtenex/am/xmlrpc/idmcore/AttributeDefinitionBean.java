/*
 * Read-only description of an attribute definition: identity, data type, min and max, and built-in
 * and mandatory flags, plus tests of the data type against the constants below.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class AttributeDefinitionBean extends AbstractMapTO {
  /**
   * Strings expected under "dataType"; the customer-choice type is the string "List".
   */
  public final static String  DATATYPE_BOOLEAN = "Boolean";
  public final static String  DATATYPE_INTEGER = "Integer";
  public final static String  DATATYPE_STRING = "String";
  public final static String  DATATYPE_CHARACTER = "Character";
  public final static String  DATATYPE_TIME = "Time";
  public final static String  DATATYPE_CUSTOMERCHOICE = "List";

  public String getUUID() {
    return $m.getString("uuid");
  }
  public String getName() {
    return $m.getString("name");
  }
  public String getTargetName() {
    return $m.getString("targetName");
  }
  public String getDataType() {
    return $m.getString("dataType");
  }
  public int getMin() {
    return $m.getint("min");
  }
  public int getMax() {
    return $m.getint("max");
  }
  public boolean isBuiltIn() {
    return $m.getboolean("builtIn");
  }
  public boolean isMandatory() {
    return $m.getboolean("mandatory");
  }
  /**
   * Each check calls equals on the constant, so a missing data type gives false instead of
   * throwing; Character and List have no check method here.
   */
  public boolean isDataTypeBoolean() {
    return DATATYPE_BOOLEAN.equals(getDataType());
  }
  public boolean isDataTypeInteger() {
    return DATATYPE_INTEGER.equals(getDataType());
  }
  public boolean isDataTypeTime() {
    return DATATYPE_TIME.equals(getDataType());
  }
  public boolean isDataTypeString() {
    return DATATYPE_STRING.equals(getDataType());
  }
}

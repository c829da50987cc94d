/*
 * Holds search criteria for base objects, built on SearchParams and kept in a clientcore
 * BaseObjectSearchParams held in the inherited $to. Each criterion's getter and setter converts
 * through convertBaseObjectSearchParams on first use and then delegates, so this class only
 * carries the criteria and does not interpret them. The criteria come in _eq and _like pairs for
 * id, name, dn and IdUpper. The parent UUID, parent id and parent store id have _eq forms only.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public class BaseObjectSearchParams extends SearchParams {
  public BaseObjectSearchParams() { }
  public BaseObjectSearchParams(com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams to) {
    setFrom(to);
  }
  /**
   * Builds the clientcore object only when $to is not already one. Whatever toMap() reports at
   * that moment is copied in, and later calls reuse the same object.
   */
  public com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams convertBaseObjectSearchParams() {
    if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams)) {
      Map m = this.toMap();
      this.$to = new com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams();
      this.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams)this.$to;
  }

  /**
   * A null array gives null and a null element throws NullPointerException. Each entry is that
   * element's cached $to.
   */
  public static com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams[] convertBaseObjectSearchParamss(BaseObjectSearchParams[] values)
  {
    if (values == null) return null;
    com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams[] oo = 
        new com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams[values.length];
    for (int i=0; i<oo.length; i++) oo[i] = values[i].convertBaseObjectSearchParams();
    return oo;
  } 
  /**
   * Builds one new bean per element, in the same order; a null array gives null.
   */
  public static BaseObjectSearchParams[] readBaseObjectSearchParamss(com.galtenex.am.xmlrpc.clientcore.BaseObjectSearchParams[] values) {
    if (values == null) return null;
    BaseObjectSearchParams[] oo = new BaseObjectSearchParams[values.length];
    for (int i=0; i<oo.length; i++) oo[i] = new BaseObjectSearchParams(values[i]);
    return oo;
  }
  public String getId_eq() {
    return this.convertBaseObjectSearchParams().getId_eq();
  }
  /**
   * On a bean that has no clientcore object yet, this first setter call triggers the conversion
   * before it stores the value.
   */
  public void setId_eq(String value) {
    this.convertBaseObjectSearchParams().setId_eq(value);
  }
  public String getId_like() {
    return this.convertBaseObjectSearchParams().getId_like();
  }
  public void setId_like(String value) {
    this.convertBaseObjectSearchParams().setId_like(value);
  }
  public String getName_eq() {
    return this.convertBaseObjectSearchParams().getName_eq();
  }
  public void setName_eq(String value) {
    this.convertBaseObjectSearchParams().setName_eq(value);
  }
  public String getName_like() {
    return this.convertBaseObjectSearchParams().getName_like();
  }
  public void setName_like(String value) {
    this.convertBaseObjectSearchParams().setName_like(value);
  }
  public String getDn_eq() {
    return this.convertBaseObjectSearchParams().getDn_eq();
  }
  public void setDn_eq(String value) {
    this.convertBaseObjectSearchParams().setDn_eq(value);
  }
  public String getDn_like() {
    return this.convertBaseObjectSearchParams().getDn_like();
  }
  public void setDn_like(String value) {
    this.convertBaseObjectSearchParams().setDn_like(value);
  }
  public String getParentUUID_eq() {
    return this.convertBaseObjectSearchParams().getParentUUID_eq();
  }
  public void setParentUUID_eq(String value) {
    this.convertBaseObjectSearchParams().setParentUUID_eq(value);
  }
  public String getParentId_eq() {
    return this.convertBaseObjectSearchParams().getParentId_eq();
  }
  public void setParentId_eq(String value) {
    this.convertBaseObjectSearchParams().setParentId_eq(value);
  }
  public String getParentStoreId_eq() {
    return this.convertBaseObjectSearchParams().getParentStoreId_eq();
  }
  public void setParentStoreId_eq(String value) {
    this.convertBaseObjectSearchParams().setParentStoreId_eq(value);
  }
  /**
   * The IdUpper criteria are separate properties from the plain Id ones; setting one does not set
   * the other here.
   */
  public String getIdUpper_eq() {
    return this.convertBaseObjectSearchParams().getIdUpper_eq();
  }
  public void setIdUpper_eq(String value) {
    this.convertBaseObjectSearchParams().setIdUpper_eq(value);
  }
  public String getIdUpper_like() {
    return this.convertBaseObjectSearchParams().getIdUpper_like();
  }
  public void setIdUpper_like(String value) {
    this.convertBaseObjectSearchParams().setIdUpper_like(value);
  }
}

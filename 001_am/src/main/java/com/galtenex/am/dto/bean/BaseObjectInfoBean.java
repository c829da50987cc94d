/*
 * Presents the fields of the clientcore BaseObjectInfoBean as a bean: names, creator and modifier
 * ids, timestamps and the attribute map. The class declares no fields of its own. Every accessor
 * first calls convertBaseObjectInfoBean, which on first use builds a clientcore object from
 * toMap() and caches it in the inherited $to, and then delegates to that object. The two static
 * array helpers map whole arrays in either direction. Once the first accessor has run, the
 * clientcore object holds the state, so a set followed by a get on the same bean sees the new
 * value.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public class BaseObjectInfoBean extends DataTransferObject {

  public BaseObjectInfoBean() { }
  public BaseObjectInfoBean(com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean to) {
    setFrom(to);
  }
  /**
   * Converts only when $to holds something other than this clientcore type, for example null or a
   * different transfer object. The map is read before $to is overwritten, so whatever toMap()
   * reports is carried into the new object.
   */
  public com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean convertBaseObjectInfoBean() {
    if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean)) {
      Map m = this.toMap();
      this.$to = new com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean();
      this.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean)this.$to;
  }

  public static
    com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean[]
    convertBaseObjectInfoBeans(BaseObjectInfoBean[] values)
  {
    if (values == null) return null;
    com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean[] oo = 
        new com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean[values.length];
    // A null array gives null and an empty array gives an empty one. A null element throws
    // NullPointerException, and each entry is that element's cached $to itself.
    for (int i=0; i<oo.length; i++) oo[i] = values[i].convertBaseObjectInfoBean();
    return oo;
  } 
  
  public static BaseObjectInfoBean[] readBaseObjectInfoBeans(com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean[] values) {
    if (values == null) return null;
    BaseObjectInfoBean[] oo = new BaseObjectInfoBean[values.length];
    // Each element goes to the converting constructor, which hands it to setFrom, so a fresh bean
    // is made per element.
    for (int i=0; i<oo.length; i++) oo[i] = new BaseObjectInfoBean(values[i]);
    return oo;
  } 
  public String getUuid() {
    return this.convertBaseObjectInfoBean().getUuid();
  }
  /**
   * The setters return void, unlike the chaining setters in BaseObjectIdentity.
   */
  public void setUuid(String value) {
    this.convertBaseObjectInfoBean().setUuid(value);
  }
  public String getId() {
    return this.convertBaseObjectInfoBean().getId();
  }
  public void setId(String value) {
    this.convertBaseObjectInfoBean().setId(value);
  }
  public String getName() {
    return this.convertBaseObjectInfoBean().getName();
  }
  public void setName(String value) {
    this.convertBaseObjectInfoBean().setName(value);
  }
  public String getDescription() {
    return this.convertBaseObjectInfoBean().getDescription();
  }
  public void setDescription(String value) {
    this.convertBaseObjectInfoBean().setDescription(value);
  }
  public String getDn() {
    return this.convertBaseObjectInfoBean().getDn();
  }
  public void setDn(String value) {
    this.convertBaseObjectInfoBean().setDn(value);
  }
  public String getStatus() {
    return this.convertBaseObjectInfoBean().getStatus();
  }
  public void setStatus(String value) {
    this.convertBaseObjectInfoBean().setStatus(value);
  }
  /**
   * getAttributes and setAttributes pass the Map reference through without copying it here;
   * whether the clientcore object copies it is up to that class.
   */
  public Map getAttributes() {
    return this.convertBaseObjectInfoBean().getAttributes();
  }
  public void setAttributes(Map value) {
    this.convertBaseObjectInfoBean().setAttributes(value);
  }
  public String getParentUUID() {
    return this.convertBaseObjectInfoBean().getParentUUID();
  }
  public void setParentUUID(String value) {
    this.convertBaseObjectInfoBean().setParentUUID(value);
  }
  public String getParentId() {
    return this.convertBaseObjectInfoBean().getParentId();
  }
  public void setParentId(String value) {
    this.convertBaseObjectInfoBean().setParentId(value);
  }
  /**
   * Date values pass through unchanged in both directions, like every other accessor here.
   */
  public Date getModifiedTime() {
    return this.convertBaseObjectInfoBean().getModifiedTime();
  }
  public void setModifiedTime(Date value) {
    this.convertBaseObjectInfoBean().setModifiedTime(value);
  }
  public Date getCreatedTime() {
    return this.convertBaseObjectInfoBean().getCreatedTime();
  }
  public void setCreatedTime(Date value) {
    this.convertBaseObjectInfoBean().setCreatedTime(value);
  }
  public Date getAdminModifiedTime() {
    return this.convertBaseObjectInfoBean().getAdminModifiedTime();
  }
  public void setAdminModifiedTime(Date value) {
    this.convertBaseObjectInfoBean().setAdminModifiedTime(value);
  }
  public String getCreatorUUID() {
    return this.convertBaseObjectInfoBean().getCreatorUUID();
  }
  public void setCreatorUUID(String value) {
    this.convertBaseObjectInfoBean().setCreatorUUID(value);
  }
  public String getCreatorId() {
    return this.convertBaseObjectInfoBean().getCreatorId();
  }
  public void setCreatorId(String value) {
    this.convertBaseObjectInfoBean().setCreatorId(value);
  }
  public String getModifierUUID() {
    return this.convertBaseObjectInfoBean().getModifierUUID();
  }
  public void setModifierUUID(String value) {
    this.convertBaseObjectInfoBean().setModifierUUID(value);
  }
  public String getModifierId() {
    return this.convertBaseObjectInfoBean().getModifierId();
  }
  public void setModifierId(String value) {
    this.convertBaseObjectInfoBean().setModifierId(value);
  }
  public String getAdminModifierUUID() {
    return this.convertBaseObjectInfoBean().getAdminModifierUUID();
  }
  public void setAdminModifierUUID(String value) {
    this.convertBaseObjectInfoBean().setAdminModifierUUID(value);
  }
  public String getAdminModifierId() {
    return this.convertBaseObjectInfoBean().getAdminModifierId();
  }
  public void setAdminModifierId(String value) {
    this.convertBaseObjectInfoBean().setAdminModifierId(value);
  }
  public String getDiscriminator1() {
    return this.convertBaseObjectInfoBean().getDiscriminator1();
  }
  public void setDiscriminator1(String value) {
    this.convertBaseObjectInfoBean().setDiscriminator1(value);
  }
}

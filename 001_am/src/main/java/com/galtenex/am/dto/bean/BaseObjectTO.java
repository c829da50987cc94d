/*
 * Exposes the full clientcore BaseObjectTO record as a bean backed by the inherited $to. The
 * record covers identity, names, the parent link, creator and modifier audit data, lock, version,
 * state flags and the attribute maps. convertBaseObjectTO creates the clientcore object from
 * toMap() on first use, and every accessor delegates to it, so this class stores nothing of its
 * own. Static helpers convert arrays in both directions.
 */
package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

public class BaseObjectTO extends DataTransferObject {
  
  public BaseObjectTO() { }
  public BaseObjectTO(com.galtenex.am.xmlrpc.clientcore.BaseObjectTO to) {
    setFrom(to);
  }
  /**
   * The first call on a bean whose $to is not a clientcore BaseObjectTO reads toMap() and swaps in
   * a new object. Every later call returns that same instance.
   */
  public com.galtenex.am.xmlrpc.clientcore.BaseObjectTO convertBaseObjectTO() {
    if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.BaseObjectTO)) {
      Map m = this.toMap();
      this.$to = new com.galtenex.am.xmlrpc.clientcore.BaseObjectTO();
      this.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.BaseObjectTO)this.$to;
  }

  public static com.galtenex.am.xmlrpc.clientcore.BaseObjectTO[]
    convertBaseObjectTOs(BaseObjectTO[] value)
  {
    if (value == null) return null;
    com.galtenex.am.xmlrpc.clientcore.BaseObjectTO[] oo = 
        new com.galtenex.am.xmlrpc.clientcore.BaseObjectTO[value.length];
    // A null array yields null, an empty array yields an empty array, and a null element throws
    // NullPointerException.
    for (int i=0; i<oo.length; i++) oo[i] = value[i].convertBaseObjectTO();
    return oo;
  } 
  public static BaseObjectTO[] readBaseObjectTOs(com.galtenex.am.xmlrpc.clientcore.BaseObjectTO[] value) {
    if (value == null) return null;
    BaseObjectTO[] oo = new BaseObjectTO[value.length];
    for (int i=0; i<oo.length; i++) oo[i] = new BaseObjectTO(value[i]);
    return oo;
  }
  /**
   * Every getter and setter below follows the same pattern of convert and then delegate, so
   * whichever one is called first on a fresh bean performs the conversion.
   */
  public String getUuid() {
    return this.convertBaseObjectTO().getUuid();
  }
  public void setUuid(String value) {
    this.convertBaseObjectTO().setUuid(value);
  }
  public String getId() {
    return this.convertBaseObjectTO().getId();
  }
  public void setId(String value) {
    this.convertBaseObjectTO().setId(value);
  }
  /**
   * getIdInteger and setIdInteger reach the clientcore int property directly. Any link between it
   * and the string id lives in the clientcore class, not here.
   */
  public int getIdInteger() {
    return this.convertBaseObjectTO().getIdInteger();
  }
  public void setIdInteger(int value) {
    this.convertBaseObjectTO().setIdInteger(value);
  }
  public String getName() {
    return this.convertBaseObjectTO().getName();
  }
  public void setName(String value) {
    this.convertBaseObjectTO().setName(value);
  }
  public String getDescription() {
    return this.convertBaseObjectTO().getDescription();
  }
  public void setDescription(String value) {
    this.convertBaseObjectTO().setDescription(value);
  }
  public String getObjectClass() {
    return this.convertBaseObjectTO().getObjectClass();
  }
  public void setObjectClass(String value) {
    this.convertBaseObjectTO().setObjectClass(value);
  }
  public String getDn() {
    return this.convertBaseObjectTO().getDn();
  }
  public void setDn(String value) {
    this.convertBaseObjectTO().setDn(value);
  }
  public String getParentUUID() {
    return this.convertBaseObjectTO().getParentUUID();
  }
  public void setParentUUID(String value) {
    this.convertBaseObjectTO().setParentUUID(value);
  }
  public String getParentObjectClass() {
    return this.convertBaseObjectTO().getParentObjectClass();
  }
  public void setParentObjectClass(String value) {
    this.convertBaseObjectTO().setParentObjectClass(value);
  }
  public String getCreator() {
    return this.convertBaseObjectTO().getCreator();
  }
  public void setCreator(String value) {
    this.convertBaseObjectTO().setCreator(value);
  }
  public Date getCreatedTime() {
    return this.convertBaseObjectTO().getCreatedTime();
  }
  public void setCreatedTime(Date value) {
    this.convertBaseObjectTO().setCreatedTime(value);
  }
  public String getModifier() {
    return this.convertBaseObjectTO().getModifier();
  }
  public void setModifier(String value) {
    this.convertBaseObjectTO().setModifier(value);
  }
  public Date getModifiedTime() {
    return this.convertBaseObjectTO().getModifiedTime();
  }
  public void setModifiedTime(Date value) {
    this.convertBaseObjectTO().setModifiedTime(value);
  }
  /**
   * The admin modifier and admin modified time are separate properties from the modifier and
   * modified time; setting one pair leaves the other unchanged here.
   */
  public String getAdminModifier() {
    return this.convertBaseObjectTO().getAdminModifier();
  }
  public void setAdminModifier(String value) {
    this.convertBaseObjectTO().setAdminModifier(value);
  }
  public Date getAdminModifiedTime() {
    return this.convertBaseObjectTO().getAdminModifiedTime();
  }
  public void setAdminModifiedTime(Date value) {
    this.convertBaseObjectTO().setAdminModifiedTime(value);
  }
  /**
   * getLockFlag/isLockFlag and getInternal/isInternal both go straight to the clientcore object.
   * isNew, isComplete, isDeleting and isHasHandlerClass instead go through this class's own
   * getter.
   */
  public boolean getLockFlag() {
    return this.convertBaseObjectTO().getLockFlag();
  }
  public void setLockFlag(boolean value) {
    this.convertBaseObjectTO().setLockFlag(value);
  }
  public boolean isLockFlag() {
    return this.convertBaseObjectTO().isLockFlag();
  }
  public String getLockBy() {
    return this.convertBaseObjectTO().getLockBy();
  }
  public void setLockBy(String value) {
    this.convertBaseObjectTO().setLockBy(value);
  }
  /**
   * The primitive int and boolean getters cannot return null. The value is whatever the clientcore
   * object reports, with no default applied here.
   */
  public int getVersion() {
    return this.convertBaseObjectTO().getVersion();
  }
  /**
   * The version is stored as given; nothing here checks or increments it.
   */
  public void setVersion(int value) {
    this.convertBaseObjectTO().setVersion(value);
  }
  public boolean getInternal() {
    return this.convertBaseObjectTO().getInternal();
  }
  public void setInternal(boolean value) {
    this.convertBaseObjectTO().setInternal(value);
  }
  public boolean isInternal() {
    return this.convertBaseObjectTO().isInternal();
  }
  public boolean getNew() {
    return this.convertBaseObjectTO().getNew();
  }
  public void setNew(boolean value) {
    this.convertBaseObjectTO().setNew(value);
  }
  /**
   * Calls this.getNew() rather than the clientcore object, so a subclass that overrides getNew
   * also changes isNew. The same holds for isComplete, isDeleting and isHasHandlerClass.
   */
  public boolean isNew() {
    return this.getNew();
  }
  public boolean getComplete() {
    return this.convertBaseObjectTO().getComplete();
  }
  public void setComplete(boolean value) {
    this.convertBaseObjectTO().setComplete(value);
  }
  public boolean isComplete() {
    return this.getComplete();
  }
  public boolean getDeleting() {
    return this.convertBaseObjectTO().getDeleting();
  }
  public void setDeleting(boolean value) {
    this.convertBaseObjectTO().setDeleting(value);
  }
  public boolean isDeleting() {
    return this.getDeleting();
  }
  /**
   * Both attribute maps pass through by reference in both directions; this class makes no copy.
   */
  public Map getAttributes() {
    return this.convertBaseObjectTO().getAttributes();
  }
  public void setAttributes(Map value) {
    this.convertBaseObjectTO().setAttributes(value);
  }
  public Map getAttributeDefinitions() {
    return this.convertBaseObjectTO().getAttributeDefinitions();
  }
  public void setAttributeDefinitions(Map value) {
    this.convertBaseObjectTO().setAttributeDefinitions(value);
  }
  public boolean getHasHandlerClass() {
    return this.convertBaseObjectTO().getHasHandlerClass();
  }
  public void setHasHandlerClass(boolean value) {
    this.convertBaseObjectTO().setHasHandlerClass(value);
  }
  public boolean isHasHandlerClass() {
    return this.getHasHandlerClass();
  }
}

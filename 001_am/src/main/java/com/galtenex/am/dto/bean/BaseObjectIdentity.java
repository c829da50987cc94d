/*
 * Keeps four identifier strings under the keys "storeId", "segmentId", "id" and "uuid" through the
 * inherited set and getString, with no clientcore conversion.
 */
package com.galtenex.am.dto.bean;

public class BaseObjectIdentity extends AbstractTransferObject {
  public String getStoreId() {
    return getString("storeId");
  }
  /**
   * Each setter returns this, so calls can chain, as in setStoreId(s).setId(i).
   */
  public BaseObjectIdentity setStoreId(String id) {
    set("storeId", id);
    return this;
  }
  public String getSegmentId() {
    return getString("segmentId");
  }
  public BaseObjectIdentity setSegmentId(String id) {
    set("segmentId", id);
    return this;
  }
  public String getId() {
    return getString("id");
  }
  public BaseObjectIdentity setId(String id) {
    set("id", id);
    return this;
  }
  public String getUUID() {
    return getString("uuid");
  }
  public BaseObjectIdentity setUUID(String uuid) {
    set("uuid", uuid);
    return this;
  }
}

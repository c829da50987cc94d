/*
 * Gives callers a bean for an object identifier, while every read and write goes to a clientcore
 * BaseObjectIdentifier held in the inherited $to. convertBaseObjectIdentifier builds that object
 * from toMap() on first use, and the getters, toString and array helpers all go through it. The
 * static by... factories build the clientcore identifier first and then wrap it. Each setter puts
 * a fresh SubclassWrapper copy in place before it changes one field.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public class BaseObjectIdentifier extends AbstractTransferObject {

  public BaseObjectIdentifier() { }
  public BaseObjectIdentifier(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier to) {
    setFrom(to);
  }
  /**
   * Returns the cached clientcore object when $to already holds one. Otherwise it reads toMap()
   * before replacing $to, because the map must come from the old state, and loads that map into
   * the new object.
   */
  public com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier convertBaseObjectIdentifier() {
    if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier)) {
      Map m = this.toMap();
      this.$to = new com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier();
      this.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier)this.$to;
  }

  public static com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier[]
    convertBaseObjectIdentifiers(BaseObjectIdentifier[] values)
  {
    if (values == null) return null;
    com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier[] oo = 
        new com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier[values.length];
    // A null element throws NullPointerException. The result keeps the input's order and length,
    // and each entry is that element's own $to, not a copy.
    for (int i=0; i<oo.length; i++) oo[i] = values[i].convertBaseObjectIdentifier();
    return oo;
  } 
  public static BaseObjectIdentifier[]
    readBaseObjectIdentifiers(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier[] values)
  {
    if (values == null) return null;
    BaseObjectIdentifier[] oo = new BaseObjectIdentifier[values.length];
    for (int i=0; i<oo.length; i++) oo[i] = new BaseObjectIdentifier(values[i]);
    return oo;
  } 
  /**
   * Non-static, so each wrapper is tied to the bean that created it. The constructor copies the
   * bean's current values into itself and then installs itself as $to, so later getters read from
   * it. super() has already run at that point, so setFrom fills a fully built object.
   */
  private class SubclassWrapper extends com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier {
    SubclassWrapper() {
      super();
      setFrom(BaseObjectIdentifier.this.convertBaseObjectIdentifier().toMap());
      BaseObjectIdentifier.this.$to = this;
    }
    /**
     * These overrides only forward to the superclass; the outer class's protected setters call
     * them on the wrapper.
     */
    public void setUUID(String uuid) {
      super.setUUID(uuid);
    }
    public void setId(String id) {
      super.setId(id);
    }
    public void setStoreId(String storeId) {
      super.setStoreId(storeId);
    }
    public void setSegmentId(String segmentId) {
      super.setSegmentId(segmentId);
    }
  }
  protected void setUUID(String uuid) {
    // Each call builds a new wrapper that copies every current value, so setting two fields makes
    // two full copies. The last wrapper built stays as $to.
    new SubclassWrapper().setUUID(uuid);
  }
  protected void setId(String id) {
    new SubclassWrapper().setId(id);
  }
  protected void setStoreId(String storeId) {
    new SubclassWrapper().setStoreId(storeId);
  }
  protected void setSegmentId(String segmentId) {
    new SubclassWrapper().setSegmentId(segmentId);
  }

  public static BaseObjectIdentifier byUUID(String uuid) {
    return new BaseObjectIdentifier(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier.byUUID(uuid));
  }
  public static BaseObjectIdentifier byId(String id) {
    return new BaseObjectIdentifier(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier.byId(id));
  }
  public static BaseObjectIdentifier bySegmentIdObjectId(String segmentId, String id) {
    return new BaseObjectIdentifier(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier.bySegmentIdObjectId(segmentId, id));
  }
  public static BaseObjectIdentifier byStoreIdSegmentIdObjectId(String storeId, String segmentId, String id) {
    return new BaseObjectIdentifier(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier.byStoreIdSegmentIdObjectId(storeId, segmentId, id));
  }
  public static BaseObjectIdentifier byStoreIdObjectId(String storeId, String id) {
    return new BaseObjectIdentifier(com.galtenex.am.xmlrpc.clientcore.BaseObjectIdentifier.byStoreIdObjectId(storeId, id));
  }
  public String getUUID() {
    return convertBaseObjectIdentifier().getUUID();
  }
  public String getId() {
    return convertBaseObjectIdentifier().getId();
  }
  public String getStoreId() {
    return convertBaseObjectIdentifier().getStoreId();
  }
  public String getSegmentId() {
    return convertBaseObjectIdentifier().getSegmentId();
  }
  public String toString() {
    // Appends only the non-null fields, in the order UUID, storeId, segmentId, id. With UUID "u1"
    // and id "7" the result is "(iden UUID=u1 id=7)", and with nothing set it is "(iden)".
    StringBuffer s = new StringBuffer("(iden");
    if (this.getUUID() != null) s.append(" UUID=").append(this.getUUID());
    if (this.getStoreId() != null) s.append(" storeId=").append(this.getStoreId());
    if (this.getSegmentId() != null) s.append(" segmentId=").append(this.getSegmentId());
    if (this.getId() != null) s.append(" id=").append(this.getId());
    return s.append(")").toString();
  }
}

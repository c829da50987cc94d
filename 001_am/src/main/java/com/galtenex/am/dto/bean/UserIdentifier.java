/*
 * Wraps the clientcore UserIdentifier as a bean of this package and keeps a backing clientcore
 * object in the inherited $to field. convertUserIdentifier creates that object on first use and
 * caches it. The static factories build through the clientcore factories and wrap the result, and
 * the array converters map elements one by one in both directions.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/** 用户标识 (com.galtenex.am.xmlrpc.clientcore.UserIdentifier) */
public final class UserIdentifier extends BaseObjectIdentifier {
  public UserIdentifier() {}

  public UserIdentifier(com.galtenex.am.xmlrpc.clientcore.UserIdentifier to) {
    setFrom(to);
  }

  /**
   * Reuses $to when it already holds a clientcore UserIdentifier; otherwise it snapshots this bean
   * with toMap(), fills a new clientcore object from that map, stores it in $to and returns it, so
   * later calls get the same instance.
   */
  public com.galtenex.am.xmlrpc.clientcore.UserIdentifier convertUserIdentifier() {
    if ($to instanceof com.galtenex.am.xmlrpc.clientcore.UserIdentifier) {
      return (com.galtenex.am.xmlrpc.clientcore.UserIdentifier) $to;
    }
    Map m = this.toMap();
    $to = new com.galtenex.am.xmlrpc.clientcore.UserIdentifier();
    $to.setFrom(m);
    return (com.galtenex.am.xmlrpc.clientcore.UserIdentifier) $to;
  }

  /** STATIC CONVERTER */
  public static com.galtenex.am.xmlrpc.clientcore.UserIdentifier[] convertUserIdentifiers(UserIdentifier[] values) {
    // A null array gives null, not an empty array; an empty array gives an empty array.
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.UserIdentifier[] oo = new com.galtenex.am.xmlrpc.clientcore.UserIdentifier[values.length];
    for (int i = 0; i < oo.length; i++) {
      // Each element converts itself in order, so a null element throws NullPointerException;
      // three wrappers give three backing objects at indexes 0 to 2.
      oo[i] = values[i].convertUserIdentifier();
    }
    return oo;
  }

  /** STATIC CONVERTER */
  public static UserIdentifier[] readUserIdentifiers(com.galtenex.am.xmlrpc.clientcore.UserIdentifier[] values) {
    // Null gives null; otherwise each clientcore element becomes a new wrapper built with the
    // single-argument constructor, at the same index.
    if (values == null) {
      return null;
    }
    UserIdentifier[] oo = new UserIdentifier[values.length];
    for (int i = 0; i < oo.length; i++) {
      oo[i] = new UserIdentifier(values[i]);
    }
    return oo;
  }

  /**
   * 根据用户UUID构造用户标识
   * @param uuid 用户UUID
   * @return 用户标识
   */
  public static UserIdentifier byUserUUID(String uuid) {
    // The clientcore factory of the same name decides how the uuid is stored; this method only
    // wraps its result.
    return new UserIdentifier(
      com.galtenex.am.xmlrpc.clientcore.UserIdentifier.byUserUUID(uuid)
    );
  }

  /**
   * 根据用户Id构造用户标识
   * @param id 用户Id
   * @return 用户标识
   */
  public static UserIdentifier byUserId(String id) {
    return new UserIdentifier(
      com.galtenex.am.xmlrpc.clientcore.UserIdentifier.byUserId(id)
    );
  }

  /**
   * 根据应用域Id和用户ID构造用户标识
   * @param segmentId 应用域Id
   * @param id 用户Id
   * @return 用户标识
   */
  public static UserIdentifier bySegmentIdUserId(String segmentId, String id) {
    // Both ids go unchanged to the clientcore factory.
    return new UserIdentifier(
      com.galtenex.am.xmlrpc.clientcore.UserIdentifier.bySegmentIdUserId(segmentId, id)
    );
  }

  /**
   * 根据用户仓储ID和用户ID构造用户标识
   * @param storeId 用户仓储ID
   * @param id 用户Id
   * @return 用户标识
   */
  public static UserIdentifier byUserStoreIdUserId(String storeId, String id) {
    return new UserIdentifier(
      com.galtenex.am.xmlrpc.clientcore.UserIdentifier.byUserStoreIdUserId(storeId, id)
    );
  }

  /**
   * 根据用户仓储ID和应用域ID及用户Id构造用户标识
   * @param userStoreId 用户仓储ID
   * @param segmentId 应用域Id
   * @param id 用户Id
   * @return 用户标识
   */
  public static UserIdentifier byUserStoreIdSegmentIdUserId(String userStoreId, String segmentId, String id) {
    // Takes the three ids in the same order as the clientcore factory.
    return new UserIdentifier(
      com.galtenex.am.xmlrpc.clientcore.UserIdentifier.byUserStoreIdSegmentIdUserId(userStoreId, segmentId, id)
    );
  }
}

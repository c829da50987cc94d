/*
 * Wraps the clientcore UserTO with no properties of its own. convertUserTO creates the backing
 * object in $to on first use and caches it, and the static converters map arrays of either type.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/** 用户传输对象 (com.galtenex.am.xmlrpc.clientcore.UserTO) */
public final class UserTO extends BaseObjectTO {
  public UserTO() {}

  public UserTO(com.galtenex.am.xmlrpc.clientcore.UserTO to) {
    setFrom(to);
  }

  /**
   * Returns the cached $to, or builds it once from toMap() when $to is not yet a clientcore
   * UserTO.
   */
  public com.galtenex.am.xmlrpc.clientcore.UserTO convertUserTO() {
    if ($to instanceof com.galtenex.am.xmlrpc.clientcore.UserTO) {
      return (com.galtenex.am.xmlrpc.clientcore.UserTO) $to;
    }
    Map m = this.toMap();
    $to = new com.galtenex.am.xmlrpc.clientcore.UserTO();
    $to.setFrom(m);
    return (com.galtenex.am.xmlrpc.clientcore.UserTO) $to;
  }

  /** STATIC CONVERTER */
  public static com.galtenex.am.xmlrpc.clientcore.UserTO[] convertUserTOs(UserTO[] values) {
    // Null gives null, and an empty array gives an empty array.
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.UserTO[] oo = new com.galtenex.am.xmlrpc.clientcore.UserTO[values.length];
    for (int i = 0; i < oo.length; i++) {
      // A null element throws NullPointerException here.
      oo[i] = values[i].convertUserTO();
    }
    return oo;
  }

  /** STATIC CONVERTER */
  public static UserTO[] readUserTOs(com.galtenex.am.xmlrpc.clientcore.UserTO[] values) {
    if (values == null) {
      return null;
    }
    UserTO[] oo = new UserTO[values.length];
    for (int i = 0; i < oo.length; i++) {
      // Builds one new wrapper for each element.
      oo[i] = new UserTO(values[i]);
    }
    return oo;
  }
}

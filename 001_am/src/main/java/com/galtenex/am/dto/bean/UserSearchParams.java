/*
 * Wraps the clientcore UserSearchParams, creating and caching it in the inherited $to field, and
 * forwards the attribute-equality search map to it.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/** 用户查找参数 (com.galtenex.am.xmlrpc.clientcore.UserSearchParams) */
public final class UserSearchParams extends BaseObjectSearchParams {
  /**
   * Reuses the cached clientcore object or builds one from toMap().
   */
  public com.galtenex.am.xmlrpc.clientcore.UserSearchParams convertUserSearchParams() {
    if ($to instanceof com.galtenex.am.xmlrpc.clientcore.UserSearchParams) {
      return (com.galtenex.am.xmlrpc.clientcore.UserSearchParams) $to;
    }
    Map m = this.toMap();
    $to = new com.galtenex.am.xmlrpc.clientcore.UserSearchParams();
    $to.setFrom(m);
    return (com.galtenex.am.xmlrpc.clientcore.UserSearchParams) $to;
  }

  public UserSearchParams() {}

  public UserSearchParams(com.galtenex.am.xmlrpc.clientcore.UserSearchParams to) {
    setFrom(to);
  }

  /**
   * 设置属性查找的参数
   * @param value 属性查找的参数
   */
  public void setAttributes_eq(Map value) {
    // The map is stored as is, with no conversion of its keys or values.
    this.convertUserSearchParams().setAttributes_eq(value);
  }

  /**
   * 获取属性查找的参数
   * @return 属性查找的参数
   */
  public Map getAttributes_eq() {
    return this.convertUserSearchParams().getAttributes_eq();
  }
}

/*
 * Wraps the clientcore UserInfoBean so that its nested arrays can be read and written as this
 * package's bean types. convertUserInfoBean creates the backing clientcore object in the inherited
 * $to field and caches it. Every getter reads an array from that object and converts it with the
 * element type's read converter. Every setter converts the wrappers with the matching convert
 * converter and stores the result back, so all state lives in the backing object.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/** 用户信息Bean (com.galtenex.am.xmlrpc.clientcore.UserInfoBean) */
public class UserInfoBean extends PrincipalInfoBean {
  public UserInfoBean() {}

  public UserInfoBean(com.galtenex.am.xmlrpc.clientcore.UserInfoBean to) {
    setFrom(to);
  }

  /**
   * Returns $to when it already holds a clientcore UserInfoBean. If $to holds any other type, it
   * is replaced by a new object filled from toMap() and cached.
   */
  public com.galtenex.am.xmlrpc.clientcore.UserInfoBean convertUserInfoBean() {
    if ($to instanceof com.galtenex.am.xmlrpc.clientcore.UserInfoBean) {
      return (com.galtenex.am.xmlrpc.clientcore.UserInfoBean) $to;
    }
    Map m = this.toMap();
    $to = new com.galtenex.am.xmlrpc.clientcore.UserInfoBean();
    $to.setFrom(m);
    return (com.galtenex.am.xmlrpc.clientcore.UserInfoBean) $to;
  }

  /** STATIC CONVERTER */
  public static com.galtenex.am.xmlrpc.clientcore.UserInfoBean[] convertUserInfoBeans(UserInfoBean[] values) {
    // Null gives null; an empty array gives an empty array of the same length.
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.UserInfoBean[] oo = new com.galtenex.am.xmlrpc.clientcore.UserInfoBean[values.length];
    for (int i = 0; i < oo.length; i++) {
      // Each element converts through its own backing object, so a null element throws
      // NullPointerException.
      oo[i] = values[i].convertUserInfoBean();
    }
    return oo;
  }

  /** STATIC CONVERTER */
  public static UserInfoBean[] readUserInfoBeans(com.galtenex.am.xmlrpc.clientcore.UserInfoBean[] values) {
    if (values == null) {
      return null;
    }
    UserInfoBean[] oo = new UserInfoBean[values.length];
    for (int i = 0; i < oo.length; i++) {
      // Each clientcore element gets a fresh wrapper at the same index.
      oo[i] = new UserInfoBean(values[i]);
    }
    return oo;
  }

  /**
   * 获取用户的组信息数组
   * @return 用户的组信息数组
   */
  public GroupInfoBean[] getGroups() {
    // The result is an array of wrapper type, so it is a different array from the backing one.
    // Replacing an element in it leaves the backing object unchanged; pass the array to setGroups
    // to store a change.
    return GroupInfoBean.readGroupInfoBeans(
      this.convertUserInfoBean().getGroups()
    );
  }

  /**
   * 设置用户的组信息数组
   * @param value 用户的组信息数组
   */
  public void setGroups(GroupInfoBean[] value) {
    // The wrapper array is converted to clientcore beans before it is stored, so the backing
    // object only ever holds clientcore elements.
    this.convertUserInfoBean().setGroups(
      GroupInfoBean.convertGroupInfoBeans(value)
    );
  }

  /**
   * 获取用户关联的所有帐号信息
   * @return 用户关联的所有帐号信息
   */
  public LoginAccountTO[] getLoginAccounts() {
    // Reads through the backing object as getGroups does; changes reach it only through
    // setLoginAccounts.
    return LoginAccountTO.readLoginAccountTOs(
      this.convertUserInfoBean().getLoginAccounts()
    );
  }

  /**
   * 设置用户关联的所有帐号信息
   * @param value 用户关联的所有帐号信息
   */
  public void setLoginAccounts(LoginAccountTO[] value) {
    this.convertUserInfoBean().setLoginAccounts(
      LoginAccountTO.convertLoginAccountTOs(value)
    );
  }

  /**
   * 获取用户关联的所有验证帐号信息
   * @return 用户关联的所有验证帐号信息
   */
  public AuthnAccountTO[] getAuthnAccounts() {
    // Same read-through as the other getters; store changes with setAuthnAccounts.
    return AuthnAccountTO.readAuthnAccountTOs(
      this.convertUserInfoBean().getAuthnAccounts()
    );
  }

  /**
   * 设置用户关联的所有验证帐号信息
   * @param value 用户关联的所有验证帐号信息
   */
  public void setAuthnAccounts(AuthnAccountTO[] value) {
    this.convertUserInfoBean().setAuthnAccounts(
      AuthnAccountTO.convertAuthnAccountTOs(value)
    );
  }

  /**
   * 获取用户登出事件数组
   * @return 用户登出事件数组
   */
  public LogoutEvent[] getLogoutEvents() {
    // Converts the backing logout events into wrappers with LogoutEvent.readLogoutEvents.
    return LogoutEvent.readLogoutEvents(
      this.convertUserInfoBean().getLogoutEvents()
    );
  }

  /**
   * 设置用户登出事件数组
   * @param value 用户登出事件数组
   */
  public void setLogoutEvents(LogoutEvent[] value) {
    this.convertUserInfoBean().setLogoutEvents(
      LogoutEvent.convertLogoutEvents(value)
    );
  }

  /**
   * 获取登入成功事件信息数组
   * @return 登入成功事件信息数组
   */
  public LoginEventTO[] getLoginSuccessfulEvents() {
    // The successful and failed event lists share LoginEventTO and its converters and differ only
    // in the backing property read.
    return LoginEventTO.readLoginEventTOs(
      this.convertUserInfoBean().getLoginSuccessfulEvents()
    );
  }

  /**
   * 设置登入成功事件信息数组
   * @param value 登入成功事件信息数组
   */
  public void setLoginSuccessfulEvents(LoginEventTO[] value) {
    this.convertUserInfoBean().setLoginSuccessfulEvents(
      LoginEventTO.convertLoginEventTOs(value)
    );
  }

  /**
   * 获取登入失败事件信息数组
   * @return 登入失败事件信息数组
   */
  public LoginEventTO[] getLoginFailedEvents() {
    return LoginEventTO.readLoginEventTOs(
      this.convertUserInfoBean().getLoginFailedEvents()
    );
  }

  /**
   * 设置登入失败事件信息数组
   * @param value 登入失败事件信息数组
   */
  public void setLoginFailedEvents(LoginEventTO[] value) {
    // Uses the same converter as setLoginSuccessfulEvents but writes the failed-event property of
    // the backing object.
    this.convertUserInfoBean().setLoginFailedEvents(
      LoginEventTO.convertLoginEventTOs(value)
    );
  }
}

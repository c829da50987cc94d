/*
 * Wraps a client-core AuthResultTO behind a bean of the same name, so callers work with bean types
 * while the data lives in the client-core object. Every accessor first calls convertAuthResultTO,
 * which on first use replaces the inherited $to with a client-core instance built from the base
 * object's map, and then returns that instance. Nested values (session, challenge, user info, pin
 * mailer, login module states) are converted to client-core types on set and wrapped in new bean
 * objects on get. Maps and strings are forwarded as is.
 */
package com.galtenex.am.dto.bean;

@SuppressWarnings("serial")
public final class AuthResultTO extends DataTransferObject
{
  public AuthResultTO()
  {
    super();
  }

  /**
   * Builds a bean around an existing client-core result by handing it to the inherited setFrom.
   */
  public AuthResultTO(com.galtenex.am.xmlrpc.clientcore.AuthResultTO to)
  {
    super();
    setFrom(to);
  }
  
  /**
   * returns com.galtenex.am.xmlrpc.clientcore.AuthResultTO
   */
  public com.galtenex.am.xmlrpc.clientcore.AuthResultTO convertAuthResultTO() {
    // When $to is not yet a client-core AuthResultTO, its contents are taken through toMap and
    // loaded into a fresh client-core object, which then replaces $to. From then on the check
    // passes and the same instance is returned.
    if (! (super.$to instanceof com.galtenex.am.xmlrpc.clientcore.AuthResultTO)) {
      java.util.Map m = super.toMap();
      super.$to = new com.galtenex.am.xmlrpc.clientcore.AuthResultTO();
      super.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.AuthResultTO)super.$to;
  }

  /**
   * returns com.galtenex.am.xmlrpc.clientcore.AuthResultTO[]
   */
  public static com.galtenex.am.xmlrpc.clientcore.AuthResultTO[] convertAuthResultTOs(AuthResultTO[] values) {
    // Null in gives null out, and an empty array gives an empty array; a null element makes
    // values[i].convertAuthResultTO() throw NullPointerException.
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.AuthResultTO[] oo = new com.galtenex.am.xmlrpc.clientcore.AuthResultTO[values.length];
    for (int i=0; i<oo.length; ++i) {
      oo[i] = values[i].convertAuthResultTO();
    }
    return oo;
  }

  /**
   * returns AuthResultTO[]
   */
  public static AuthResultTO[] readAuthResultTOs(com.galtenex.am.xmlrpc.clientcore.AuthResultTO[] values) {
    if (values == null) {
      return null;
    }
    AuthResultTO[] oo = new AuthResultTO[values.length];
    for (int i=0; i<oo.length; ++i) {
      oo[i] = new AuthResultTO(values[i]);
    }
    return oo;
  }
  
  /**
   * returns SessionTO
   */
  public SessionTO getSession() {
    com.galtenex.am.xmlrpc.clientcore.SessionTO s = convertAuthResultTO().getSession();
    // A new SessionTO wrapper is created on each call, so two calls return distinct objects; null
    // stays null.
    return s != null ? new SessionTO(s) : null;
  }

  public void setSession(SessionTO value) {
    // A null session is passed on as null rather than converted.
    convertAuthResultTO().setSession(value != null ? value.convertSessionTO() : null);
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthResultTO#setChallenge(com.galtenex.am.xmlrpc.clientcore.ChallengeTO)
   */
  public void setChallenge(ChallengeTO value) {
    convertAuthResultTO().setChallenge(value != null ? value.convertChallengeTO() : null);
  }

  /**
   * @see com.galtenex.am.xmlrpc.clientcore.AuthResultTO#getChallenge()
   */
  public ChallengeTO getChallenge() {
    com.galtenex.am.xmlrpc.clientcore.ChallengeTO c = convertAuthResultTO().getChallenge();
    return c != null ? new ChallengeTO(c) : null;
  }

  public void setUserInfo(UserInfoBean value) {
    convertAuthResultTO().setUserInfo(value != null ? value.convertUserInfoBean() : null);
  }

  public UserInfoBean getUserInfo() {
    com.galtenex.am.xmlrpc.clientcore.UserInfoBean u = convertAuthResultTO().getUserInfo();
    return u != null ? new UserInfoBean(u) : null;
  }

  public void setPinMailer(PinMailer value) {
    convertAuthResultTO().setPinMailer(value != null ? value.convertPinMailer() : null);
  }

  public PinMailer getPinMailer() {
    com.galtenex.am.xmlrpc.clientcore.PinMailer p = convertAuthResultTO().getPinMailer();
    return p != null ? new PinMailer(p) : null;
  }

  public void setLoginModuleStates(LoginModuleState[] value) {
    // The element conversion is left to LoginModuleState, whose readLoginModuleStates does the
    // reverse step in the getter.
    convertAuthResultTO().setLoginModuleStates(LoginModuleState.convertLoginModuleStates(value));
  }
  
  public LoginModuleState[] getLoginModuleStates() {
    return LoginModuleState.readLoginModuleStates(convertAuthResultTO().getLoginModuleStates());
  }

  public java.util.Map getResponses() {
    return convertAuthResultTO().getResponses();
  }

  public void setResponses(java.util.Map value) {
    convertAuthResultTO().setResponses(value);
  }

  public java.lang.String getWorkflowRequestId() {
    return convertAuthResultTO().getWorkflowRequestId();
  }

  public void setWorkflowRequestId(java.lang.String value) {
    convertAuthResultTO().setWorkflowRequestId(value);
  }
}

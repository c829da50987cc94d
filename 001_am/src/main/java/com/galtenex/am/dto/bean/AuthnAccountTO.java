/*
 * Bean-side view of a client-core AuthnAccountTO that holds an account's realm, status, validity
 * window, last login success and failure times and addresses, last status change, last logout time
 * and custom attributes. Each getter and setter goes through convertAuthnAccountTO, which makes
 * sure the inherited $to holds a client-core AuthnAccountTO, building one from toMap on first use,
 * and then forwards the call. No field here needs wrapping, so Date, String and Map values are
 * handed over without conversion.
 */
package com.galtenex.am.dto.bean;

@SuppressWarnings("serial")
public final class AuthnAccountTO extends DataTransferObject
{
  public AuthnAccountTO()
  {
    super();
  }

  /**
   * Wraps an existing client-core account by passing it to the inherited setFrom.
   */
  public AuthnAccountTO(com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO to)
  {
    super();
    setFrom(to);
  }
  
  /**
   * returns com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO
   */
  public com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO convertAuthnAccountTO() {
    // Only when $to is not already a client-core AuthnAccountTO is a new one created and filled
    // through setFrom from the map, so repeated accessor calls keep working on one instance.
    if (! (super.$to instanceof com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO)) {
      java.util.Map m = super.toMap();
      super.$to = new com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO();
      super.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO)super.$to;
  }

  /**
   * returns com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO[]
   */
  public static com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO[] convertAuthnAccountTOs(AuthnAccountTO[] values) {
    // Returns null for a null array. Index i of the result comes from index i of the input, and a
    // null element throws NullPointerException.
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO[] oo = new com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO[values.length];
    for (int i=0; i<oo.length; ++i) {
      oo[i] = values[i].convertAuthnAccountTO();
    }
    return oo;
  }

  /**
   * returns AuthnAccountTO[]
   */
  public static AuthnAccountTO[] readAuthnAccountTOs(com.galtenex.am.xmlrpc.clientcore.AuthnAccountTO[] values) {
    if (values == null) {
      return null;
    }
    // Each client-core element gets its own new bean wrapper; an input of length 3 yields three
    // distinct AuthnAccountTO objects.
    AuthnAccountTO[] oo = new AuthnAccountTO[values.length];
    for (int i=0; i<oo.length; ++i) {
      oo[i] = new AuthnAccountTO(values[i]);
    }
    return oo;
  }
  
  public java.lang.String getRealmId() {
    return convertAuthnAccountTO().getRealmId();
  }

  public void setRealmId(java.lang.String value) {
    convertAuthnAccountTO().setRealmId(value);
  }

  public java.lang.String getStatus() {
    return convertAuthnAccountTO().getStatus();
  }

  public void setStatus(java.lang.String value) {
    convertAuthnAccountTO().setStatus(value);
  }

  public java.util.Date getStartTime() {
    return convertAuthnAccountTO().getStartTime();
  }

  public void setStartTime(java.util.Date value) {
    convertAuthnAccountTO().setStartTime(value);
  }

  public java.util.Date getEndTime() {
    return convertAuthnAccountTO().getEndTime();
  }

  public void setEndTime(java.util.Date value) {
    convertAuthnAccountTO().setEndTime(value);
  }

  public java.util.Date getLastLoginSuccessTime() {
    return convertAuthnAccountTO().getLastLoginSuccessTime();
  }

  public void setLastLoginSuccessTime(java.util.Date value) {
    convertAuthnAccountTO().setLastLoginSuccessTime(value);
  }

  public java.lang.String getLastLoginSuccessAddr() {
    return convertAuthnAccountTO().getLastLoginSuccessAddr();
  }

  public void setLastLoginSuccessAddr(java.lang.String value) {
    convertAuthnAccountTO().setLastLoginSuccessAddr(value);
  }

  public java.util.Date getLastLoginFailureTime() {
    return convertAuthnAccountTO().getLastLoginFailureTime();
  }

  public void setLastLoginFailureTime(java.util.Date value) {
    convertAuthnAccountTO().setLastLoginFailureTime(value);
  }

  public java.lang.String getLastLoginFailureAddr() {
    return convertAuthnAccountTO().getLastLoginFailureAddr();
  }

  public void setLastLoginFailureAddr(java.lang.String value) {
    convertAuthnAccountTO().setLastLoginFailureAddr(value);
  }

  public java.util.Date getLastStatusChanged() {
    return convertAuthnAccountTO().getLastStatusChanged();
  }

  public void setLastStatusChanged(java.util.Date value) {
    convertAuthnAccountTO().setLastStatusChanged(value);
  }

  public java.util.Map getCustomAttrs() {
    // The map comes straight from the client-core getter; its entries are not converted here.
    return convertAuthnAccountTO().getCustomAttrs();
  }

  public void setCustomAttrs(java.util.Map value) {
    convertAuthnAccountTO().setCustomAttrs(value);
  }

  public java.util.Date getLastLogoutTime() {
    return convertAuthnAccountTO().getLastLogoutTime();
  }

  public void setLastLogoutTime(java.util.Date value) {
    convertAuthnAccountTO().setLastLogoutTime(value);
  }
}

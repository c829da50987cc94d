/*
 * Plain mutable holder for one logout request's fields; the service provider reference is marked
 * transient.
 */
package com.galtenex.am.core.saml;

public class SAMLLogoutContext {
  public String reqId;
  public String relayState;
  public String userid;
  public String issuer;
  public long reqIssuanceTime;
  public transient ISAMLServiceProvider sp;
  public String acsUrl;
}

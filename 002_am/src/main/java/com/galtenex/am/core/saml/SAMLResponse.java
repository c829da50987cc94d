/*
 * Holds one parsed authentication response. The identity, issuer, assertion and request ids, times
 * and session details are fixed at construction. The attribute map starts empty and is filled by
 * callers through getAttributes or the package-visible field, and targetUserUUID is set
 * afterwards. toMap flattens everything into string keys and skips absent values.
 */
package com.galtenex.am.core.saml;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A response sent from an IdP (after the SP initiate an AuthN
 * request) for identity confirmation, some user attributes and information
 * including recipient, assertion validity, authentication context and the
 * AuthN instant.
 */
public class SAMLResponse {
  private final String userIdentity;
  private final String responseId;
  private final String assertionId;
  private final String requestId;
  private final String issuer;
  private final Long assertionTime;
  /**
   * Mutable HashMap shared by reference: getAttributes hands out this same instance, so changes
   * made by callers appear in toMap and toString.
   */
  final Map<String, String> attributes;
  private final String authnContext;
  private final Long authnSesExpiredOn;
  private final String authnSessionIndex;
  private final Long authnTime;
  /**
   * Prefix added to attribute keys in toMap, which keeps them apart from the fixed Response and
   * Assertion keys.
   */
  private final String attributePrefix = "attr.";
  /**
   * The only field the constructor does not set; null until setTargetUserUUID is called.
   */
  private String targetUserUUID;

  public SAMLResponse(String responseId, String assertionId, String requestId, String issuer, Long assertionTime, String userIdentity, String authnContext, Long authnTime, String authnSessionIndex, Long authnSesExpiredOn) {
    this.responseId = responseId;
    this.assertionId = assertionId;
    this.requestId = requestId;
    this.issuer = issuer;
    this.assertionTime = assertionTime;
    this.userIdentity = userIdentity;
    this.attributes = new HashMap<String, String>();
    this.authnContext = authnContext;
    this.authnSessionIndex = authnSessionIndex;
    this.authnSesExpiredOn = authnSesExpiredOn;
    this.authnTime = authnTime;
  }

  public void setTargetUserUUID(String targetUserUUID) {
    this.targetUserUUID = targetUserUUID;
  }

  public String getTargetUserUUID() {
    return targetUserUUID;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // assertionTime is unboxed here and read by Date as epoch milliseconds, so it must be
    // non-null, unlike toMap, which skips a null value.
    sb.append("AuthnResponse: userIdentity=" + userIdentity + ", issuer=" + issuer + ", asrtTime=" + new Date(assertionTime.longValue()));
    sb.append(", asrtId=" + assertionId + ", attributes=" + attributes + ", authnContexts=" + authnContext + ", authnTime=" + authnTime);
    sb.append(", authnSession=" + authnSessionIndex + ", authnSesExpiredOn=" + authnSesExpiredOn);

    return sb.toString();
  }

  public String getUserIdentity() {
    return userIdentity;
  }

  public String getResponseId() {
    return responseId;
  }

  public String getAssertionId() {
    return assertionId;
  }

  public String getRequestId() {
    return requestId;
  }

  public String getIssuer() {
    return issuer;
  }

  public Long getAssertionTime() {
    return assertionTime;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public String getAuthnContext() {
    return authnContext;
  }

  public String getAuthnSessionIndex() {
    return authnSessionIndex;
  }

  public Long getAuthnSesExpiredOn() {
    return authnSesExpiredOn;
  }

  public Long getAuthnTime() {
    return authnTime;
  }

  /**
   * Strings that are null or empty and Longs that are null are left out; Longs are written as
   * decimal text, so an authnTime of 1700000000000 becomes "1700000000000".
   */
  public Map<String, String> toMap() {
    Map<String, String> returnMap = new HashMap<String, String>();
    if (responseId != null && responseId.length() > 0) {
      returnMap.put("Response.ID", responseId);
    }
    if (issuer != null && issuer.length() > 0) {
      returnMap.put("Response.Issuer", issuer);
    }
    if (assertionId != null && assertionId.length() > 0) {
      returnMap.put("Assertion.ID", assertionId);
    }
    if (requestId != null && requestId.length() > 0) {
      returnMap.put("Assertion.Request.ID", requestId);
    }
    if (userIdentity != null && userIdentity.length() > 0) {
      returnMap.put("Assertion.Subject.NameIDValue", userIdentity);
    }
    if (assertionTime != null) {
      returnMap.put("Assertion.Time", assertionTime.toString());
    }
    if (authnContext != null && authnContext.length() > 0) {
      returnMap.put("Assertion.AuthnStmt.AuthnContext", authnContext.toString());
    }
    if (authnTime != null) {
      returnMap.put("Assertion.AuthnStmt.AuthnInstant", authnTime.toString());
    }
    if (authnSessionIndex != null && authnSessionIndex.length() > 0) {
      returnMap.put("Assertion.AuthnStmt.AuthnSessionIndex", authnSessionIndex);
    }
    if (authnSesExpiredOn != null) {
      returnMap.put("Assertion.AuthnStmt.SessionNotOnOrAfter", authnSesExpiredOn.toString());
    }
    // Each attribute gets the "attr." prefix except the key WSATAR, which is copied unchanged; for
    // example {mail=a, WSATAR=b} adds attr.mail=a and WSATAR=b.
    if (attributes != null && attributes.size() > 0) {
      for (String key : attributes.keySet()) {
        if (!key.equals("WSATAR")) {
          returnMap.put(attributePrefix + key, attributes.get(key));
        } else {
          returnMap.put(key, attributes.get(key));
        }
      }
    }

    return returnMap;
  }

}

/*
 * Lists three key algorithm constants: DSA, RSA and RSACert.
 */
package com.galtenex.am.core.saml;

public enum SAMLKeyAlgo {
  DSA, RSA, RSACert;
}

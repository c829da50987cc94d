/*
 * Three signature-check settings; stored attribute strings must match these names exactly.
 */
package com.galtenex.am.core.saml;

public enum SignatureValidation {
    Required,
    Optional,
    Ignored;
}

/*
 * Turns a SAML Status received from a peer into an exception. Its message is built on demand from
 * three parts: the status code, a fixed English description for each recognised SAML 2.0 status
 * code URI, and any free-text status message. The Status reference is held as given, and the text
 * is rebuilt on every getMessage call rather than stored.
 */
package com.galtenex.am.core.saml;

import com.galtenex.am.dto.exception.BaseException;

import org.opensaml.saml2.core.Status;

public class SAMLStatusException	extends BaseException {
    private static final long serialVersionUID = 1L;
    /**
     * This reference is the exception's only state, and every message is derived from it.
     */
    private final Status status;
    /**
     * No null check is made here. A null status is accepted and fails with NullPointerException
     * only when getMessage is called.
     */
    public SAMLStatusException(Status status) {
        this.status = status;
    }

    @Override
    public String getMessage() {
        // Overriding getMessage means Throwable's toString, and therefore logging and stack
        // traces, goes through the description lookup below.
        return getStatusMessage(status);
    }

    private String getStatusMessage(Status status) {
        // Only the top-level StatusCode value is compared; nested subordinate codes are ignored. A
        // null StatusCode throws NullPointerException on this line. A null code value appends
        // "null" here and then throws at the first equals call below.
        StringBuilder msg = new StringBuilder("SAML status code is: ").append(status.getStatusCode().getValue());
        // For example, a Requester code with status message "bad signature" gives "SAML status
        // code is: urn:oasis:names:tc:SAML:2.0:status:Requester; The request could not be
        // performed due to an error on the part of the requester.; Message is: bad signature".
        if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Requester")) {
            msg.append("; The request could not be performed due to an error on the part of the requester.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Responder")) {
            msg.append("; The request could not be performed due to an error on the part of the SAML responder or SAML authority.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:VersionMismatch")) {
            msg.append("; The SAML responder could not process the request because the version of the request message was incorrect");
        }else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed")) {
            msg.append("; The responding provider was unable to successfully authenticate the principal.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue")) {
            msg.append("; Unexpected or invalid content was encountered within a <saml:Attribute> or <saml:AttributeValue> element.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy")) {
            msg.append("; The responding provider cannot or will not support the requested name identifier policy.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext")) {
            msg.append("; The specified authentication context requirements cannot be met by the responder.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP")) {
            msg.append("; Used by an intermediary to indicate that none of the supported identity provider <Loc> elements in an <IDPList> can be resolved or that none of the supported identity providers are available.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:NoPassive")) {
            msg.append("; Indicates the responding provider cannot authenticate the principal passively, as has been requested.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP")) {
            msg.append("; Used by an intermediary to indicate that none of the identity providers in an <IDPList> are supported by the intermediary.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:PartialLogout")) {
            msg.append("; Used by a session authority to indicate to a session participant that it was not able to propagate logout to all other session participants.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded")) {
            msg.append("; Indicates that a responding provider cannot authenticate the principal directly and is not permitted to proxy the request further.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:RequestDenied")) {
            msg.append("; The SAML responder or SAML authority is able to process the request but has chosen not to respond. This status code MAY be used when there is concern about the security context of the request message or the sequence of request messages received from a particular requester.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported")) {
            msg.append("; The SAML responder or SAML authority does not support the request.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:RequestVersionDeprecated")) {
            msg.append("; The SAML responder cannot process any requests with the protocol version specified in the request.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooHigh")) {
            msg.append("; The SAML responder cannot process the request because the protocol version specified in the request message is a major upgrade from the highest protocol version supported by the responder.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooLow")) {
            msg.append("; The SAML responder cannot process the request because the protocol version specified in the request message is too low.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:ResourceNotRecognized")) {
            msg.append("; The resource value provided in the request message is invalid or unrecognized.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:TooManyResponses")) {
            msg.append("; The response message would contain more elements than the SAML responder is able to return.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:UnknownAttrProfile")) {
            msg.append("; An entity that has no knowledge of a particular attribute profile has been presented with an attribute drawn from that profile.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal")) {
            msg.append("; The responding provider does not recognize the principal specified or implied by the request.");
        } else if (status.getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding")) {
            msg.append("; The SAML responder cannot properly fulfill the request using the protocol binding specified in the request.");
        } else if (status.getStatusCode().getValue().equals("")) {
            msg.append("; ");
        }
        // The StatusMessage's own getMessage may return null. In that case StringBuilder appends
        // the text "null" after the label.
        if (status.getStatusMessage() != null) {
            msg.append("; Message is: ").append(status.getStatusMessage().getMessage());
        }
        return msg.toString();
    }
}

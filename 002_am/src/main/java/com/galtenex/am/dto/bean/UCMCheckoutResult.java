/*
 * Bundles the outcome of a checkout: the credential, its target resource and the checkout entries.
 * The fields are final with no setters, so the values are fixed at construction; the no-argument
 * constructor leaves all three null, and the entries collection is stored and handed back as
 * given.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.Collection;

public class UCMCheckoutResult implements ITransferObject {

    private static final long serialVersionUID = 1L;
    private final UCMCredentialTO credential;
    private final PasswordTargetResourceTO targetResource;
    private final Collection<UCMCheckoutEntryTO> checkoutEntries;

    public UCMCheckoutResult() {
        this.credential = null;
        this.targetResource = null;
        this.checkoutEntries = null;
    }

    public UCMCheckoutResult(UCMCredentialTO credential, PasswordTargetResourceTO targetResource, Collection<UCMCheckoutEntryTO> checkoutEntries) {
        this.credential = credential;
        this.targetResource = targetResource;
        this.checkoutEntries = checkoutEntries;
    }

    public UCMCredentialTO getCredential() {
        return credential;
    }

    public PasswordTargetResourceTO getTargetResource() {
        return targetResource;
    }

    public Collection<UCMCheckoutEntryTO> getCheckoutEntries() {
        return checkoutEntries;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("UCMCheckoutResult {");
        // Prints ids and workflow state rather than whole objects, writing null for a missing
        // credential or resource; the entries use the collection's own toString.
        sb.append("credentialId=").append(credential == null ? null : credential.getId()).append(",");
        sb.append("targetResourceId=").append(targetResource == null ? null : targetResource.getId()).append(",");
        sb.append("credentialState=").append(credential == null ? null : credential.getWorkflowState()).append(",");
        sb.append("checkoutEntries=").append(checkoutEntries).append("}");
        return sb.toString();
    }
}

/*
 * Checks out one credential for a workflow request and exposes the result. When the credential is
 * restricted to RDP targets, performCheckout first finds its gateway credential and checks that
 * out too if it is still available. It then adds a checkout entry linked to that gateway to the
 * main credential. The getters and toUCMCredentials read state left by performCheckout, so before
 * that call no gateway is reported.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCheckoutEntryTO;
import com.galtenex.am.dto.exception.UCMException;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * This class is to represent that credential is checked out.
 */

public class CheckedoutCredential {

	private IUCMCredential credential;
	private IUCMCredential optionalRDPGatewayCredential;
	/**
	 * Package-private context that supplies the session, credential, request UUID and expiry for
	 * both checkouts.
	 */
	UCMCheckoutContext checkoutCtx;

	public CheckedoutCredential(UCMCheckoutContext checkoutCtx) {
		this.checkoutCtx = checkoutCtx;
		this.credential = checkoutCtx.getCredential();
	}

	public void performCheckout() {

        ISession session = checkoutCtx.getSession();
        String workflowRequestUUID = checkoutCtx.getWorkflowRequestUUID();
        Date expiryTime = checkoutCtx.getExpiryDate();

		if(credential.isRestrictedUsageOnRDPTargetResource()) {

			optionalRDPGatewayCredential = credential.findAssociatedGatewayCredential(checkoutCtx);
			// A gateway that is not AVAILABLE_FOR_CHECKOUT gets no new entry of its own, but it is
			// still linked into the main entry below.
			if(optionalRDPGatewayCredential != null && isNewCheckoutEntryRequiredForGatewayCredential(optionalRDPGatewayCredential)) {

			    UCMCheckoutContext gatewayCredentialCheckoutContext = new UCMCheckoutContext(session, optionalRDPGatewayCredential, workflowRequestUUID, expiryTime);

                // The gateway's own entry is created with null as its gateway, so it links to
                // nothing further.
                UCMCheckoutEntry gwCheckoutEntry = UCMCheckoutEntry.createCheckoutEntry(gatewayCredentialCheckoutContext, null);
                optionalRDPGatewayCredential.addCheckoutEntry(gwCheckoutEntry);
				optionalRDPGatewayCredential.checkout(session);
			}
		}

        UCMCheckoutEntry entry = UCMCheckoutEntry.createCheckoutEntry(checkoutCtx, optionalRDPGatewayCredential);
        // A false result from addCheckoutEntry is treated as the user already holding an entry.
        // This check runs after the gateway step, so by then the gateway may already carry a new
        // entry in memory.
        boolean successful = credential.addCheckoutEntry(entry);
        if(!successful) {
            throw new UCMException.CredCheckoutException.DuplicateCheckoutEntry("Duplicate checkout entry, user '" + checkoutCtx.getSession().getUser().getId() + "' already have entry in credential '" + credential.getId() + "'");
        }
		credential.checkout(checkoutCtx.getSession());
	}

	private boolean isNewCheckoutEntryRequiredForGatewayCredential(IUCMCredential gatewayCredential) {

	    return (gatewayCredential.getWorkflowState() == IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT);
	}

	public Collection<UCMCheckoutEntryTO> getCheckoutEntries(){
	    return credential.toCredentialTO().getCheckoutEntries();
	}

	public Password getPassword() {
        return credential.getPassword();
    }

	public IUCMConstant.WorkflowState getWorkflowState() {
	    return credential.getWorkflowState();
	}

    public Collection<IUCMCredential> toUCMCredentials() {
        // A HashSet holds one or two credentials; whether two equal credentials collapse depends
        // on the credential type's equals.
        Collection<IUCMCredential> result = new HashSet<IUCMCredential>();
        result.add(credential);
        if (optionalRDPGatewayCredential != null) {
            result.add(optionalRDPGatewayCredential);
        }
        return result;
    }

	@Override
	public String toString() {
		// Lists each credential as id/class, then a newline, then the main credential's checkout
		// entries.
		StringBuilder builder = new StringBuilder();

		for (IUCMCredential cred : toUCMCredentials()) {
		    builder.append(cred.getId() + '/' +cred.getObjectClass().name());
            builder.append(",");
		}

        builder.append("\n");
        for (UCMCheckoutEntryTO checkoutEntry : getCheckoutEntries()) {
            builder.append(checkoutEntry);
        }

		return builder.toString();
	}

    public IUCMCredential getGatewayCredentialAssociatedToThisRequest() {
        return this.optionalRDPGatewayCredential;
    }
}

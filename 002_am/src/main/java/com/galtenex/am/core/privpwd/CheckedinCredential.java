/*
 * Collects the credentials that must be persisted for one check-in request, without saving
 * anything itself. The constructor wraps the context's credential.
 * removeNormalCredentialsCheckoutEntry drops this request's checkout entries from that credential
 * and checks it in. removeAssociatedGatewayCredentialCheckoutEntry may also check in the linked
 * gateway credential. Both methods append to finalCredentialsToSave, which callers read through
 * getCheckInCredentialsToSave.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.exception.UCMException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is to represent check in operation on all associated credentials of a normal credential. Example: RDP credential
 * with associated gateway credential (for enduser application)
 */
public class CheckedinCredential {

    private static final Logger logger = Logger.getLogger(CheckedinCredential.class);

    private UCMCheckInContextTO checkInContext;
    private IUCMCredential normalCredToCheckIn;

    /**
     * Holds credentials changed only in memory. Each remove method adds at most one entry, and
     * only on its successful path.
     */
    private Collection<IUCMCredential> finalCredentialsToSave = new ArrayList<IUCMCredential>();

    public CheckedinCredential(UCMCheckInContextTO checkInContext) {
        this.checkInContext = checkInContext;
        this.normalCredToCheckIn = new UCMCredential(checkInContext.getCredentialTO());
    }

    /**
     * Throws UCMException when the request has no matching entry, before anything is modified or
     * added. Otherwise it removes the matching entries from the full list, stores the list back
     * and checks the credential in.
     */
    public void removeNormalCredentialsCheckoutEntry() {
    	Collection<UCMCheckoutEntry> toBeRemovedEntries = normalCredToCheckIn.getCheckoutEntiresForRemoval(checkInContext);
    	if (toBeRemovedEntries.size() == 0 ) {
    		throw new UCMException("Request '"+ checkInContext.getWorkflowRequestUUID() +"' not found!");
    	}else {
    		List<UCMCheckoutEntry> entries = normalCredToCheckIn.getCheckoutEntries();
    		logger.info("Found " + toBeRemovedEntries.size() + " entries to be deleted");
    		entries.removeAll(toBeRemovedEntries);
    		// The edited list is handed back explicitly, so the code does not depend on the getter
    		// returning a live view.
    		normalCredToCheckIn.changeCheckOutEntries(entries);
    		normalCredToCheckIn.checkin(checkInContext.session);
		}
    	finalCredentialsToSave.add(normalCredToCheckIn);
    }

    public void removeAssociatedGatewayCredentialCheckoutEntry() {
    	// Collects gateway UUIDs from this request's entries and skips entries without a gateway.
    	// An empty list means no repository lookup happens and gtwayEntries stays null.
    	List<String> gatewayUUIDColl = new ArrayList<>();

    	Collection<UCMCheckoutEntry> toBeRemovedEntries = normalCredToCheckIn.getCheckoutEntiresForRemoval(checkInContext);
    	for (UCMCheckoutEntry entry : toBeRemovedEntries) {
    		String uuid = entry.getGatewayCredentialUUID();
    		if (uuid != null) {
    			gatewayUUIDColl.add(uuid);
			}
		}

    	Collection<UCMCheckoutEntry> gtwayEntries = null;
		if (!gatewayUUIDColl.isEmpty()) {
			ISession checkInActorSession = checkInContext.getSession();
			// Lists repository checkout entries for these gateway UUIDs; only the last filter
			// argument is set.
			gtwayEntries =  new UCMRepository().listCheckoutEntries(checkInActorSession, null, null, null, gatewayUUIDColl);
		}

        if (gtwayEntries != null && !gtwayEntries.isEmpty()) {
			// Only the first collected gateway UUID is loaded, even when several entries named a
			// gateway.
			String gatewayUUID = gatewayUUIDColl.get(0);
			ISession checkInActorSession = checkInContext.getSession();
			UCMCredentialTO gtwCredentialTO = new UCMRepository().findCredentialByUUID(checkInActorSession, gatewayUUID, null);
			IUCMCredential gtwCredential = new UCMCredential(gtwCredentialTO);

        	// The gateway is checked in only when exactly one entry references it. With two or
        	// more, another request still holds it, so it stays checked out and is not added for
        	// saving.
        	if (gtwayEntries.size() == 1) {

        		List<UCMCheckoutEntry> entries = gtwCredential.getCheckoutEntries();
        		logger.info("Found "+ entries.size() + " entries to be deleted");
        		// All of the gateway's entries are cleared rather than filtered, which matches the
        		// single-entry case chosen above.
        		entries.clear();
        		gtwCredential.changeCheckOutEntries(entries);
        		gtwCredential.checkin(checkInContext.session);
        		logger.info("Gateway credential '" + gtwCredential.getId() + "' checked in (unsaved)");
        		finalCredentialsToSave.add(gtwCredential);
        	} else {
        		logger.info("Gateway credential: " + gtwCredential.getId() + " is used and will not be checked in");
        	}
		} else {
			logger.info("Gateway credential not found");
		}
    }

    public IUCMCredential toUCMCredential() {
        return normalCredToCheckIn;
    }

    public Collection<IUCMCredential> getCheckInCredentialsToSave() {
        return finalCredentialsToSave;
    }

    @Override
    public String toString() {
        // Produces "id/ObjectClass," for each collected credential, ending with a trailing comma.
        // The result is empty when nothing was collected.
        StringBuilder builder = new StringBuilder();
        for (IUCMCredential credential : finalCredentialsToSave) {
            builder.append(credential.getId());
            builder.append("/");
            builder.append(credential.getObjectClass().name());
            builder.append(",");
        }

        return builder.toString();
    }
}

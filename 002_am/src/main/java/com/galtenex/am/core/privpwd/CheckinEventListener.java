/*
 * Reacts to successful UCM check-in events by deciding, for each checked-in credential, whether
 * its password should be rotated now. The filter restricts delivery to the check-in event type.
 * eventReported reads the "credential" field and, for credentials in PENDING_RESET, asks the UCM
 * service under the server session to update the password. The update is skipped when the safe
 * disables it, the credential has automatic update off, or checkout entries remain. It then logs
 * how many requesters still hold entries, as counted by getRemainingEntries.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class CheckinEventListener implements IEventListener
{
    private final IServerContext context;
    private final EventCategoryTypePair[] filter;
    private static final Logger logger = Logger.getLogger(CheckinEventListener.class);

    public CheckinEventListener(IServerContext context) {
        this.context = context;
        // A single category/type pair; getFilter hands it to whatever dispatches events, so that
        // only check-in events reach this listener.
        filter = new EventCategoryTypePair[] {EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.CheckInCredential)};
    }

    @Override
    public void eventReported(IEvent event) {
        // Enter log
        MethodLogger ml = MethodLogger.enter(logger, "CheckInEventListener.eventReported", event.toString());

        // Failed or other results are ignored apart from the entry and exit logs.
        if (event.getResult() == EventResult.SUCCESSFUL) {
            Object o = event.getFieldAsObject("credential");
            // Only a Collection payload is handled; any other object, or null, skips processing.
            // The unchecked cast relies on every element being an IUCMCredential, otherwise the
            // loop throws ClassCastException.
            if (o instanceof Collection) {
                @SuppressWarnings("unchecked")
                Collection<IUCMCredential> credentials = (Collection<IUCMCredential>) o;
                for (IUCMCredential credential : credentials) {
                    logger.info("Credential id=" + credential.getId() +", state=" + credential.getWorkflowState());
                    if (credential.getWorkflowState() == IUCMConstant.WorkflowState.PENDING_RESET) {
                        IPasswordSafe safe = credential.getPasswordSafe();
                        if (safe.isAutoUpdatePasswordDisabledOnCheckIn()){
                            logger.debug("Credential password update for credential " + credential.getId() + " is disabled at safe level. Safe id: " + safe.getId());
                        } else {
                            // Only reset those credentials which no other user will still have access to
                            if (credential.isAutoPasswordUpdate()) {
                                // A remaining entry means someone may still use the current
                                // password, so no reset happens on this check-in.
                                if (credential.getCheckoutEntries().size() == 0) {
                                    try {
                                        context.getUCMService().updatePasswordAndClearCheckOutEntries(Session.SERVER_SESSION, credential, null);
                                    }
                                    catch (Exception e) {
                                        // The error is logged and not rethrown, so one failing
                                        // credential does not stop the loop for the rest.
                                        logger.error("Fail update password for credential " + credential.getId() + ". Error message: " + e.getMessage());
                                    }
                                }
                                else {
                                    logger.info("Skip auto update password for credential " + credential.getId() + " as there are still checkout entry associated with it");
                                }
                            }
                        }

                    }
                    logger.info("Remaining checkout entry: " + getRemainingEntries(credential) + " requester(s).");
                }
            }
        }

        // Exit log
        ml.exit();
    }

    /**
     * Counts entries, but an entry is not counted when its credential UUID equals a gateway UUID
     * recorded by an earlier entry. Example: entry A with gateway G followed by entry B with
     * credential UUID G gives 1. In the reverse order both are counted, giving 2, because only
     * gateways of earlier entries are checked.
     */
    private int getRemainingEntries(IUCMCredential credential) {

        int nRemaining = 0;
        Collection<UCMCheckoutEntry> entries = credential.getCheckoutEntries();
        if (entries != null && entries.size() > 0) {

            ArrayList<String> gatewayUUIDs = new ArrayList<String>();
            for (UCMCheckoutEntry entry : entries) {
                
                boolean isSameRequester = false;
                for (int nI=0; nI<gatewayUUIDs.size(); nI++) {
                    if (gatewayUUIDs.get(nI).equals(entry.getCredentialUUID())) {
                        isSameRequester = true;
                        break;
                    }
                }

                if (!isSameRequester) {
                    nRemaining++;
                } 

                String tmp = entry.getGatewayCredentialUUID();
                // Null and empty gateway UUIDs are never recorded, so entries without a gateway
                // cannot suppress later ones.
                if (tmp != null && !tmp.equals("")) {
                    gatewayUUIDs.add(tmp);
                }
            }
        }

        return nRemaining;
    }

    public EventCategoryTypePair[] getFilter() {
        return filter;
    }
}

/*
 * Keeps the stored login-verification history in step with VerifyPassword events. For each event
 * it takes the credential attached under the "credential" field and turns the event result into a
 * stored result and message. It writes that history through a repository built on the shared
 * server context. A multipart credential and its parts are treated as one group, so the parent and
 * every part are updated together. A successful verification then clears the failed-verification
 * counter on the parent or plain credential.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.server.IServerContext;

import org.apache.log4j.Logger;

public class VerifyPasswordEventListener implements IEventListener {
    /**
     * This context supplies the repository and the server session used for every history write.
     */
    private final IServerContext ctx;
    private final EventCategoryTypePair[] filter;
    private Logger logger = Logger.getLogger(VerifyPasswordEventListener.class);

    public VerifyPasswordEventListener(IServerContext ctx) {
        this.ctx = ctx;
        // The filter holds exactly one pair, so getFilter always returns a one-element array.
        filter = new EventCategoryTypePair[] {
                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.VerifyPassword)
        };
    }

    public EventCategoryTypePair[] getFilter() {
        return filter;
    }

    @Override
    public void eventReported(IEvent e) {
        MethodLogger ml = MethodLogger.enter(logger, "VerifyPasswordEventListener.eventReported", e.toString());
        logger.info("VerifyPasswordEventListener: " + e.toString());

        Object eventField = e.getFieldAsObject("credential");
        if (eventField != null && eventField instanceof IUCMCredential) {
            // SUCCESSFUL stores Successful with the message "Successful", and FAILED stores Failed
            // with the event's own message. Any other result, such as INCONCLUSIVE, stays Empty
            // with a null message.
            IUCMConstant.Result lastVerifyResult = IUCMConstant.Result.Empty;
            String lastVerifyMsg = null;
            if (e.getResult() == EventResult.SUCCESSFUL) {
                lastVerifyResult = IUCMConstant.Result.Successful;
                lastVerifyMsg = IUCMConstant.Result.Successful.name();
            } else if (e.getResult() == EventResult.FAILED) {
                lastVerifyResult = IUCMConstant.Result.Failed;
                lastVerifyMsg = e.getMessage();
            }
            UCMRepository repository = new UCMRepository(ctx);
            IUCMCredential credential = (IUCMCredential)eventField;
            // A part is first resolved to its parent, so verifying any one part updates all parts
            // and the parent alike.
            if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart ||
                credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPart){
                UCMCredentialMultipartTO credentialTO = null;
                if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart) {
                    credentialTO = (UCMCredentialMultipartTO)credential.toCredentialTO();
                } else {
                    UCMCredentialPartTO credentialPartTO = (UCMCredentialPartTO)credential.toCredentialTO();
                    credentialTO = (UCMCredentialMultipartTO)repository.findCredentialByUUID(ctx.getServerSession(), credentialPartTO.getParentCredentialUUID(), null);
                }
                UCMCredentialPartTO credentialPartTO;
                // Example: a parent with 2 parts gives three history writes, first part 1, then
                // part 2, then the parent.
                for (int i=1; i<=credentialTO.getNumOfParts(); i++) {
                    credentialPartTO = repository.findCredentialByParentAndPart(credentialTO.getUUID(), i);
                    repository.updateLastLoginVerificationHistory(ctx.getServerSession(), new UCMCredential(credentialPartTO),
                            lastVerifyResult, lastVerifyMsg);
                }
                repository.updateLastLoginVerificationHistory(ctx.getServerSession(), new UCMCredential(credentialTO),
                        lastVerifyResult, lastVerifyMsg);
            } else {
                repository.updateLastLoginVerificationHistory(ctx.getServerSession(), (IUCMCredential)eventField,
                        lastVerifyResult, lastVerifyMsg);
            }
            // The original credential is passed, not the resolved parent, because the helper does
            // its own part-to-parent lookup.
            handlingVerifyingCounter(credential, lastVerifyResult, repository, ctx.getServerSession());
        } else {
            // An event without a credential field, or with a value of another type, is only
            // logged.
            logger.warn("Last login verification history is not updated. Credential object is not attached in the event, or credential is null");
        }

        ml.exit();
    }


    /**
     * If verify ok and sequential failures were counted,
     * delete the FailedVerifying attribute.
     * For a credential part, the parent multipart credential is used.
     * @param credential
     * @param lastVerifyResult
     * @param repository
     * @param serverSession
     */
    private void handlingVerifyingCounter(IUCMCredential credential, IUCMConstant.Result lastVerifyResult,
                                          UCMRepository repository, ISession serverSession) {
        MethodLogger ml = MethodLogger.enter(logger, "VerifyPasswordEventListener.handlingVerifyingCounter", credential.getId());

        if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialPart){
            logger.info("This is an UCMCredentialPart");
            UCMCredentialPartTO credentialPartTO = (UCMCredentialPartTO)credential.toCredentialTO();
            UCMCredentialTO credentialMultipart = repository.findCredentialByUUID(serverSession,
                    credentialPartTO.getParentCredentialUUID() , null );
            credential = new UCMCredential(credentialMultipart);
        }
        // The count comes from the credential after any swap, so for a part it is the parent's
        // count.
        int countFailedVerifying = credential.toCredentialTO().getFailedVerifying();
        logger.info("Retrieving Failed Verifying Attribute. Number of sequential failed : " + countFailedVerifying );
        // Example: a count of 2 with a Successful result deletes the attribute. A count of 0, or a
        // Failed or Empty result, leaves it alone, and nothing here ever increments it.
        if(lastVerifyResult == IUCMConstant.Result.Successful && countFailedVerifying > 0) {
            logger.info("Succesful verfying, delete attribute.");
            // Delete attribute
            UCMAttributeTO attribute = credential.toCredentialTO().getAttribute("FailedVerifying");
            repository.deleteAttribute(attribute);
        }
        ml.exit();
    }
}

package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.privpwd.oswf.BackupCredentialFunction;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMAttributeTO;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMSearchParams;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.server.IServerContext;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Called when a password push to a target resource finishes; it updates the credential's workflow
 * state and its sequential failure counter.
 */
public class OnPasswordUpdateToTargetResourceBlockingEventListener {
    private static final Logger logger = Logger.getLogger(OnPasswordUpdateToTargetResourceBlockingEventListener.class);

    private IServerContext context;

    /**
     * constructor will be defined using IServerContext
     * 
     * @param context - server utility
     */
    public OnPasswordUpdateToTargetResourceBlockingEventListener(IServerContext context) {
        this.context = context;
    }

    /**
     * upon successful change of credential password, the listener will reset the checkout status to available for
     * checkout, update credential object into DB, reset counter of failed updating and finally generate backup file
     * (if needed).
     * 
     * @param credential = object credential
     * @param searchParams - search parameters for updating object
     */
    public void onSuccess(IUCMCredential credential, UCMSearchParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "OnPwdUpdateEventListener.onSuccess", credential.getId());

        // Checkout must be cleared before the credential is persisted, so the stored record shows
        // it as available.
        credential.makeAvailableForCheckoutNClearCheckOutEntries();
        credential.setLastPasswordUpdate(IUCMConstant.Result.Successful, "");
        new UCMRepository(context).updateCredential(context.getServerSession(), credential, searchParams);
        handlingFailedUpdatingCounter(credential, true);
        // A multipart credential gets no backup file here.
        if (credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialMultipart)
            generateBackUpFile(context, credential);
        ml.exit();
    }

    /**
     * upon failed password update, listener will set the checkout status back to pending reset, then store it into
     * database
     * 
     * @param credential -- object credential
     * @param exception -- execption set to class IUCMCredential
     * @param searchParams - search parameters for updating object
     */
    public void onFailure(IUCMCredential credential, Throwable exception, UCMSearchParams searchParams) {
        MethodLogger ml = MethodLogger.enter(logger, "OnPwdUpdateEventListener.onFailure", credential.getId());

        credential.setLastPasswordUpdate(IUCMConstant.Result.Failed, exception.getMessage());

        // Only an available single-part credential moves to pending reset; any other workflow
        // state is kept as it is.
        if (credential.getWorkflowState() == IUCMConstant.WorkflowState.AVAILABLE_FOR_CHECKOUT &&
                credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialMultipart)
            credential.setWorkflowState(IUCMConstant.WorkflowState.PENDING_RESET);
        new UCMRepository(context).updateCredential(context.getServerSession(), credential, searchParams);
        handlingFailedUpdatingCounter(credential, false);
        ml.exit();
    }

    /**
     * generating backup file for credential
     * 
     * @param context - server utility
     * @param credential - object credential
     */
    private void generateBackUpFile(IServerContext context, IUCMCredential credential) {
        MethodLogger ml = MethodLogger.enter(logger, "OnPwdUpdateEventListener.generateBackUpFile", credential.getId());
        try {
            new BackupCredentialFunction().createBackup(context.getServerSession(), credential);
        } catch (IOException e) {
            logger.error("Failed to generate backup for credential " + credential, e);
        }
        ml.exit();
    }

    /**
     * handling UCMAttributeTO counter for number of failed updating
     * 
     * @param credential -- object credential for looking related counter
     * @param isSuccess -- checking value success or failed
     */
    private void handlingFailedUpdatingCounter(IUCMCredential credential, boolean isSuccess) {
        MethodLogger ml = MethodLogger.enter(logger, "OnPwdUpdateEventListener.handlingFailedUpdatingCounter", credential.getId());

        // Parts keep no failure counter. For every other credential the stored TO is reloaded, so
        // the count is read from the repository, not from the object passed in.
        if (credential.getObjectClass() != EnumConstant.ObjectClass.UCMCredentialPart) {
            UCMRepository repository = new UCMRepository(context);
            UCMCredentialTO credentialTO = null;
            try {
                credentialTO = repository.getCredentialTOById(context.getServerSession(), credential.getId(), true);
                int countFailedUpdating = credentialTO.getFailedUpdating();
                logger.info("Retrieving Failed Updating Attribute. Number of sequential failed : " + countFailedUpdating);
                // On success the attribute is deleted rather than set to 0; with a count of 0 on
                // success nothing changes.
                if (countFailedUpdating > 0 && isSuccess) {
                    //reset failed updating counter to zero
                    logger.info("Delete Attribute");
                    UCMAttributeTO attribute = credentialTO.getAttribute("FailedUpdating");
                    repository.deleteAttribute(attribute);
                } else if (!isSuccess) {
                    logger.info("Increse the attribute value");
                    //increase failed updating counter
                    countFailedUpdating++;
                    credentialTO.setAttribute("FailedUpdating", countFailedUpdating);
                    repository.saveAttribute(credentialTO.getAttribute("FailedUpdating"));
                }
            } catch (BaseException e) {
                logger.error(e);
            }
        } else {
            logger.info("Skip credential part");
        }
        ml.exit();
    }

}

/*
 * Handles UCM credential-backup password-change events. When an event carries a safe and its
 * change flag reads "true", it rebuilds that safe's credential backup. It then stores 0 (success)
 * or 2 (failure) as the safe's last backup status and saves the safe.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import org.apache.log4j.Logger;

public class OnPasswordSafeBackupPDFPasswordChangeEventListener implements IEventListener {
    private final IServerContext context;
    private Logger logger = Logger.getLogger(OnPasswordSafeBackupPDFPasswordChangeEventListener.class);

    public OnPasswordSafeBackupPDFPasswordChangeEventListener(IServerContext context) {
        this.context = context;
    }

    /**
     * The filter is a single pair: category UCM with type CredBackupPasswordChange.
     */
    public EventCategoryTypePair[] getFilter() {
        return new EventCategoryTypePair[] { EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM,
                EnumConstant.EventTypeTO.CredBackupPasswordChange) };
    }

    @Override
    public void eventReported(IEvent event) {
        MethodLogger ml = MethodLogger.enter(logger, "OnSafePDFBackupPwdChangeEventListener.eventReported", event.toString());

        PasswordSafe safe = (PasswordSafe) event.getFieldAsObject("safe");
        if (safe != null) {
            // Because equalsIgnoreCase is used, "TRUE" also triggers the backup. Any other value
            // leaves the safe unchanged and unsaved.
            String passwordChanged = event.getFieldAsString("CredBackupPasswordChange");
            int status = 1;
            if (passwordChanged.equalsIgnoreCase("true")) {
                try {
                    new UCMService(context).backupCredentials(context.getServerSession(), safe, null);
                    status = 0;
                } catch (Exception e) {
                    status = 2;
                    // the failed status is still saved by the finally block
                    return;
                } finally {
                    // The finally block runs on both outcomes, so the status is saved and
                    // ml.exit() runs even after the early return in the catch.
                    safe.setLastBackupFileGenerationStatus(status);
                    GenericRepository.getInstance().save(context.getServerSession(), AdminOperationTO.ActionTO.Edit,
                            EnumConstant.ObjectClass.PasswordSafe, safe);
                    ml.exit();
                }
            }
        }
    }
}

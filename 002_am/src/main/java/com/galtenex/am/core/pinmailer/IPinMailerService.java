/*
 * Service contract for pin mailers. It covers creating one from content, module, template and
 * delivery channel, submitting it, applying workflow actions, and keeping a registry of modules by
 * id. It also reports workflow types, pending and all statuses per type, the next actions allowed,
 * and authorization checks for an action on a pin mailer.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.dto.bean.AdminOperationTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IPinMailerService {
    IEditablePinMailer createPinMailer(ISession session, String contentUUID, String moduleID, String templateUUID,
            String deliveryChannelUUID, Map<String, String> params);

    IPinMailer submit(ISession session, IPinMailer pinMailer, Map<String, String> params);

    IPinMailer doAction(ISession session, IPinMailer pinMailer, String action, Map<String, String> params);

    void registerModule(String moduleId, IPinMailerModule moduleObj);

    void unregisterModule(String moduleId, IPinMailerModule moduleObj);

    IPinMailerModule getModule(String moduleId);

    Set<String> getWorkflowTypes();

    Set<String> getPendingStatuses(String workflowType);

    Set<String> getAllStatuses(String workflowType);

    List<String> getNextActions(ISession session, IPinMailer pinMailer, Map<String, String> params);

    IAuthorizationResult checkAuthorizationOnPinMailer(ISession session, AdminOperationTO.ActionTO authorizeOnAction,
            IPinMailer pinMailer, boolean raiseEvent);
}

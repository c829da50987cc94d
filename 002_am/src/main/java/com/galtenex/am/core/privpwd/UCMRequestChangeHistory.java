/*
 * Builds one change-history relation recording a step taken on a credential request. The relation
 * holds the request's UUID and object class, its current workflow state and approval level, the
 * acting session user, a timestamp, the reason, the request IP and the comment. Each call creates
 * a new relation from the request's state at that moment.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;

import org.apache.log4j.Logger;

public class UCMRequestChangeHistory {
	
    private static final Logger logger = Logger.getLogger(UCMRequestChangeHistory.class);
	
	private static final long serialVersionUID = 1L;
	
	private ISession session;
    private UCMRequestTO request;
    private IUCMConstant.WorkflowAction workflowAction;

    public UCMRequestChangeHistory(ISession session, UCMRequestTO request, IUCMConstant.WorkflowAction workflowAction) {
        this.session = session;
        this.request = request;
        this.workflowAction = workflowAction;
    }

    public UCMRelationTO toUCMRelationTO() {
        UCMRelationTO changeHistory = new UCMRelationTO();
        changeHistory.setRelation(UCMRelationTO.REL_CHGHIST);
        changeHistory.setUUID1(request.getUUID());
        changeHistory.setObjectClass1(EnumConstant.ObjectClass.UCMRequest.name());
        changeHistory.asChangeHistory.setIntWorkflowState(request.getIntWorkflowState());
        changeHistory.asChangeHistory.setApprovalLevel(request.getCurrentApprovalLevel());
        changeHistory.asChangeHistory.setActor(session.getUserUUID(), session.getUser().getObjectClass());
        // The action name comes from the explicit workflow action when one is given. Otherwise it
        // comes from the request's save-purpose code when that code is positive; if neither
        // applies, no action is set.
        if (workflowAction != null)
            changeHistory.asChangeHistory.setAction(workflowAction.getName());
        else if (request.getRequestSavePurpose() > 0)
            changeHistory.asChangeHistory.setAction(IUCMConstant.RequestSavePurpose.getNameByCode(request.getRequestSavePurpose()));
        // The timestamp is taken at conversion time, not from the request.
        changeHistory.asChangeHistory.setTime(System.currentTimeMillis());
        changeHistory.asChangeHistory.setReason(request.getReason());
        changeHistory.asChangeHistory.setRequestIP(request.getRequestIP());
        // Comments over 128 characters are logged in full and then stored truncated; a
        // 200-character comment keeps only characters 0 to 127.
        if (request.getComment() != null && request.getComment().length() > 128)
            logger.warn("Attempt to save Comment longer than 128 chars:" + request.getComment());
        changeHistory.asChangeHistory.setComment(request.getComment() != null && request.getComment().length() > 128 ? request.getComment().substring(0, 128) : request.getComment());

        return changeHistory;
    }
}

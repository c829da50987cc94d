/*
 * Decides whether a reset-password request is overdue and whether that fits the credential's
 * auto-update setting, as an OSWorkflow validator or condition. The overdue window comes from the
 * credential's password safe, loaded through the repository under the server session. The start of
 * that window comes from the request's change history.
 */
package com.galtenex.am.core.privpwd.oswf;

import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.privpwd.PasswordSafe;
import com.galtenex.am.dto.LazyLoadedList;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class ResetPwdOverdueValidator implements Validator, Condition {
	private GenericRepository gr = new GenericRepository();
	private String msg;

	public void validate(Map transientMap, Map properties, PropertySet propertySet) throws InvalidInputException,
			WorkflowException {
		if (!passesCondition(transientMap, properties, propertySet)) {
			throw new InvalidInputException(msg);
		}
	}

	@Override
	public boolean passesCondition(Map transientMap, Map properties, PropertySet propertySet) throws WorkflowException {
		UCMWorkflowContext workflowContext = UCMWorkflowContext.fromTransientMap(transientMap);
		UCMRequestTO request = workflowContext.getRequest();
		// \u4ec5\u652f\u6301\u5355\u51ed\u8bc1\u7684\u5bc6\u7801\u68c0\u51fa\uff0c\u66ff\u6362\u64cd\u4f5c
		UCMCredentialTO credential = request.getCredentials().get(0);

		// An absent property means true, so the auto-reset form of the check is used by default.
		boolean requireAutoReset = UCMMapUtil.getBoolean(properties, "requireAutoReset", Boolean.TRUE); //$NON-NLS-1$

		boolean isOverdue = false;
		int resetDuration = 0;

		PasswordSafe safe = (PasswordSafe) gr.findObjectByUUID(
				workflowContext.getServerContext()
						.getServerSession(), credential.getSafeUUID(), true, null);

		if (safe != null) {
			resetDuration = safe.getAttributeIntegerValue(PasswordSafe.DEF_MaxResetPwdDuration.getName());
		}

		// A window of zero, or a safe that was not found, leaves isOverdue false, and the method
		// then returns false in both modes.
		if (resetDuration > 0) {
			Calendar now = GregorianCalendar.getInstance();
			// Example: with a window of 24 and a check-in at 09:00 yesterday, the deadline is
			// 09:00 today, and the request counts as overdue after that. If there is no check-in
			// entry, the request's last modified time is used as the start.
			if (request.getIntWorkflowState() == IUCMConstant.WorkflowState.PENDING_RESET.code()) {
				Calendar lastTime = Calendar.getInstance();
				lastTime.setTime(request.getLastModifiedTime());
				LazyLoadedList<UCMRelationTO> changes = request.getChangeHistory();

				// start counting from the first check-in found in the change history
				for (int i = 0; changes != null && i < changes.size(); i++) {
					UCMRelationTO change = changes.get(i);
					if (change.asChangeHistory.getAction().equals(IUCMConstant.WorkflowAction.CHECKIN_REQUEST.name())
							|| change.asChangeHistory.getAction().equals(IUCMConstant.WorkflowAction.CHECKIN.name())) {
						lastTime.setTime(change.asChangeHistory.getTime());
						break;
					}
				}

				lastTime.add(Calendar.HOUR, resetDuration);

				if (lastTime.before(now)) {
					isOverdue = true;
				} else {
					isOverdue = false;
				}
			} else if (request.getIntWorkflowState() == IUCMConstant.WorkflowState.RESET_OVERDUE.code()) {
				isOverdue = true;
			} else {
				isOverdue = false;
			}
		}

		// With requireAutoReset, the result is true only for overdue credentials that are
		// auto-updated; otherwise it is true only for overdue credentials without auto update.
		if (requireAutoReset) {
			return credential.isAutoPasswordUpdate() && isOverdue;
		}

		return isOverdue && !credential.isAutoPasswordUpdate();
	}
}

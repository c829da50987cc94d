/*
 * Workflow function that sets the given pin mailer's ended flag to TRUE and logs at debug level.
 */
package com.galtenex.am.core.pinmailer;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.workflow.AbstractWorkflowFunction;
import com.galtenex.am.core.workflow.WorkflowResult;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MarkPinMailerEnded extends AbstractWorkflowFunction<PinMailer> {
    private static final Logger log = LogManager.getLogger(MarkPinMailerEnded.class);

    @Override
    public void execute(IServerContext serverContext, ISession session, PinMailer pinMailer, String currentStep,
            String actionCalled, Map args, Map params, WorkflowResult result) {
        // Changes only the object passed in; nothing here saves it.
        pinMailer.setEnded(Boolean.TRUE);
        if (log.isDebugEnabled())
            log.debug("Mark pinmailer ended");
    }
}

/*
 * Carries out a password update on a credential's target resource through a connector handler,
 * then reports the outcome as events. updatePassword finds the handler for the credential's
 * resource, initializes it and reads its mode. Mode 1 calls the reset feature, mode 0 calls the
 * change feature, and any other mode fails. Its finally block then reports one event for the
 * credential, or one per part for a multipart credential, whether or not the update succeeded.
 * testUpdatePassword loads a resource by UUID, runs only the change-mode test with clear-text
 * passwords and reports a TestChangePassword event. Both methods rethrow every failure as
 * UCMException after recording it for the event.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.UUIDUtil;

import org.apache.log4j.Logger;

/**
 * Update Password Agent
 */
public class UpdatePasswordAgent {
    private Logger logger = Logger.getLogger(UpdatePasswordAgent.class);

    public void updatePassword(IServerContext ctx, IUCMCredential credential, Password newPassword) {

        // These defaults are what the finally block reports if a step fails before the mode is
        // read, so a failed handler lookup is still reported as a ChangePassword event.
        EnumConstant.EventTypeTO eventType = EnumConstant.EventTypeTO.ChangePassword;
        EventResult eventResult = EventResult.INCONCLUSIVE;
        String eventMsg = null;
        String updatePasswordMessage = null;
        BaseException exception = null;
        try {

            IPasswordTargetResource resource = credential.getTargetResource();
            // The handler is resolved from the user store id derived from the resource UUID plus
            // the resource id, and it must be initialized with the resource before its mode is
            // read.
            IPasswordTargetResourceHandler handler = (IPasswordTargetResourceHandler) ctx.getModuleHandlerEx(UUIDUtil.getUserStoreId(resource.getUUID()), EnumConstant.ObjectClass.PasswordTargetResource, resource.getId());
            handler.initialize(ctx, resource);
            // Example: a handler returning 1 makes the event type ResetPassword and needs
            // IResetPassword, a handler returning 0 needs IChangePassword, and a handler returning
            // 2 goes straight to the generic UCMException.
            int updatePasswordMode = handler.getUpdatePasswordMode();
            // 1: RESET mode
            if (updatePasswordMode == 1) {
                eventType = EnumConstant.EventTypeTO.ResetPassword;
                if (handler instanceof IConnectorFeature.IResetPassword) {
                    IConnectorFeature.IResetPassword connectorFeature = (IConnectorFeature.IResetPassword) handler;
                    logger.info("Reset password connector: " + resource.getId());
                    connectorFeature.resetPassword(credential, newPassword);
                } else {
                    throw new UCMException.CredResetPwdException("UpdatePasswordMode is RESET, but connector '" + resource.getId()
                            + "' is not implement: " + IConnectorFeature.IResetPassword.class.getName());
                }
            // 0: CHANGE mode
            } else if (updatePasswordMode == 0) {
                eventType = EnumConstant.EventTypeTO.ChangePassword;
                if (handler instanceof IConnectorFeature.IChangePassword) {
                    IConnectorFeature.IChangePassword connectorFeature = (IConnectorFeature.IChangePassword) handler;
                    logger.info("Change password connector: " + resource.getId());
                    connectorFeature.changePassword(credential, newPassword);
                } else {
                    throw new UCMException.CredChangePwdException("UpdatePasswordMode is CHANGE, but connector '" + resource.getId()
                            + "' is not implement: " + IConnectorFeature.IChangePassword.class.getName());
                }
            } else {
                throw new UCMException("UpdatePasswordMode is not supported: " + updatePasswordMode);
            }
            updatePasswordMessage = EventResult.SUCCESSFUL.getLabel();
            eventResult = EventResult.SUCCESSFUL;
        } catch (Exception e) {
            // Any Exception is recorded for the event, including the UCMException thrown above for
            // a missing feature or unknown mode. It is then rethrown inside a new UCMException
            // that keeps its message, and the finally block runs before that rethrow leaves the
            // method.
            exception = new BaseException(e);
            eventResult = EventResult.FAILED;
            eventMsg = e.getMessage();
            updatePasswordMessage = eventMsg;
            throw new UCMException(updatePasswordMessage, e);

        } finally {

            // Example: with getNumOfParts 3, parts 1, 2 and 3 are fetched from the repository and
            // each gets its own event with the same type, result and message. The multipart parent
            // gets no event, and a count of 0 reports nothing.
            if (credential.getObjectClass() == EnumConstant.ObjectClass.UCMCredentialMultipart) {
                UCMCredentialMultipartTO credentialMultipartTO = (UCMCredentialMultipartTO)credential.toCredentialTO();
                UCMRepository repository = new UCMRepository(ctx);
                UCMCredentialPartTO credentialPartTO;
                for (int i= 1; i<=credentialMultipartTO.getNumOfParts(); i++) {
                    credentialPartTO = repository.findCredentialByParentAndPart(credentialMultipartTO.getUUID(), i);

                    UCMUpdatePasswordEvent event = new UCMUpdatePasswordEvent(ctx.getServerSession(),
                            new UCMCredentialPart(credentialPartTO), eventType,
                            eventResult, eventMsg, exception);
                    event.report(ctx);
                }
            } else {
                // Every other credential class reports a single event on the credential passed in.
                UCMUpdatePasswordEvent event = new UCMUpdatePasswordEvent(ctx.getServerSession(), credential, eventType,
                        eventResult, eventMsg, exception);
                event.report(ctx);
            }
        }
    }

    /**
     * Unlike updatePassword, the resource is found by connectorUuid rather than through a
     * credential, and the session argument supplies the user recorded on the event.
     */
    public void testUpdatePassword(ISession session, IServerContext ctx, String connectorUuid,
                                   String userId, Password oldPassword, Password newPassword) {
        EventResult eventResult = EventResult.INCONCLUSIVE;
        String eventMsg = null;
        String updatePasswordMessage = null;
        IBaseObject bo = null;
        IPasswordTargetResource resource = null;
        try {
            bo = ctx.getQueryService().findObjectByUUID(ctx.getServerSession(), connectorUuid, null);
            resource = (IPasswordTargetResource) ctx.getQueryService().getCompleteObject(ctx.getServerSession(), bo, null, null);
            IPasswordTargetResourceHandler handler = (IPasswordTargetResourceHandler) ctx.getModuleHandlerEx(UUIDUtil.getUserStoreId(resource.getUUID()), EnumConstant.ObjectClass.PasswordTargetResource, resource.getId());
            handler.initialize(ctx, resource);

            // A handler in mode 1 is rejected here, so a reset-only connector cannot be tested.
            int updatePasswordMode = handler.getUpdatePasswordMode();
            // Only CHANGE mode (0) can be tested
            if (updatePasswordMode == 0) {
                if (handler instanceof IConnectorFeature.ITestChangePassword) {
                    IConnectorFeature.ITestChangePassword connectorFeature = (IConnectorFeature.ITestChangePassword) handler;
                    // On success, eventMsg keeps this text, so the event names the connector and
                    // user tested. A failure replaces it with the exception message.
                    eventMsg = "Change password connector: " + resource.getId() + " with userId: " + userId;
                    logger.info(eventMsg);
                    // Passwords reach the connector in clear text. A null oldPassword or
                    // newPassword raises an exception that the catch wraps like any other failure.
                    connectorFeature.testChangePassword(userId, oldPassword.getClearValue(), newPassword.getClearValue());
                } else {
                    throw new UCMException.CredChangePwdException("UpdatePasswordMode is CHANGE, but connector '" + resource.getId()
                            + "' is not implement: " + IConnectorFeature.IChangePassword.class.getName());
                }
            } else {
                throw new UCMException("UpdatePasswordMode is not supported: " + updatePasswordMode);
            }
            updatePasswordMessage = EventResult.SUCCESSFUL.getLabel();
            eventResult = EventResult.SUCCESSFUL;
        } catch (Exception e) {
            // Failures are handled as in updatePassword, except that no BaseException is built,
            // because this event carries only a result and a message.
            eventResult = EventResult.FAILED;
            eventMsg = e.getMessage();
            updatePasswordMessage = eventMsg;
            throw new UCMException(updatePasswordMessage, e);

        } finally {
            // resource is still null if either lookup failed, so no event can be reported then.
            if (resource != null) {
            String resourceId = resource.getId();
            // The resource id and store id are joined with "@", so resource "srv1" in store "ad"
            // gives "srv1@ad".
            String targetUserStore = resourceId + "@" + resource.getTargetResourceStoreId();
            UCMEvent ucmEvent = new UCMEvent(session, resource.getId(), resource.getUUID(), targetUserStore, resource.getParentUUID());
            ucmEvent.setBaseEventInfo(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventTypeTO.TestChangePassword, session.getUser(), session.getUser(), eventResult);
            ucmEvent.setMessage(eventMsg);
            IResponse res = ucmEvent.toEventResponseData(null);
            IEvent event = ucmEvent.toEvent(res);
            // The resource id is also copied into its own event field before the event goes to the
            // event service.
            event.setField("targetResouceId", resource.getId());
            ctx.getEventService().reportEvent(event);
            }
        }
    }
}

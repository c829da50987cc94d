/*
 * Applies a map of properties to one token through its vendor's modifiable-properties handler and
 * reports a SetProperties event for the outcome. execute loads the token through the caller's
 * session with authorization checking, calls the handler, notifies TokenEvent, reports success and
 * returns the handler's reply in the response field. Internal data is saved in the finally block
 * whatever the outcome. checkAuthorization and evaluateWorkflowType return null.
 * getWorkflowContent loads the token again through the server session without authorization
 * checking.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.tokenmgmt.GenericTokenService.EventReporter;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.TokenException;

import java.util.Map;

/**
 * Command that sets vendor-specific properties on a token.
 */
public class CmdSetTokenProperties extends AbstractCommand {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so one repository is shared by every instance of this command.
     */
    private static TokenRepository repository = new TokenRepository();

    public String getTokenUUID() {
        return getParameterAsString("tokenUUID");
    }

    public void setTokenUUID(final String uuid) {
        setParameter("tokenUUID", uuid);
    }

    @Override
    public CommandResult execute(final ISession session) throws BaseException {
        final String tokenUUID = getTokenUUID();
        final Map<String, String> params = getParameterAsMap("params");
        // Loaded with the caller's session and with authorization checking on.
        final Token token = repository.findTokenByUUID(session, tokenUUID, true, params);
        final ITokenVendorHandler.ModifiableProperties handler = GenericTokenService.getModifiablePropertiesHandler(token);
        final EventReporter reporter = new EventReporter(
                null,
                TypeUtil.listSingleValue(session),
                EnumConstant.EventCategoryTO.Token,
                EnumConstant.EventType.Token.SetProperties,
                EventResult.SUCCESSFUL,
                token,
                null,
                null, null, null, null, null, params);
        try {
            // A token whose vendor has no such handler yields a null result and no event. The
            // finally block still saves its internal data.
            if (handler == null) {
                return null;
            }
            // The properties to set come from their own parameter map, separate from the params
            // passed to the handler and the events.
            final Map<String, String> properties = getParameterAsMap("properties");
            final IResponse res = handler.setTokenProperties(token, properties, params);
            // TokenEvent is notified before the success event is reported.
            TokenEvent.ev_set(res, token, params);
            reporter.reportSuccess(token, res);
            final CommandResult cr =  new CommandResult();
            cr.setField("response", res);
            return cr;
        } catch (final TokenException e) {
            // A handler failure is reported as a failed SetProperties event and turned into a null
            // result rather than rethrown.
            reporter.reportError(e, GenericTokenService.translateAutheError(e), token, params);
            return null;
        } finally {
            GenericTokenService.saveInternalData(session, token);
        }
    }

    @Override
    public String getWorkflowAction() {
        return AdminOperationTO.ActionTO.Edit.name();
    }

    @Override
    public String getWorkflowType() {
        return EnumConstant.ObjectClass.Token.name();
    }

    @Override
    public String getWorkflowContent() {
        final IToken token = repository.findTokenByUUID(this.serverContext.getServerSession(), getTokenUUID(), false, getParameterAsMap("params"));
        return token.getId();
    }

    @Override
    public IAuthorizationResult checkAuthorization(final ISession session) {
        return null;
    }

    @Override
    public String evaluateWorkflowType(final ISession session) {
        return null;
    }

}

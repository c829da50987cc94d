/*
 * Resynchronises one token, named by the tokenUUID parameter, through its vendor's resync handler.
 * When a newStatus parameter is given, it also records a status change on the same token. execute
 * loads the token with authorization checking, opens it for editing, calls the handler, and
 * reports Resync and ChangeStatus events. Its finally block saves internal data and, when there is
 * a new status, saves the token through the update service. checkAuthorization, getWorkflowContent
 * and evaluateWorkflowType reuse the token cached by execute if execute has run; otherwise they
 * load it without authorization checking.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.core.tokenmgmt.GenericTokenService.EventReporter;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.J2seServerContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Command to resync the token.
 */
public class CmdResyncToken extends AbstractCommand {

    private static final long serialVersionUID = 1L;

    public String getTokenUUID() {
        return getParameterAsString("tokenUUID");
    }

    public void setTokenUUID(final String uuid) {
        setParameter("tokenUUID", uuid);
    }

    /**
     * Returns null for a missing or empty newStatus parameter. Otherwise the stored string must
     * exactly match a constant name, because valueOf throws IllegalArgumentException for anything
     * else, such as a lowercase spelling.
     */
    public EnumConstant.ObjectStatus getNewStatus() {
        final String status = getParameterAsString("newStatus");
        if (status == null || status.length() == 0) {
            return null;
        } else {
            return EnumConstant.ObjectStatus.valueOf(status);
        }
    }

    public void setNewStatus(final String status) {
        setParameter("newStatus", status);
    }

    /**
     * Stores the enum by name so getNewStatus can rebuild it with valueOf. The (String) cast on
     * null selects the String overload of setParameter, which clears the parameter.
     */
    public void setNewStatus(final EnumConstant.ObjectStatus status) {
        if (status == null) {
            setParameter("newStatus", (String)null);
        } else {
            setParameter("newStatus", status.name());
        }
    }

    /**
     * Looks the token up by tokenUUID together with the params map. checkAuthz is passed through
     * to the repository: execute passes true, while the authorization and workflow methods pass
     * false.
     */
    private Token getToken(final ISession session, final boolean checkAuthz) {
        return repository.findTokenByUUID(session, getTokenUUID(), checkAuthz, getParameterAsMap("params"));
    }

    private IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();

    /**
     * Set by execute and read by the authorization and workflow methods, so they skip a second
     * lookup once execute has run.
     */
    private Token token;

    /**
     * Static, so one repository is shared by every instance of this command.
     */
    private static TokenRepository repository = new TokenRepository();

    @Override
    public CommandResult execute(final ISession session) throws BaseException {
        final Map<String, String> params = getParameterAsMap("params");
    	// Loads through the server session rather than the caller's session, with authorization
    	// checking on.
    	token = getToken(this.serverContext.getServerSession(), true);
        final ITokenVendorHandler.Resyncable handler = GenericTokenService.getResyncableHandler(token);
        final EnumConstant.ObjectStatus newStatus = getNewStatus();
        final EventReporter reporter = new EventReporter(
                null,
                TypeUtil.listSingleValue(session),
                EnumConstant.EventCategoryTO.Token,
                EnumConstant.EventType.Token.Resync,
                EventResult.SUCCESSFUL,
                token,
                null,
                null, null, null, null, null, params);
        EventReporter chgStatusReporter = null;
        IResponse res = null;
        try {
            final CommandResult cr =  new CommandResult();
            // Reopens the token for editing before the handler uses it. The returned object
            // replaces the cached token, so the later steps and the finally block work on the
            // edited copy.
            token = GenericTokenService.editToken(Session.SERVER_SESSION,
                TokenRepository.getTokenStoreHandler(token),
                token.getUUID(), true, null);
            // A null reply from the handler becomes an empty Challenge, so the response field and
            // the oldTokenStatus attribute have an object to use.
            res = handler.resyncToken(token, params);
            if (res == null) {
                res = new Challenge();
            }
            reporter.reportSuccess(token, res);
            if (res == null) {
                res = new Challenge();
            }
            // The status change is made only on the in-memory token here; the update service saves
            // it in the finally block, where the ChangeStatus success is also reported.
            if (newStatus != null) {
                 chgStatusReporter = new EventReporter(
                        null,
                        TypeUtil.listSingleValue(session),
                        EnumConstant.EventCategoryTO.Token,
                        EnumConstant.EventType.Token.ChangeStatus,
                        EventResult.SUCCESSFUL,
                        token,
                        null,
                        null, null, null, null, null, params);
                // Records the status before addStatusHistory and setStatus change it.
                res.setAttribute("oldTokenStatus", token.getStatus().name());
                token.addStatusHistory(newStatus, session.getUserUUID(), 4, params.get("remark"));
                final String maker = getParameterAsString("wf.maker");
                final String checker = getParameterAsString("wf.checker");
                // Maker and checker are written onto the last status history entry only when both
                // were supplied.
                if (maker != null && checker != null) {
                    final List<StatusHistoryTO> shs = token.getStatusHistories();
                    final StatusHistoryTO lasth = shs.get(shs.size() - 1);
                    lasth.setChecker(checker);
                    lasth.setMaker(maker);
                    token.setStatusHistories(shs);
                }
                token.setStatus(newStatus);
            }
            cr.setField("response", res);
            return cr;
        } catch (final TokenException e) {
            reporter.reportError(e, GenericTokenService.translateAutheError(e), token, params);
            if (newStatus != null && chgStatusReporter != null) {
                chgStatusReporter.reportError(e, GenericTokenService.translateAutheError(e), token, params);
            }
            return null;
        } finally {
            GenericTokenService.saveInternalData(session, token);
            if (newStatus != null) {
                J2seServerContext.getInstance().getUpdateService().save(session, token, params);
                if (chgStatusReporter != null) {
                    chgStatusReporter.reportSuccess(token, res);
                }
            }
        }
    }

    @Override
    public IAuthorizationResult checkAuthorization(final ISession session) {
        // Authorizes Resync_Token against the token cached by execute, or against a fresh lookup
        // done without authorization checking.
        return as.authorize(session, AdminOperationTO.OpIdTO.Resync_Token,
            (token != null) ? token : getToken(session, false), EnumConstant.ObjectClass.Token, null);
    }

    @Override
    public Collection<String> getBaseObjectUUIDsToLock() {
        // Locks only the single token named by tokenUUID.
        return Arrays.asList(getTokenUUID());
    }

    @Override
    public String getWorkflowAction() {
        return AdminOperationTO.ActionTO.Resync.name();
    }

    @Override
    public String getWorkflowType() {
        return EnumConstant.ObjectClass.Token.name();
    }

    @Override
    public String getWorkflowContent() {
        // Returns the token's id. When execute has not cached the token, it is loaded through the
        // server session first.
        if (this.token != null) {
            return this.token.getId();
        } else {
            final IToken token = getToken(this.serverContext.getServerSession(), false);
            return token.getId();
        }
    }

    @Override
    public String evaluateWorkflowType(final ISession session) {
        // Evaluates workflow rules using the object class and action that Resync_Token itself
        // declares, on the cached or freshly loaded token.
        return this.serverContext.getWorkflowService().evaluateWorkflowRules(session,
            (token != null) ? token : getToken(session, false),
            AdminOperationTO.OpIdTO.Resync_Token.getObjectClass(),
            AdminOperationTO.OpIdTO.Resync_Token.getActionTO(), null);
    }

}

/*
 * Changes a token's status. Before the status change, any vendor-modifiable properties named in
 * the "params" map are applied through the token's vendor handler. The token's previous status is
 * recorded on the response, and a status-history entry is added, with maker and checker when both
 * workflow parameters are present. The new status is set, and StartTime and EndTime are set from
 * millisecond parameters. The token is saved in a finally block, falling back to a plain
 * repository save, and success is then reported with the response in the "response" field.
 * Authorization and workflow rules use the Edit_Token operation on the cached or freshly loaded
 * token.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.accmgmt.IAuthorizationResult;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.AbstractCommand;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.J2seServerContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CmdChgTokenStatus extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(CmdChgTokenStatus.class);

	public String getTokenUUID() {
		return getParameterAsString("tokenUUID");
	}

	public void setTokenUUID(String uuid) {
		setParameter("tokenUUID", uuid);
	}

	public String getStatus() {
		return getParameterAsString("status");
	}

	public void setStatus(String s) {
		setParameter("status", s);
	}

	/**
	 * Each call loads the token again through the shared static repository, passing along the
	 * "params" map.
	 */
	private Token getToken(ISession session, boolean withProperties) {
		return repository.findTokenByUUID(session, getTokenUUID(), withProperties, getParameterAsMap("params"));
	}

	private IAuthorizationService as = J2seServerContext.getInstance().getAuthorizationService();
	private Token					token;
	private static TokenRepository	repository	= new TokenRepository();

	public CommandResult execute(ISession session) throws BaseException {
		Map<String, String> params = getParameterAsMap("params");
		// This empty Challenge is the response unless the handler returns one after setting
		// properties.
		com.galtenex.am.core.IResponse challenge = new com.galtenex.am.core.auth.Challenge();

		token = this.getToken(session, true);
		ITokenVendorHandler.ModifiableProperties handler = GenericTokenService.getModifiablePropertiesHandler(token);

		GenericTokenService.EventReporter reporter = new GenericTokenService.EventReporter(null, com.galtenex.am.core.util.TypeUtil.listSingleValue(session),
												   EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ChangeStatus, EventResult.SUCCESSFUL,
												   token, challenge, null, null, null, null, null, params);
		try {
			// A null handler skips property editing entirely and goes straight to the status
			// change.
			if (handler != null) {
				Map<String, IAttributeDefinition> modifiables = handler.getModifiablePropertyDefinitions(token, params);
				if (logger.isTraceEnabled()) logger.trace("changeTokenStatus - modifiable keys "+ (modifiables != null ? modifiables.keySet() : null) +", params "+ params);
				Map<String, String> modifiedProps = new HashMap<String, String>();
				if (modifiables != null) {
					for (String key : modifiables.keySet()) {
						// Only keys that the handler reports as modifiable and that have non-empty
						// values are copied. For example, with modifiables {a, b} and params
						// {a:"1", b:"", remark:"x"}, only a = "1" is applied.
						if (params.get(key) != null && params.get(key).length() > 0) {
							modifiedProps.put(key, params.get(key));
							if (logger.isTraceEnabled()) logger.trace("changeTokenStatus - set "+ key +" = "+ params.get(key));
						}
					}
				}
				// The token is reopened for editing only when at least one property changes, and
				// the edited copy replaces it.
				if (modifiedProps.size() > 0) {
					token = GenericTokenService.editToken(Session.SERVER_SESSION, TokenRepository.getTokenStoreHandler(token), token.getUUID(), true, null);
					challenge = (Challenge) handler.setTokenProperties(token, modifiedProps, params);
				}
			}

			// The old status is captured before the status changes, so the response reports the
			// value the token had on entry.
			challenge.setAttribute("oldTokenStatus", token.getStatus().name());
			// The status name must match an ObjectStatus constant: an unknown name throws
			// IllegalArgumentException, and a missing one throws NullPointerException. Neither is
			// caught, but the finally block still saves the token.
			EnumConstant.ObjectStatus newStatus = EnumConstant.ObjectStatus.valueOf(getStatus());
			if (newStatus != token.getStatus()) {
				// The remark for the history entry is read from the "params" map, not from the
				// command parameters.
				token.addStatusHistory(newStatus, session.getUserUUID(), 1, params.get("remark"));
				//get maker and checker as stored in the command parameters
				String maker = getParameterAsString("wf.maker");
				String checker = getParameterAsString("wf.checker");
				// Maker and checker are written only when both are present. They go on the last
				// history entry, which is expected to be the one just added.
				if (maker != null && checker != null) {
					List<StatusHistoryTO> shs = token.getStatusHistories();
					StatusHistoryTO lasth = shs.get(shs.size() - 1);
					lasth.setChecker(checker);
					lasth.setMaker(maker);
					token.setStatusHistories(shs);
				}

				token.setStatus(newStatus);
			} else
				throw new UpdateException.InvalidField("New status should be different from current status");

			String startTime = getParameterAsString("StartTime");
			String endTime = getParameterAsString("EndTime");
			// The times are milliseconds since the epoch: "60000", for example, is one minute
			// after it. An absent parameter clears the attribute to null, and a non-numeric value
			// throws NumberFormatException.
			token.setAttribute("StartTime", startTime == null?null:new java.util.Date(Long.valueOf(startTime)));
			token.setAttribute("EndTime", endTime == null?null:new java.util.Date(Long.valueOf(endTime)));
		} catch (TokenException e) {
			// The error is reported with its translated form. The token is still saved by the
			// finally block.
			reporter.reportError(e, GenericTokenService.translateAutheError(e), token, params);
		} finally {
			// If saveInternalData returns false, the token is saved directly through a new
			// repository instance instead.
			boolean tokenSaved = GenericTokenService.saveInternalData(session, token);
			if (!tokenSaved) {
				new TokenRepository().saveToken(session,token,false);
			}
		}

		// Not reached after a caught TokenException: reportError throws the translated
		// AuthenticationException once the error has been reported.
		reporter.reportSuccess(token, challenge);
		// The response is either the default empty Challenge or the one returned by
		// setTokenProperties, with oldTokenStatus added.
		CommandResult cr = new CommandResult();
		cr.setField("response", challenge);
		return cr;
	}


	/**
	 * Authorization checks Edit_Token against the cached token, or a token loaded without
	 * properties if execute has not run yet.
	 */
	public IAuthorizationResult checkAuthorization(ISession session) {
		return as.authorize(session, AdminOperationTO.OpIdTO.Edit_Token, token != null?token:this.getToken(session, false), EnumConstant.ObjectClass.Token, null);
	}


	public Collection<String> getBaseObjectUUIDsToLock() {
		return Arrays.asList(new String[]{getTokenUUID()});
	}


	public String getWorkflowAction() {
		return AdminOperationTO.ActionTO.Edit.name();
	}


	public String getWorkflowType() {
		return EnumConstant.ObjectClass.Token.name();
	}

	public String getWorkflowContent() {
		if (token != null) return token.getId();
		IToken token = this.getToken(serverContext.getServerSession(), false);
		return token.getId();
	}

	/**
	 * Workflow rules are evaluated for the object class and action of Edit_Token, using the cached
	 * token when there is one.
	 */
	public String evaluateWorkflowType(ISession session) {
		return serverContext.getWorkflowService().evaluateWorkflowRules(
				session,
				token!=null?token:this.getToken(session,false),
				AdminOperationTO.OpIdTO.Edit_Token.getObjectClass(),
				AdminOperationTO.OpIdTO.Edit_Token.getActionTO(), null);
	}
}

/*
 * Edits one token found by store, vendor and serial number. init takes its editable copy and
 * builds a TokenEventReporter, commit saves the copy, and execute does nothing. The onSuccess and
 * onFailure callbacks pass on to the reporter, which reports a token event only when the
 * instruction carried a nested clearStatusHistory sub-instruction.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.tokenmgmt.GenericTokenService;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenEvent;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TI_ModifyToken extends AbstractTopLevelInstruction implements ICallbacks.Success, ICallbacks.Failure {

	private InstructionBean currentInstruction;
	private Token token;
	private TokenRepository repo = new TokenRepository();
	private TokenEventReporter reporter;

	@Override
	void init(InstructionBean bean) {
		this.currentInstruction = bean;
		String storeId = currentInstruction.getStringParam("storeId");
		String vendor = currentInstruction.getStringParam("vendor");
		String serialNumber = currentInstruction.getStringParam("serialNumber");
		this.token = repo.findTokenBySerialNumber(getSession(), storeId, vendor, serialNumber, false, null);
		if (token == null)
			throw new UpdateException.ObjectNotFound("store=" + storeId + ",vendor=" + vendor + ",serialNumber="
					+ serialNumber);
		// The reporter is built from the editable copy, after the null check, so it never receives
		// a missing token.
		this.token = (Token) token.edit();
		this.reporter = new TokenEventReporter(this.token, this, bean);
	}

	@Override
	public void cancel() {
		// nothing to do here - it's ok to discard temporary transfer objects
	}

	@Override
	public void commit() {
		repo.saveToken(getSession(), token, false);
	}

	@Override
	public void execute() {
	}

	@Override
	public Object getObject() {
		return this.token;
	}

	private ResultTO result = new ResultTO();

	@Override
	public ResultTO getResult() {
		return result;
	}

	/**
	 * Gathers the arguments for TokenEvent.reportEvent when it is built and fills in the outcome
	 * when one of the report methods is called.
	 */
	static class TokenEventReporter {
		private TokenEvent te;
		private List<ISession> sessions = new ArrayList<ISession>();
		private EnumConstant.EventCategoryTO cat;
		private EnumConstant.EventTypeTO type;
		private EventResult result;
		private Token token;
		private IResponse res;
		private IUser actor;
		private TokenException exc;
		private AuthenticationException authnExc;
		private String rangeOfTokenUUIDs;
		private List<IDomainEvent> domainEvents;
		private Map<String, String> params;

		TokenEventReporter(Token tok, AbstractTopLevelInstruction p, InstructionBean b) {
			this.token = tok;
			// The event snapshot is taken here, when the reporter is built, before commit saves
			// the token.
			this.te = tok.toTokenEvent();
			this.sessions.add(p.getSession());
			this.actor = p.getSession().getUser();
			this.cat = EnumConstant.EventCategoryTO.Token;
			// only a status history clear produces an event
			for (InstructionBean b1 : b.getInstructions()) {
				// The first clearStatusHistory found sets the event type; without one, type stays
				// null and report does nothing.
				if (b1.getName().equals("clearStatusHistory")) {
					this.type = EnumConstant.EventType.Token.ClearStatusHistory;
					break;
				}
			}

			// rangeOfTokenUUIDs holds this single token's serial number.
			this.rangeOfTokenUUIDs = tok.getSerialNum();
			this.params = p.getParams();
		}

		void reportFailure(Throwable t) {
			// Only a TokenException is kept and turned into an AuthenticationException; any other
			// Throwable leaves both fields null but still reports a FAILED event.
			if (t instanceof TokenException) {
				this.exc = (TokenException) t;
				this.authnExc = GenericTokenService.translateAutheError(exc);
			}
			this.result = EventResult.FAILED;
			report();
		}

		void reportSuccess() {
			this.result = EventResult.SUCCESSFUL;
			report();
		}

		private void report() {
			// Guards every report: with no event type chosen, neither success nor failure sends an
			// event.
			if (type != null)
				TokenEvent.reportEvent(te, sessions, cat, type, result, token, res, actor, exc, authnExc,
						rangeOfTokenUUIDs, domainEvents, params);
		}
	}

	@Override
	public void onSuccess() {
		// reporter is null if init did not finish, for example when it threw because the token was
		// not found.
		if (this.reporter != null)
			this.reporter.reportSuccess();
	}

	@Override
	public void onFailure(java.lang.Throwable t) {
		if (this.reporter != null)
			this.reporter.reportFailure(t);
	}
}

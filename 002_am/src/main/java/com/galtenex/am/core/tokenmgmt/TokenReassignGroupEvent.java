/*
 * Carries the details of a token group reassignment so that a single event can be logged or
 * returned for it. The constructor takes the session list, the first and last tokens, the token
 * count and the old and new group ids. Everything else is delegated to a shared BaseEvent.
 * toEventResponseData writes the tokens and groups into the response, then lets the base event add
 * its own data.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;

import java.util.List;
import java.util.Map;

public class TokenReassignGroupEvent implements IDomainEvent {

	private Token firstToken, lastToken;
	private String oldTokenGroupId, newTokenGroupId;
	private int tokenCount;
	/**
	 * Holds the sessions, category, type, actor, result, exception, message and params, so each
	 * IDomainEvent method here just forwards to it.
	 */
	private BaseEvent baseEvent = new BaseEvent();

	public TokenReassignGroupEvent(List<ISession> sessionList,
			Token firstToken, Token lastToken, int tokenCount, String oldTokenGroupId,
			String newTokenGroupId) {
		baseEvent.setSessionList(sessionList);
		this.firstToken = firstToken;
		this.lastToken = lastToken;
		this.oldTokenGroupId = oldTokenGroupId;
		this.newTokenGroupId = newTokenGroupId;
		this.tokenCount = tokenCount;
	}

	@Override
	public void setBaseEventInfo(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type,
			IHasUUID target, IHasUUID actor, EventResult result) {
		baseEvent.setBaseEventInfo(category, type, target, actor, result);
	}

	@Override
	public void setBaseException(BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}

	@Override
	public IEvent toEvent(IResponse res) {
		return baseEvent.toEvent(res, true);
	}

	public void setMessage(String customMsg) {
		baseEvent.setMessage(customMsg);
	}

	@Override
	public IResponse toEventResponseData(IResponse res) {
		// The first token contributes its own event data before the range-specific attributes are
		// added.
		firstToken.toTokenEvent().toEventResponseData(res);
		res.setAttribute("tokenUUID",firstToken.getUUID());
		res.setAttribute("tokenModel",firstToken.getModel());
		res.setAttribute("tokenSerNum",firstToken.getSerialNum());
		// The suffix 2 keys carry the last token of the range, so a range is given by its two ends
		// plus tokenCount.
		res.setAttribute("tokenUUID2",lastToken.getUUID());
		res.setAttribute("tokenSerNum2",lastToken.getSerialNum());
		// The new group id is reported as the event target, and the old one under its own key.
		res.setAttribute("targetId", newTokenGroupId);
		res.setAttribute("oldTokenGroupId", oldTokenGroupId); 
		res.setAttribute("tokenCount", tokenCount); 
		// Params may never have been set, so trxUUID is copied only when both the map and the
		// entry exist; a non-String value there would fail the cast.
		if(baseEvent.getParams()!=null){
			if(baseEvent.getParams().get("trxUUID")!=null){
				res.setAttribute("trxUUID", (String)baseEvent.getParams().get("trxUUID"));
			}
		}
		// Runs last, so the base event's data is added after the token attributes.
		return baseEvent.toEventResponseData(res);
	}

	public void setParams(@SuppressWarnings("rawtypes") Map params) {
		baseEvent.setParams(params);
	}
	
}

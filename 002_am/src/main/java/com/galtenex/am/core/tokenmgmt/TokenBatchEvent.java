/*
 * Describes an event covering a range of tokens, given by its first and last token and a count,
 * and delegates category, type, target, actor, result, exception and parameter data to a wrapped
 * BaseEvent. When building response data, the first token contributes its single-token fields
 * through its own TokenEvent, the last token adds suffixed fields, and the base event then adds
 * its own data.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.BaseEvent;
import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;

import java.util.Map;

public class TokenBatchEvent
implements IDomainEvent{

	private BaseEvent baseEvent;
	private Token firstTokenInBatch;
	private Token lastTokenInBatch;
	private int sizeOfBatch = 0;
	
	//	Constructor
	
	public TokenBatchEvent (Token firstTokenInBatch, Token lastTokenInBatch, int sizeOfBatch) {
		// Either token may be null but not both, and the batch size must be at least one;
		// violations throw IllegalArgumentException.
		baseEvent = new BaseEvent ();
		if(firstTokenInBatch == null && lastTokenInBatch == null ){
			throw new IllegalArgumentException("At least one token must not be null!!");
		}
		
		if(sizeOfBatch < 1 ){
			throw new IllegalArgumentException("Size of batch must be greater than zero!! SizeOfBatch given is " + sizeOfBatch);
		}

		this.firstTokenInBatch = firstTokenInBatch;
		this.lastTokenInBatch = lastTokenInBatch;
		this.sizeOfBatch = sizeOfBatch;
	}
	
	
	//--Core--
	/**
	 * Saves necessary info to create the base event info
	 */
	public void setBaseEventInfo (EnumConstant.EventCategoryTO eventCategoryTO, EnumConstant.EventTypeTO eventTypeTO, IHasUUID target, IHasUUID actor, EventResult eventResult) {
		baseEvent.setBaseEventInfo (eventCategoryTO, eventTypeTO, target, actor, eventResult);
	}
		
	public void setBaseException (BaseException baseException) {
		baseEvent.setBaseException(baseException);
	}

	public IEvent toEvent (IResponse res) {
		return baseEvent.toEvent (res, true);
	}


	@Override
	public IResponse toEventResponseData(IResponse res) {
		
		String msg = EnumConstant.EventTypeTO.AssignBatch.name();
		
		if(firstTokenInBatch != null && lastTokenInBatch != null
				&& firstTokenInBatch.getUUID() != null && lastTokenInBatch.getUUID() != null){
			msg = msg + firstTokenInBatch.getUUID() + " - " +lastTokenInBatch.getUUID(); 
		} else if(firstTokenInBatch != null && firstTokenInBatch.getUUID() != null){
			msg = msg + ": " +firstTokenInBatch.getUUID();
		}

		// The first token's data goes in under the plain keys written by TokenEvent, while the
		// last token uses the "2"-suffixed keys so that neither overwrites the other.
		if (firstTokenInBatch != null)
			firstTokenInBatch.toTokenEvent().toEventResponseData(res);
		if (lastTokenInBatch != null) {
			res.setAttribute("tokenUUID2", lastTokenInBatch.getUUID());
			res.setAttribute("tokenSerNum2", lastTokenInBatch.getSerialNum());
		}
		// The count is always set, even when only one token was given.
		res.setAttribute("tokenCount", sizeOfBatch);

	    // The base event writes its data last, and its return value is what callers receive.
	    return baseEvent.toEventResponseData(res);
	}

	public void setParams(Map params) {
		this.baseEvent.setParams(params);
	}
	
	
}

/*
 * Carries flags and an index range that say which related parts of a request a query result should
 * include and which slice of results to return. The public constructor applies one value to all
 * six include flags. Because setIncludeAvailableLoginStrategy also turns on includeCredential when
 * given true, those two flags are coupled. The protected constructor keeps every flag false and
 * the range at 0 to 19.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMResultCriteriaRequestTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	private boolean includeAttribute = false;
	private boolean includeCredential = false;
	private boolean includeWorkflow = false;
	private boolean includeChangeHistory = false;
	private boolean includeAvailableLoginStrategy = false;
	private boolean includeResource = false;
	/**
	 * Default result window bounds; neither constructor changes them, only setIdxStart and
	 * setIdxEnd do.
	 */
	private int idxStart = 0;
	private int idxEnd = 19;

	protected UCMResultCriteriaRequestTO() {
	}

	/**
	 * includeCredential is set before includeAvailableLoginStrategy. With makeComplete true both
	 * end true, and with false both stay false.
	 */
	public UCMResultCriteriaRequestTO(final boolean makeComplete) {
		setIncludeAttribute(makeComplete);
		setIncludeCredential(makeComplete);
		setIncludeWorkflow(makeComplete);
		setIncludeChangeHistory(makeComplete);
		setIncludeAvailableLoginStrategy(makeComplete);
		setIncludeResource(makeComplete);
	}

	public boolean isIncludeAttribute() {
		return includeAttribute;
	}

	public void setIncludeAttribute(final boolean includeAttribute) {
		this.includeAttribute = includeAttribute;
	}

	public boolean isIncludeCredential() {
		return includeCredential;
	}

	public void setIncludeCredential(final boolean includeCredential) {
		this.includeCredential = includeCredential;
	}

	public boolean isIncludeWorkflow() {
		return includeWorkflow;
	}

	public void setIncludeWorkflow(final boolean includeWorkflow) {
		this.includeWorkflow = includeWorkflow;
	}

	public boolean isIncludeChangeHistory() {
		return includeChangeHistory;
	}

	public void setIncludeChangeHistory(final boolean includeChangeHistory) {
		this.includeChangeHistory = includeChangeHistory;
	}

	public boolean isIncludeAvailableLoginStrategy() {
		return includeAvailableLoginStrategy;
	}

	/**
	 * Passing true also sets includeCredential to true; passing false leaves includeCredential as
	 * it was. The link acts only at call time, so a later setIncludeCredential(false) still clears
	 * includeCredential while includeAvailableLoginStrategy stays true.
	 */
	public void setIncludeAvailableLoginStrategy(final boolean includeAvailableLoginStrategy) {
		this.includeAvailableLoginStrategy = includeAvailableLoginStrategy;
		if(includeAvailableLoginStrategy) {
			setIncludeCredential(includeAvailableLoginStrategy);
		}
	}

	public boolean isIncludeResource() {
		return includeResource;
	}

	public void setIncludeResource(final boolean includeResource) {
		this.includeResource = includeResource;
	}

	public int getIdxStart() {
		return idxStart;
	}

	public void setIdxStart(final int idxStart) {
		this.idxStart = idxStart;
	}

	public int getIdxEnd() {
		return idxEnd;
	}

	public void setIdxEnd(final int idxEnd) {
		this.idxEnd = idxEnd;
	}

	/**
	 * Reads the flags through the getters and writes them in brace-wrapped name:value form with a
	 * comma after every entry. For example, new UCMResultCriteriaRequestTO(false) gives
	 * "{includeAttribute:false,...,idxStart:0,idxEnd:19,}".
	 */
	@Override
  public String toString() {
		
		String res = "{";
		res += "includeAttribute:" + isIncludeAttribute() + ",";
		res += "includeCredential:" + isIncludeCredential() + ",";
		res += "includeWorkflow:" + isIncludeWorkflow() + ",";
		res += "includeChangeHistory:" + isIncludeChangeHistory() + ",";
		res += "includeAvailableLoginStrategy:" + isIncludeAvailableLoginStrategy() + ",";
		res += "includeResource:" + isIncludeResource() + ",";
		res += "idxStart:" + idxStart + ",";
		res += "idxEnd:" + idxEnd + ",";
		res += "}";
		
	  return res;
  }

}

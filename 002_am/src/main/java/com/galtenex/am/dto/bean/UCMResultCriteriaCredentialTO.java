/*
 * Carries flags and paging values that say which related parts of a credential a query result
 * should include and how many rows to return. The public constructor sets all seven include flags
 * to one value, so callers start from everything or nothing and then switch single flags with the
 * setters. The protected constructor leaves every flag false. maxResult starts at 201 and
 * firstResult at 0 in both cases, since neither constructor touches them.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMResultCriteriaCredentialTO implements ITransferObject {

	private static final long serialVersionUID = 1L;
	private boolean includeRoleAssignment;
	private boolean includeAttribute;
	private boolean includeConnector;
	private boolean includeSafe;
	private boolean includeStaticTag;
	private boolean includeCheckoutEntry;
	private boolean includePassword;
	/**
	 * Default row limit and start offset; they stay at 201 and 0 unless setMaxResult or
	 * setFirstResult changes them.
	 */
	private int maxResult = 201;
	private int firstResult = 0;

	protected UCMResultCriteriaCredentialTO() {
	}

	/**
	 * Sets every include flag, including includePassword, to makeComplete; the paging values keep
	 * their defaults.
	 */
	public UCMResultCriteriaCredentialTO(final boolean makeComplete) {
		setIncludeAttribute(makeComplete);
		setIncludeCheckoutEntry(makeComplete);
		setIncludeConnector(makeComplete);
		setIncludeRoleAssignment(makeComplete);
		setIncludeSafe(makeComplete);
		setIncludeStaticTag(makeComplete);
		setIncludePassword(makeComplete);
	}

	public boolean isIncludeRoleAssignment() {
		return includeRoleAssignment;
	}

	public void setIncludeRoleAssignment(final boolean includeRoleAssignment) {
		this.includeRoleAssignment = includeRoleAssignment;
	}

	public boolean isIncludeAttribute() {
		return includeAttribute;
	}

	public void setIncludeAttribute(final boolean includeAttribute) {
		this.includeAttribute = includeAttribute;
	}

	public boolean isIncludeConnector() {
		return includeConnector;
	}

	public void setIncludeConnector(final boolean includeConnector) {
		this.includeConnector = includeConnector;
	}

	public boolean isIncludeSafe() {
		return includeSafe;
	}

	public void setIncludeSafe(final boolean includeSafe) {
		this.includeSafe = includeSafe;
	}

	public boolean isIncludeStaticTag() {
		return includeStaticTag;
	}

	public void setIncludeStaticTag(final boolean includeStaticTag) {
		this.includeStaticTag = includeStaticTag;
	}

	public boolean isIncludeCheckoutEntry() {
		return includeCheckoutEntry;
	}

	public void setIncludeCheckoutEntry(final boolean includeCheckoutEntry) {
		this.includeCheckoutEntry = includeCheckoutEntry;
	}

	/**
	 * Builds a brace-wrapped list of name:value pairs in the fixed order written here, each
	 * followed by a comma, including the last. For example, new
	 * UCMResultCriteriaCredentialTO(true) gives
	 * "{includeAttribute:true,...,includeStaticTag:true,maxResult:201,}".
	 */
	@Override
	public String toString() {

		String res = "{";
		res += "includeAttribute:" + includeAttribute + ",";
		res += "includeCheckoutEntry:" + includeCheckoutEntry + ",";
		res += "includeConnector:" + includeConnector + ",";
		res += "includeRoleAssignment:" + includeRoleAssignment + ",";
		res += "includeSafe:" + includeSafe + ",";
		res += "includeStaticTag:" + includeStaticTag + ",";
		res += "maxResult:" + maxResult + ",";
		res += "}";

		return res;
	}

	public boolean isIncludePassword() {
		return includePassword;
	}

	public void setIncludePassword(final boolean includePassword) {
		this.includePassword = includePassword;
	}

	public int getMaxResult() {
		return maxResult;
	}

	public void setMaxResult(final int maxResult) {
		this.maxResult = maxResult;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(final int firstResult) {
		this.firstResult = firstResult;
	}

}

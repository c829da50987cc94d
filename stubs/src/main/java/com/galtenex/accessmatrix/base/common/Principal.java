// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a principal (user) of
// the old server. Columns: prn_id, prn_login_id, prn_name, prn_dn, seg_id, prn_type ('I'
// interactive, 'N' non-interactive, 'A' administrator), acct_stat ('A', 'D', 'X') and mark_flag
// (set when deleted). The account data lie in the collections, which a caller fills.
package com.galtenex.accessmatrix.base.common;

public class Principal extends DataObject {

	private final PrnAttrCollection prnAttrs = new PrnAttrCollection();
	private final PwdAcctCollection pwdAccts = new PwdAcctCollection();
	private final PrivilegeCollection privileges = new PrivilegeCollection();
	private final PrnAppAttrCollection prnAppAttrs = new PrnAppAttrCollection();
	private Segment segment;

	public String getPrnId() {
		return getString("prn_id");
	}

	public String getPrnLoginId() {
		return getString("prn_login_id");
	}

	public String getPrnName() {
		return getString("prn_name");
	}

	public String getPrnDN() {
		return getString("prn_dn");
	}

	public byte getAcctStat() {
		return getByte("acct_stat");
	}

	public boolean isInteractivePrincipal() {
		return getChar("prn_type") == 'I';
	}

	public boolean isNonInteractivePrincipal() {
		return getChar("prn_type") == 'N';
	}

	public boolean isAdminPrincipal() {
		return getChar("prn_type") == 'A';
	}

	public Segment getSegment() {
		return segment;
	}

	/**
	 * Places the principal in the segment; its seg_id column follows.
	 */
	public Principal setSegment(Segment segment) {
		this.segment = segment;
		set("seg_id", segment != null ? segment.getSegId() : null);
		return this;
	}

	public PrnAttrCollection getPrnAttrs() {
		return prnAttrs;
	}

	public PwdAcctCollection getPwdAccts() {
		return pwdAccts;
	}

	public PrivilegeCollection getPrivileges() {
		return privileges;
	}

	public PrnAppAttrCollection getPrnAppAttrs() {
		return prnAppAttrs;
	}
}

// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.common): a principal's password
// account under one PAM. Columns: prn_id, reg_type, pam, acct_stat ('A', 'N', 'L', 'S'),
// start_date, end_date and last_pwd_change (Date or milliseconds), bad_login_num and pwd_control.
package com.galtenex.accessmatrix.base.common;

public class PwdAcct extends DataObject {

	public String getPrnId() {
		return getString("prn_id");
	}

	public String getRegType() {
		return getString("reg_type");
	}

	public int getPam() {
		return getInt("pam");
	}

	public byte getAcctStat() {
		return getByte("acct_stat");
	}

	public long getStartDate() {
		return getTime("start_date");
	}

	public long getEndDate() {
		return getTime("end_date");
	}

	public long getLastPwdChange() {
		return getTime("last_pwd_change");
	}

	public int getBadLoginNum() {
		return getInt("bad_login_num");
	}

	public int getPwdControl() {
		return getInt("pwd_control");
	}
}

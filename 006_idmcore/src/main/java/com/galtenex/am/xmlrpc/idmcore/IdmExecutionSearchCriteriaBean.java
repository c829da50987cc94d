/*
 * Holds two search values, a beneficiary identifier and a business key, each stored under a key of
 * the same name in the backing map.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

public class IdmExecutionSearchCriteriaBean extends AbstractMapTO
{
	public String getBeneficiaryId() { return $m.getString("beneficiaryId"); }
	public void 	setBeneficiaryId(String v) {  $m.set("beneficiaryId", v); }
	
	public String getBusinessKey() { return $m.getString("businessKey"); }
	public void 	setBusinessKey(String v) {  $m.set("businessKey", v); }
	
}

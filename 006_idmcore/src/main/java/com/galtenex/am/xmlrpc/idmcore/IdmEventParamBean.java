/*
 * Carries the parameters of an event as a typed view over a backing map. These cover beneficiary,
 * requester, user-store, lookup-module, template, business-role and event-source identifiers, plus
 * beneficiary profile fields, recipient and group lists, error state, priority, title, dates,
 * justification and an external business key. Each accessor reads or writes exactly one key, so a
 * getter returns what its setter last stored. No accessor checks, converts or relates its value to
 * any other field.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class IdmEventParamBean extends AbstractMapTO
{
	public String getBeneficiaryId() {
		return $m.getString("beneficiaryId");
	}
	public void setBeneficiaryId(String beneficiaryId)
	{
		$m.set("beneficiaryId",beneficiaryId);
	}

	public String getLookupModuleId() {
		return $m.getString("lookupModuleId");
	}
	public void setLookupModuleId(String lookupModuleId)
	{
		$m.set("lookupModuleId", lookupModuleId);
	}

	public String getUserStoreId() {
		return $m.getString("userStoreId");
	}
	public void setUserStoreId(String userStoreId)
	{
		$m.set("userStoreId", userStoreId);
	}

	public String getRequestTemplateId() {
		return $m.getString("requestTemplateId");
	}
	public void setRequestTemplateId(String requestTemplateId)
	{
		$m.set("requestTemplateId", requestTemplateId);
	}

	public String getBusinessRoleId() {
		return $m.getString("businessRoleId");
	}
	public void setBusinessRoleId(String businessRoleId)
	{
		$m.set("businessRoleId",businessRoleId);
	}
	
	public String getRequesterId() {
		return $m.getString("requesterId");
	}
	public void setRequesterId(String requesterId)
	{
		$m.set("requesterId",requesterId);
	}

	public String getUserType() {
		return $m.getString("userType");
	}
	public void setUserType(String userType)
	{
		$m.set("userType", userType);
	}

	public String getEventSourceId() {
		return $m.getString("eventSourceId");
	}
	public void setEventSourceId(String eventSourceId)
	{
		$m.set("eventSourceId",eventSourceId);
	}
	
	/**
	 * Lists are stored as String arrays under their own key and read back through getStrings as
	 * arrays, not as collections.
	 */
	public String [] getEmailRecipients() {
		return $m.getStrings("emailRecipients");
	}
	public void setEmailRecipients(String[] emailRecipients)
	{
		$m.set("emailRecipients",emailRecipients);
	}

	public String[] getRequesterGroupIds() {
		return $m.getStrings("requesterGroupIds");
	}
	public void setRequesterGroupIds(String[] requesterGroupIds)
	{
		$m.set("requesterGroupIds",requesterGroupIds);
	}
	
	/**
	 * Holds several business role identifiers, kept apart from the single value under
	 * 'businessRoleId'; setting one key leaves the other unchanged.
	 */
	public String[] getBusinessRoleIds() {
		return $m.getStrings("businessRoleIds");
	}
	public void setBusinessRoleIds(String[] businessRoleIds)
	{
		$m.set("businessRoleIds",businessRoleIds);
	}
	

	/*
	 * Whether or not this is in error
	 */
	public boolean isError() {
		// The flag lives under the key 'isError', which isError and setError share, although the
		// property itself reads as error.
		return $m.getboolean("isError");
	}

	public void setError(boolean b)
	{
		$m.set("isError", b);
	}

	/**
	 * The message is stored independently of the error flag; setting one does not change the
	 * other.
	 */
	public String getErrMessage() {
		return $m.getString("errMessage");
	}

	public void setErrMessage(String errMessage)
	{
		$m.set("errMessage", errMessage);
	}


	/*
	 * The priority
	 */
	public int getPriority() {
		// Stored as an int under 'priority', and no range is checked.
		return $m.getint("priority");
	}

	public void setPriority(int p)
	{
		$m.set("priority", p);
	}

	public String getTitle() {
		return $m.getString("title");
	}

	public void setTitle(String title)
	{
		$m.set("title", title);
	}

	/**
	 * The date is stored as the given java.util.Date under 'effectiveDate' and read back through
	 * getDate.
	 */
	public Date getEffectiveDate() {
		return $m.getDate("effectiveDate");
	}

	public void setEffectiveDate(Date v)
	{
		$m.set("effectiveDate",v);
	}
	public String getJustification() {
		return $m.getString("justification");
	}

	public void setJustification(String justification)
	{
		$m.set("justification", justification);
	}

	public String getExternalBizkey() {
		return $m.getString("externalBizkey");
	}

	public void setExternalBizkey(String key)
	{
		$m.set("externalBizkey", key);
	}

	/**
	 * The password is kept as a plain string under 'beneficiaryPassword', the same way as every
	 * other field in this bean.
	 */
	public String getBeneficiaryPassword()
	{
		return $m.getString("beneficiaryPassword");
	}
	public void setBeneficiaryPassword(String value) {
		$m.set("beneficiaryPassword", value );
	}

	/**
	 * Start and end times use separate keys, and nothing here checks that the end comes after the
	 * start.
	 */
	public Date getBeneficiaryStartTime()
	{
		return $m.getDate("beneficiaryStartTime");
	}
	public void setBeneficiaryStartTime(Date value) {
		$m.set("beneficiaryStartTime", value );
	}
	public Date getBeneficiaryEndTime()
	{
		return $m.getDate("beneficiaryEndTime");
	}
	
	public void setBeneficiaryEndTime(Date value) {
		$m.set("beneficiaryEndTime", value );
	}

	/**
	 * The beneficiary name, OU, email, mobile and employee id that follow are each a single string
	 * under a key of the same name.
	 */
	public String getBeneficiaryName()
	{
		return $m.getString("beneficiaryName");
	}
	public void setBeneficiaryName(String value) {
		$m.set("beneficiaryName", value );
	}
	
	public String getBeneficiaryOU()
	{
		return $m.getString("beneficiaryOU");
	}
	public void setBeneficiaryOU(String value) {
		$m.set("beneficiaryOU", value );
	}

	public String getBeneficiaryEmail()
	{
		return $m.getString("beneficiaryEmail");
	}
	public void setBeneficiaryEmail(String value) {
		$m.set("beneficiaryEmail", value );
	}

	public String getBeneficiaryMobile()
	{
		return $m.getString("beneficiaryMobile");
	}
	public void setBeneficiaryMobile(String value) {
		$m.set("beneficiaryMobile", value );
	}

	public String getBeneficiaryEmployeeId()
	{
		return $m.getString("beneficiaryEmployeeId");
	}
	public void setBeneficiaryEmployeeId(String value) {
		$m.set("beneficiaryEmployeeId", value );
	}
}

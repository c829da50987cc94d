/*
 * Carries the identifiers of a right as five string entries: the admin operation id, plus a role
 * and a source each given both by UUID and by id. Every getter and setter reads or writes the
 * entry with the matching name.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class RightInfoBean extends DataTransferObject {
	 public String getAdminOperationId() {
		 return getString("adminOperationId");
	 }

	 public void setAdminOperationId(String value) {
		 set("adminOperationId", value);
	 }

	 public String getRoleUUID() {
		return getString("roleUUID");
	 }

	 public void setRoleUUID(String value) {
		set("roleUUID", value);
	 }

	 public String getRoleId() {
		return getString("roleId");
	 }

	 public void setRoleId(String value) {
		set("roleId", value);
	 }

	 public String getSourceUUID() {
		return getString("sourceUUID");
	 }

	 public void setSourceUUID(String value) {
		set("sourceUUID", value);
	 }

	 public String getSourceId() {
		return getString("sourceId");
	 }

	 public void setSourceId(String value) {
		set("sourceId", value);
	 }

}

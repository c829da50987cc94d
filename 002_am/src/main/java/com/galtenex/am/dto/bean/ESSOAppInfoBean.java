/*
 * Extends BaseObjectInfoBean with a password sharing group's id and UUID as public fields.
 */
package com.galtenex.am.dto.bean;

public class ESSOAppInfoBean extends BaseObjectInfoBean {
	private static final long serialVersionUID = 1L;
	@Property public String passwordSharingGroupId;
	@Property public String passwordSharingGroupUUID;
}

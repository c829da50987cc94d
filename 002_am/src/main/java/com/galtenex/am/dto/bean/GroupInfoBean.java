/*
 * Subclass of PrincipalInfoBean that adds no state, only the ITransferObject type.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class GroupInfoBean extends PrincipalInfoBean implements ITransferObject {
	private static final long serialVersionUID = 1L;
}

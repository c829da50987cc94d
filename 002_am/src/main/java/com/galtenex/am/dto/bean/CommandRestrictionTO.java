/*
 * Views a BaseObjectTO as a command restriction, reading allowed and denied command names from the
 * multi-valued AllowedCommands and DeniedCommands attributes.
 */
package com.galtenex.am.dto.bean;

public class CommandRestrictionTO extends BaseObjectTO {
	private static final long serialVersionUID = 1L;

	public CommandRestrictionTO() {
	}

	public CommandRestrictionTO(BaseObjectTO to) {
		super(to);
	}
	
	public String[] getAllowedCommands() {
		return getAttributeStringMultiValues("AllowedCommands");
	}
	
	public String[] getDeniedCommands() {
		return getAttributeStringMultiValues("DeniedCommands");
	}

}

/*
 * Extends a command with a token object, copying the command's own state through the CommandTO
 * copy constructor. The PARAM_ constants are parameter keys for the attributes to set and to
 * remove.
 */
package com.galtenex.am.dto.bean;

public class CmdTokenTO extends CommandTO {
	private static final long serialVersionUID = 1L;

	public static final String PARAM_attrsToSet="attrsToSet";
	public static final String PARAM_attrsToRemove="attrsToRemove";
	@Property
	private TokenTO simpleToken;

	public CmdTokenTO(){
	}
	
	public CmdTokenTO(CommandTO cto, TokenTO simpleToken) {
		super(cto);
		this.simpleToken = simpleToken;
	}
	
	public TokenTO getSimpleToken(){
		return this.simpleToken;
	}
}

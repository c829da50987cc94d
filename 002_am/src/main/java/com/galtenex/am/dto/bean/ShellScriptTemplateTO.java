/*
 * Adds no fields or behaviour to BaseObjectTO; the copy constructor passes its argument straight
 * to the superclass.
 */
package com.galtenex.am.dto.bean;

public class ShellScriptTemplateTO extends BaseObjectTO
{
	private static final long serialVersionUID = 1L;

	public ShellScriptTemplateTO()
	{
	}

	public ShellScriptTemplateTO(BaseObjectTO to)
	{
		super(to);
	}
}

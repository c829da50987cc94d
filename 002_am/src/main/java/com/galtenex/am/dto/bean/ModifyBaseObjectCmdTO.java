/*
 * A command that carries one BaseObjectTO to modify; the field type lets it hold any subclass,
 * such as LookupModuleTO or OAuthClientTO.
 */
package com.galtenex.am.dto.bean;

/**
 * This is the modify base object
 * 
 *
 */
public class ModifyBaseObjectCmdTO extends CommandTO
{
	private static final long serialVersionUID = 1L;
	
	@Property(recordActualType = true)
	private BaseObjectTO baseObject;
	
	public ModifyBaseObjectCmdTO()
	{
		
	}
	
	public ModifyBaseObjectCmdTO(CommandTO commandTO, BaseObjectTO baseObject)
	{
		super(commandTO);
		
		this.baseObject = baseObject;
	}

	public BaseObjectTO getBaseObject() 
	{
		return baseObject;
	}
}

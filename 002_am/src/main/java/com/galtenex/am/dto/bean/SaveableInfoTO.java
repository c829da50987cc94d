/*
 * Wraps another transfer object together with an action string and a type string. All three are
 * set only through the three-argument constructor, because no setters exist, and are then read
 * back through getters.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

public class SaveableInfoTO implements ITransferObject
{
    private static final long serialVersionUID = 1L;

    @Property
    private ITransferObject to;

    @XmlAttribute
    @Property
	private String action;

    @XmlAttribute
    @Property
	private String type;

    public SaveableInfoTO()
    {
    }

    public SaveableInfoTO(ITransferObject to, String action, String type)
    {
    	this.to = to;
    	this.action = action;
    	this.type = type;
    }

	public ITransferObject getTO()
	{
		return to;
	}

	public String getAction()
	{
		return action;
	}

	public String getType()
	{
		return type;
	}
}

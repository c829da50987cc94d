/*
 * Transfer bean carrying an object's identity, hierarchy, audit and custom-attribute fields as
 * public properties. Most fields bind to XML attributes, while the attribute map binds as an
 * element. setFrom fills a subset of these fields from a BaseObjectTO and uses a template bean to
 * choose which ones.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.SoapMap;
import com.galtenex.am.server.soap.util.MapXmlAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class BaseObjectInfoBean implements ITransferObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * This is the only field marked as required in the XML binding.
	 */
	@XmlAttribute(required=true)
	@Property
	public String uuid;

	@XmlAttribute
	@Property
	public String id;

	@XmlAttribute
	@Property
	public String name;

	@XmlAttribute
	@Property
	public String dn;

	@XmlAttribute
	@Property
	public String description;

	@XmlAttribute
	@Property
	public String parentUUID;

	@XmlAttribute
	@Property
	public String parentId;

	@XmlAttribute
	@Property
	public String status;

	@XmlAttribute
	@Property
	public EnumConstant.ObjectClass	objectClass;

	@XmlAttribute
	@Property
	public String reserved1;

	@XmlAttribute
	@Property
	public Date modifiedTime;

	@XmlAttribute
	@Property
	public Date createdTime;

	/**
	 * A primitive, so it reads 0 rather than null when it is never set.
	 */
	@XmlAttribute
	@Property
	public long	version;

	@XmlAttribute
	@Property
	public String creatorUUID;

	@XmlAttribute
	@Property
	public String creatorId;

	@XmlAttribute
	@Property
	public String modifierUUID;

	@XmlAttribute
	@Property
	public String modifierId;

	@XmlAttribute
	@Property
	public Date adminModifiedTime;

	@XmlAttribute
	@Property
	public String adminModifierUUID;

	@XmlAttribute
	@Property
	public String adminModifierId;

	@XmlAttribute
	@Property
	public String handlerClass;

	/**
	 * Has no initializer, so it stays null until assigned. It is marshalled through MapXmlAdapter
	 * as a SoapMap.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(value=MapXmlAdapter.class, type=SoapMap.class)
	@Property(entryType = Serializable.class)
	public HashMap<String, Serializable>	attributes;


	/**
	 * A template "filter" is supplied here, and this bean will copy in from the object only the
	 * properties that are non-null in the template.  If the template is null, everything gets
	 * copied.
	 * 
	 * @param o
	 * @param template
	 */
	public void setFrom(BaseObjectTO o, BaseObjectInfoBean template)
	{
		// Each template field acts only as a flag: any non-null value selects that property. For
		// example, a template with only name set copies just the name and leaves the rest of this
		// bean unchanged. Only objectClass, uuid, id, name, dn, description, reserved1 and
		// handlerClass are covered here; the other fields are never touched. o is dereferenced for
		// every selected field, so it must not be null.
		if (template==null || template.objectClass!=null)
			this.objectClass = o.getObjectClass();
		if (template==null || template.uuid!=null)
			this.uuid = o.getUUID();
		if (template==null || template.id!=null)
			this.id = o.getId();
		if (template==null || template.name!=null)
			this.name = o.getName();
		if (template==null || template.dn!=null)
			this.dn = o.getDN();
		if (template==null || template.description!=null)
			this.description = o.getDescription();
		if (template==null || template.reserved1!=null)
			this.reserved1 = o.getReserved1();
		if (template==null || template.handlerClass!=null)
			this.handlerClass = o.getHandlerClass();
	}

}

/*
 * Carries a token's descriptive data for XML binding. Serial number, vendor and model are XML
 * attributes; property maps, groups, batch and assigned users are XML elements. Every field is
 * public and also marked @Property.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.server.soap.util.ListOfMapXmlAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class TokenInfoBean extends BaseObjectInfoBean {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	@Property
	public String serialNum;

	@XmlAttribute
	@Property
	public String vendor;

	@XmlAttribute
	@Property
	public String model;

	/**
	 * Each list entry is one string map; ListOfMapXmlAdapter converts the list to and from its XML
	 * form.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(ListOfMapXmlAdapter.class)
	@Property(entryType = HashMap.class)
	public ArrayList<Map<String, String>> properties;

	@XmlElement
	@Property(entryType = BaseObjectInfoBean.class)
	public ArrayList<BaseObjectInfoBean> groups;

	@XmlElement
	@Property
	public BaseObjectInfoBean batch;

	/**
	 * Assigned users are kept as two separate lists, one of UUIDs and one of ids.
	 */
	@XmlElement
	@Property(entryType = String.class)
	public ArrayList<String> assignedUserUUIDs;

	@XmlElement
	@Property(entryType = String.class)
	public ArrayList<String> assignedUserIds;

}

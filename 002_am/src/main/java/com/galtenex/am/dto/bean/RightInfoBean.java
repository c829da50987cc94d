/*
 * A flat record of five strings, each written as an XML attribute: an admin operation id, a role's
 * UUID and id, and a source's UUID and id.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import javax.xml.bind.annotation.XmlAttribute;

public class RightInfoBean implements ITransferObject
{

    private static final long serialVersionUID = 1L;
    @XmlAttribute
    @Property
    public String adminOperationId;
    @XmlAttribute
    @Property
    public String roleUUID;
    @XmlAttribute
    @Property
    public String roleId;
    @XmlAttribute
    @Property
    public String sourceUUID; 
    @XmlAttribute
    @Property
    public String sourceId;
}

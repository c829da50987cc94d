/*
 * Carries one entitlement entry: the id, name, class and UUID of an entitled resource, the id,
 * class and UUID of an entitled principal, and a map of BasicType attributes. The scalar fields
 * are bound as XML attributes. The map is bound as an XML element, converted through
 * BasicTypeMapXmlAdapter to and from BasicTypeSoapMap. Every field also carries @Property.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.server.soap.dto.BasicTypeSoapMap;
import com.galtenex.am.server.soap.util.BasicTypeMapXmlAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class ESSOEntitlementEntryTO implements ITransferObject {
    private static final long serialVersionUID = 1L;
    /**
     * Each string becomes an XML attribute of the entry element and may be null. Nothing here
     * checks formats or whether an id and its UUID agree.
     */
    @XmlAttribute @Property private String entitledResourceId;
    @XmlAttribute @Property private String entitledResourceName;
    @XmlAttribute @Property private String entitledResourceClass;
    @XmlAttribute @Property private String entitledResourceUUID;
    @XmlAttribute @Property private String entitledPrincipalId;
    @XmlAttribute @Property private String entitledPrincipalClass;
    @XmlAttribute @Property private String entitledPrincipalUUID;
    /**
     * For XML, the map is converted to BasicTypeSoapMap by BasicTypeMapXmlAdapter rather than
     * written as a plain Map.
     */
    @XmlElement
    @XmlJavaTypeAdapter(type=BasicTypeSoapMap.class, value=BasicTypeMapXmlAdapter.class)
    @Property(type = HashMap.class, entryType = BasicType.class)
    private Map<String, BasicType> attributes = new HashMap<>();

    /**
     * Returns the live map, so edits change this entry.
     */
    public Map<String, BasicType> getAttributes() {
        return this.attributes;
    }
    /**
     * Replaces the map reference without copying; after a null argument, getAttributes returns
     * null.
     */
    public void setAttributes(Map<String, BasicType> attributes) {
        this.attributes = attributes;
    }
    public String getEntitledPrincipalClass() {
        return this.entitledPrincipalClass;
    }
    public void setEntitledPrincipalClass(String entitledPrincipalClass) {
        this.entitledPrincipalClass = entitledPrincipalClass;
    }
    public String getEntitledPrincipalId() {
        return this.entitledPrincipalId;
    }
    public void setEntitledPrincipalId(String entitledPrincipalId) {
        this.entitledPrincipalId = entitledPrincipalId;
    }
    public String getEntitledPrincipalUUID() {
        return this.entitledPrincipalUUID;
    }
    public void setEntitledPrincipalUUID(String entitledPrincipalUUID) {
        this.entitledPrincipalUUID = entitledPrincipalUUID;
    }
    public String getEntitledResourceClass() {
        return this.entitledResourceClass;
    }
    public void setEntitledResourceClass(String entitledResourceClass) {
        this.entitledResourceClass = entitledResourceClass;
    }
    public String getEntitledResourceId() {
        return this.entitledResourceId;
    }
    public void setEntitledResourceId(String entitledResourceId) {
        this.entitledResourceId = entitledResourceId;
    }
    public String getEntitledResourceUUID() {
        return this.entitledResourceUUID;
    }
    public void setEntitledResourceUUID(String entitledResourceUUID) {
        this.entitledResourceUUID = entitledResourceUUID;
    }

    public String getEntitledResourceName() {
        return entitledResourceName;
    }

    public void setEntitledResourceName(String entitledResourceName) {
        this.entitledResourceName = entitledResourceName;
    }

}

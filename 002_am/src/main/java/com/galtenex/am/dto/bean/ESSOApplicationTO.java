/*
 * Extends ESSOResourceTO with a screen info UUID, a default link id, principal application
 * attributes keyed by name, a string map of ADF infos and an optional password sharing group. The
 * attribute map can be reached directly through its getter, or through helpers that read one value
 * or create or update one entry. setPasswordSharingGroup keeps the inherited discriminator2 equal
 * to the group's UUID, so the group object and that value change together.
 */
package com.galtenex.am.dto.bean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ESSOApplicationTO extends ESSOResourceTO {
    private static final long serialVersionUID = 1L;

    public ESSOApplicationTO() {
        super();
    }

    /**
     * A null map argument keeps the empty default. A non-null map is stored as given, not copied,
     * so later changes the caller makes to it show up here.
     */
    public ESSOApplicationTO(ESSOResourceTO to, String screenInfoUUID, String defaultLinkToId, Map<String, PrincipalApplicationAttributeTO> prnAppAttrs, Map<String, String> adfInfos) {
        super(to);
        this.screenInfoUUID = screenInfoUUID;
        this.defaultLinkToId = defaultLinkToId;
        if (prnAppAttrs != null) {
            this.prnAppAttrs = prnAppAttrs;
        }
        if (adfInfos != null) {
            this.adfInfos = adfInfos;
        }
    }

    @Property private String screenInfoUUID;

    public String getScreenInfoUUID() {
        return this.screenInfoUUID;
    }

    public void setScreenInfoUUID(String screenInfoUUID) {
        this.screenInfoUUID = screenInfoUUID;
    }

    @Property private String defaultLinkToId;

    public String getDefaultLinkTo() {
        return this.defaultLinkToId;
    }

    public void setDefaultLinkTo(String defaultLinkTO) {
        this.defaultLinkToId = defaultLinkTO;
    }

    @Property(type = HashMap.class, entryType = PrincipalApplicationAttributeTO.class)
    private Map<String, PrincipalApplicationAttributeTO> prnAppAttrs = new HashMap<>();

    public Map<String, PrincipalApplicationAttributeTO> getPrincipalApplicationAttributes() {
        return this.prnAppAttrs;
    }

    /**
     * Returns a snapshot: the names are copied into a new set and wrapped read-only. Later changes
     * to the map do not show in it, and callers cannot edit it.
     */
    public Collection<String> getPrincipalApplicationAttributeNames() {
        return Collections.unmodifiableSet(new HashSet<>(this.prnAppAttrs.keySet()));
    }

    public PrincipalApplicationAttributeTO getPrincipalApplicationAttribute(String attrName) {
        return this.prnAppAttrs.get(attrName);
    }

    /**
     * Gives null both when no attribute has that name and when the attribute's default value is
     * null.
     */
    public String getPrincipalApplicationAttributeValue(String attrName) {
        return this.prnAppAttrs.get(attrName) == null ? null : this.prnAppAttrs.get(attrName).getDefaultValue();
    }

    /**
     * The flag is applied only when the attribute is new; an existing attribute keeps its
     * encryption flag and only its default value is replaced. Example: calling twice for name "a",
     * first with flag X and then with flag Y, leaves flag X.
     */
    public void setPrincipalApplicationAttribute(String attrName, String attrValue, AttributeTO.EncryptionFlag flag) {
        PrincipalApplicationAttributeTO attribute = this.prnAppAttrs.get(attrName);
        if (attribute == null) {
            attribute = new PrincipalApplicationAttributeTO();
            attribute.setName(attrName);
            attribute.setEncryptionFlag(flag);
        }
        attribute.setDefaultValue(attrValue);
        this.prnAppAttrs.put(attrName, attribute);
    }

    /**
     * A newly created attribute gets no encryption flag here; use the three-argument form to set
     * one.
     */
    public void setPrincipalApplicationAttribute(String attrName, String attrValue) {
        PrincipalApplicationAttributeTO attribute = this.prnAppAttrs.get(attrName);
        if (attribute == null) {
            attribute = new PrincipalApplicationAttributeTO();
        	attribute.setName(attrName);
        }
        attribute.setDefaultValue(attrValue);
        this.prnAppAttrs.put(attrName, attribute);
    }

    @Property(type = HashMap.class, entryType = String.class)
    private Map<String, String> adfInfos = new HashMap<>();

    public Map<String, String> getADFInfos() {
        return this.adfInfos;
    }

    public String getADFInfo(String name) {
        return this.adfInfos.get(name);
    }

    public void setADFInfo(String name, String value) {
        this.adfInfos.put(name, value);
    }

    // super.discriminator2 holds the UUID of the password sharing group

    @Property
    private ESSOApplicationGroupTO passwordSharingGroup;

    public ESSOApplicationGroupTO getPasswordSharingGroup() {
        return this.passwordSharingGroup;
    }

    /**
     * Null clears both the group and discriminator2. Otherwise discriminator2 takes
     * group.getUUID() at call time, so a later change to the group's UUID is not copied across.
     */
    public ESSOApplicationTO setPasswordSharingGroup(final ESSOApplicationGroupTO group) {
        if (group == null) {
            this.setDiscriminator2(null);
            this.passwordSharingGroup = null;
        }
        else {
            this.setDiscriminator2(group.getUUID());
            this.passwordSharingGroup = group;
        }

        return this;
    }
}

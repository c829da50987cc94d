package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableDeletedObject;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

import java.util.Date;

/**
 * Read-only snapshot of a BaseObject taken when it is deleted; isNew and isEditable always return
 * false, though the setters stay public so the fields can still be filled.
 */
public class DeletedObject implements IEditableDeletedObject {

    private static final long serialVersionUID = 1L;

    public static final String className = "com.galtenex.am.core.impl.DeletedObject";

    protected String uuid;
    protected EnumConstant.ObjectClass objectClass;
    protected String id;
    /**
     * Derived field, written only through setId; keep it that way so it always matches id
     * upper-cased, or null when id is null.
     */
    private String idUpper;
    private Integer idInteger;
    protected String name;
    /**
     * Derived field, written only through setName; always name upper-cased, or null.
     */
    private String nameUpper;
    protected String dn;
    /**
     * Derived field, written only through setDN; always dn upper-cased, or null.
     */
    private String dnUpper;

    protected String description;
    protected String parentUUID;
    protected EnumConstant.ObjectClass parentObjectClass;
    protected String creator;
    protected Date createdTime;
    protected String modifier;
    protected Date modifiedTime;
    protected String adminModifier;
    protected Date adminModifiedTime;
    protected String discriminator1;
    protected String discriminator2;
    protected String reserved1;
    protected String handlerClass;
    protected EnumConstant.ObjectStatus status;
    protected long version;

    /**
     * Starts false, and setDeletedObject resets it to false on every copy.
     */
    protected boolean isDeleting = false;

    public DeletedObject() {
        super();
    }
    
    /**
     * The source must not be null: setDeletedObject reads from it with no null check.
     */
    public DeletedObject(BaseObject obj){
        setDeletedObject(obj);
    }

    /**
     * Copies every tracked field from obj, overwriting what was here, and clears isDeleting. The
     * id, name and DN go through their setters so the upper-case copies are refilled from the new
     * values. A null obj throws NullPointerException before any field is touched.
     */
    public void setDeletedObject(BaseObject obj){
        setDeleting(false);
        setObjectClass(obj.getObjectClass());
        setUUID(obj.getUUID());
        setId(obj.getId());
        // Copied apart from id; setId does not derive idInteger, so the two stay in step only
        // through this copy.
        setIdInteger(obj.getIdInteger());
        setName(obj.getName());
        setDN(obj.getDN());
        setDescription(obj.getDescription());
        setParentUUID(obj.getParentUUID());
        setParentObjectClass(obj.getParentObjectClass());
        setHandlerClass(obj.getHandlerClass());
        setCreatedTime(obj.getCreatedTime());
        setCreator(obj.getCreator());
        setModifiedTime(obj.getModifiedTime());
        setModifier(obj.getModifier());
        setAdminModifiedTime(obj.getAdminModifiedTime());
        setAdminModifier(obj.getAdminModifier());
        setDiscriminator1(obj.getDiscriminator1());
        setDiscriminator2(obj.getDiscriminator2());
        setReserved1(obj.getReserved1());
        setStatus(obj.getStatus());
        setVersion(obj.getVersion());
    }
    
    public String getClassName() {
        return className;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IObject#getUUID()
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * @param uuid
     *            the uuid to set
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IObject#getObjectClass()
     */
    public com.galtenex.am.dto.bean.EnumConstant.ObjectClass getObjectClass() {
        return objectClass;
    }

    /**
     * @param objectClass
     *            the objectClass to set
     */
    public void setObjectClass(EnumConstant.ObjectClass objectClass) {
        this.objectClass = objectClass;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IObject#getId()
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        // The upper-case copy is rebuilt in the same call, so any new way of assigning id must
        // also update idUpper. Example: "abc1" gives idUpper "ABC1".
        this.id = id;
        // toUpperCase with no argument uses the default locale, so the result can differ between
        // JVMs with different locale settings.
        setIdUpper(id != null ? id.toUpperCase() : null);
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IObject#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        // Same rule as setId: nameUpper is rebuilt from the new name, or set to null when name is
        // null.
        this.name = name;
        setNameUpper(name != null ? name.toUpperCase() : null);
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param desc
     *            the desc to set
     */
    public void setDescription(String desc) {
        this.description = desc;
    }

    /**
     * @return the parentUUID
     */
    public String getParentUUID() {
        return parentUUID;
    }

    /**
     * @param p
     *            the parentUUID to set
     */
    public void setParentUUID(String p) {
        this.parentUUID = p;
    }

    /**
     * @return the parentObjectClass
     */
    public EnumConstant.ObjectClass getParentObjectClass() {
        return parentObjectClass;
    }

    /**
     * @param parentObjectClass
     *            the parentObjectClass to set
     */
    public void setParentObjectClass(EnumConstant.ObjectClass parentObjectClass) {
        this.parentObjectClass = parentObjectClass;
    }

    /**
     * @return the creator
     */
    public String getCreator() {
        return creator;
    }

    /**
     * @param creator
     *            the creator to set
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * @return the createdTime
     */
    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * @param createdTime
     *            the createdTime to set
     */
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * @return the modifier
     */
    public String getModifier() {
        return modifier;
    }

    /**
     * @param modifier
     *            the modifier to set
     */
    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    /**
     * @return the modifiedTime
     */
    public Date getModifiedTime() {
        return modifiedTime;
    }

    /**
     * @param modifiedTime
     *            the modifiedTime to set
     */
    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * @return the adminModifier
     */
    public String getAdminModifier() {
        return adminModifier;
    }

    /**
     * @param adminModifier
     *            the adminModifier to set
     */
    void setAdminModifier(String adminModifier) {
        this.adminModifier = adminModifier;
    }

    /**
     * @return the adminModifiedTime
     */
    public Date getAdminModifiedTime() {
        return adminModifiedTime;
    }

    /**
     * @param adminModifiedTime
     *            the adminModifiedTime to set
     */
    void setAdminModifiedTime(Date adminModifiedTime) {
        this.adminModifiedTime = adminModifiedTime;
    }

    /**
     * @return the discriminator1
     */
    public String getDiscriminator1() {
        return discriminator1;
    }

    /**
     * @param discriminator
     *            the discriminator1 to set
     */
    public void setDiscriminator1(String discriminator) {
        this.discriminator1 = discriminator;
    }

    /**
     * @return the discriminator2
     */
    public String getDiscriminator2() {
        return discriminator2;
    }

    /**
     * @param discriminator
     *            the discriminator2 to set
     */
    public void setDiscriminator2(String discriminator) {
        this.discriminator2 = discriminator;
    }

    /**
     * @return the reserved1
     */
    public String getReserved1() {
        return reserved1;
    }

    /**
     * @param reserved
     *            the reserved1 to set
     */
    public void setReserved1(String reserved) {
        this.reserved1 = reserved;
    }

    /**
     * @return the handlerClass
     */
    public String getHandlerClass() {
        return handlerClass;
    }

    /**
     * @param handlerClass
     *            the handlerClass to set
     */
    public void setHandlerClass(String handlerClass) {
        this.handlerClass = handlerClass;
    }

    /**
     * @return the status
     */
    public EnumConstant.ObjectStatus getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(EnumConstant.ObjectStatus status) {
        this.status = status;
    }
    
    /**
     * @return the version
     */
    public long getVersion() {
        return version;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(long version) {
        this.version = version;
    }
    
    /**
     * @return the isDeleting
     */
    public boolean isDeleting() {
        return isDeleting;
    }

    /**
     * @param isDeleting
     *            the isDeleting to set
     */
    public void setDeleting(boolean isDeleting) {
        this.isDeleting = isDeleting;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IObject#isNew()
     */
    public boolean isNew() {
        // A deleted snapshot never counts as a new object.
        return false;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.core.IObject#isEditable()
     */
    public boolean isEditable() {
        // Always false, even though setters remain public.
        return false;
    }

    public String getIdUpper() {
        return idUpper;
    }

    /**
     * Private so idUpper can change only through setId.
     */
    private void setIdUpper(String idUpper) {
        this.idUpper = idUpper;
    }

    public String getNameUpper() {
        return nameUpper;
    }

    /**
     * Private so nameUpper can change only through setName.
     */
    private void setNameUpper(String nameUpper) {
        this.nameUpper = nameUpper;
    }

    public Integer getIdInteger() {
        return idInteger;
    }

    public void setIdInteger(Integer idInteger) {
        this.idInteger = idInteger;
    }

    public String getDN() {
        return dn;
    }

    public void setDN(String dn) {
        // Same rule as setId: dnUpper is rebuilt from the new dn, or set to null when dn is null.
        this.dn = dn;
        setDNUpper(dn!=null ? dn.toUpperCase() : null);
    }
    public String getDNUpper() {
        return dnUpper;
    }

    /**
     * Private so dnUpper can change only through setDN; the parameter already holds the
     * upper-cased value.
     */
    private void setDNUpper(String dn) {
        this.dnUpper = dn;
    }
}

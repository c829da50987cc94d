package com.galtenex.am.core;

import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.Identity;
import com.galtenex.am.dto.bean.KeyInfo;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.IServerContext;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Interface represents the read only properties of an AM base object.
 * 
 */

public interface IBaseObject extends IReadOnly,IHasUUID,IsSerializable,IHasAttributes,IValidator,IHasTO {

    /**
     * This is the maximum length of an object id; MAXLENGTH_NAME and MAXLENGTH_DESC give the
     * limits for the name and the description.
     */
    public static final int MAXLENGTH_ID = 64;

    public static final int MAXLENGTH_NAME = 64;

    public static final int MAXLENGTH_DESC = 256;

    /**
     * Names starting with an underscore mark internal base attributes that every object carries.
     */
    public static final String _ATTR_TEMPLATE_ID = "_AttrTemplateId";

    public static final String _ATTR_AEK = "_AEK";

    public static final IAttributeDefinition _DEF_TEMPLATE_ID = new AttributeDefinition(
            IBaseObject._ATTR_TEMPLATE_ID, AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);

    /**
     * The attribute encryption key must be a KeyInfo object whose attr_Purpose is
     * AttributeEncryption; other KeyInfo objects are excluded by this criteria choice list.
     */
    public static final IAttributeDefinition _DEF_AEK = new AttributeDefinition(_ATTR_AEK,
            AttributeTO.DataType.BASEOBJECT,
            AttributeTO.EncryptionFlag.NO,
            false)
            .setObjectClassChoiceList(EnumConstant.ObjectClass.KeyInfo)
            .setCriteriaChoiceList(Restrictions.eq("attr_Purpose", KeyInfo.Purpose.AttributeEncryption.name()));


    /**
     * These base definitions apply to every object, before any definitions added by its attribute
     * templates.
     */
    public static final IAttributeDefinition[] BASE_ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
        IBaseObject._DEF_TEMPLATE_ID,
        IBaseObject._DEF_AEK
    };

    public static final Map<String, IAttributeDefinition> BASE_ATTRIBUTE_DEFINITIONS_MAP =
            AttributeDefinition.arrayAsDefinitionMap(IBaseObject.BASE_ATTRIBUTE_DEFINITIONS);
    
	/**
	 * Get the id of the object.
	 * @return String
	 */ 
	public String getId();
	
	/**
	 *  Get the id of the object but in Uppercase format.
	 *
	 * @return the String in Uppercase format
	 */
	public String getIdUpper();
	
	/**
	 * Get the id of the object as an Integer.
	 */
	public Integer getIdInteger();

	/**
	 * Get the name of the object.
	 * @return String
	 */
	public String getName();
	
	/**
	 * Get the name of the object in Uppercase format.
	 *
	 * @return the String in Uppercase format
	 */
	public String getNameUpper();
	
	/**
	 * Get the complete distinguished name of the object. This DN is case sensitive.
	 * @return String
	 */
	public String getDN();
	
	/**
	 * Get the DN of the object in uppercase format. This will make the DN caseinsensitive.
	 * @return String
	 * @see #getDN()
	 */
	public String getDNUpper();

	/**
	 * Gets the associated Description for the object
	 * @return String
	 */
	public String getDescription();

	/**
	 * Gets the UUID of the object's parent object.
	 *
	 * @return the parent UUID
	 */
	public String getParentUUID();

	/**
	 * Gets the Parent ObjectClass
	 *
	 * @return ObjectClass
	 */
	public EnumConstant.ObjectClass getParentObjectClass();
	
	/**
	 * Whether an object is enabled and what its status is are reported separately here, so this
	 * method does not say how the two relate.
	 */
	public boolean isEnabled();

	public EnumConstant.ObjectStatus getStatus();

	/**
	 * Gets the name of the handler class of this object.
	 *
	 * @return String
	 */
	public String getHandlerClass();
	
	/**
	 * Get the name of creator who creates this object
	 *
	 * @return String
	 */
	public String getCreator();

	/**
	 * Get the created time stamp
	 *
	 * @return Date
	 */	
	public Date getCreatedTime();

	/**
	 * The id of the user who last modified this data object.
	 * 
	 * @return the modifier logon name
	 */
	public String getModifier();
	
	/**
	 * The time when this data object was last modified.
	 * 
	 * @return the date
	 */	
	public Date getModifiedTime();
	
	/**
	 * The id of the administrator who last modified this data object.
	 * 
	 * @return the adminModifier field
	 */
	public String getAdminModifier();
	/**
	 * The time when this data object was last modified by an administrator.
	 * 
	 * @return the adminModifiedTime
	 */
	public Date getAdminModifiedTime();
	
	/**
	 * The user holding the lock on this data object.
	 */
	public String getLockBy();
	/**
	 * The lock holder, the lock flag and isLocked are three separate views of locking; this
	 * interface does not say which one decides.
	 */
	public Boolean getLockFlag();

    public boolean isLocked();
	
	/**
	 * @return the first discriminator value
	 */
	public String getDiscriminator1();

    /**
     * @return the second discriminator value
     */
	public String getDiscriminator2();

    /**
     * Reserved field
     *
     * @return the reserved 1
     */
	public String getReserved1();
	
	/**
	 * Contains the UUID of all available AttrTemplates which define what attribute
	 * definitions are available.
	 */
	public String[] getAttrTemplateId();
	
	/**
	 * Returns the UUID of the AttributeEncryptionKey to use for the attributes of
	 * this object
	 */
	public String getAEKUUID();
	
	/**
	 * Gets the parent Organizational Unit object.
	 *
	 * @return OrganizationalUnit object
	 */
	public IOrganizationalUnit getOU();

	/**
	 * Returns the groups the object belongs to.
	 * @return the groups to which the object belongs to as read-only instances.
	 */
	public Collection<IGroup> getGroups();

    /**
     * Check whether an attribute is an internal attribute of BaseObject or not. If it is then return true.
     * @param attributeName The attribute name which to be checked.
     * @return true if the attribute is internal
     */
    public boolean isInternalAttribute(final String attributeName);
	
	/**
	 * isInSystemStore and isDeletedObject are plain state checks with no parameters.
	 */
	public boolean isInSystemStore();

    public boolean isDeletedObject();
	
	/**
	 * Gets the complete set of attribute definitions for this object.
	 * This includes both the base attributes defined in the BaseObject and the custom attributes
	 * defined in the AttrTemplateIds
	 */
	public IAttributeDefinition[] getCompleteAttributeDefinitions();

    /**
     * Gets a Map containing the complete attribute definitions
     */
    public Map<String, IAttributeDefinition> getCompleteAttributeDefinitionMap();

    /**
     * Refreshes the completeAttributeDefinitions of this object, based on the settings in the configuration.
     * If attributeNames is not null, then only the attributes required by these attributeNames are set.
     * Otherwise, all custom attributes are set.
     */
    public void refreshCompleteAttributeDefinitions(IServerContext serverContext, String[] attributeNames);

    /**
     * Converts this BaseObject to a BaseObjectTO.
     * @return BaseObjectTO
     */
    public BaseObjectTO toBaseObjectTO();
	
	/**
	 * This converts the object to an Identity, which is separate from the transfer object returned
	 * by toBaseObjectTO.
	 */
	public Identity toIdentity();

}

package com.galtenex.am.core;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

/**
 * IEditableBaseObject is not supposed to hold sensitive business and technical data.
 * All data that are maintained by system only and may not be set by the client
 * are not there. As well, all relationships to other objects are packed in
 * collections and maintained using "magic" IRelation objects. IEditableBaseObject
 * may hold only several small amounts of related data in some "magic" fields, i.e.
 * like IEditableRelation.parameters is a string though it conceptually behaves like
 * put/get objects.
 */
public interface IEditableBaseObject extends IEditable, IBaseObject {

	/**
	 * setId sets a String id and setIdInteger sets an Integer id. They are kept as two separate
	 * fields.
	 */
	public void setId(String id);

	public void setIdInteger(Integer idInteger);

	/**
	 * It is assumed that object UUID is also included in the name.
	 */
	public void setName(String name);

	public void setDN(String dn);

	public void setDescription(String description);

	/**
	 * The parent UUID and the parent object class should be set together so the parent can be
	 * found.
	 */
	public void setParentUUID(String parentUUID);

	public void setParentObjectClass(EnumConstant.ObjectClass parentObjectClass);

	/**
	 * Sets the object status, such as active or disabled, using the EnumConstant.ObjectStatus
	 * values.
	 */
	public void setStatus(EnumConstant.ObjectStatus status);

	/**
	 * Despite the parameter name, this takes the handler class UUID rather than a class name.
	 */
	public void setHandlerClass(String handlerClassUUID);

	/**
	 * The creator, created time, modifier and modified time are audit fields for this object.
	 */
	public void setCreator(String creator);

	public void setCreatedTime(Date creatingTime);

	public void setModifier(String modifier);

	public void setModifiedTime(Date modifyingTime);

	/**
	 * Without a data type, the type is worked out from the value. With an encryption flag, the
	 * stored value is protected as well.
	 */
	public void setAttribute(String name, Object value);
	public void setAttribute(String name, Object value, AttributeTO.DataType dataType);
	public void setAttribute(String name, Object value, AttributeTO.DataType dataType, AttributeTO.EncryptionFlag encryptionFlag);
	/**
	 * Removes the named attribute from this object.
	 */
	public void removeAttribute(String name);

	/**
	 * Used to detect simple cases when there is no reason to edit-and-save something,
	 * that otherwise would be just a waste of time - for example when caller wants to set
	 * some attribute but it already has this value.
	 * Conceptually it does not relate to IEditable "info like version".
	 */
	public boolean wasChanged();

	/**
	 * Holds the discriminator1 to use to improve memory association querying using discriminator1/2.
	 */
	public void setDiscriminator1(String discriminator1);

	/**
	 * Holds the discriminator2 to use to improve memory association querying using discriminator1/2.
	 */
	public void setDiscriminator2(String discriminator2);

	/**
	 * Reserved field used for bulk applier job processing when enforcing saving the current_watermark_jobid.
	 */
	public void setReserved1(String reserved1);
}

package com.galtenex.am.core.impl;

import com.galtenex.am.core.IEditableRelation;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.infra.ChangeEntry.ChangeAction;

/**
 * This class represents a relation. A relation is a n-tuple (of max 3) of
 * objects.
 * 
 */

public class Relation extends BaseObject implements IEditableRelation,
		IsSerializable {

	private static final long serialVersionUID = 1L;

	public static String className = "com.galtenex.am.core.impl.Relation";

	protected String relationName;
	protected String object1UUID;
	protected String object2UUID;
	protected String object3UUID;

	protected ObjectClass object1Class;
	protected ObjectClass object2Class;
	protected ObjectClass object3Class;
	
	protected String parameters;

	/**
	 * Default constructor
	 */
	public Relation() {
	}

	/**
	 * Constructor given strongly typed objects (will copy initial information
	 * from the objects)
	 * 
	 * @param uuid
	 *            UUID for the relation
	 * @param name
	 *            Relation name
	 * @param object1
	 *            Relation object 1 (can be NULL)
	 * @param object2
	 *            Relation object 2 (can be NULL)
	 * @param object3
	 *            Relation object 3 (can be NULL)
	 */

	public Relation(String uuid, RelationName name, IHasUUID object1,
			IHasUUID object2, IHasUUID object3) {
		// Each absent object leaves both its UUID and its class null, so a slot is either fully
		// set or fully empty.
		this(uuid, name, object1 != null ? object1.getUUID() : null,
				object1 != null ? object1.getObjectClass() : null,
				object2 != null ? object2.getUUID() : null,
				object2 != null ? object2.getObjectClass() : null,
				object3 != null ? object3.getUUID() : null,
				object3 != null ? object3.getObjectClass() : null);
	}

	/**
	 * Constructor given UUIDs and object classes
	 * 
	 * @param uuid
	 *            UUID for the relation
	 * @param name
	 *            Name of the relation
	 * @param object1UUID
	 *            Relation Object 1 UUID
	 * @param object1Class
	 *            Class for object 1
	 * @param object2UUID
	 *            Relation Object 2 UUID
	 * @param object2Class
	 *            Class for object 2
	 * @param object3UUID
	 *            Relation Object 3 UUID
	 * @param object3Class
	 *            Class for object 3
	 */
	public Relation(String uuid, RelationName name, String object1UUID,
			ObjectClass object1Class, String object2UUID,
			ObjectClass object2Class, String object3UUID,
			ObjectClass object3Class) {
		// Every setter below appends a change entry, so building a relation this way records one
		// entry per column, nulls included, plus one for the name.
		setUUID(uuid);
		setRelationName(name);
		setObject1UUID(object1UUID);
		setObject1Class(object1Class);
		setObject2UUID(object2UUID);
		setObject2Class(object2Class);
		setObject3UUID(object3UUID);
		setObject3Class(object3Class);
	}

	/**
	 * Get the relation name enum
	 * 
	 * @return Relation name enum
	 */
	public RelationName getRelationName() {
		// The name is kept in the inherited name field, not in relationName, so this rebuilds the
		// enum from that string.
		return (RelationName) RelationName.valueOf(RelationName.class.getName(), name);

	}

	/**
	 * Set the relation name enum
	 * 
	 * @param name
	 *            Relation name enum
	 */
	public void setRelationName(RelationName name) {
		// The name is dereferenced without a check, so a null name throws here, after the change
		// entry has already been added.
		changes.add(new ChangeEntry(ChangeAction.Relation.setRelationName,
				null, name));
		this.name = name.getEnumValue();
		// The upper-case copy is kept in step with the name; change both together.
		setNameUpper(this.name != null ? this.name.toUpperCase() : null);
	}

	/**
	 * Set the object class in the first column
	 * 
	 * @param object1Class
	 *            The Object Class
	 */
	public void setObject1Class(ObjectClass object1Class) {
		changes.add(new ChangeEntry(ChangeAction.Relation.setObject1Class, null,
				object1Class));
		this.object1Class = object1Class;
	}

	/**
	 * Set the object UUID in the first column
	 * 
	 * @param object1UUID
	 *            The Object UUID
	 */
	public void setObject1UUID(String object1UUID) {
		changes.add(new ChangeEntry(ChangeAction.Relation.setUUID1, null,
				object1UUID));
		this.object1UUID = object1UUID;
	}

	/**
	 * Set the object class in the second column
	 * 
	 * @param object2Class
	 *            The Object Class
	 */
	public void setObject2Class(ObjectClass object2Class) {
		changes.add(new ChangeEntry(ChangeAction.Relation.setObject2Class,
				null, object2Class));
		this.object2Class = object2Class;
	}

	/**
	 * Set the object UUID in the second column
	 * 
	 * @param object2UUID
	 *            The Object UUID
	 */
	public void setObject2UUID(String object2UUID) {
		changes.add(new ChangeEntry(ChangeAction.Relation.setUUID2, null,
				object2UUID));
		this.object2UUID = object2UUID;
	}

	/**
	 * Set the object class in the third column
	 * 
	 * @param object3Class
	 *            The Object Class
	 */
	public void setObject3Class(ObjectClass object3Class) {
		changes.add(new ChangeEntry(ChangeAction.Relation.setObject3Class,
				null, object3Class));
		this.object3Class = object3Class;
	}

	/**
	 * Set the object UUID in the third column
	 * 
	 * @param object3UUID
	 *            The Object UUID
	 */
	public void setObject3UUID(String object3UUID) {
		changes.add(new ChangeEntry(ChangeAction.Relation.setUUID3, null,
				object3UUID));
		this.object3UUID = object3UUID;
	}

	/**
	 * Get the object class in the first column
	 * 
	 * @return The Object Class
	 */
	public ObjectClass getObject1Class() {
		return object1Class;
	}

	/**
	 * Get the Object UUID in the first column
	 * 
	 * @return The Object UUID
	 */
	public String getObject1UUID() {
		return object1UUID;
	}

	/**
	 * Get the object class in the second column
	 * 
	 * @return The Object Class
	 */
	public ObjectClass getObject2Class() {
		return object2Class;
	}

	/**
	 * Get the Object UUID in the second column
	 * 
	 * @return The Object UUID
	 */
	public String getObject2UUID() {
		return object2UUID;
	}

	/**
	 * Get the object class in the third column
	 * 
	 * @return The Object Class
	 */
	public ObjectClass getObject3Class() {
		return object3Class;
	}

	/**
	 * Get the Object UUID in the third column
	 * 
	 * @return The Object UUID
	 */
	public String getObject3UUID() {
		return object3UUID;
	}

	/**
	 * Set the UUID of an object referenced in the relation
	 * 
	 * @param numberOneBased
	 *            The column index (1, 2 or 3)
	 * @param uuid
	 */
	public void setObjectUUIDByNumber(int numberOneBased, String uuid) {
		// Only 1, 2 and 3 are handled; any other number is silently ignored and records no change.
		switch (numberOneBased) {
		case 1:
			setObject1UUID(uuid);
			break;
		case 2:
			setObject2UUID(uuid);
			break;
		case 3:
			setObject3UUID(uuid);
			break;
		}
	}

	/**
	 * Get the UUID of an object referenced in the relation
	 * 
	 * @param numberOneBased
	 *            The column index one based (1,2 or 3)
	 * @return The UUID of the object referenced in the column
	 */
	public String getObjectUUIDByNumber(int numberOneBased) {
		// Numbers outside 1 to 3 return null, the same as an empty column.
		switch (numberOneBased) {
		case 1:
			return getObject1UUID();
		case 2:
			return getObject2UUID();
		case 3:
			return getObject3UUID();
		}
		return null;
	}

	/**
	 * Set the ObjectClass of an object referenced in the relation
	 * 
	 * @param numberOneBased
	 *            The column index one based (1,2 or 3)
	 * @param objectClass
	 */
	public void setObjectClassByNumber(int numberOneBased,
			ObjectClass objectClass) {
		switch (numberOneBased) {
		case 1:
			setObject1Class(objectClass);
			break;
		case 2:
			setObject2Class(objectClass);
			break;
		case 3:
			setObject3Class(objectClass);
			break;
		}
	}

	/**
	 * Get the ObjectClass of an object referenced in the relation
	 * 
	 * @param numberOneBased
	 *            The column index one based (1,2 or 3)
	 * @return The ObjectClass of the object referenced in the column
	 */
	public ObjectClass getObjectClassByNumber(int numberOneBased) {
		// Numbers outside 1 to 3 return null, the same as an empty column.
		switch (numberOneBased) {
		case 1:
			return getObject1Class();
		case 2:
			return getObject2Class();
		case 3:
			return getObject3Class();
		}
		return null;
	}

	/**
	 * Duplicate this object and copy the relation specific values into the
	 * duplicate.
	 * 
	 * @return The duplicated object
	 */
	@Override
	public BaseObject duplicate() {
		// The cast holds only while the parent duplicate creates an object of this runtime class.
		Relation rel = (Relation) super.duplicate();
		// The fields are assigned directly, so the duplicate gets no change entries of its own for
		// these values.
		rel.relationName = relationName;
		rel.object1UUID = object1UUID;
		rel.object2UUID = object2UUID;
		rel.object3UUID = object3UUID;
		rel.object1Class = object1Class;
		rel.object2Class = object2Class;
		rel.object3Class = object3Class;
		rel.parameters = parameters;
		return rel;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Constant for object class
	 * 
	 * @return The object class identifier
	 */
	public ObjectClass getObjectClass() {
		return ObjectClass.Relation;
	}

	/**
	 * Update this relation object to have the same values as the one used as
	 * source. Copies all values of parent (package) and own attributes.
	 * 
	 * @param source
	 *            The source of the copy operation
	 */
	public void update(Relation source) {
		// Parent attributes are copied first, including the name that getRelationName reads from.
		update((BaseObject)source); // First set all parent/package attributes
		// Plain assignment, so no change entries are recorded.
		this.relationName = source.relationName;
		this.object1UUID = source.object1UUID;
		this.object1Class = source.object1Class;
		this.object2UUID = source.object2UUID;
		this.object2Class = source.object2Class;
		this.object3UUID = source.object3UUID;
		this.object3Class = source.object3Class;
		this.parameters = source.parameters;
	}
	
	/**
	 * Set optional parameter of the relation.
	 * @param parameters The parameter
	 */
	public void setParameters(String parameters) {
		// Every call is recorded, even when the value is unchanged or null.
		changes.add(new ChangeEntry(ChangeAction.Relation.setParameters, null,
				parameters));
		this.parameters = parameters;
	}
	
	/**
	 * Get optional parameter of the relation.
	 * @return The parameter
	 */
	public String getParameters() {
		return parameters;
	}
}

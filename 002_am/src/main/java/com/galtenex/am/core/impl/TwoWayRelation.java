package com.galtenex.am.core.impl;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ITwoWayRelation;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Date;

/**
 * A persisted relation of a given name from object 1 to object 2, such as a user or token being
 * MemberOf a group. A relation is identified by object 1, name and object 2; saving one that
 * already exists is skipped, and saving one marked as deleting deletes it.
 */
public class TwoWayRelation implements ITwoWayRelation, ISaveable {

	/**
	 * deleting is transient, so Java serialization drops it and it reads back false. equals and
	 * hashCode also leave it out.
	 */
	private static final long serialVersionUID = 1L;

	private String object1UUID;

	private EnumConstant.ObjectClass object1Class;

	private String object2UUID;

	private EnumConstant.ObjectClass object2Class;

	private EnumConstant.RelationNameTO name;

	private Date createdTime;

	private transient boolean deleting;

	public String getObject1UUID() {
		return object1UUID;
	}

	public TwoWayRelation setObject1UUID(String object1UUID) {
		this.object1UUID = object1UUID;
		return this;
	}

	public EnumConstant.ObjectClass getObject1Class() {
		return object1Class;
	}

	public TwoWayRelation setObject1Class(EnumConstant.ObjectClass object1Class) {
		this.object1Class = object1Class;
		return this;
	}

	/**
	 * Sets the UUID and class of object 1 from the object.
	 */
	public TwoWayRelation setObject1(IHasUUID object1) {
		// getUUID is read first, so a null object throws NullPointerException before either field
		// changes.
		return setObject1UUID(object1.getUUID()).setObject1Class(object1.getObjectClass());
	}

	public String getObject2UUID() {
		return object2UUID;
	}

	public TwoWayRelation setObject2UUID(String object2UUID) {
		this.object2UUID = object2UUID;
		return this;
	}

	public EnumConstant.ObjectClass getObject2Class() {
		return object2Class;
	}

	public TwoWayRelation setObject2Class(EnumConstant.ObjectClass object2Class) {
		this.object2Class = object2Class;
		return this;
	}

	/**
	 * Sets the UUID and class of object 2 from the object.
	 */
	public TwoWayRelation setObject2(IHasUUID object2) {
		return setObject2UUID(object2.getUUID()).setObject2Class(object2.getObjectClass());
	}

	public EnumConstant.RelationNameTO getName() {
		return name;
	}

	public TwoWayRelation setName(EnumConstant.RelationNameTO name) {
		this.name = name;
		return this;
	}

	/**
	 * Set when the relation is first saved.
	 */
	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Not persisted.
	 */
	public boolean isDeleting() {
		return deleting;
	}

	public TwoWayRelation setDeleting(boolean deleting) {
		this.deleting = deleting;
		return this;
	}

	/**
	 * Object 1, name and object 2 identify the relation.
	 */
	@Override
	public int hashCode() {
		// The classes and createdTime are left out. Two relations with the same UUIDs and name are
		// equal even when their recorded classes differ. hashCode must stay in step with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((object1UUID == null) ? 0 : object1UUID.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((object2UUID == null) ? 0 : object2UUID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also rejects null, and lets a subclass instance equal a plain TwoWayRelation.
		if (!(obj instanceof TwoWayRelation)) {
			return false;
		}
		TwoWayRelation other = (TwoWayRelation) obj;
		return (object1UUID == null ? other.object1UUID == null : object1UUID.equals(other.object1UUID))
				&& (name == null ? other.name == null : name.equals(other.name))
				&& (object2UUID == null ? other.object2UUID == null : object2UUID.equals(other.object2UUID));
	}

	@Override
	public String toString() {
		// Unset fields print as "null".
		return "TwoWayRelation: " + object1Class + ":" + object1UUID + " " + name + " " + object2Class + ":" + object2UUID;
	}
}

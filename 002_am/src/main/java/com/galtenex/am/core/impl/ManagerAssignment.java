/*
 * Maps a manager-to-subordinate link onto a Relation whose object 1 is the manager and object 2
 * the subordinate, and converts it to and from the persisted TwoWayRelation form. Manager builds
 * instances through the setters, while the repository reads them back from query results with
 * valueOf and writes them with toTwoWayRelation.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.RelationName;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.util.QueryUtil;

import java.util.ArrayList;
import java.util.List;

public class ManagerAssignment {

	private static final long serialVersionUID = 1L;

	private Relation relationObject;

	public ManagerAssignment() {
		// New assignments start editable and named ManagerOf; both sides must be set before
		// converting.
		relationObject = new Relation();
		relationObject.setEditable(true);
		relationObject.setRelationName(RelationName.ManagerOf);
	}

	public ManagerAssignment(TwoWayRelation relation) {
		relationObject = new Relation();
		// Names are mapped by enum constant name, so valueOf throws IllegalArgumentException when
		// the stored name has no RelationName constant of the same name; the editable flag is not
		// set on this path.
		relationObject.setRelationName(RelationName.valueOf(relation.getName().name()));
		relationObject.setObject1UUID(relation.getObject1UUID());
		relationObject.setObject1Class(relation.getObject1Class());
		relationObject.setObject2UUID(relation.getObject2UUID());
		relationObject.setObject2Class(relation.getObject2Class());
	}

	public String getManagerUUID() {
		return relationObject.getObject1UUID();
	}

	public String getSubordinateUUID() {
		return relationObject.getObject2UUID();
	}

	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.Manager;
	}

	public void setManager(IUser manager) {
		relationObject.setObject1UUID(manager.getUUID());
		relationObject.setObject1Class(manager.getObjectClass());
	}

	public void setSubordinate(IPrincipal subordinate) {
		relationObject.setObject2UUID(subordinate.getUUID());
		relationObject.setObject2Class(subordinate.getObjectClass());
	}

	/**
	 * The setters store only UUID and class, so each getter call resolves a fresh object: the
	 * manager through QueryUtil, the subordinate through UserRepository.
	 */
	public IUser getManager() {
		return (IUser) QueryUtil.getCompleteObject(relationObject.getObject1UUID());
	}

	public IPrincipal getSubordinate() {
	 
		return UserRepository.getPrincipalByShortLiveCache(relationObject.getObject2UUID());
		
	}

	public TwoWayRelation toTwoWayRelation() {
		// The deleting flag is copied so callers can mark the result for removal before saving.
		return new TwoWayRelation()
				.setName(EnumConstant.RelationNameTO.valueOf(relationObject.getRelationName().getEnumValue()))
				.setObject1Class(relationObject.getObject1Class())
				.setObject1UUID(relationObject.getObject1UUID())
				.setObject2Class(relationObject.getObject2Class())
				.setObject2UUID(relationObject.getObject2UUID())
				.setDeleting(relationObject.isDeleting());
	}

	public static List<ManagerAssignment> valueOf(List<TwoWayRelation> relations) {
		// A null input gives null rather than an empty list; otherwise the output keeps the input
		// order and size.
		if (relations == null) {
			return null;
		}
		List<ManagerAssignment> list = new ArrayList<ManagerAssignment>(relations.size());
		for (TwoWayRelation relation : relations) {
			list.add(new ManagerAssignment(relation));
		}
		return list;
	}

}

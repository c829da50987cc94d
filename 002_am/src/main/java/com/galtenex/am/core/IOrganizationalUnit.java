package com.galtenex.am.core;

import com.galtenex.am.core.util.Dumpable;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Iterator;

/**
 * Represents an organizational unit. An organizational unit is a container of 0 or more objects.
 * <p>
 * Organizational unit can be nested. It can contain normal objects together with other
 * organizational units.
 */
public interface IOrganizationalUnit extends Dumpable, Iterable<IBaseObject>, IBaseObject {
	/**
	 * Creates a nested organizational unit under this one; the child can then hold objects and
	 * further units of its own.
	 */
	IOrganizationalUnit addSubOU(ISession session, String id, String name);
	IEditableBaseObject add(ISession session, String id, String name, EnumConstant.ObjectClass objectClass);
	
	/**
	 * Test whether this organizational unit is a child (descendent) of the supplied <code>parent</code> organizational unit.
	 * @param parent The assumed parent organizational unit.
	 * @return <code>true</code> if this organizational unit is a child of the supplied <code>parent</code> organizational unit;
	 * otherwise <code>false</code>.
	 */
	boolean isChildOf(IOrganizationalUnit parent);
	/**
	 * Membership test by object; the overload below tests by id instead, so both lookups should
	 * stay consistent.
	 */
	boolean contain(IBaseObject object);
	boolean contain(String id);
	/**
	 * Returned as long, so callers should not narrow it to int.
	 */
	long getCount();
	
	IOrganizationalUnit getChildOU(String id);
	
	Iterator<IOrganizationalUnit> getChildOUs();
	
	/**
	 * Returns false when nothing was removed, so callers can tell a missing child apart from a
	 * successful removal.
	 */
	boolean removeChildOU(IOrganizationalUnit childOU);
	
	Iterator<IBaseObject> iterator();
	
	boolean remove(IBaseObject object);
}

/*
 * Gives access to contained base objects, one by name or all as an array.
 */
package com.galtenex.am.core;

public interface IHasMembers {
    public IBaseObject getMember(String name);
    public IBaseObject[] getMembers();
}

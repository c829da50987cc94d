/*
 * Editable policy object that declares no members of its own.
 */
package com.galtenex.am.core;

public interface IEditablePolicy extends IEditableBaseObject, IPolicy {

}

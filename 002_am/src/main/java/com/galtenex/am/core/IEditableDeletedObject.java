/*
 * Editable deleted object that declares no members of its own.
 */
package com.galtenex.am.core;

public interface IEditableDeletedObject extends IDeletedObject, IEditable {

}

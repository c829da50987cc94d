/*
 * Editable key provider that declares no members of its own.
 */
package com.galtenex.am.core;

public interface IEditableKeyProvider extends IEditableBaseObject, IKeyProvider {

}

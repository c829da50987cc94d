/*
 * Editable configuration object that declares no members of its own.
 */
package com.galtenex.am.core;

public interface IEditableConfiguration extends IConfiguration, IEditableBaseObject {

}

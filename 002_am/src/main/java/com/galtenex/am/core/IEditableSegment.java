/*
 * Editable segment object that declares no members of its own.
 */
package com.galtenex.am.core;

public interface IEditableSegment extends ISegment, IEditableBaseObject {

}

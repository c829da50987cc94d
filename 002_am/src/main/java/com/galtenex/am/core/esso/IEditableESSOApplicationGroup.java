/*
 * Joins the ESSO application group view with editable base behaviour and adds no members.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableESSOApplicationGroup extends IEditableBaseObject,
		IESSOApplicationGroup {

}

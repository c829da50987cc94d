/*
 * Editable delivery channel that declares no members of its own.
 */
package com.galtenex.am.core;

public interface IEditableDeliveryChannel extends IEditableBaseObject, IDeliveryChannel {

}

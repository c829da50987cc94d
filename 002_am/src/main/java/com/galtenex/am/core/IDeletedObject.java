package com.galtenex.am.core;

/**
 * Represents object already deleted
 */
public interface IDeletedObject extends IHasUUID, IReadOnly, IsSerializable {

}

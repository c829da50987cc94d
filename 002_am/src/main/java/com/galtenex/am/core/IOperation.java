/*
 * Marks an operation as a base object; it adds no members of its own.
 */
package com.galtenex.am.core;

public interface IOperation extends IBaseObject {
}

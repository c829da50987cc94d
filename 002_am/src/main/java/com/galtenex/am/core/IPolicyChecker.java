/*
 * Marker type for policy checkers; it declares no methods at all.
 */
package com.galtenex.am.core;

public interface IPolicyChecker {
}

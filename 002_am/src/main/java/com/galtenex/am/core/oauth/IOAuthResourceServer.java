/*
 * Marker type for OAuth resource servers, declaring no members beyond IBaseObject.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.IBaseObject;

public interface IOAuthResourceServer extends IBaseObject {
}

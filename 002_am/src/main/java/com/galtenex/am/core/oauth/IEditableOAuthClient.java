/*
 * Writable view of an OAuth client that adds setting its client id.
 */
package com.galtenex.am.core.oauth;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableOAuthClient extends IEditableBaseObject, IOAuthClient {

	void setClientId(String clientId);
}

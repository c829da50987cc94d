package com.galtenex.am.core.saml;

import com.galtenex.am.core.IEditableBaseObject;

/**
 * Editable view of the SAML identity provider (this server).
 */
public interface IEditableSAMLIdentityProvider extends IEditableBaseObject, ISAMLIdentityProvider {
}

package com.galtenex.am.core.saml;

import com.galtenex.am.core.IEditableBaseObject;

/**
 * Editable view of a SAML service provider, saved through SAMLRepository.saveServiceProvider.
 */
public interface IEditableSAMLServiceProvider extends IEditableBaseObject, ISAMLServiceProvider {
}

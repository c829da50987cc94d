/*
 * Editable view of a data protection module, combining both parent interfaces.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableDataProtectionModule extends IDataProtectionModule, IEditableBaseObject {

}

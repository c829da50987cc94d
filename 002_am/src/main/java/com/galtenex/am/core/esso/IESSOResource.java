/*
 * Editable base object that converts itself into an ESSOResourceTO transfer object.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IEditableBaseObject;
import com.galtenex.am.dto.bean.ESSOResourceTO;

public interface IESSOResource extends IEditableBaseObject {
	ESSOResourceTO toESSOResourceTO();
}

/*
 * Declares a group object that returns a collection of IESSOApplication instances, an editable
 * view, and its transfer-object form.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;

import java.util.Collection;

public interface IESSOApplicationGroup extends IBaseObject
{
	public Collection<IESSOApplication> getPasswordSharingApplications();  
	IEditableESSOApplicationGroup edit();
	public ESSOApplicationGroupTO toESSOApplicationGroupTO();
}

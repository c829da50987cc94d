/*
 * Combines the read view of an ESSO application with editable base behaviour. It adds setters for
 * screen info, principal application attributes (with or without an encryption value) and a
 * password sharing group.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IEditableBaseObject;

public interface IEditableESSOApplication extends IEditableBaseObject,
		IESSOApplication {
	void setScreenInfo(IESSOScreenInfo screenInfo);

	void setPrincipalApplicationAttribute(String name, String defaultValue,
			String encryption);

	void setPrincipalApplicationAttribute(String name, String defaultValue);

	void setPasswordSharingGroup(IESSOApplicationGroup passwordSharingGroup);
}

/*
 * Connector handler that, like its sibling resource classes, reports reset mode only, so
 * UpdatePasswordAgent sends updates to resetPassword. Its attribute definitions come from
 * inherited interface constants.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.server.IServerContext;

import java.util.Map;

public class WindowsTaskSchedulerTargetResource implements IWindowsTaskSchedulerTargetResource, IConnectorFeature.IResetPassword {
	private IPasswordTargetResource targetResource;
	private IServerContext ctx;

	// 1: RESET mode
	@Override
	public int getUpdatePasswordMode() {
		// Any value other than 1 or 0 would make UpdatePasswordAgent throw, and 0 would also
		// require IChangePassword, which this class does not implement.
		return 1;
	}

	@Override
	public void resetPassword(IUCMCredential credential, Password newPassword) {
		
	}

	@Override
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
        // The argument must be an IPasswordTargetResource, or this cast throws ClassCastException
        // before the context is stored.
        targetResource = (IPasswordTargetResource)baseObj;
        this.ctx = ctx;
    }
	
	@Override
	public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
		return ATTRIBUTE_DEFINITIONS_MAP;
	}

	@Override
	public IAttributeDefinition[] getAttributeDefinitions() {
		return ATTRIBUTE_DEFINITIONS;
	}
}

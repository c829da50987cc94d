/*
 * Implements the IUpdateService operations by forwarding each call to the update service reached
 * through the shared ProxyImpl's $proxy field. Argument transfer objects are turned into the
 * delegate's types with their convert methods before the call. Each returned value is wrapped in a
 * new UserTO, WorkflowRequestTO or ResultTO, or in a ResultTO array built by
 * ResultTO.readResultTOs. Nothing is caught, so any exception raised while forwarding reaches the
 * caller.
 */
package com.galtenex.am.xmlrpc.api;

import com.galtenex.am.dto.bean.AbstractInstruction;
import com.galtenex.am.dto.bean.BaseObjectIdentifier;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.bean.WorkflowRequestTO;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

class UpdateSvc implements IUpdateService {
	/**
	 * getUpdateService() is called through this handle on every request rather than stored, so
	 * each call uses whatever $proxy holds at that moment.
	 */
	private ProxyImpl impl;

    /**
     * impl must not be null, or every method fails with NullPointerException on first use.
     */
    UpdateSvc(ProxyImpl impl){
		this.impl =impl;
	}

	public UserTO createUser(String sessionToken, String userId, String name, String[] realmIds, String[] groupIds,
			String[] essoAppIds, Map params) throws XmlRpcException {
		return new UserTO(impl.$proxy.getUpdateService().createUser(sessionToken, userId, name, realmIds, groupIds,
				essoAppIds, params));
	}

	public WorkflowRequestTO editUser(String sessionToken, String userStoreId, String userId, String[] assignedRealmId,
			String[] unassignedRealmId, String[] assignedGroupId, String[] unassignedGroupId, String[] entitledApps,
			String[] removedApps, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(impl.$proxy.getUpdateService().editUser(sessionToken, userStoreId, userId,
				assignedRealmId, unassignedRealmId, assignedGroupId, unassignedGroupId, entitledApps, removedApps,
				params));
	}

	/**
	 * to is dereferenced for conversion, so a null UserTO throws NullPointerException before
	 * anything is forwarded.
	 */
	public WorkflowRequestTO addUser(String sessionToken, String userStoreId, UserTO to) throws XmlRpcException {
		return new WorkflowRequestTO(impl.$proxy.getUpdateService().addUser(sessionToken, userStoreId,
				to.convertUserTO()));
	}

	public WorkflowRequestTO saveModifiedUser(String sessionToken, String userStoreId, UserTO to)
			throws XmlRpcException {
		return new WorkflowRequestTO(impl.$proxy.getUpdateService().saveModifiedUser(sessionToken, userStoreId,
				to.convertUserTO()));
	}

	public WorkflowRequestTO deleteUser(String sessionToken, String userStoreId, boolean userNotBelongToAnySegment,
			String segmentId, String userId, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(impl.$proxy.getUpdateService().deleteUser(sessionToken, userStoreId,
				userNotBelongToAnySegment, segmentId, userId, params));
	}

	public WorkflowRequestTO deleteGroup(String sessionToken, String userStoreId, boolean groupNotBelongToAnySegment,
			String segmentId, String groupId, Map params) throws XmlRpcException {
		return new WorkflowRequestTO(impl.$proxy.getUpdateService().deleteGroup(sessionToken, userStoreId,
				groupNotBelongToAnySegment, segmentId, groupId, params));
	}

	/**
	 * instruction is converted before the delegate runs, so a null instruction fails locally
	 * rather than on the remote side.
	 */
	public ResultTO execute(String sessionToken, AbstractInstruction instruction, Map params) throws XmlRpcException {
		return new ResultTO(impl.$proxy.getUpdateService().execute(sessionToken, instruction
				.convertAbstractInstruction(), params));
	}

	/**
	 * The whole array is converted by one static helper, and the delegate's result array is mapped
	 * back by ResultTO.readResultTOs rather than wrapped one element at a time here.
	 */
	public ResultTO[] executeAll(String sessionToken, AbstractInstruction[] instructions, Map params)
			throws XmlRpcException {
		return ResultTO.readResultTOs(impl.$proxy.getUpdateService().executeAll(sessionToken,
				AbstractInstruction.convertAbstractInstructions(instructions), params));
	}

	/**
	 * segmentIdentifier is dereferenced for conversion, so null fails with NullPointerException
	 * before the call.
	 */
	public ResultTO deleteSegment(String sessionToken, BaseObjectIdentifier segmentIdentifier, Map params)
			throws XmlRpcException {
		return new ResultTO(impl.$proxy.getUpdateService().deleteSegment(sessionToken,
				segmentIdentifier.convertBaseObjectIdentifier(), params));
	}
}

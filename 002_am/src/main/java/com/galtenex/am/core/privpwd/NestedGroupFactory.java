package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.exception.UCMException;
import com.galtenex.am.infra.ADLdapUserStore;

import org.apache.log4j.Logger;

/**
 * This class is used to prepare Nested Group in various User Stores
 * 
 */
public class NestedGroupFactory {
	private static Logger logger = Logger.getLogger(NestedGroupFactory.class);

	/**
	 * This factory method is used to prepare Nested Group Object for various
	 * User Stores
	 * 
	 * @param handlerClass
	 * @param userStoreId
	 * @param topGroupId
	 * @return INestedGroup
	 */
	public static INestedGroup prepareNewNestedGroup(String handlerClass, String userStoreId, String topGroupId) {
		// Only the handler class and user store id are logged; topGroupId is passed through
		// unchanged.
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupFactory:prepareNewNestedGroup", "handler class : "
				+ handlerClass + " ,user store id : " + userStoreId);
		INestedGroup nestedGroup = getNestedGroupObject(handlerClass, userStoreId, topGroupId);
		ml.exit();
		return nestedGroup;
	}

	/**
	 * This is an helper factory method to create INestedGroup Object
	 * 
	 * @param handlerClass
	 * @param userStoreId
	 * @param topGroupId
	 * @return INestedGroup
	 */
	public static INestedGroup getNestedGroupObject(String handlerClass, String userStoreId, String topGroupId) {
		MethodLogger ml = MethodLogger.enter(logger, "NestedGroupFactory:getNestedGroupObject", "handler class : "
				+ handlerClass + " ,user store id : " + userStoreId);
		INestedGroup nestedGroup = null;
		// The two id checks run before the handler class is looked at, so a null id fails even for
		// an unsupported handler.
		if (userStoreId == null) {
			logger.error("Get complete tree is failed, User store id cannot be null");
			throw new UCMException("Get complete tree is failed, User store id cannot be null");
		}
		if(topGroupId == null){
			logger.error("Get complete tree is failed, Top group id cannot be null");
			throw new UCMException("Get complete tree is failed, Top group id cannot be null");
		}
		// handlerClass must be non-null here; only the simple name of the AD user store class is
		// accepted, any other value is rejected below.
		if (handlerClass.equals(ADLdapUserStore.class.getSimpleName())) {
			logger.info("Nested Group AD");
			nestedGroup = new NestedGroupAD(userStoreId, topGroupId);
			// The built tree is checked before it is returned: every group must contain a user,
			// and no user or group may sit under two parents.
			if (!nestedGroup.isUserExistInEachGroup()) {
				logger.error("One or more groups do not have a user");
				throw new UCMException("One or more groups do not have a user");
			}
			if (nestedGroup.isDuplicateUser()) {
				logger.error("One user or group cannot belong to more than one parent group");
				throw new UCMException("One user or group cannot belong to more than one parent group");
			}
			ml.exit();
			return nestedGroup;
		} else {
			logger.error("Invalid Handler Class");
			throw new UCMException("Invalid Handler Class");
		}
	}
}

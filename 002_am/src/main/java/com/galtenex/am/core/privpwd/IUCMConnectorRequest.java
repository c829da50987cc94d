/*
 * Requests are built in two calls: prepareJsonData fills in the command, user ID, old and new
 * passwords, extra attributes and account property names, then connect returns the JSON reply.
 * CommandType gives each operation a fixed integer code.
 */
package com.galtenex.am.core.privpwd;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface IUCMConnectorRequest {
	/**
	 * Codes run 0 to 8 in declaration order, so each equals ordinal(). getType has package access,
	 * so only code in this package can read it.
	 */
	public enum CommandType {
		VERIFY_LOGIN(0), 
		CHANGE_PWD(1), 
		RESET_PWD(2), 
		LOGOUT(3), 
		LIST_USERS(4), 
		LIST_GROUPS(5),
		TASK_CHGPWD(6),
		SERVICE_CHGPWD(7), 
		SET_PROPERTY(8);
		
		int type;
		
		private CommandType( int type) {
			this.type = type;
		}
		
		int getType() {
			return type;
		}
	}
	
	public enum AccountProperty {
		ENABLE_ACCOUNT,
		UNLOCK_ACCOUNT,
		ACCOUNT_PWD_NEVER_EXPIRES,
		ACCOUNT_CAN_CHGPWD,
		ACCOUNT_CHGPWD_AT_NEXT_LOGON
	}
	
	public static final String DATA = "Data";
	public static final String TARGET_RSC_TYPE = "TRType";
	public static final String TARGET_RSC_USER_ID = "TRUserId";
	public static final String TARGET_RSC_OLD_PASSWORD = "TROldPassword";
	public static final String TARGET_RSC_NEW_PASSWORD = "TRNewPassword";
	/**
	 * The three fixed names are wrapped unmodifiable, so an add or remove on this set throws
	 * UnsupportedOperationException.
	 */
	public static final Set<String> SCR_ATTR_LIST_TYPE = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("SubLogics", "Screens", "Fields")));
	
	/**
	 * set user name, password and command type for UCMConnectorRequest instance
	 */
	void prepareJsonData(CommandType cmdType, String userId, String oldPassword, String newPassword, 
			Map<String, Object> additionalAttrs, List<String> accountProperties);
	
	/**
     * connect UCM Connector
     */
	JSONObject connect();
}

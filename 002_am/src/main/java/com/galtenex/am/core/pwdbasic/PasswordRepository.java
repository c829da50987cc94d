/*
 * Keeps a user's password history in a multi-valued string attribute on the user, through one
 * shared instance. Reads first load the complete user from the server's query service when the
 * given user is not complete, then build a PasswordHistory from the attribute values. Writes set
 * the attribute from the history's string array, then save the user through the update service.
 */
package com.galtenex.am.core.pwdbasic;

import com.galtenex.am.core.IEditableUser;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.Preconditions;

import org.apache.log4j.Logger;

/**
 * This class provides common methods to add and find old passwords.
 *
 *         
 */
public class PasswordRepository {

	private static PasswordRepository repository = new PasswordRepository();

	static Logger logger = Logger.getLogger(PasswordRepository.class);

	private static final GenericRepository gr = new GenericRepository();

	/**
	 * This constructor is not available here to prevent initialization from
	 * outside
	 */
	private PasswordRepository() {
	}

	/**
	 * Get singleton instance
	 * 
	 * @return singleton instance
	 */
	public static PasswordRepository getInstance() {
		return repository;
	}

	public void add(IEditableUser user, PasswordHistory newPwdHistory) {
		// This fixed attribute name is not the per-module name, so
		// findPasswordHistoryByLoginModule does not read history written here.
		add(user, newPwdHistory, "_SystemPasswordBasic.passwords");
	}

	public PasswordHistory findPasswordHistoryByLoginModule(IUser user, String loginModuleId) {
		Preconditions.ensureParametersNotNull(loginModuleId);
		// The user is reloaded when not complete so that the password attribute can be read.
		if (!user.isComplete()) {
			user = J2seServerContext.getInstance().getQueryService().getCompleteUser(
					J2seServerContext.getInstance().getServerSession(), user, null, null);
		}

		// For module id "ldap" the attribute read is "_passwords_ldap".
		final String[] encyrptedPasswords = user.getAttributeStringMultiValues("_passwords_" + loginModuleId);
		return PasswordHistory.toPasswordHistory(encyrptedPasswords);
	}

	public void addPasswordHistoryForLoginModule(IEditableUser user, PasswordHistory newPwdHistory,
			ILoginModule loginModule) {
		Preconditions.ensureParametersNotNull(loginModule);
		Preconditions.ensureParametersNotNull(loginModule.getId());
		add(user, newPwdHistory, "_passwords_" + loginModule.getId());
	}

	private void add(IEditableUser user, PasswordHistory newPwdHistory, String loginModulePasswordAttrName) {
		user.setAttribute(loginModulePasswordAttrName, newPwdHistory.toStringArray(), AttributeTO.DataType.MULTISTRING);
		J2seServerContext.getInstance().getUpdateService().save(null, user, null);
	}

}

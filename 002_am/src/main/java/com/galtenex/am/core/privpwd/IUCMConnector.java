/*
 * Splits a target-resource connector into a base initialize method, which receives a server
 * context and an IPasswordTargetResource, and nested capability interfaces. These cover listing
 * users and groups, verifying a login, resetting or changing a password, and testing the
 * connection. Each capability extends IUCMConnector, so an implementation takes on operations by
 * choosing which nested interfaces it implements, and callers can check for them with instanceof.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.UCMGroupTO;
import com.galtenex.am.dto.bean.UCMUserTO;
import com.galtenex.am.server.IServerContext;

import java.util.List;

public interface IUCMConnector {

	public void initialize(IServerContext context, IPasswordTargetResource repository);
	
	public interface IRetrieveTargetResourceCredentials extends IUCMConnector {
		public List<UCMUserTO> retrieveTargetResourceCredentials(IUCMCredential credential);
	}
	
	public interface IRetrieveTargetResourceGroups extends IUCMConnector {
		public List<UCMGroupTO> retrieveTargetResourceGroups(IUCMCredential credential);
	}

	public interface IVerifyLogin extends IUCMConnector {
		public void verifyLogin(IUCMCredential credential);
	}

	public interface IResetPassword extends IUCMConnector {
		public void resetPassword(IUCMCredential credential, Password newPassword);
	}

	public interface IChangePassword extends IUCMConnector {
		public void changePassword(IUCMCredential credential, Password newPassword);
	}

	public interface ITestConnection extends IUCMConnector {
		public void testConnection();
	}
}

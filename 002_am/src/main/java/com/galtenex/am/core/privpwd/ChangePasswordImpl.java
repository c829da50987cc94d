/*
 * Authenticates a user against a remote UCP web service and, on request, changes that user's
 * password there. The methods are static and share no state except the logger. AcsVerifyLogin
 * takes the user id and clear-text password from a credential and passes them to
 * AcsTestConnection. AcsChangePassword repeats the same authentication on its own stub before
 * asking the service for the change. Each method builds an https endpoint from host and port, and
 * any failure reaches the caller as a CredChangePwdException.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.privpwd.ACSObject.ResponseType;
import com.galtenex.am.core.privpwd.ACSObject.StatusCodeType;
import com.galtenex.am.core.privpwd.ACSObject.UCPProxy;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.exception.UCMException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;

public class ChangePasswordImpl {

	private static Logger logger = Logger.getLogger(ChangePasswordImpl.class);

	public static void AcsVerifyLogin(String host, String port, IUCMCredential cred)
			throws RemoteException, ServiceException {
		// cred and its password are dereferenced here, outside any try block, so a null surfaces
		// as a NullPointerException rather than a CredChangePwdException.
		String userId = cred.getUserId();
		String oldpassword = cred.getPassword().getClearValue();

		AcsTestConnection(host, port, userId, oldpassword);

	}

	public static void AcsTestConnection(String host, String port, String userId,
			String oldpassword) throws RemoteException, ServiceException {
		try {
			// Only host and port vary in the address, and the path is fixed. The port string is
			// appended as given, with no numeric check.
			StringBuilder targetURL = new StringBuilder("https://");
			targetURL.append(host).append(":").append(port).append("/PI/services/UCP");
			UCPProxy stub = new UCPProxy(targetURL.toString());
			ResponseType responseType = stub.authenticateUser(userId, oldpassword);
			// Any status other than success counts as failure. The exception thrown in this branch
			// is caught by the catch below and wrapped again, so callers see the generic message
			// with this exception as its cause.
			if (responseType.getStatus() != StatusCodeType.success) {
				logger.error("ACS authentication failed! Please check configuration for host{"
						+ "host=" + host + "}, port{" + port + "}, userId{" + userId
						+ "} and password!");
				throw new UCMException.CredChangePwdException("ACS authentication failed! Please check "
						+ "configuration for host{" + "host=" + host + "}, port{" + port
						+ "}, userId{" + userId + "} and password!");
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Successfully authenticate to acs system, host=" + host
							+ ", port=" + port + ", userId=" + userId);
				}
			}
		} catch (Exception e) {
			logger.error("ACS authentication failed!", e);
			throw new UCMException.CredChangePwdException("ACS authentication failed!", e);
		}

	}

	public static void AcsChangePassword(String host, String port, IUCMCredential cred,
			Password newpassword) throws RemoteException, ServiceException {
		try {

			// Unlike AcsVerifyLogin, cred, its password and newpassword are read inside the try,
			// so a null among them is reported as a change-password failure.
			String userId = cred.getUserId();
			String oldpassword = cred.getPassword().getClearValue();
			String newpassword2 = newpassword.getClearValue();
			StringBuilder targetURL = new StringBuilder("https://");
			targetURL.append(host).append(":").append(port).append("/PI/services/UCP");
			UCPProxy stub = new UCPProxy(targetURL.toString());
			// Logs in with the old password on the same stub first. The change call below runs
			// only if this succeeds, so a wrong old password stops the method before any change is
			// attempted.
			ResponseType responseType = stub.authenticateUser(userId, oldpassword);
			if (responseType.getStatus() != StatusCodeType.success) {
				logger.error("UCP Change Password Failed, Please check configuration for host{"
						+ "host=" + host + "}, port{" + port + "}, userId{" + userId
						+ "} and password!");
				throw new UCMException.CredChangePwdException("UCP Change Password Failed, Please "
						+ "check configuration for host{" + "host=" + host + "}, port{" + port
						+ "}, userId{" + userId + "} and password!");
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Successfully login to acs system, host=" + host + ", port="
							+ port + ", userId=" + userId);
				}
			}

			// The service receives both the old and the new clear-text password. A non-success
			// status here means the change was refused after a successful login.
			responseType = stub.changeUserPass(userId, oldpassword, newpassword2);
			if (responseType.getStatus() != StatusCodeType.success) {
				logger.error("UCP Change Password Failed, Please check configuration for host{"
						+ "host=" + host + "}, port{" + port + "}, userId{" + userId
						+ "} and password!");
				throw new UCMException.CredChangePwdException("UCP Change Password Failed, Please "
						+ "check configuration for host{" + "host=" + host + "}, port{" + port
						+ "}, userId{" + userId + "} and password!");
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("UCP Change password success, host=" + host + ", port=" + port
							+ ", userId=" + userId);
				}
			}
		} catch (Exception e) {
			logger.error("UCP Change Password Failed", e);
			throw new UCMException.CredChangePwdException("UCP Change Password Failed", e);
		}

	}
}

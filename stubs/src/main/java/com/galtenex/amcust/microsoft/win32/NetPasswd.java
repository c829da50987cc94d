// Stand-in for the NetPasswd customer extension (com.galtenex.amcust.microsoft.win32.NetPasswd):
// a native Windows library that logs on to a Windows host, changes or resets an account password
// there and logs off. This stand-in has no Windows network API to call, so every operation fails:
// it returns false and puts the reason in errMsg[0].
package com.galtenex.amcust.microsoft.win32;

public class NetPasswd {

	private NetPasswd() {
	}

	/**
	 * Changes the password of loginId on server from oldPassword to newPassword.
	 *
	 * @param errMsg errMsg[0] receives the reason of a failure
	 * @return true when the password was changed
	 */
	public static boolean netChangePassword(String server, String loginId, String oldPassword, String newPassword, String[] errMsg) {
		return unavailable("change the password of " + loginId + " on " + server, errMsg);
	}

	/**
	 * Sets the password of loginId on server to newPassword, as an administrator logged on with
	 * netLogon.
	 *
	 * @param errMsg errMsg[0] receives the reason of a failure
	 * @return true when the password was set
	 */
	public static boolean netResetPassword(String server, String loginId, String newPassword, String[] errMsg) {
		return unavailable("reset the password of " + loginId + " on " + server, errMsg);
	}

	/**
	 * Logs on to server as loginId.
	 *
	 * @param errMsg errMsg[0] receives the reason of a failure
	 * @return true when logged on
	 */
	public static boolean netLogon(String server, String loginId, String password, String[] errMsg) {
		return unavailable("log on to " + server + " as " + loginId, errMsg);
	}

	/**
	 * Logs off from server.
	 *
	 * @param errMsg errMsg[0] receives the reason of a failure
	 * @return true when logged off
	 */
	public static boolean netLogoff(String server, String[] errMsg) {
		return unavailable("log off from " + server, errMsg);
	}

	private static boolean unavailable(String operation, String[] errMsg) {
		if (errMsg != null && errMsg.length > 0) {
			errMsg[0] = "Cannot " + operation + ": the Windows network API is not available";
		}
		return false;
	}
}

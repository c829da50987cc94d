/*
 * Declares static native methods whose bodies live in a platform library loaded when the class is
 * first initialized. The Java side holds no state and only passes host names, user names,
 * passwords, flags and String arrays through.
 */
package com.galtenex.am.core.privpwd;

public class WinNetPasswd {
	static {
		// System.mapLibraryName turns this name into a platform file name. If that library cannot
		// be found, class initialization fails with UnsatisfiedLinkError and none of these methods
		// can be called.
		System.loadLibrary("com.galtenex.am.core.privpwd.WinNetPasswd");
	}

	/**
	 * The six methods from here to netListGroups return a boolean, and the rest return an int
	 * whose values the native code defines.
	 */
	public native static boolean netLogon(String host, String user, String password, String[] output);
	public native static boolean netLogoff(String host, String[] output);
	public native static boolean netResetPassword(String host, String user, String password, String[] output);
	public native static boolean netChangePassword(String host, String user, String oldPw, String newPw, String[] output);
	public native static boolean netListUsers(String host, String domain, String[] output, String[] output2);
	public native static boolean netListGroups(String host, String[] output, String[] output2);

	public native static int netTaskChangeCredential(String host, String taskPath, String userName, String password, String certifiedUserName, String[] output);
	public native static int netServiceChangeCredential(
			String host,
			String serviceName,
			String password,
			String[] output
			);

	public native static int netUserEnable(
			String host,
			String userName,
			boolean enable,
			String[] output);


	public native static int netUserExpirePwd(
			String host,
			String userName,
			boolean expire,
			String[] output);

	public native static int netUserLockoutReset(
			String host,
			String userName,
			String[] output);
	
	public native static int netUserCanChangePwd(
			String host,
			String userName,
			boolean canChange,
			String[] output);
	
	public native static int netUserChgPwdNextLogon(
			String host,
			String userName,
			boolean mustChange,
			String[] output);

}

/*
 * Declares a thin Java interface to a PKCS#11 library. newContext creates the opaque context that
 * C_Initialize and C_Finalize take. newSessionHandle creates a handle that C_OpenSession fills and
 * the other session calls use. Each call returns the PKCS#11 return code as an int, and callers
 * treat zero as success.
 */
package com.galtenex.am.util.hsm;

import java.io.ByteArrayOutputStream;

public interface IPkcs11Native {

	// PKCS#11 session flags
	static final int CKF_RW_SESSION = 2;
	static final int CKF_SERIAL_SESSION = 4;

	static abstract class Context {}
	static abstract class CK_SESSION_HANDLE {}

	static interface EventCallback {
		public int onEvent (CK_SESSION_HANDLE session, long event, Object application);
	}

	public Context newContext (Object arg);
	public CK_SESSION_HANDLE newSessionHandle(Context c);

	public int C_Initialize (Context c);
	public int C_Finalize (Context c);
	public int C_OpenSession (int slotId, long flags, Object application, EventCallback notify, CK_SESSION_HANDLE session);
	public int C_CloseSession (CK_SESSION_HANDLE session);
	public int C_Digest (CK_SESSION_HANDLE session, byte[] data, ByteArrayOutputStream out);
	public int C_Login (CK_SESSION_HANDLE session, int userType, String pin);
	public int C_Logout (CK_SESSION_HANDLE session);
}

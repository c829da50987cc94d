/*
 * Implements IPkcs11Native with native methods from the Pkcs11NativeJNI library, loaded when the
 * class loads. Library loading is shared across the process: a static map keyed by library name
 * records each library's state, handle and reference count under a class-wide lock. C_Initialize
 * therefore loads a library once and lets later contexts reuse its handle, and C_Finalize unloads
 * it when the count drops to zero. A failed load stays in the map, so later initializations with
 * the same name fail at once without calling native code.
 */
package com.galtenex.am.util.hsm;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class Pkcs11NativeJNI implements IPkcs11Native {

	/**
	 * libname is the key into the shared map; Pkcs11Lib_ptr holds the handle read back after
	 * C_Initialize_Internal, and errmsg is used in the failure message.
	 */
	public class CtxImpl extends Context {
		private String libname;
		private long Pkcs11Lib_ptr;
		private String errmsg;
		public String toString() {
			return super.toString() + ":<" + libname + ">:0x" + Long.toHexString(this.Pkcs11Lib_ptr);
		}
		private CtxImpl(String libname) {
			this.libname = libname;
		}
	}

	@Override
	public Context newContext (Object arg) {
		// The argument must be a String or null; any other type throws ClassCastException.
		return new CtxImpl((String) arg);
	}

	public class SessionHandleImpl extends CK_SESSION_HANDLE {
		private CtxImpl ctx;
		private long handle;
		private SessionHandleImpl(CtxImpl c) {
			this.ctx = c;
		}
		public String toString() {
			return super.toString() + ":0x" + Long.toHexString(this.handle);
		}
	}

	@Override
	public CK_SESSION_HANDLE newSessionHandle(Context c) {
		// Only contexts created by this class are accepted; any other Context type fails the cast.
		return new SessionHandleImpl((CtxImpl)c);
	}

	static {
		// initialize JNI
		System.loadLibrary("Pkcs11NativeJNI");
	}

	private static Logger logger = Logger.getLogger(Pkcs11NativeJNI.class);

	static final int S_RESET = 0;
	static final int S_INITIALIZED = 1;
	static final int S_FAILED = 2;

	/**
	 * There is one entry per library name, shared by every context that names it. refCount counts
	 * successful C_Initialize calls not yet matched by a C_Finalize.
	 */
	private static class LoadedLib {
		String libname;
		long Pkcs11Lib_ptr;
		volatile long refCount = 0;
		volatile int state = S_RESET;
		String msg;
		int rv;
	}

	private static HashMap<String, LoadedLib> libMap = new HashMap<String, LoadedLib>();

	@Override
	public int C_Initialize(Context c) {
		int rv = -1;
		CtxImpl cx = (CtxImpl) c;
		// The class lock serializes every load and unload, so the plain HashMap is never accessed
		// concurrently, and two callers cannot both load the same library.
		synchronized (Pkcs11NativeJNI.class) { // class-wide lock
			LoadedLib lib = libMap.get(cx.libname);
			if (lib == null) {
				lib = new LoadedLib();
				lib.libname = cx.libname;
				rv = C_Initialize_Internal(cx);
				if (rv == 0) {
					lib.state = S_INITIALIZED;
					lib.Pkcs11Lib_ptr = cx.Pkcs11Lib_ptr;
					lib.refCount ++;
					logger.info("Successfully loaded " + lib.libname + " handle=0x" + Long.toHexString(lib.Pkcs11Lib_ptr) + " referenceCount=" + lib.refCount);
				} else {
					lib.rv = rv;
					lib.state = S_FAILED;
					lib.msg = "Failed to initialize library=" + lib.libname + " 0x" + Integer.toHexString(rv) + " " + cx.errmsg;
					logger.error(lib.msg);
				}
				// Failed entries are stored too, so a later call with the same name gets the
				// cached rv and message instead of retrying.
				libMap.put(lib.libname, lib);
			} else {
				if (lib.state == S_INITIALIZED) {
					cx.Pkcs11Lib_ptr = lib.Pkcs11Lib_ptr;
					lib.refCount ++;
					rv = 0;
					logger.info("Already loaded " + lib.libname + " referenceCount=" + lib.refCount);
				} else {
					rv = lib.rv;
				}
			}
			// Any state other than initialized throws UnsatisfiedLinkError, so this method never
			// returns a nonzero rv.
			if (lib.state != S_INITIALIZED) {
				throw new UnsatisfiedLinkError(lib.msg);
			}
		}
		return rv;
	}

	public native int C_Initialize_Internal(Context c);

	@Override
	public int C_Finalize(Context c) {
		int rv = 0;
		CtxImpl cx = (CtxImpl) c;
		synchronized (Pkcs11NativeJNI.class) { // class-wide lock
			LoadedLib lib = libMap.get(cx.libname);
			if (lib != null) {
				// This guard keeps the count from going negative. For example, two initializations
				// give a count of 2; the first finalize leaves 1 and keeps the library, and the
				// second reaches 0 and unloads it.
				if (lib.refCount > 0) {
					lib.refCount --;
				}
				logger.info("Decremented " + lib.libname + " referenceCount=" + lib.refCount);
				if (lib.refCount == 0) {
					// A failed entry has a count of 0, so it is removed without a native finalize,
					// and the next C_Initialize for that name tries the load again.
					if (lib.state == S_INITIALIZED)
						rv = C_Finalize_Internal(c);
					libMap.remove(lib.libname);
					logger.info("Unloaded library " + lib.libname + " referenceCount=" + lib.refCount);
				}
			} else {
				logger.warn("Library " + cx.libname + " is not loaded");
			}
		}
		return rv;
	}

	public native int C_Finalize_Internal(Context c);

	@Override
	public native int C_OpenSession(int slotId, long flags, Object application, EventCallback notify, CK_SESSION_HANDLE session);

	@Override
	public native int C_CloseSession(CK_SESSION_HANDLE session);

	@Override
	public native int C_Digest(CK_SESSION_HANDLE session, byte[] data, ByteArrayOutputStream out);

	@Override
	public native int C_Login(CK_SESSION_HANDLE session, int userType, String pin);

	@Override
	public native int C_Logout(CK_SESSION_HANDLE session);

}

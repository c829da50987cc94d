/*
 * Sends function-module requests to an HSM through a PKCS#11 library: each request is packed into
 * a byte buffer and passed as the data of C_Digest, and the digest output is taken as the
 * response. The constructor either creates a given IPkcs11Native class or keeps a library name.
 * init then builds the context and initializes the library, exec opens one session per call, and
 * shutdown finalizes the library. init must run before exec or shutdown, because both use the
 * context and binding that init sets.
 */
package com.galtenex.am.util.hsm;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Pkcs11NativeHostComm implements IFMConsts, IHostCommApi {

	private IPkcs11Native pkcs11;
	private IPkcs11Native.Context pkcs11Ctx;
	private String libname;

	/**
	 * A Class argument is instantiated through its no-arg constructor and cast to IPkcs11Native.
	 * Checked exceptions are wrapped in JavaRuntimeException, while runtime ones, including the
	 * NullPointerException from a null argument, pass through unchanged.
	 */
	public Pkcs11NativeHostComm (Object libname) {
		try {
			if (libname instanceof Class) {
				Class cl = (Class) libname;
				this.pkcs11 = (IPkcs11Native) cl.newInstance();
			} else {
				this.libname = libname.toString();
			}
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			throw new SystemException.JavaRuntimeException(e);
		}
	}

	/**
	 * With a library name, the JNI binding is created here and given that name; with a supplied
	 * class, the module argument becomes the context argument instead. A nonzero C_Initialize
	 * result throws JavaRuntimeException, not HostCommException.
	 */
	public void init (IServerContext cx, Object module) throws HostCommException {
		if (this.pkcs11 == null) {
			this.pkcs11 = new Pkcs11NativeJNI();
			this.pkcs11Ctx = this.pkcs11.newContext(this.libname);
		} else {
			this.pkcs11Ctx = this.pkcs11.newContext(module);
		}
		int rv = this.pkcs11.C_Initialize(pkcs11Ctx);
		if (rv != 0) {
			throw new SystemException.JavaRuntimeException("C_Initialize failed: 0x" + Integer.toHexString(rv));
		}
	}

	public FMProtocol.FMRespMsg exec(int funcId, FMProtocol.FMParam[] params, int expectedRespBufferLen) throws HostCommException {
		ByteArrayOutputStream breq = new ByteArrayOutputStream();
		// Slot 0 is used unless a SlotId parameter is present; if several are present, the last
		// one wins.
		int slotID = 0;
		IPkcs11Native.CK_SESSION_HANDLE hSession = this.pkcs11.newSessionHandle(this.pkcs11Ctx);
		try {
			breq.write(1 /*version*/);
			FMProtocol.writeBE2(breq, funcId);
			FMProtocol.writeBE2(breq, 0xABBA); // CS tag
			FMProtocol.writeBE2(breq, 0); // length of csum
			for (int i = 0; i < params.length; i++) {
				FMProtocol.writeBE2(breq, params[i].id);
				FMProtocol.writeBE2(breq, params[i].data.length);
				breq.write(params[i].data);
				if (params[i].id == e2eefm_PARAM_SlotId) {
					// The slot number is read from the full length of the parameter's own bytes,
					// cast to short.
					slotID = FMProtocol.readBE(params[i].data, 0, (short)params[i].data.length);
				}
			}
			byte[] request = breq.toByteArray();
			// The same stream is reset and reused to collect the C_Digest output, so on failure it
			// holds whatever bytes the library wrote.
			breq.reset();
			// A fresh session is opened for every request and closed in the finally block, so no
			// session state carries from one request to the next.
			int rv = this.pkcs11.C_OpenSession(slotID, IPkcs11Native.CKF_RW_SESSION | IPkcs11Native.CKF_SERIAL_SESSION, null, null, hSession);
			checkRv(rv, "OpenSession");
			rv = this.pkcs11.C_Digest(hSession, request, breq);
			checkRv(rv, "C_Digest", breq);
			byte[] response = breq.toByteArray();
			FMProtocol.FMRespMsg fmres = new FMProtocol.FMRespMsg(0, response, response.length);
			breq.close();
			return fmres;
		}
		catch (IOException e) {
			throw new HostCommException("IOException in buffer", e);
		}
		finally {
			// C_CloseSession runs even if C_OpenSession failed, and its return code is ignored.
			if (hSession != null) {
				this.pkcs11.C_CloseSession(hSession);
			}
		}
	}

	private void checkRv(int rv, String message) throws HostCommException {
		checkRv(rv, message, null);
	}

	private void checkRv(int rv, String message, ByteArrayOutputStream breq) throws HostCommException {
		if (rv != 0) {
			String diagmsg = "";
			if (breq != null && breq.size() > 0) {
				// Any bytes the library wrote are decoded with the platform default charset and
				// added to the error text in parentheses.
				diagmsg = " (" + new String(breq.toByteArray()) + ")";
			}
			throw new HostCommException(message + ": error 0x" + Integer.toHexString(rv) + diagmsg, null);
		}
	}

	public void shutdown () {
		// The return code of C_Finalize is discarded.
		this.pkcs11.C_Finalize(this.pkcs11Ctx);
	}

}

package com.galtenex.am.util.hsm;

import com.galtenex.am.server.IServerContext;

/**
 * The interface for e2eefmhost and OTP HSM HostComm
 *
 */
public interface IHostCommApi {
	/**
	 * Must be called before exec. The module argument is used only when the implementation was
	 * built from a class rather than a library name.
	 */
	void init (IServerContext cx, Object module) throws HostCommException;
	FMProtocol.FMRespMsg exec(int funcId, FMProtocol.FMParam[] params, int expectedRespBufferLen) throws HostCommException;
	void shutdown();
}

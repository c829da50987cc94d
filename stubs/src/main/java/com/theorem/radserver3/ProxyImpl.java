// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): the proxy hook. The
// server makes one per Access-Request, gives it the logs and calls changeRequest; when the hook
// names a realm it added a ProxyTarget for (ProxyInfo.setTransparentProxy), the request goes to
// that RADIUS server and the hook's changeResponse shapes the answer sent back to the NAS; any
// other realm (such as the host realm) is handled locally by the access hook.
package com.theorem.radserver3;

public abstract class ProxyImpl {

	public abstract void logs(LogImpl svrLog, LogImpl dbgLog);

	public abstract void changeRequest(ProxyInfo prx) throws AccessDropException, AccessRejectException;

	public abstract void changeResponse(ProxyInfo prx) throws AccessDropException, AccessRejectException;
}

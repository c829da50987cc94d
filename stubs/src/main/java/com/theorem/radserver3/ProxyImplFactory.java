// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): makes the proxy hook
// that decides, for each Access-Request, where it is handled (RADIUSServer.setProxyImplFactory).
package com.theorem.radserver3;

public interface ProxyImplFactory {

	ProxyImpl createProxyImpl();
}

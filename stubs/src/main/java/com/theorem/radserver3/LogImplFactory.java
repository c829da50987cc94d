// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): makes the server's
// and the debug log (RADIUSServer.setServerLogImplFactory / setDebugLogImplFactory).
package com.theorem.radserver3;

public interface LogImplFactory {

	LogImpl createLogImpl();
}

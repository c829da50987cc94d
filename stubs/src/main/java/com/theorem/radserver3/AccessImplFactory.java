// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): makes the access hook
// the server hands each Access-Request to (RADIUSServer.setAccessImplFactory).
package com.theorem.radserver3;

public interface AccessImplFactory {

	AccessImpl createAccessImpl();
}

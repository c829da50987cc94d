// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): the access hook. The
// server makes one per Access-Request handled locally, gives it the logs, then calls authenticate:
// returning normally answers Access-Accept (with the attributes set on the AccessInfo),
// AccessRejectException answers Access-Reject, AccessDropException sends no answer.
package com.theorem.radserver3;

public abstract class AccessImpl {

	public abstract void logs(LogImpl svrLog, LogImpl dbgLog);

	public abstract void authenticate(AccessInfo ai) throws AccessDropException, AccessRejectException;
}

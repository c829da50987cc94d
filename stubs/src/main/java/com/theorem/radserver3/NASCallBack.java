// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): the NAS callback. The
// server asks it for a NAS when a request comes from an address missing from its NAS table; a null
// answer leaves the request unanswered.
package com.theorem.radserver3;

public abstract class NASCallBack {

	public abstract void logs(LogImpl svrLog, LogImpl dbgLog);

	public abstract NAS unknownNAS(NASInfo info);
}

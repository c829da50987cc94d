// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): makes the NAS
// callback the server asks about a NAS missing from its table (RADIUSServer.setNASCallBackFactory).
package com.theorem.radserver3;

public interface NASCallBackFactory {

	NASCallBack createNASCallBack();
}

// Stand-in for the VMware vSphere API (com.vmware.vim25.mo.ServerConnection): the session of
// a ServiceInstance, ended by logout().
package com.vmware.vim25.mo;

public class ServerConnection {

	/** The ServiceInstance stand-in never logs in, so there is no session to end. */
	public void logout() {
	}
}

// Stand-in for the VMware vSphere API (com.vmware.vim25.mo.ServiceInstance): the logged-in
// connection to an ESXi host or vCenter at its SDK URL. This stand-in speaks no vSphere SDK, so
// logging in fails with a RemoteException.
package com.vmware.vim25.mo;

import java.net.URL;
import java.rmi.RemoteException;

public class ServiceInstance {

	private final ServerConnection serverConnection = new ServerConnection();
	private final HostLocalAccountManager accountManager = new HostLocalAccountManager();

	public ServiceInstance(URL url, String username, String password, boolean ignoreCert) throws RemoteException {
		// password and ignoreCert go unused here; vijava logs in with them.
		throw new RemoteException("Cannot log in to " + url + " as " + username + ", no vSphere SDK client is available");
	}

	public HostLocalAccountManager getAccountManager() {
		return accountManager;
	}

	public ServerConnection getServerConnection() {
		return serverConnection;
	}
}

// Stand-in for the VMware vSphere API (com.vmware.vim25.mo.HostLocalAccountManager): the
// local accounts of an ESXi host. The ServiceInstance stand-in never logs in, so no host is
// reached and an update fails with a RuntimeFault.
package com.vmware.vim25.mo;

import java.rmi.RemoteException;

import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.HostAccountSpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.UserNotFound;

public class HostLocalAccountManager {

	public void updateUser(HostAccountSpec spec) throws AlreadyExists, UserNotFound, RuntimeFault, RemoteException {
		throw new RuntimeFault("Not logged in to any host");
	}
}

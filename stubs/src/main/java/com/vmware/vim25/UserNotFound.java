// Stand-in for the VMware vSphere API (com.vmware.vim25.UserNotFound): fault thrown when
// no account of that name exists on the host.
package com.vmware.vim25;

import java.rmi.RemoteException;

public class UserNotFound extends RemoteException {

	private static final long serialVersionUID = 1L;

	public UserNotFound(String message) {
		super(message);
	}
}

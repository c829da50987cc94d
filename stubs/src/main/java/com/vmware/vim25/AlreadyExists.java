// Stand-in for the VMware vSphere API (com.vmware.vim25.AlreadyExists): fault thrown when
// the account to create exists already.
package com.vmware.vim25;

import java.rmi.RemoteException;

public class AlreadyExists extends RemoteException {

	private static final long serialVersionUID = 1L;

	public AlreadyExists(String message) {
		super(message);
	}
}

// Stand-in for the VMware vSphere API (com.vmware.vim25.RuntimeFault): fault thrown when
// the host failed to carry out the request.
package com.vmware.vim25;

import java.rmi.RemoteException;

public class RuntimeFault extends RemoteException {

	private static final long serialVersionUID = 1L;

	public RuntimeFault(String message) {
		super(message);
	}
}

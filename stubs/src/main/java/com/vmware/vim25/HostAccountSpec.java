// Stand-in for the VMware vSphere API (com.vmware.vim25.HostAccountSpec): a host account
// to create or update, by id, with its password.
package com.vmware.vim25;

public class HostAccountSpec {

	private String id;
	private String password;

	public void setId(String id) {
		this.id = id;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

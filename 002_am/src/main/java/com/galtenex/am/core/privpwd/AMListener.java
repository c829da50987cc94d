package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.IUCMConstant;

/**
 * Listener for a login by either protocol: holds the SSH listener for SSH and the Telnet listener
 * for Telnet.
 */
public class AMListener {

	private AMSSHListener sshListener;
	private AMTelnetListener telnetListener;

	public AMListener(IUCMConstant.TargetResourceProtocol protocol) {
		// Exactly one listener is created and the other getter returns null. Any other protocol,
		// or null, leaves both null.
		if (protocol == IUCMConstant.TargetResourceProtocol.SSH) {
			sshListener = new AMSSHListener();
		} else if (protocol == IUCMConstant.TargetResourceProtocol.Telnet) {
			telnetListener = new AMTelnetListener();
		}
	}

	public AMSSHListener getAMSSHListener() {
		return sshListener;
	}

	public AMTelnetListener getAMTelnetListener() {
		return telnetListener;
	}
}

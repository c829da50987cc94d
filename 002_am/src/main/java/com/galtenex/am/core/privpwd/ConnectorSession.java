/*
 * Holds either an SSH or a Telnet session for a target, chosen by protocol. Only the field
 * matching the protocol is set; the other stays null.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.IUCMConstant;
import com.jscape.inet.ssh.SshSession;
import com.jscape.inet.telnet.TelnetSession;

public class ConnectorSession {
  
  private IUCMConstant.TargetResourceProtocol protocol;
  
  private SshSession sshSession;
  
  private TelnetSession telnetSession;
  
  /**
   * For Telnet only host and port are used; userId and password reach only the SSH session. Any
   * other protocol leaves both sessions null.
   */
  public ConnectorSession(IUCMConstant.TargetResourceProtocol protocol, String host, int port, String userId, String password) throws Exception {
    this.protocol = protocol;
    if (protocol == IUCMConstant.TargetResourceProtocol.Telnet) {
    	telnetSession = new TelnetSession(host, port);
    } else if (protocol == IUCMConstant.TargetResourceProtocol.SSH) {
    	sshSession = new SshSession(host, port, userId , password);
    }   
  }
  
  /**
   * Wraps an existing session object. Anything other than the two session types leaves the
   * protocol and both sessions null.
   */
  public ConnectorSession(Object session) {
	if (session instanceof SshSession) {
		protocol = IUCMConstant.TargetResourceProtocol.SSH;
		sshSession = (SshSession) session;
	} else if (session instanceof TelnetSession) {
		protocol = IUCMConstant.TargetResourceProtocol.Telnet;
		telnetSession = (TelnetSession) session;		
	}
  }
  
  public SshSession getSshSession() {
    return sshSession;
  }
  
  public TelnetSession getTelnetSession() {
    return telnetSession;
  }   
}

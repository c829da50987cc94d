/*
 * Opens SSH and Telnet shell sessions to a remote host with the jscape session classes, sends
 * commands that either wait for a prompt or do not, and disconnects the sessions. One instance
 * holds the timeout, the optional command terminator and the optional prompt charset, and applies
 * them to every session it opens and every send it makes. The login methods set the prompts and
 * terminator, attach a listener and connect. When a login fails, they check whether the listener
 * saw a connected message to tell a host or credential failure apart from a prompt timeout. The
 * protocol-neutral login, sendAndWait and disconnect methods route to the ssh or telnet variants
 * by protocol constant or by session type.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.util.MethodLogger;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UCMException;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.SshSession;
import com.jscape.inet.telnet.TelnetException;
import com.jscape.inet.telnet.TelnetSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class TelnetSshConnection {
    static Logger logger =Logger.getLogger(TelnetSshConnection.class);
    /**
     * Used for connect and for every send that waits; error messages report it with an ms unit.
     */
    private int timeout;
    /**
     * When null or empty, the session's own terminator is left as it is; otherwise it is set on
     * each session at login.
     */
    private String commandTerminator;
    /**
     * The two-argument constructor passes an empty string, which makes genString return prompts
     * unchanged.
     */
    private String charset;

    public TelnetSshConnection(int timeout, String commandTerminator)
    {
        this(timeout, commandTerminator, "");
    }

    public TelnetSshConnection(int timeout, String commandTerminator, String charset)
    {
    	this.timeout = timeout;
        this.commandTerminator = commandTerminator;
        this.charset = charset;
        logger.debug("Set charset: " + charset + ". timeout: " + timeout + ". commandTerminator: " + commandTerminator);
    }

    public SshSession sshLogin(AMSSHListener sshListener, String userId, String password, String host, int port, String shellPrompt, boolean disconnectAfterLogin)
            throws SystemException
    {
        // Passes isRegex false, so the shell prompt is matched as plain text.
        return sshLogin(sshListener, userId, password, host, port, shellPrompt, disconnectAfterLogin, false);
    }

    public SshSession sshLogin(AMSSHListener sshListener, String userId, String password, String host, int port, String shellPrompt, boolean disconnectAfterLogin, boolean isRegex) throws SystemException
    {
        MethodLogger ml = MethodLogger.enter(logger, "sshLogin", "@" + host);
        logger.info("sshLogin {User=" + userId + ",Host=" + host + ",Port=" + port + ",Timeout=" + timeout + "}");

        SshSession session = null;
        boolean isException = false;

        try
        {
            // Created inside the try so a constructor failure is still wrapped; session then stays
            // null, which sshDisconnect ignores.
            session = new SshSession(host, port, userId, password);
            logger.info("Set ShellPrompt: " + shellPrompt);
            if (isRegex)
            {
                session.setShellPrompt(shellPrompt, isRegex);
            } else
            {
                session.setShellPrompt(shellPrompt);
            }

            if (commandTerminator != null && commandTerminator.length() > 0)
            {
            	logger.info("Set CommandTerminator: " + commandTerminator);
                session.setCommandTerminator(commandTerminator);
            }

            // The listener is attached before connect so it records server output during login,
            // which the catch blocks below read.
            session.addSshListener(sshListener);
            session.connect(timeout);
            logger.info("login succesful");
            return session;

        }
        catch (SshException e)
        {

            // Marks the failure so the finally block disconnects the half-open session.
            isException = true;

            // An empty connected message means the listener never saw the server answer, so the
            // error blames host, port or credentials. Otherwise the connection came up but the
            // prompt did not match within the timeout, and the buffered server output is added to
            // show what arrived instead.
            if (sshListener.getConnectedMessage().trim().length() == 0)
            {
            	String msg = "sshLogin failed! Server is not up or Please check the hostname {Host=" + host + "}, port {Port=" + port + "}, username {" + userId + "} and password! ";
                logger.error(msg, e);
                throw new UCMException.CredVerificationException(msg, e);
            }
            else
            {
            	String msg = "sshLogin failed! Exceeded task timeout of " + timeout + "ms waiting for \""+shellPrompt+"\" prompt!\n Response from server : " + sshListener.getMessageBuffer();
                logger.error(msg, e);
                throw new UCMException.TargetResourceException.TimeoutWaitingPrompt( msg);
            }
        }
        catch (Exception e)   {

            isException = true;
            String msg = "Failed to do sshLogin, {Host=" + host + "}, port {Port=" + port + "}, username {" + userId + "} ";
            logger.error(msg, e);
            throw new UCMException(msg, e);

        }
        finally
        {
            // Runs after the return value is taken, so with disconnectAfterLogin the caller
            // receives a session that is already disconnected, which fits a one-off credential
            // check.
            if (isException || disconnectAfterLogin)
            {
                sshDisconnect(session);
            }

            // Cleared on every exit, after the catch blocks have copied the buffer into their
            // messages, so the buffer must be read before this point.
            sshListener.clearMessageBuffer();
            ml.exit();


        }

    }

    public void sshDisconnect(SshSession session)
    {
        if (session != null)
        {
            // Host, port and timeout are read back from the underlying Ssh object only for the
            // debug line.
            session.disconnect();
            if (logger.isDebugEnabled())
            {
            	logger.debug("sshDisconnect {Host=" + session.getSsh().getHostname() + ",Port=" + session.getSsh().getPort() + ",Timeout=" + session.getSsh().getTimeout() + "}");
            }

        }

    }

    // Re-encodes the prompt with the configured charset, if one is set.
    private String genString(String prompt) throws UnsupportedEncodingException{
    	// With a non-empty charset, the prompt's bytes are taken in that charset and decoded with
    	// the platform default charset; a null or empty charset returns the prompt as is.
    	if(charset != null && !charset.equals(""))
    		return new String( prompt.getBytes(charset));
    	return prompt;
    }

    public String sshSendAndWait(SshSession session, String cmd, String prompt, boolean isRegex) throws SshException
    {
        try
        	{
        	// Only the expected prompt is re-encoded, not cmd; an unknown charset name becomes an
        	// SshException, so callers handle one exception type.
        	String tmp = genString(prompt);
        	logger.info("sending: " + cmd + " | expecting: " + prompt);
        	// Blocks until the prompt, plain or regex, appears or the shared timeout passes.
        	String res = session.sendWait(cmd, tmp, isRegex, timeout);
    		logger.info("result: [" + res + "]");
    		return res;
		} catch (UnsupportedEncodingException e1) {
			throw new SshException(e1.getMessage(), e1);
		}
    	
    }
    
    public String sshSendAndWait(SshSession session, String cmd, String prompt, boolean isRegex, String title) throws SshException
    {
        try
        	{
        	String tmp = genString(prompt);
        	// Same as the four-argument form, but the log shows title in place of cmd and the
        	// response only as its length, for commands or replies that must stay out of logs.
        	logger.info("sending: " + title + " | expecting: " + prompt);
        	String res = session.sendWait(cmd, tmp, isRegex, timeout);
    		logger.info("result: [ " + confidentialContent(res) + " ]");
    		return res;
    		
		} catch (UnsupportedEncodingException e1) {
			throw new SshException(e1.getMessage(), e1);
		}
    	
    }


    public void sshSendNoWait(SshSession session, String cmd) throws IOException
    {
    	logger.info("sending: " + cmd);
        // Returns without waiting for any response or prompt.
        session.sendNoWait(cmd);
    }
    
    public void sshSendNoWait(SshSession session, String cmd, String title) throws IOException
    {
    	logger.info("sending: " + title);
        session.sendNoWait(cmd);
    }

    public String sshSend(SshSession session, String cmd) throws SshException
    {
    	logger.info("sending: " + cmd);
        // Unlike sshSendAndWait, no expected prompt is passed; only the shared timeout applies.
        return session.send(cmd, timeout);
    }

    public void sshSetShellPrompt(SshSession session, String shellPrompt)
    {
    	logger.info("Set ShellPrompt: " + shellPrompt);
        // Replaces the prompt set at login; no regex flag is passed to the setter.
        session.setShellPrompt(shellPrompt);
    }

    public TelnetSession telnetLogin(AMTelnetListener telnetListener, String userId, String password, String host, int port, String shellPrompt, String loginPrompt, String passwordPrompt, boolean disconnectAfterLogin)
            throws SystemException
    {
        // Defaults isRegex to true.
        return telnetLogin(telnetListener, userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, disconnectAfterLogin, true);
    }

    public TelnetSession telnetLogin(AMTelnetListener telnetListener, String userId, String password, String host, int port, String shellPrompt, String loginPrompt, String passwordPrompt, boolean disconnectAfterLogin, boolean isRegex)
            throws SystemException
    {
        // Passes isDefault true, so the shell prompt goes through the one-argument setter and
        // isRegex affects only the login and password prompts.
        return telnetLogin(telnetListener, userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, disconnectAfterLogin, isRegex, true);
    }

    public TelnetSession telnetLogin(AMTelnetListener telnetListener, String userId, String password, String host, int port, String shellPrompt, String loginPrompt, String passwordPrompt, boolean disconnectAfterLogin, boolean isRegex, boolean isDefault)
            throws SystemException
    {
        MethodLogger ml = MethodLogger.enter(logger, "telnetLogin", "@" + host);
        if(logger.isDebugEnabled())
            logger.debug("Start TelnetLogin. User: " + userId + ". Host: " +  host + ". Timeout: " + timeout);

        // The session is created and its shell prompt is set before the try, so a failure in these
        // steps propagates unwrapped and skips the finally block.
        TelnetSession session = new TelnetSession(host, port);
         session.addTelnetListener(telnetListener);

        if(isDefault) {
            telnetSetShellPrompt(session, shellPrompt);
        } else
        {
            telnetSetShellPrompt(session, shellPrompt, isRegex);
        }

        boolean isException = false;

        try
        {

            logger.info("Set LoginPrompt: " + loginPrompt);
            // The login and password prompts go through genString and honour isRegex; the shell
            // prompt set above does neither.
            session.setLoginPrompt(genString(loginPrompt), isRegex);

            logger.info("Set PasswordPrompt: " + passwordPrompt);
            session.setPasswordPrompt(genString(passwordPrompt), isRegex);

            if (commandTerminator != null && commandTerminator.length() > 0)
            {
            	logger.info("Set CommandTerminator: " + commandTerminator);
                session.setCommandTerminator(commandTerminator);
            }
            // Unlike SSH, the credentials are passed at connect rather than to the constructor.
            session.connect(userId, password, timeout);
            logger.info("login succesful");
            return session;

        }
        catch (TelnetException e)
        {

            isException = true;

            // Same split as sshLogin: no connected message points to host, port or credentials;
            // otherwise the prompt wait timed out, and this message does not say which prompt.
            if (telnetListener.getConnectedMessage().trim().length() == 0)
            {
            	String msg ="TelnetLogin failed! Server is not up or Please check the hostname {Host=" + host + "}, port {Port=" + port + "}, username {" + userId + "} and password!";
            	logger.error(msg, e);
                throw new UCMException.CredVerificationException(msg, e);
            }
            else
            {
            	String msg = "telnetLogin failed! Exceeded task timeout of "+timeout+"ms waiting for prompt!" + "\n Response from server : " + telnetListener.getMessageBuffer();
                logger.error(msg, e);
                throw new UCMException.TargetResourceException.TimeoutWaitingPrompt(msg);
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        catch (Exception e)
        {

            isException = true;
            String msg = "Failed to do telnetLogin, {Host=" + host + "}, port {Port=" + port + "}, username {" + userId + "} ";
            logger.error(msg, e);
            throw new UCMException(msg, e);

        }
        finally
        {
        	
            // As in sshLogin, a true disconnectAfterLogin means the returned session has already
            // been disconnected.
            if (isException || disconnectAfterLogin)
            {
            	
                telnetDisconnect(session);
            }

            telnetListener.clearMessageBuffer();
            ml.exit();
            

        }
    }

    public void telnetDisconnect(TelnetSession session)
    {
        if (session != null)
        {
            // Disconnect failures are logged and swallowed, so this method never throws
            // TelnetException.
            try
            {
                session.disconnect();
                if (logger.isDebugEnabled())
                {
                	logger.debug("telnetDisconnect {Host=" + session.getTelnet().getHostname() + ",Port=" + session.getTelnet().getPort() + ",Timeout=" + session.getTelnet().getTimeout() + "}");
                }

            }
            catch (TelnetException e)
            {
            	logger.error("telnetDisconnect failed!", e);
            }

        }
    }

    public String telnetSendAndWait(TelnetSession session, String cmd, String prompt, boolean isRegex) throws TelnetException
    {
        try {
            // An unknown charset is rethrown as TelnetException, so callers handle only that
            // checked type.
            String tmp = genString(prompt);
            logger.info("sending: " + cmd + " | expecting: " + prompt);
            String res = session.sendWait(cmd, tmp, isRegex, timeout);
            logger.info("result: [" + res + "]");
            return res;
        } catch (UnsupportedEncodingException e1) {
            throw new TelnetException(e1.getMessage(), e1);
        }

    }

    public String telnetSendAndWait(TelnetSession session, String cmd, String prompt, boolean isRegex, String title) throws TelnetException
    {
        try
        	{
        	// As the four-argument form, but title is logged in place of cmd and the response is
        	// masked to its length.
        	String tmp = genString(prompt);
        	logger.info("sending: " + title + " | expecting: " + prompt);
        	String res = session.sendWait(cmd, tmp, isRegex, timeout);
    		logger.info("result: [ " + confidentialContent(res) + " ]");
    		return res;

		} catch (UnsupportedEncodingException e1) {
			throw new TelnetException(e1.getMessage(), e1);
		}

    }

    public void telnetSendNoWait(TelnetSession session, String cmd) throws IOException
    {
    	logger.info("sending: " + cmd);
        session.sendNoWait(cmd);
    }
    
    public void telnetSendNoWait(TelnetSession session, String cmd, String title) throws IOException
    {
    	logger.info("sending: " + title);
        session.sendNoWait(cmd);
    }

    public String telnetSend(TelnetSession session, String cmd) throws IOException, TelnetException
    {
    	logger.info("sending: " + cmd);
        // Waits up to the shared timeout with no expected prompt given.
        return session.send(cmd, timeout);
    }

    public void telnetSetShellPrompt(TelnetSession session, String shellPrompt)
    {
    	logger.info("Set ShellPrompt: " + shellPrompt);
        session.setShellPrompt(shellPrompt);
    }

    public void telnetSetShellPrompt(TelnetSession session, String shellPrompt, boolean isRegex)
    {
    	logger.info("Set ShellPrompt: " + shellPrompt + ", regex: " + isRegex);
        session.setShellPrompt(shellPrompt, isRegex);
    }
    
    
    
    /**
     * Returns a ConnectorSession wrapping whichever session type the protocol selects. Both paths
     * treat prompts as regex, and Telnet passes isDefault false so its shell prompt is regex too.
     * A null listener gets the same protocol-not-supported error as an unknown protocol, and login
     * failures surface as the UCMExceptions from sshLogin or telnetLogin.
     */
    public ConnectorSession login(IUCMConstant.TargetResourceProtocol protocol, AMListener listener,String userId, String password, String host, int port, String shellPrompt, String loginPrompt, String passwordPrompt, boolean disconnectAfterLogin){
    	if(listener != null)
		{	
	    	if(protocol == IUCMConstant.TargetResourceProtocol.SSH)
	    	{
	    	    SshSession session = sshLogin(listener.getAMSSHListener(), userId, password, host, port, shellPrompt, disconnectAfterLogin, true);
	            return new ConnectorSession(session);		            
	    	}
	    	else if(protocol == IUCMConstant.TargetResourceProtocol.Telnet)
	    	{
	    		TelnetSession session = telnetLogin(listener.getAMTelnetListener(), userId, password, host, port, shellPrompt, loginPrompt, passwordPrompt, disconnectAfterLogin, true, false);
	    		return new ConnectorSession(session);
	    	
	    	}
	    	else{
	    		logger.error("Login failed, protocol not supported");
	    		throw new UCMException.CredVerificationException("Login failed, protocol not supported");                
	    	}
		}
    	else{
    		logger.error("Login failed, protocol not supported");
    		throw new UCMException.CredVerificationException("Login failed, protocol not supported");                
    	}
    }

    public String sendAndWait(IUCMConstant.TargetResourceProtocol protocol, ConnectorSession session, String cmd, String prompt, boolean isRegex) throws SshException, TelnetException{
    	// The protocol must match the session held by the ConnectorSession: SSH reads
    	// getSshSession and Telnet reads getTelnetSession. A null session or any other protocol
    	// throws CredVerificationException.
    	if(session != null && protocol == IUCMConstant.TargetResourceProtocol.SSH )
    	{
    		return sshSendAndWait(session.getSshSession(), cmd, prompt, isRegex);
    	}
    	else if(session != null && protocol == IUCMConstant.TargetResourceProtocol.Telnet)
    	{
    		return telnetSendAndWait(session.getTelnetSession(), cmd, prompt, isRegex);
    	}
    	else{
    		logger.error("Protocol not supported, protocol = "+protocol);
    		throw new UCMException.CredVerificationException("Protocol not supported, protocol = "+protocol);
    	}
    	
    }
    
    /**
     * Takes the raw SshSession or TelnetSession, not a ConnectorSession; null and any other type
     * are ignored.
     */
    public void disconnect(Object session){
    	if(session instanceof SshSession){
    			sshDisconnect((SshSession)session);
    	}
    	else if(session instanceof TelnetSession)
    	{	
    		telnetDisconnect((TelnetSession)session);
    	}
    }

    
    // Placeholder for logging, so the response content itself never reaches the log.
    private String confidentialContent(String content){
    	
         // For example, a 12-character reply logs as {confidential content, length=12}, and null
         // logs length=0.
         return "{confidential content, length=" + ( content != null ? content.length(): "0") + "}";
    }
    
}

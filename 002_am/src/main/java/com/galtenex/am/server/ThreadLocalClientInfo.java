/*
 * Gives each thread its own lazily created holder for details of the client being served, such as
 * addresses, user agent, client id and type, certificate and agent session identity. Code on the
 * same thread shares one instance through getInstance, and the values stay on that thread until
 * reset clears them.
 */
package com.galtenex.am.server;

import com.galtenex.am.dto.bean.IdName;

import java.security.cert.X509Certificate;

/**
 * <p>This is the class that stores client info on ThreadLocal,
 * such as clientId, userIPAddr, clientType and the client certificate.
 * </p>
 * 
 */

public class ThreadLocalClientInfo {
	
	/**
	 * One holder per thread; the holder itself is never removed from the ThreadLocal, only its
	 * fields are cleared by reset.
	 */
	private static ThreadLocal<ThreadLocalClientInfo> _tl = new ThreadLocal<ThreadLocalClientInfo>();
	
	private String serverURL;
	private String userIPAddr;
	private String userUserAgent;
	private String remoteAddr;
	private int clientType;
	private String clientId;
	private X509Certificate certificate;
	private IdName agentSessionIdentity;

	private ThreadLocalClientInfo() {
		
	}
	
	/**
	 * The first call on a thread creates the holder and later calls on that thread return the same
	 * object; other threads each get their own.
	 */
	public static final ThreadLocalClientInfo getInstance(){
		if ( _tl.get() == null )
			_tl.set(new ThreadLocalClientInfo());
		return _tl.get();
	}


	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getUserIPAddr() {
		return userIPAddr;
	}

	public void setUserIPAddr(String userIPAddr) {
		this.userIPAddr = userIPAddr;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	public void setAgentSessionIdentity(IdName agentSessionIdentity) {
		this.agentSessionIdentity = agentSessionIdentity;
	}

	public IdName getAgentSessionIdentity() {
		return agentSessionIdentity;
	}

	/**
	 * Clears the per-request fields, including remoteAddr, userUserAgent and agentSessionIdentity.
	 */
	public void reset() {
		// Because the holder outlives a request on a reused thread, values left here remain
		// visible to later work on that thread until this runs. clientType returns to 0 because it
		// is a primitive.
		clientId = null;
		userIPAddr = null;
		clientType = 0;
		certificate = null;
		serverURL = null;
		remoteAddr = null;
		userUserAgent = null;
		agentSessionIdentity = null;
	}

	public String getUserUserAgent() {
		return userUserAgent;
	}

	public void setUserUserAgent(String userUserAgent) {
		this.userUserAgent = userUserAgent;
	}	
}

/*
 * Holds one server context for the whole VM in a static field, set through setServerContext and
 * handed out by both getServiceContext methods.
 */
package com.galtenex.am.server;

import com.galtenex.am.dto.exception.BaseRuntimeException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The utility class for getting the service context associated with the VM.
 * 
 */
public class ServletUtil {
	
	private static IServerContext serverContext = null;
	
	private ServletUtil() {
		
	}

	public static IServerContext setServerContext(IServerContext newContext) {
		IServerContext prevContext = serverContext;
		serverContext = newContext;
		// The assertion runs only when assertions are enabled; otherwise a second call replaces
		// the context and returns the one it displaced.
		assert prevContext == null : "There was already a ServerContext previously associated with VM, prevContext="+prevContext;
		return prevContext;
	}

	/**
	 * Returns null until a context has been set.
	 */
	public static IServiceContext getServiceContext() {
		return serverContext;
	}

	/**
	 * Returns the same VM-wide context whatever servlet or request is passed, but, unlike the
	 * no-argument form, fails when none is set.
	 */
	public static IServiceContext getServiceContext(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) {
		if(serverContext == null) {
			throw new BaseRuntimeException("There is no ServiceContext associated with VM");
		}
		return serverContext;
	}
}

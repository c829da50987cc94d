package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.api.API;

/**
 * To get an {@link IdmService} using {@link API.Proxy}
 * 
 */
public class IdmServiceFactory {
	
	/**
	 * Obtains an instance of <code>IdmService</code> using a reference to 
	 * a <code>API.Proxy</code> instance.
	 
 	 * @param p - the proxy
	 * @return the service
	 */
	public static IdmService getIdmService(API.Proxy p) {
		// Each call builds a new client bound to the given proxy, so instances are not shared or
		// cached between callers.
		return new IdmServiceImpl (p);
	}
	
}

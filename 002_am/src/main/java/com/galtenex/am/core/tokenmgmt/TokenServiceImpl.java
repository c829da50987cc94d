/*
 * Keeps a process-wide registry of token vendor handlers keyed by vendor id. Lookups fall back to
 * the module handler that the server context finds for a token, and fail with MethodNotSupported
 * when neither is found. Token services come from the server context rather than from this
 * registry.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.J2seServerContext;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class TokenServiceImpl {

	public static class TokenVendorHandlerFactory {

		private static TokenVendorHandlerFactory instance = new TokenVendorHandlerFactory();

		public static TokenVendorHandlerFactory getInstance() {
			return instance;
		}

		/**
		 * Shared static map; writes go through the synchronized add method, but reads do not lock.
		 */
		private static HashMap<String, ITokenVendorHandler> handlers = new HashMap<String, ITokenVendorHandler>();

		public static synchronized void addTokenVendorHandler(String vendorId, ITokenVendorHandler h) {
			handlers.put(vendorId, h);
		}

		/**
		 * Returns null for an unknown or unregistered vendor, with no fallback.
		 */
		public static ITokenVendorHandler getHandler(String vendorId) {
			return handlers.get(vendorId);
		}

		private static Logger logger = Logger.getLogger(TokenVendorHandlerFactory.class);

		/**
		 * A null vendorId still falls back when a token is given; with neither a handler nor a
		 * token, it throws.
		 */
		public static ITokenVendorHandler getHandler(String vendorId, Token tok) {
			ITokenVendorHandler h = handlers.get(vendorId);
			if (h == null) {
				// When vendorId is null, the token serial number, or a dash, is logged in its
				// place.
				logger.warn("No token vendor handler found for vendor=" + (vendorId != null ? vendorId : "- serNum=" + (tok != null ? tok.getSerialNum() : "-"))
						+ "; registered vendor handlers=" + (handlers != null ? handlers : "-"));
				if (tok != null) {
					// fall back to the module handler registered for the token
					h = (ITokenVendorHandler) J2seServerContext.getInstance().getModuleHandler(tok, false);
				}
			}
			if (h == null) {
				throw new SystemException.JavaRuntimeException.MethodNotSupported("No token vendor handler found for vendor=" + vendorId);
			}
			return h;
		}

	}

	/**
	 * Always returns the server context's single token service, whatever vendor id is passed.
	 */
	public static ITokenService getTokenService(String vendorId) {
		return J2seServerContext.getInstance().getTokenService();
	}

}

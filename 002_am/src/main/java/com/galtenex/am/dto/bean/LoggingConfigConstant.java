/*
 * Lists default logging settings as enum constants, each pairing a logger name with a level
 * string. The private constructor stores both values once per constant, and the two getters read
 * them back unchanged. Levels are kept as plain strings such as DEBUG or TRACE and are not parsed
 * or checked here.
 */
package com.galtenex.am.dto.bean;

/**
 * Default Logging Configuration constant
 */

public class LoggingConfigConstant {

	/**
	 * Default Logging Configuration
	 */
	public enum DefaultLoggingConfig {
		LOCAL_ASA_SERVICE("com.galtenex.accessmatrix.serviceapi5.LocalASAService", "DEBUG"),
		HIBERNATE_SQL("org.hibernate.SQL", "DEBUG"),
		HIBERNATE_TYPE("org.hibernate.type", "TRACE"),
		XML_RPC_SERVICE_TOKEN("com.galtenex.am.server.xmlrpc.XmlRpcTokenService", "DEBUG"),
		XML_RPC_SERVICE_AUTHN("com.galtenex.am.server.xmlrpc.XmlRpcAuthnService", "DEBUG"),
		XML_RPC_SERVICE_PASSWORD("com.galtenex.am.server.xmlrpc.XmlRpcPasswordService", "DEBUG"),
		XML_RPC_SERVICE_AUTHZ("com.galtenex.am.server.xmlrpc.XmlRpcAuthzService", "DEBUG"),
		/**
		 * Names the package that holds the four class loggers listed just before it, rather than a
		 * single class.
		 */
		XML_RPC_SERVICE("com.galtenex.am.server.xmlrpc", "DEBUG"),
		E2EE_SESSION_REPOISTORY("com.galtenex.am.core.auth.E2EESessionRepository", "DEBUG"),
		MEMORY_TOKEN_STORE("com.galtenex.am.core.tokenmgmt.MemoryTokenStore", "DEBUG"),
		SESSION_TOKEN("com.galtenex.am.core.auth.Session", "TRACE"),
		LDAP_INFO("com.galtenex.am.infra.LdapConnector", "DEBUG");

		/**
		 * Assigned only in the constructor and never changed afterwards, so each constant keeps
		 * the pair it was declared with.
		 */
		private String loggerName;
		private String level;
		
		/**
		 * New DefaultLoggingConfig enum 
		 * @param loggerName
		 * @param level
		 */
		private DefaultLoggingConfig(String loggerName, String level) {
			this.loggerName = loggerName;
			this.level = level;
		}

		/**
		 * Get LoggerName
		 * @return LoggerName
		 */
		public String getLoggerName() {
			return loggerName;
		}

		/**
		 * Get Level
		 * @return Level
		 */
		public String getLevel() {
			return level;
		}
	}

}

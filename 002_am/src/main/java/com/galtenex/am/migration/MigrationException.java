package com.galtenex.am.migration;

import com.galtenex.am.dto.exception.SystemException;

/**
 * Unchecked failure of the AM4 to AM5 migration; it ends the module or worker that throws it.
 */
public class MigrationException extends SystemException {

	private static final long serialVersionUID = 1L;

	public MigrationException(String message) {
		super(message);
	}

	/**
	 * The cause goes to SystemException as given, so the failure that led to this one stays
	 * attached.
	 */
	public MigrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The migration configuration or the ServiceAPI properties cannot be loaded or are incomplete.
	 */
	public static class ConfigurationException extends MigrationException {

		private static final long serialVersionUID = 1L;

		/**
		 * Both nested types extend MigrationException, so a handler that must tell them apart has
		 * to catch them before it.
		 */
		public ConfigurationException(String message) {
			super(message);
		}

		public ConfigurationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The ServiceAPI cannot be started to connect to AM4.
	 */
	public static class ConnectionException extends MigrationException {

		private static final long serialVersionUID = 1L;

		public ConnectionException(String message) {
			super(message);
		}

		public ConnectionException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}

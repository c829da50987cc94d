package com.galtenex.am.core.util.instruction;

/**
 * optionally implemented by top level instruction
 */
public interface ICallbacks {
	
	/**
	 * Called only after commit() has returned without throwing.
	 */
	public interface Success {
		void onSuccess() ;
	}
	
	/**
	 * Note the failure cause may be a runtime exception, error, or any other throwable.
	 * Casting to BaseException/BaseRuntimeException is dangerous.
	 *
	 */
	public interface Failure {
		/**
		 * Receives null when the failure was in cancel flow without a captured throwable.
		 */
		void onFailure(Throwable throwable) ;
	}
}

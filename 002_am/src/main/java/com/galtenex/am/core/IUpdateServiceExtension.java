package com.galtenex.am.core;

import java.util.Collection;
import java.util.Map;

/**
 * Extension interface to update service.
 */
public interface IUpdateServiceExtension {
	
	/**
	 * Operations related to workflow locking of objects using Update service.
	 */
	public interface WorkflowLock extends IUpdateServiceExtension {
		/**
		 * Lock objects.
		 * 
		 * <p>Implementations are expected to lock the objects only if create or update 
		 * permissions are available. Delete permissions are excluded.</p>
		 * 
		 * @param session the caller's session
		 * @param objectUuus set of objects uuid.
		 * @param token workflow lock token
		 * @param options pass any options
		 */
		public void lockObjects(ISession session, Collection<String> objectUuus, String token, Map<String,String> options);
		/**
		 * Unlock objects. 
		 * 
		 * <p>Update permissions to the caller are required to unlock the objects.</p>
		 * 
		 * @param session the caller's session
		 * @param objectUuus set of objects uuid.
		 * @param token must be same as the one used to lock objects.
		 * @param options pass any options
		 */
		public void unlockObjects(ISession session, Collection<String> objectUuus, String token, Map<String,String>options);
	
	}

}

package com.galtenex.am.core;

import com.galtenex.am.server.IServerContext;

import java.util.Map;

/**
 * Represents a class that can be saved, ie., the entry in the persistence provider is going to be committed.
 *
 */
public interface ISaveable extends IsSerializable {

	/**
	 * Called before the object implementing this interface is saved.
	 */
	interface OnBeforeSave {
		/**
		 * Runs before the save; the options map is passed in as it is.
		 */
		public void onBeforeSave(IServerContext serverContext, Map<String,String> options);
	}
}

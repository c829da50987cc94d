/*
 * Extends the event service with stop and a statistics map, and nests a factory that builds an
 * implementation by class name through reflection. The factory loads the class, checks that it
 * implements this interface, then calls its public constructor that takes a server context and a
 * Map. Any failure is logged and rethrown as a SystemException.JavaRuntimeException.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IEventService;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public interface IEventManager extends IEventService {
	public void stop();

	public Map<String, String> getStatistics();

	public static class Factory {
		private static Logger log = LogManager.getLogger(Factory.class);

		private Factory() {
			// Utility class
		}

		/**
		 * Example: a class that has only a no-argument constructor passes the type check, but
		 * getConstructor then throws NoSuchMethodException, which ends in the outer catch.
		 */
		public static IEventManager newInstance(String className, IServerContext serverContext,
				Map<String, String> params) {
			try {
				log.debug("Creating new EventManager, className=" + className);
				Class<?> clazz;
				try {
					clazz = Class.forName(className);
				} catch (ClassNotFoundException e) {
					throw new SystemException.JavaRuntimeException(
							"Failed to find class with className=" + className + ", msg=" + e.getMessage(), e);
				}
				if (!IEventManager.class.isAssignableFrom(clazz)) {
					String message = "The class " + clazz.getName() + " does not implement "
							+ IEventManager.class.getName() + ", className=" + className;
					throw new SystemException.JavaRuntimeException(message);
				}
				// asSubclass narrows the class so that newInstance yields an IEventManager without
				// a cast. The isAssignableFrom check above means this narrowing succeeds.
				Constructor<? extends IEventManager> constructor = clazz.asSubclass(IEventManager.class)
						.getConstructor(IServerContext.class, java.util.Map.class);
				IEventManager eventManager = constructor.newInstance(serverContext, params);
				log.info("Event Manager created, className=" + className + ", instance=" + eventManager);
				return eventManager;
			} catch (Exception e) {
				log.error("Failed to create new EventManager, because " + e.getMessage(), e);
				throw new SystemException.JavaRuntimeException(
						"Failed to create new EventManager, because " + e.getMessage(), e);
			}
		}
	}
}

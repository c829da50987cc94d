/*
 * Routes data-protection requests to the handler registered under a module ID and gives them all
 * the same error handling: a DataProtectionException is logged and rethrown as is, any other
 * exception is logged and wrapped in a new DataProtectionException. Handlers come from the server
 * context, and the generic lookup also checks that a handler implements the interface a call
 * needs. On construction, and again whenever a persistence Add or Modify event targets a data
 * protection module, it queries the modules whose PreloadKeys attribute is set and looks each one
 * up so its keys are loaded before the first request.
 */
package com.galtenex.am.core.dataprotect;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.DPClientConfig;
import com.galtenex.am.dto.bean.DPParams;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.DataProtectionException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DataProtectionService implements IDataProtectionService {
	
	private static final Logger log = LogManager.getLogger(DataProtectionService.class);

	private final IServerContext serverContext;

	public DataProtectionService(IServerContext serverContext) {
		this.serverContext = serverContext;

		// Preloading runs before the listener is registered below.
		preloadAsyncKeys();

		EventCategoryTypePair[] pairs = new EventCategoryTypePair[] { 
				EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.Add),
				EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.Modify) 
		};
		
		// The listener is notified for every Add or Modify persistence event and filters by target
		// class itself.
		serverContext.getEventService().addEventListener(pairs, new PreloadOnModification());
	}

	@Override
	public DPClientConfig getClientConfig(ISession session, String dPModuleId, long version, Map<String, String> params) throws DataProtectionException {
		// Checked before the try block, so whatever this check throws is not logged or wrapped by
		// the catches below.
		Preconditions.ensureParametersNotNull(session, dPModuleId);
		try {
			IDataProtectionHandler h = getHandler(dPModuleId);
			return h.getClientConfig(session, version, params);
		} catch(DataProtectionException x) {
			log.error("Exception in getDPClientConfig, moduleId=" + dPModuleId + ", msg=" + x.getMessage(), x);
			throw x;
		} catch(Exception x) {
			log.error("Exception in getDPClientConfig, moduleId=" + dPModuleId + ", msg=" + x.getMessage(), x);
			throw new DataProtectionException("Exception occured in getDPClientConfig, msg=" + x.getMessage(), x);
		}
	}

	@Override
	public byte[] decrypt(ISession session, String moduleId, String ciphertext, int pki, String ra, Map<String, String> params)
			throws DataProtectionException {
		Preconditions.ensureParametersNotNull(session, moduleId);
		try {
			// getHandler(String) already casts to IDataProtectionHandler, so this interface check
			// passes whenever that lookup succeeds.
			IDataProtectionHandler h = getHandler(moduleId, IDataProtectionHandler.class);
			return h.decrypt(session, ciphertext, pki, ra, params);
		} catch(DataProtectionException x) {
			log.error("Exception in decrypt, moduleId=" + moduleId + ", msg=" + x.getMessage(), x);
			throw x;
		} catch(Exception x) {
			log.error("Exception in decrypt, moduleId=" + moduleId + ", msg=" + x.getMessage(), x);
			throw new DataProtectionException("Exception occured in decrypt, msg=" + x.getMessage(), x);
		}
	}

	@Override
	public byte[] decrypt(ISession session, String moduleId, String ciphertext, Map<String, String> params) throws DataProtectionException {
		Preconditions.ensureParametersNotNull(session, moduleId);
		try {
			// This decrypt works only for modules whose handler also implements
			// UnidirectionalDataProtection; others fail with a DataProtectionException naming the
			// interface.
			UnidirectionalDataProtection h = getHandler(moduleId, UnidirectionalDataProtection.class);
			return h.decrypt(session, ciphertext, params);
		} catch(DataProtectionException x) {
			log.error("Exception in decrypt, moduleId=" + moduleId + ", msg=" + x.getMessage(), x);
			throw x;
		} catch(Exception x) {
			log.error("Exception in decrypt, moduleId=" + moduleId + ", msg=" + x.getMessage(), x);
			throw new DataProtectionException("Exception occured in decrypt, msg=" + x.getMessage(), x);
		}
	}
	
	@Override
	public DPParams getDPParams(ISession session, String moduleId, Map<String, String> params) throws DataProtectionException {
		Preconditions.ensureParametersNotNull(session, moduleId);
		try {
			IDataProtectionHandler h = getHandler(moduleId);
			return h.getDPParams(session, params);
		} catch(DataProtectionException x) {
			log.error("Exception in getDPParams, moduleId=" + moduleId + ", msg=" + x.getMessage(), x);
			throw x;
		} catch(Exception x) {
			log.error("Exception in getDPParams, moduleId=" + moduleId + ", msg=" + x.getMessage(), x);
			throw new DataProtectionException("Exception occured in getDPParams, msg=" + x.getMessage(), x);
		}
	}

	/**
	 * Resolves through the server context's registry for data protection modules; a missing
	 * handler becomes a DataProtectionException, so callers never receive null.
	 */
	public IDataProtectionHandler getHandler(String moduleId) throws DataProtectionException {
		IDataProtectionHandler h = (IDataProtectionHandler) serverContext.getModuleHandler(EnumConstant.ObjectClass.DataProtectionModule, moduleId);
		if(h == null) {
			throw new DataProtectionException("moduleId is invalid");
		}
		return h;
	}

	/**
	 * Checks the handler's runtime class against the requested interface before the unchecked
	 * cast, so a mismatch is reported as a DataProtectionException instead of a ClassCastException
	 * at the caller.
	 */
	public <E> E getHandler(String moduleId, Class<E> interfaz) throws DataProtectionException {
		IDataProtectionHandler h = getHandler(moduleId);
		if(!interfaz.isAssignableFrom(h.getClass())) {
			throw new DataProtectionException("The module " + moduleId + " does not implement: " + interfaz.getName() + "; thus, method is not supported");
		}
		return (E)h;
	}

	private void preloadAsyncKeys() {
		try {
			// Selects the IDs of data protection modules that have a PreloadKeys attribute row
			// whose persisted long value is 1.
			@SuppressWarnings("unchecked")
			Collection<String> idsToPreload = (Collection<String>) GenericRepository.getInstance().findByQuery(serverContext.getServerSession(), null, 
					"select m.id from " + EnumConstant.ObjectClass.DataProtectionModule + " m where m.UUID in " +
					"(select a.UUID from Attribute a where a.name=? and a.objectClass=? and a.longValueForPersistence=?)", 
					Arrays.asList(IDataProtectionModule.ATTR_PreloadKeys, EnumConstant.ObjectClass.DataProtectionModule, 1L), false, null);
			
			// A null result is handled like an empty one: there is nothing to load.
			if(idsToPreload == null || idsToPreload.isEmpty()) { return; }
			// looking up each handler makes the module load its keys
			for(String id : idsToPreload) {
				// Each lookup is isolated, so one failing module is logged as a warning and the
				// remaining modules are still loaded.
				try {
					this.getHandler(id);
				} catch (Throwable t) {
					log.warn("Exception occured when preloading keys for module id=" + id + ", exception=" + t.getClass().getName() + ", msg=" + t.getMessage(), t);
				}
			}
		} catch(Exception x) {
			// Exceptions from the query itself are only logged, so they do not propagate to the
			// constructor or to the event listener.
			log.error("Failed to preload async keys, msg=" + x.getMessage(), x);
		}
	}

	private class PreloadOnModification implements IEventListener {
		@Override
		public void eventReported(IEvent event) {
			// Every Add or Modify event on any module re-runs the full query and looks up all
			// flagged modules, not only the changed one.
			if(EnumConstant.ObjectClass.DataProtectionModule == event.getTargetClass()) {
				preloadAsyncKeys();
			}
		}
	}

}

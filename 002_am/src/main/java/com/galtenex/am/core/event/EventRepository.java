/*
 * Process-wide singleton that keeps recent message delivery results in an Ehcache cache keyed by
 * delivery search key. EventNotificationTask fills the cache through put.
 * queryDeliveryResultWithCache reads from the cache first and falls back to a query on Audit
 * notification records when the key is missing or has expired.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.dto.bean.DeliveryResult;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class EventRepository {

	private static final Logger logger = Logger.getLogger(EventRepository.class);

	private GenericRepository gr = new GenericRepository();
	private IServerContext serverContext = J2seServerContext.getInstance();

	private static final String EVENT_DELIVERY_RESUTL_CACHE_NAME = EventRepository.class.getName() + ".deliveryResult";

	/**
	 * Static, but assigned by prepareMainObjectCache, which the constructor runs during class
	 * initialisation.
	 */
	private static Cache eventDeliveryResultCache;

	/**
	 * Created eagerly, so loading this class needs J2seServerContext and its cache manager to be
	 * usable.
	 */
	private static final EventRepository eventRepository = new EventRepository();

	private EventRepository() {
		prepareMainObjectCache();
	}

	public void prepareMainObjectCache() {
		CacheManager singletonManager = serverContext.getCacheManager();

		// event delivery result cache
		eventDeliveryResultCache = singletonManager.getCache(EVENT_DELIVERY_RESUTL_CACHE_NAME);
		// An existing cache with this name is reused. Otherwise a new one is registered holding up
		// to 10000 in-memory elements, with no disk overflow, not eternal, and with time-to-live
		// and time-to-idle of 300 seconds.
		if (eventDeliveryResultCache == null) {
			eventDeliveryResultCache = new Cache(EVENT_DELIVERY_RESUTL_CACHE_NAME, 10000, false, false, 300, 300);
			singletonManager.addCache(eventDeliveryResultCache);
		}
		else {
			logger.debug("Existing event delivery result cache exists, cache=" + eventDeliveryResultCache);
		}
		logger.info("Event delivery result cache, cache=" + eventDeliveryResultCache);
	}
	
	public void put(String key, MessageDeliveryResult mdr){
		eventDeliveryResultCache.put(new Element(key, mdr));
	}

	public static EventRepository getInstance() {
		return eventRepository;
	}

	public DeliveryResult queryDeliveryResultWithCache(ISession session, String deliverySearchKey,
			Map<String, String> params) {
		// A null element covers both a key that was never cached and one that has expired. Both go
		// to the database query.
		Element el = eventDeliveryResultCache.get(deliverySearchKey);
		if (el == null) {
			logger.warn("DeliveryResult " + deliverySearchKey + " not found in cache !!! Get from DB instead");

			DeliveryResult result = queryDeliveryResult(session, deliverySearchKey, params);
			if (result == null) {
				logger.warn("DeliveryResult " + deliverySearchKey + " not found DB!!!");
			}
			return result;
		}
		else {
			// On a hit the cached MessageDeliveryResult is converted. A null conversion is
			// reported as ObjectNotFound rather than returned.
			MessageDeliveryResult mdr = (MessageDeliveryResult) el.getObjectValue();
			DeliveryResult deliveryResult = mdr.toDeliveryResult();
			if (deliveryResult == null) {
				throw new QueryException.ObjectNotFound();
			}
			return deliveryResult;
		}
	}

	public DeliveryResult queryDeliveryResult(ISession session, String deliverySearchKey, Map<String, String> params) {
		// do query
		List<Object> queryParams = new ArrayList<Object>();
		// Parameter order matches the placeholders: attr7Char64 gets the search key, then the
		// category, then the type.
		queryParams.add(deliverySearchKey);
		queryParams.add(EnumConstant.EventCategoryTO.Event);
		queryParams.add(EnumConstant.EventTypeTO.Notification);
		Collection<?> result = gr.findByQuery(session, null,
				"from Audit where attr7Char64 = ? and category = ? and type = ?", queryParams, false, params);
		DeliveryResult deliveryResult = null;

		// If several audit rows match, only the first one returned is used. No rows leaves the
		// result null.
		if (result.size() > 0) {
			IAudit audit = (IAudit) result.iterator().next();

			String[] attrNames = audit.retrieveAttributes(this.serverContext);

			// The DeliveryResult is filled from fixed audit columns. Their order must match the
			// DeliveryResult constructor's parameters.
			deliveryResult = new DeliveryResult(audit.getAttr5Char64(), audit.getAttr6Char64(), audit.getResultCode(),
					audit.getExtendedResultCode(), audit.getMessage(), audit.getAttr3Char32(), audit.getAttr4Char32());

			// Only String-valued audit attributes are copied. Others are skipped.
			for (String x : attrNames) {
				Object value = audit.getField(x);
				if (value instanceof String) {
					deliveryResult.setField(x, (String) value);
				}
			}

		}

		return deliveryResult;
	}
}

/*
 * Guards dynamic session cookies against replay using two counters per session. One is a
 * per-session usage count stored as a session attribute. The other is a global count cached by
 * session IId. renewDynamicCookie advances both and issues a new token, and getSessionToken
 * rejects a cookie whose counter has drifted more than usageWindow from the global one. init must
 * run first to create or reconfigure the cache and register the listener. Entries are dropped on
 * session expiry, idle timeout or logout, and by the hourly eviction task.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IEventListener;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class DynSesCookieImpl_UsageCounter
implements DynamicSessionCookieService.Implementer, IEventListener
{
	/**
	 * Global counter per session IId, holding a Long.
	 */
	private Cache iidCounterMap;
	private Logger logger = Logger.getLogger(getClass());
	final public static String CACHE_NAME_SESSION_COUNTER_MAP = "DynamicSession.counterMap";
	/**
	 * Session ends and logouts whose counters eventReported discards.
	 */
	private static EventCategoryTypePair[] eventFilters = 
	{
		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Session, EnumConstant.EventTypeTO.Expired),
		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Session, EnumConstant.EventTypeTO.IdleTimeout),
		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Authentication, EnumConstant.EventTypeTO.Logout)
	};
	
	/**
	 * Largest allowed gap between a cookie's count and the global count, in either direction.
	 */
	private long usageWindow = 5;
	
	@Override public void init(IServerContext cx) {
		// An idle time of 0 means entries expire only by time-to-live, which is set to the
		// domain's session lifetime; at most 100000 entries are held in memory.
		final int idleSecs, lifeTimeSecs, max = 100000;
		idleSecs = 0;
		lifeTimeSecs = cx.getDomain().getSessionLifeTimeInSeconds();

		iidCounterMap = cx.getCacheManager().getCache(CACHE_NAME_SESSION_COUNTER_MAP);
		if (iidCounterMap == null)
		{
			iidCounterMap = new Cache(CACHE_NAME_SESSION_COUNTER_MAP, max, false, false, lifeTimeSecs, idleSecs);
			cx.getCacheManager().addCache(iidCounterMap);
		}
		else {
			// A cache that already exists is reconfigured to the same expiry settings as a newly
			// created one.
			iidCounterMap.getCacheConfiguration().setEternal(false);
			iidCounterMap.getCacheConfiguration().setDiskPersistent(false);
			iidCounterMap.getCacheConfiguration().setTimeToIdleSeconds(idleSecs);
			iidCounterMap.getCacheConfiguration().setTimeToLiveSeconds(lifeTimeSecs);
		}
		
		cx.getEventService().addEventListener(eventFilters, this);

		Timer t = new Timer("DynSesCookieEvictor", true);
		// Expired entries are purged hourly, first run one hour after init; the Timer thread is
		// a daemon, so it never keeps the JVM up.
		t.scheduleAtFixedRate(
			new TimerTask() {
				@Override public void run()
				{
					logger.info("Eviction thread started ...");
					iidCounterMap.evictExpiredElements();
					logger.info("Eviction thread completed ...");
				}
			},
			60*60*1000, 60*60*1000);	// 1 hour
	}

	/**
	 * A missing attribute counts as 0; a non-numeric value makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private static long get_usage_count(Session s) {
		String usageValue = s.getAttribute("_dsc_ucnt");
		if (usageValue != null)
			return Long.parseLong(usageValue);
		return 0;
	}
	private static void set_usage_count(Session s, long c) {
		s.setAttribute("_dsc_ucnt", Long.toString(c));
	}

	/**
	 * A missing or evicted entry counts as 0.
	 */
	private long get_global_usage_count(Session s) {
		Element el = iidCounterMap.get(s.getIId());
		if (el != null)
			return (Long)el.getValue();
		return 0;
	}
	private void set_global_usage_count(Session s, long c) {
		Element el = new Element(s.getIId(), c);
		iidCounterMap.put(el);
	}

	
	@Override
	public String getSessionToken(String dynamicCookie)
	{
		Session ses = Session.restore(dynamicCookie, false);

		long c = get_usage_count(ses);
		long g = get_global_usage_count(ses); 
		
System.err.println(" --- dsc get g="+ g +" c="+ c);

		// With g=10 and c=4 the gap is 6 > 5, so the session is rejected; g=10 and c=15 fails the
		// mirror check below.
		if (g - c > usageWindow)
			throw new SystemException.SecurityException.SessionInvalid("Dynamic usage counter g=" + g + " - c=" + c + " exceeds window=" + usageWindow);
		if (c - g > usageWindow)
			throw new SystemException.SecurityException.SessionInvalid("Dynamic usage counter g=" + g + " - c=" + c + " exceeds window=" + usageWindow);
		
		// Only moves the global count forward; with c=12 and g=10 the cache is raised to 12 and
		// the cookie is accepted.
		if (c > g) {
			g = c;
			set_global_usage_count(ses, g);
		}
		
		// The cookie itself is returned as the session token.
		return dynamicCookie;
	}

	@Override
	public void removeDynamicCookie(String cookie)
	{
		Session ses = Session.restore(cookie, false);
		boolean b = iidCounterMap.remove(ses.getIId());

System.err.println(" --- dsc remove "+ b);
	}

	@Override 
	public void eventReported(IEvent event)
	{
		// Removes the IId's counter once the session ends, so a restored cookie later starts again
		// from a global count of 0.
		ISession s = event.getActorSession();
		Element el = iidCounterMap.get(s.getIId());
		if (el == null)
			return;
		iidCounterMap.remove(s.getIId());
		logger.info("Removed dynamic cookies for event=" + event.getCategory().name() + '.' + event.getType().name() + " iid="+ s.getIId() +": "+ el.getValue());
	}


	
	@Override
	public String renewDynamicCookie(String currentDynamicCookie, String sessionIid, String sessionToken)
	{
		// The service already rejects a null token, but this check also covers direct calls.
		if (sessionToken == null)
			throw new RuntimeException("!!!renew null sessionToken");

		Session ses = Session.restore(sessionToken, false);

		long c = get_usage_count(ses);
		long g = get_global_usage_count(ses); 
		
		// Takes the larger count plus one, so c=3 and g=5 both become 6; both counters are written
		// before the token is regenerated.
		if (c > g)
			g = c;
		g++;
		
		c = g;
		set_global_usage_count(ses, g);
		set_usage_count(ses, c);

System.err.println(" --- dsc renew g="+ g +" c="+ c);
		
		return ses.regenerateSessionToken();
	}
}

package com.galtenex.am.core.util;

import com.galtenex.am.core.IResponse;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.bean.ChallengeTO;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Per-thread timer for performance logs. Each lapse records the milliseconds since the previous
 * lapse (or since reset) under a name; the total is the time since reset. While the watch is
 * disabled, which is its initial state, lapses are not recorded.
 */
public class StopWatch {

	/** Prefix of the attribute names setInto writes. */
	private static final String ATTR_PREFIX = "StopWatch.";

	/**
	 * One watch per thread. It is never reset on its own, so a thread that is used again keeps its
	 * lapses and start time until reset is called.
	 */
	private static final ThreadLocal<StopWatch> instance = new ThreadLocal<StopWatch>() {
		@Override
		protected StopWatch initialValue() {
			return new StopWatch();
		}
	};

	private boolean enabled;

	/**
	 * Timing starts when the thread first calls getInstance, not when the watch is first enabled.
	 */
	private long startTime = System.currentTimeMillis();

	private long lastLapseTime = startTime;

	/** Milliseconds by lapse name, in the order first recorded; a repeated name adds up. */
	private final Map<String, Integer> lapses = new LinkedHashMap<String, Integer>();

	private StopWatch() {
	}

	/**
	 * The stop watch of the current thread.
	 */
	public static StopWatch getInstance() {
		return instance.get();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public StopWatch setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * Drops the recorded lapses and starts timing again from now.
	 */
	public StopWatch reset() {
		lapses.clear();
		startTime = System.currentTimeMillis();
		lastLapseTime = startTime;
		return this;
	}

	/**
	 * Records the time since the previous lapse under the name.
	 */
	public void lapse(String name) {
		if (!enabled) {
			return;
		}
		long now = System.currentTimeMillis();
		// After reset, lapses "a" at 10 ms and "b" at 25 ms record a=10 and b=15.
		add(name, now - lastLapseTime);
		lastLapseTime = now;
	}

	/**
	 * Records the time since the previous lapse under the name, and returns the milliseconds
	 * since reset, which it gives even when the watch is disabled.
	 */
	public int total(String name) {
		lapse(name);
		// Measured from reset even while disabled, when lapse has recorded nothing.
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Like total; when the watch is enabled, the log message goes to the logger at warn level if
	 * the total is over thresholdMillis, otherwise at debug level.
	 */
	public StopWatch totalAndLog(String name, int thresholdMillis, Logger logger) {
		int total = total(name);
		if (enabled) {
			// Strictly over: a total equal to the threshold logs at debug.
			if (total > thresholdMillis) {
				// getLogMsg reads the clock again, so the total it prints can be slightly larger
				// than the one just computed.
				logger.warn(getLogMsg());
			} else if (logger.isDebugEnabled()) {
				logger.debug(getLogMsg());
			}
		}
		return this;
	}

	/**
	 * For example "StopWatch total=25ms [a=10ms, b=15ms]".
	 */
	public String getLogMsg() {
		StringBuilder sb = new StringBuilder("StopWatch total=");
		sb.append(System.currentTimeMillis() - startTime).append("ms [");
		boolean first = true;
		for (Map.Entry<String, Integer> e : lapses.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			sb.append(e.getKey()).append('=').append(e.getValue()).append("ms");
			first = false;
		}
		return sb.append(']').toString();
	}

	/**
	 * A copy of the recorded lapses.
	 */
	public Map<String, Integer> getLapses() {
		return new LinkedHashMap<String, Integer>(lapses);
	}

	/**
	 * Puts each lapse into the response as an integer attribute named ATTR_PREFIX + lapse name.
	 */
	public void setInto(IResponse response) {
		for (Map.Entry<String, Integer> e : lapses.entrySet()) {
			response.setAttribute(ATTR_PREFIX + e.getKey(), e.getValue().intValue());
		}
	}

	/**
	 * As setInto(IResponse), for a transfer object.
	 */
	public void setInto(ChallengeTO to) {
		for (Map.Entry<String, Integer> e : lapses.entrySet()) {
			to.setAttribute(ATTR_PREFIX + e.getKey(), e.getValue().intValue());
		}
	}

	/**
	 * As setInto(IResponse), for the parameter map of a transfer object.
	 */
	public void setInto(Map<String, BasicType> params) {
		for (Map.Entry<String, Integer> e : lapses.entrySet()) {
			params.put(ATTR_PREFIX + e.getKey(), new BasicType(e.getValue().intValue()));
		}
	}

	private void add(String name, long millis) {
		Integer before = lapses.get(name);
		// A repeated name adds up: "a" for 10 ms and again for 5 ms gives a=15.
		lapses.put(name, (int) millis + (before != null ? before.intValue() : 0));
	}
}

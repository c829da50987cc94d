/*
 * Times one method call: enter records the start time and, at debug level, logs the method name
 * with its parameters joined by commas; exit stores the elapsed milliseconds returned by
 * getRespTimeMilis and logs them. Until exit runs, the reported time is zero.
 */
package com.galtenex.am.core.util;

import org.apache.log4j.Logger;

public class MethodLogger {

	private MethodLogger() {
	}
	
	public static MethodLogger enter(Logger logger, String method, String ... params) {
		MethodLogger ml = new MethodLogger();
		ml.method = method;
		ml.start = System.currentTimeMillis();
		ml.logger = logger;
		if (logger.isDebugEnabled()) {
			ml.logger.debug(method + " - entry," + ml.toString(params)); 
		}
		return ml;
	}
	
	public void exit() {
		long now = System.currentTimeMillis();
		// end holds the elapsed time, not a timestamp.
		this.end = now - this.start;
		if (this.logger.isDebugEnabled()) {
			this.logger.debug(this.method + " - exit, lapse(ms)=" + (now - this.start)); 			
		}
	}
	
	public long getRespTimeMilis() {
		return this.end;
	}
	
	private long start;
	private long end;
	private String method;
	private Logger logger;
	
	private StringBuffer mBuf = new StringBuffer();
	
	private String toString(String[] params) {
		mBuf.delete(0, mBuf.length());
		if (params == null || params.length == 0) {
			return mBuf.toString();
		}
		for (int i = 0; i < params.length; i++) {
			if (i > 0) mBuf.append(',');
			mBuf.append(params[i]);
		}
		return mBuf.toString();
	}
}

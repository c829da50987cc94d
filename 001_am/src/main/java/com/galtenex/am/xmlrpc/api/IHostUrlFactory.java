/*
 * Contract for handing out host URLs from a configured list, with HostUrl pairing each URL with
 * its position in that list. freeHostUrl and notifyHostUrlError take back a HostUrl of the kind
 * getHostUrl returns. NoAvailableHostUrlException gathers one line per failed host into its
 * message.
 */
package com.galtenex.am.xmlrpc.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public interface IHostUrlFactory {
	final public static class HostUrl {
		private URL url;
		private int index;
		
		public HostUrl(URL url, int index) {
			this.url = url;
			this.index = index;
		}
		
		public URL getUrl() {
			return url;
		}
		
		public int getIndex() {
			return index;
		}
	}

	static class NoAvailableHostUrlException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;

		private StringBuffer s;
		
		public NoAvailableHostUrlException() {
			super();
			s = new StringBuffer();
		}
		
		public void addHostUrlError(int index, URL u, Throwable t) {
			s.append("\n#").append(index).append(". ").append(u.toExternalForm());
			if (t != null) {
				s.append(", error: ").append(t.getClass().getName());
				if (t.getMessage() != null) {
					s.append(" - ").append(t.getMessage());
				}
			}
		}
		
		/**
		 * The only constructor passes no message to super, so with this class as shown the result
		 * is just the accumulated host entries.
		 */
		public String getMessage() {
			if (super.getMessage() != null) {
				return new StringBuffer().append(super.getMessage()).append(s.toString()).toString();
			} else {
				return s.toString();
			}
		}
	}
	
	public void init(String hllapi, String connectUrls[], int severeErrorThreshold, Properties properties)
			throws MalformedURLException;
	
	public void shutdown();
	
	public HostUrl getHostUrl(String preferredHostUrl)
			throws NoAvailableHostUrlException;
	
	public void freeHostUrl(String sessionId, HostUrl info);
	
	public void notifyHostUrlError(HostUrl info, Throwable t);
	
}

/*
 * Sends a one-off HTTP POST for health checks with commons-httpclient and reports the outcome as
 * an int. The check counts as enabled only when the HEALTH_CHECK_URL property holds a value longer
 * than six characters. doPost returns the real HTTP status, or one of the small SC_ codes when an
 * exception stops the request; those codes lie below the three-digit HTTP status range, so callers
 * can tell the two apart.
 */
package com.galtenex.am.xmlrpc.api;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

public class HealthCheckPoster {
	public static final int SC_HttpException=10;
	public static final int SC_IOException=11;
	public static final int SC_SocketTimeout=12;
	public static final int SC_ConnectionTimeout=14; 

	/**
	 * Returns false for null props or a missing property; for example, a six-character value is
	 * still disabled, and a seven-character one is enabled.
	 */
	static boolean isEnabled(Properties props) {
		if (props==null) {
			return false;
		}
		String v=props.getProperty(API.ProxyFactory.PROP_HEALTH_CHECK_URL);
		return v!=null && v.length()>6;
	};

	static String getHealthCheckUrl(Properties props) {
		return props!=null?
			props.getProperty(API.ProxyFactory.PROP_HEALTH_CHECK_URL):null;
	}

	/**
	*  params.put("responseBodyAsString", null) <br>
	*  params.put("responseBodyAsString", "false") <br>
	*  params.put("requestParams", new String[]{"name1", "value1",...}) <br>
	*  
	*  @return http status 
	*/
    public static int doPost(String hostUrl, String url, int timeoutSecond, Map params)
    {
    	// The true flag makes the connection manager close the connection once it is released, so
    	// nothing is kept between posts.
    	HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));
		// Seconds become milliseconds for both the wait for a connection and the socket read; for
		// example, 5 gives 5000 ms.
		client.getParams().setConnectionManagerTimeout(timeoutSecond*1000);
		client.getParams().setSoTimeout(timeoutSecond*1000);
		int code=0;
		PostMethod method = null;
		try {
			URL hostUrlValue = new URL(hostUrl);
	    	method = new PostMethod(url);	    	
			String[] requestParams=null;
			if (params!=null) {
		    	requestParams=(String[]) params.get("requestParams");
			}
			
			// requestParams is read as name, value pairs, so it needs an even length; for example,
			// {"a","1","b","2"} sets a=1 and b=2.
			for (int i=0; requestParams!=null && i<requestParams.length; i+=2 ) {
				method.setParameter(requestParams[i], requestParams[i+1]);
			}

	    	HostConfiguration hostConfig = new HostConfiguration( );
	    	// Only host, port and protocol are taken from hostUrl; the path comes from url given
	    	// to PostMethod.
	    	hostConfig.setHost(
	    			hostUrlValue.getHost(),
	    			hostUrlValue.getPort(),
	    			hostUrlValue.getProtocol() );
			code=client.executeMethod( hostConfig, method );
			if (params!=null) {
				// The body is written back only when the key already maps to a non-null value,
				// such as "false"; a null value fetches nothing.
				if (params.get("responseBodyAsString")!=null) {
					params.put("responseBodyAsString", method.getResponseBodyAsString());
				}
			}
		} catch (SocketTimeoutException e) {
			code=SC_SocketTimeout;
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			code=SC_ConnectionTimeout;
			e.printStackTrace();
		} catch (HttpException e) {
			code=SC_HttpException;
			e.printStackTrace();
		} catch (IOException e) {
			code=SC_IOException;
			e.printStackTrace();
		} catch (Throwable e) {
			// Any other failure leaves code at 0.
			e.printStackTrace();
		} finally {
			// Runs on every path, so the connection is released even after an exception.
			if (method!=null) method.releaseConnection();
		}
		return code;
	}
}

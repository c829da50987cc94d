/*
 * Sends one HTTP POST through Commons HttpClient and reduces the outcome to an int: the server's
 * status, or a local failure code from the constants below. Request parameters go in, and the
 * response body can come back, through one caller-owned map. Two helpers read a health-check URL
 * from Properties.
 */
package com.galtenex.am.xmlrpc.clientcore;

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

/** Hard-coded Error Codes for AuthManager API Calls
 */

public class AM1713 {
    /**
     * These codes are kept below the 100–599 HTTP range, so a local failure never looks like a
     * server reply.
     */
    public static final int SC_HttpException = 10;
    public static final int SC_IOException = 11;
    public static final int SC_SocketTimeout = 12;
    public static final int SC_ConnectionTimeout = 14;
    /**
     * True only when HEALTH_CHECK_URL is present and longer than six characters; a null Properties
     * counts as disabled.
     */
    static boolean isEnabled(Properties props){
        if (props==null) return false;
        String s = props.getProperty("HEALTH_CHECK_URL");
        return (s!=null && s.length()>6);
    }
    static String getHealthCheckUrl(Properties props){
        return (props!=null)?props.getProperty("HEALTH_CHECK_URL"):null;
    }
        /**
         * Only protocol, host and port are taken from hostUrl, while url is the request target.
         * requestParams must be a flat name/value array, e.g. {"a","1","b","2"} posts a=1 and b=2.
         */
        public static int doPost(String hostUrl, String url, int connTimeoutSecs, Map reqstRespns){
        HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
        // Seconds become milliseconds, e.g. 30 gives 30000, for both the connection-manager wait
        // and the socket read timeout.
        httpClient.getParams().setConnectionManagerTimeout(connTimeoutSecs*1000);
        httpClient.getParams().setSoTimeout(connTimeoutSecs*1000);
        int statusCode=0;
        PostMethod postMethod = null;
        try {
            URL hostURL = new URL(hostUrl);
            postMethod  = new PostMethod(url);
            String reqstParams[] = null;
            if (reqstRespns!=null) reqstParams=(String[])reqstRespns.get("requestParams");
            for (int i=0;reqstParams!=null && i<reqstParams.length;i+=2){
                postMethod.setParameter(reqstParams[i],reqstParams[i+1]);
            }
            HostConfiguration hc = new HostConfiguration();
            hc.setHost(hostURL.getHost(),hostURL.getPort(),hostURL.getProtocol());
            statusCode = httpClient.executeMethod(hc, postMethod);
            // The body is copied back only if the caller has already put a non-null value under
            // responseBodyAsString.
            if (reqstRespns!=null && reqstRespns.get("responseBodyAsString")!=null){
                reqstRespns.put("responseBodyAsString",postMethod.getResponseBodyAsString());
            }
        } catch (SocketTimeoutException e) {
            // The timeout and HttpException handlers must come before the IOException one, since
            // those types subclass it.
            statusCode=SC_SocketTimeout;
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            statusCode=SC_ConnectionTimeout;
            e.printStackTrace();
        } catch (HttpException e) {
            statusCode=SC_HttpException;
            e.printStackTrace();
        } catch (IOException e) {
            statusCode=SC_IOException;
            e.printStackTrace();
        } catch (Throwable e) {
            // Any other Throwable leaves the status at 0.
            e.printStackTrace();
        } finally {
            if (postMethod!=null) postMethod.releaseConnection();
        }
        return statusCode;
    }
  
}

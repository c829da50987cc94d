/*
 * Declares how a client gets a server URL for each XML-RPC method name, returns it afterwards and
 * reports errors on it. It is set up through init with a server name, a URL array, an SSL socket
 * factory, a pool size and properties, and it is torn down through shutdown. HostUrl pairs a URL
 * with an int index. The two nested exceptions collect one text line per host in their own buffer
 * and add those lines to the exception message.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public interface IHostUrlFactory {
    /**
     * Declares MalformedURLException, so an implementation may build or check URLs here and fail
     * before any host is handed out.
     */
    void init(String serverName, URL[] urls, SSLSocketFactory sslSocketFactory,
            int poolSize, Properties props) throws MalformedURLException;
    void shutdown();
    /**
     * NoAvailableHostUrlException is a RuntimeException, so callers are not forced to catch it
     * even though it is declared.
     */
    HostUrl getHostUrl(String methodName) throws NoAvailableHostUrlException;
    /**
     * Takes the same method name as getHostUrl, so a caller can hand back a HostUrl under the name
     * it was obtained with.
     */
    void freeHostUrl(String methodName, HostUrl hostUrl);
    void notifyHostUrlError(HostUrl hostUrl, Throwable cause);
    
    /**
     * Immutable holder: both fields are set only in the constructor and have no setters.
     */
    public final class HostUrl {
        private URL url;
        private int index;
        public HostUrl(URL url, int index) {
            super();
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
    /**
     * Has only the implicit no-arg constructor, so its message text is built from the buffer
     * below.
     */
    public static class NoAvailableHostUrlException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private StringBuffer s = new StringBuffer();
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS Z");
        /**
         * Appends a line of the form "\n#index. [time - ]url[ had encountered error: Class[ -
         * message]]". The time appears only when failedTime > 0, so 0 means no time was recorded.
         * For example, index 2, failedTime 0 and an IOException with message "refused" give "\n#2.
         * <url> had encountered error: java.io.IOException - refused". A null u throws
         * NullPointerException.
         */
        public void addHostUrlError(int index, URL u, Throwable t, long failedTime) {
            this.s.append("\n#").append(index).append(". ");
            if(failedTime > 0) {
                s.append(sdf.format(new Date(failedTime))).append(" - ");
            }
            this.s.append(u.toExternalForm());
            if(t != null) {
                this.s.append(" had encountered error: ").append(t.getClass().getName());
                if(t.getMessage() != null) {
                    this.s.append(" - ").append(t.getMessage());
                }
            }
        }
        /**
         * Uses the array position as the index and loops over urls.length, so errors and
         * failedTimes must be at least as long as urls or an ArrayIndexOutOfBoundsException is
         * thrown.
         */
        public void addHostsUrlErrors(URL[] urls, Throwable[] errors, long[] failedTimes) {
            for(int i = 0; i < urls.length; i++) {
                addHostUrlError(i, urls[i], errors[i], failedTimes[i]);
            }
        }
        /**
         * Each entry starts with a newline, so the host lines follow the header. With the no-arg
         * constructor the base message is null, so the fixed header is used.
         */
        public String getMessage() {
            if(super.getMessage() != null) {
                return new StringBuffer().append(super.getMessage()).append(s.toString()).toString(); 
            } else {
                return new StringBuffer().append("There are currently no hosts marked healthy: ").append(s.toString()).toString(); 
            }
        }
        /**
         * @return status from all hosts
         */
        public String getHostsErrorMessages() {
            return s.toString();
        }
    }
    /**
     * Uses the same entry format and message rule as NoAvailableHostUrlException but has no bulk
     * add and no raw accessor. It is package-private.
     */
    static class SSLTransportFactoryException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private StringBuffer s = new StringBuffer();
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS Z");
        public void addHostUrlError(int index, URL u, Throwable t, long failedTime) {
            this.s.append("\n#").append(index).append(". ");
            if(failedTime > 0) {
                s.append(sdf.format(new Date(failedTime))).append(" - ");
            }
            this.s.append(u.toExternalForm());
            if(t != null) {
                this.s.append(" had encountered error: ").append(t.getClass().getName());
                if(t.getMessage() != null) {
                    this.s.append(" - ").append(t.getMessage());
                }
            }
        }        
        public String getMessage() {
            if(super.getMessage() != null) {
                return new StringBuffer().append(super.getMessage()).append(s.toString()).toString(); 
            } else {
                return new StringBuffer().append("There are currently no hosts marked healthy: ").append(s.toString()).toString(); 
            }
        }
    }    
}

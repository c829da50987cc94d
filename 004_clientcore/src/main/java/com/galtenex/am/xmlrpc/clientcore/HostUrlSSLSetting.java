/*
 * Holds one host URL and the SSL keystore and truststore settings used with it. The constructor
 * sets every field, and after that the class only offers getters.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.net.MalformedURLException;
import java.net.URL;

public class HostUrlSSLSetting {
    public HostUrlSSLSetting(String url , String keystorePath, String keystorePwd, String keystoreAlias,
    		String truststorePath,String trustorePwd,boolean isUsingSSL) throws MalformedURLException{
    				// The URL is parsed first, so a malformed string throws MalformedURLException
    				// and no object is created. The remaining values are stored as given, with no
    				// checks for null.
    				this.url=new URL(url);
    				this.keystorePath=keystorePath;
    				this.keystorePwd = keystorePwd;
    				this.keystoreAlias = keystoreAlias;
    				this.trustorePwd=trustorePwd;
    				this.truststorePath=truststorePath;
    				this.isUsingSSL=isUsingSSL;
    }
    public boolean isUsingSSL() {
    	return isUsingSSL;
    }
    public URL getURL() {
        return url;
    }
    public String getKeystorePath() {
        return keystorePath;
    }
    public String getkeystorePwd() { 
        return keystorePwd;
    }
    public String getKeystoreAlias() { 
        return keystoreAlias;
    }
    public String getTruststorePath() {
        return truststorePath;
    }
    public String getTrustorePwd() { 
        return trustorePwd;
    }
    
    
	private String keystorePwd;
    private String keystoreAlias;
    private String keystorePath;
    private String truststorePath;
    private String trustorePwd;
    private URL url;
    private boolean isUsingSSL;
}

package com.galtenex.am.xmlrpc.clientcore;

/**
 * {@link TokenSpecTO} represents the token type models and their specification 
 * information.
 * 
 * <p>As a data transfer object, {@link TokenSpecTO} is agnostic to client 
 * programming development, messaging protocols and even platforms.<br>
 * Please refer to {@link DataTransferObject} the methods of which are
 * inherited.
 */
public class TokenSpecTO extends DataTransferObject
{
	/**
	 * HOTP urn using for token algorithm spec
	 */
	public static final String OATH_ALGO_HOTP = 
		"urn:ietf:params:xml:ns:keyprov:pskc:hotp";
	
	/**
	 * OATH TOTP urn using for token algorithm spec
	 */
	public static final String OATH_ALGO_TOTP = 
		"urn:ietf:params:xml:ns:keyprov:pskc:totp";
		
	/**
     * OATH OCRA urn using for token algorithm spec
     */
    public static final String OATH_ALGO_OCRA = 
        "urn:ietf:params:xml:ns:keyprov:pskc:ocra";
        
    /**
     * Token type specification; the algorithm is one of the three OATH_ALGO_ URN strings, though
     * setAlgorithm accepts any string.
     */
    public TokenSpecTO() { }

    /**
     * @return the application id
     */
    public String getAppId() { return getString("appId"); }
    
    /**
     * @antonym {@link #getAppId()}
     * @param appId
     */
    public void setAppId(String appId) { set("appId", appId); }
    
    /**
     * The authentication mode of the token.
     * 
     * @return authMode
     */
    public String getAuthMode() { return getString("authMode"); }
    
    /**
     * @antonym {@link #getAuthMode()}
     * @param authMode
     */
    public void setAuthMode(String authMode) { set("authMode", authMode); }
	
    /**
	 * Get the algorithm specification url. In OATH there are 3 algorithm
	 * definitions:
	 * 
	 * <ul>
	 * <li>HOTP = "urn:ietf:params:xml:ns:keyprov:pskc:hotp",</li>
	 * <li>TOTP = "urn:ietf:params:xml:ns:keyprov:pskc:totp",</li>
	 * <li>OCRA = "urn:ietf:params:xml:ns:keyprov:pskc:ocra"</li>
	 * </ul>
	 * 
	 * @return the specification url
	 */
	public String getAlgorithm() { return getString("algorithm"); }
	
	/**
	 * @antonym {@link #getAlgorithm()}
	 * @param algorithmUrl	the algorithm specification url
	 */
	public void setAlgorithm(String algorithmUrl) { set("algorithm", algorithmUrl); }
	
	/**
	 * OCRA Suite {CryptoFunction, DataInput}
     * An OCRA Suite indicates the cryptographic method and the data input to be used for response computation
     *          
     * @return the OCRA suite
     */
    public String getSuite() { return getString("suite"); }
    
    /**
     * @antonym {@link #getSuite()}
     * @param suite the OCRA suite string.
     */
    public void setSuite(String suite) { set("suite", suite); }
	
	/**
	 * The number of digits in the response.
	 * 
	 * @return the value of <tt>responseFormatLength</tt>.
	 */
	public int getResponseFormatLength() { return getint("responseFormatLength"); }
	
	/**
	 * @antonym {@link #getResponseFormatLength()}
	 * 
	 * @param responseFormatLength
	 */
	public void setResponseFormatLength(int responseFormatLength) { set("responseFormatLength", responseFormatLength); }
	
	/**
	 * @return the value of <tt>time</tt>.
	 */
	public int getTime() { return getint("time"); }
	
	/**
	 * @antonym {@link #getTime()}
	 * @param time
	 */
	public void setTime(int time) { set("time", time); }
	
	/**
	 * @return the value of <tt>timeInterval</tt>.
	 */
	public int getTimeInterval() { return getint("timeInterval"); }
	
	/**
	 * @antonym {@link #getTimeInterval()}
	 * @param timeInterval
	 */
	public void setTimeInterval(int timeInterval) { set("timeInterval", timeInterval); }
	
	/**
	 * The time-drift  
	 * 
	 * @return the value of <tt>timeDrift</tt>
	 */
	public int getTimeDrift() { return getint("timeDrift"); }
	
	/**
	 * @antonym {@link #getTimeDrift()}
	 * @param timeDrift
	 */
	public void setTimeDrift(int timeDrift) { set("timeDrift", timeDrift); }
	
	/**
	 * @return the value of <tt>counter</tt>
	 */
	public int getCounter() { return getint("counter"); }
	
	/**
	 * @antonym {@link #getCounter()}
	 * @param counter
	 */
	public void setCounter(int counter) { set("counter", counter); }
}

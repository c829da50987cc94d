package com.galtenex.am.xmlrpc.clientcore;

/**
 * {@link TokenSeedDataBean} is a generic webapi data bean representing a 
 * security token seed data. All webapi data beans are transfer 
 * object, helping client to use them messaging protocol agnostic. 
 * Please refer to {@link AbstractTransferObject} the methods of which are 
 * inherited.
 */
public abstract class TokenSeedDataBean extends AbstractTransferObject {
	
	/**
	 * Seed data for an OATH token; the private constructor means instances come only from
	 * newOATHTokenSeedBean, which fixes the vendor to OATH.
	 */
	public static class OATHTokenSeedBean extends TokenSeedDataBean {
		
		/**
		 * Values written under "algorithm" by newOATHTokenSeedBean; no check here ties the
		 * argument to these three.
		 */
		public static final int ALGO_TIME_BASED = 1;
        public static final int ALGO_EVENT_BASED = 2;
        public static final int ALGO_CHALLENGE_RESPONSE = 3;
        
        private OATHTokenSeedBean() {
        	set("vendor", "OATH");
        }
		
		/**
		 * Setters return this so calls can be chained after the factory.
		 */
		public OATHTokenSeedBean setManufacturer(String manufacturer) {
			set("manufacturer", manufacturer);
			return this;
		}
		
		public OATHTokenSeedBean setTime(int time) {
			set("time", time);
			return this;
		}
		
		public OATHTokenSeedBean setTimeDrift(int timeDrift) {
			set("timeDrift", timeDrift);
			return this;
		}
		
		public OATHTokenSeedBean setTimeInterval(int timeInterval) {
			set("timeInterval", timeInterval);
			return this;
		}
		
		public OATHTokenSeedBean setCounter(int counter) {
			set("counter", counter); 
			return this;
		}
		
		/**
		 * Stored under the key "respLength", not the method name.
		 */
		public OATHTokenSeedBean setResponseLength(int responseLength) {
			set("respLength", responseLength);
			return this;
		}
		
		/**
		 * The secret is passed as a hex string under "secretHex"; no decoding or validation
		 * happens here.
		 */
		public OATHTokenSeedBean setSecretHexEncoded(String hexString) {
			set("secretHex", hexString);
			return this;
		}
        
        public OATHTokenSeedBean setOcraSuite(String suite) {
            set("ocraSuite", suite);
            return this;
        }
	}
	
	/**
	 * Create an <tt>OATHTokenSeedBean</tt> object.
	 * 
	 * @param manufacturer 
	 * @param serialNo
	 * @param model
	 * @param algorithm One of the 3 <tt>ALGO_</tt> constants of {@link OATHTokenSeedBean}.
	 * 
	 * @return {@link OATHTokenSeedBean}
	 */
	public static OATHTokenSeedBean newOATHTokenSeedBean(
			String manufacturer, String serialNo, String model, int algorithm) {
		// Algorithm, serial number and model have no public setters, so the factory is the only
		// place they are written.
		OATHTokenSeedBean b = new OATHTokenSeedBean();
		b.setManufacturer(manufacturer);
		b.set("algorithm", algorithm);
		b.set("serialNo", serialNo);
		b.set("model", model);
		return b;
	}
}

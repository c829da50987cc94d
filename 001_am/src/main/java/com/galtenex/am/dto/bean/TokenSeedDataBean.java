/*
 * Abstract base for token seed data, with one concrete variant, OATHTokenSeedBean, which wraps a
 * clientcore TokenSeedDataBean.OATHTokenSeedBean held in the inherited $to field. New seeds are
 * made through the static newOATHTokenSeedBean factory, which asks the clientcore factory for an
 * object and wraps it. The fluent setters then store each seed attribute under a string key
 * through the inherited set method and return the same bean, so calls can be chained.
 * convertOATHTokenSeedBean rebuilds the clientcore object from the bean's map when $to is of
 * another type.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenSeedDataBean object
 */
public abstract class TokenSeedDataBean extends AbstractTransferObject { 
    
    
    public static class OATHTokenSeedBean extends TokenSeedDataBean {
        
        /**
         * This is the only constructor and it takes a clientcore object, so instances come from
         * this wrapping or from newOATHTokenSeedBean.
         */
        public OATHTokenSeedBean(com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean to) {        
            this.setFrom(to);
        }

        //deep conversion
        public com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean convertOATHTokenSeedBean() {
            // If $to is not the clientcore type, the current state is captured with toMap. A fresh
            // clientcore object is then made through its factory and filled from that map.
            if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean)) {
                Map map = this.toMap();
                this.$to = com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean.newOATHTokenSeedBean("", "", "", 0);
                this.$to.setFrom(map);
            }
            return (com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean)(this.$to);
        }

        //deep conversion
        public static com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean[] convertOATHTokenSeedBeans(TokenSeedDataBean.OATHTokenSeedBean[] beans) {
            // A null array gives null; a null element throws NullPointerException.
            if( beans == null ) {
                return null;
            }
            com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean[] tos = 
                new com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean[beans.length];
            for (int i = 0; i < tos.length; i++) {
                tos[i] = beans[i].convertOATHTokenSeedBean();
            }
            return tos;
        }

        //deep conversion
        public static TokenSeedDataBean.OATHTokenSeedBean[] readOATHTokenSeedBeans(com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean[] tos) {
            if ( tos == null ) {
                return null;
            }
            TokenSeedDataBean.OATHTokenSeedBean[] beans = new TokenSeedDataBean.OATHTokenSeedBean[tos.length];
            for(int i=0; i< beans.length; i++) {
                beans[i] = new TokenSeedDataBean.OATHTokenSeedBean(tos[i]);
            }
            return beans;
        }

        // ----------- Begins ----------------
        // aliases of OATHTokenSeedBean method
        public static final int ALGO_TIME_BASED = 1;
        public static final int ALGO_EVENT_BASED = 2;
        public static final int ALGO_CHALLENGE_RESPONSE = 3;
                
        /**
         * The setters write to this bean through set rather than through convertOATHTokenSeedBean,
         * under the key strings shown. Two keys differ from their method names: respLength for
         * setResponseLength and secretHex for setSecretHexEncoded.
         */
        public OATHTokenSeedBean setManufacturer(String manufacturer){
            this.set("manufacturer", manufacturer);
            return this;
        }
        public OATHTokenSeedBean setTime(int time){
            this.set("time", time);
            return this;
        }
        public OATHTokenSeedBean setTimeDrift(int timeDrift){
            this.set("timeDrift", timeDrift);
            return this;
        }
        public OATHTokenSeedBean setTimeInterval(int timeInterval){
            this.set("timeInterval", timeInterval);
            return this;
        }
        public OATHTokenSeedBean setCounter(int counter){
            this.set("counter", counter);
            return this;
        }
        public OATHTokenSeedBean setResponseLength(int responseLength){
            this.set("respLength", responseLength);
            return this;
        }
        /**
         * Takes the secret already hex-encoded as a string and stores it without checking its
         * format.
         */
        public OATHTokenSeedBean setSecretHexEncoded(String hexString){
            this.set("secretHex", hexString);
            return this;
        }
        public OATHTokenSeedBean setOcraSuite(String suite){
            this.set("ocraSuite", suite);
            return this;
        }
        // ----------- Ends ----------------
        
    } 
    
    
    public static OATHTokenSeedBean newOATHTokenSeedBean(java.lang.String manufacturer, java.lang.String serialNum, java.lang.String model, int algoType) {
        // The arguments go unchanged to the clientcore factory, and the result is wrapped in a new
        // OATHTokenSeedBean.
        return new OATHTokenSeedBean(com.galtenex.am.xmlrpc.clientcore.TokenSeedDataBean.OATHTokenSeedBean.newOATHTokenSeedBean(manufacturer, serialNum, model, algoType));
    }
    
}

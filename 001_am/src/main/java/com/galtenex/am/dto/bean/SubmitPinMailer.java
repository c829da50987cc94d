/*
 * Builds a PIN-mailer submission instruction on top of a clientcore SubmitPinMailer and reads back
 * its result. Callers create it from four identifying strings and then chain the fluent setters.
 * Each setter writes through convertSubmitPinMailer to the wrapped clientcore object and returns
 * this. When $to does not yet hold a clientcore instance, that method builds one with null
 * constructor arguments and fills it from toMap(). parseResult wraps a ResultTO in the nested
 * SubmitPinMailerResult, whose getters read the clientcore result object.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class SubmitPinMailer extends AbstractInstruction {
    
    public SubmitPinMailer(){
        super();
    }
    
    public SubmitPinMailer(com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer to){
        // Stores the given clientcore object directly as $to, so convertSubmitPinMailer returns it
        // unchanged and later setters act on the caller's own instance. A null argument leaves $to
        // null, and the next conversion then rebuilds it from toMap().
        $to = to;
    }
    
    /**
     * Given an SubmitPinMailer object converts it into a clientcore SubmitPinMailer object.
     */
    public com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer convertSubmitPinMailer() {
        if (!($to instanceof com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer)) {
            Map map = toMap();
            // The four constructor values are passed as null here, and the fields are then filled
            // from the map by setFrom.
            $to = new com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer(null,null,null,null);
            $to.setFrom(map);
        }
        return ((com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer) $to);
    }

    /**
     * Given an array of SubmitPinMailers converts them into a clientcore SubmitPinMailer
     * object array.
     */
    public static com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer[] convertSubmitPinMailers(SubmitPinMailer[] SubmitPinMailers)  {
        if (SubmitPinMailers == null) {
            return (null);
        }

        com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer[] clientBeanSubmitPinMailers = new com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer[SubmitPinMailers.length];
        for (int i = 0; i < clientBeanSubmitPinMailers.length; i++) {
            // A null element throws NullPointerException here, and an empty input gives an empty
            // array.
            clientBeanSubmitPinMailers[i] = SubmitPinMailers[i].convertSubmitPinMailer();
        }
        return (clientBeanSubmitPinMailers);
    }

    /**
     * Given an array of clientcore SubmitPinMailer objects converts it into a SubmitPinMailer [].
     */
    public static SubmitPinMailer[] readSubmitPinMailers(com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer[] clientBeanSubmitPinMailers) {
        if (clientBeanSubmitPinMailers == null) {
            return (null);
        }

        SubmitPinMailer[] returnSubmitPinMailers = new SubmitPinMailer[clientBeanSubmitPinMailers.length];
        for (int i = 0; i < returnSubmitPinMailers.length; i++) {
           returnSubmitPinMailers[i] = new SubmitPinMailer(clientBeanSubmitPinMailers[i]);
        }
        return (returnSubmitPinMailers);
    }
    public SubmitPinMailer(String workflowType, String contentAction, String contentType, String moduleId) {

        // Creates the clientcore instruction from the four values and hands it to the wrapping
        // constructor. That sets $to directly, so no map conversion happens.
        this(new com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer(workflowType, contentAction, contentType, moduleId));
    }

    /**
     * Each setter returns this so calls can be chained, for example new SubmitPinMailer(w, a, t,
     * m).setContentUUID(id).setTemplateUUID(tid).
     */
    public SubmitPinMailer setContentUUID(String contentUUID) {
        this.convertSubmitPinMailer().setContentUUID(contentUUID);
        return (this);
    }

    public SubmitPinMailer setContentSummary(String contentSummary) {
        this.convertSubmitPinMailer().setContentSummary(contentSummary);
        return (this);
    }

    public SubmitPinMailer setTemplateUUID(String templateUUID) {
        this.convertSubmitPinMailer().setTemplateUUID(templateUUID);
        return (this);
    }

    public SubmitPinMailer setDeliveryChannelUUID(String deliveryChannelUUID) {
        this.convertSubmitPinMailer().setDeliveryChannelUUID(deliveryChannelUUID);
        return (this);
    }

    public SubmitPinMailer setAttr1(String attr) {
        this.convertSubmitPinMailer().setAttr1(attr);
        return (this);
    }

    public SubmitPinMailer setAttr2(String attr) {
        this.convertSubmitPinMailer().setAttr2(attr);
        return (this);
    }
    
    public SubmitPinMailer setAttr3(String attr) {
        this.convertSubmitPinMailer().setAttr3(attr);
        return (this);
    }

    public SubmitPinMailer setAttr4(String attr) {
        this.convertSubmitPinMailer().setAttr4(attr);
        return (this);
    }

    public SubmitPinMailer setAttr5(String attr) {
        this.convertSubmitPinMailer().setAttr5(attr);
        return (this);
    }

    public SubmitPinMailer setAttr6(String attr) {
        this.convertSubmitPinMailer().setAttr6(attr);
        return (this);
    }

    public SubmitPinMailer setAttr7(String attr) {
        this.convertSubmitPinMailer().setAttr7(attr);
        return (this);
    }

    public SubmitPinMailer setAttr8(String attr) {
        this.convertSubmitPinMailer().setAttr8(attr);
        return (this);
    }

    public SubmitPinMailer setFlag1(boolean flag) {
        this.convertSubmitPinMailer().setFlag1(flag);
        return (this);
    }

    public SubmitPinMailer setFlag2(boolean flag) {
        this.convertSubmitPinMailer().setFlag2(flag);
        return (this);
    }

    public SubmitPinMailer setNumber1(int number) {
        this.convertSubmitPinMailer().setNumber1(number);
        return (this);
    }

    public SubmitPinMailer setNumber2(int number) {
        this.convertSubmitPinMailer().setNumber2(number);
        return (this);
    }

      /**
       * Sets an attribute by name, for values that the fixed setters above do not cover.
       */
      public SubmitPinMailer setStringAttribute(String name, String value) {
        this.convertSubmitPinMailer().setStringAttribute(name, value);
        return (this);
    }

    /**
     * This instance method does not read the instruction's state. It only converts the given
     * result through convertResultTO, so a null result throws NullPointerException.
     */
    public SubmitPinMailerResult parseResult(ResultTO result) {
        return new SubmitPinMailerResult(result);
    }

    public static class SubmitPinMailerResult  {
        /**
         * Wrapped clientcore result. If null is passed to the public constructor, every getter
         * throws NullPointerException.
         */
        private com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer.SubmitPinMailerResult $to;

        public SubmitPinMailerResult(com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer.SubmitPinMailerResult to) {
            this.$to = to;
        }

        private SubmitPinMailerResult(ResultTO result) {
            this(new com.galtenex.am.xmlrpc.clientcore.SubmitPinMailer.SubmitPinMailerResult(result.convertResultTO()));
        }

        /**
         * Returns the UUID carried by the result.
         */
        public String getUUID() {
            return ($to.getUUID());
        }

        public String getId() {
            return ($to.getId());
        }
        public String getStatus() {
            return ($to.getStatus());
        }

    }

}

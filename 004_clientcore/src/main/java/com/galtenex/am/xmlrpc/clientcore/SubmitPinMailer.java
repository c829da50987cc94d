package com.galtenex.am.xmlrpc.clientcore;

import java.util.HashMap;
import java.util.Map;

/**
 * A builder class for the SubmitPinMailer instruction.
 */
public class SubmitPinMailer extends AbstractInstruction {
    /**
     * Constructor.
     * The combination of workflowType, contentAction, contentType
     * decides where to send the email.
     * @param workflowType This groups the contents that are to be delivered
     *                     in a batch. You probably like to use segment id
     *                     as the value of this parameter.
     * @param contentAction The action of the content
     * @param contentType The type of the content
     * @param moduleId The className.Instance.methodName of the caller
     */
    public SubmitPinMailer(String workflowType, String contentAction ,
            String contentType, String moduleId){
        // The instruction name tells the server which instruction this map describes, so it must
        // stay equal to the class name the server expects.
        put("instructionName","SubmitPinMailer");
        put("workflowType",workflowType);
        put("contentAction",contentAction);
        put("contentType",contentType);
        put("moduleId",moduleId);
    }

    /**
     * If this parameter is set to the uuid of an email content object,
     * that email content will be used to render the email. Otherwise,
     * the default email content owned by the above contentType and
     * contentAction will be used.
     * @param contentUUID The uuid of the email content
     * @return this instance
     */
    public SubmitPinMailer setContentUUID(String contentUUID){
        // Each optional setting is sent as its own named sub-instruction whose single parameter is
        // stored under "value".
        Map params=new HashMap();
        put(params,"value",contentUUID);
        // Added, not replaced, so calling the same setter twice leaves two entries in the
        // instruction.
        addInstruction("setContentUUID",params);
        return this;
    }

    /**
     * This parameter describes a suggested content of the email. However,
     * the final content of the email is under the control of how it is
     * rendered by the email content template.
     * @param contentSummary A summary information for this email
     * @return this instance
     */
    public SubmitPinMailer setContentSummary(String contentSummary){
        Map params=new HashMap();
        put(params,"value",contentSummary);
        addInstruction("setContentSummary",params);
        return this;
    }

    /**
     * If this parameter is set to the uuid of an email template, that
     * email template will be used to render the email. However, the
     * default email content owned by the above contentType and contentAction
     * will still be used as a vehicle to deliver the email.
     * This parameter does not have to be set.
     * @param templateUUID The uuid of the email template
     * @return this instance
     */
    public SubmitPinMailer setTemplateUUID(String templateUUID){
        Map params=new HashMap();
        put(params,"value",templateUUID);
        addInstruction("setTemplateUUID",params);
        return this;
    }

    /**
     * If this parameter is set to the uuid of an email delivery channel,
     * the call will override the default delivery channel owned by the
     * above contentType and contentAction.
     * @param deliveryChannelUUID The uuid of the delivery channel
     * @return this instance
     */
    public SubmitPinMailer setDeliveryChannelUUID(String deliveryChannelUUID){
        Map params=new HashMap();
        put(params,"value",deliveryChannelUUID);
        addInstruction("setDeliveryChannelUUID",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr1(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr1",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr2(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr2",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr3(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr3",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr4(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr4",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr5(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr5",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr6(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr6",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr7(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr7",params);
        return this;
    }

    /**
     * This is a general purpose property attribute that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, a department's phone number.
     * @param attr The text string that travels along with this submit request
     * through the delivery system. It can be used to be put into an email
     * content template.
     * @return this instance
     */
    public SubmitPinMailer setAttr8(String attr){
        Map params=new HashMap();
        put(params,"value",attr);
        addInstruction("setAttr8",params);
        return this;
    }

    /**
     * This is a general purpose property flag that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, whether this is serious or not.
     * @param flag The boolean value
     * @return this instance
     */
    public SubmitPinMailer setFlag1(boolean flag){
        Map params=new HashMap();
        // The boolean is stored as its boxed value under the same "value" key used by the string
        // setters.
        put(params,"value",flag);
        addInstruction("setFlag1",params);
        return this;
    }

    /**
     * This is a general purpose property flag that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, whether this is serious or not.
     * @param flag The boolean value
     * @return this instance
     */
    public SubmitPinMailer setFlag2(boolean flag){
        Map params=new HashMap();
        put(params,"value",flag);
        addInstruction("setFlag2",params);
        return this;
    }

    /**
     * This is a general purpose property number that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, the seriousness level of the issue.
     * @param number The integer number
     * @return this instance
     */
    public SubmitPinMailer setNumber1(int number){
        Map params=new HashMap();
        // The int is stored as its boxed value; the receiving side reads it from "value" like the
        // other settings.
        put(params,"value",number);
        addInstruction("setNumber1",params);
        return this;
    }

    /**
     * This is a general purpose property number that can be used
     * to deliver information about the client's application to the
     * delivery system. For example, the seriousness level of the issue.
     * @param number The integer number
     * @return this instance
     */
    public SubmitPinMailer setNumber2(int number){
        Map params=new HashMap();
        put(params,"value",number);
        addInstruction("setNumber2",params);
        return this;
    }

    /**
     * This method sets a general purpose named string attribute for the
     * delivery system. The attribute is transmitted by the API call.
     * @param name For example, "message"
     * @param value The string value of the attribute
     * @return this instance
     */
    public SubmitPinMailer setStringAttribute(String name, String value){
        // This is the one setting with two parameters, so both the attribute name and its value go
        // in the map.
        Map params=new HashMap();
        put(params,"name",name);
        put(params,"value",value);
        addInstruction("setStringAttribute",params);
        return this;
    }

    /**
     * A convenience method to parse the return value of a SubmitPinMailer call.
     * @param rs The result of the call
     * @return the parsed result
     */
    public SubmitPinMailerResult parseResult(ResultTO rs){
        // Only wraps the result; nothing is sent to the server.
        return new SubmitPinMailerResult(rs);
    }
    /*---------- inner class for data binding ------------*/

    public static class SubmitPinMailerResult {
        private final Map firstResponse;
        public SubmitPinMailerResult(ResultTO result) {
            // Only the first response is read; any later responses are ignored.
            Map[] responses = result.getAllResponses();
            // A missing, empty or null first response falls back to an empty map, so the getters
            // return null rather than throw.
            this.firstResponse =
                    ((responses != null && responses.length > 0 &&
                    responses[0] != null) ? responses[0] : new HashMap());
        }

        /**
         * The getter method
         * @return The uuid of the PIN instance
         */
        public String getUUID() {
            // The cast fails with a class cast error if the server sends a value that is not a
            // string.
            return (String) firstResponse.get("uuid");
        }

        /**
         * The getter method
         * @return The id of the PIN instance
         */
        public String getId() {
            return (String) firstResponse.get("id");
        }

        /**
         * The getter method
         * @return The status of the PIN instance
         */
        public String getStatus() {
            return (String) firstResponse.get("status");
        }
    }
}

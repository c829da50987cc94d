package com.galtenex.am.server;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.event.CoordinateMessageFactory;
import com.galtenex.am.core.event.DefaultMessageFactory;
import com.galtenex.am.core.event.EmailDeliverer;
import com.galtenex.am.core.event.EventCategoryTypePair;
import com.galtenex.am.core.event.HttpDeliverer;
import com.galtenex.am.core.event.IEditableMessageTemplate;
import com.galtenex.am.core.event.IEventNotificationPolicy;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.event.SMPPDeliverer;
import com.galtenex.am.core.event.SNMPDeliverer;
import com.galtenex.am.core.event.TokenPinMailerCoordinateMessageFactory;
import com.galtenex.am.core.event.UCMMessageFactory;
import com.galtenex.am.core.impl.DeliveryChannel;
import com.galtenex.am.core.impl.MessageRepository;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.CoordinateBasedTexts;
import com.galtenex.am.dto.bean.EnumConstant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * This class holds the setup routine that stores the default notification objects on the server.
 */
public class InitData {

    /**
     * Creates the default message templates, delivery channels and event
     * notification policies, adding each one only when it is not already stored.
     */
    static void createMessagePolicy() {
        // Query, update, session and repository all come from the same server context instance, so
        // every lookup and save below uses the same server session.
        IQueryService query = J2seServerContext.getInstance().getQueryService();
        IUpdateService update = J2seServerContext.getInstance().getUpdateService();
        ISession session = J2seServerContext.getInstance().getServerSession();
        MessageRepository mr = new MessageRepository(J2seServerContext.getInstance());

        // The params map is passed to every create call. Its "_HandlerClass" entry picks the
        // handler for the object being created, and it stays set until a later put replaces it.
        Map<String,String> params = new HashMap<String,String>();
        params.put("_HandlerClass", DefaultMessageFactory.class.getSimpleName());

        // Every block below follows the same pattern: look up by id, and only if nothing is
        // stored, create, fill, save and look up again. Running this method a second time
        // therefore leaves existing objects untouched, including any edits made to them later.
        IMessageTemplate templateOTPWithPAC = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultOTPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (templateOTPWithPAC == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("DefaultOTPTemplate");
            template.setName("Default OTP Template");
            template.setSender("eng@company.example");
            template.setRecipientsTo(new String[] { "$userMobile" });
            template.setSubject("Your OTP");
            template.setBody("Your OTP is $otp, PAC is $pac, valid for $timeout seconds issued at $issuetime on $issuedate\n");
            update.save(session, template, null);
            // The template is looked up again after saving, so the policy receives the stored
            // object rather than the editable one built above.
            templateOTPWithPAC = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultOTPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate generalEventTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "GeneralEventTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (generalEventTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("GeneralEventTemplate");
            template.setName("General Event Template");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("Event by $actorId on server $serverId");
            template.setBody("$eventResult event category $eventCategory  type $eventType reported at $eventTime, target id is $targetId\n");
            update.save(session, template, null);
            generalEventTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "GeneralEventTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate systemMonitoringTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SystemMonitoringTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (systemMonitoringTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("SystemMonitoringTemplate");
            template.setName("SystemMonitoringTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("System Monitoring");
            // The body is built in parts, and the event fields use the ${event.x} form instead of
            // $x.
            StringBuffer sb = new StringBuffer();
            sb.append("SystemMonitoring has reported a $eventType event, with following reasons:\n");
            sb.append("- ${event.serverMonitoringReason}\n\n");
            sb.append("Server statistic details:\n");
            sb.append("${event.serverMonitoringDetail}");
            template.setBody(sb.toString());
            update.save(session, template, null);
            systemMonitoringTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SystemMonitoringTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate housekeepingNotificationTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "HousekeepingNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (housekeepingNotificationTemplate == null) {
        	IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
            		session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("HousekeepingNotificationTemplate");
            template.setName("HousekeepingNotificationTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("Housekeeping Notification");
            template.setBody("Housekeeping is completed. The result is: ${event.result}\n\nSummary:\n\n${event.housekeepingDetail}");
            update.save(session, template, null);
            housekeepingNotificationTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "HousekeepingNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        // This id variable is not read below; the lookups use the string literal directly.
        String templateId = "SMPPTemplate";
        IMessageTemplate smppTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SMPPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (smppTestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params); 
            template.setId("SMPPTemplate");
            template.setName("SMPPTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "$userMobile" });
            template.setSubject("HelloWorld");
            template.setBody("HelloWorld");
            update.save(session, template, null);
            smppTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SMPPTestTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        String snmpTemplateId = "SNMPTemplate";
        IMessageTemplate snmpTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SNMPTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (snmpTestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("SNMPTemplate");
            template.setName("SNMPTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "$userMobile" });
            template.setSubject("HelloWorldSubject");
            template.setBody("HelloWorld");
            update.save(session, template, null);
            snmpTestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SNMPTestTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate ucmSubmitRequestTemplate;
        // This variable is reused for each UCM template id in turn, so each block must assign it
        // before the lookup.
        String ucmTemplateId = "UCMSubmitRequestTemplate";
        ucmSubmitRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmSubmitRequestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            // The UCM templates are created with the default handler name from params, then
            // switched to the UCM factory class here before saving.
            template.setHandlerClass(UCMMessageFactory.class);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("A credential request was submitted, credential id=$credential.id");
            template.setBody("$actorId has submitted a request on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\nCheckout reason\t: $requestReason\nCheckout comment\t: $requestComment\n\nPlease login to UCM Manager to view the credential details");
            update.save(session, template, null);
            ucmSubmitRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate ucmApproveRequestTemplate;
        ucmTemplateId = "UCMApproveRequestTemplate";
        ucmApproveRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmApproveRequestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            // The "_to" and "_cc" attributes are read by the UCM factory. The same pair is set on
            // the reject template, but not on the submit or generic templates.
            template.setAttribute("UCMMessageFactory_to", "1");
            template.setAttribute("UCMMessageFactory_cc", "0");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("Your credential checkout request has been approved, credentialId=$credential.id");
            template.setBody("$actorId has approved your checkout request on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\nCheckout reason\t: $requestReason\nLast comment\t: $requestComment\n\nPlease login to UCM Manager to view the credential details");
            update.save(session, template, null);
            ucmApproveRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
            // The approve template is loaded in full because it carries the recipient attributes
            // set above. This happens only on the run that creates it; on later runs the plain
            // lookup result is used.
            ucmApproveRequestTemplate = (IMessageTemplate) query.getCompleteObject(session, ucmApproveRequestTemplate, null, null);
        }
        
        IMessageTemplate ucmRejectRequestTemplate;
        ucmTemplateId = "UCMRejectRequestTemplate";
        ucmRejectRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmRejectRequestTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            template.setAttribute("UCMMessageFactory_to", "1");
            template.setAttribute("UCMMessageFactory_cc", "0");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("Your credential checkout request has been rejected, credentialId=$credential.id");
            template.setBody("$actorId has rejected your checkout request on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\nCheckout reason\t: $requestReason\nLast comment\t: $requestComment\n\nPlease login to UCM Manager to view the credential details");
            update.save(session, template, null);
            ucmRejectRequestTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
            // This mirrors the approve template: the full load happens only when the template was
            // just created.
            ucmRejectRequestTemplate = (IMessageTemplate) query.getCompleteObject(session, ucmRejectRequestTemplate, null, null);
        }

        IMessageTemplate ucmGenericTemplate;
        ucmTemplateId = "UCMGenericTemplate";
        ucmGenericTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmGenericTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("A $requestAction action was submitted, credential id=$credential.id");
            template.setBody("$actorId has submitted a $requestAction action on credential id $credential.id at $eventTime\n\nRequester\t\t: $requester.name\n\nPlease login to UCM Manager to view the request details");
            update.save(session, template, null);
            ucmGenericTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        IMessageTemplate ucmResetPasswordTemplate;
        ucmTemplateId = "UCMResetPasswordTemplate";
        ucmResetPasswordTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (ucmResetPasswordTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setHandlerClass(UCMMessageFactory.class);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setSubject("A $requestAction action was submitted, credential id=$credential.id");
            template.setBody("$actorId has submitted a $requestAction action on credential id $credential.id at $eventTime\n\nReset Password Status: $eventResult\nRequester\t\t: $requester.name\n\nPlease login to UCM Manager to view the request details");
            update.save(session, template, null);
            ucmResetPasswordTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        /**
         * Message template for CSV Import
         */
        IMessageTemplate UCMCsvImportTaskTemplate;
        // The CSV import template keeps the default handler name from params and names its
        // recipients directly.
        ucmTemplateId = "UCMCsvImportTaskTemplate";
        UCMCsvImportTaskTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        if (UCMCsvImportTaskTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId(ucmTemplateId);
            template.setName(ucmTemplateId);
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("UCM CSV Import Task Notification");
            template.setBody("Import credentials from file ${event.fileImport} is completed. The result is: ${event.result}\n\nImport summary: ${event.succeedImport} Succeed, ${event.failedImport} Failed\n\nSummary Detail:\n\n${event.summaryDetail}");
            update.save(session, template, null);
            UCMCsvImportTaskTemplate = (IMessageTemplate) query.findObjectByIdClass(session, ucmTemplateId, EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate accountDiscovery = (IMessageTemplate) query.findObjectByIdClass(session, "AccountDiscoveryNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (accountDiscovery == null) {
        	IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
            		session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("AccountDiscoveryNotificationTemplate");
            template.setName("AccountDiscoveryNotificationTemplate");
            template.setSender("\"Engineering\" <eng@company.example>");
            template.setRecipientsTo(new String[] { "qa@company.example" });
            template.setSubject("Account Discovery Notification");
            // The body is split across two string literals joined with +, which form a single
            // string.
            template.setBody("The daily account discovery task is successfully completed.\n\nHere is the summary:\n\n${eventMsg}\n\nFor more detailed information," +
                    " please generate UCM Account Discovery Report in Admin Console");
            update.save(session, template, null);
            accountDiscovery = (IMessageTemplate) query.findObjectByIdClass(session, "AccountDiscoveryNotificationTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        IMessageTemplate safenetPHEFTTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SafenetPHEFTTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (safenetPHEFTTemplate == null) {
        	IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
            		session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("SafenetPHEFTTemplate");
            template.setName("SafenetPHEFTTemplate");
            // The summary lists the same placeholders as the coordinate texts below, in the same
            // order.
            template.setAttribute("summary", "$user.name \n $userAttr.address \n  $userAttr.city");
            // The three lists are matched by index. Entry i of coords_x, coords_y and texts
            // together describe one placed text, so all three must keep the same length and order.
            // For example, index 1 places "$userAttr.address" at x=1, y=2.
            CoordinateBasedTexts c = new CoordinateBasedTexts();
            ArrayList<String> coords_x = new ArrayList<String>();
            ArrayList<String> coords_y = new ArrayList<String>();
            ArrayList<String> texts = new ArrayList<String>();
            // Coordinates are stored as strings, not numbers, in the coordinate object.
            coords_x.add(0, "1");
            coords_x.add(1, "1");
            coords_x.add(2, "1");
            coords_y.add(0, "1");
            coords_y.add(1, "2");
            coords_y.add(2, "3");
            texts.add(0, "$user.name");
            texts.add(1, "$userAttr.address");
            texts.add(2, "$userAttr.city");
            
            c.setCoords_x(coords_x);
            c.setCoords_y(coords_y);
            c.setTexts(texts);
            
            // The handler class is set before the texts are converted, and the conversion uses the
            // coordinate factory's own definition of the "texts" attribute. The result is then
            // stored with the JSON data type.
            template.setHandlerClass(CoordinateMessageFactory.class);
            JSONObject j= CoordinateMessageFactory.DEF_texts.getJsonableTOConverter().convertToJson(c);
            template.setAttribute("texts", j, AttributeTO.DataType.JSON);
                   
            update.save(session, template, null);
            safenetPHEFTTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "SafenetPHEFTTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }

        String rawHttpTemplateId = "DefaultRawHttpTemplate"; //template for http raw request.
        IMessageTemplate defaultRawHttpTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultRawHttpTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (defaultRawHttpTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("DefaultRawHttpTemplate");
            template.setName("DefaultRawHttpTemplate");
            // The recipient placeholder must match the one used inside the body's mobile number
            // element.
            template.setRecipientsTo(new String[] { "${targetUserMobile}" });
            // The body is the raw HTTP payload itself. It nests the event time inside a date-tool
            // format call, producing, for example, a yyyyMMdd date in one element and an HHmmss
            // time in the next.
            template.setBody("<?xml version=\"1.0\" encoding=\"gb2312\" ?> \n" +
            	" <ebank>\n" +
            	" \t <gwTrxCode>gw00004</gwTrxCode>\n" +
            	" \t<gwFlwNo>100200</gwFlwNo>\n" +
            	" \t<gwReqDate>${dateTool.format(\"yyyyMMdd\", ${eventTime})}</gwReqDate>\n" +
            	" \t<gwReqTime>${dateTool.format(\"HHmmss\", ${eventTime})}</gwReqTime>\n" +
            	" \t<mobileNo>${targetUserMobile}</mobileNo>\n" +
            	" \t<mobileMsg>SMS message content</mobileMsg>\n" +
            	" \t</ebank> ");
            update.save(session, template, null);
            defaultRawHttpTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "DefaultRawHttpTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
         
        // The shared params map is changed here, so every template created from this point on gets
        // this handler class name instead of the one set before the first template. Templates that
        // must use the earlier handler have to stay above this line.
        params.put("_HandlerClass", TokenPinMailerCoordinateMessageFactory.class.getSimpleName());
        IMessageTemplate tokenPinMailerTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "TokenPinMailerTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        if (tokenPinMailerTemplate == null) {
            IEditableMessageTemplate template = (IEditableMessageTemplate) update.create(
                    session, EnumConstant.ObjectClass.MessageTemplate, params);
            template.setId("TokenPinMailerTemplate");
            template.setName("TokenPinMailerTemplate");
            // The summary holds the same four placeholders, in the same order, as the coordinate
            // texts.
            template.setAttribute("summary", "$tokenBatchId \n $tokenSerialNumber \n $tokenPIN\n $date");
            
            CoordinateBasedTexts c = new CoordinateBasedTexts();
            ArrayList<String> coords_x = new ArrayList<String>();
            ArrayList<String> coords_y = new ArrayList<String>();
            ArrayList<String> texts = new ArrayList<String>();
            coords_x.add(0, "1");
            coords_x.add(1, "1");
            coords_x.add(2, "1");
            coords_x.add(3, "1");
            // The y values step by 5 (5, 10, 15, 20) while x stays at 1, so the four texts line up
            // in a single column.
            coords_y.add(0, "5");
            coords_y.add(1, "10");
            coords_y.add(2, "15");
            coords_y.add(3, "20");
            texts.add(0, "$tokenBatchId");
            texts.add(1, "$tokenSerialNumber");
            texts.add(2, "$tokenPIN");
            texts.add(3, "$date");
            
            c.setCoords_x(coords_x);
            c.setCoords_y(coords_y);
            c.setTexts(texts);
            
            // This template uses the token PIN mailer factory but still converts its texts with
            // the coordinate factory's "texts" definition.
            template.setHandlerClass(TokenPinMailerCoordinateMessageFactory.class);
            JSONObject j= CoordinateMessageFactory.DEF_texts.getJsonableTOConverter().convertToJson(c);
            template.setAttribute("texts", j, AttributeTO.DataType.JSON);
            template.setAttribute("font", "Arial Black", AttributeTO.DataType.STRING);
            template.setAttribute("style", "ITALIC", AttributeTO.DataType.STRING);
            // The font, style and size attributes are typed explicitly; size is stored as an
            // INTEGER with the value 10.
            template.setAttribute("size", new Integer(10), AttributeTO.DataType.INTEGER);
                                 
            update.save(session, template, null);
            tokenPinMailerTemplate = (IMessageTemplate) query.findObjectByIdClass(session, "TokenPinMailerTemplate", EnumConstant.ObjectClass.MessageTemplate, null);
        }
        
        // From here on params names the deliverer class for each delivery channel. Each put
        // overwrites the previous "_HandlerClass" value, so each channel block must keep its own
        // put directly before its create call.
        params.put("_HandlerClass", EmailDeliverer.class.getSimpleName());
        // Delivery channels are looked up and added through the message repository, not through
        // the query and update services used for templates.
        DeliveryChannel channel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultEmailDeliveryChannel");
        if (channel == null) {
            channel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            channel.setId("DefaultEmailDeliveryChannel");
            channel.setName("DefaultEmailDeliveryChannel");
            channel.setAttribute("SMTPHost", "192.168.1.161");
            // The SMTP port is passed as a plain int, without an explicit data type, unlike the
            // SMPP and SNMP ports below.
            channel.setAttribute("SMTPPort", 25);
            mr.addDeliveryChannels(session, channel);
            // The channel is looked up again after being added. The EmailOTP policy and every UCM
            // policy use this same reference.
            channel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultEmailDeliveryChannel");
        }
        
        params.put("_HandlerClass", HttpDeliverer.class.getSimpleName());
        DeliveryChannel channel2 = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultHTTPDeliveryChannel");
        if (channel2 == null) {
            channel2 = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            channel2.setId("DefaultHTTPDeliveryChannel");
            channel2.setName("DefaultHTTPDeliveryChannel");
            channel2.setAttribute("Url", "http://sms.company.example/sendsms");
            channel2.setAttribute("Method", "POST");
            channel2.setAttribute("ParamNameFrom", "sender");
            channel2.setAttribute("ParamNameTo", "handphone");
            channel2.setAttribute("ParamNameBody", "message");
            mr.addDeliveryChannels(session, channel2);
            channel2 = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultHTTPDeliveryChannel");
        } 

        String smppChannelId = "DefaultSMPPDeliveryChannel";
        params.put("_HandlerClass", SMPPDeliverer.class.getSimpleName());
        DeliveryChannel smppChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSMPPDeliveryChannel");
        if (smppChannel == null) { 
            smppChannel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            smppChannel.setId("DefaultSMPPDeliveryChannel"); 
            smppChannel.setName("DefaultSMPPDeliveryChannel");
            
            //For localhost 
            smppChannel.setAttribute("SMPPHost", "localhost");
            // The port is stored with an explicit INTEGER data type.
            smppChannel.setAttribute("SMPPPort", 2775, AttributeTO.DataType.INTEGER);
                                       
            mr.addDeliveryChannels(session, smppChannel);
            smppChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSMPPDeliveryChannel");
        }  
        
        String snmpChannelId = "DefaultSNMPDeliveryChannel";
        params.put("_HandlerClass", SNMPDeliverer.class.getSimpleName());
        DeliveryChannel snmpChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSNMPDeliveryChannel");
        if (snmpChannel == null) {
            snmpChannel = (DeliveryChannel) update.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
            snmpChannel.setId("DefaultSNMPDeliveryChannel"); 
            snmpChannel.setName("DefaultSNMPDeliveryChannel");
            
            //For localhost 
            snmpChannel.setAttribute("SNMPHost", "localhost");
            snmpChannel.setAttribute("SNMPPort", 162, AttributeTO.DataType.INTEGER);
            snmpChannel.setAttribute("SNMPOID", "1.2.3.4.5");
            // The SNMP version is stored as the integer 2, with an explicit INTEGER data type.
            snmpChannel.setAttribute("SNMPVersion", 2, AttributeTO.DataType.INTEGER);
                                       
            mr.addDeliveryChannels(session, snmpChannel);
            snmpChannel = (DeliveryChannel) mr.findDeliveryChannelById(session, "DefaultSNMPDeliveryChannel");
        }  
    
        // Policies are created only after all templates and channels exist, because they keep
        // references to those objects. A policy created before its template or channel is stored
        // would be saved with a null reference.
        IEventNotificationPolicy pol = (IEventNotificationPolicy) query.findObjectByIdClass(session, "EmailOTP", EnumConstant.ObjectClass.EventNotificationPolicy, null);
        if (pol == null) {
            // Policies are created with null params because they take no handler class.
            pol = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            pol.setId("EmailOTP");
            pol.setName("Email OTP");
            // Each policy is bound to exactly one category and type pair.
            pol.setEventCategoryTypes(new EventCategoryTypePair[] { 
            		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.GenerateOtp) });
            // The template and channel are the stored objects found earlier. If an earlier lookup
            // returned null, the policy would be saved without one.
            pol.setTemplate1(templateOTPWithPAC);
            pol.setDeliveryChannel1(channel);
            update.save(session, pol, null);
        }

        // The UCM policies are created only when UCM is enabled. The UCM templates above are still
        // created either way, so enabling UCM later only needs this block to run on the next
        // startup.
        if (J2seServerContext.getInstance().isUCMEnabled()) {
            String notificationId = "UCMSubmitRequestNotification";
            IEventNotificationPolicy ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
		                EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CreateRequest) });
                // All UCM policies deliver through the default email channel.
                ucmNotificationPolicy.setTemplate1(ucmSubmitRequestTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }

            notificationId = "UCMApprovedRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ApproveRequest) });
                ucmNotificationPolicy.setTemplate1(ucmApproveRequestTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMRejectedRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.RejectRequest) });
                ucmNotificationPolicy.setTemplate1(ucmRejectRequestTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCheckoutRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckOutRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMDisplayPasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.DisplayPasswordCredential) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCheckinRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckInRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCheckinOverdueNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                		EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CheckinOverdueRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMManualUpdatePasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                // This policy and the reset password policy below are bound to the same pair,
                // ResetPasswordCredential, but use different templates. That event therefore
                // matches both policies.
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ResetPasswordCredential) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMWithdrawRequestNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
            	ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.WithdrawRequest) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCredBackupPasswordChangeNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredBackupPasswordChange) });
                // This policy uses the general event template, unlike the other UCM policies.
                ucmNotificationPolicy.setTemplate1(generalEventTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            notificationId = "UCMCredPasswordExpired";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.CredPasswordExpired) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }

            notificationId = "UCMPendingManualResetPasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.PendingManualResetPassword) });
                ucmNotificationPolicy.setTemplate1(ucmGenericTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }

            notificationId = "UCMResetPasswordNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ResetPasswordCredential) });
                ucmNotificationPolicy.setTemplate1(ucmResetPasswordTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
            
            /**
             * Notification sent when the CSV import task is completed
             */
            notificationId = "UCMCsvImportTaskNotification";
            ucmNotificationPolicy = (IEventNotificationPolicy) query.findObjectByIdClass(session, notificationId, EnumConstant.ObjectClass.EventNotificationPolicy, null);
            if (ucmNotificationPolicy == null) {
                ucmNotificationPolicy = (IEventNotificationPolicy) update.create(session, EnumConstant.ObjectClass.EventNotificationPolicy, null);
                ucmNotificationPolicy.setId(notificationId);
                ucmNotificationPolicy.setName(notificationId);
                ucmNotificationPolicy.setEventCategoryTypes(new EventCategoryTypePair[] {
                        EventCategoryTypePair.valueOf(EnumConstant.EventCategoryTO.UCM, EnumConstant.EventType.UCM.ImportCredentials) });
                // This policy uses the CSV import template, which sets its own recipients instead
                // of relying on the UCM factory.
                ucmNotificationPolicy.setTemplate1(UCMCsvImportTaskTemplate);
                ucmNotificationPolicy.setDeliveryChannel1(channel);
                update.save(session, ucmNotificationPolicy, null);
            }
        }
    }
}

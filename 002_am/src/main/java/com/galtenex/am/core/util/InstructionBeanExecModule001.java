/*
 * Supplies InstructionBeanProcessor.Exec steps for token instructions. ModifyToken looks a token
 * up and makes its editable form the processor's current object, clearStatusHistory and SaveToken
 * then work on that current object, and WriteAudit writes an audit event built from instruction
 * parameters. ModifyToken also stores a TokenEventReporter as its memento, so its success and
 * failure callbacks can report a token event. Only WriteAudit is registered here, when the class
 * is initialised.
 */
package com.galtenex.am.core.util;

import com.galtenex.am.core.IDomainEvent;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.tokenmgmt.GenericTokenService;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenEvent;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.AuditEventTO;
import com.galtenex.am.dto.bean.AuditTargetTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.StatusHistoryTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.service.UpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InstructionBeanExecModule001 {
    
    /**
     * Needs a Token as the processor's current object, so ModifyToken or a similar step must run
     * first; it empties the list returned by getStatusHistories and sets that same list back.
     */
    static final InstructionBeanProcessor.Exec clearStatusHistory = new InstructionBeanProcessor.Exec() {
        
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction) throws BaseException {
            Token token = (Token)p.getCurrentObject();
            List<StatusHistoryTO> hist = token.getStatusHistories();
            hist.clear();
            token.setStatusHistories(hist);
        }
    };
    
    static {
        InstructionBeanProcessor.register("WriteAuditInstruction", new WriteAudit());
    }
    
    /**
     * Gathers the arguments for TokenEvent.reportEvent when the reporter is built, then sends them
     * with the result once the step ends.
     */
    static class TokenEventReporter{
        private TokenEvent te;
        private List<ISession> sessions;
        private EnumConstant.EventCategoryTO cat;
        private EnumConstant.EventTypeTO type;
        private EventResult result;
        private Token token;
        private IResponse res;
        private IUser actor;
        private TokenException exc;
        private AuthenticationException authnExc;
        private String rangeOfTokenUUIDs;
        private List<IDomainEvent> domainEvents;
        private Map<String, String> params;
        
        TokenEventReporter(Token tok, InstructionBeanProcessor p, InstructionBean b){
            sessions = new ArrayList<ISession>();
            token = tok;
            // The event snapshot is taken from the token as it was found, before later steps
            // change the editable form.
            te = tok.toTokenEvent();
            sessions.add(p.getSession());
            actor = p.getSession().getUser();
            cat = EnumConstant.EventCategoryTO.Token;
            // Only a child instruction named clearStatusHistory sets an event type, and the first
            // match wins; with no match, report sends nothing at all.
            for (InstructionBean b1: b.getInstructions()){
                if (b1.getName().equals("clearStatusHistory")){
                    type = EnumConstant.EventType.Token.ClearStatusHistory;
                    break;
                }
            }
            rangeOfTokenUUIDs = tok.getSerialNum();
            params = p.getParams();
        }
        
        void reportFailure(Throwable t){
            
            // Only a TokenException fills the exception fields, with translateAutheError supplying
            // the authentication error; any other throwable is reported as FAILED with both fields
            // left null.
            if (t instanceof TokenException){
                exc = (TokenException)t;
                authnExc = GenericTokenService.translateAutheError(exc);
            }
            result = EventResult.FAILED;
            report();
        }
        void reportSuccess(){
            result = EventResult.SUCCESSFUL;
            report();
        }
        private void report(){
            if (type != null){
                TokenEvent.reportEvent(te, sessions, cat, type, result, 
                    token, res, actor, exc, authnExc, rangeOfTokenUUIDs, 
                    domainEvents, params);
            }
        }
        
    }
    
    static class ModifyToken implements InstructionBeanProcessor.Exec, InstructionBeanProcessor.Exec.Callback{
        
        private TokenRepository repo;
        {
            // Each step instance creates its own repository in an instance initialiser.
            repo = new TokenRepository();
        }
        
        /**
         * Needs storeId, vendor and serialNumber parameters; a lookup that finds nothing throws
         * ObjectNotFound naming all three, before any memento is stored.
         */
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction) throws BaseException{
            String storeId = currentInstruction.getStringParam("storeId");
            String vendor = currentInstruction.getStringParam("vendor");
            String serialNumber = currentInstruction.getStringParam("serialNumber");
            Token token = repo.findTokenBySerialNumber(p.getSession(), storeId, vendor, serialNumber, false, null);
            if (token == null) {
                throw new UpdateException.ObjectNotFound("store=" + storeId + ",vendor=" + vendor + ",serialNumber=" + serialNumber);
            }
            // Later steps in the same run get this edited form through getCurrentObject.
            p.setCurrentObject(token.edit());
            
            TokenEventReporter reporter = new TokenEventReporter(token, p, currentInstruction);
            // The memento is keyed by this step, so onSuccess and onFailure fetch the reporter
            // made by the same exec.
            p.setMemento(this, reporter);
        }

        public void onSuccess(InstructionBeanProcessor p, InstructionBean currentInstruction) {
            TokenEventReporter reporter  =(TokenEventReporter) p.getMemento(this);
            reporter.reportSuccess();
        }
        
        public void onFailure(InstructionBeanProcessor p, InstructionBean currentInstruction, Throwable e) {
            TokenEventReporter reporter = (TokenEventReporter) p.getMemento(this);
            // The reporter is missing when exec failed before storing it, for example when no
            // token was found, so nothing is reported in that case.
            if (reporter != null)
                reporter.reportFailure(e);
        }

    }
    
    static class SaveToken implements InstructionBeanProcessor.Exec{

        private TokenRepository repo;
        {
            repo = new TokenRepository();
        }

        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction) throws BaseException {
            // Saves whatever an earlier step left as the current object; anything other than a
            // Token fails this cast.
            Token token = (Token)p.getCurrentObject();
            repo.saveToken(p.getSession(), token, false);
        }
        
    }
    
    static class WriteAudit implements InstructionBeanProcessor.Exec{
        private UpdateService updateSvc; 
        {
            updateSvc = new UpdateService();
        }
        public void exec(InstructionBeanProcessor p, InstructionBean currentInstruction) throws BaseException {
            AuditEventTO event = new AuditEventTO();
            AuditTargetTO target = new AuditTargetTO();
            // If getStringArrayParam returns null, Arrays.asList throws NullPointerException, so
            // the sessionTokens parameter is required.
            List<String> sessionTokens = Arrays.asList(currentInstruction.getStringArrayParam("sessionTokens"));
            String eventCategory = currentInstruction.getStringParam("eventCategory");            
            String eventType = currentInstruction.getStringParam("eventType");            
            event.setResult(currentInstruction.getStringParam("event.result"));
            event.setResultCode(currentInstruction.getStringParam("event.resultCode"));
            event.setMessage(currentInstruction.getStringParam("event.message"));
            Map<String, String> flds = currentInstruction.getStringAttributes("event.flds");
            event.setModifiedFields(flds);
            Map<String, Object> attrs = currentInstruction.getAttributes("event.attrs");
            event.setExtraAttributes(attrs);
            target.setObjectClass(currentInstruction.getStringParam("target.objClass"));
            target.setTargetId(currentInstruction.getStringParam("target.id"));
            target.setUUID(currentInstruction.getStringParam("target.uuid"));
            target.setUserStore(currentInstruction.getStringParam("target.userStore"));
            // Only the presence of dumpSysErr matters, so a value such as "false" still turns on
            // the standard-error trace.
            boolean syerr = ((p.getParams() != null) && (p.getParams().get("dumpSysErr") != null));
            if (syerr) {
                System.err.println("writeAudit: "+sessionTokens+", "+eventCategory+", "+eventType);
                System.err.println("   dumpParams: "+currentInstruction.toMap());
                System.err.println("   modifiedFlds: "+flds);
                System.err.println("   extraAttrs: "+attrs);
            }
            // Category and type reach the update service as the raw strings from the instruction.
            updateSvc.writeAudit(sessionTokens, eventCategory, eventType, target, event);
        }
    }
}

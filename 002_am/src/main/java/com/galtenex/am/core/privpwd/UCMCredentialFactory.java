/*
 * Builds in-memory credential objects, either from safe and target resource objects supplied by
 * the caller or from one parsed CSV row. Both factory methods run the same id checks first. They
 * then pick a concrete transfer-object subclass by credential type, set its usage mode, give it a
 * fresh GUID for that type, flag it as new and wrap it in a UCMCredential. The CSV path records
 * only the safe and resource UUIDs, and also copies the password, user id, approval level,
 * workflow state, description and the check-in and auto-update flags from the row.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.IUCMConstant.WorkflowState;
import com.galtenex.am.dto.bean.PasswordSafeTO;
import com.galtenex.am.dto.bean.PasswordTargetResourceTO;
import com.galtenex.am.dto.bean.UCMCredentialFunctionalAcctTO;
import com.galtenex.am.dto.bean.UCMCredentialGatewayAcctTO;
import com.galtenex.am.dto.bean.UCMCredentialLinkedAccountTO;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.dto.bean.UCMCredentialPrivileged;
import com.galtenex.am.dto.bean.UCMCredentialRoot;
import com.galtenex.am.dto.bean.UCMCredentialTO;
import com.galtenex.am.infra.GUIDCombGenerator;
import com.galtenex.am.server.csv.dto.UCMCsvCredential;

public class UCMCredentialFactory {
    
    /**
     * Validation runs before any object or GUID is created, so a rejected id produces nothing. The
     * id must not be null or empty, must contain no whitespace and must be at most 32 characters
     * long. For example, a 32-character id passes, a 33-character one throws, and "db admin"
     * throws because of its space.
     */
    public static IUCMCredential prepareNewCredential(ISession session, PasswordTargetResource resource, IPasswordSafe safe, ObjectClass credentialType, String credentialId){
        
        if(credentialId==null || credentialId.equals("")){
            throw new NullPointerException("Credential id null is or empty");
        }
        
        // The pattern matches when the id contains a whitespace character such as a space or a
        // tab.
        if(credentialId.matches(".*(\\s).*")){
            throw new IllegalArgumentException("Credential id cannot contain space");
        }
        
        if(credentialId.length() > 32){
            throw new IllegalArgumentException("Credential id length cannot more than 32 character");
        }
        
        // This check comes after the id rules, so an invalid id is reported even when the safe or
        // the resource is also null.
        if(resource==null||safe==null){
            throw new NullPointerException("Credential safe or target resource is null");
        }
        
        UCMCredentialTO credential = null;
        // Each known type gets its own transfer-object subclass. Only the part type is set to
        // interactive-only; every other type in this chain is set to non-interactive-only.
        if(credentialType == ObjectClass.UCMCredentialMultipart){
            credential = new UCMCredentialMultipartTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
        }else if(credentialType == ObjectClass.UCMCredentialPart){
            credential = new UCMCredentialPartTO();
            credential.setUsageMode(IUCMConstant.UsageMode.INTERACTIVE_ONLY);
        }else if (credentialType == ObjectClass.UCMCredentialPrivileged){
            credential = new UCMCredentialPrivileged();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
        }else if(credentialType == ObjectClass.UCMCredentialRoot){
            credential = new UCMCredentialRoot();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
        }else if(credentialType == ObjectClass.UCMCredentialFunctionalAcct){
            credential = new UCMCredentialFunctionalAcctTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
        }else if(credentialType == ObjectClass.UCMCredentialGatewayAcct){
            credential = new UCMCredentialGatewayAcctTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
        }else if(credentialType == ObjectClass.UCMCredentialLinkedAccount){
            credential = new UCMCredentialLinkedAccountTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
        }else{
            // Any other value, including a null type, falls back to the base transfer object, and
            // no usage mode is set here.
            credential = new UCMCredentialTO();
        }
        
        // The GUID is derived from the requested type, even when the fallback base class was
        // chosen.
        credential.setUUID(GUIDCombGenerator.getGUID(credentialType));
        credential.setId(credentialId);
        credential.setSafeUUID(safe.getUUID());
        // Besides the UUIDs, the credential holds transfer objects for the safe and the resource,
        // built from their base-object forms.
        credential.setSafe(new PasswordSafeTO(safe.toBaseObjectTO()));
        credential.setTargetResourceUUID(resource.getUUID());
        credential.setTargetResource(new PasswordTargetResourceTO(resource.toBaseObjectTO()));
        credential.setNew(true);
        return new UCMCredential(credential);
    }
    
    public static IUCMCredential prepareCredentialFromCSV(ISession session, UCMCsvCredential ucmCsv, IPasswordTargetResource resource, IPasswordSafe safe){
        
        ObjectClass credType = null;
        String credentialId = ucmCsv.getCredentialId();
        String credentialType = ucmCsv.getCredentialType();
        // These calls run before any check, so a null resource or safe throws a
        // NullPointerException here, ahead of the id validation.
        String targetResourceUUID = resource.getUUID();
        String safeUUID = safe.getUUID();
        
        if(credentialId==null || credentialId.equals("")){
            throw new NullPointerException("Credential id null is or empty");
        }
        
        if(credentialId.matches(".*(\\s).*")){
            throw new IllegalArgumentException("Credential id cannot contain space");
        }
        
        if(credentialId.length() > 32){
            throw new IllegalArgumentException("Credential id length cannot more than 32 character");
        }
        
        // Unlike the other method, this check rejects empty UUID strings rather than null objects.
        // A null UUID would instead throw from length().
        if(!(targetResourceUUID.length()>=1 && safeUUID.length()>=1)){
            throw new NullPointerException("Credential safe or target resource is null");
        }
        
        // The type string is matched by exact, case-sensitive comparison with enum constant names,
        // such as "UCMCredentialRoot". A null type throws on the first equals call. An
        // unrecognised name yields the base class, with credType set to UCMCredential for the
        // GUID.
        UCMCredentialTO credential = null;  
        if(credentialType.equals(ObjectClass.UCMCredentialMultipart.name())){
            credential = new UCMCredentialMultipartTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialMultipart;
        }else if(credentialType.equals(ObjectClass.UCMCredentialPart.name())){
            credential = new UCMCredentialPartTO();
            credential.setUsageMode(IUCMConstant.UsageMode.INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialPart;
        }else if (credentialType.equals(ObjectClass.UCMCredentialPrivileged.name())){
            credential = new UCMCredentialPrivileged();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialPrivileged;
        }else if(credentialType.equals(ObjectClass.UCMCredentialRoot.name())){
            credential = new UCMCredentialRoot();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialRoot;
        }else if(credentialType.equals(ObjectClass.UCMCredentialFunctionalAcct.name())){
            credential = new UCMCredentialFunctionalAcctTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialFunctionalAcct;
        }else if(credentialType.equals(ObjectClass.UCMCredentialGatewayAcct.name())){
            credential = new UCMCredentialGatewayAcctTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialGatewayAcct;
        }else if(credentialType.equals(ObjectClass.UCMCredentialLinkedAccount.name())){
            credential = new UCMCredentialLinkedAccountTO();
            credential.setUsageMode(IUCMConstant.UsageMode.NON_INTERACTIVE_ONLY);
            credType = ObjectClass.UCMCredentialLinkedAccount;
        }else{
            credential = new UCMCredentialTO();
            credType = ObjectClass.UCMCredential;
        }
        
        credential.setUUID(GUIDCombGenerator.getGUID(credType));
        credential.setId(credentialId);
        // Only the UUIDs are recorded; the safe and resource transfer objects that
        // prepareNewCredential attaches are not set on this path.
        credential.setSafeUUID(safeUUID);
        credential.setTargetResourceUUID(targetResourceUUID);
        credential.setNew(true);
        
        //CSV Info
        Password password = new Password(ucmCsv.getCredentialClearPassword());
        credential.setPassword(password);
        credential.setUserId(ucmCsv.getCredentialUserId());
        // A negative level from the row counts as absent and leaves the transfer object's own
        // value untouched; zero and above are copied, so for example 0 is stored as 0 while -1 is
        // skipped.
        int requiredApprvLvl = ucmCsv.getCredentialRequiredAppLvl();
        if(requiredApprvLvl>=0){
            credential.setRequiredApprovalLevels(requiredApprvLvl);
        }
        
        // The state is stored by its integer code, so a null state from the row would fail when
        // code() is called.
        WorkflowState state = ucmCsv.getCredentialWorkflowState();
        credential.setIntWorkflowState(state.code());
        
        credential.setDescription(ucmCsv.getCredentialDescription());
        boolean forceCheckin = ucmCsv.isCredentialForceCheckinFlag();
        credential.setForceCheckIn(forceCheckin);
        boolean autoPwdUpdate = ucmCsv.isCredentialAutoPwdUpdateFlag();
        credential.setAutoPasswordUpdate(autoPwdUpdate);
        
        return new UCMCredential(credential);
    }
}

package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.UCMCredentialPartTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import org.apache.log4j.Logger;

/**
 * One part of a multipart credential, linked to its parent by UUID and identified by its index
 * within the parent.
 */
public class UCMCredentialPart extends UCMCredential {
    
    private static final Logger logger = Logger.getLogger(UCMCredentialPart.class);
    
    private String parentCredentialUUID;
    
    /**
     * The part index of credential part object
     */
    private int partIndex;
    
    
    public UCMCredentialPart(UCMCredentialPartTO to){
        super(to);
        parentCredentialUUID = to.getParentCredentialUUID();
        partIndex = to.getPartIndex();
    }
    
    public String getParentCredentialUUID(){
        return this.parentCredentialUUID;
    }
    
    public void setParentCredentialUUID(String parentCredentialUUID){
        this.parentCredentialUUID = parentCredentialUUID;
    }
    
    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }
    
    @Override
    public ObjectClass getObjectClass(){
        return ObjectClass.UCMCredentialPart;
    }
    
    /**
     * Pushes the new password to the target resource, unless update on check-in
     * is disabled and the password has not expired yet.
     * @param session
     * @param newPassword
     * @return true if the update was started
     */
    public boolean updateNewPasswordToTargetResource(ISession session, Password newPassword) {
        
        // The update is skipped only when update on check-in is disabled and the password has not
        // expired; an expired password is still pushed.
        if(this.isPasswordUpdateOnCheckInDisabled() && !this.isPasswordExpired()){
            //skip password update
            logger.warn("You have disabled password update upon checkin for cred " + this.getId());
            return false;
        } else {
            // The update runs through the server-wide context; the session argument is not used.
            IServerContext context = J2seServerContext.getInstance();
            (new UpdatePasswordAgent()).updatePassword(context, this, newPassword);
            return true;
        }
    }
    
}

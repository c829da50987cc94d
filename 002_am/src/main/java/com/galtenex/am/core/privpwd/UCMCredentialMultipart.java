package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.UCMCredentialMultipartTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import org.apache.log4j.Logger;

/**
 * Credential whose password is split across a number of parts.
 */
public class UCMCredentialMultipart extends UCMCredential {
    
    private static final Logger logger = Logger.getLogger(UCMCredentialMultipart.class);
    
    /**
     * Copied from the transfer object when the object is built; setNumOfParts changes only this
     * object.
     */
    private int numOfParts;
    
    public UCMCredentialMultipart(UCMCredentialMultipartTO to){
        super(to);
        numOfParts = to.getNumOfParts();
    }
    
    @Override
    public ObjectClass getObjectClass(){
        return ObjectClass.UCMCredentialMultipart;
    }
    
    public int getNumOfParts() {
        return numOfParts;
    }

    public void setNumOfParts(int num) {
        numOfParts = num;
    }
    
    /**
     * Pushes the new password to the target resource, unless update on check-in
     * is disabled and the password has not expired yet.
     * @param session
     * @param newPassword
     * @return true if the update was started
     */
    public boolean updateNewPasswordToTargetResource(ISession session, Password newPassword) {
           // The update is skipped only when update on check-in is disabled and the password has
           // not expired; an expired password is pushed anyway.
           if(this.isPasswordUpdateOnCheckInDisabled() && !this.isPasswordExpired()){
            //skip password update
            logger.warn("You have disabled password update upon checkin for cred " + this.getId());
            return false;
        } else {
            IServerContext context = J2seServerContext.getInstance();
            (new UpdatePasswordAgent()).updatePassword(context, this, newPassword);
            return true;
        }
       
    }
    
}

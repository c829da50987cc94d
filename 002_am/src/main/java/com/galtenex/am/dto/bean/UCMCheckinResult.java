/*
 * Holds the result of a check-in as an immutable pair of a credential id and a credential state.
 * Both fields are final and are set only by a constructor.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

public class UCMCheckinResult implements ITransferObject
{

    private static final long serialVersionUID = 1L;

    private final String credentialId;

    private final String credentialState;
    
    /**
     * Leaves both values null, so either getter may return null.
     */
    public UCMCheckinResult()
    {
        this.credentialId = null;
        this.credentialState = null;
    }
    
    public UCMCheckinResult(String credentialId, String credentialState)
    {
        this.credentialId = credentialId;
        this.credentialState = credentialState;
    }

    public String getCredentialId()
    {
        return credentialId;
    }

    public String getCredentialState()
    {
        return credentialState;
    }
    
    /**
     * For id c1 and state s1 the text is UCMCheckinResult {credentialId=c1,credentialState=s1}.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("UCMCheckinResult {");
        sb.append("credentialId=").append(this.credentialId).append(",");
        sb.append("credentialState=").append(this.credentialState).append("}");

        return sb.toString();
    }
}

package com.galtenex.am.xmlrpc.idm;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;
import com.galtenex.am.xmlrpc.idmcore.AttributeBean;
import com.galtenex.am.xmlrpc.idmcore.IdmEntitlementBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed view over a map that travels over XML-RPC; keys ending in _RO_ are read-only here and have
 * getters but no setters.
 */
public class IdmUserBean extends AbstractMapTO
{
    public IdmUserBean()
	{
		super();
	}
    
    /**
    * Attribute getter method
    *
    * Attribute 'beanState' : 
    *
    * @return beanState
    */
    public BeanState getBeanState ()
    {
        // The bean state map is created and stored on first access, so later flag changes made
        // through the returned BeanState reach this bean's map and are sent with it.
        Map beanStateMap = $m.getMap("beanState");
        if (beanStateMap == null) {
            beanStateMap = new HashMap ();
            $m.set ("beanState", beanStateMap);
        }
        
        BeanState beanState = new BeanState ();
        beanState.setFrom(beanStateMap);
        
        return beanState ;
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'userUUID' : 
    *
    * @return userUUID
    */
    public String getUserUUID ()
    {
        // Read-only key; there is no setter, and it is only filled by the server or by a template
        // marker.
        return $m.getString ("userUUID_RO_");
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'startTime' : 
    *
    * @return startTime
    */
    public java.util.Date getStartTime ()
    {
        return $m.getDate ("startTime");
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in startTime
    */
    public void setStartTime (java.util.Date in)
    {
        $m.set ("startTime", in);
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'endTime' : 
    *
    * @return endTime
    */
    public java.util.Date getEndTime ()
    {
        return $m.getDate ("endTime");
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in endTime
    */
    public void setEndTime (java.util.Date in)
    {
        $m.set ("endTime", in);
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'provisionTime' : 
    *
    * @return provisionTime
    */
    public java.util.Date getProvisionTime ()
    {
        return $m.getDate ("provisionTime");
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in provisionTime
    */
    public void setProvisionTime (java.util.Date in)
    {
        $m.set ("provisionTime", in);
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'deprovisionTime' : 
    *
    * @return deprovisionTime
    */
    public java.util.Date getDeprovisionTime ()
    {
        return $m.getDate ("deprovisionTime");
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in deprovisionTime
    */
    public void setDeprovisionTime (java.util.Date in)
    {
        $m.set ("deprovisionTime", in);
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'lockTime' : 
    *
    * @return lockTime
    */
    public java.util.Date getLockTime ()
    {
        return $m.getDate ("lockTime");
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in lockTime
    */
    public void setLockTime (java.util.Date in)
    {
        $m.set ("lockTime", in);
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'userStatus' : 
    *
    * @return userStatus
    */
    public char getUserStatus ()
    {
        // An absent or empty status yields the char 0 rather than throwing, so callers must treat
        // 0 as "not set".
        String statusStr = $m.getString ("userStatus");
        char statusChar = 0;
        if (statusStr != null && statusStr.length() > 0)
            statusChar = statusStr.charAt(0);
        return statusChar;
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in userStatus
    */
    public void setUserStatus (char in)
    {
        // Stored as a one-letter string, which the getter reads back.
        $m.set ("userStatus", String.valueOf(in));
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'eventOwner' : 
    *
    * @return eventOwner
    */
    public String getEventOwner ()
    {
        return $m.getString ("eventOwner");
    }
    
    
    /**
    * Attribute setter method
    *
    * @param in eventOwner
    */
    public void setEventOwner (String in)
    {
        $m.set ("eventOwner", in);
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'version' : 
    *
    * @return version
    */
    public long getVersion ()
    {
        // Read-only version value; it has no setter, so updates carry back whatever version the
        // server sent.
        return $m.getlong ("version_RO_");
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'ouUUID' : 
    *
    * @return ouUUID
    */
    public String getOuUUID ()
    {
        return $m.getString ("ouUUID_RO_");
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'acctStoreUUID' : 
    *
    * @return acctStoreUUID
    */
    public String getAcctStoreUUID ()
    {
        return $m.getString ("acctStoreUUID_RO_");
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'userId' : 
    *
    * @return userId
    */
    public String getUserId ()
    {
        return $m.getString ("userId_RO_");
    }
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'userName' : 
    *
    * @return userName
    */
    public String getUserName ()
    {
        return $m.getString ("userName_RO_");
    }
    
    
    
    
    /**
    * Attribute getter method
    *
    * Attribute 'userSegmentUUID' : 
    *
    * @return userSegmentUUID
    */
    public String getUserSegmentUUID ()
    {
        return $m.getString ("userSegmentUUID_RO_");
    }
    
    
    /**
    * Marks 'userId' to be retrieved when this <code>IdmUserBean</code>
    * is used as a template.
    */
    public void asTemplateRetrieveUserId ()
    {
        // An empty string under the read-only key acts as a marker asking the server to return
        // userId when this bean is a query template.
        $m.set("userId_RO_", "");
    }
    
    /**
    * Marks 'userName' to be retrieved when this <code>IdmUserBean</code>
    * is used as a template.
    */
    public void asTemplateRetrieveUserName ()
    {
        $m.set("userName_RO_", "");
    }
    
    /**
    * Marks 'userSegmentUUID' to be retrieved when this <code>IdmUserBean</code>
    * is used as a template.
    */
    public void asTemplateRetrieveUserSegmentUUID ()
    {
        $m.set("userSegmentUUID_RO_", "");
    }
    
    /**
    * Marks 'ouUUID' to be retrieved when this <code>IdmUserBean</code>
    * is used as a template.
    */
    public void asTemplateRetrieveOuUUID ()
    {
        $m.set("ouUUID_RO_", "");
    }
    
    /**
    * Marks the entitlements (with account and privileges) to be retrieved
    * when this <code>IdmUserBean</code> is used as a template.
    */
    public void asTemplateRetrieveEntitlements ()
    {
        IdmEntitlementBean entitlement = new IdmEntitlementBean ();
        entitlement.asTemplateRetrieveAccount();
        entitlement.asTemplateRetrievePrivileges();
        // A single entitlement map with account and privilege markers tells the server to return
        // entitlements at that depth.
        $m.set ("entitlements", new Object[] {entitlement.toMap()});
    }
    
    /**
    * Marks the business roles to be retrieved when this <code>IdmUserBean</code>
    * is used as a template.
    */
    public void asTemplateRetrieveBizRoles ()
    {
        // A one-element array holding an empty map marks business roles for retrieval without
        // asking for any of their fields.
        $m.set ("bizRoles", new Object[] {new HashMap ()});
    }
    
    /**
    * Marks the attributes to be retrieved when this <code>IdmUserBean</code>
    * is used as a template.
    */
    public void asTemplateRetrieveAttributes ()
    {
        $m.set ("attributes", new Object[] {new HashMap ()});
    }
    
    /**
    * Attribute getter method
    *
    * Attribute 'entitlements' : 
    *
    * @return entitlements
    */
    public IdmEntitlementBean[] getEntitlements ()
    {
        Object[] listObj = $m.getObjects("entitlements");
        // A missing list gives an empty array, never null, so the null checks in callers never
        // take effect.
        IdmEntitlementBean[] outObj = new IdmEntitlementBean[listObj != null ? listObj.length : 0];
        for (int i = 0; i < outObj.length; i++) {
            outObj[i] = new IdmEntitlementBean();
            outObj[i].setFrom((Map) listObj[i]);
        }
        
        return outObj ;
    }
    
    /**
    * Attribute setter method
    *
    * @param in entitlements
    */
    private void setEntitlements (IdmEntitlementBean[] in)
    {
        $m.set ("entitlements", in);
    }
    
    /**
    * This method find in list of {@link #getEntitlements()} for the first entry
    * having the same resourceUUID.
    *
    * @return entry that matched, or null if no match.
    */
    public IdmEntitlementBean getEntitlement(String resourceUUID, String accountUUID)
    {
        //search entitlements for matching resource and account info
        IdmEntitlementBean[] ents = getEntitlements();
        for( int i=0; ents!=null && i < ents.length; i++ )
        {
            // Throws NullPointerException if an entry has no resource UUID; the match is on the
            // entry's value, so a null resourceUUID argument simply fails to match.
            if( ents[i].getResourceUUID().equals(resourceUUID) )
            {
                // A null accountUUID matches the first entry with the resource; otherwise the
                // entry's account must match as well.
                if (accountUUID == null || accountUUID.equals(ents[i].getAccountUUID())) {
                    return ents[i];
                }
            }
        }
        return null;
    }
    
    /**
    * <p>Return with the entitlement attribute for editting.
    * @return the entitlement attribute needed to be editting, or null
    */
    public IdmEntitlementBean editEntitlement (String resourceUUID, String accountUUID)
    {
        // Changes the flag on the shared bean state map, so the edit mark is kept in this bean's
        // data and not only on the returned wrapper.
        IdmEntitlementBean ent = getEntitlement(resourceUUID, accountUUID);
        if (ent!=null) {
            // mark as edited
            ent.getBeanState().setFlag(BeanState.FLAG_MODIFY);
        }
        return ent;
    }
    
    /**
    * <p>To mark deletion for an entitlement.
    * @return the entitlement attribute to be deleted or null
    */
    public IdmEntitlementBean deleteEntitlement (String resourceUUID, String accountUUID)
    {
        // Marks the entry for deletion only; it stays in the array until the server processes the
        // flags.
        IdmEntitlementBean ent = getEntitlement(resourceUUID, accountUUID);
        if (ent!=null) {
            // mark as deleted
            ent.getBeanState().setFlag(BeanState.FLAG_DELETE);
        }
        return ent;
    }
    
    /**
    * This method search for matching entitlement for the resource and add it as new
    * to the list of entitlements.  If parameter (appliedBusinessRoleUUID) is provided, it is set
    * to apply to this entitlement.  Note, if an entitlement with this status is found,
    * it will be obtained and no change will be done to it.
    */
    public IdmEntitlementBean addEntitlement(String resourceUUID, String accountUUID, String appliedBusinessRoleUUID)
    {
        // Read before the lookup so the new entry is appended to the list as it was when this call
        // started.
        IdmEntitlementBean[] ents = getEntitlements();
        
        //search entitlements for matching resource and account info
        IdmEntitlementBean ent = getEntitlement(resourceUUID, accountUUID);
        // Only a new entry gets the flag, status and business role; an existing match is returned
        // unchanged, even when its business role differs.
        if( ent == null ) {
            //no entitlements exists for the resource.  we need to add a new one to IdmUserBean bean
            ent = new IdmEntitlementBean();
            ent.setResourceUUID(resourceUUID);
            ent.setAccountUUID(accountUUID);
            ent.setStatus('a');
            ent.setBusinessRoleUUID(appliedBusinessRoleUUID);
            
            //we need to finally set this bean as modified and added in array
            ent.getBeanState().setFlag(BeanState.FLAG_CREATE);
            
            //copy the previous array in the new array and add this entitlement in.
            IdmEntitlementBean[] newEnts = null;
            // getEntitlements never returns null, so the else branch always runs.
            if( ents == null ) {
                newEnts = new IdmEntitlementBean[] {ent};
            }
            else {
                newEnts = new IdmEntitlementBean[ents.length + 1];
                System.arraycopy(ents, 0, newEnts, 0, ents.length);
                newEnts[ents.length] = ent;
                ents = newEnts;
            }
            // Stores bean objects rather than maps, unlike the arrays built by the template
            // markers; getEntitlements casts each element to Map.
            setEntitlements(newEnts);
        }
        return ent;
    }
    
    /**
    * Attribute getter method
    *
    * Attribute 'bizRoles' : 
    *
    * @return bizRoles
    */
    public IdmBizRoleAssgBean[] getBizRoles ()
    {
        Object[] listObj = $m.getObjects("bizRoles");
        IdmBizRoleAssgBean[] outObj = new IdmBizRoleAssgBean[listObj != null ? listObj.length : 0];
        for (int i = 0; i < outObj.length; i++) {
            outObj[i] = new IdmBizRoleAssgBean();
            outObj[i].setFrom((Map) listObj[i]);
        }
        
        return outObj ;
    }
    
    /**
    * Attribute setter method
    *
    * @param in bizRoles
    */
    private void setBizRoles (IdmBizRoleAssgBean[] in)
    {
        $m.set ("bizRoles", in);
    }
    
    /**
    * Given the business role UUID, search the business role assignment array for
    * the matching business role.  If found, return the business role assignment,
    * else null
    *
    * @return the business role assignment for this role or null
    */
    public IdmBizRoleAssgBean getBizRole (String roleUUID)
    {
        IdmBizRoleAssgBean[] roles = getBizRoles();
        for (int i=0; roles!=null && i < roles.length; i++) {
            // Throws NullPointerException if an assignment has no role UUID.
            if (roles[i].getRoleUUID().equals(roleUUID)) {
                return roles[i];
            }
        }
        
        return null;
    }
    
    /**
    * This method adds this role to the list of business roles for
    * this user.  If the role is already assigned, the existing assignment
    * is marked as edited and returned; otherwise a new business role
    * assignment bean for this business role is added and returned.
    */
    public IdmBizRoleAssgBean addBizRole (String roleUUID)
    {
        //see if this role already exists
        IdmBizRoleAssgBean roleBean = getBizRole(roleUUID);
        if( roleBean == null ) {
            //it doesn't, then create a new one and add it
            roleBean = new IdmBizRoleAssgBean ();
            roleBean.setRoleUUID(roleUUID);
            roleBean.setStatus('a');
            //we need to finally set this bean as modified and added in array
            roleBean.getBeanState().setFlag(BeanState.FLAG_CREATE);
            
            //adding this to the array
            IdmBizRoleAssgBean[] roles = getBizRoles();
            // Safe without a null check because getBizRoles returns an empty array rather than
            // null; e.g. 2 roles give a new array of length 3.
            IdmBizRoleAssgBean[] newRoles = new IdmBizRoleAssgBean[roles.length + 1];
            System.arraycopy(roles, 0, newRoles, 0, roles.length);
            newRoles[roles.length] = roleBean;
            //we need to finally set this bean as modified and added in array
            roleBean.getBeanState().setFlag(BeanState.FLAG_CREATE);
            
            //setting back to object
            setBizRoles(newRoles);
        }
        else {
            // mark as edited
            roleBean.getBeanState().setFlag(BeanState.FLAG_MODIFY);
        }
        return roleBean;
    }
    
    /**
    * This method sets the business role to be this user.
    * A new business role assignment bean for this business role will be
    * returned.
    */
    public IdmBizRoleAssgBean setBizRole (String roleUUID)
    {
        //mark (as edit) and delete all other roles and mark as add this role
        //note that we cannot add this role in the array, because if the role
        //already exist in the array, you will get two of the same roles with
        //a different state.  So we check, if there is a match, edit that, and
        //delete all others.
        IdmBizRoleAssgBean[] roles = getBizRoles();
        // Flags every existing role so that the given role ends up the only one in effect: a match
        // is marked edited and every other role deleted.
        IdmBizRoleAssgBean br = null;
        
        for (int i=0; roles!=null && i < roles.length; i++) {
            if( roles[i].getRoleUUID().equals(roleUUID) ) {
                br = roles[i];
                br.getBeanState().setFlag(BeanState.FLAG_MODIFY);
            }
            else {
                //delete all roles other then this
                roles[i].getBeanState().setFlag(BeanState.FLAG_DELETE);
            }
        }
        if( br == null ) {
            // Only reached when no role matched; addBizRole then appends the role as added, and
            // the others stay marked deleted.
            br = addBizRole(roleUUID);
        }
        return br;
    }
    
    /**
     * Copies this bean's map into the core bean type; the core bean reads the same keys.
     */
    public com.galtenex.am.xmlrpc.idmcore.IdmUserBean convertIdmUserBean() {
    	com.galtenex.am.xmlrpc.idmcore.IdmUserBean result = new com.galtenex.am.xmlrpc.idmcore.IdmUserBean();
    	result.setFrom($m.toMap());
    	return result;
    }
    
    public AttributeBean[] getAttributes()
    {
        Object[] objAttr = $m.getObjects("attributes");
        // Unlike the entitlement and role getters, a missing list gives null here rather than an
        // empty array.
        if( objAttr == null ) return null;
        
        AttributeBean[] attrs = new AttributeBean[objAttr.length];
        for( int i=0; i < objAttr.length; i++ ) {
            attrs[i] = new AttributeBean();
            attrs[i].setFrom((Map) objAttr[i]);
        }
        return attrs;
    }
     
    public void setAttributes(AttributeBean[] attrs)
    {
        Object[] objAttr = null;
        if( attrs != null ) {
            objAttr = new Object[attrs.length];
            for( int i=0; i<objAttr.length; i++ ) {
                // Throws NullPointerException if any element of attrs is null.
                objAttr[i] = attrs[i].toMap();
            }
        }
        // A null array stores null under the key, so getAttributes then returns null.
        $m.set("attributes", objAttr);
    }
}

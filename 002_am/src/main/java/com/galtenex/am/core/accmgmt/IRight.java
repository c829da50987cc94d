/*
 * A right names the administration operation it permits and can be converted to a RightTO.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IHasTO;
import com.galtenex.am.core.IPrincipal;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.RightTO;

/**
 * A right to perform an administration operation.
 */
public interface IRight extends IsSerializable, IHasTO
{
	public AdminOperationTO.OpIdTO getAdminOperation();

    public RightTO toRightTO();

    /**
     * Groups a right with the principal and the privilege it is associated with.
     */
    public class RightBean 
    {
        public IPrincipal source;
        public IPrincipal.IPrivilege privilege;
        public IRight right;
        
        public RightBean(IPrincipal src, IPrincipal.IPrivilege priv, IRight rt)
        {
            privilege = priv;
            source = src;
            right = rt;
        }
    }
    
}

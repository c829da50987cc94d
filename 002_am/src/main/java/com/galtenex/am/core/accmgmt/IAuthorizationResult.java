/*
 * A read-only, serializable authorization outcome: the allow flag, the rights and privileges that
 * entitled it, the rules that forbade it, a workflow id and getAllowedSegUUIDs.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.bean.PrivilegeTO;

import java.util.HashSet;
import java.util.List;

public interface IAuthorizationResult extends IReadOnly, IsSerializable
{
    boolean isAllowed();
    List<IRight> getEntitlingRights();
    List<String> getForbiddingRules();
    String getWorkflowId();
    List<PrivilegeTO> getEntitlingPrivileges();
    HashSet<String> getAllowedSegUUIDs();
    
}

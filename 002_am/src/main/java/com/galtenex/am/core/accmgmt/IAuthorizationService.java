/*
 * Declares the authorization use case: checking whether a session may perform an administration
 * operation, either in general, on a given object or for an application and user name, and finding
 * the admin roles behind a session. isAuthorized and isAuthorizedForApplication return only a
 * boolean. Their counterparts authorize and authorizeForApplication return an IAuthorizationResult
 * that carries the reasons.
 */
package com.galtenex.am.core.accmgmt;

import com.galtenex.am.IUseCase;
import com.galtenex.am.core.IApplication;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.impl.Principal;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.RoleTO;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.QueryException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/*
 * Authorize by checking rights, restrictions
 */
public interface IAuthorizationService extends IUseCase
{
    Collection<AdminOperationTO.OpIdTO> getAllAdminOperations();
    
    boolean isAuthorized(ISession s, AdminOperationTO.OpIdTO opId, String automationId, EnumConstant.ObjectClass persistentOrObjectClass, Map params);
    
    IAuthorizationResult authorize(ISession s, AdminOperationTO.OpIdTO opId, IBaseObject object, EnumConstant.ObjectClass persistentOrObjectClass, Map<String,String> params);
    
    boolean isMoreRestrictive(IRight a, IRight b, Map params) throws QueryException,AuthorizationException;

    /**
     * Key name for use in the params maps these methods take.
     */
    static String PARAM_REPORT_EVENT_ON_FAILURE = "reportOnFailure";
    public IAuthorizationResult authorizeForApplication(ISession sess, IApplication authentdApp, String userName, String operationName, Map<String,String> params) throws AuthorizationException; 
    public boolean isAuthorizedForApplication(ISession sess, IApplication authentdApp, String userName, String operationName, Map<String,String> params) throws AuthorizationException;

    public IAuthorizationResult checkRoleBySessionAndOpId(ISession session, AdminOperationTO.OpIdTO opId);

    public List<RoleTO> findAdminRolesBySession(ISession session);

	public IAuthorizationResult checkUserGroupDelegationAuthorization(ISession session, Principal delegator, AuthorizationResult authorizeObject);
}

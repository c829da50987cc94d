/*
 * Exposes query operations over XML-RPC by turning wire values (strings, maps, arrays) into
 * service calls and turning the results back into maps and arrays for the reply. Most methods hand
 * the work to one shared QueryService and convert its transfer object with
 * MapSerializer.translateToXmlRpcType. Segment, user-in-segment and group-in-segment lookups use
 * SegmentRepository and GenericRepository directly. Policy and configuration lookups read the
 * server context's cached object repository. Errors are caught as Throwable and passed to
 * MapSerializer.handleException, with the shared exHandler where a missing object should be logged
 * quietly. Timed methods wrap their body in a MethodLogger whose exit runs in a finally block.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.IAttribute;
import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IConfiguration;
import com.galtenex.am.core.IGroup;
import com.galtenex.am.core.ISegment;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.SystemProperties;
import com.galtenex.am.core.accmgmt.Application;
import com.galtenex.am.core.accmgmt.UAMRepository;
import com.galtenex.am.core.auth.ILoginModule;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.Segment;
import com.galtenex.am.core.impl.SegmentRepository;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.pwdbasic.IPasswordQualityPolicy;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.BaseObjectInfoBean;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ChallengeQuestionTO;
import com.galtenex.am.dto.bean.DomainTO;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.GroupInfoBean;
import com.galtenex.am.dto.bean.GroupTO;
import com.galtenex.am.dto.bean.HousekeepingTaskTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.LoginModuleTO;
import com.galtenex.am.dto.bean.LookupModuleTO;
import com.galtenex.am.dto.bean.PolicyTO;
import com.galtenex.am.dto.bean.SearchParams;
import com.galtenex.am.dto.bean.TabularResultsetBean;
import com.galtenex.am.dto.bean.UserInfoBean;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.bean.UserTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.infra.BaseObject;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ServerStatistics;
import com.galtenex.am.server.service.GeneralizedUpdateService;
import com.galtenex.am.server.service.QueryService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Accept the xmlrpc request and pass to the {@link QueryService} object.
 */
public class XmlRpcQueryService {
	
    /**
     * Class-wide log4j logger passed to every MethodLogger.enter call and given to exHandler by
     * MapSerializer when it logs errors.
     */
    static Logger log = Logger.getLogger(XmlRpcQueryService.class);
	/**
	 * One QueryService instance serves every request on this object, so it must hold no per-call
	 * state of its own.
	 */
	private QueryService query_service = new QueryService();
	/**
	 * Server context singleton; it supplies the server session for identity-only and segment
	 * lookups and the cached object repository for policies and configurations.
	 */
	private IServerContext serverContext = J2seServerContext.getInstance();	
	/**
	 * Built from serverContext, so it relies on Java running field initializers in declaration
	 * order; if this field moved above serverContext it would be created with a null context.
	 */
	private SegmentRepository segmentRepository = SegmentRepository.newInstance(serverContext);
	
	/**
	 * Handler passed to MapSerializer.handleException by single-object lookups. It returns true
	 * only for QueryException, after logging it at debug level as "SimpleName: message"; any other
	 * throwable gets false, so MapSerializer treats it in its default way.
	 */
	private static MapSerializer.IExceptionHandler exHandler = new MapSerializer.IExceptionHandler() {
		@Override
		public boolean log(Logger logger, Throwable t) {
			// QueryException covers ObjectNotFound and SpecifiedParentObjectNotFound thrown below,
			// so a missing object produces a short debug line rather than a full error log.
			if (t instanceof QueryException) {
				logger.debug(t.getClass().getSimpleName()+": "+t.getMessage());
				return true;
			}
			// Returning false means this handler did not log the throwable.
			return false;
		}};

	/**
	 * Returns only the id of each admin operation, not the whole transfer object, as a plain
	 * Object array in the order the service listed them.
	 */
	public Object[] findAllAdminOperations (String sessionToken) throws XmlRpcException {
		try {
			List<AdminOperationTO.OpIdTO> list = query_service.findAllAdminOperations(sessionToken);
			// The array is sized from the list so that indexes 0 to size-1 line up; an empty list
			// gives an empty array, not null.
			Object[] oo = new Object[list.size()];
			for (int i=0; i < oo.length; i++) {
				oo[i] = list.get(i).getId();
			}
			return oo;
		} catch (Throwable t) {
			// No exHandler here, so a QueryException from the service is not reduced to a debug
			// line.
			MapSerializer.handleException(t);
		}
		// Reached only when handleException returns without throwing; the XML-RPC caller then
		// receives null.
		return null;
	}

	/**
	 * Loads the complete ESSO application by id and returns it as an XML-RPC map.
	 */
	public Map findCompleteESSOApplicationById(String sessionToken, String id) throws XmlRpcException {
		try {
			ESSOApplicationTO app = query_service.findCompleteESSOApplicationById(sessionToken, id);
			// A null result is turned into ObjectNotFound inside the try, so the caller sees the
			// same exception path as for any other query failure, filtered by exHandler.
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			// translateToXmlRpcType converts the transfer object; the cast to Map holds because a
			// single bean is being translated, while lists come back as Object[] elsewhere.
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
	/**
	 * Same as the id lookup but keyed by UUID; a null result again becomes ObjectNotFound.
	 */
	public Map findCompleteESSOApplicationByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			ESSOApplicationTO app = query_service.findCompleteESSOApplicationByUUID(sessionToken, uuid);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete variant of the id lookup; null still maps to ObjectNotFound.
	 */
	public Map findESSOApplicationById(String sessionToken, String applicationId) throws XmlRpcException {
		try {
			ESSOApplicationTO app = query_service.findESSOApplicationById(sessionToken, applicationId);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
	/**
	 * UUID form of findESSOApplicationById with the same null handling.
	 */
	public Map findESSOApplicationByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			ESSOApplicationTO app = query_service.findESSOApplicationByUUID(sessionToken, uuid);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * The criteria map is converted with MapSerializer.toCriterionTO before the query; the result
	 * list is translated to an Object array, and no null check is made on the list.
	 */
	public Object[] findESSOApplicationsByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<ESSOApplicationTO> app = query_service.findESSOApplicationsByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}
	/**
	 * Overload that forwards isGetComplete to the service; XML-RPC picks this version when the
	 * call carries three arguments.
	 */
	public Object[] findESSOApplicationsByCriteria(String sessionToken, Map criteria, boolean isGetComplete) throws XmlRpcException {
		try {
			List<ESSOApplicationTO> app = query_service.findESSOApplicationsByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria), isGetComplete);
			return (Object[]) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}
	
	/**
	 * Complete ESSO application group by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteESSOApplicationGroupById(String sessionToken, String id) throws XmlRpcException {
		try {
			ESSOApplicationGroupTO app = query_service.findCompleteESSOApplicationGroupById(sessionToken, id);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
	/**
	 * Complete ESSO application group by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteESSOApplicationGroupByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			ESSOApplicationGroupTO app = query_service.findCompleteESSOApplicationGroupByUUID(sessionToken, uuid);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete ESSO application group by id, same null handling.
	 */
	public Map findESSOApplicationGroupById(String sessionToken, String id) throws XmlRpcException {
		try {
			ESSOApplicationGroupTO app = query_service.findESSOApplicationGroupById(sessionToken, id);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
	/**
	 * Non-complete ESSO application group by UUID, same null handling.
	 */
	public Map findESSOApplicationGroupByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			ESSOApplicationGroupTO app = query_service.findESSOApplicationGroupByUUID(sessionToken, uuid);
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Unlike the other criteria searches, a null list is turned into ObjectNotFound; an empty list
	 * still yields an empty array.
	 */
	public Object[] findESSOApplicationGroupsByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<ESSOApplicationGroupTO> app = query_service.findESSOApplicationGroupsByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			if (app == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Object[]) MapSerializer.translateToXmlRpcType(app);
		} catch (Throwable t) {
			// Without exHandler, the ObjectNotFound thrown above takes the default handling path
			// rather than a debug line.
			MapSerializer.handleException(t);
		}
		return null;
	}
	
	/**
	 * Complete group lookup keyed by userStoreId plus groupId, timed by MethodLogger.
	 */
	public Map findCompleteGroupById(String sessionToken, String userStoreId, String groupId)
	   throws XmlRpcException
	{
		// enter runs before the try, so it records the call even if the lookup fails; the matching
		// exit is in the finally block.
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findCompleteGroupById", userStoreId, groupId);
		try {
			GroupTO obj = query_service.findCompleteGroupById(sessionToken, userStoreId, groupId);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		} finally {
			// exit runs on success, on a caught throwable and on a rethrow from handleException
			// alike.
			ml.exit();
		}
		return null;
	}
	/**
	 * UUID form of findCompleteGroupById; the store id is still passed to the service alongside
	 * the UUID.
	 */
	public Map findCompleteGroupByUUID(String sessionToken, String userStoreId, String uuid) throws XmlRpcException {
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findCompleteGroupByUUID", userStoreId, uuid);
		try {
			GroupTO obj = query_service.findCompleteGroupByUUID(sessionToken, userStoreId, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		} finally {
			ml.exit();
		}
		return null;
	}

	// --------------------- findGroupByIdInSegment ---------------------------------------------------
	/**
     * This API is able to find a group in a specific segment.
    * The search result will be based on the specified segment,
    *  and only <code>userStoreId</code> and <code>groupId</code> needs to be specified.  The search key is: <code>userStoreId+groupId</code>.
    * @param sessionToken
    * @param userStoreId - cannot be null
    * @param segmentId  - if empty, the group is searched without a segment. A segmentUUID
    *       can be specified by using "$segmentUUID=...".
    * @param groupId - cannot be null
    * @param template
    * @return
    * @throws XmlRpcException
     */
   public Map findGroupByIdInSegment(String sessionToken, String userStoreId, String segmentId, String groupId, Map template)
      throws XmlRpcException
   {
    // Looks up a group by id either inside a segment or with no parent segment, and fills a
    // GroupInfoBean using the caller's template. A segmentId of "$segmentUUID=1234" gives a
    // segment lookup by UUID "1234"; any other non-empty value is a segment id within userStoreId;
    // null or "" takes the no-segment path.
    XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findGroupByIdInSegment", userStoreId, segmentId, groupId);
       try {
           // The restored caller session is used for reading the group itself; only the segment
           // lookup below uses the server session.
           Session ses = Session.restore(sessionToken);
           // Empty bean that setGroupInfo fills; it, not the Group object, is what gets translated
           // for the reply.
           GroupInfoBean obj = new GroupInfoBean();
           // The template map is converted into a GroupInfoBean and passed to setGroupInfo with
           // the target bean.
           GroupInfoBean tpl = (GroupInfoBean)
               MapSerializer.convertFromXmlRpcType(GroupInfoBean.class, null, template);
           // Both null and the empty string select the no-segment branch.
           if (segmentId != null && segmentId.length() != 0) {
               ISegment seg;
               // The prefix is 13 characters, so substring keeps everything after the equals sign
               // as the UUID.
               if (segmentId.startsWith("$segmentUUID=")) {
                   String uuid = segmentId.substring("$segmentUUID=".length());
                   // the segment is looked up with the server session
                   seg = segmentRepository.findSegmentByUUID(serverContext.getServerSession(), uuid, false);
               } else {
                   // Segment id lookups are scoped by the same userStoreId as the group.
                   seg = segmentRepository.findSegmentById(serverContext.getServerSession(), userStoreId, segmentId, false, null);                 
               }
               // A missing segment raises SpecifiedParentObjectNotFound, so callers can tell a bad
               // segment from a missing group.
               if (seg == null) {
                   throw new QueryException.SpecifiedParentObjectNotFound();
               }
               // Matches groups whose id equals groupId exactly.
               Criterion crit = Restrictions.eq("id", groupId);
               // Lists Group objects in the segment that match the criterion, using the caller's
               // session.
               List<IBaseObject> objs = segmentRepository.listObjectsInSegment(ses, seg, EnumConstant.ObjectClass.Group, crit, true, null);
               // An empty list means the group is not in that segment; when several match, only
               // the first element is used.
               if (objs.size() == 0)
                   throw new QueryException.ObjectNotFound();
               ((Group) objs.get(0)).setGroupInfo(obj, tpl);
           } else {// no segment specified
               // Extra persistence parameters passed to the generic repository for this lookup.
               HashMap<String,String> parms = new HashMap<String,String>();
               // explicitly set the parent UUID to empty
              parms.put("persistence.parentUUID", "");
               // Finds by userStoreId plus groupId with object class Group; the cast assumes the
               // repository returns a Group for that class.
               Group group = (Group) gr.findObjectByIdClass(ses, userStoreId, groupId, EnumConstant.ObjectClass.Group, true, parms);
               if (group == null) {
                   throw new QueryException.ObjectNotFound();
               }
               // Only a non-null group reaches here, since null was turned into ObjectNotFound
               // just above.
               group.setGroupInfo(obj, tpl);
           }
           // Translates the filled info bean, not the repository object, into the reply map.
           return (Map) MapSerializer.translateToXmlRpcType(obj);
       } catch (Throwable t) {
           MapSerializer.handleException(t, exHandler);
       } finally {
           ml.exit();
       }
       return null;
   }

	// --------------------- findGroupById ---------------------------------------------------
    public Map findGroupById(String sessionToken, String userStoreId, String groupId, Map template)
       throws XmlRpcException
    {
      // Group info lookup by id with a caller-supplied template, timed by MethodLogger.
      XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findGroupById", userStoreId, groupId);
        try {
			// The template is converted to a GroupInfoBean and passed to the service, which
			// returns a filled bean or null.
			GroupInfoBean obj = query_service.findGroupInfoById(sessionToken, userStoreId, groupId, 
					(GroupInfoBean)MapSerializer.convertFromXmlRpcType(GroupInfoBean.class, null, template));
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		} finally {
          ml.exit();
        }
		return null;
	}
 // --------------------- findGroupByUUID ---------------------------------------------------
   public Map findGroupByUUID(String sessionToken, String userStoreId, String groupUUID, Map template)
      throws XmlRpcException
   {
      // Group info lookup by UUID within a user store, same template and null handling as
      // findGroupById.
      XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findGroupByUUID", userStoreId, groupUUID);
      try {
			GroupInfoBean obj = query_service.findGroupInfoByUUID(sessionToken, userStoreId, groupUUID, 
					(GroupInfoBean)MapSerializer.convertFromXmlRpcType(GroupInfoBean.class, null, template));
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		} finally {
        	ml.exit();
        }
		return null;
   }
   // --------------------- findGroups ---------------------------------------------------
	public Object[] findGroups(String sessionToken, String userStoreId, Map params, Map template)
		throws XmlRpcException
   {
     // params.toString() is evaluated before the try, so a null params map throws
     // NullPointerException directly and is neither passed to handleException nor paired with
     // ml.exit.
     XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findGroups", userStoreId, params.toString());
		try {
			// Both maps are converted to beans: params into GroupSearchParams for the search,
			// template into a GroupInfoBean for the result shape.
			List<GroupInfoBean> obj = query_service.findGroups(sessionToken, userStoreId,
					(SearchParams.GroupSearchParams)MapSerializer.convertFromXmlRpcType(SearchParams.GroupSearchParams.class, null, params),
					(GroupInfoBean)MapSerializer.convertFromXmlRpcType(GroupInfoBean.class, null, template));
			// A null list becomes ObjectNotFound; an empty list is returned as an empty array.
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
         ml.exit();
       }
		return null;
	}

	
	/**
	 * Complete login module by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteLoginModuleById(String sessionToken, String id) throws XmlRpcException {
		try {
			LoginModuleTO obj = query_service.findCompleteLoginModuleById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete login module by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteLoginModuleByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			LoginModuleTO obj = query_service.findCompleteLoginModuleByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete login module by UUID, same null handling.
	 */
	public Map findLoginModuleByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			LoginModuleTO obj = query_service.findLoginModuleByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete login module by id, same null handling.
	 */
	public Map findLoginModuleById(String sessionToken, String id) throws XmlRpcException {
		try {
			LoginModuleTO obj = query_service.findLoginModuleById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Criteria map converted with toCriterionTO; the list is translated to an Object array without
	 * a null check.
	 */
	public Object[] findLoginModulesByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<LoginModuleTO> obj = query_service.findLoginModulesByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Complete lookup module by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteLookupModuleById(String sessionToken, String id) throws XmlRpcException {
		try {
			LookupModuleTO obj = query_service.findCompleteLookupModuleById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete lookup module by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteLookupModuleByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			LookupModuleTO obj = query_service.findCompleteLookupModuleByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete lookup module by id, same null handling.
	 */
	public Map findLookupModuleById(String sessionToken, String id) throws XmlRpcException {
		try {
			LookupModuleTO obj = query_service.findLookupModuleById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete lookup module by UUID, same null handling.
	 */
	public Map findLookupModuleByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			LookupModuleTO obj = query_service.findLookupModuleByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Lookup modules matching the converted criteria, returned as an Object array.
	 */
	public Object[] findLookupModulesByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<LookupModuleTO> obj = query_service.findLookupModulesByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * objectClass must match an ObjectClass constant name exactly; Enum.valueOf throws
	 * IllegalArgumentException for an unknown name and NullPointerException for null, and both go
	 * to handleException.
	 */
	public Map findCompletePolicyById(String sessionToken, String id, String objectClass) throws XmlRpcException {
		try {
			PolicyTO obj = query_service.findCompletePolicyById(sessionToken, id, EnumConstant.ObjectClass.valueOf(objectClass));
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete policy by UUID; no object class is needed because the UUID alone is the key.
	 */
	public Map findCompletePolicyByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			PolicyTO obj = query_service.findCompletePolicyByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * toClass goes through Enum.valueOf like objectClass above, so an unknown class name fails
	 * before any query runs.
	 */
	public Object[] findPoliciesByCriteria(String sessionToken, Map criteria, String toClass) throws XmlRpcException {
		try {
			List<PolicyTO> obj = query_service.findPoliciesByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria), EnumConstant.ObjectClass.valueOf(toClass));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Non-complete policy by id and object class, with the same enum conversion and null handling.
	 */
	public Map findPolicyById(String sessionToken, String id, String objectClass) throws XmlRpcException {
		try {
			PolicyTO obj = query_service.findPolicyById(sessionToken, id, EnumConstant.ObjectClass.valueOf(objectClass));
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Non-complete policy by UUID; null becomes ObjectNotFound.
	 */
	public Map findPolicyByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			PolicyTO obj = query_service.findPolicyByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
	
	// ---------------------- findUserById -------------------------------------------------
	public Map findUserById(String sessionToken, String userStoreId, String userId, Map template)
            throws XmlRpcException
	{
		// User info lookup by store id plus user id, with the template converted to a UserInfoBean
		// and the call timed.
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUserById", userStoreId, userId);
		try {
			UserInfoBean obj = query_service.findUserInfoById(sessionToken, userStoreId, userId, 
					(UserInfoBean)MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, template));
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
        } finally {
            ml.exit();
        }
		return null;
	}

	// ---------------------- findUserByIdInSegment ---------------------------------------------------
    /**
     * This API is able to find a user in a specific segment.  It first find the specified
     *  segment. The search result will be based on the specified segment,
     *  and only <code>userStoreId</code> and <code>userId</code> needs to be specified.  The search key is: <code>userStoreId+userId</code>.
     * @param sessionToken
     * @param userStoreId - cannot be null
     * @param segmentId  - if empty, the user is searched without a segment. A segmentUUID
     *       can be specified by using "$segmentUUID=...".
     * @param userId - cannot be null
     * @param template
     * @return
     * @throws XmlRpcException
     */
	public Map findUserByIdInSegment(String sessionToken, String userStoreId, String segmentId, String userId, Map template)
		throws XmlRpcException
    {
     // Same flow as findGroupByIdInSegment but for users: a "$segmentUUID=" prefix selects lookup
     // by segment UUID, any other non-empty value is a segment id in userStoreId, and null or ""
     // searches with no parent segment.
     XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUserByIdInSegment", userStoreId, segmentId, userId);
        try {
			// The caller's session reads the user; the server session is used only to resolve the
			// segment.
			Session ses = Session.restore(sessionToken);
			UserInfoBean obj = new UserInfoBean();
            UserInfoBean tpl = (UserInfoBean)
				MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, template);
            // The empty string is treated the same as null here.
            if (segmentId != null && segmentId.length() != 0) {
            	ISegment seg;
            	// "$segmentUUID=abc" leaves "abc" as the UUID after the 13-character prefix is
            	// removed.
            	if (segmentId.startsWith("$segmentUUID=")) {
            		String uuid = segmentId.substring("$segmentUUID=".length());
            		// the segment is looked up with the server session
            		seg = segmentRepository.findSegmentByUUID(serverContext.getServerSession(), uuid, false);
            	} else {
                    // A plain segment id is scoped by the user's store id.
                    seg = segmentRepository.findSegmentById(serverContext.getServerSession(), userStoreId, segmentId, false, null);                 
            	}
            	// A missing segment is reported as SpecifiedParentObjectNotFound, not
            	// ObjectNotFound.
            	if (seg == null) {
            		throw new QueryException.SpecifiedParentObjectNotFound();
            	}
            	// Exact match on the user's id inside the chosen segment.
            	Criterion crit = Restrictions.eq("id", userId);
            	// Lists User objects in the segment matching the criterion.
            	List<IBaseObject> objs = segmentRepository.listObjectsInSegment(ses, seg, EnumConstant.ObjectClass.User, crit, true, null);
            	// No match gives ObjectNotFound; with several matches only the first is used.
            	if (objs.size() == 0)
            		throw new QueryException.ObjectNotFound();
            	((User) objs.get(0)).setUserInfo(obj, tpl);
            } else {// no segment specified
               // Persistence parameters for the generic repository; the parent UUID key is set to
               // an empty string below.
               HashMap<String,String> parms = new HashMap<String,String>();
               // explicitly set the parent UUID to empty
              parms.put("persistence.parentUUID", "");
               // find by userStoreId+id through the generic repository
               User user = (User) gr.findObjectByIdClass(ses, userStoreId, userId, EnumConstant.ObjectClass.User, true, parms);
               // A null user becomes ObjectNotFound, which exHandler logs at debug level.
               if (user == null) {
                  throw new QueryException.ObjectNotFound();
               }
               user.setUserInfo(obj, tpl);
            }
            // The filled UserInfoBean, not the User object, is translated for the reply.
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t, exHandler);
        } finally {
            ml.exit();
        }
        return null;
    }
    public Map findUserByUUID(String sessionToken, String userStoreId, String userUUID, Map template)
	   throws XmlRpcException
    {
      // User info lookup by UUID inside a store, with template conversion and timing.
      XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUserByUUID", userStoreId, userUUID);
    	try {
			UserInfoBean obj = query_service.findUserInfoByUUID(sessionToken, userStoreId, userUUID, 
					(UserInfoBean)MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, template));
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		} finally {
         ml.exit();
       }
		return null;
	}	

	/**
	 * Returns the complete user transfer object by store id and user id; null becomes
	 * ObjectNotFound.
	 */
	public Map xxx_findCompleteUserById(String sessionToken, String userStoreId, String userId)
       throws XmlRpcException
    {
       try {
          UserTO obj = query_service.findCompleteUserById(sessionToken, userStoreId, userId);
          if (obj == null) {
             throw new QueryException.ObjectNotFound();
          }
          return (Map) MapSerializer.translateToXmlRpcType(obj);
       } catch (Throwable t) {
          MapSerializer.handleException(t, exHandler);
       }
       return null;
    }
    /**
     * UUID form of xxx_findCompleteUserById with the same null handling.
     */
    public Map xxx___findCompleteUserByUUID(String sessionToken, String userStoreId, String userUUID)
        throws XmlRpcException
    {
        try {
	 		UserTO obj = query_service.findCompleteUserByUUID(sessionToken, userStoreId, userUUID);
            if (obj == null) {
               throw new QueryException.ObjectNotFound();
            }
            return (Map) MapSerializer.translateToXmlRpcType(obj);
        } catch (Throwable t) {
            MapSerializer.handleException(t, exHandler);
        }
        return null;
    }

    public Object[] findUsers(String sessionToken, String userStoreId, Map userSearchParams, Map template)
            throws XmlRpcException
	{
    // userSearchParams.toString() runs before the try, so a null map fails with
    // NullPointerException outside handleException.
    XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUsers", userStoreId, userSearchParams.toString());
        try {
			List<UserInfoBean> obj = query_service.findUsers(sessionToken, userStoreId, 
					(SearchParams.UserSearchParams)MapSerializer.convertFromXmlRpcType(SearchParams.UserSearchParams.class, null, userSearchParams),
                    (UserInfoBean)MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, template));
			// The service list is translated directly; no null check is made, so an empty result
			// is an empty array.
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		} finally {
         ml.exit();
       }
		return null;
	}	
	
	public Map findUserStoreById(String sessionToken, String id)
	   throws XmlRpcException
   {
        // Only this user store lookup is timed; the other user store methods below are not.
        XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findUserStoreById", id);
		try {
			UserStoreTO obj = query_service.findUserStoreById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		} finally {
          ml.exit();
       }
		return null;
	}

	/**
	 * User store by UUID; null becomes ObjectNotFound.
	 */
	public Map findUserStoreByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			UserStoreTO obj = query_service.findUserStoreByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete user store by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteUserStoreById(String sessionToken, String id) throws XmlRpcException {
		try {
			UserStoreTO obj = query_service.findCompleteUserStoreById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete user store by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteUserStoreByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			UserStoreTO obj = query_service.findCompleteUserStoreByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * User stores matching the converted criteria, as an Object array.
	 */
	public Object[] findUserStoresByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<UserStoreTO> obj = query_service.findUserStoresByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	
	/**
	 * Domains matching the converted criteria, as an Object array.
	 */
	public Object[] findDomainsByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<DomainTO> obj = query_service.findDomainsByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Domain by id; null becomes ObjectNotFound.
	 */
	public Map findDomainById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findDomainById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete domain by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteDomainById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteDomainById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Domain by UUID; null becomes ObjectNotFound.
	 */
	public Map findDomainByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findDomainByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete domain by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteDomainByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteDomainByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Takes no key; the service decides which domain to return from the session alone, and null
	 * becomes ObjectNotFound.
	 */
	public Map findCompleteDomain(String sessionToken) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteDomain(sessionToken);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Servers matching the converted criteria, as an Object array.
	 */
	public Object[] findServersByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<BaseObjectTO> obj = query_service.findServersByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Server by id; null becomes ObjectNotFound.
	 */
	public Map findServerById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findServerById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete server by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteServerById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteServerById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Server by UUID; null becomes ObjectNotFound.
	 */
	public Map findServerByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findServerByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Calls the service's complete-server-by-UUID lookup; null becomes ObjectNotFound.
	 */
	public Map del_findCompleteServerByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteServerByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Resolves the group first, then lists user info for its members. A groupId of "UUID=7f3a" is
	 * looked up by UUID "7f3a"; any other value is a group id within userStoreId.
	 */
	public Object[] listUsersByGroupId(String sessionToken, String userStoreId, String groupId, Map template, Map params)
	   throws XmlRpcException
	{
		try {
		   IGroup grp;
			// A null groupId throws NullPointerException here, which still falls into the catch
			// block.
			if (groupId.startsWith("UUID=")) {
				// 5 is the length of "UUID=", so the rest of the string is the UUID.
				String groupUUID = groupId.substring(5);
				grp = query_service.find_GroupByUUID(sessionToken, userStoreId, groupUUID);
			} else {
				grp = query_service.find_GroupById(sessionToken, userStoreId, groupId);				
			}
			// The message text distinguishes a missing group from an empty member list, which
			// comes back as an empty array.
			if (grp == null) {
				throw new QueryException.ObjectNotFound("Group not found");
			}
			// The template becomes a UserInfoBean describing each member entry; params are passed
			// to the service unchanged.
			List<UserInfoBean> obj = query_service.listUserInfoByGroup(sessionToken, grp, 
					(UserInfoBean)MapSerializer.convertFromXmlRpcType(UserInfoBean.class, null, template), params);
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Housekeeping tasks matching the converted criteria, as an Object array.
	 */
	public Object[] findHousekeepingTasksByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<HousekeepingTaskTO> obj = query_service.findHousekeepingTasksByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Complete housekeeping task by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteHousekeepingTaskById(String sessionToken, String id) throws XmlRpcException {
		try {
			HousekeepingTaskTO obj = query_service.findCompleteHousekeepingTaskById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete housekeeping task by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteHousekeepingTaskByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			HousekeepingTaskTO obj = query_service.findCompleteHousekeepingTaskByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Housekeeping task by id; null becomes ObjectNotFound.
	 */
	public Map findHousekeepingTaskById(String sessionToken, String id) throws XmlRpcException {
		try {
			HousekeepingTaskTO obj = query_service.findHousekeepingTaskById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Housekeeping task by UUID; null becomes ObjectNotFound.
	 */
	public Map findHousekeepingTaskByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			HousekeepingTaskTO obj = query_service.findHousekeepingTaskByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * NAS client by id; null becomes ObjectNotFound.
	 */
	public Map findNASClientById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findNASClientById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * NAS client by UUID; null becomes ObjectNotFound.
	 */
	public Map findNASClientByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findNASClientByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete NAS client by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteNASClientById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteNASClientById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete NAS client by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteNASClientByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteNASClientByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * NAS clients matching the converted criteria, as an Object array.
	 */
	public Object[] findNASClientsByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<BaseObjectTO> obj = query_service.findNASClientsByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Delivery channels matching the converted criteria, as an Object array.
	 */
	public Object[] findDeliveryChannelsByCriteria(String sessionToken, Map criteria) throws XmlRpcException {
		try {
			List<BaseObjectTO> obj = query_service.findDeliveryChannelsByCriteria(sessionToken, MapSerializer.toCriterionTO(criteria));
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Delivery channel by id; null becomes ObjectNotFound.
	 */
	public Map findDeliveryChannelById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findDeliveryChannelById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete delivery channel by id; null becomes ObjectNotFound.
	 */
	public Map findCompleteDeliveryChannelById(String sessionToken, String id) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteDeliveryChannelById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Delivery channel by UUID; null becomes ObjectNotFound.
	 */
	public Map findDeliveryChannelByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findDeliveryChannelByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Complete delivery channel by UUID; null becomes ObjectNotFound.
	 */
	public Map findCompleteDeliveryChannelByUUID(String sessionToken, String uuid) throws XmlRpcException {
		try {
			BaseObjectTO obj = query_service.findCompleteDeliveryChannelByUUID(sessionToken, uuid);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * Generic criteria search: toClass names the ObjectClass constant (converted with
	 * Enum.valueOf), makeComplete and params go to the service unchanged.
	 */
	public Object[] findObjectsByCriteria(String sessionToken, String toClass, boolean makeComplete, Map criteria, Map params) throws XmlRpcException {
		try {
			List<BaseObjectTO> obj = query_service.findObjectsByCriteria(sessionToken, EnumConstant.ObjectClass.valueOf(toClass), makeComplete, MapSerializer.toCriterionTO(criteria), params);
			return (Object[]) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}

	/**
	 * Looks up an object's info bean by its DN inside a store; the fourth argument is fixed to
	 * false and params pass through unchanged.
	 */
	public Map findObjectByDN(String sessionToken, String storeId, String dn, Map<String,String> params) 
			   throws XmlRpcException
			{
				try {
				   BaseObjectInfoBean info = query_service.findObjectInfoByDN(sessionToken, storeId, dn, false, params); 
					if (info == null) {
						throw new QueryException.ObjectNotFound();
					}
					return (Map) MapSerializer.translateToXmlRpcType(info);
				} catch (Throwable t) {
					MapSerializer.handleException(t, exHandler);
				}
				return null;
			}

	/**
	 * Returns the root segment of a segment store as a BaseObjectInfoBean map. With
	 * getIdentityOnly=true in params, the lookup switches to the server session and a restricted
	 * template.
	 */
	public Map getRootSegment(String sessionToken, String segmentStoreId, Map template, Map<String, String> params)
		   throws XmlRpcException
	{
        try {
           // Starts with the caller's session; replaced below only in identity-only mode.
           ISession ses = Session.restore(sessionToken);
	       BaseObjectInfoBean tpl = (BaseObjectInfoBean)
	    	   MapSerializer.convertFromXmlRpcType(BaseObjectInfoBean.class, null, template);
	       // Only the exact string "true" turns identity-only mode on; a null params map leaves it
	       // off.
	       if (params != null && "true".equals(params.get("getIdentityOnly"))) {
	    	  ses = serverContext.getServerSession();
	       	  tpl = getRestrictedSegmentTemplate(tpl);
	       }
           // The cast assumes the repository's root segment is a Segment, whose setBaseObjectInfo
           // fills the reply bean.
           Segment seg = (Segment) segmentRepository.getRootSegment(ses, segmentStoreId, true);
           // A store without a root segment is reported as ObjectNotFound.
           if (seg == null)
               throw new QueryException.ObjectNotFound();
           // Fresh bean filled according to tpl, which in identity-only mode is the restricted
           // template.
           BaseObjectInfoBean info = new BaseObjectInfoBean();
           seg.setBaseObjectInfo(info, tpl);
           return (Map) MapSerializer.translateToXmlRpcType(info);
        } catch (Throwable t) {
           // The catch returns null itself, so there is no return after the try in this method.
           MapSerializer.handleException(t, exHandler);
            return null;
        }
	}

	/**
	 * Find a segment by the key in the search params (UUID_eq, Id_eq or getRootSegment=true), using the
	 * server session, and return only the basic info:
	 * <ul>
	 *   <li>UUID</li>
	 *   <li>ID</li>
	 *   <li>dn, if asked for in the template</li>
	 *   <li>name</li>
	 *   <li>parentUUID (if any)</li>
	 *   <li>attributes, if asked for in the template</li>
	 * </ul>
	 * 
	 * @param sessionToken
	 * @param storeId
	 * @param origTempl
	 * @param searchParams
	 * @return
	 * @throws XmlRpcException
	 */
   private Map findSegmentIdentityOnly(String sessionToken, String storeId, Map origTempl, Map<String, String> searchParams)
      throws XmlRpcException {
       // Resolves one segment by the first search key present, in the order UUID_eq, then Id_eq,
       // then getRootSegment=true, and fills a bean with the restricted template. For example,
       // params holding both UUID_eq and Id_eq are looked up by UUID only.
       XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findSegmentIdentityOnly", storeId);
       try {
           Segment seg = null;
           // Session.restore is called on the caller's token before any lookup.
           ISession ses = Session.restore(sessionToken);
           // When restore yields a session, every lookup in this method runs with the server
           // session instead of the caller's.
           if (ses != null) {
        	   ses = serverContext.getServerSession();
           }
	       BaseObjectInfoBean origTpl = (BaseObjectInfoBean)
	    	   MapSerializer.convertFromXmlRpcType(BaseObjectInfoBean.class, null, origTempl);
	       // Restricts the bean to identity fields plus the dn and attributes taken from the
	       // caller's template.
	       BaseObjectInfoBean templ = getRestrictedSegmentTemplate(origTpl);
           String skey;
           // The assignment inside the condition keeps the matched key in skey for the lookup.
           if ((skey=searchParams.get("UUID_eq"))!=null) {
               seg = (Segment) segmentRepository.findSegmentByUUID(ses,  skey, false);
           } else if ((skey=searchParams.get("Id_eq")) !=null) {
        	  seg = (Segment) segmentRepository.findSegmentById(ses, storeId, skey, false, null);
           } else if ("true".equals(searchParams.get("getRootSegment"))) {
               seg = (Segment) segmentRepository.getRootSegment(ses, storeId, false);
           }
           // Covers both "no key given" and "key given but nothing found"; the message includes
           // the whole params map.
           if (seg == null)
               throw new QueryException.ObjectNotFound("No supported search key: "+searchParams);
           BaseObjectInfoBean info = new BaseObjectInfoBean();
           seg.setBaseObjectInfo(info, templ);
           return (Map) MapSerializer.translateToXmlRpcType(info);
       } catch (Throwable t) {
           // As in getRootSegment, the catch returns null directly and ml.exit still runs from
           // finally.
           MapSerializer.handleException(t, exHandler);
           return null;
       } finally {
       	ml.exit();
       }
   }
    /**
     * Segment by UUID. In identity-only mode the UUID is written into the caller's params map as
     * UUID_eq, so the map is changed as a side effect, and findSegmentIdentityOnly does the work.
     */
    public Map findSegmentByUUID(String sessionToken, String uuid, Map template, Map<String, String> params)
        throws XmlRpcException
    {
        // Checked before the MethodLogger is entered, so identity-only calls are timed under
        // findSegmentIdentityOnly instead.
        if (params != null && "true".equals(params.get("getIdentityOnly"))) {
        	params.put("UUID_eq", uuid);
        	return findSegmentIdentityOnly(sessionToken, "", template, params);
        }
       XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findSegmentByUUID", uuid);
        try {
            // Normal path: the caller's session and the caller's template, with no restriction.
            Segment seg =
                (Segment) segmentRepository.findSegmentByUUID(Session.restore(sessionToken), uuid, true);
            if (seg == null)
                throw new QueryException.ObjectNotFound();
            BaseObjectInfoBean info = new BaseObjectInfoBean();
            BaseObjectInfoBean tpl = (BaseObjectInfoBean)
                MapSerializer.convertFromXmlRpcType(BaseObjectInfoBean.class, null, template);
            seg.setBaseObjectInfo(info, tpl);
            return (Map) MapSerializer.translateToXmlRpcType(info);
        } catch (Throwable t) {
            MapSerializer.handleException(t, exHandler);
        } finally {
          ml.exit();
       }
        return null;
    }

    /**
     * Segment by store and id. In identity-only mode the id is added to params as Id_eq; if the
     * caller's params already carried UUID_eq, the UUID lookup wins inside findSegmentIdentityOnly
     * and id is not used.
     */
    public Map findSegmentById(String sessionToken, String storeId, String id, Map template, Map<String, String> params)
        throws XmlRpcException
    {
        if (params != null && "true".equals(params.get("getIdentityOnly"))) {
        	// Mutates the caller's params map, which is also the map passed on.
        	params.put("Id_eq", id);
        	return findSegmentIdentityOnly(sessionToken, storeId, template, params);
        }
       XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "findSegmentById", storeId, id);
        try {
            Segment seg = (Segment)
                 segmentRepository.findSegmentById(Session.restore(sessionToken), storeId, id, true, params);
            if (seg == null)
                throw new QueryException.ObjectNotFound();
            BaseObjectInfoBean info = new BaseObjectInfoBean();
            BaseObjectInfoBean tpl = (BaseObjectInfoBean)
                MapSerializer.convertFromXmlRpcType(BaseObjectInfoBean.class, null, template);
            seg.setBaseObjectInfo(info, tpl);
            return (Map) MapSerializer.translateToXmlRpcType(info);
        } catch (Throwable t) {
            MapSerializer.handleException(t, exHandler);
        } finally {
          ml.exit();
       }
        return null;
    }

    /**
     * Builds a template asking for parentUUID, name, id and uuid, each set to the empty string.
     * From the original template only dn and a non-null attributes value are copied, so every
     * other field the caller set is dropped.
     */
    private static BaseObjectInfoBean getRestrictedSegmentTemplate(BaseObjectInfoBean origTpl) {
  	   BaseObjectInfoBean tpl = new BaseObjectInfoBean();
	   tpl = new BaseObjectInfoBean();
	   tpl.parentUUID = "";
	   tpl.name = "";
	   tpl.id = "";
	   tpl.uuid = "";
	   // A null original gives a template with just the four identity fields and no dn.
	   if (origTpl != null) {
		   tpl.dn = origTpl.dn;
		   // Attributes are copied by reference only when present, so the new template keeps its
		   // own default otherwise.
		   if (origTpl.attributes != null) {
		   	tpl.attributes = origTpl.attributes;
		   }
	   }
	   return tpl;
    }
    /**
     * List the child segments of a segment.
     * If params contains getIdentityOnly=true, the server session and a restricted template are used.
     *  
     * @param sessionToken
     * @param segmentUUID
     * @param template
     * @param params - parameters for the search
     * @return
     * @throws XmlRpcException
     */
   public Object[] listChildSegments(String sessionToken, String segmentUUID, Map template, Map<String, String> params)
      throws XmlRpcException
   {
		// Lists the direct children of the segment with the given UUID and returns one info bean
		// per child, in the collection's iteration order.
		XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "listChildSegments", segmentUUID);
		try {
			// Caller's session by default; identity-only mode swaps it for the server session
			// below.
			ISession ses = Session.restore(sessionToken);
          BaseObjectInfoBean tpl = (BaseObjectInfoBean)
              MapSerializer.convertFromXmlRpcType(BaseObjectInfoBean.class, null, template);
          // Identity-only mode applies the same restricted template as getRootSegment.
          if (params != null && "true".equals(params.get("getIdentityOnly"))) {
        	  ses = serverContext.getServerSession();
        	  tpl = getRestrictedSegmentTemplate(tpl);
          }
          // params go to the repository unchanged, including the getIdentityOnly key.
          Collection<ISegment> segs = segmentRepository.listChildren(ses, segmentUUID, null, params);
          // The array is sized from the collection, so with no children an empty array is
          // returned.
          BaseObjectInfoBean infos[] = new BaseObjectInfoBean[segs.size()];
          Iterator<ISegment> it = segs.iterator();
          int i=0;
          // The index i advances once per child, so infos[k] matches the k-th child the iterator
          // returns.
          while (it.hasNext()) {
              Segment seg = (Segment) it.next();
              infos[i] = new BaseObjectInfoBean();
              seg.setBaseObjectInfo(infos[i], tpl);
              i++;
          }
          return (Object[])
              MapSerializer.translateToXmlRpcType(infos);
       } catch (Throwable t) {
           MapSerializer.handleException(t); 
       } finally {
         ml.exit();
      }
       return null;
   }
   /**
    * Lists all segments in a store. maxSegments above zero sets a result limit; 0 or a negative
    * value leaves the limit as given in params, if any.
    */
   public Object[] listAllSegments(String sessionToken, String storeId, int maxSegments, Map template, Map<String,String> params)
       throws XmlRpcException
   {
       XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "listAllSegments", storeId);
       try {
    	  // A null params map is replaced so the limit can be added below; a non-null map from the
    	  // caller is modified in place.
    	  if (params == null) {
    		  params = new HashMap<String,String>();
    	  }
          // share the same query.limit parameter name with persistence. 
          if (maxSegments > 0) {
        	  // maxSegments of 50 puts "50" under persistence.query.limit, overwriting any value
        	  // the caller already sent.
        	  params.put("persistence.query.limit", String.valueOf(maxSegments));
          }
          ISession ses = Session.restore(sessionToken);
          // Segments are listed with the caller's session; unlike listChildSegments there is no
          // identity-only switch here.
          Collection<ISegment> segs = segmentRepository.listSegments(ses, storeId, null, params);
          BaseObjectInfoBean tpl = (BaseObjectInfoBean)
              MapSerializer.convertFromXmlRpcType(BaseObjectInfoBean.class, null, template);
          // One bean per listed segment, filled with the caller's template.
          BaseObjectInfoBean infos[] = new BaseObjectInfoBean[segs.size()];
          Iterator<ISegment> it = segs.iterator();
          int i=0;
          while (it.hasNext()) {
              Segment seg = (Segment) it.next();
              infos[i] = new BaseObjectInfoBean();
              seg.setBaseObjectInfo(infos[i], tpl);
              i++;
          }
          return (Object[])
              MapSerializer.translateToXmlRpcType(infos);
       } catch (Throwable t) {
           MapSerializer.handleException(t);
       } finally {
            ml.exit();
       }
       return null;
   }

   /**
    * Lists applications from UAMRepository for the caller's session and returns their base info
    * beans.
    */
   public Object[] listUserApplications(String sessionToken, Map<String,String> params)
       throws XmlRpcException
   {
       XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "listUserApplications");
       try {
    	  ISession ses = Session.restore(sessionToken);
    	  // The second argument is fixed to false; params pass through unchanged.
    	  Collection<Application> apps = UAMRepository.getInstance().findAllApplications(ses, false, params);
          // An empty collection is reported as ObjectNotFound rather than an empty array, unlike
          // the segment listings.
          if (apps.size() == 0) {
        	  throw new QueryException.ObjectNotFound("No Applications Found.");
          }
          BaseObjectInfoBean infos[] = new BaseObjectInfoBean[apps.size()];
          Iterator<Application> it = apps.iterator();
          int i=0;
          while (it.hasNext()) {
              Application app = it.next();
              infos[i] = new BaseObjectInfoBean();
              // A null template is passed, so the bean's content depends on Application's defaults
              // for setBaseObjectInfo.
              app.setBaseObjectInfo(infos[i], null);
              i++;
          }
          return (Object[])
              MapSerializer.translateToXmlRpcType(infos);
       } catch (Throwable t) {
           MapSerializer.handleException(t);
       } finally {
           ml.exit();
       }
       return null;
   }

   /**
    * Return the password quality policy DTO. The id will be the policy ID
    */
   public Map getPasswordQualityPolicy(String sessionToken, Map<String,String> params)
       throws XmlRpcException
   {
        // params.get runs before the try, so a null params map throws NullPointerException outside
        // handleException.
        String policyId = params.get("policyId");
        String loginModuleId = params.get("loginModuleId");
        IPasswordQualityPolicy pol = null;
        try {
	       	// policyId takes precedence; loginModuleId is read only when policyId is absent, and
	       	// with neither present pol stays null and "Policy not found" is thrown.
	       	if (policyId != null) {
	        	pol = (IPasswordQualityPolicy) serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.PasswordQualityPolicy, policyId, null);
	        } else if (loginModuleId != null) {
	        	// The login module comes from the cached object repository, not from QueryService.
	        	ILoginModule lm = (ILoginModule)serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.LoginModule, loginModuleId, null);
	        	if (lm == null)throw new QueryException.ObjectNotFound("loginModuleId="+loginModuleId);
	        	// The policy is reached through the module's _PasswordQualityPolicy attribute,
	        	// which holds the referenced object's UUID.
	        	String uuid = lm.getAttributeBaseObjectValueUUID("_PasswordQualityPolicy");
	        	if (uuid != null) {
	        		pol = (IPasswordQualityPolicy) serverContext.getCachedObjectRepository().getObjectByUUID(uuid);
	        	}
	        }
	        // Covers an unknown policyId, a module without a linked policy and a UUID that no
	        // longer resolves.
	        if (pol == null) {
	        	throw new QueryException.ObjectNotFound("Policy not found");
	        } else {
	        	// Reply map: "id" first, then defined attribute values, then any leftover
	        	// attributes under "customAttributes".
	        	HashMap<String,Object> m = new HashMap<String,Object>(); 
	            m.put("id", pol.getId());
	        	// Walks the policy's attribute definitions and adds the value of each one, or its
	        	// default when unset.
	        	for (IAttributeDefinition def:pol.getAttributeDefinitions()){
	        		// Object-reference attributes are skipped here; if such an attribute is set,
	        		// the custom-attribute pass below adds it because its name is not yet in the
	        		// map.
	        		if (def.getDataType()== AttributeTO.DataType.BASEOBJECT)continue;
	        		Object value = pol.getAttributeValueWithDefault(def.getName());
	        		// Definitions with no value and no default are left out rather than sent as
	        		// null.
	        		if (value != null) {
	        			m.put(def.getName(), value);
	        		}
	        	}
	        	// get all custom attributes
	        	HashMap<String,Object> custAttrs = new HashMap<String,Object>();
	        	// The cast to BaseObject exposes the full attribute map, including names without a
	        	// definition.
	        	Map<String, IAttribute> allAttrs = ((BaseObject)pol).getAttributes();
	        	for (String key:allAttrs.keySet()) {
	        		// Skips names already placed in m, including "id". For example, with defined
	        		// attributes minLength=8 and a set attribute foo, the reply is {id,
	        		// minLength:8, customAttributes:{foo:...}}.
	        		if (m.containsKey(key))continue;
	        		IAttribute att = allAttrs.get(key);
	        		custAttrs.put(key, att.getObjectValue());
	        	}
	        	// The customAttributes key is added only when at least one leftover attribute
	        	// exists.
	        	if (custAttrs.size() > 0) {
	        		m.put("customAttributes", custAttrs);
	        	}
	            return m;
	        }
        } catch (Throwable t) {
            MapSerializer.handleException(t, exHandler);   
        }
        return null;
   }
   
   /**
    * Repository used by the no-segment branches of the find-by-id-in-segment methods; as an
    * instance field it is ready before any method runs.
    */
   private GenericRepository gr=new GenericRepository();
   /**
    * Returns ServerStatistics for the session and params, as the map the statistics object builds.
    */
   public Map getSystemInfo(String sessionToken, Map<String,String> params)
       throws XmlRpcException
   {
   	try {
   		// A null or empty token falls back to the server session; otherwise the caller's token is
   		// restored.
   		ISession session = (sessionToken == null || sessionToken.length()<1)? J2seServerContext.getInstance().getServerSession() : Session.restore(sessionToken);
   		// params are handed to ServerStatistics unchanged.
   		ServerStatistics ss = new ServerStatistics(session, params); 
   		return ss.getStatistics();
   	} catch (Throwable t) {
   		MapSerializer.handleException(t, exHandler);
   	}
   	return null;
   }
   public Map getDesktopLoginConfiguration(String sessionToken, Map<String,String> params)
	       throws XmlRpcException
    {
	    try {
	      // The configuration is read from the cached object repository by class Configuration and
	      // the fixed id "DesktopLoginConfiguration".
	      IConfiguration conf = (IConfiguration) serverContext.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Configuration, "DesktopLoginConfiguration", null);
         if (conf == null)
	          throw new QueryException.ObjectNotFound("Desktop Login Configuration is not found");
	      HashMap<String,Object> m = new HashMap<String,Object>(); 
	      m.put("id", conf.getId());
	      // Same reply shape as getPasswordQualityPolicy: defined values or defaults, skipping
	      // object-reference types and null values.
	      for (IAttributeDefinition def:conf.getAttributeDefinitions()){
	          if (def.getDataType() == AttributeTO.DataType.BASEOBJECT)
	              continue;
	          Object value = conf.getAttributeValueWithDefault(def.getName());
	          if (value != null)
	              m.put(def.getName(), value);
	      }
          // get all custom attributes
         HashMap<String,Object> custAttrs = new HashMap<String,Object>();
         // Leftover attributes not already in the map are grouped under customAttributes, and that
         // key is added only if any exist.
         Map<String, IAttribute> allAttrs = ((BaseObject)conf).getAttributes();
         for (String key:allAttrs.keySet()) {
             if (m.containsKey(key))continue;
             IAttribute att = allAttrs.get(key);
             custAttrs.put(key, att.getObjectValue());
         }
         if (custAttrs.size() > 0) {
             m.put("customAttributes", custAttrs);
         }
	      return m;
	    } catch (Throwable t) {
	       MapSerializer.handleException(t, exHandler);  
	    }
	    return null;
	}

   
   /**
    * Lists challenge questions through the service's simple variant, optionally restricted to
    * those in use.
    */
   public Object[] listAllChallengeQuestions(String sessionToken, boolean onlyInUse, Map<String,String> params)
	       throws XmlRpcException
   {
	XmlRpcAuthnService.MethodLogger ml = XmlRpcAuthnService.MethodLogger.enter(log, "listAllChallengeQuestions");
	try {
		Collection<ChallengeQuestionTO.ChallengeQuestion> result = query_service.listAllChallengeQuestions_simple(sessionToken, onlyInUse, params);
	    return (Object[]) MapSerializer.translateToXmlRpcType(result);
	} catch (Throwable t) {
		MapSerializer.handleException(t, exHandler);
	}  finally {
        ml.exit();
    }
	return null;
   }
   
   	/**
   	 * Service used by query and queryAll to run instruction beans.
   	 */
   	private GeneralizedUpdateService genSvc = new GeneralizedUpdateService();
    /**
     * Single-instruction form of queryAll: wraps the map in a one-element array and returns the
     * first result map.
     */
    public Map query(String sessionToken, Map instruction, Map params)
    	throws XmlRpcException
    {
    	Object ibs[] = new Object[] {instruction};
    	Object[] oo = queryAll(sessionToken, ibs, params);
    	// Relies on queryAll returning an array with at least one element.
    	return (Map)oo[0];
    }
	/**
	 * Converts each instruction map to an InstructionBean, runs them all in one call to
	 * GeneralizedUpdateService.query, and returns each tabular result as a map.
	 */
	public Object[] queryAll(String sessionToken, Object[] instructions, Map params) throws XmlRpcException {
		try {
			// Each element must be a Map; any other type fails the cast and is passed to
			// handleException.
			InstructionBean[] ibs = new InstructionBean[instructions.length];
			for (int i=0; i < ibs.length; i++) {
				ibs[i] = MapSerializer.toInstructionBean((Map)instructions[i]);
			}
			// All instructions are sent in a single call, in the order the caller supplied them.
			TabularResultsetBean[] results = genSvc.query(sessionToken, ibs, params);
			// The reply array follows the length of the results, not of the instructions.
			Object[] oo = new Object[results.length];
			for (int i=0; i < oo.length; i++) {
				oo[i] = results[i].toMap();
			}
			return oo;
		} catch (Throwable t) {
			MapSerializer.handleException(t);
		}
		return null;
	}
	
	/**
	 * Reads NumberOfAssignableTokensToUser from the complete domain and returns it in a one-entry
	 * map.
	 */
	public Map getNumberOfAssignableTokensToUser(String sessionToken)
			   throws XmlRpcException
	{
		try {
			DomainTO obj = query_service.findCompleteDomain(sessionToken);
			// Built before the null check, but only returned when a domain exists.
			Map NumberOfAssignedTokens=new HashMap();
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			// A set attribute is read as an integer; when it is unset, the attribute's default
			// value is used instead.
			if(obj.getAttribute("NumberOfAssignableTokensToUser")!=null)
			{
				NumberOfAssignedTokens.put("NumberOfAssignableTokensToUser", obj.getAttributeIntegerValue("NumberOfAssignableTokensToUser"));
			}
			else
			{
				NumberOfAssignedTokens.put("NumberOfAssignableTokensToUser", obj.getAttributeValueWithDefault("NumberOfAssignableTokensToUser"));
			}
			// The one-entry map is still passed through translateToXmlRpcType so its value is
			// converted for the wire.
			return (Map) MapSerializer.translateToXmlRpcType(NumberOfAssignedTokens);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * OAuth client looked up by its client id; null becomes ObjectNotFound.
	 */
	public Map getOAuthClientByClientId(String sessionToken, String clientId) 
			   throws XmlRpcException
	{
		try {
			BaseObjectTO obj = query_service.getOAuthClientByClientId(sessionToken, clientId);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}

	/**
	 * OAuth client looked up by object id; null becomes ObjectNotFound.
	 */
	public Map getOAuthClientById(String sessionToken, String id) 
			   throws XmlRpcException
	{
		try {
			BaseObjectTO obj = query_service.getOAuthClientById(sessionToken, id);
			if (obj == null) {
				throw new QueryException.ObjectNotFound();
			}
			return (Map) MapSerializer.translateToXmlRpcType(obj);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
	
	/**
	 * Needs no session token: returns a map with SystemVersion set to the build version from
	 * SystemProperties.
	 */
	public Map getServerSystemVersion() 
			   throws XmlRpcException
	{
		Map version=new HashMap();
		try {
			version.put("SystemVersion", SystemProperties.getBuildVersion());
			return (Map) MapSerializer.translateToXmlRpcType(version);
		} catch (Throwable t) {
			MapSerializer.handleException(t, exHandler);
		}
		return null;
	}
}

package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;

import java.util.Collection;
import java.util.Map;

/**
 * A segment handler contains implementation specific to different segment store(e.g. DB or LDAP)
 * The segment service delegates some segment related operation to the corresponding segment store handler.
 * 
 * Implementations of this interface MUST be thread safe.
 */
public interface ISegmentStoreHandler extends IModuleHandler {
	/**
	 * 查找segment by uuid
	 * @param session  the caller's session
	 * @param uuid the uuid
	 * @param loadFully whether to load entries and attributes.
	 *        If true, the object loaded will be {@link ISegment}, otherwise, it will be {@link IReadOnly}
	 * @param options optional hints to implementation to control behavior of this method
	 * @return null if no such segment exists in this realm, otherwise
	 *         the {@link ISegment}(if loadFully is true) or {@link IReadOnly} (if loadFully is false).
	 */
	public ISegment findSegmentByUUID(ISession session, String uuid, boolean loadFully, Map<String, String> options);

	/**
	 * 查找segment by id
	 * @param session  the caller's session
	 * @param id the id
	 * @param loadFully whether to load entries and attributes.
	 *        If true, the object loaded will be {@link ISegment}, otherwise, it will be {@link IReadOnly}
	 * @param options optional hints to implementation to control behavior of this method
	 * @return null if no such segment exists in this realm, otherwise
	 *         the {@link ISegment}(if loadFully is true) or {@link IReadOnly} (if loadFully is false).
	 */
	public ISegment findSegmentById(ISession session, String id, boolean loadFully, Map<String, String> options);

	/**
	 * 查找segment by DN
	 * @param session  the caller's session
	 * @param dn the DN
	 * @param loadFully whether to load entries and attributes.
	 *        If true, the object loaded will be {@link ISegment}, otherwise, it will be {@link IReadOnly}
	 * @param options optional hints to implementation to control behavior of this method
	 * @return null if no such segment exists in this realm, otherwise
	 *         the {@link ISegment}(if loadFully is true) or {@link IReadOnly} (if loadFully is false).
	 */
	public ISegment findSegmentByDN(ISession session, String dn, boolean loadFully, Map<String, String> options);

	/**
	 * 判断给定对象是否属于给定Segment范围
	 * @param session the caller's session
	 * @param segment the segment back which we will find the object
	 * @param obj the obj in question
	 * @param options optional hints to implementation to control behavior of this method
	 * @return true if object obj is under the segment, otherwise false
	 */
	public boolean isObjectUnderSegment(ISession session, ISegment segment, IBaseObject obj, Map<String, String> options);

	/**
	 * 获取root segment
	 * @param session the caller's session
	 * @param loadFully whether to load entries and attributes from data store
	 */
	public ISegment getRootSegment(ISession session, boolean loadFully);

	/**
	 * 搜索 segments
	 * @param session the caller's session
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listSegments(ISession session, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 搜索 segment's children.
	 * @param session the caller's session
	 * @param parent the parent segment
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listChildren(ISession session, ISegment parent, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 搜索 segment's descendants.
	 * @param session the caller's session
	 * @param parent the parent segment
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listDecendants(ISession session, ISegment parent, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 搜索 segment's ancestors.
	 * @param session the caller's session
	 * @param segment the segment
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listAncestors(ISession session, ISegment segment, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 列出被segment管理的对象
	 * @param session the caller's session
	 * @param segment the segment
	 * @param objectClass class of objects.
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<IBaseObject> listObjectsInSegment(ISession session, ISegment segment, EnumConstant.ObjectClass objectClass, Criterion criterion,
			boolean loadFully, Map<String, String> options);

	/**
	 * Execute an extended action on this segment store.
	 * 
	 * Please refer to the actual segment store handler implementation for the list of supported actions and 
	 * required parameters and returns.
	 * 
	 * @param actionName the action name
	 * @param params action parameters
	 * @param options options
	 * @return result
	 */
	public Result executeExtendedAction(String actionName, Map<String, ?> params, Map<String, String> options);

	/**
	 * Checks that the segment store can be reached with the given options; how a failure is
	 * reported is left to each handler.
	 */
	public void testConnection(Map<String, String> options);

	/****************************************************************************************
	 * <p>If there's anything to do to shutdown the connection to  segment store, do it now in this method.</p>
	 ****************************************************************************************/
	public void stop();
}

package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;

import java.util.Collection;
import java.util.Map;

/**
 * 委托管理
 */
public interface ISegmentService {
	/**
	 * 找UUID
	 * @param session the caller's session
	 * @param uuid the UUID
	 * @param loadFully whether to load entries and attributes.
	 *        If true, the object loaded will be {@link ISegment}, otherwise, it will be {@link IReadOnly}
	 * @param options optional hints to implementation to control behavior of this method
	 * @return null if no such segment exists, otherwise
	 *         the {@link ISegment}(if loadFully is true) or {@link IReadOnly} (if loadFully is false).
	 */
	public ISegment findByUUID(ISession session, String uuid, boolean loadFully, Map<String, String> options);

	/**
	 * 找ID
	 * @param session the caller's session
	 * @param realmId the realm to which the object belongs
	 * @param id the segment id
	 * @param loadFully whether to load entries and attributes.
	 *        If true, the object loaded will be {@link ISegment}, otherwise, it will be {@link IReadOnly}
	 * @param options optional hints to implementation to control behavior of this method
	 * @return null if no such segment exists in this realm, otherwise
	 *         the {@link ISegment}(if loadFully is true) or {@link IReadOnly} (if loadFully is false).
	 */
	public ISegment findById(ISession session,  String realmId, String id,  boolean loadFully, Map<String, String> options);

	/**
	 * 找DN
	 * @param session the caller's session
	 * @param realmId the realm to which the object belongs
	 * @param dn the segment DN
	 * @param loadFully whether to load entries and attributes.
	 *        If true, the object loaded will be {@link ISegment}, otherwise, it will be {@link IReadOnly}
	 * @param options optional hints to implementation to control behavior of this method
	 * @return null if no such segment exists in this realm, otherwise
	 *         the {@link ISegment}(if loadFully is true) or {@link IReadOnly} (if loadFully is false).
	 */
	public ISegment findByDN(ISession session,  String realmId,  String dn, boolean loadFully, Map<String, String> options);

	/**
	 * 判断obj是否属于segment。若obj属于segment的掌控范围之内，则返回true，否则返回false
	 * @param session the caller's session
	 * @param segment the segment back which we will find the object
	 * @param obj the obj in question
	 * @param options optional hints to implementation to control behavior of this method
	 * @return true if object obj is under the segment, otherwise false
	 */
	public boolean isObjectUnderSegment(ISession session,ISegment segment, IBaseObject obj, Map<String, String> options);

	/**
	 * 获取Root Segment
	 * @param session the caller's session
	 * @param realmId the realm to which the object belongs
	 * @param loadFully whether to load entries and attributes from data store
	 */
	public ISegment getRootSegment(ISession session,   String realmId, boolean loadFully);

	/**
	 * 列出 segments
	 * @param session the caller's session
	 * @param realmId the realm to which the object belongs
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> list(ISession session, String realmId, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 列出 子
	 * @param session the caller's session
	 * @param parent the parent segment
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listChildren(ISession session, ISegment parent, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 列出 孙
	 * @param session the caller's session
	 * @param parent the parent segment
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listDecendants(ISession session, ISegment parent, Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * 列出 祖
	 * @param session the caller's session
	 * @param segment the segment
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<ISegment> listAncestors(ISession session, ISegment segment,  Criterion criterion, boolean loadFully, Map<String, String> options);

	/**
	 * List objects managed by segment
	 * @param session the caller's session
	 * @param segment the segment
	 * @param objectClass class of objects.
	 * @param criterion filter for the search
	 * @param loadFully whether to load entries and attributes from data store
	 * @param options optional hints to implementation to control behavior of this method
	 */
	public Collection<IBaseObject> listObjectsInSegment(ISession session, ISegment segment, EnumConstant.ObjectClass objectClass,
			Criterion criterion, boolean loadFully, Map<String, String> options);
}

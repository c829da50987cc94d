package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;

/**
 * The main interface that loads a persistent object from and saves a persistent object into the persistent store.
 * Concrete persistence providers must implement this interface.
 * @see IBaseObject
 */
public interface IPersistenceProvider {
	/**
	 * Determines whether the underlying persistent store is updateable.
	 * @return True if the underlying persistent store is updateable; False otherwise.
	 */
	boolean isUpdateable();
	
	/**
	 * Determines whether the underlying persistent store is updateable for the specified object class.
	 * @param objectClass The specified object class.
	 * @return True if the underlying persistent store is updateable for the specified object class; False otherwise.
	 */
	boolean isUpdateable(EnumConstant.ObjectClass objectClass);

	/**
	 * Stops this persistence provider.
	 */
	void stop();
	
	/**
	 * The ID of the persistent store.
	 */
	String STORE_ID = "persistence.store.id";
	
	/**
	 * The parent UUID, so the query can be executed under the specified parent UUID.
	 */
	String PARENT_UUID = "persistence.parentUUID";
	
	/**
	 * Whether the read objects shall be put into the cache. Valid values are: "true" or "false".
	 */
	String QUERY_CACHE = "persistence.query.cache";
	
	/**
	 * Whether the query is case sensitive. Valid values are: "true" or "false".
	 */
	String QUERY_CASE_SENSITIVE = "persistence.query.case_sensitive";
	
	/**
	 * Limits the number of objects returned by the query.
	 */
	String QUERY_LIMIT = "persistence.query.limit";
	
	/**
	 * Sets the order by attribute for query.
	 */
	String QUERY_ORDER_BY = "persistence.query.order_by";
	
	/**
	 * Limits the number of seconds that a query may be executed.
	 */
	String QUERY_TIMEOUT = "persistence.query.timeout";
	
	/**
	 * Defines the string representation format of timestamp.
	 */
	String    TIMESTAMP_STRING_FORMAT = "persistence.timestamp.string_format";
	
	/**
	 * Sets the transaction isolation level.
	 */
	String CONN_ISOLATION_LEVEL = "persistence.conn.isolation_level";
	
	/**
	 * Sets whether to check on the latest object version when updating an object. The value can be either
	 * {@link #UPDATE_CHECK_OBJECT_VERSION_TRUE} or {@link #UPDATE_CHECK_OBJECT_VERSION_FALSE}.
	 */
	String UPDATE_CHECK_OBJECT_VERSION = "persistence.update.check_object_version";
	/**
	 * The flag values are the strings of Boolean.TRUE and Boolean.FALSE, that is "true" and
	 * "false", so plain boolean text parses the same way.
	 */
	String UPDATE_CHECK_OBJECT_VERSION_TRUE = Boolean.TRUE.toString();
	String UPDATE_CHECK_OBJECT_VERSION_FALSE = Boolean.FALSE.toString();
	
	/**
	 * Specifies the returned order should be in ascending order as the value of {@link #QUERY_ORDER_BY}.
	 */
	String ORDER_BY_ASCENDING = "ASC";
	
	/**
	 * Specifies the returned order should be in descending order as the value of {@link #QUERY_ORDER_BY}.
	 */
	String ORDER_BY_DESCENDING = "DESC";
	
	/**
	 * Option key naming an ancestor UUID for a query, as opposed to the direct parent given by
	 * PARENT_UUID.
	 */
	String ANCESTOR_UUID = "persistence.ancestorUUID";
	
	String GROUP_UUID = "persistence.groupUUID";
	
	String MEMBER_UUID = "persistence.memberUUID";
	
	/**
	 * Option keys for deleted objects and their object class; they share the "persistence." prefix
	 * with the other option keys.
	 */
	String DELETED_OBJECT = "persistence.deleted_object";
	String DELETED_OBJECT_CLASS = "persistence.deleted_object_class";
	
	/**
	 * Segment filter for queries. The two shared instances are plain markers, so compare them by
	 * identity; the subclasses carry the actual criterion.
	 */
	public static class SegmentCriterionFlag {
		public final static SegmentCriterionFlag NO_CRITERION = new SegmentCriterionFlag();
		public final static SegmentCriterionFlag NOT_IN_ANY_SEGMENT = new SegmentCriterionFlag();
		
		/**
		 * Selects a single segment by its UUID.
		 */
		public static class ByUUID extends SegmentCriterionFlag {
			private String uuid;
			public ByUUID(String uuid) {this.uuid = uuid;}
			public String getUUID() {return uuid;}
		}			
		
		/**
		 * Selects a segment by store id plus segment id; both values are kept exactly as given.
		 */
		public static class ById extends SegmentCriterionFlag {
			private String storeId;
			private String id;
			public ById(String storeId, String segmentId) {this.storeId = storeId; this.id = segmentId; }
			public String getStoreId() {return storeId;}
			public String getId() {return id;}
		}			
		
		// null id means no criterion, an empty id means not in any segment
		public static SegmentCriterionFlag newInstanceById(String storeId, String id) {
			// A null id returns NO_CRITERION and "" returns NOT_IN_ANY_SEGMENT, so callers must
			// not turn null into "" before calling, or the meaning flips.
			if (id == null)
				return NO_CRITERION;
			else if (id.length() == 0)
				return NOT_IN_ANY_SEGMENT;
			else
				return new ById(storeId, id);
		}
	}
}

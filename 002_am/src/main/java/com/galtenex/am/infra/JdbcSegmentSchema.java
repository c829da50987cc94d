package com.galtenex.am.infra;

import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.util.SQLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL strings for Segment objects from a complete user store; Segments are read-only
 * here, so insert, delete, soft delete and workflow lock are never supported.
 */
public class JdbcSegmentSchema implements JdbcSchema {
	/** Segment table name/view name or create "AS" clause. */
	private String sqlTableName;
	/** Select SQL to find Segment objects. */
	private String sqlFind;
	/** Select SQL returning the uuid and parent uuid columns, used to crawl the Segment tree. */
	private String sqlSegmentTreeCrawler;
	/** The sql-string to check Segment existence by uuid. */
	private String sqlCheckExistence;

	/** Is "QueryFindSegment" overridden */
    private boolean isSqlFindOverridden = true;
    /** The attribute to AMUser mapping For Segment Object. */
    private UserStoreTO.AttributesMapping attrsMap;
    /** The attribute to AMUser mapping For Segment Object for non-basic-info attributes. */
    private UserStoreTO.AttributesMapping attrsMapNonBasicInfo;

	/** Construct the JDBC Schema for Segment object given the user store.
	 * @param store  The user store must be a complete JDBC user store
	 * @throws JdbcSchemaException  Mapping configuration error */
	public JdbcSegmentSchema(IUserStore store) throws JdbcSchemaException {
		// Every SQL string below is derived from store attributes, so an incomplete store is
		// rejected before anything is read.
		if(!store.isComplete()) {  throw new IllegalArgumentException("User store must be a complete JDBC user store"); }

		sqlTableName = store.getAttributeStringValueWithDefault("SegmentTableName");
		//Load and validate the attribute-column mapping
		attrsMap = (UserStoreTO.AttributesMapping) JdbcUserStoreV2.DEF_MAPPING_Segment_Attributes.getJsonableTOConverter()
				.convertToTransferObject(store.getAttributeJSONValue("MappingSegmentAttributes"));
		sqlFind = store.getAttributeStringValueWithDefault("QueryFindSegment");
		sqlSegmentTreeCrawler = store.getAttributeStringValueWithDefault("QuerySegmentTreeCrawler");
		// These four mappings are required because the existence check uses uuid and the tree
		// crawler selects uuid and parent uuid; a blank or whitespace-only column name counts as
		// missing.
		if(attrsMap==null || TypeUtil.stringEmpty(attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid.name()), true)
				|| TypeUtil.stringEmpty(attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.id.name()), true)
				|| TypeUtil.stringEmpty(attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.name.name()), true)
				|| TypeUtil.stringEmpty(attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.parentUUID.name()), true)) {
			throw new JdbcSchemaException("Attributes Mapping should include uuid, id, name, and parent UUID");
		}
		// Taken only after the null check above, so attrsMap is never null here.
		attrsMapNonBasicInfo = attrsMap.getNonBasicInfoAttrNames();
		List<String> attrNamesSegment = new ArrayList<String>();
		List<String> columnsSegment= new ArrayList<String>();
		for(UserStoreTO.AttrMapEntry entry : attrsMap.getAttributes().values()) {
			attrNamesSegment.add(entry.amAttrName);
			columnsSegment.add(entry.mappedTo);
		}

		//Segment
		String  uuid = attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid.name());
		String parentUUID = attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.parentUUID.name());
		// Without a table name neither query can be generated, so a null table name with no
		// configured QueryFindSegment leaves sqlFind null and isSqlFindOverridden true.
		if(sqlTableName != null) {
			// Only a generated find query clears the overridden flag; a configured one keeps it
			// true and is later wrapped as a derived table.
			if(sqlFind == null) {  sqlFind = SQLUtil.generateSelectForJdbcUserStore(sqlTableName, columnsSegment.toArray(new String[0]),
                        EnumConstant.ObjectClass.Segment).toString();
			    isSqlFindOverridden = false; }
			// Generated from the mapped uuid and parent uuid columns only when no crawler query is
			// configured.
			if(sqlSegmentTreeCrawler == null) {
                sqlSegmentTreeCrawler = SQLUtil.generateSelect(sqlTableName, new String[]{uuid, parentUUID}).toString();
            }
		}
		// A configured query may join or rename columns, so existence is checked through the alias
		// "segmentexistence_" rather than against the table.
		if (isSqlFindOverridden) { //configured sqlFind is wrapped as a derived table
		    StringBuilder sqlFindAsTable = new StringBuilder();
		    sqlFindAsTable.append("(").append(sqlFind).append(") segmentexistence_");
		    StringBuilder sb = SQLUtil.generateSelect(sqlFindAsTable.toString(), SQLUtil.columnsAddAlias("segmentexistence_", new String[]{uuid, "object_class"}));
			// The generated select carries a where-clause place-holder that String.format fills
			// with "(uuid = ?)", so the uuid is bound as a parameter.
			sqlCheckExistence = String.format(sb.toString(), "("+uuid + " = ?)"); //fill the where-clause place-holder
		} else { // base on single table
		    // The object class is selected as a quoted literal because a single table has no
		    // object_class column.
		    StringBuilder sb = SQLUtil.generateSelect(sqlTableName, new String[]{uuid, "'" + EnumConstant.ObjectClass.Segment + "'"});
			// Appended by hand so the same format call as the wrapped branch can fill the
			// condition.
			sb.append(" WHERE (%1$s)");
			sqlCheckExistence = String.format(sb.toString(), "("+uuid + " = ?)"); //fill the where-clause place-holder
		}
	}

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#getTableName()
     */
    @Override
    public String getTableName() { return sqlTableName; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlInsert()
     */
    @Override
    public String sqlInsert() { return null; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlFind()
     */
    @Override
    public String sqlFind() { return sqlFind; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlList()
     */
    @Override
    public String sqlList() { return sqlFind; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlComplete()
     */
    @Override
    public String sqlComplete() { return sqlFind; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlDelete()
     */
    @Override
    public String sqlDelete() { return null; }

    /** Returns the SQL selecting uuid and parent uuid of the Segment objects. */
    public String sqlSegmentTreeCrawler() { return sqlSegmentTreeCrawler; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlInsertParams()
     */
    @Override
    public String[] sqlInsertParams() { return null; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlCheckExistence()
     */
    @Override
    public String sqlCheckExistence() { return sqlCheckExistence; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#supportSoftDelete()
     */
    @Override
    public boolean supportSoftDelete() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#conditionAndNotSoftDeleted()
     */
    @Override
    public String conditionAndNotSoftDeleted() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#supportWorkflowLock()
     */
    @Override
    public boolean supportWorkflowLock() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlLockObject()
     */
    @Override
    public String sqlLockObject() { return null; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlUnlockObject()
     */
    @Override
    public String sqlUnlockObject() { return null; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#getAttrsMap()
     */
    @Override
    public UserStoreTO.AttributesMapping getAttrsMap() { return attrsMap; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#getNonBasicInfoAttrsMap()
     */
    @Override
    public UserStoreTO.AttributesMapping getNonBasicInfoAttrsMap() { return attrsMapNonBasicInfo; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#isSqlFindOverridden()
     */
    @Override
    public boolean isSqlFindOverridden() { return isSqlFindOverridden; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#isSqlListOverridden()
     */
    @Override
    public boolean isSqlListOverridden() { return isSqlFindOverridden; }


}

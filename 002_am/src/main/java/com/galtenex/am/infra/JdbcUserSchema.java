package com.galtenex.am.infra;

import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.util.SQLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL strings for User objects from a complete user store, including insert, delete,
 * soft delete and workflow lock statements where the store configuration allows them.
 */
public class JdbcUserSchema implements JdbcSchema {
	/** User table name/view name or create "AS" clause. */
	private String sqlTableName;
	/** Insert SQL. */
	private String sqlInsert;
	/** Select SQL to find users, with the basic AM user attributes. */
	private String sqlFind;
	/** Listing SQL. */
	private String sqlList;
	/** Listing SQL with complete AM user attributes. */
	private String sqlComplete;
	/** Delete SQL by user uuid (soft delete when a deleted flag is configured). */
	private String sqlDelete;
	/** Workflow lock update SQL. */
    private String sqlLockObject;
    /** Workflow unlock update SQL. */
    private String sqlUnlockObject;

    /** The sql-string to check user existence by uuid. */
	private String sqlCheckExistence;
	/** Condition for (column) not soft deleted; null means hard delete. */
	private String conditionNotSoftDeleted;

	/** Is "QueryFindUser" overridden */
    private boolean isSqlFindOverridden = true;
    /** Is "QueryListUsers" overridden */
	private boolean isSqlListOverridden = true;
	/** Is soft delete supported */
	private boolean supportSoftDelete = false;
    /** Is workflow lock supported */
    private boolean supportWorkflowLock = false;
	/** Insert parameters */
	private String[] sqlInsertParams;
	/** The attribute to AMUser mapping. */
    private UserStoreTO.AttributesMapping attrsMap;
    /** The attribute to AMUser mapping for Non_BASIC_INFO attributes. */
    private UserStoreTO.AttributesMapping attrsMapNonBasicInfo;
	/** Construct the JDBC user schema given the user store.
	 * @param store  The user store must be a complete JDBC user store */
	public JdbcUserSchema(IUserStore store) {
		// Every SQL string below is derived from store attributes, so an incomplete store is
		// rejected before anything is read.
		if(!store.isComplete()) {  throw new IllegalArgumentException("User store must be a complete JDBC user store"); }

		sqlTableName = store.getAttributeStringValueWithDefault("UserTableName");
		//Load the attribute-column mapping
		attrsMap = (UserStoreTO.AttributesMapping) JdbcUserStoreV2.DEF_MAPPING_User_Attributes.getJsonableTOConverter()
				.convertToTransferObject(store.getAttributeJSONValue("MappingUserAttributes"));
        // Unlike the Segment schema, there is no check here that the mapping is non-null or maps
        // uuid.
        attrsMapNonBasicInfo = attrsMap.getNonBasicInfoAttrNames();
        List<String> attrNames = new ArrayList<String>();
		List<String> columns = new ArrayList<String>();
		List<String> basicColumns = new ArrayList<String>();
		for(UserStoreTO.AttrMapEntry entry : attrsMap.getAttributes().values()) {
		    attrNames.add(entry.amAttrName); columns.add(entry.mappedTo);
		    // Only basic attributes go into the default find query; the complete query below uses
		    // every mapped column.
		    if(UserStoreTO.AttributesMapping.AttrName.isBasic(entry.amAttrName)) { basicColumns.add(entry.mappedTo); }
		}

		//Soft delete
		String deletedFlagColumn = store.getAttributeStringValueWithDefault("MappingUserDeletedFlag");
		String deletedFlagValue = store.getAttributeStringValueWithDefault("MappingUserDeletedFlagDeleted");
		// Soft delete needs both the flag column and its deleted value; blank or whitespace-only
		// strings count as missing.
		if(!TypeUtil.stringEmpty(deletedFlagColumn, true) && !TypeUtil.stringEmpty(deletedFlagValue, true)) {  supportSoftDelete = true; }
		// This condition is appended after the where clause of the generated queries, so it must
		// stay set before any query is built.
		if(supportSoftDelete) { conditionNotSoftDeleted = SQLUtil.generateNotSoftDeletedCondition(deletedFlagColumn).toString(); }

		//User
		sqlFind = store.getAttributeStringValueWithDefault("QueryFindUser");
		if(sqlFind == null) {
			StringBuilder sb = SQLUtil.generateSelectForJdbcUserStore(sqlTableName, basicColumns.toArray(new String[0]),
					EnumConstant.ObjectClass.User);
			// Added only to the generated find query; a configured QueryFindUser is used exactly
			// as given.
			if (supportSoftDelete) { sb.append(conditionNotSoftDeleted); }
			sqlFind = sb.toString(); isSqlFindOverridden = false;
		}
		sqlComplete = store.getAttributeStringValueWithDefault("QueryCompleteUser");
		if(sqlComplete == null) {
			if(sqlTableName != null) {
				StringBuilder sb = SQLUtil.generateSelectForJdbcUserStore(sqlTableName, columns.toArray(new String[0]),
						EnumConstant.ObjectClass.User);
				if (supportSoftDelete) { sb.append(conditionNotSoftDeleted); }
				sqlComplete = sb.toString();
			} else {  sqlComplete = sqlFind; }
			// The complete query always fetches one user, so its place-holder is filled with
			// "(uuid = ?)"; a configured QueryCompleteUser skips this step.
			sqlComplete = String.format(sqlComplete, "("+ getMappingUserUUID() + " = ?)"); //fill the where-clause place-holder
		}

		sqlList = store.getAttributeStringValueWithDefault("QueryListUsers");
		// The list query inherits the find query's overridden flag, so a generated find query
		// counts as a generated list query.
		if(sqlList == null) { sqlList = sqlFind; isSqlListOverridden = isSqlFindOverridden; }
		// Insert and delete SQL exist only for updateable stores; otherwise they stay null.
		if(store.isUpdateable()) {
			sqlInsert = store.getAttributeStringValueWithDefault("InsertUser");
			sqlInsertParams = store.getAttributeStringMultiValuesWithDefault("InsertUserParams");
			//generate the insert SQL and insert Params from mapping attributes
			if(sqlInsert == null || sqlInsertParams==null || sqlInsertParams.length==0) {
				sqlInsert = SQLUtil.generateInsert(sqlTableName, columns.toArray(new String[0])).toString();
				sqlInsertParams = attrNames.toArray(new String[0]);
			}

			// The deleted-flag column and value are passed even when blank; their use is decided
			// inside generateDelete.
			sqlDelete = SQLUtil.generateDelete(sqlTableName, deletedFlagColumn, deletedFlagValue).toString();
			sqlDelete = String.format(sqlDelete, "("+getMappingUserUUID() + " = ?)"); //fill the where-clause place-holder
		}
		//Determine the column names of the lock_flag and lock_by attributes
		String lockFlag = attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.lockFlag.name());
		String lockBy = attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.lockBy.name());
		// Workflow locking needs both lockFlag and lockBy mapped; blank names disable it.
		if(!TypeUtil.stringEmpty(lockFlag, true) && !TypeUtil.stringEmpty(lockBy, true))
			supportWorkflowLock = true;
		if(supportWorkflowLock)
		{
			StringBuilder sb = SQLUtil.generateWorfklowLockUpdateForJdbcUserStore(sqlTableName, lockBy, lockFlag, getMappingUserUUID());
			// Only the lock query skips soft-deleted users; the unlock query gets no such
			// condition.
			if (supportSoftDelete) { sb.append(conditionNotSoftDeleted); }
			sqlLockObject = sb.toString();
			sb = SQLUtil.generateWorfklowUnlockUpdateForJdbcUserStore(sqlTableName, lockBy, lockFlag, getMappingUserUUID());
			sqlUnlockObject = sb.toString();
		}
		// A configured query may join or rename columns, so existence is checked through the alias
		// "userexistence_" rather than against the table.
		if(isSqlFindOverridden) { //configured sqlFind is wrapped as a derived table
		    StringBuilder sqlFindAsTable = new StringBuilder();
            sqlFindAsTable.append("(").append(sqlFind).append(") userexistence_");
            StringBuilder sb = SQLUtil.generateSelect(sqlFindAsTable.toString(), SQLUtil.columnsAddAlias("userexistence_", new String[]{getMappingUserUUID(), "object_class"}));
			sqlCheckExistence = String.format(sb.toString(), "("+getMappingUserUUID() + " = ?)"); //fill the where-clause place-holder
		} else { // base on single table
		    // The object class is selected as a quoted literal because a single table has no
		    // object_class column.
		    StringBuilder sb = SQLUtil.generateSelect(sqlTableName, new String[]{getMappingUserUUID(), "'" + EnumConstant.ObjectClass.User + "'"});
			sb.append(" WHERE (%1$s)");
			// Appended after the where clause, so soft-deleted users count as nonexistent; the
			// wrapped branch relies on the generated find query already containing this condition.
			if(supportSoftDelete) { sb.append(conditionNotSoftDeleted); }
			sqlCheckExistence = String.format(sb.toString(), "("+getMappingUserUUID() + " = ?)"); //fill the where-clause place-holder
		}
	}

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#getNonBasicInfoAttrsMap()
     */
    @Override
    public UserStoreTO.AttributesMapping getNonBasicInfoAttrsMap() { return attrsMapNonBasicInfo; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#getTableName()
     */
    @Override
    public String getTableName() { return sqlTableName; }

	/* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlFind()
     */
    @Override
    public String sqlFind() { return sqlFind; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlList()
     */
    @Override
    public String sqlList() { return sqlList; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlComplete()
     */
    @Override
    public String sqlComplete() { return sqlComplete; }

	/* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlInsert()
     */
    @Override
    public String sqlInsert() { return sqlInsert; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlInsertParams()
     */
    @Override
    public String[] sqlInsertParams() { return sqlInsertParams; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlDelete()
     */
    @Override
    public String sqlDelete() { return sqlDelete; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlCheckExistence()
     */
    @Override
    public String sqlCheckExistence() { return sqlCheckExistence; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#supportSoftDelete()
     */
    @Override
    public boolean supportSoftDelete() { return supportSoftDelete; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#conditionAndNotSoftDeleted()
     */
    @Override
    public String conditionAndNotSoftDeleted() { return conditionNotSoftDeleted; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#supportWorkflowLock()
     */
    @Override
    public boolean supportWorkflowLock() { return supportWorkflowLock; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlLockObject()
     */
    @Override
    public String sqlLockObject() { return sqlLockObject; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#sqlUnlockObject()
     */
    @Override
    public String sqlUnlockObject() { return sqlUnlockObject; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#getAttrsMap()
     */
    @Override
    public UserStoreTO.AttributesMapping getAttrsMap() { return attrsMap; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#isSqlFindOverridden()
     */
    @Override
    public boolean isSqlFindOverridden() { return isSqlFindOverridden; }

    /* (non-Javadoc)
     * @see com.galtenex.am.infra.JdbcSchema#isSqlListOverridden()
     */
    @Override
    public boolean isSqlListOverridden() { return isSqlListOverridden; }

    /** Returns the column mapped to the user description, or null without a mapping. */
    public String getMappingUserDesc() { return (attrsMap != null)? attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.desc.name()) : null; }

    /** Returns the column mapped to the user DN, or null without a mapping. */
    public String getMappingUserDN() { return (attrsMap != null)? attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.dn.name()) : null; }

    /** Returns the column mapped to the user id, or null without a mapping. */
    public String getMappingUserId() { return (attrsMap != null)? attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.id.name()) : null; }

    /** Returns the column mapped to the user name, or null without a mapping. */
    public String getMappingUserName() { return (attrsMap != null)? attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.name.name()) : null; }

    /** Returns the column mapped to the user uuid, or null without a mapping. */
    public String getMappingUserUUID() { return (attrsMap != null)? attrsMap.getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid.name()) : null; }

}

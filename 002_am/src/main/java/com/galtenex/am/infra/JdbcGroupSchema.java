/*
 * Turns the settings of a complete JDBC user store into ready SQL text for groups and group
 * membership. The static isValid check reads the same settings and collects human-readable
 * problems without throwing, while the constructor reads them, throws on the fatal ones, and
 * derives each statement once; the other methods only read these stored results. Statements are
 * built in dependency order: the soft-delete condition before the find query, and the find query
 * before the complete, list and get-groups queries. The member query comes from the supplied user
 * schema. Insert, delete and membership-change statements exist only when the store is updateable;
 * otherwise those getters return null.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO.AttrMapEntry;
import com.galtenex.am.dto.bean.UserStoreTO.AttributesMapping;
import com.galtenex.am.dto.util.SQLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Group schema on top of Jdbc connectivity.
 */
public class JdbcGroupSchema implements JdbcSchema
{
    /**
     * Check whether the schema is valid
     * @param store user store
     * @return schema status
     */
    public static SchemaStatus isValid (IUserStore store)
    {
        // Problems are collected as messages rather than thrown, so one call reports all of them;
        // an empty message list means every check here passed.
        SchemaStatus result = new SchemaStatus();
        
        String sqlTableNameGroup = store.getAttributeStringValueWithDefault(
                    "GroupTableName");
        AttributesMapping attrsMapGroup = (AttributesMapping) JdbcUserStoreV2.DEF_MAPPING_Group_Attributes.
                getJsonableTOConverter().convertToTransferObject(store.getAttributeJSONValue(
                        "MappingGroupAttributes"));
        String sqlFindGroup = store.getAttributeStringValueWithDefault(
                    "QueryFindGroup");
        String sqlInsertGroup = store.getAttributeStringValueWithDefault(
                    "InsertGroup");
        String [] sqlInsertGroupParamsTemp = store.getAttributeStringMultiValuesWithDefault(
                    "InsertGroupParams");
        // A missing multi-value setting becomes an empty set, so the parameter check below simply
        // fails instead of dereferencing null.
        Set<String> sqlInsertGroupParams = (sqlInsertGroupParamsTemp == null) ? new HashSet<String>() : 
                    new HashSet<String>(Arrays.asList(sqlInsertGroupParamsTemp));
        
        boolean hasTableName = !TypeUtil.stringEmpty (sqlTableNameGroup, true);        
        // These are the same three required mappings (uuid, id, name) whose absence makes the
        // constructor throw JdbcSchemaException.
        boolean hasValidMapping = attrsMapGroup != null && 
                !TypeUtil.stringEmpty (attrsMapGroup.getMappedTo(AttributesMapping.AttrName.uuid.name()), true) &&
                !TypeUtil.stringEmpty (attrsMapGroup.getMappedTo(AttributesMapping.AttrName.id.name()), true) &&
                !TypeUtil.stringEmpty (attrsMapGroup.getMappedTo(AttributesMapping.AttrName.name.name()), true);
        boolean hasValidInsertGroupParams = sqlInsertGroupParams.contains (AttributesMapping.AttrName.uuid.name()) &&
                sqlInsertGroupParams.contains (AttributesMapping.AttrName.id.name()) &&
                sqlInsertGroupParams.contains (AttributesMapping.AttrName.name.name());
        
        if (!hasValidMapping)
            result.messages.add("Group attributes mapping is not valid. Minimum required attributes are UUID, Id, and Name");
        // The find query is tested only for null, while the table name must also be non-empty; a
        // group table name alone is enough because the constructor can generate the find query
        // from it.
        if (!hasTableName && sqlFindGroup == null)
            result.messages.add("At least group table name or find group query must be specified for the query to work");
        // Only updateable stores need insert support, and a custom insert counts only when its
        // parameter list names uuid, id and name; for example, params {uuid, id} fail even with a
        // statement present.
        if (store.isUpdateable() && !hasTableName && (sqlInsertGroup == null || !hasValidInsertGroupParams))
        {
            result.messages.add(
                    "At least group table name or insert group prepared statement and params "
                    + "(at least uuid, id, and name) must be specified for group creation to work");
        }
        
        String sqlTableNameMembership = store.getAttributeStringValueWithDefault(
                "MembershipTableName");
        store.getAttributeStringValueWithDefault(
                "MappingMembershipUserUUID");
        store.getAttributeStringValueWithDefault(
                "MappingMembershipGroupUUID");
        String sqlGetGroups = store.getAttributeStringValueWithDefault(
                "QueryGetGroups");
        String sqlGetUsers = store.getAttributeStringValueWithDefault(
                "QueryGetMembers");
        String sqlInsertMembership = store.getAttributeStringValueWithDefault(
                "InsertMembership");
        
        boolean hasMembershipTableName = !TypeUtil.stringEmpty (sqlTableNameMembership, true);
        
        // Mirrors the constructor, which throws when a get query is missing and no membership
        // table is set, so without the table both the get-groups and get-members queries are
        // needed.
        if (!hasMembershipTableName && (sqlGetUsers == null || sqlGetGroups == null))
            result.messages.add("At least membership table name, or get groups and get users queries, must be specified for the group membership to work");
        if (store.isUpdateable() && !hasMembershipTableName && sqlInsertMembership == null)
            result.messages.add("At least membership table name or insert group prepared statement with user UUID and group UUID params must be specified for group membership creation to work");
        
        return result;
    }
    
    /**
     * Final SQL text for group operations, filled once by the constructor; the insert, delete,
     * lock and unlock entries stay null when their feature is not configured.
     */
    private String sqlTableNameGroup;
    private String sqlInsertGroup;
    private String sqlFindGroup;
    private String sqlListGroup;
    private String sqlCompleteGroup;
    private String sqlDeleteGroup;
    private String sqlLockObject;
    private String sqlUnlockObject;
    private String sqlCheckExistence;
    private String conditionNotSoftDeleted;
    
    /**
     * These flags start true and are cleared only when the constructor generates the query itself
     * instead of taking the configured one.
     */
    private boolean isSqlFindOverridden = true, isSqlListOverridden = true;
    
    private boolean isSqlGetUsersOverriden = true, isSqlGetGroupsOverriden = true;
    
    private boolean supportSoftDelete = false;
    private boolean supportWorkflowLock = false;
    private String [] sqlInsertGroupParams;
    
    /**
     * attrsMapNonBasicInfo is derived from attrsMapGroup through getNonBasicInfoAttrNames.
     */
    private AttributesMapping attrsMapGroup, attrsMapNonBasicInfo;
    // for membership
    private String sqlTableNameMembership;
    private String sqlInsertMembership;
    private String sqlGetGroups, sqlGetUsers;
    
    private String sqlDeleteMembership, sqlDeleteMembershipByUser;
    
    private String colMembershipUserUUID;
    private String colMembershipGroupUUID;
    
    /**
     * Subqueries that select one side of a membership by the other side's UUID; each is set only
     * when the matching get query is generated, and stays null when that query is configured.
     */
    private String sqlMembershipGroupUUID;
    private String sqlMembershipUserUUID;
    
    /**
     * Throws IllegalArgumentException for an incomplete store, and JdbcSchemaException when the
     * group mapping or a membership query source is missing. The user schema supplies the find
     * template and the UUID column used to build the get-members query.
     */
    public JdbcGroupSchema(IUserStore store, JdbcUserSchema user) throws JdbcSchemaException {
        if (!store.isComplete())
            throw new IllegalArgumentException("User store must be a complete JDBC user store");
        
        sqlTableNameGroup = store.getAttributeStringValueWithDefault(
                "GroupTableName");
        
        attrsMapGroup = (AttributesMapping) JdbcUserStoreV2.DEF_MAPPING_Group_Attributes.
                getJsonableTOConverter().convertToTransferObject(store.
                        getAttributeJSONValue("MappingGroupAttributes"));
        
        if (
                attrsMapGroup == null ||
                TypeUtil.stringEmpty (attrsMapGroup.getMappedTo(AttributesMapping.AttrName.uuid.name()), true) ||
                TypeUtil.stringEmpty (attrsMapGroup.getMappedTo(AttributesMapping.AttrName.id.name()), true) ||
                TypeUtil.stringEmpty (attrsMapGroup.getMappedTo(AttributesMapping.AttrName.name.name()), true)) {
            throw new JdbcSchemaException("Attributes Mapping should include uuid, id, and name");
        }
        
        attrsMapNonBasicInfo = attrsMapGroup.getNonBasicInfoAttrNames();
        
        List<String> attrNamesGroup = new ArrayList<> ();
        List<String> columns = new ArrayList<> ();
        List<String> basicColumns = new ArrayList<> ();
        
        // One pass keeps attrNamesGroup and columns index-aligned, so parameter i of the generated
        // insert names the attribute mapped to column i; basicColumns holds only the columns of
        // basic attributes and feeds the find query.
        for (AttrMapEntry entry : attrsMapGroup.getAttributes().values()) {
            attrNamesGroup.add(entry.amAttrName);
            columns.add(entry.mappedTo);
            if (AttributesMapping.AttrName.isBasic(entry.amAttrName))
                basicColumns.add(entry.mappedTo);
        }
        
        String deletedFlagColumn = store.
                getAttributeStringValueWithDefault("MappingGroupDeletedFlag");
        String deletedFlagValue = store.
                getAttributeStringValueWithDefault("MappingGroupDeletedFlagDeleted");
        
        // Soft delete needs both a flag column and its deleted value; with either missing, no
        // not-deleted condition is built and conditionNotSoftDeleted stays null.
        if (!TypeUtil.stringEmpty(deletedFlagColumn, true) && !TypeUtil.stringEmpty(deletedFlagValue, true))
            supportSoftDelete = true;
        
        if (supportSoftDelete)
            conditionNotSoftDeleted = SQLUtil.generateNotSoftDeletedCondition(deletedFlagColumn).toString();
        
        sqlFindGroup = store.
                getAttributeStringValueWithDefault("QueryFindGroup");
        // Only a generated find query gets the not-deleted condition appended; a configured query
        // is used as given and marked as overridden.
        if (sqlFindGroup == null) {
            StringBuilder sb = SQLUtil.generateSelectForJdbcUserStore(sqlTableNameGroup,
                    basicColumns.toArray(new String [0]), EnumConstant.ObjectClass.Group);
            if (supportSoftDelete)
                sb.append(conditionNotSoftDeleted);
            sqlFindGroup = sb.toString();
            isSqlFindOverridden = false;
        }
        
        // Complete group schema
        sqlCompleteGroup = store.
                getAttributeStringValueWithDefault("QueryCompleteGroup");
        // When a table is known, the complete query selects every mapped column; otherwise it
        // reuses the find query. Either way it is then used as a format template: with uuid mapped
        // to GRP_UUID, the placeholder receives "(GRP_UUID = ?)", so the statement looks up one
        // group by UUID.
        if (sqlCompleteGroup == null) {
            if (sqlTableNameGroup != null) {
                StringBuilder sb = SQLUtil.generateSelectForJdbcUserStore(sqlTableNameGroup,
                        columns.toArray(new String [0]), EnumConstant.ObjectClass.Group);
                if (supportSoftDelete)
                    sb.append(conditionNotSoftDeleted);
                sqlCompleteGroup = sb.toString();
            } else
                sqlCompleteGroup = sqlFindGroup;
            sqlCompleteGroup = String.format(sqlCompleteGroup, 
                    "(" + getMappingGroupUUID() + " = ?)");
        }
        
        // List all group names
        sqlListGroup = store.
                getAttributeStringValueWithDefault("QueryListGroups");
        // Falling back to the find query also inherits its overridden flag, so callers treat the
        // list query the same way as the find query.
        if (sqlListGroup == null) {
            sqlListGroup = sqlFindGroup;
            isSqlListOverridden = isSqlFindOverridden;
        }
        
        if (store.isUpdateable()) {
            sqlInsertGroup = store.
                getAttributeStringValueWithDefault("InsertGroup");
            sqlInsertGroupParams = store.
                    getAttributeStringMultiValuesWithDefault("InsertGroupParams");
            // A configured insert is used only with a non-empty parameter list; otherwise both the
            // statement and its parameter names are generated from the table and all mapped
            // columns.
            if (sqlInsertGroup == null || sqlInsertGroupParams == null || sqlInsertGroupParams.length == 0) {
                sqlInsertGroup = SQLUtil.generateInsert(sqlTableNameGroup, columns.
                        toArray(new String [0])).toString();
                sqlInsertGroupParams = attrNamesGroup.toArray(new String [0]);
            }
            
            // The deleted-flag column and value are passed to the generator even when soft delete
            // is off, and the result is narrowed to one group by the UUID condition.
            sqlDeleteGroup = SQLUtil.generateDelete(sqlTableNameGroup,
                    deletedFlagColumn, deletedFlagValue).toString();
            sqlDeleteGroup = String.format(sqlDeleteGroup, 
                    "(" + getMappingGroupUUID() + " = ?)");
        }
        
        String lockFlag = attrsMapGroup.getMappedTo(AttributesMapping.AttrName.lockFlag.name());
        String lockBy = attrsMapGroup.getMappedTo(AttributesMapping.AttrName.lockBy.name());
        // Workflow locking needs both lockFlag and lockBy mapped to columns.
        if (!TypeUtil.stringEmpty(lockFlag, true) && !TypeUtil.stringEmpty(lockBy, true))
            supportWorkflowLock = true;
        
        if (supportWorkflowLock) {
            StringBuilder sb = SQLUtil.generateWorfklowLockUpdateForJdbcUserStore
                    (sqlTableNameGroup, lockBy, lockFlag, getMappingGroupUUID());
            if (supportSoftDelete)
                sb.append(conditionNotSoftDeleted);
            // The lock statement carries the not-deleted condition; the unlock statement below
            // does not.
            sqlLockObject = sb.toString();

            sb = SQLUtil.generateWorfklowUnlockUpdateForJdbcUserStore
                (sqlTableNameGroup, lockBy, lockFlag, getMappingGroupUUID());
            sqlUnlockObject = sb.toString();
        }
        
        // A configured find query is wrapped as a derived table aliased groupexistence_, so it
        // must yield the UUID column and an object_class column; the UUID condition then fills the
        // placeholder of the combined statement.
        if (isSqlFindOverridden) {
            StringBuilder sqlFindAsTable = new StringBuilder ();
            sqlFindAsTable.append("(").append(sqlFindGroup).append(") groupexistence_");
            StringBuilder sb = SQLUtil.generateSelect(sqlFindAsTable.toString(), 
                    SQLUtil.columnsAddAlias("groupexistence_", new String [] { getMappingGroupUUID(), "object_class" }));
            sqlCheckExistence = String.format(sb.toString(), 
                    "(" + getMappingGroupUUID() + " = ?)");
        } else {
            // we assume all matching will be a group if the table is dedicated for group only
            StringBuilder sb = SQLUtil.generateSelect(
                    sqlTableNameGroup,
                    new String [] { getMappingGroupUUID(), "'" + EnumConstant.ObjectClass.Group + "'" });
            // The literal selected beside the UUID reports every row as a group. The not-deleted
            // condition is appended straight after this WHERE clause, so its text must extend that
            // clause; the UUID condition then replaces %1$s.
            sb.append(" WHERE (%1$s)");
            if (supportSoftDelete)
                sb.append(conditionNotSoftDeleted);
            sqlCheckExistence = String.format(sb.toString(), "(" + getMappingGroupUUID() + " = ?)");
        }

        sqlTableNameMembership = store.getAttributeStringValueWithDefault(
                "MembershipTableName");
        colMembershipGroupUUID = store.getAttributeStringValueWithDefault(
                "MappingMembershipGroupUUID");
        colMembershipUserUUID = store.getAttributeStringValueWithDefault(
                "MappingMembershipUserUUID");
        sqlGetGroups = store.getAttributeStringValueWithDefault(
                "QueryGetGroups");
        // Without a configured get-groups query the membership table is mandatory. Example: group
        // column G, user column U, table M and group mapping GRP_UUID give "SELECT G FROM M WHERE
        // U = ?". The find template is then filled with "GRP_UUID IN (SELECT G FROM M WHERE U =
        // ?)", so the single parameter is the user UUID.
        if (sqlGetGroups == null) {
            if (sqlTableNameMembership == null)
                throw new JdbcSchemaException("Get groups query or membership table name must be specified");
            
            StringBuilder sb2 = new StringBuilder ()
                    .append("SELECT ").append(colMembershipGroupUUID)
                    .append(" FROM ").append(sqlTableNameMembership)
                    .append(" WHERE ").append(colMembershipUserUUID).append(" = ?");
            sqlMembershipGroupUUID = sb2.toString();
            
            StringBuilder sb = new StringBuilder ()
                    .append(getMappingGroupUUID()).append(" IN (").append(sqlMembershipGroupUUID)
                    .append(')');
            sqlGetGroups = String.format(sqlFindGroup, sb.toString());
            isSqlGetGroupsOverriden = false;
        }
        
        sqlGetUsers = store.getAttributeStringValueWithDefault(
                "QueryGetMembers");
        
        // The member query is built the same way, but from the user schema's find template and
        // UUID column, with the group UUID as its one parameter.
        if (sqlGetUsers == null) {
            if (sqlTableNameMembership == null)
                throw new JdbcSchemaException("Get users query or membership table name must be specified");
            
            StringBuilder sb2 = new StringBuilder ()
                    .append("SELECT ").append(colMembershipUserUUID)
                    .append(" FROM ").append(sqlTableNameMembership)
                    .append(" WHERE ").append(colMembershipGroupUUID).append(" = ?");
            sqlMembershipUserUUID = sb2.toString();
            
            StringBuilder sb = new StringBuilder ()
                    .append(user.getMappingUserUUID()).append(" IN (").append(sqlMembershipUserUUID)
                    .append(')');
            sqlGetUsers = String.format(user.sqlFind(), sb.toString());
            isSqlGetUsersOverriden = false;
        }
        
        if (store.isUpdateable()) {
            sqlInsertMembership = store.getAttributeStringValueWithDefault(
                    "InsertMembership");
            // Without a configured statement, the membership insert lists the user UUID column
            // first and the group UUID column second, which fixes the bind order.
            if (sqlInsertMembership == null)
                sqlInsertMembership = SQLUtil.generateInsert(sqlTableNameMembership, 
                        new String [] { colMembershipUserUUID, colMembershipGroupUUID }).toString();
            
            StringBuilder sb;
            
            String sqlDeleteMembershipBase = SQLUtil.generateDelete(sqlTableNameMembership).toString();
            
            sb = new StringBuilder ();
            sb.append('(').append(colMembershipUserUUID).append(" = ?").append(')');
            // Removes every membership of one user, binding only the user UUID.
            sqlDeleteMembershipByUser = String.format(sqlDeleteMembershipBase, sb.toString());
            
            sb = new StringBuilder ();
            // The %1$s goes in as plain argument text, so it survives this format call. The stored
            // statement still needs a later format that supplies the group list, such as "(G1,
            // G2)"; it binds the user UUID first, then whatever that list contains.
            sb
            .append('(').append(colMembershipUserUUID).append(" = ?")
            .append(" AND ").append(colMembershipGroupUUID).append(" IN ").append("%1$s")
            .append(')');
            sqlDeleteMembership = String.format(sqlDeleteMembershipBase, sb.toString());
        }
    }
    
    @Override
    public String getTableName() {
        return sqlTableNameGroup;
    }
    
    @Override
    public String sqlFind () {
        return sqlFindGroup;
    }
    
    @Override
    public String sqlList () {
        return sqlListGroup;
    }
    
    @Override
    public String sqlComplete () {
        return sqlCompleteGroup;
    }
    
    @Override
    public String sqlInsert () {
        return sqlInsertGroup;
    }
    
    @Override
    public String [] sqlInsertParams () {
        // When generated, the parameter names line up index by index with the insert statement's
        // columns.
        return sqlInsertGroupParams;
    }
    
    @Override
    public String sqlDelete () {
        return sqlDeleteGroup;
    }
    
    @Override
    public String sqlCheckExistence () {
        return sqlCheckExistence;
    }
    
    @Override
    public boolean supportSoftDelete () {
        return supportSoftDelete;
    }
    
    @Override
    public String conditionAndNotSoftDeleted () {
        // Null when soft delete is not configured.
        return conditionNotSoftDeleted;
    }
    
    @Override
    public boolean supportWorkflowLock () {
        return supportWorkflowLock;
    }

    @Override
    public String sqlLockObject() {
        return sqlLockObject;
    }

    @Override
    public String sqlUnlockObject() {
        return sqlUnlockObject;
    }
    
    @Override
    public AttributesMapping getAttrsMap () {
        return attrsMapGroup;
    }
    
    @Override
    public AttributesMapping getNonBasicInfoAttrsMap () {
        return attrsMapNonBasicInfo;
    }
    
    @Override
    public boolean isSqlFindOverridden() {
        return isSqlFindOverridden;
    }
    
    @Override
    public boolean isSqlListOverridden () {
        return isSqlListOverridden;
    }
    
    /**
     * Each mapping getter returns the column mapped to one attribute, or null if it is unmapped;
     * the constructor guarantees that uuid, id and name are mapped.
     */
    public String getMappingGroupDesc () {
        return attrsMapGroup != null ? attrsMapGroup.getMappedTo(AttributesMapping.AttrName.desc.name()) : null;
    }
    
    public String getMappingGroupDN () {
        return attrsMapGroup != null ? attrsMapGroup.getMappedTo(AttributesMapping.AttrName.dn.name()) : null;
    }
    
    public String getMappingGroupId () {
        return attrsMapGroup != null ? attrsMapGroup.getMappedTo(AttributesMapping.AttrName.id.name()) : null;
    }
    
    public String getMappingGroupName () {
        return attrsMapGroup != null ? attrsMapGroup.getMappedTo(AttributesMapping.AttrName.name.name()) : null;
    }
    
    /**
     * This column appears in every "(column = ?)" lookup condition the constructor builds.
     */
    public String getMappingGroupUUID () {
        return attrsMapGroup != null ? attrsMapGroup.getMappedTo(AttributesMapping.AttrName.uuid.name()) : null;
    }
    
    public String getMembershipTableName () {
        return sqlTableNameMembership;
    }
    
    public String getMappingMembershipUserUUID () {
        return colMembershipUserUUID;
    }
    
    public String getMappingMembershipGroupUUID () {
        return colMembershipGroupUUID;
    }
    
    public String getQueryGetGroups () {
        return sqlGetGroups;
    }
    
    public String getQueryGetMembers () {
        return sqlGetUsers;
    }
    
    /**
     * Null when QueryGetGroups was configured rather than generated.
     */
    public String sqlMembershipGroupUUID () {
        return sqlMembershipGroupUUID;
    }
    
    /**
     * Null when QueryGetMembers was configured rather than generated.
     */
    public String sqlMembershipUserUUID () {
        return sqlMembershipUserUUID;
    }
    
    public boolean isSqlGetUsersOverriden() {
        return isSqlGetUsersOverriden;
    }
    
    public boolean isSqlGetGroupsOverriden() {
        return isSqlGetGroupsOverriden;
    }
    
    public String sqlInsertMembership () {
        return sqlInsertMembership;
    }
    
    public String sqlDeleteMembership () {
        // Still contains the %1$s slot for the group list; see the constructor.
        return sqlDeleteMembership;
    }
    
    public String sqlDeleteMembershipByUser () {
        return sqlDeleteMembershipByUser;
    }
}

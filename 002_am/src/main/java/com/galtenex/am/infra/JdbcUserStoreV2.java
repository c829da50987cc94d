/*
 * Persists users, groups and optional segments in relational tables over JDBC, taking all SQL and
 * column names from per-object-class schema objects built from the store's configuration.
 * initialize fills the schema map first; the overridden query and mapping getters read from it and
 * return null for a class without a schema. retrieveDetails maps requested fields to columns, runs
 * one query on its own connection and converts the values into a Table. saveAll writes every
 * object in one transaction and then reconciles a user's group memberships, while lockObjects and
 * unlockObjects set and clear lock columns per UUID, each in a transaction of its own.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IEditableUserStore;
import com.galtenex.am.core.IModuleFeature;
import com.galtenex.am.core.IQueryServiceExtension;
import com.galtenex.am.core.IReadOnly;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.IUpdateServiceExtension;
import com.galtenex.am.core.IUser;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.event.Event;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.event.IEvent;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.core.impl.AttributesMappingJsonConverter;
import com.galtenex.am.core.impl.Group;
import com.galtenex.am.core.impl.User;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.dto.exception.WorkflowException;
import com.galtenex.am.dto.util.SQLUtil;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Table;
import com.galtenex.am.util.UUIDUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Extends the version-one handler by replacing its flat configuration with the schema map, and
 * adds creation, saving, per-field detail queries, timestamp reporting and workflow locking
 * through the interfaces it implements. module supplies the store id that is used to add and strip
 * the prefix on UUIDs throughout.
 */
public class JdbcUserStoreV2 extends JdbcUserStore
        implements IModuleFeature.IEditableUserStoreHandler, IQueryServiceExtension.SpecificDetailQuery, IQueryServiceExtension.SpecificDetailMembershipQuery, IUpdateService,
        IUpdateServiceExtension.WorkflowLock, IQueryServiceExtension.TimestampQuery {

    private static final Logger log = LogManager.getLogger(JdbcUserStoreV2.class);

    /**
     * Action name that executeExtendedAction answers with the SQL text each configured schema
     * would generate, without running any of it.
     */
    public static final String ACTION_PREVIEW_SQL = "PreviewSQL";

    /**
     * Configuration keys read by this handler. The mapping keys hold JSON, and the trimmed
     * MappingUserStatusDisabled value is what gets written to the status column whenever a user is
     * saved with any status other than Activated.
     */
    public static final String ATTR_MAPPING_User_Attributes = "MappingUserAttributes";
    public static final String ATTR_MAPPING_User_Status_Disabled = "MappingUserStatusDisabled";
    public static final String ATTR_SCHEMA_User_Table_Name = "UserTableName";
    public static final String ATTR_INSERT_User = "InsertUser";
    public static final String ATTR_INSERT_User_Params = "InsertUserParams";

    public static final String ATTR_MAPPING_Group_Attributes = "MappingGroupAttributes";
    public static final String ATTR_SCHEMA_Group_Table_Name = "GroupTableName";
    public static final String ATTR_INSERT_Group = "InsertGroup";
    public static final String ATTR_INSERT_Group_Params = "InsertGroupParams";

    public static final String ATTR_SCHEMA_Membership_Table_Name = "MembershipTableName";
    public static final String ATTR_MAPPING_Membership_UserUUID = "MappingMembershipUserUUID";
    public static final String ATTR_MAPPING_Membership_GroupUUID = "MappingMembershipGroupUUID";
    public static final String ATTR_INSERT_Membership = "InsertMembership";

    public static final String ATTR_MAPPING_Segment_Attributes = "MappingSegmentAttributes";
    public static final String ATTR_SCHEMA_Segment_Table_Name = "SegmentTableName";

    /**
     * Definitions for each configuration key. The JSON-typed mapping definitions carry an
     * AttributesMappingJsonConverter, which migrateUserStoreV1ToV2 uses to serialize the mappings
     * it rebuilds.
     */
    public static final IAttributeDefinition DEF_QUERY_FindUser = new AttributeDefinition("QueryFindUser",
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_SCHEMA_User_Table_Name = new AttributeDefinition(ATTR_SCHEMA_User_Table_Name,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_INSERT_User = new AttributeDefinition(ATTR_INSERT_User,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_INSERT_User_Params = new AttributeDefinition(ATTR_INSERT_User_Params,
            AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_MAPPING_User_Attributes = new AttributeDefinition(ATTR_MAPPING_User_Attributes,
            AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setJsonableTOConverter(new AttributesMappingJsonConverter());
    public static final IAttributeDefinition DEF_MAPPING_User_Status_Disabled = new AttributeDefinition(ATTR_MAPPING_User_Status_Disabled,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    public static final IAttributeDefinition DEF_SCHEMA_Group_Table_Name = new AttributeDefinition(ATTR_SCHEMA_Group_Table_Name,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_INSERT_Group = new AttributeDefinition(ATTR_INSERT_Group,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_INSERT_Group_Params = new AttributeDefinition(ATTR_INSERT_Group_Params,
            AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_MAPPING_Group_Attributes = new AttributeDefinition(ATTR_MAPPING_Group_Attributes,
            AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setJsonableTOConverter(new AttributesMappingJsonConverter());

    public static final IAttributeDefinition DEF_SCHEMA_Membership_Table_Name = new AttributeDefinition(ATTR_SCHEMA_Membership_Table_Name,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_INSERT_Membership = new AttributeDefinition(ATTR_INSERT_Membership,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_MAPPING_Membership_GroupUUID = new AttributeDefinition(ATTR_MAPPING_Membership_GroupUUID,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_MAPPING_Membership_UserUUID = new AttributeDefinition(ATTR_MAPPING_Membership_UserUUID,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);

    public static final IAttributeDefinition DEF_SCHEMA_Segment_Table_Name = new AttributeDefinition(ATTR_SCHEMA_Segment_Table_Name,
            AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, false);
    public static final IAttributeDefinition DEF_MAPPING_Segment_Attributes = new AttributeDefinition(ATTR_MAPPING_Segment_Attributes,
            AttributeTO.DataType.JSON, AttributeTO.EncryptionFlag.NO, false).setJsonableTOConverter(new AttributesMappingJsonConverter());

    /**
     * Full set of keys this handler accepts: the connection, query, deleted-flag, segment-tree and
     * timezone definitions, plus the schema, insert and mapping keys declared above.
     * getAttributeDefinitions returns this same array.
     */
    public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
            DEF_CONN_DataSource, DEF_CONN_IsolationLevel, DEF_QUERY_FindUser, DEF_QUERY_CompleteUser, DEF_QUERY_ListUsers,
            DEF_QUERY_FindGroup, DEF_QUERY_CompleteGroup, DEF_QUERY_ListGroups, DEF_QUERY_GetGroups, DEF_QUERY_GetMembers,
            DEF_QUERY_FindSegment, DEF_QUERY_SegmentTreeCrawler, DEF_SegmentTree_RefreshIntervalInSecs,
            DEF_SegmentTree_MayChangeOften, DEF_JDBC_Timezone,
            DEF_MAPPING_User_Attributes, DEF_MAPPING_User_DeletedFlag, DEF_MAPPING_User_DeletedFlag_Deleted, DEF_MAPPING_User_Status_Activated, DEF_MAPPING_User_Status_Disabled,
            DEF_SCHEMA_User_Table_Name, DEF_INSERT_User, DEF_INSERT_User_Params,
            DEF_MAPPING_Group_Attributes, DEF_MAPPING_Group_DeletedFlag, DEF_MAPPING_Group_DeletedFlag_Deleted,
            DEF_SCHEMA_Group_Table_Name, DEF_INSERT_Group, DEF_INSERT_Group_Params,
            DEF_MAPPING_Membership_GroupUUID, DEF_MAPPING_Membership_UserUUID, DEF_SCHEMA_Membership_Table_Name, DEF_INSERT_Membership,
            DEF_MAPPING_Segment_Attributes, DEF_SCHEMA_Segment_Table_Name
    };

    /**
     * Name-keyed lookup over the same definitions, returned as is by getAttributeDefinitionMap.
     */
    public static final Map<String, IAttributeDefinition> ATTRIBUTE_DEFINITIONS_MAP = AttributeDefinition.arrayAsDefinitionMap(ATTRIBUTE_DEFINITIONS);

    /**
     * One schema per object class, rebuilt by readConfiguration. A class absent from the map
     * counts as not configured: Group is missing when its schema fails to build, and Segment is
     * missing unless the segment store is enabled.
     */
    private Map<EnumConstant.ObjectClass, JdbcSchema> schemas;

    /**
     * Translates the enum value of a base-object change action into the mapping attribute it
     * edits, so that collectUpdatedAttrs can turn setName, setStatus and similar changes into
     * column updates. setAttribute is absent because its attribute name comes from the change
     * entry itself.
     */
    private static final Map<String, String> CHANGE_ACTION_TO_ATTR_NAME;
    static {
        Map<String, String> map = new HashMap<>();
        map.put(ChangeEntry.ChangeAction.BaseObject.setId.getEnumValue(), UserStoreTO.AttributesMapping.AttrName.id.name());
        map.put(ChangeEntry.ChangeAction.BaseObject.setName.getEnumValue(), UserStoreTO.AttributesMapping.AttrName.name.name());
        map.put(ChangeEntry.ChangeAction.BaseObject.setDescription.getEnumValue(), UserStoreTO.AttributesMapping.AttrName.desc.name());
        map.put(ChangeEntry.ChangeAction.BaseObject.setDN.getEnumValue(), UserStoreTO.AttributesMapping.AttrName.dn.name());
        map.put(ChangeEntry.ChangeAction.BaseObject.setParentUUID.getEnumValue(), UserStoreTO.AttributesMapping.AttrName.parentUUID.name());
        map.put(ChangeEntry.ChangeAction.BaseObject.setStatus.getEnumValue(), UserStoreTO.AttributesMapping.AttrName.status.name());

        // Wrapped as unmodifiable because the map is static and shared by every instance.
        CHANGE_ACTION_TO_ATTR_NAME = Collections.unmodifiableMap(map);
    }

    /**
     * Pairs of a legacy per-field attribute name and the mapping attribute name it becomes in the
     * user JSON mapping; migrateUserStoreV1ToV2 copies across each value that is not blank.
     */
    private static final String[][] MIGRATE_ATTRS_MAPPING_V1_TO_V2_USER = new String[][] {
            {"MappingUserDesc", UserStoreTO.AttributesMapping.AttrName.desc.name()},
            {"MappingUserDN", UserStoreTO.AttributesMapping.AttrName.dn.name()},
            {"MappingUserEmail", UserStoreTO.AttributesMapping.AttrName.email.name()},
            {"MappingUserId", UserStoreTO.AttributesMapping.AttrName.id.name()},
            {"MappingUserMobile", UserStoreTO.AttributesMapping.AttrName.mobile.name()},
            {"MappingUserName", UserStoreTO.AttributesMapping.AttrName.name.name()},
            {"MappingUserParentUUID", UserStoreTO.AttributesMapping.AttrName.parentUUID.name()},
            {"MappingUserUUID", UserStoreTO.AttributesMapping.AttrName.uuid.name()}
    };

    /**
     * Same pairing for groups, which have no email or mobile entries.
     */
    private static final String[][] MIGRATE_ATTRS_MAPPING_V1_TO_V2_GROUP = new String[][] {
            {"MappingGroupDesc", UserStoreTO.AttributesMapping.AttrName.desc.name()},
            {"MappingGroupDN", UserStoreTO.AttributesMapping.AttrName.dn.name()},
            {"MappingGroupId", UserStoreTO.AttributesMapping.AttrName.id.name()},
            {"MappingGroupName", UserStoreTO.AttributesMapping.AttrName.name.name()},
            {"MappingGroupParentUUID", UserStoreTO.AttributesMapping.AttrName.parentUUID.name()},
            {"MappingGroupUUID", UserStoreTO.AttributesMapping.AttrName.uuid.name()}
    };

    /**
     * Segment pairs, which additionally have no DN entry.
     */
    private static final String[][] MIGRATE_ATTRS_MAPPING_V1_TO_V2_SEGMENT = new String[][] {
            {"MappingSegmentDesc", UserStoreTO.AttributesMapping.AttrName.desc.name()},
            {"MappingSegmentId", UserStoreTO.AttributesMapping.AttrName.id.name()},
            {"MappingSegmentName", UserStoreTO.AttributesMapping.AttrName.name.name()},
            {"MappingSegmentParentUUID", UserStoreTO.AttributesMapping.AttrName.parentUUID.name()},
            {"MappingSegmentUUID", UserStoreTO.AttributesMapping.AttrName.uuid.name()}
    };

    /**
     * The six audit attributes. getSupportedTimestampInformation reports one only when the class
     * has timestamp info and its mapping also contains that name.
     */
    private static final Set<String> TIMESTAMP_INFO_ATTR_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            UserStoreTO.AttributesMapping.AttrName.createdTime.name(), UserStoreTO.AttributesMapping.AttrName.modifiedTime.name(),
            UserStoreTO.AttributesMapping.AttrName.adminModifiedTime.name(),
            UserStoreTO.AttributesMapping.AttrName.creator.name(), UserStoreTO.AttributesMapping.AttrName.modifier.name(),
            UserStoreTO.AttributesMapping.AttrName.adminModifier.name())));

    /**
     * readConfiguration runs before super.initialize because every overridden query and mapping
     * getter dereferences schemas. With the order reversed, any such getter called during base
     * initialization would meet a null map. A failure to build the user or segment schema aborts
     * initialization with an exception.
     */
    @Override
    public void initialize(IServerContext serverContext, IBaseObject module) {
        readConfiguration((IUserStore)module);
        super.initialize(serverContext, module);

        // Only logs the setting; a null value is shown as (null).
        if (hasUserStatus()) {
            log.info(String.format("User Status: Disabled is mapped to %1$s", getMappingUserStatusDisabled() == null ? "(null)" : getMappingUserStatusDisabled()));
        }
    }
    /**
     * Builds a fresh map on every call, so reinitializing discards earlier schemas. The group
     * schema is given the user schema that was already built, so the user schema has to be created
     * first.
     */
    private void readConfiguration(IUserStore module) {
        schemas = new HashMap<>();

        try {
            // Any exception here is fatal: it is logged and rethrown as a runtime exception, and
            // the store does not start.
            schemas.put(EnumConstant.ObjectClass.User, new JdbcUserSchema(module));
        } catch (Exception e) {
            log.error("Exception occured when configuring User schema information", e);
            throw new SystemException.JavaRuntimeException("Exception occured when configuring User schema information", e);
        }

        try {
            // Only JdbcSchemaException is tolerated. The store then runs without groups, and
            // isGroupEnabled returns false. Any other exception propagates out of initialize.
            schemas.put(EnumConstant.ObjectClass.Group, new JdbcGroupSchema(module, (JdbcUserSchema)schemas.get(EnumConstant.ObjectClass.User)));
        } catch (JdbcSchema.JdbcSchemaException e) {
            log.info("Group is disabled as the user store is not configured correctly for group to work: " + e.getMessage());
        }

        // Segments are built only when the store enables them, and a failure to build them is as
        // fatal as a failure for the user schema.
        if (module.isSegmentStoreEnabled()) {
            try {
                schemas.put(EnumConstant.ObjectClass.Segment, new JdbcSegmentSchema(module));
            } catch (Exception e) {
                log.error("Exception occured when configuring Segment schema information", e);
                throw new SystemException.JavaRuntimeException("Exception occured when configuring Segment schema information", e);
            }
        }
    }

    /**
     * Returns null for a class without a schema. Each caller decides whether that means an empty
     * result, a null query or a no-op.
     */
    private JdbcSchema getSchema(EnumConstant.ObjectClass objectClass) {
        return schemas.get(objectClass);
    }

    /**
     * For PreviewSQL, collects into a map, by name, the SQL each schema would generate, so the
     * configuration can be checked without touching data. When the user or group schema is
     * missing, a hint pointing to the server log takes the place of its SQL. Any other action is
     * handed to the superclass.
     */
    @Override
    public Result executeExtendedAction(String action, Map<String, ?> arguments, Map<String, String> params) {
        if (ACTION_PREVIEW_SQL.equals(action)) {
            Map<String, String> result = new HashMap<>();

            JdbcUserSchema user = (JdbcUserSchema)getSchema(EnumConstant.ObjectClass.User);
            JdbcGroupSchema group = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);
            JdbcSegmentSchema segment = (JdbcSegmentSchema)getSchema(EnumConstant.ObjectClass.Segment);
            if (user != null) {
                result.put("QueryFindUser", user.sqlFind());
                result.put("QueryCompleteUser", user.sqlComplete());

                result.put("InsertUser", user.sqlInsert());
                result.put("DeleteUser", user.sqlDelete());
                result.put("CheckExistenceUser", user.sqlCheckExistence());

                // Lock and unlock SQL is included only when the schema supports workflow locking,
                // so these keys may be absent from the result.
                if (user.supportWorkflowLock()) {
                    result.put("LockUser", user.sqlLockObject());
                    result.put("UnlockUser", user.sqlUnlockObject());
                }
            } else {
                result.put("QueryFindUser", "Check server log");
            }

            if (group != null) {
                result.put("QueryFindGroup", group.sqlFind());
                result.put("QueryCompleteGroup", group.sqlComplete());

                result.put("InsertGroup", group.sqlInsert());
                result.put("DeleteGroup", group.sqlDelete());
                result.put("CheckExistenceGroup", group.sqlCheckExistence());

                if (group.supportWorkflowLock()) {
                    result.put("LockGroup", group.sqlLockObject());
                    result.put("UnlockGroup", group.sqlUnlockObject());
                }

                // Membership statements come only from the group schema, so they are previewed
                // only when groups are enabled.
                result.put("QueryGetGroups", group.getQueryGetGroups());
                result.put("QueryGetMembers", group.getQueryGetMembers());
                result.put("InsertMembership", group.sqlInsertMembership());
                result.put("DeleteMembership", group.sqlDeleteMembership());
                result.put("DeleteMembershipByUser", group.sqlDeleteMembershipByUser());
            } else {
                result.put("QueryFindGroup", "Group is not configured, check server log");
            }

            if (segment != null) {
                result.put("QueryFindSegment", segment.sqlFind());
                result.put("QuerySegmentTreeCrawler", segment.sqlSegmentTreeCrawler());
                result.put("CheckExistenceSegment", segment.sqlCheckExistence());
            } else if (module.isSegmentStoreEnabled()) {
                result.put("QueryFindSegment", "Segment is not configured correctly, check server log");
            }

            Result response = new Result();
            response.setActualResult(result);
            return response;
        }

        return super.executeExtendedAction(action, arguments, params);
    }

    /**
     * The query getters answer the superclass from the schema map and return null when the class
     * has no schema, for example the group queries after the group schema failed to build.
     */
    @Override
    protected String getQueryFindUser() {
        return getSchema(EnumConstant.ObjectClass.User) != null ? getSchema(EnumConstant.ObjectClass.User).sqlFind() : null;
    }

    @Override
    protected String getQueryCompleteUser() {
        return getSchema(EnumConstant.ObjectClass.User) != null ? getSchema(EnumConstant.ObjectClass.User).sqlComplete() : null;
    }

    @Override
    protected String getQueryListUsers() {
        return getSchema(EnumConstant.ObjectClass.User) != null ? getSchema(EnumConstant.ObjectClass.User).sqlList() : null;
    }

    /**
     * Mapping getters return the column that the mapping assigns to one attribute name. They also
     * return null when the schema exists but has no mapping, or when that attribute is not mapped.
     */
    @Override
    protected String getMappingUserDesc() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.desc.name()) : null;
    }

    @Override
    protected String getMappingUserDN() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.dn.name()) : null;
    }

    @Override
    protected String getMappingUserId() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.id.name()) : null;
    }

    @Override
    protected String getMappingUserName() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.name.name()) : null;
    }

    /**
     * Unlike the other mapping getters, this one reads the raw configuration attribute, not the
     * schema mapping. processObjectUpdate and processObjectCreation write its trimmed value for
     * every status other than Activated.
     */
    protected String getMappingUserStatusDisabled() {
        return TypeUtil.stringTrim(module.getAttributeStringValueWithDefault(ATTR_MAPPING_User_Status_Disabled));
    }

    @Override
    protected String getMappingUserUUID() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid.name()) : null;
    }

    @Override
    protected String getMappingUserParentUUID() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.parentUUID.name()) : null;
    }

    /**
     * Column that holds user status. On reads, retrieveDetails turns a null value, or any value
     * isUserStatusActivated rejects, into Disabled.
     */
    @Override
    protected String getMappingUserStatus() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.status.name()) : null;
    }

    /**
     * The lock flag and lock owner columns come from the same mapping as the data columns.
     */
    @Override
    protected String getMappingUserLockFlag() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.lockFlag.name()) : null;
    }

    @Override
    protected String getMappingUserLockBy() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.lockBy.name()) : null;
    }

    /**
     * Audit columns. processObjectCreation and processObjectUpdate fill them only when timestamp
     * info is enabled for the class and the column is mapped.
     */
    @Override
    protected String getMappingUserCreator() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.creator.name()) : null;
    }

    @Override
    protected String getMappingUserCreatedTime() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.createdTime.name()) : null;
    }

    @Override
    protected String getMappingUserAdminModifier() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifier.name()) : null;
    }

    @Override
    protected String getMappingUserAdminModifiedTime() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifiedTime.name()) : null;
    }

    @Override
    protected String getMappingUserModifier() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifier.name()) : null;
    }

    @Override
    protected String getMappingUserModifiedTime() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.User);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifiedTime.name()) : null;
    }

    /**
     * Group support is on exactly when a group schema was built; processMembershipUpdate returns
     * early otherwise.
     */
    private boolean isGroupEnabled() {
        return getSchema(EnumConstant.ObjectClass.Group) != null;
    }

    @Override
    protected String getQueryFindGroup() {
        return getSchema(EnumConstant.ObjectClass.Group) != null ? getSchema(EnumConstant.ObjectClass.Group).sqlFind() : null;
    }

    @Override
    protected String getQueryCompleteGroup() {
        return getSchema(EnumConstant.ObjectClass.Group) != null ? getSchema(EnumConstant.ObjectClass.Group).sqlComplete() : null;
    }

    @Override
    protected String getQueryListGroups() {
        return getSchema(EnumConstant.ObjectClass.Group) != null ? getSchema(EnumConstant.ObjectClass.Group).sqlList() : null;
    }

    @Override
    protected String getMappingGroupDesc() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.desc.name()) : null;
    }

    @Override
    protected String getMappingGroupDN() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.dn.name()) : null;
    }

    @Override
    protected String getMappingGroupId() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.id.name()) : null;
    }

    @Override
    protected String getMappingGroupName() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.name.name()) : null;
    }

    @Override
    protected String getMappingGroupUUID() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid.name()) : null;
    }

    @Override
    protected String getMappingGroupParentUUID() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.parentUUID.name()) : null;
    }

    @Override
    protected String getMappingGroupLockFlag() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.lockFlag.name()) : null;
    }

    @Override
    protected String getMappingGroupLockBy() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.lockBy.name()) : null;
    }

    @Override
    protected String getMappingGroupCreator() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.creator.name()) : null;
    }

    @Override
    protected String getMappingGroupCreatedTime() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.createdTime.name()) : null;
    }

    @Override
    protected String getMappingGroupAdminModifier() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifier.name()) : null;
    }

    @Override
    protected String getMappingGroupAdminModifiedTime() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifiedTime.name()) : null;
    }

    @Override
    protected String getMappingGroupModifier() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifier.name()) : null;
    }

    @Override
    protected String getMappingGroupModifiedTime() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Group);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifiedTime.name()) : null;
    }

    /**
     * The membership queries come from the group schema alone, so they are null whenever groups
     * are disabled.
     */
    @Override
    protected String getQueryGetGroups() {
        final JdbcGroupSchema schema = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);
        return schema != null ? schema.getQueryGetGroups() : null;
    }

    @Override
    protected String getQueryGetMembers() {
        final JdbcGroupSchema schema = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);
        return schema != null ? schema.getQueryGetMembers() : null;
    }

    /**
     * The segment getters return null unless the segment store was enabled and its schema was
     * built.
     */
    @Override
    protected String getQueryFindSegment() {
        return getSchema(EnumConstant.ObjectClass.Segment) != null ? getSchema(EnumConstant.ObjectClass.Segment).sqlFind() : null;
    }

    @Override
    protected String getQuerySegmentTreeCrawler() {
        final JdbcSegmentSchema schema = (JdbcSegmentSchema)getSchema(EnumConstant.ObjectClass.Segment);
        return schema != null ? schema.sqlSegmentTreeCrawler() : null;
    }

    @Override
    protected String getMappingSegmentDesc() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Segment);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.desc.name()) : null;
    }

    @Override
    protected String getMappingSegmentId() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Segment);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.id.name()) : null;
    }

    @Override
    protected String getMappingSegmentName() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Segment);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.name.name()) : null;
    }

    @Override
    protected String getMappingSegmentUUID() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Segment);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.uuid.name()) : null;
    }

    @Override
    protected String getMappingSegmentParentUUID() {
        final JdbcSchema schema = getSchema(EnumConstant.ObjectClass.Segment);
        return schema != null && schema.getAttrsMap() != null ? schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.parentUUID.name()) : null;
    }

    /**
     * Hands the superclass the schema's getNonBasicInfoAttrsMap result for the class, or null when
     * the class has no schema.
     */
    @Override
    protected UserStoreTO.AttributesMapping getMappingAttributes(final EnumConstant.ObjectClass objectClass) {
        final JdbcSchema schema = getSchema(objectClass);
        if (schema != null)
            return schema.getNonBasicInfoAttrsMap();
        return null;
    }

    /**
     * True only for User or Group with the matching timestamp flag set; Segment and every other
     * class always yield false.
     */
    private boolean hasTimestampInfo(EnumConstant.ObjectClass objectClass) {
        return EnumConstant.ObjectClass.User == objectClass && hasUserTimestampInfo() || EnumConstant.ObjectClass.Group == objectClass && hasGroupTimestampInfo();
    }

    /**
     * Two parallel arrays: entry j of sqlColumns is the result column read for the field at entry
     * j of queriedFields, so both arrays always have the same length.
     */
    private static class ColumnsAndQueriedFields {
        String[] sqlColumns;
        String[] queriedFields;
        ColumnsAndQueriedFields(String[] sqlColumns, String[] queriedFields) {
            this.sqlColumns = sqlColumns;
            this.queriedFields = queriedFields;
        }
    }
    /**
     * Keeps, in request order, only the requested fields that fieldToJdbcAmAttr recognises and the
     * schema maps to a column. For infos [UUID, email, name], with uuid mapped to USER_ID and name
     * to LOGIN, email is unknown to fieldToJdbcAmAttr, which gives columns [USER_ID, LOGIN] and
     * fields [UUID, name].
     */
    private ColumnsAndQueriedFields generateSelectFromFields(final JdbcSchema schema, final String[] infos) {
        List<String> sqlColumns = new ArrayList<>(), queriedFields = new ArrayList<>();
        for (String i : infos) {
            String attr = fieldToJdbcAmAttr(i);
            if (attr != null) {
                String col = schema.getAttrsMap().getMappedTo(attr);
                if (col != null) {
                    sqlColumns.add(col);
                    queriedFields.add(i);
                }
            }
        }

        return new ColumnsAndQueriedFields(sqlColumns.toArray(new String[sqlColumns.size()]), queriedFields.toArray(new String[queriedFields.size()]));
    }
    /**
     * Runs one prepared query on a connection opened just for this call and converts each row into
     * strings aligned with select. The Table receives both the fields actually queried and the
     * fields the caller asked for. The date pattern is parsed before the connection opens, so an
     * invalid pattern throws IllegalArgumentException instead of a QueryException.
     */
    private Table retrieveDetails(final ISession session, final String queryString, List<?> queryParams, ColumnsAndQueriedFields select,
                                  final String[] expectedFields, final Map<String, String> params) {
        // Dates use the pattern from persistence.timestamp.string_format when it is present, and
        // otherwise the default locale's short date and time format from DateFormat.getInstance.
        final DateFormat timestampStringFormat = (params != null && params.containsKey("persistence.timestamp.string_format")) ? new SimpleDateFormat(params.get("persistence.timestamp.string_format")) : SimpleDateFormat.getInstance();

        ResultSet rs = null;
        // Opened per call and closed in the finally block; no transaction is started for reads.
        JdbcUserStore.ConnectionWrapper conn = createConnection(params);
        String[][] data;
        try {
            rs = conn.executePreparedStatement(queryString, queryParams != null ? queryParams.toArray() : null, true, params);
            List<String[]> rows = new LinkedList<>();
            while (rs.next()) {
                String[] cols = new String[select.sqlColumns.length];
                for (int j = 0; j < cols.length; j ++) {
                    Object rawValue = rs.getObject(select.sqlColumns[j]);
                    String value = null;
                    // Stored UUIDs get this store's id as a prefix, so callers receive the same
                    // combined form that create produces. Only UUID and parentUUID are converted
                    // this way.
                    if ("parentUUID".equals(select.queriedFields[j]) || "UUID".equals(select.queriedFields[j])) {
                        value = UUIDUtil.getUUIDForExternalStore(module.getId(), (String)rawValue);
                    } else if ("status".equals(select.queriedFields[j])) {
                        // Status is reduced to the two enum names: a null column, or any value
                        // isUserStatusActivated rejects, becomes Disabled, whatever the raw text
                        // was.
                        value = (rawValue == null || !isUserStatusActivated(rawValue.toString())) ? EnumConstant.ObjectStatus.Disabled.name() : EnumConstant.ObjectStatus.Activated.name();
                    } else if (rawValue instanceof Date) {
                        // Date values are fetched again with the database time zone calendar, so
                        // the instant is read in that zone before formatting. The first getObject
                        // result only chose this branch.
                        rawValue = rs.getTimestamp(select.sqlColumns[j], getDbTimeZoneCalendar());
                        value = timestampStringFormat.format((Date) rawValue);
                    } else if (rawValue != null) {
                        value = rawValue.toString();
                    }
                    cols[j] = value;
                }

                rows.add(cols);
            }

            // Rows are gathered in a list first because the row count is not known until the
            // result set is exhausted.
            data = rows.toArray(new String[rows.size()][]);
        } catch (final Exception e) {
            throw new QueryException("Exception occured when querying", e);
        } finally {
            // The result set and the connection are closed even on failure; close errors are
            // hidden so they do not replace the QueryException.
            if (conn != null) {
                conn.closeResultSet(rs);

                conn.closeAndHideException();
            }
        }
        return new Table(select.queriedFields, expectedFields, data);
    }
    /**
     * A class with no schema gives an empty table with the requested fields instead of an error.
     * The criteria are translated into SQL text plus positional parameters. The generated SELECT
     * is then used as a format string that receives that text, or (1 = 1) when there is nothing to
     * filter.
     */
    @Override
    public Table retrieveDetails(final ISession session, final EnumConstant.ObjectClass objectClass, final Criterion criteria, final String[] infos, final Map<String, String> params) {
        final JdbcSchema schema = getSchema(objectClass);
        if (schema == null) {
            return new Table(infos, infos, new String[0][]);
        }

        ColumnsAndQueriedFields select = generateSelectFromFields(schema, infos);
        final AbstractCriteriaTranslator.TranslatedCriteria translated = translator.translate(objectClass, criteria);
        final List<Object> criteriaParams = translated.getCriteriaParams();

        StringBuilder sb = new StringBuilder();
        // When the configured list query is overridden, it becomes a derived table aliased
        // retrieve1_, and the selected columns are prefixed with that alias. Otherwise a plain
        // SELECT over the schema table is built, with the not-deleted condition appended when soft
        // delete is supported.
        if (schema.isSqlListOverridden()) {
            sb = SQLUtil.generateSelect("(" + schema.sqlList() + ") retrieve1_", SQLUtil.columnsAddAlias("retrieve1_", select.sqlColumns));
        } else {
            sb = SQLUtil.generateSelectForJdbcUserStore(schema.getTableName(), select.sqlColumns, null);
            if (schema.supportSoftDelete()) {
                sb.append(schema.conditionAndNotSoftDeleted());
            }
        }
        // Example: criteria translated to (NAME = ?) with the parameter Bob fill the format
        // specifier in the generated text, and Bob is bound as the only parameter. An empty
        // criterion gives (1 = 1) and no parameters.
        final String query = String.format(sb.toString(), AbstractCriteriaTranslator.TranslatedCriteria.isEmpty(translated) ? "(1 = 1)" : translated.getCriteria());

        return retrieveDetails(session, query, criteriaParams, select, infos, params);
    }

    /**
     * Needs both the user and group schemas and returns an empty table without either one. The
     * single parameter, bound into whichever query is chosen, is the group's UUID with the
     * store-id prefix stripped.
     */
    @Override
    public Table retrieveMembersDetails(final ISession session, final String grpUUID, final String[] infos, final Map<String, String> params) {
        final JdbcUserSchema userSchema = (JdbcUserSchema)getSchema(EnumConstant.ObjectClass.User);
        if (userSchema == null) {
            return new Table(infos, infos, new String[0][]);
        }
        final JdbcGroupSchema groupSchema = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);
        if (groupSchema == null) {
            return new Table(infos, infos, new String[0][]);
        }

        ColumnsAndQueriedFields select = generateSelectFromFields(userSchema, infos);

        StringBuilder sb = new StringBuilder();
        // The direct form is used only when neither the user list query nor the group's get-users
        // query is overridden: the user table, filtered by an IN over the membership subquery.
        // Otherwise the configured get-members query is wrapped as a derived table, so its result
        // columns must carry the mapped column names.
        if (!userSchema.isSqlListOverridden() && !groupSchema.isSqlGetUsersOverriden()) {
            sb = SQLUtil.generateSelect(userSchema.getTableName(), select.sqlColumns);
            sb.append(" WHERE ").append(userSchema.getMappingUserUUID()).append(" IN (").append(groupSchema.sqlMembershipUserUUID()).append(")");
            if (userSchema.supportSoftDelete()) {
                sb.append(userSchema.conditionAndNotSoftDeleted());
            }
        } else {
            sb = SQLUtil.generateSelect("(" + groupSchema.getQueryGetMembers() + ") retrieve1_", SQLUtil.columnsAddAlias("retrieve1_", select.sqlColumns));
        }
        // No String.format is applied here, unlike in the criteria path, so the text is used
        // exactly as built.
        final String query = sb.toString();

        return retrieveDetails(session, query, Arrays.asList(UUIDUtil.getExternalUUID(grpUUID)), select, infos, params);
    }

    /**
     * Mirrors retrieveMembersDetails for the groups of one member. Only the group schema is
     * needed, and the member's external UUID is the single parameter of either the IN subquery
     * form or the wrapped get-groups query.
     */
    @Override
    public Table retrieveGroupsDetails(final ISession session, final String memberUUID, final String[] infos, final Map<String, String> params) {
        final JdbcGroupSchema groupSchema = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);
        if (groupSchema == null) {
            return new Table(infos, infos, new String[0][]);
        }

        ColumnsAndQueriedFields select = generateSelectFromFields(groupSchema, infos);

        StringBuilder sb = new StringBuilder();
        if (!groupSchema.isSqlListOverridden() && !groupSchema.isSqlGetGroupsOverriden()) {
            sb = SQLUtil.generateSelect(groupSchema.getTableName(), select.sqlColumns);
            sb.append(" WHERE ").append(groupSchema.getMappingGroupUUID()).append(" IN (").append(groupSchema.sqlMembershipGroupUUID()).append(")");
            if (groupSchema.supportSoftDelete()) {
                sb.append(groupSchema.conditionAndNotSoftDeleted());
            }
        } else {
            sb = SQLUtil.generateSelect("(" + groupSchema.getQueryGetGroups() + ") retrieve1_", SQLUtil.columnsAddAlias("retrieve1_", select.sqlColumns));
        }
        final String query = sb.toString();

        return retrieveDetails(session, query, Arrays.asList(UUIDUtil.getExternalUUID(memberUUID)), select, infos, params);
    }
    /**
     * Maps query-service field names to mapping attribute names. The comparison is case-sensitive,
     * and some names differ, such as DN to dn and UUID to uuid. Any other field, such as email,
     * yields null and is dropped by generateSelectFromFields.
     */
    private String fieldToJdbcAmAttr(final String field) {
        if ("createdTime".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.createdTime.name();
        } else if ("DN".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.dn.name();
        } else if ("id".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.id.name();
        } else if ("modifiedTime".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.modifiedTime.name();
        } else if ("name".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.name.name();
        } else if ("parentUUID".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.parentUUID.name();
        } else if ("status".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.status.name();
        } else if ("UUID".equals(field)) {
            return UserStoreTO.AttributesMapping.AttrName.uuid.name();
        }

        return null;
    }

    /**
     * Only users and groups can be created; any other class is rejected with InvalidObject. The
     * new object gets a generated GUID prefixed with this store's id, so that saveAll later
     * recognises it as belonging here. It is flagged new, so saveAll routes it to
     * processObjectCreation. Nothing is written until it is saved.
     */
    @Override
    public ISaveable create(final ISession session, final EnumConstant.ObjectClass objectClass, final Map<String, String> params) {
        BaseObject baseObject;
        if (EnumConstant.ObjectClass.User == objectClass) {
            baseObject = new User();
        } else if (EnumConstant.ObjectClass.Group == objectClass) {
            baseObject = new Group();
        } else {
            throw new UpdateException.InvalidObject("ObjectClass, " + objectClass + ", is not supported by JdbcUserStore");
        }

        final String uuid = GUIDCombGenerator.getGUID(baseObject.getObjectClass());
        baseObject.setUUID(UUIDUtil.getUUIDForExternalStore(module.getId(), uuid));
        baseObject.setNew(true);
        baseObject.setInSystemStore(false);

        return baseObject;
    }

    /**
     * Flags a BaseObject as editable and returns the same instance. An object that does not
     * implement IEditable fails with ClassCastException at the return.
     */
    @Override
    public IEditable edit(final ISession session, final IReadOnly object, final Map<String, String> params) {
        if (object instanceof BaseObject) {
            ((BaseObject)object).setEditable(true);
        }

        return (IEditable)object;
    }

    /**
     * Runs saveAll over a one-element array, which gives the object a transaction of its own; the
     * PersistenceResult returned here is null.
     */
    @Override
    public PersistenceResult save(final ISession session, final ISaveable object, final Map<String, String> params) {
        saveAll(session, new ISaveable[] { object }, params);
        return null;
    }

    /**
     * Opens one connection and one transaction for the whole batch, so a failure on any object
     * leaves the loop before commitTx is reached. Objects whose UUID carries another store's id,
     * and entries that are not BaseObject, are skipped without notice. UpdateException passes
     * through unchanged; anything else is wrapped in DatabaseException. The returned list is
     * always empty.
     */
    @Override
    public List<PersistenceResult> saveAll(final ISession session, final ISaveable[] objects, final Map<String, String> params) {
        JdbcUserStore.ConnectionWrapper conn = createConnection(params);
        try {
            conn.beginTx();

            for (ISaveable object : objects) {
                if (object instanceof BaseObject) {
                    BaseObject baseObject = (BaseObject)object;

                    if (!module.getId().equals(UUIDUtil.getUserStoreId(baseObject.getUUID()))) {
                        continue;
                    }

                    // isDeleting is checked before isNew, so an object marked for deletion is
                    // always updated first, which applies a user's pending membership changes, and
                    // is then deleted.
                    if (baseObject.isDeleting()) {
                        processObjectUpdate(conn, session, baseObject);
                        processObjectDeletion(conn, session, baseObject);
                    } else if (baseObject.isNew()) {
                        processObjectCreation(conn, session, baseObject);
                    } else {
                        processObjectUpdate(conn, session, baseObject);
                    }
                }
            }

            conn.commitTx();
        } catch (UpdateException e) {
            throw e;
        } catch (final Throwable t) {
            throw new SystemException.DatabaseException("Failed to save", t);
        } finally {
            conn.closeAndHideException();
        }

        return Collections.emptyList();
    }

    /**
     * Builds one UPDATE over the changed mapped columns plus the audit columns, keyed by the UUID
     * column, and expects exactly one row to change. Example: changes setName Bob and setAttribute
     * color red, with only name mapped to LOGIN and timestamps off, give UPDATE T set LOGIN=?
     * WHERE USER_ID=? bound to [Bob, external uuid]. Users then have their membership changes
     * applied on the same connection.
     */
    private void processObjectUpdate(final JdbcUserStore.ConnectionWrapper conn, final ISession session, final BaseObject object) {
        final JdbcSchema schema = getSchema(object.getObjectClass());
        final String tableName = schema.getTableName();
        final UserStoreTO.AttributesMapping attrsMap = schema.getAttrsMap();

        Map<String, String> updatedAttrs = collectUpdatedAttrs(object.getChanges());
        // With segments enabled, every saved object must carry a parent UUID; this is checked
        // before any SQL runs.
        if (isSegmentEnabled() && TypeUtil.stringEmpty(object.getParentUUID(), true)) {
            throw new UpdateException.InvalidField("Segment must be specified");
        }
        if (!updatedAttrs.isEmpty() || hasTimestampInfo(object.getObjectClass())) {
            StringBuilder sql = new StringBuilder("UPDATE " + tableName + " set ");
            List<Object> sqlParams = new ArrayList<>();
            List<Integer> sqlParamTypes = new ArrayList<>();
            boolean isFirst = true;
            for (Map.Entry<String, String> i : updatedAttrs.entrySet()) {
                UserStoreTO.AttrMapEntry entry = attrsMap.getAttrMapEntry(i.getKey());
                // Changed attributes that have no mapping entry are skipped, so changes to
                // attributes that are not mapped are not persisted.
                if (entry != null) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sql.append(",");
                    }
                    sql.append(entry.mappedTo).append("=?");
                    String value = i.getValue();

                    // parentUUID loses its store prefix before storage. status is written as the
                    // configured activated or disabled column value: Activated is matched
                    // case-insensitively, and everything else, null included, maps to the disabled
                    // value.
                    if (UserStoreTO.AttributesMapping.AttrName.parentUUID.name().equals(entry.amAttrName)) {
                        value = UUIDUtil.getExternalUUID(value);
                    } else if (UserStoreTO.AttributesMapping.AttrName.status.name().equals(entry.amAttrName)) {
                        if (EnumConstant.ObjectStatus.Activated.name().equalsIgnoreCase(value)) {
                            value = getMappingUserStatusActivated();
                        } else {
                            value = getMappingUserStatusDisabled();
                        }
                    }

                    sqlParams.add(value);
                    sqlParamTypes.add(Types.VARCHAR);
                }
            }

            // One timestamp is taken for every audit column of this statement, so modifiedTime and
            // adminModifiedTime carry the same instant.
            long now = System.currentTimeMillis();
            // modifiedTime and modifier are refreshed on every update of a class with timestamp
            // info, even when no attribute changed. Each one is skipped when its column is blank
            // or not mapped.
            if (hasTimestampInfo(object.getObjectClass())) {
                String column = schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifiedTime.name());
                if (!TypeUtil.stringEmpty(column, true)) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sql.append(",");
                    }
                    sql.append(column).append("=?");
                    sqlParams.add(new Timestamp(now));
                    sqlParamTypes.add(Types.TIMESTAMP);
                }

                column = schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifier.name());
                if (!TypeUtil.stringEmpty(column, true)) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sql.append(",");
                    }
                    sql.append(column).append("=?");
                    // The modifier is the session user's UUID, or the server's UUID for the server
                    // session or a null session, converted for this store.
                    sqlParams.add(UUIDUtil.getExternalUUIDForUpdateableStore(module.getId(), getModifier(session)));
                    sqlParamTypes.add(Types.VARCHAR);
                }

                // The admin columns are touched only for a real user session; a server session or
                // a null session leaves them unchanged.
                String adminModifier = getAdminModifier(session);
                if (adminModifier != null) {
                    column = schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifiedTime.name());
                    if (!TypeUtil.stringEmpty(column, true)) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sql.append(",");
                        }
                        sql.append(column).append("=?");
                        sqlParams.add(new Timestamp(now));
                        sqlParamTypes.add(Types.TIMESTAMP);
                    }

                    column = schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifier.name());
                    if (!TypeUtil.stringEmpty(column, true)) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sql.append(",");
                        }
                        sql.append(column).append("=?");
                        sqlParams.add(UUIDUtil.getExternalUUIDForUpdateableStore(module.getId(), adminModifier));
                        sqlParamTypes.add(Types.VARCHAR);
                    }
                }
            }

            // An UPDATE with no SET column is never issued. This happens when changes exist but
            // none of them is mapped, and no audit column was added.
            if (!sqlParams.isEmpty()) {
                UserStoreTO.AttrMapEntry entryUUID = attrsMap.getAttrMapEntry(UserStoreTO.AttributesMapping.AttrName.uuid.name());
                // The UUID mapping is needed to address the row; without it the update fails with
                // OtherReasons.
                if (entryUUID == null) {
                    throw new UpdateException.OtherReasons("UUID mapping is not configured");
                }
                sql.append(" WHERE ").append(entryUUID.mappedTo).append("=?");
                sqlParams.add(UUIDUtil.getExternalUUID(object.getUUID()));
                sqlParamTypes.add(Types.VARCHAR);

                // Any count of affected rows other than one raises an UpdateException from
                // executeUpdate.
                executeUpdate(conn, session, sql.toString(), sqlParams, sqlParamTypes, 1);
            }
        }

        // Membership changes are applied even when no column changed, since they live in the
        // membership table.
        if (EnumConstant.ObjectClass.User == object.getObjectClass()) {
            processMembershipUpdate(conn, session, object);
        }
    }

    /**
     * Binds one parameter per name in the schema's insert parameter list, in that order, so the
     * configured INSERT must have exactly that many placeholders in the same order. A name with no
     * value binds SQL null as VARCHAR. Example: parameters [uuid, id, name, createdTime], with the
     * change name=Bob and timestamps on, bind [external uuid, null, Bob, now].
     */
    private void processObjectCreation(final JdbcUserStore.ConnectionWrapper conn, final ISession session, final BaseObject object) {
        final JdbcSchema schema = getSchema(object.getObjectClass());
        final String sqlInsert = schema.sqlInsert();
        if (sqlInsert == null) {
            throw new UpdateException("Insert statement is not specified for " + object);
        }

        Map<String, String> updatedAttrs = collectUpdatedAttrs(object.getChanges());
        // The UUID is stored in external form, without the store prefix that create added.
        updatedAttrs.put(UserStoreTO.AttributesMapping.AttrName.uuid.name(), UUIDUtil.getExternalUUID(object.getUUID()));

        // Users with a status column always get a status on insert: the object's own status, or
        // Activated when it has none.
        if (EnumConstant.ObjectClass.User == object.getObjectClass() && hasUserStatus()) {
            if (!updatedAttrs.containsKey(UserStoreTO.AttributesMapping.AttrName.status.name())) {
                updatedAttrs.put(UserStoreTO.AttributesMapping.AttrName.status.name(), object.getStatus() != null ? object.getStatus().name() : EnumConstant.ObjectStatus.Activated.name());
            }
        }

        long now = System.currentTimeMillis();
        boolean hasUUID = false, hasId = false, hasParentUUID = false;
        List<Object> sqlParams = new ArrayList<>();
        List<Integer> sqlParamTypes = new ArrayList<>();
        UserStoreTO.AttributesMapping nonBasic =  schema.getAttrsMap().getNonBasicInfoAttrNames();

        // Attributes from the schema's getNonBasicInfoAttrNames mapping are passed to
        // setAttributesToExternal on the object before their value is bound.
        for (String attrName : schema.sqlInsertParams()) {
            UserStoreTO.AttrMapEntry entry = nonBasic.getAttrMapEntry(attrName);
            if (entry != null) {
                object.setAttributesToExternal(new String[] {attrName});
            }

            String value = updatedAttrs.get(attrName);
            Object sqlParamValue = value;
            int sqlParamType = Types.VARCHAR;
            // The branches are tried in order, and the first match decides the value and the SQL
            // type. uuid and id values pass through unchanged and only record that they were
            // present.
            if (UserStoreTO.AttributesMapping.AttrName.uuid.name().equals(attrName) && !TypeUtil.stringEmpty(value, true)) {
                hasUUID = true;
            } else if (UserStoreTO.AttributesMapping.AttrName.id.name().equals(attrName) && !TypeUtil.stringEmpty(value, true)) {
                hasId = true;
            } else if (UserStoreTO.AttributesMapping.AttrName.parentUUID.name().equals(attrName) && !TypeUtil.stringEmpty(value, true)) {
                hasParentUUID = true;
                sqlParamValue = UUIDUtil.getExternalUUID(value);
            } else if (hasUserStatus() && UserStoreTO.AttributesMapping.AttrName.status.name().equals(attrName) && !TypeUtil.stringEmpty(value, true)) {
                if (EnumConstant.ObjectStatus.Activated.name().equalsIgnoreCase(value)) {
                    sqlParamValue = getMappingUserStatusActivated();
                } else {
                    sqlParamValue = getMappingUserStatusDisabled();
                }
            } else if (hasTimestampInfo(object.getObjectClass()) && (UserStoreTO.AttributesMapping.AttrName.createdTime.name().equals(attrName)
                    && !TypeUtil.stringEmpty(schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.createdTime.name()), true)
                    || UserStoreTO.AttributesMapping.AttrName.modifiedTime.name().equals(attrName)
                    && !TypeUtil.stringEmpty(schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifiedTime.name()), true))) {
                // The created and modified times both get the same now, and any value supplied in
                // the changes is ignored.
                sqlParamValue = new Timestamp(now);
                sqlParamType = Types.TIMESTAMP;
            } else if (hasTimestampInfo(object.getObjectClass()) && (UserStoreTO.AttributesMapping.AttrName.creator.name().equals(attrName)
                    && !TypeUtil.stringEmpty(schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.creator.name()), true)
                    || UserStoreTO.AttributesMapping.AttrName.modifier.name().equals(attrName)
                    && !TypeUtil.stringEmpty(schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.modifier.name()), true))) {
                // Creator and modifier both record who performs the insert, as chosen by
                // getModifier.
                sqlParamValue = UUIDUtil.getExternalUUIDForUpdateableStore(module.getId(), getModifier(session));
            } else if (hasTimestampInfo(object.getObjectClass()) && (UserStoreTO.AttributesMapping.AttrName.adminModifiedTime.name().equals(attrName)
                    && !TypeUtil.stringEmpty(schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifiedTime.name()), true))) {
                String adminModifier = getAdminModifier(session);
                // The admin time and the admin modifier are bound as null for a server session or
                // a null session, so only inserts made by a user fill them.
                sqlParamValue = adminModifier == null ? null : new Timestamp(now);
                sqlParamType = Types.TIMESTAMP;
            } else if (hasTimestampInfo(object.getObjectClass()) && (UserStoreTO.AttributesMapping.AttrName.adminModifier.name().equals(attrName)
                    && !TypeUtil.stringEmpty(schema.getAttrsMap().getMappedTo(UserStoreTO.AttributesMapping.AttrName.adminModifier.name()), true))) {
                String adminModifier = getAdminModifier(session);
                sqlParamValue = adminModifier == null ? null : UUIDUtil.getExternalUUIDForUpdateableStore(module.getId(), getAdminModifier(session));
            }

            sqlParams.add(sqlParamValue);
            sqlParamTypes.add(sqlParamType);
        }

        // uuid must be among the insert parameters with a non-blank value, so a parameter list
        // without uuid makes every creation fail. The segment check likewise requires parentUUID
        // among the parameters.
        if (!hasUUID) {
            throw new UpdateException.InvalidField("UUID is not set");
        }
        if (!hasParentUUID && isSegmentEnabled()) {
            throw new UpdateException.InvalidField("Segment must be specified");
        }

        // The insert must report exactly one row.
        executeUpdate(conn, session, sqlInsert, sqlParams, sqlParamTypes, 1);

        if (EnumConstant.ObjectClass.User == object.getObjectClass()) {
            processMembershipUpdate(conn, session, object);
        }
    }

    /**
     * Chooses the session's user as modifier, and falls back to the server's own UUID for the
     * server session or a null session.
     */
    private String getModifier(ISession session) {
        if (session != null && session != serverContext.getServerSession()) {
            return session.getUserUUID();
        }
        return serverContext.getCompleteServer().getUUID();
    }

    /**
     * Like getModifier, but without the server fallback: null marks an automatic change, which
     * makes callers skip the admin audit columns or bind them as null.
     */
    private String getAdminModifier(ISession session) {
        if (session != null && session != serverContext.getServerSession()) {
            return session.getUserUUID();
        }
        return null;
    }

    /**
     * Removes a user's memberships before the user row, so no membership row is left naming a
     * deleted user. The membership delete accepts any count, zero included, while the object
     * delete must hit exactly one row. Both run on the caller's connection, inside its
     * transaction.
     */
    private void processObjectDeletion(final JdbcUserStore.ConnectionWrapper conn, final ISession session, final BaseObject object) {
        final JdbcSchema schema = getSchema(object.getObjectClass());
        final String sqlDelete = schema.sqlDelete();
        if (sqlDelete == null) {
            throw new UpdateException("Delete statement is not specified for " + object);
        }

        final String extUUID = UUIDUtil.getExternalUUID(object.getUUID());

        if (EnumConstant.ObjectClass.User == object.getObjectClass()) {
            final JdbcGroupSchema groupSchema = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);
            if (groupSchema != null) {
                StringBuilder sb = new StringBuilder();
                sb.append('(').append(groupSchema.getMappingMembershipUserUUID()).append(" = ?").append(')');

                executeUpdate(conn, session, groupSchema.sqlDeleteMembershipByUser(), Arrays.asList(extUUID), -1);
            }
        }

        executeUpdate(conn, session, sqlDelete, Arrays.asList(extUUID), 1);
    }

    /**
     * Turns one change entry into a name and value pair, or returns null when the action edits
     * nothing this store maps; setAttribute takes its name from the entry's property name. The
     * value is the first property value: null, a String, or an Enum reduced to its name. Any other
     * type also yields null, so that change is dropped.
     */
    private String[] collectUpdatedAttrs(final ChangeEntry entry) {
        String[] result = null;

        ChangeEntry.ChangeAction action = entry.getAction();
        String attrName = CHANGE_ACTION_TO_ATTR_NAME.get(action.getEnumValue());
        final Object value = entry.getPropertyValue(0);

        if (action.equals(ChangeEntry.ChangeAction.BaseObject.setAttribute)) {
            attrName = entry.getPropertyName();
        }

        if (attrName == null) {
            return null;
        }

        if (value == null) {
            result = new String[] { attrName, null };
        } else if (value instanceof String) {
            result = new String[] { attrName, value.toString() };
        } else if (value instanceof Enum) {
            result = new String[] { attrName, ((Enum)value).name() };
        }

        return result;
    }

    /**
     * Later changes to the same attribute overwrite earlier ones, so the last one wins; setName A
     * then setName B gives {name: B}. A null value is kept as an explicit null.
     */
    private Map<String, String> collectUpdatedAttrs(final Collection<ChangeEntry> changes) {
        Map<String, String> updatedAttrs = new HashMap<>();
        for (ChangeEntry i : changes) {
            final String[] attrNameValue = collectUpdatedAttrs(i);
            if (attrNameValue != null) {
                updatedAttrs.put(attrNameValue[0], attrNameValue[1]);
            }
        }

        return updatedAttrs;
    }

    /**
     * Replays addGroup and removeGroup changes in order, keeping only groups whose UUID carries
     * this store's id. A later action cancels an earlier opposite one: addGroup g then removeGroup
     * g leaves g only in the removal set, and the reverse order leaves it only in the addition
     * set. A group never ends up in both sets.
     */
    private String[][] collectUpdatedMemberships(final Collection<ChangeEntry> changes) {
        Set<String> join = new HashSet<>(), unjoin = new HashSet<>();
        for (ChangeEntry i : changes) {
            if (ChangeEntry.ChangeAction.User.addGroup.equals(i.getAction())) {
                final String grpUUID = (String)i.getPropertyValue(0);
                final String storeId = UUIDUtil.getUserStoreId(grpUUID);
                if (module.getId().equals(storeId)) {
                    String extGrpUUID = UUIDUtil.getExternalUUID(grpUUID);
                    join.add(extGrpUUID);
                    unjoin.remove(extGrpUUID);
                }
            } else if (ChangeEntry.ChangeAction.User.removeGroup.equals(i.getAction())) {
                final String grpUUID = (String)i.getPropertyValue(0);
                final String storeId = UUIDUtil.getUserStoreId(grpUUID);
                if (module.getId().equals(storeId)) {
                    String extGrpUUID = UUIDUtil.getExternalUUID(grpUUID);
                    unjoin.add(extGrpUUID);
                    join.remove(extGrpUUID);
                }
            }
        }

        // Return values are just the external UUID portions, without the User Store Id
        return new String[][] { join.toArray(new String[join.size()]), unjoin.toArray(new String[unjoin.size()]) };
    }
    /**
     * Reconciles a user's group changes against the memberships currently stored. The current
     * groups are read first, on the transaction's connection; additions skip groups the user
     * already has, and removals keep only groups the user actually has. Every write passes an
     * event to reportEventUponCommit on the connection.
     */
    private void processMembershipUpdate(final JdbcUserStore.ConnectionWrapper conn, final ISession session, final BaseObject object) {
        if (!isGroupEnabled()) {
            return;
        }

        final String[][] membershipChanges = collectUpdatedMemberships(object.getChanges());
        final String extUserUUID = UUIDUtil.getExternalUUID(object.getUUID()), userUUID = object.getUUID();
        final JdbcGroupSchema schema = (JdbcGroupSchema)getSchema(EnumConstant.ObjectClass.Group);

        // Query for existing memberships
        Set<String> currentGroups = new HashSet<>();
        ResultSet rs = null;
        try {
            // Uses the configured get-groups query with the user's external UUID, and reads the
            // group UUID from the column mapped as the group uuid. Values are trimmed so they
            // compare equal to the UUIDs taken from changes.
            rs = conn.executePreparedStatement(schema.getQueryGetGroups(), new String[] {extUserUUID}, null);
            while (rs.next()) {
                final String extUUID = rs.getString(schema.getMappingGroupUUID());
                if (!TypeUtil.stringEmpty(extUUID, true)) {
                    currentGroups.add(extUUID.trim());
                }
            }
        } catch (Throwable e) {
            throw new QueryException("Failed to query current user's groups", e);
        } finally {
            // Only the result set is closed here; the connection belongs to the caller and stays
            // open for the writes that follow.
            if (conn != null) {
                conn.closeResultSet(rs);
            }
        }

        // Membership insertion
        IUser authenticatedUser = session != null ? session.getAuthenticatedUser() : null;
        // Each new group is inserted on its own and must add exactly one row. The parameters are
        // the user UUID, then the group UUID, and the configured membership insert has to follow
        // that order.
        for (String extGrpUUID : membershipChanges[0]) {
            if (!currentGroups.contains(extGrpUUID)) {
                executeUpdate(conn, session, schema.sqlInsertMembership(), Arrays.asList(extUserUUID, extGrpUUID), 1);

                // Event reporting
                String grpUUID = UUIDUtil.getUUIDForExternalStore(module.getId(), extGrpUUID);
                // The event names the user and the group in prefixed form, and is handed to
                // reportEventUponCommit instead of being reported at once.
                IEvent event = new Event(null, EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.AddRelation,
                        EnumConstant.EventType.Persistence.AddRelation + "(" + EnumConstant.RelationNameTO.MemberOf + ") between "
                                + userUUID + " and " + grpUUID, null, authenticatedUser, TypeUtil.listSingleValue(session));
                event.setResult(EventResult.SUCCESSFUL);
                event.setField("object1UUID", userUUID);
                event.setField("object2UUID", grpUUID);
                event.setField("object1Class", EnumConstant.ObjectClass.User);
                event.setField("object2Class", EnumConstant.ObjectClass.Group);
                event.setField("relationName", EnumConstant.RelationNameTO.MemberOf);
                conn.reportEventUponCommit(event);
            }
        }

        // Membership deletion
        List<List<String>> extGrpUUIDsToUnjoinParts = TypeUtil.listSplitOnSize(Arrays.asList(membershipChanges[1]), 500);
        // Removals are split into chunks of at most 500 group UUIDs to keep each IN list bounded;
        // 1200 removals give chunks of 500, 500 and 200.
        for (List<String> extGrpUUIDsToUnjoin : extGrpUUIDsToUnjoinParts) {
            List<String> sqlParams = new ArrayList<>();
            sqlParams.add(extUserUUID);

            // Only groups the user really belongs to are kept, so the expected delete count equals
            // the size of the IN list. An emptied chunk is skipped, as it has nothing to delete.
            extGrpUUIDsToUnjoin.retainAll(currentGroups);
            if (extGrpUUIDsToUnjoin.isEmpty()) {
                continue;
            }

            sqlParams.addAll(extGrpUUIDsToUnjoin);
            // The delete statement is a format string whose specifier receives an IN expression
            // with one placeholder per group. Example: a chunk [g1, g2, g3], of which the user
            // holds g1 and g3, binds [user, g1, g3] with two placeholders and expects two deleted
            // rows.
            String sql = String.format(schema.sqlDeleteMembership(), SQLUtil.buildParameterizedInExpr(sqlParams.size() - 1));

            executeUpdate(conn, session, sql, sqlParams, sqlParams.size() - 1);

            // Event reporting
            for (String extGrpUUID : extGrpUUIDsToUnjoin) {
                // One event is produced per removed group, built like the insertion events but
                // with DeleteRelation.
                String grpUUID = UUIDUtil.getUUIDForExternalStore(module.getId(), extGrpUUID);
                IEvent event = new Event(null, EnumConstant.EventCategoryTO.Persistence, EnumConstant.EventType.Persistence.DeleteRelation,
                        EnumConstant.EventType.Persistence.DeleteRelation + "(" + EnumConstant.RelationNameTO.MemberOf + ") between "
                                + userUUID + " and " + grpUUID, null, authenticatedUser, TypeUtil.listSingleValue(session));
                event.setResult(EventResult.SUCCESSFUL);
                event.setField("object1UUID", userUUID);
                event.setField("object2UUID", grpUUID);
                event.setField("object1Class", EnumConstant.ObjectClass.User);
                event.setField("object2Class", EnumConstant.ObjectClass.Group);
                event.setField("relationName", EnumConstant.RelationNameTO.MemberOf);
                conn.reportEventUponCommit(event);
            }
        }
    }

    /**
     * Binds every parameter as a string, in list order, and checks the affected row count against
     * expectedModifiedRecords; any negative value disables the check. A zero count raises
     * ObjectNotFound and any other mismatch raises OtherReasons. Both are thrown inside the try,
     * so the Throwable handler wraps them as the cause of a new OtherReasons. The statement is
     * always closed, and a failed close is only logged.
     */
    private int executeUpdate(final JdbcUserStore.ConnectionWrapper conn, final ISession session, final String sql, List<String> sqlParams, final int expectedModifiedRecords) {
        PreparedStatement st = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("SQL: " + sql);
            }

            st = conn.prepareStatement(sql);
            for (int i = 0; i < sqlParams.size(); i ++) {
                st.setString(i + 1, sqlParams.get(i));
            }

            final int update = st.executeUpdate();
            // Example: when 1 row is expected and 2 change, the mismatch message reads expected=1,
            // updated=2; an expected value of -1 accepts any count.
            if (update != expectedModifiedRecords && expectedModifiedRecords >= 0) {
                if (update == 0) {
                    throw new UpdateException.ObjectNotFound("No object is inserted/updated/deleted");
                } else {
                    throw new UpdateException.OtherReasons("Number of records inserted/updated/deleted does not match the expected number: expected=" + expectedModifiedRecords + ", updated=" + update);
                }
            }
            return update;
        } catch (Throwable e) {
            throw new UpdateException.OtherReasons("Exception when occured when inserting/updating/deleting", e);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Throwable e) {
                    log.info("Exception occured when closing statement, st=" + st, e);
                }
            }
        }
    }

    /**
     * Same contract as the string version, with a parallel list of java.sql.Types codes that must
     * be the same length as the values. Every entry not typed TIMESTAMP is cast to String, so a
     * value of another type marked VARCHAR fails with ClassCastException.
     */
    private int executeUpdate(final JdbcUserStore.ConnectionWrapper conn, final ISession session, final String sql, List<Object> sqlParams, final List<Integer> sqlParamTypes, final int expectedModifiedRecords) {
        PreparedStatement st = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("SQL: " + sql);
            }

            st = conn.prepareStatement(sql);
            for (int i = 0; i < sqlParams.size(); i ++) {
                Object value = sqlParams.get(i);
                int sqlType = sqlParamTypes.get(i);

                // Timestamps are bound with the database time zone calendar, matching the calendar
                // retrieveDetails uses when reading them back.
                if (Types.TIMESTAMP == sqlType) {
                    st.setTimestamp(i + 1, (Timestamp)value, getDbTimeZoneCalendar());
                } else {
                    st.setString(i + 1, (String)value);
                }
            }

            final int update = st.executeUpdate();
            if (update != expectedModifiedRecords && expectedModifiedRecords >= 0) {
                if (update == 0) {
                    throw new UpdateException.ObjectNotFound("No object is inserted/updated/deleted");
                } else {
                    throw new UpdateException.OtherReasons("Number of records inserted/updated/deleted does not match the expected number: expected=" + expectedModifiedRecords + ", updated=" + update);
                }
            }
            return update;
        } catch (Throwable e) {
            throw new UpdateException.OtherReasons("Exception when occured when inserting/updating/deleting", e);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Throwable e) {
                    log.info("Exception occured when closing statement, st=" + st, e);
                }
            }
        }
    }

    /**
     * Both definition getters return the shared static instances, so a caller that modifies the
     * array changes it for every store.
     */
    @Override
    public Map<String, IAttributeDefinition> getAttributeDefinitionMap() {
        return ATTRIBUTE_DEFINITIONS_MAP;
    }

    @Override
    public IAttributeDefinition[] getAttributeDefinitions() {
        return ATTRIBUTE_DEFINITIONS;
    }

    /**
     * Upgrades a store configured for the version-one handler: each non-blank legacy per-field
     * attribute becomes an entry in the matching JSON mapping, and the handler class is switched
     * to this class. Stores with any other handler class are returned untouched, so a second call
     * on an upgraded store changes nothing.
     */
    public static IEditableUserStore migrateUserStoreV1ToV2(final IEditableUserStore store) {
        if (!(JdbcUserStore.class.getSimpleName().equals(store.getHandlerClass()))) {
            return store;
        }

        log.info("Upgrading JdbcUserStore from version 1 to version 2: " + store);

        UserStoreTO.AttributesMapping user = new UserStoreTO.AttributesMapping(), group = new UserStoreTO.AttributesMapping(), segment = new UserStoreTO.AttributesMapping();

        for (String[] i : MIGRATE_ATTRS_MAPPING_V1_TO_V2_USER) {
            final String value = store.getAttributeStringValue(i[0]);
            if (!TypeUtil.stringEmpty(value, true)) {
                log.info("User: Mapping " + i[1] + " to " + value + ". It was stored under attribute: " + i[0]);
                // Example: MappingUserName set to LOGIN adds an entry that maps name to LOGIN.
                user.setAttrMapEntry(new UserStoreTO.AttrMapEntry(i[1], value));
            }
        }

        // Generic mappings stored as key=value lines in MappingAttributes go into the user mapping
        // only; a line such as color=FAV_COLOR maps color to FAV_COLOR. Entries with a blank key
        // or a blank value are skipped.
        final String[] attrs = store.getAttributeStringMultiValues("MappingAttributes");
        if (attrs != null) {
            final Map<String, String> mappings = Collections.unmodifiableMap(MapUtil.parseToMap(attrs, "=", true, true, false));
            for (Map.Entry<String, String> i : mappings.entrySet()) {
                if (!TypeUtil.stringEmpty(i.getKey(), true) && !TypeUtil.stringEmpty(i.getValue(), true)) {
                    log.info("Mapping " + i.getKey() + " to " + i.getValue());
                    user.setAttrMapEntry(new UserStoreTO.AttrMapEntry(i.getKey(), i.getValue()));
                }
            }
        }

        for (String[] i : MIGRATE_ATTRS_MAPPING_V1_TO_V2_GROUP) {
            final String value = store.getAttributeStringValue(i[0]);
            if (!TypeUtil.stringEmpty(value, true)) {
                log.info("Group: Mapping " + i[1] + " to " + value + ". It was stored under attribute: " + i[0]);
                group.setAttrMapEntry(new UserStoreTO.AttrMapEntry(i[1], value));
            }
        }

        for (String[] i : MIGRATE_ATTRS_MAPPING_V1_TO_V2_SEGMENT) {
            final String value = store.getAttributeStringValue(i[0]);
            if (!TypeUtil.stringEmpty(value, true)) {
                log.info("Segment: Mapping " + i[1] + " to " + value + ". It was stored under attribute: " + i[0]);
                segment.setAttrMapEntry(new UserStoreTO.AttrMapEntry(i[1], value));
            }
        }

        // Only non-empty mappings are written, as JSON through each definition's converter; an
        // empty mapping leaves the existing attribute as it was.
        if (!user.getAttributes().isEmpty()) {
            store.setAttribute(ATTR_MAPPING_User_Attributes, DEF_MAPPING_User_Attributes.getJsonableTOConverter().convertToJson(user), DEF_MAPPING_User_Attributes.getDataType());
        }
        if (!group.getAttributes().isEmpty()) {
            store.setAttribute(ATTR_MAPPING_Group_Attributes, DEF_MAPPING_Group_Attributes.getJsonableTOConverter().convertToJson(group), DEF_MAPPING_Group_Attributes.getDataType());
        }
        if (!segment.getAttributes().isEmpty()) {
            store.setAttribute(JdbcUserStoreV2.ATTR_MAPPING_Segment_Attributes, DEF_MAPPING_Segment_Attributes.getJsonableTOConverter().convertToJson(segment), DEF_MAPPING_Segment_Attributes.getDataType());
        }
        // The handler class is switched even when no mapping was found, so the store is treated as
        // version two from then on.
        store.setHandlerClass(JdbcUserStoreV2.class);

        return store;
    }

    /**
     * Segments are never updateable here, even with a segment schema, in line with create
     * rejecting them.
     */
    @Override
    public boolean isUpdateable(final EnumConstant.ObjectClass objectClass) {
        return isUpdateable() && (EnumConstant.ObjectClass.User == objectClass || EnumConstant.ObjectClass.Group == objectClass);
    }

    /**
     * Every attribute named in the class's mapping is reported as editable; a class without a
     * schema gets an empty set.
     */
    @Override
    public Set<String> getEditableInformation(final EnumConstant.ObjectClass objectClass) {
        final JdbcSchema schema = getSchema(objectClass);
        Set<String> result = new HashSet<>();
        if (schema != null) {
            result.addAll(schema.getAttrsMap().getAttributes().keySet());
        }

        return result;
    }

    /**
     * Returns the audit attributes that are both mapped for the class and among the six timestamp
     * names, converted back to AttrName constants. The order follows HashSet iteration and is not
     * defined. A class without timestamp info gets an empty array.
     */
    @Override
    public UserStoreTO.AttributesMapping.AttrName[] getSupportedTimestampInformation(final EnumConstant.ObjectClass objectClass) {
        final JdbcSchema schema = getSchema(objectClass);
        final UserStoreTO.AttributesMapping mapping = schema.getAttrsMap();

        Set<String> retainedAttrNames = new HashSet<>();
        if (EnumConstant.ObjectClass.User == objectClass && hasUserTimestampInfo() || EnumConstant.ObjectClass.Group == objectClass && hasGroupTimestampInfo()) {
            retainedAttrNames.addAll(mapping.getAttributes().keySet());
            retainedAttrNames.retainAll(TIMESTAMP_INFO_ATTR_NAMES);
        }

        UserStoreTO.AttributesMapping.AttrName[] result = new UserStoreTO.AttributesMapping.AttrName[retainedAttrNames.size()];
        int i = 0;
        for (String s : retainedAttrNames) {
            result[i ++] = UserStoreTO.AttributesMapping.AttrName.valueOf(s);
        }
        return result;
    }

    /**
     * Locks each UUID in turn inside one transaction, trying the user lock statement and then the
     * group one; the first that changes at least one row wins. When neither changes a row, an
     * existence query decides the outcome: a user or group that exists while its class has lock
     * info counts as a failure, and one failure aborts the whole batch before commitTx.
     */
    @Override
    public void lockObjects(final ISession session, final Collection<String> uuids, final String lockBy, final Map<String, String> params) {
        if (!hasUserLockInfo() && !hasGroupLockInfo()) {
            return;
        }

        final JdbcSchema userSchema = getSchema(EnumConstant.ObjectClass.User), groupSchema = getSchema(EnumConstant.ObjectClass.Group), segmentSchema = getSchema(EnumConstant.ObjectClass.Segment);
        JdbcUserStore.ConnectionWrapper conn = createConnection(params);
        try {
            conn.beginTx();
            for (String i : uuids) {
                // Lock statements take the lock owner first and the external UUID second.
                String uuid = UUIDUtil.getExternalUUID(i);

                if (userSchema != null && hasUserLockInfo() && executeUpdate(conn, session, userSchema.sqlLockObject(), Arrays.asList(lockBy, uuid), -1) >= 1) {
                    log.info("User with UUID=" + i + " is now locked by " + lockBy);
                    continue;
                }

                if (groupSchema != null && hasGroupLockInfo() && executeUpdate(conn, session, groupSchema.sqlLockObject(), Arrays.asList(lockBy, uuid), -1) >= 1) {
                    log.info("Group with UUID=" + i + " is now locked by " + lockBy);
                    continue;
                }

                boolean isFailure;

                // Check whether the object is even in the system
                List<String> sqlParams = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                // The existence check unions one subquery per configured schema, each binding the
                // same UUID, and reads the object class name from the second column of the first
                // row.
                if (userSchema != null) {
                    sb.append(userSchema.sqlCheckExistence());
                    sqlParams.add(uuid);
                }
                if (groupSchema != null) {
                    if (sb.length() > 0) {
                        sb.append(" UNION ");
                    }
                    sb.append(groupSchema.sqlCheckExistence());
                    sqlParams.add(uuid);
                }
                if (segmentSchema != null) {
                    if (sb.length() > 0) {
                        sb.append(" UNION ");
                    }
                    sb.append(segmentSchema.sqlCheckExistence());
                    sqlParams.add(uuid);
                }
                ResultSet rs = conn.executePreparedStatement(sb.toString(), sqlParams.toArray(), params);
                try {
                    // No row means the UUID exists in no configured table, and the loop then moves
                    // on to the next UUID without raising.
                    if (rs.next()) {
                        String dbClass = rs.getString(2);
                        if (EnumConstant.ObjectClass.User.name().equals(dbClass)) {
                            isFailure = hasUserLockInfo();
                        } else if (EnumConstant.ObjectClass.Group.name().equals(dbClass)) {
                            isFailure = hasGroupLockInfo();
                        } else if (EnumConstant.ObjectClass.Segment.name().equals(dbClass)) {
                            isFailure = false;
                        } else {
                            // A class name other than User, Group or Segment counts as a failure.
                            isFailure = true;
                        }
                    } else {
                        isFailure = false;
                    }
                } finally {
                    conn.closeResultSet(rs);
                }

                // The handler below rethrows FailedToLock unchanged and turns every other error
                // into a DatabaseException.
                if (isFailure) {
                    throw new WorkflowException.FailedToLock("Failed to lock object with uuid=" + i + " for " + lockBy + ", it could be the object is not found or the object has been locked by other");
                }
            }
            conn.commitTx();
        } catch (WorkflowException.FailedToLock e) {
            throw e;
        } catch (Throwable t) {
            throw new SystemException.DatabaseException("Failed to lock objects for request " + lockBy, t);
        } finally {
            conn.closeAndHideException();
        }
    }

    /**
     * Clears locks per UUID inside one transaction, trying users and then groups. The parameters
     * are the UUID first and the owner second, the reverse of lockObjects. A UUID that no
     * statement changes is passed over without error.
     */
    @Override
    public void unlockObjects(final ISession session, final Collection<String> uuids, final String lockBy, final Map<String, String> params) {
        if (!hasUserLockInfo() && !hasGroupLockInfo()) {
            return;
        }

        final JdbcSchema userSchema = getSchema(EnumConstant.ObjectClass.User), groupSchema = getSchema(EnumConstant.ObjectClass.Group);
        JdbcUserStore.ConnectionWrapper conn = createConnection(params);
        try {
            conn.beginTx();
            for (String i : uuids) {
                String uuid = UUIDUtil.getExternalUUID(i);

                if (hasUserLockInfo() && executeUpdate(conn, session, userSchema.sqlUnlockObject(), Arrays.asList(uuid, lockBy), -1) >= 1) {
                    log.info("User with UUID=" + i + " is unlocked by " + lockBy);
                    continue;
                }

                if (hasGroupLockInfo() && executeUpdate(conn, session, groupSchema.sqlUnlockObject(), Arrays.asList(uuid, lockBy), -1) >= 1) {
                    log.info("Group with UUID=" + i + " is unlocked by " + lockBy);
                }
            }
            conn.commitTx();
        } catch (Throwable t) {
            throw new SystemException.DatabaseException("Failed to unlock objects for request " + lockBy, t);
        } finally {
            conn.closeAndHideException();
        }
    }
}

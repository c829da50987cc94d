/*
 * Takes source groups one at a time from the worker's queue and skips any whose name already
 * exists as a group. For each new one it builds an editable group with mapped attributes, plus
 * ESSO entitlements and ESSO storage attributes when the group config turns them on. Built groups
 * collect in a list and are saved together once five are pending, or whenever finish runs. The
 * application-flag cache and the loaded ESSO application cache live in fields, so later groups
 * handled by the same worker reuse earlier lookups.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.Group;
import com.galtenex.accessmatrix.base.common.GroupAppAttr;
import com.galtenex.accessmatrix.base.common.GroupAppAttrCollection;
import com.galtenex.accessmatrix.base.common.GroupAttr;
import com.galtenex.accessmatrix.base.common.GroupAttrCollection;
import com.galtenex.accessmatrix.base.common.Privilege;
import com.galtenex.accessmatrix.base.common.PrivilegeCollection;
import com.galtenex.accessmatrix.base.common.SqlResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditableGroup;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.esso.CurrentESSOApplication;
import com.galtenex.am.core.esso.CurrentESSOUser;
import com.galtenex.am.core.esso.ESSOResourceEntitlement;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.core.esso.IESSOResource;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class GroupWorker extends AbstractMigrationWorker<Group> {
    private static final Logger log = LogManager.getLogger(GroupWorker.class);

    static final String PAM_CHAINED_AUTHE_PAM = "chained.authe.pam";

    private List<ISaveable> saveables = new ArrayList<ISaveable>(5);
    /**
     * Caches, per application id, whether the objects table keeps that application's ESSO storage
     * at the group (flag N); migrateEntitlements fills it and it persists across groups.
     */
    private final Map<String, Boolean> usoAppIds = new HashMap();
    private final Set<String> nonUsoAppIds = new HashSet();
    /**
     * ESSO applications already loaded, keyed by UUID and shared by getESSOApplications and
     * getESSOApplication, so each application that is found is retrieved at most once per worker.
     */
    private final Map<String, IESSOApplication> essoApps = new HashMap();

    public GroupWorker(MigrationContext migrationCtx, BlockingQueue<Group> buffer) {
        super(migrationCtx, buffer);
    }

    @Override
    protected void process(Group value) {
        // The existence check matches by group name, which createGroup also sets as the new
        // group's id, so a rerun skips groups saved earlier.
        if (isExist(value)) {
            log.warn("Group has existed, grpName=" + value.getGrpName() + ", skip it");
            return;
        }
        // Attaches the data manager of this worker's main service to the source group before
        // createGroup reads its attributes, privileges and application attributes.
        value.setDataManager(Helper.getDataManager(ms));
        log.info("Processing, grpName=" + value.getGrpName());

        // Groups are saved in batches of five: adding the fifth pending group saves all five and
        // starts an empty list.
        saveables.add(createGroup(value));
        if (saveables.size() >= 5)
            finish();
    }

    @Override
    protected void finish() {
        // Saves every pending group in one saveAll call and then replaces the list, so a partial
        // batch left at the end is written whenever finish is called.
        log.info("Saving users, size=" + saveables.size());
        serverContext.getUpdateService().saveAll(serverSession, saveables.toArray(new ISaveable[saveables.size()]), null);
        saveables = new ArrayList<ISaveable>(5);
    }

    private IEditableGroup createGroup(Group grp) {
        IEditableGroup group = (IEditableGroup) serverContext.getUpdateService().create(serverSession, EnumConstant.ObjectClass.Group, null);
        ((com.galtenex.am.core.impl.Group) group).setUUID(grp.getGrpId());
        // Both id and name come from the group name, and isExist looks groups up by this id.
        group.setId(grp.getGrpName());
        group.setName(grp.getGrpName());
        group.setDN(grp.getGrpDN());

        GroupAttrCollection attrs = grp.getGroupAttrs();
        for (Object attrObj : attrs) {
            GroupAttr attr = (GroupAttr) attrObj;
            // The attribute config maps each source attribute, given the target group, its value
            // and its encryption flag, to the attribute name used on the new group.
            String attrName = ctx.conf.getAttributeConfig().getMappedAttrName(group, attr.getAttrName(), attr.getAttrValue(), attr.getEncFlag());
            if (log.isDebugEnabled())
                log.debug("Setting attribute, am4 attrName=" + attr.getAttrName() + ", am5 attrName=" + attrName);
            Helper.setAttribute(ctx, group, attrName, attr.getAttrValue(), attr.getEncFlag());
        }

        if (ctx.conf.getGroupConfig().isMigrateEntitlement())
            migrateEntitlements(grp, group);

        if (ctx.conf.getGroupConfig().isMigrateEssoStorage())
            migrateESSOStorage(grp, group);

        return group;
    }

    private boolean isExist(Group grp) {
        return serverContext.getQueryService().findObjectByIdClass(serverSession, grp.getGrpName(), EnumConstant.ObjectClass.Group, null) != null;
    }

    private IEditableGroup migrateEntitlements(Group grp, IEditableGroup group) {
        PrivilegeCollection privs = grp.getPrivileges();
        Set<String> appIds = new HashSet<String>();
        // Collects the distinct application ids named by the group's privileges, so several
        // privileges on one application yield a single id.
        for (Object privObj : privs) {
            Privilege priv = (Privilege) privObj;
            String appId = priv.getAppId();
            appIds.add(appId);
        }

        // No entitlements
        if (appIds.isEmpty())
            return group;

        /**
         * Determine per application whether the ESSO storage is kept at the group (USE_PRN_APP_ATTR_FLAG = 'N')
         */

        // Find out appId not in uso yet
        Set<String> appIdsTemp = new HashSet<String>(appIds);
        appIdsTemp.removeAll(nonUsoAppIds);
        // Find out ESSO UUIDs
        Set<String> essoUUIDs = new HashSet<String>(appIdsTemp);
        // Should query from DB
        appIdsTemp.removeAll(usoAppIds.keySet());
        // Only ids missing from the usoAppIds cache reach the database. For three such ids the
        // loop builds the placeholder list (?,?,?), and the ids are bound in the set's iteration
        // order.
        if (!appIdsTemp.isEmpty()) {
            String[] sqlParams = new String[appIdsTemp.size()];
            java.util.Arrays.fill(sqlParams, "?");
            StringBuilder inExpr = new StringBuilder("(");
            for (int i = 0; i < sqlParams.length; i++) {
                if (i > 0)
                    inExpr.append(',');
                inExpr.append(sqlParams[i]);
            }
            inExpr.append(')');
            SqlResult result;
            try {
                // Only rows of type S with no mark flag count. Ids that return no row are not
                // cached, so they are queried again for each later group that names them.
                String sql = "select obj_id, USE_PRN_APP_ATTR_FLAG from objects where obj_id in " + inExpr
                        + " and obj_type='S' and (mark_flag IS NULL or mark_flag='')";
                result = Helper.querySqlUsingMs(ms, sql, appIdsTemp.toArray());
            } catch (Exception e) {
                log.error("Failed to query applications while processing entitlements, AM5 group=" + group + ", msg=" + e.getMessage(), e);
                throw new SystemException.JavaRuntimeException("Failed to query applications while processing entitlements, AM5 user=" + group + ", msg=" + e.getMessage(), e);
            }
            while (result.next()) {
                String usoAppId = result.getString(1);
                // A flag of N, in either case, means the storage is kept at the group; any other
                // value, including null, gives false.
                boolean isStoredAtGroup = "N".equalsIgnoreCase(result.getString(2));
                // Save to cache
                usoAppIds.put(usoAppId, isStoredAtGroup);
            }
        }
        // Retain only the valid ESSO applications
        essoUUIDs.retainAll(usoAppIds.keySet());
        // Example: privileges on apps A and B where only A came back from the query leave just A
        // here, so B gets no entitlement.
        Map<String, IESSOApplication> essos = getESSOApplications(essoUUIDs);
        for (IBaseObject essoApp : essos.values()) {
            boolean isStoredAtGroup = Boolean.TRUE.equals(usoAppIds.get(essoApp.getUUID()));
            // The entitlement's storage holder is the group itself when the flag was N and the
            // current ESSO user otherwise. The application side is always the current ESSO
            // application, and a missing cache entry counts as not stored at the group.
            ESSOResourceEntitlement ent = new ESSOResourceEntitlement(group, (IESSOResource) essoApp,
                    isStoredAtGroup ? group : CurrentESSOUser.getInstance(), CurrentESSOApplication.getInstance());
            if (log.isTraceEnabled())
                log.trace("Entitling group to application " + essoApp.getId() + ", storedAtGroup=" + isStoredAtGroup);
            group.addESSOEntitlement(ent);
        }

        return group;
    }

    /**
     * Serves hits from essoApps and retrieves the rest in one repository call. Example: for a, b
     * and c, where a is cached, b is found and c is absent, the result holds a and b, c is logged
     * as missing, and b is added to the cache.
     */
    private Map<String, IESSOApplication> getESSOApplications(Collection<String> uuids) {
        Map<String, IESSOApplication> result = new HashMap<String, IESSOApplication>(uuids.size());
        Set<String> uuidsToQuery = new HashSet<String>();
        for (String uuid : uuids) {
            IESSOApplication esso = essoApps.get(uuid);
            if (esso != null) {
                result.put(uuid, esso);
            } else {
                uuidsToQuery.add(uuid);
            }
        }
        // Query from DB
        if (!uuidsToQuery.isEmpty()) {
            Map<String, IBaseObject> essos = gr.retrieveObjectsByUUID(serverSession, uuidsToQuery, false, null);
            // Perform validation
            if (uuidsToQuery.size() != essos.size()) {
                uuidsToQuery.removeAll(essos.keySet());
                log.warn("The following applications cannot be found in AM5, uuids=" + uuidsToQuery);
            }
            for (IBaseObject obj : essos.values()) {
                essoApps.put(obj.getUUID(), (IESSOApplication) obj);
                result.put(obj.getUUID(), (IESSOApplication) obj);
            }
        }
        return result;
    }

    private IESSOApplication getESSOApplication(String uuid) {
        // The single-UUID form checks the cache first and returns null when the repository has no
        // object for the UUID either.
        IESSOApplication esso = essoApps.get(uuid);
        if (esso != null)
            return esso;
        Map<String, IESSOApplication> essos = getESSOApplications(Arrays.asList(uuid));
        return essos.get(uuid);
    }

    private IEditableGroup migrateESSOStorage(Group grp, IEditableGroup group) {
        GroupAppAttrCollection attrs = grp.getGroupAppAttrs();

        // Pre-process attributes, group them by UUID
        Map<String, Map<String, String>> attributesByUUID = new HashMap<String, Map<String, String>>();
        // Groups the application attributes by object id into name-to-value maps; when one object
        // carries the same attribute name twice, the later value wins.
        for (Object attrObj : attrs) {
            GroupAppAttr attr = (GroupAppAttr) attrObj;
            Map<String, String> attributes = attributesByUUID.get(attr.getObjId());
            if (attributes == null) {
                attributes = new HashMap<String, String>();
                attributesByUUID.put(attr.getObjId(), attributes);
            }
            attributes.put(attr.getAttrName(), attr.getAttrValue());
        }

        // Migrate all attributes
        for (Map.Entry<String, Map<String, String>> entry : attributesByUUID.entrySet()) {
            // Each object id is looked up as an ESSO application UUID; an id with no application
            // is logged and skipped, and the remaining ids are still set.
            IESSOApplication esso = getESSOApplication(entry.getKey());
            if (esso == null) {
                log.warn("The group application attribute for grpUUID=" + group.getUUID()
                        + " (" + group.getId() + "), objId=" + entry.getKey()
                        + ", cannot be migrated because failed to find the corresponding ESSOApplication");
                continue;
            }
            group.setESSOStorageAttributes((IESSOResource) esso, entry.getValue());
        }

        return group;
    }
}

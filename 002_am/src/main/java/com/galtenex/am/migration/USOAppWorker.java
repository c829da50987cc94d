/*
 * Turns application Obj records from the shared buffer into new ESSO application objects, skipping
 * any whose application ID already exists on the server. process checks existence, builds the
 * object and calls finish once five objects are pending; finish saves them in one saveAll call and
 * starts a new list. Building copies identity, name, description and status, and maps ordinary
 * attributes through the attribute configuration. It also joins numbered info parts into one %info
 * value and copies the per-user/group attribute definitions.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.AppAttr;
import com.galtenex.accessmatrix.base.common.AppAttrCollection;
import com.galtenex.accessmatrix.base.common.Obj;
import com.galtenex.accessmatrix.base.common.PrnAppAttrName;
import com.galtenex.accessmatrix.base.common.PrnAppAttrNameCollection;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.esso.ESSOApplication;
import com.galtenex.am.core.esso.IEditableESSOApplication;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class USOAppWorker extends AbstractMigrationWorker<Obj> {
    private static final Logger log = LogManager.getLogger(USOAppWorker.class);

    /**
     * Pending objects for this worker only; process flushes it once it holds five.
     */
    private List<ISaveable> saveables = new ArrayList<>(5);

    public USOAppWorker(MigrationContext migrationCtx,
            BlockingQueue<Obj> buffer) {
        super(migrationCtx, buffer);
    }

    /** {@inheritDoc} */
    @Override
    protected void finish() {
        log.info("Saving ESSO application, size=" + saveables.size());
        serverContext.getUpdateService().saveAll(serverSession,
                saveables.toArray(new ISaveable[saveables.size()]), null);
        saveables = new ArrayList<>(5);
    }

    @Override
    protected void process(Obj value) {
        // check ESSO application existence
        if (isExist(value)) {
            log.warn("ESSO application has existed, appId=" + value.getServer().getAppId() + ", skip it");
            return;
        }
        value.setDataManager(Helper.getDataManager(ms));
        log.info("Processing, appId=" + value.getServer().getAppId());
        saveables.add(createESSOApplication(value));
        if (saveables.size() >= 5) {
            finish();
        }
    }

    private IEditableESSOApplication createESSOApplication(Obj obj) {
        IEditableESSOApplication esso = (IEditableESSOApplication) serverContext.getUpdateService().create(
                serverSession, EnumConstant.ObjectClass.ESSOApplication, null);
        ((ESSOApplication) esso).setUUID(obj.getObjId());
        esso.setId(obj.getServer().getAppId());
        esso.setName(obj.getObjName());
        esso.setDescription(obj.getObjDesc());
        // Only status 'E' yields Activated; every other status character yields Disabled.
        esso.setStatus(obj.getServer().getAppStat() == 'E' ? EnumConstant.ObjectStatus.Activated
                : EnumConstant.ObjectStatus.Disabled);
        AppAttrCollection attrs = obj.getAppAttrs();
        // Keyed by integer so parts join in numeric order: "%info1"="ab", "%info2"="cd" and
        // "%info10"="ef" give "abcdef", whereas string order would put 10 before 2.
        SortedMap<Integer, String> infoMap = new TreeMap<>();
        for (Object i: attrs) {
            AppAttr attr = (AppAttr) i;
            // Names such as "%info1" or "%info 12" carry a number after the first five characters,
            // and a positive number sends the value to infoMap instead of normal mapping. Plain
            // "%info", a non-numeric suffix such as "%infoX", zero or a negative number leave
            // infoIndex at or below 0, and those attributes fall through to the mapped path.
            if (attr.getAttrName().startsWith("%info") && attr.getAttrName().length() > 5) {
                int infoIndex = 0;
                try {
                    infoIndex = Integer.parseInt(attr.getAttrName().substring(5).trim());
                } catch (NumberFormatException e) {
                    // ignored
                }
                if (infoIndex > 0) {
                    infoMap.put(infoIndex, attr.getAttrValue());
                    continue;
                }
            }
            String attrName = ctx.conf.getAttributeConfig().getMappedAttrName(
                    esso, attr.getAttrName(), attr.getAttrValue(), attr.getEncFlag());
            if (log.isDebugEnabled())
                log.debug("Setting attribute, am4 attrName=" + attr.getAttrName() + ", am5 attrName="
                        + attrName);
            Helper.setAttribute(ctx, esso, attrName, attr.getAttrValue(), attr.getEncFlag());
        }

        StringBuffer info = new StringBuffer();
        for (String i : infoMap.values()) {
            info.append(i);
        }
        if (log.isDebugEnabled())
            log.debug("Setting info attribute, combined from " + infoMap.size() + " parts");
        // %info is set after the loop in every case, to an empty string when no numbered parts
        // were found.
        esso.setAttribute("%info", info.toString());

        PrnAppAttrNameCollection prnAppAttrNames = obj.getPrnAppAttrNames();
        for (Object i : prnAppAttrNames) {
            PrnAppAttrName attr = (PrnAppAttrName) i;
            if (log.isTraceEnabled())
                log.trace("Setting user/group application attributes, name=" + attr.getAttrName() + ", encFlag=" + attr.isEnc());
            // The encryption flag is passed as the lowercased enum name, "yes" for encrypted and
            // "no" otherwise.
            esso.setPrincipalApplicationAttribute(attr.getAttrName(), attr.getDefValue(),
                    attr.isEnc() ? AttributeTO.EncryptionFlag.YES.name().toLowerCase()
                            : AttributeTO.EncryptionFlag.NO.name().toLowerCase());
        }

        return esso;
    }

    private boolean isExist(Obj obj) {
        return serverContext.getQueryService().findObjectByIdClass(serverSession,
                obj.getServer().getAppId(), EnumConstant.ObjectClass.ESSOApplication, null) != null;
    }
}

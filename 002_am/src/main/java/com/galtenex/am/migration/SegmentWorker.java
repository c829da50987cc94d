/*
 * Takes source Segment records from the shared buffer and skips any whose segUId already names a
 * Segment object on the server. The rest become new editable segments, which are saved in batches.
 * process does the existence check and the conversion, and calls finish each time five objects are
 * pending. finish passes the pending objects to the update service in one saveAll call and starts
 * a new list. Each worker instance has its own pending list.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.base.common.SegAttr;
import com.galtenex.accessmatrix.base.common.SegAttrCollection;
import com.galtenex.accessmatrix.base.common.Segment;
import com.galtenex.am.core.IEditableSegment;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.esso.IESSOApplication;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The Consumer. Responsible to consume and process the Segment details.
 */
public class SegmentWorker extends AbstractMigrationWorker<Segment> {
    private static final Logger log = LogManager.getLogger(SegmentWorker.class);

    static final String PAM_CHAINED_AUTHE_PAM = "chained.authe.pam";

    /**
     * Objects created but not yet saved; process empties it through finish once it holds five.
     */
    private List<ISaveable> saveables = new ArrayList<>(5);
    private final Map<String, Boolean> usoAppIds = new HashMap<>();
    private final Set<String> nonUsoAppIds = new HashSet<>();
    private final Map<String, IESSOApplication> essoApps = new HashMap<>();
    /**
     * <p>Constructor for SegmentWorker.</p>
     *
     * @param migrationCtx a MigrationContext object.
     * @param buffer a {@link BlockingQueue} object.
     */
    public SegmentWorker(MigrationContext migrationCtx,
            BlockingQueue<Segment> buffer) {
        super(migrationCtx, buffer);
    }

    /** {@inheritDoc} */
    @Override
    protected void process(Segment value) {
        // check segment existence
        if (isExist(value)) {
            log.warn("Group has existed, segUId=" + value.getSegUId() + ", skip it");
            return;
        }
        value.setDataManager(Helper.getDataManager(ms));
        log.info("Processing, segUId=" + value.getSegUId());
        saveables.add(createSegment(value));
        // With seven segments, a save happens after the fifth; the other two wait until finish is
        // called again.
        if (saveables.size() >= 5) {
            finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void finish() {
        log.info("Saving users, size=" + saveables.size());
        serverContext.getUpdateService().saveAll(serverSession,
                saveables.toArray(new ISaveable[saveables.size()]), null);
        // A new list is assigned after saving so the next batch starts empty.
        saveables = new ArrayList<>(5);
    }

    private IEditableSegment createSegment(Segment seg) {
        IEditableSegment segment = (IEditableSegment) serverContext.getUpdateService().create(
                serverSession, EnumConstant.ObjectClass.Segment, null);
        ((com.galtenex.am.core.impl.Segment) segment).setUUID(seg.getSegId());
        segment.setId(seg.getSegUId());
        segment.setName(seg.getSegName());
        segment.setDN(seg.getSegDN());
        segment.setDescription(seg.getSegDesc());
        segment.setParentObjectClass(EnumConstant.ObjectClass.Segment);
        segment.setParentUUID(seg.getParentSegId());
        SegAttrCollection attrs = seg.getSegAttrs();
        for (Object i : attrs) {
            SegAttr attr = (SegAttr) i;
            // Each source attribute name is translated through the attribute configuration, which
            // also sees the new object, the value and the encryption flag; the value is then set
            // under the mapped name.
            String attrName = ctx.conf.getAttributeConfig().getMappedAttrName(
                    segment, attr.getAttrName(), attr.getAttrValue(), attr.getEncFlag());
            if (log.isDebugEnabled())
                log.debug("Setting attribute, am4 attrName=" + attr.getAttrName() + ", am5 attrName="
                        + attrName);
            Helper.setAttribute(ctx, segment, attrName, attr.getAttrValue(), attr.getEncFlag());
        }
        return segment;
    }


    private boolean isExist(Segment seg) {
        return serverContext.getQueryService().findObjectByIdClass(serverSession,
                seg.getSegUId(), EnumConstant.ObjectClass.Segment, null) != null;
    }
}

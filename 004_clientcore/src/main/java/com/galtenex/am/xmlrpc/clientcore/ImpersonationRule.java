/*
 * Models an impersonation rule exchanged as keyed values. The outer class only reads a rule's
 * impersonator and impersonated identities, its sequence, its start and end times and its ESSO
 * application ids. Two nested builders write keys instead: SearchParams for a query and Specs for
 * a rule. Specs writes under the same bare key names that the getters read. Each accessor is a
 * single call to an inherited typed getter or to set with a fixed key.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

public class ImpersonationRule extends AbstractTransferObject {

    public String getImpersonatorUUID() {
        return getString("impersonatorUUID");
    }

    public String getImpersonatorId() {
        return getString("impersonatorId");
    }

    public String getImpersonatedUUID() {
        return getString("impersonatedUUID");
    }

    public String getImpersonatedId() {
        return getString("impersonatedId");
    }

    public int getSequence() {
        return getint("sequence");
    }

    public Date getStartTime() {
        return getDate("startTime");
    }

    public Date getEndTime() {
        return getDate("endTime");
    }

    public String[] getESSOAppIds() {
        return getStrings("essoAppIds");
    }

    /**
     * Filter set for searching rules. Each setter adds one equality condition under a key ending
     * in "_eq". Either side of the rule can be matched by UUID, id, segment id or store id, and
     * the keys are independent, so several can be set at once.
     */
    public static class SearchParams extends AbstractTransferObject {

        public void setImpersonatorUUID_eq(String uuid) {
            set("impersonatorUUID_eq", uuid);
        }

        public void setImpersonatorId_eq(String id) {
            set("impersonatorId_eq", id);
        }

        public void setImpersonatorSegmentId_eq(String segmentId) {
            set("impersonatorSegmentId_eq", segmentId);
        }

        public void setImpersonatorStoreId_eq(String storeId) {
            set("impersonatorStoreId_eq", storeId);
        }

        public void setImpersonatedUUID_eq(String uuid) {
            set("impersonatedUUID_eq", uuid);
        }

        public void setImpersonatedId_eq(String id) {
            set("impersonatedId_eq", id);
        }

        public void setImpersonatedSegmentId_eq(String segmentId) {
            set("impersonatedSegmentId_eq", segmentId);
        }

        public void setImpersonatedStoreId_eq(String storeId) {
            set("impersonatedStoreId_eq", storeId);
        }
    }

    /**
     * Describes a rule to be stored. Each side is named either by UUID alone or by store id,
     * segment id and id together; the latter writes three keys in one call. The parameters arrive
     * as storeId, segmentId, id, so callers must keep that order.
     */
    public static class Specs extends AbstractTransferObject {
        public void setImpersonatedByUUID(String uuid) {
            set("impersonatedUUID", uuid);
        }

        public void setImpersonatedById(String storeId, String segmentId, String id) {
            set("impersonatedId", id);
            set("impersonatedStoreId", storeId);
            set("impersonatedSegmentId", segmentId);
        }

        public void setImpersonatorByUUID(String uuid) {
            set("impersonatorUUID", uuid);
        }

        public void setImpersonatorById(String storeId, String segmentId, String id) {
            set("impersonatorId", id);
            set("impersonatorStoreId", storeId);
            set("impersonatorSegmentId", segmentId);
        }

        public void setSequence(int seqNum) {
            set("sequence", seqNum);
        }

        public void setStartTime(Date time) {
            set("startTime", time);
        }

        public void setEndTime(Date time) {
            set("endTime", time);
        }

        public void setESSOAppIds(String[] appIds) {
            set("essoAppIds", appIds);
        }
    }
}

/*
 * Collects token search filters as named entries in the key-value store inherited from
 * SearchParams. Every setter writes its argument under a fixed key string, and the matching getter
 * reads that same key back through getString. The class keeps no state of its own, so filters can
 * be set in any order.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * Each setter and getter pair must use the same literal key, or a stored value never reads back.
 * The suffix (_eq, _ge, _le) is part of the key name passed to set and is not parsed here.
 */
public class TokenSearchParams extends SearchParams
{
    public TokenSearchParams()
    {
    }
    
    public void setVendor_eq(String vendor)
    {
        set("vendor_eq", vendor);
    }
    
    public String getVendor_eq()
    {
        return getString("vendor_eq");
    }
    
    public void setModel_eq(String model)
    {
        set("model_eq", model);
    }
    
    public String getModel_eq()
    {
        return getString("model_eq");
    }
    
    public void setSerialNum_eq(String serialNo)
    {
        set("serialNum_eq", serialNo);
    }
    
    public String getSerialNum_eq()
    {
        return getString("serialNum_eq");
    }
    
    /**
     * serialNum_ge and serialNum_le are separate keys from serialNum_eq, so a lower bound, an
     * upper bound and an exact serial can all be set on one instance.
     */
    public void setSerialNum_ge(String serialNo)
    {
        set("serialNum_ge", serialNo);
    }
    
    public String getSerialNum_ge()
    {
        return getString("serialNum_ge");
    }
    
    public void setSerialNum_le(String serialNo)
    {
        set("serialNum_le", serialNo);
    }
    
    public String getSerialNum_le()
    {
        return getString("serialNum_le");
    }
    
    /**
     * UUID filters and plain id filters for group and batch live under distinct keys, so setting
     * groupUUID_eq leaves groupId_eq untouched.
     */
    public void setGroupUUID_eq(String groupUUID)
    {
        set("groupUUID_eq", groupUUID);
    }
    
    public String getGroupUUID_eq()
    {
        return getString("groupUUID_eq");
    }
    
    public void setBatchUUID_eq(String batchUUID)
    {
        set("batchUUID_eq", batchUUID);
    }
    
    public String getBatchUUID_eq()
    {
        return getString("batchUUID_eq");
    }
    
    public void setGroupId_eq(String groupId)
    {
        set("groupId_eq", groupId);
    }
    
    public String getGroupId_eq()
    {
        return getString("groupId_eq");
    }
    
    public void setGroupSegmentId_eq(String groupSegmentId)
    {
        set("groupSegmentId_eq", groupSegmentId);
    }
    
    public String getGroupSegmentId_eq()
    {
        return getString("groupSegmentId_eq");
    }
    
    public void setGroupSegmentStoreId_eq(String groupSegmentStoreId)
    {
        set("groupSegmentStoreId_eq", groupSegmentStoreId);
    }
    
    public String getGroupSegmentStoreId_eq()
    {
        return getString("groupSegmentStoreId_eq");
    }
    
    public void setBatchId_eq(String batchId)
    {
        set("batchId_eq", batchId);
    }
    
    public String getBatchId_eq()
    {
        // Returns whatever getString yields for batchId_eq, so an unset filter reads back as that
        // method's result for a missing key.
        return getString("batchId_eq");
    }
}

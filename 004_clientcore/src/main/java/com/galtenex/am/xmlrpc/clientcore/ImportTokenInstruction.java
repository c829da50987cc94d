/*
 * Builds an "ImportToken" instruction. The constructor stores the vendor, batch id and group id,
 * and chained setters add the optional init, oper and admin keys. Token seed entries accumulate in
 * a list under "seeds".
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.ArrayList;
import java.util.Map;

public class ImportTokenInstruction extends AbstractInstruction {
    public ImportTokenInstruction(String vendor, String tokenBatchId, String tokenGroupId) {
        put("instructionName", "ImportToken");
        put("vendor", vendor);
        put("batchId", tokenBatchId);
        put("groupId", tokenGroupId);
    }

    public ImportTokenInstruction setInitKey(String key) {
        put("initKey", key);
        return this;
    }

    public ImportTokenInstruction setOperKey(String key) {
        put("operKey", key);
        return this;
    }

    public ImportTokenInstruction setAdminKey(String key) {
        put("adminKey", key);
        return this;
    }

    /**
     * Returns the list under "seeds", putting a new empty ArrayList there when the key is absent.
     * A value of any other type under that key makes the cast throw ClassCastException.
     */
    private ArrayList getTokenSeedDataBeans() {
        ArrayList list = (ArrayList)this.toMap().get("seeds");
        if(list == null) {
            list = new ArrayList();
            this.toMap().put("seeds", list);
        }
        return list;
    }

    /**
     * Adds the raw map exactly as given, unlike the overload below, which first converts the bean
     * with toMap.
     */
    public ImportTokenInstruction addTokenSeedData(Map rawInstruction) {
        getTokenSeedDataBeans().add(rawInstruction);
        return this;
    }

    public ImportTokenInstruction addTokenSeedData(TokenSeedDataBean bean) {
        getTokenSeedDataBeans().add(bean.toMap());
        return this;
    }
}

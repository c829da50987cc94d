/*
 * Holds an inner transfer object $m and forwards map import and export to it; get$m exposes it.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public abstract class AbstractMapTO {

    protected class Mapp extends AbstractTransferObject {
    }
    protected Mapp $m = new Mapp();
    
    public Map toMap() {
        return $m.toMap();
    }
    
    public void setFrom(Map m) {
        $m.setFrom(m);
    }

    public AbstractTransferObject get$m() {
        return $m;
    }
}

/*
 * A role built on BaseObjectTO that holds its rights in a map keyed by each right's admin
 * operation id, so a role has at most one right per operation.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RoleTO extends BaseObjectTO
{

    private static final long serialVersionUID = 1L;

    public RoleTO() {
        super();
    }

    public RoleTO(BaseObjectTO to) {
        super(to);
    }

    @Property(type=HashMap.class, entryType=RightTO.class)
    private Map<String, RightTO> rights = new HashMap<String, RightTO>();

    public Collection<RightTO> getRights()
    {
        return rights.values();
    }

    public RightTO getRight(String opId)
    {
        return rights.get(opId);
    }

    /**
     * Replaces any right already stored under the same operation id; a null id is accepted as a
     * HashMap key.
     */
    public void addRight(RightTO r)
    {
        rights.put(r.getAdminOperationId(), r);
    }

    /**
     * Removes by id, so any RightTO carrying the same operation id removes the stored entry, even
     * if it is a different object.
     */
    public void removeRight(RightTO r)
    {
        rights.remove(r.getAdminOperationId());
    }

    public void setRights(Collection<RightTO> rs)
    {
        // Copies the input before clearing, because a caller may pass getRights(), which is a live
        // view of this map and would be emptied by clear.
        if (rs != null) rs = new ArrayList<RightTO>(rs);
        if (rights != null)  rights.clear();
        else rights = new HashMap<String, RightTO>();
        // A null argument leaves the role with no rights.
        if (rs == null) return;
        
        for (RightTO r: rs) rights.put(r.getAdminOperationId(), r);
    }

}

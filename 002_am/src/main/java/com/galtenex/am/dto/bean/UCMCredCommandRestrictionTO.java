/*
 * Pairs the command restriction chosen for a credential with the list of restrictions on offer,
 * both as BaseObjectTO values marked @Property. Both start null, and nothing here ties the
 * selection to the list, so the selected value need not be one of the listed ones.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.List;

public class UCMCredCommandRestrictionTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    @Property
    private BaseObjectTO selectedCommandRestriction;

    @Property
    private List<BaseObjectTO> availableCommandRestriction;

    public BaseObjectTO getSelectedCommandRestriction() {
        return selectedCommandRestriction;
    }

    public void setSelectedCommandRestriction(BaseObjectTO selectedCommandRestriction) {
        this.selectedCommandRestriction = selectedCommandRestriction;
    }

    public List<BaseObjectTO> getAvailableCommandRestriction() {
        return availableCommandRestriction;
    }

    public void setAvailableCommandRestriction(List<BaseObjectTO> availableCommandRestriction) {
        this.availableCommandRestriction = availableCommandRestriction;
    }

}

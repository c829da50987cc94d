/*
 * Extends ESSOResourceTO with a collection of ESSOApplicationTO members, kept in a single list
 * that is created once.
 */
package com.galtenex.am.dto.bean;

import java.util.ArrayList;
import java.util.Collection;

public class ESSOApplicationGroupTO extends ESSOResourceTO {
    private static final long serialVersionUID = 1L;

    public ESSOApplicationGroupTO() {
        super();
    }

    public ESSOApplicationGroupTO(ESSOResourceTO to) {
        super(to);
    }

    /**
     * Never null: the setter clears and refills this same collection.
     */
    @Property(type = ArrayList.class, entryType = ESSOApplicationTO.class)
    private Collection<ESSOApplicationTO> passwordSharingApplications = new ArrayList<>();

    public Collection<ESSOApplicationTO> getPasswordSharingApplications() {
        return this.passwordSharingApplications;
    }

    /**
     * A null argument just empties the collection. Returning this lets calls be chained.
     */
    public ESSOApplicationGroupTO setPasswordSharingApplications(final Collection<ESSOApplicationTO> passwordSharingApplications) {
        this.passwordSharingApplications.clear();
        if (passwordSharingApplications != null) {
            this.passwordSharingApplications.addAll(passwordSharingApplications);
        }
        return this;
    }
}

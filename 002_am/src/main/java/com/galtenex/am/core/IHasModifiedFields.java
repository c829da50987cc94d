/*
 * Exposes the modified fields as a list of ModifiedFieldTO transfer objects.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.ModifiedFieldTO;

import java.util.List;

public interface IHasModifiedFields {
    public List<ModifiedFieldTO> getModifiedFields();
}

/*
 * A field-based result whose setter returns the same instance, so field assignments can be
 * chained; FIELD_events names one such field.
 */
package com.galtenex.am.infra;

import com.galtenex.am.core.FieldBasedObject;

public class PersistenceResult extends FieldBasedObject {

    public static final String FIELD_events = "events";

    public PersistenceResult setField(String name, Object value) {
        super.setFieldInternal(name,value);
        return this;
    }

}

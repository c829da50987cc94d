package com.galtenex.am.core;

import java.io.Serializable;
import java.util.Map;

/**
 * Root interface for objects that are made persistent or marshalled.
 */
public interface IsSerializable extends Serializable
{
    /**
     * For objects that convert to and from a plain field map; setFrom should accept what toMap
     * produces.
     */
    interface IMapSerializable {
        Map<String, Object> toMap();

        void setFrom(Map<String, Object> map);
    }
}

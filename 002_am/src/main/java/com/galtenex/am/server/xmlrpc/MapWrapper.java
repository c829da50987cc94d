/*
 * Wraps a HashMap of mixed-type property values with typed getters and setters keyed by property
 * name. The typed setters remove the key when given null instead of storing null. Arrays are
 * copied both when set and when read, while toMap hands out the live backing map.
 */
package com.galtenex.am.server.xmlrpc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This helper class provides type-safe accessors to a multi-type property map.
 */
public class MapWrapper {
    /**
     * Protected so subclasses can read and write entries directly.
     */
    protected HashMap<String,Object> map = new HashMap<String,Object>();

    public Map<String,Object> toMap() {
        return map;
    }

    /**
     * Unlike the typed setters, putAll stores m's entries exactly as given, null values included,
     * and replaces any existing keys.
     */
    public void setFrom(Map m) {
        map.putAll(m);
    }

    public String getString(String n) {
        // A value of another type under this name causes a ClassCastException.
        return (String)map.get(n);
    }

    public void set(String n, String value) {
        if (value!=null) {
            map.put(n, value);
        } else {
            map.remove(n);
        }
    }
    public Date getDate(String n) {
        return (Date)map.get(n);
    }

    public void set(String n, Date value) {
        if (value!=null) {
            map.put(n, value);
        } else {
            map.remove(n);
        }
    }
    public int getint(String n) {
        Integer i = (Integer) map.get(n);
        // A missing key reads as 0, so a stored 0 and an absent entry cannot be told apart.
        return i!=null?i.intValue():0;
    }
    public void set(String n, int value) {
        // The int is autoboxed to Integer, which is the type getint casts back to.
        map.put(n, value);
    }

    public String[] getStrings(String n) {
        Object[] oo = (Object[]) map.get(n);
        if (oo == null) return null;
        String[] ss = new String[oo.length];
        // System.arraycopy throws ArrayStoreException if any stored element is not a String.
        System.arraycopy(oo, 0, ss, 0, oo.length);
        return ss;
    }
    public void set(String n, Object[] oo) {
        if (oo==null) {
            map.remove(n);
        } else {
            // Storing a fresh copy means later changes to the caller's array do not reach the map.
            Object[] aa = new Object[oo.length];
            System.arraycopy(oo, 0, aa, 0, oo.length);
            map.put(n, aa);
        }
    }
}

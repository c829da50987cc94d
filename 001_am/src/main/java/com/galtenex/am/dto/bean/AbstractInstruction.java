/*
 * Wraps a clientcore instruction object held in $to and moves data in and out of it as maps: the
 * constructors and setFrom load a map into $to, toMap reads it back, and
 * convertAbstractInstruction hands out $to itself. Subclasses replace the default CreateGroup
 * instance with their own clientcore type and add typed setters built on the static put helpers.
 * Those helpers keep one rule: a null value is recorded as an "isNull_" marker entry instead of
 * under its own key. MapCmp compares two maps over a chosen set of keys.
 */
package com.galtenex.am.dto.bean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AbstractInstruction 
{
    /**
     * Default backing object; every constructor and setter writes into it until a subclass swaps
     * in another clientcore type.
     */
    protected com.galtenex.am.xmlrpc.clientcore.AbstractInstruction $to =
                                new com.galtenex.am.xmlrpc.clientcore.CreateGroup();
    
    protected void setFrom(com.galtenex.am.xmlrpc.clientcore.AbstractInstruction to) {
        $to.setFrom(to.toMap());
    }

    public AbstractInstruction(AbstractInstruction m) {
        $to.setFrom(m.toMap());
    }

    public AbstractInstruction(Map m) {
        $to.setFrom(m);
    }
    
    public com.galtenex.am.xmlrpc.clientcore.AbstractInstruction convertAbstractInstruction() {
        return $to;
    }
    
    /**
     * A null array gives null; each element must be non-null, and the result holds each element's
     * own $to, as returned by convertAbstractInstruction.
     */
    public static com.galtenex.am.xmlrpc.clientcore.AbstractInstruction[] convertAbstractInstructions
            (AbstractInstruction[] aa) {
        if (aa == null) return null;
        com.galtenex.am.xmlrpc.clientcore.AbstractInstruction[] bb = 
                new com.galtenex.am.xmlrpc.clientcore.AbstractInstruction[aa.length];
        for (int i=0; i<aa.length; i++) {
            bb[i] = aa[i].convertAbstractInstruction();
        }
        return bb;
    }
    
    public Map toMap() {
        return $to.toMap();
    }

    public void setFrom(Map m) {
        $to.setFrom(m);
    }


    public static class MapCmp implements Comparable {
        
        public interface Listener {
            void compared(int result, Map map);
        }
        private Listener listener;
        public void setListener(Listener l) {this.listener=l; }
                
        public MapCmp(Map m, String key) {
            this(m, new String[] {key});
        }
        public MapCmp(Map m, String key1, String key2)
        {
            this(m, new String[] {key1, key2});
        }
        public MapCmp(Map m, String key1, String key2, String key3)
        {
            this(m, new String[] {key1, key2, key3});
        }
        public MapCmp(Map m, String[] keys)
        {
            this.map = m;
            this.keys = keys;
        }
        /**
         * @return 0 if all keys hold equal values, 1 otherwise
         */
        public int compareTo(Object o) {
            // The very same map object counts as equal without looking at keys; otherwise the
            // first key whose values differ ends the loop with 1, and the listener, if set, sees
            // the result before it is returned.
            final Map map2 = (Map)o;
            int r = 0;
            if (map2 != this.map) {
                for (int i=0; i<keys.length; i++) {
                    if (!cmp(map.get(keys[i]), map2.get(keys[i]))) {
                        r=1;
                        break;
                    }
                }
            }
            if (listener != null) listener.compared(r, map2);
            return r; 
        }
        private static boolean isArray(Object o) {
            return o !=null && o.getClass().isArray();
        }
        private boolean cmp(Object u, Object v) {
            if (u==v) return true;
            if (isArray(u) && isArray(v)) return cmparray(
                        (Object[])u, (Object[])v);
            if (u != null) return u.equals(v);
            return v==null ? false : v.equals(u);
        }
        /**
         * Arrays match when their lengths agree and every element of u occurs somewhere in v, in
         * any order; only presence counts, so {a, b, b} matches {a, a, b}: the set {a, b} is
         * emptied by removing a, a, b.
         */
        private static boolean cmparray(Object[] u, Object[] v) {
            if (u.length != v.length) return false;
            HashSet us = new HashSet();
            for (int i=0; i<u.length; i++) {
                us.add(u[i]);
            }
            for (int i=0; i<v.length; i++) {
                us.remove(v[i]);
            }
            return us.size()==0;
        }
        private Map map;
        private String[] keys;
    }
    public AbstractInstruction() {
    
    }
    
     /**
      * A HashMap argument resolves to setFrom(Map), the same path as the Map constructor.
      */
     public AbstractInstruction(HashMap m) {
        setFrom(m);
    }
    
    protected static final void put(Map map, String key, Object value)
    {             
        // A null value is not stored under its key: the key is removed and "isNull_"+key is set to
        // TRUE, and a later non-null put clears that marker again. For key "name", null leaves
        // only "isNull_name" mapped to TRUE.
        if (value == null) {
            map.remove(key);        
            map.put(("isNull_"+key), Boolean.TRUE);
        }
        else {
            map.remove("isNull_"+key);
            map.put(key, value);
        }
    }
    
    protected final void put(String key, Object value)
    {
        put($to.toMap(), key, value);
    }
    
    protected final void put(String key, boolean value)
    {
        put($to.toMap(), key, value);
    }
    
    protected final static void put(Map map, String key, boolean value)
    {
        // The boolean overload stores the value directly and never touches the isNull_ marker.
        map.put(key, (value) ? Boolean.TRUE : Boolean.FALSE);
    }
    
    protected final static void put(Map map, String key, int value)
    {
        map.put(key, new Integer(value));
    }
    
    protected final static void put(Map map, String key, String[] value)
    {
        map.put(key, toObjectArray(value));
    }
    
    protected static Object[] toObjectArray(String[] ss) {
        if (ss == null) return null;
        Object[] oo = new Object[ss.length];
        for (int i=0; i<oo.length; i++) {
            oo[i] = ss[i];
        }
        return oo;
    }
    
    protected static String[] toStringArray(Object[] oo) {
        if (oo == null) return null;
        String[] ss = new String[oo.length];
        for (int i=0; i<oo.length; i++) {
            // Each element must be non-null, since toString is called on it.
            ss[i] = oo[i].toString();
        }
        return ss;
    }
    
}

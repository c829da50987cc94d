/*
 * Holds the fields of an XML-RPC struct in a single map, with typed getters and setters for
 * subclasses and toMap to hand the map back for serialization. Setting a null value removes the
 * key, so an absent field and a null field read the same way.
 */
package com.galtenex.am.server.xmlrpc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class used to represent the XMLRPC struct object.
 */
public abstract class XmlRpcStruct {
  
    /** Map used to store the attribute value pairs of XMLRPC struct */
  private Map<String, Object> map = new HashMap<String, Object>();
 
  /**
   * If the attribute is not found it returns a null value
   */
  protected String getString(String name) { return (String)map.get(name); }
  protected void setString(String name, String value) { 
    if (value == null) { map.remove(name); } else { map.put(name, value); }
  }
  
  protected Date getDate(String name) { return (Date)map.get(name); }
  protected void setDate(String name, Date date) { 
    if (date == null) { map.remove(name); } else { map.put(name, date); }
  }
  
  /**
   * An absent key reads as false rather than failing.
   */
  protected boolean getBoolean(String name) { 
    if (map.containsKey(name)) {
      return ((Boolean)map.get(name)).booleanValue();
    } else {
      return false;
    }
  }
  
  /**
   * There is no default here: an absent key makes the unboxing fail with NullPointerException.
   */
  protected int getInt(String name) { return ((Integer)map.get(name)).intValue(); }
  
  protected Map getMap(String name) { return (Map)map.get(name); }
  public void setStrings(String n, String[] v) {         
    if (v == null) {
      map.remove(n);
    } else {
      // The values are copied into an Object[], which is the array type getStrings casts to.
      Object[] copy = new Object[v.length];
      for (int i = 0; i < v.length; i++) {
        copy[i] = v[i];
      }
      map.put(n, copy);
    }
  }
  protected String[] getStrings(String name) {
    Object[] values = (Object[])map.get(name);
    String[] result = null;
    if (values != null) {
      result = new String[values.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = (String)values[i];
      }
    }
    return result;
  }

  protected void setMap(String name, Map m) { 
    if (m == null) {
      map.remove(name);
    } else {
      map.put(name, m);
    }
  }
  
  protected Map[] getMaps(String name) { 
    Object[] values = (Object[])map.get(name);
    Map[] result = null;
    if (values != null) {
      result = new Map[values.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = (Map)values[i];
      }
    }
    return result;    
  }
  
  protected void setMaps(String name, Map[] maps) { 
    if (maps == null) {
      map.remove(name);
    } else {
      // A Map[] is also an Object[], so getMaps can read it back.
      map.put(name, maps);
    }
  }
  
  /**
   * A null map keeps the fresh HashMap; otherwise the given map is used directly, not copied, and
   * toMap returns that same live map.
   */
  protected XmlRpcStruct(Map map) { if (map != null) { this.map = map; }}
  
  public final Map toMap() { return map; }
}

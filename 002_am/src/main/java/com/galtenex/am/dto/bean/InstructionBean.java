package com.galtenex.am.dto.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instruction bean. Stores data in a loosely structured way as a map of
 * named parameters, optionally holding a list of sub-instructions.
 */
public class InstructionBean implements Serializable {
  /**
   * Values stored must be Serializable, though init and setMapParam accept maps without checking.
   */
  private static final long serialVersionUID = 1L;

  @Property(type=HashMap.class,entryType=Serializable.class)
  private Map<String,Serializable> map = new HashMap<String,Serializable>();

  /**
   * Tells the instruction to initialize with the given map.
   *
   * @param newMap  map
   */
  public final void init(Map newMap) {
    // Replaces the backing map without copying, so later changes by the caller show through here.
    map = newMap;
  }

  /**
   * Returns the internal map backing the instruction, providing access
   * to any data stored in it beyond what the main instruction object
   * class provides (such as sub-instructions).
   *
   * @return  map
   */
  public final Map toMap() {
    return map;
  }

  /**
   * Returns the name of the instruction.
   *
   * @return  name
   */
  public final String getName() {
    return (String)map.get("instructionName");
  }

  /**
   * Sets the instruction name.
   *
   * @param name  new name
   */
  public final void setName(String name) {
    map.put("instructionName", name);
  }

  /**
   * Remove a parameter from the instruction.
   *
   * @param key  param key
   * @return  removed value
   */
  public Serializable removeParam(String key) {
    return map.remove(key);
  }

  /**
   * Returns true if a parameter is null.
   *
   * @param key  param key
   * @return  true if null, false if not
   */
  public boolean isNullParam(String key) {
    // Compares by value to Boolean.TRUE, so a distinct Boolean object holding true reads as true.
    return Boolean.TRUE.equals(map.get("isNull_"+key));
  }

  /**
   * Sets whether or not to store the given parameter as
   * null data.
   *
   * @param key  param key
   * @param isNull  true for null, false for not null
   */
  public void setNullParam(String key, boolean isNull) {
    if (isNull) {
      map.put("isNull_"+key, Boolean.TRUE);
    } else {
      // Null markers live beside the value under "isNull_"+key, so removeParam(key) leaves the
      // marker behind.
      map.remove("isNull_"+key);
    }
  }

  /**
   * Returns an object stored with the given key. Note that if you use this
   * method to fetch data, the returned object may either be a Collection or
   * an Object[] array of items.
   *
   * @param key  the key which was used to store the data
   * @return  object stored
   */
  public Object getParam(String key) {
    return map.get(key);
  }

  /**
   * Returns a string stored with the given key.
   *
   * @param key  the key which was used to store the data
   * @return  string stored
   */
  public String getStringParam(String key) {
    return (String)map.get(key);
  }

  /**
   * Returns a String array stored with the given key.
   *
   * @param key  the key which was used to store the data
   * @return  String array
   */
  public String[] getStringArrayParam(String key) {
    // Throws ClassCastException if the stored value is a List rather than an array.
    Object[] values = (Object[])map.get(key);
    if (values==null) return null;
    String[] strings = new String[values.length];
    for (int i=0;i<values.length;i++) {
      strings[i] = (String)values[i];
    }
    return strings;
  }

  /**
   * Stores a string array at the given parameter key.
   *
   * @param key  key
   * @param value  String array
   */
  public void setStringArrayParam(String key, String[] value) {
    // A null array removes any earlier value at key and sets the null marker.
    if (value==null) {
      map.remove(key);
      setNullParam(key,true);
    } else {
      map.put(key, value);
      setNullParam(key,false);
    }
  }

  /**
   * Returns a date stored with the given key.
   *
   * @param key  the key used to store the data
   * @return  date stored
   */
  public Date getDateParam(String key) {
    return (Date)map.get(key);
  }

  /**
   * Sets a date at the given key.
   *
   * @param key  key to use
   * @param date  date
   */
  public void setDateParam(String key, Date date) {
    map.put(key, date);
  }

  /**
   * Returns a boolean parameter stored with the given key. Note that this
   * method will <i>only</i> return true if the parameter is explicitly TRUE;
   * if the parameter has not been set or is explicitly FALSE, it will return
   * FALSE.
   *
   * @param key  parameter string
   * @return  parameter if true, otherwise false
   */
  public boolean getBooleanParam(String key) {
    // Compares by value, so values set through setBooleanParam are read back correctly, also
    // after the bean has been deserialized.
    return Boolean.TRUE.equals(map.get(key));
  }

  /**
   * Sets a boolean parameter for use in an on-demand instruction.
   *
   * @param key  the parameter key
   * @param value  the parameter value
   */
  public void setBooleanParam(String key, boolean value) {
    map.put(key,value);
  }

  /**
   * Sets a string parameter for use in an on-demand instruction.
   *
   * @param key  the parameter key
   * @param s  the parameter value
   */
  public void setStringParam(String key, String s) {
    // As with arrays and maps, null removes any earlier value and sets the marker.
    if (s==null) {
      map.remove(key);
      setNullParam(key,true);
    } else {
      map.put(key, s);
      setNullParam(key,false);
    }
  }

  /**
   * Shortcut for getIntParam(key, 0);
   * @see #getIntParam(String, int)
   */
  public int getIntParam(String key) {
    return getIntParam(key,0);
  }

  /**
   * Gets an int parameter. Will return the default value specified if
   * the value is not present in the parameter map.
   *
   * @param key  the parameter key
   * @param defaultValue  default value
   * @return  the value of the attribute
   */
  public int getIntParam(String key, int defaultValue) {
    // A key present with a null value passes this check and then throws NullPointerException on
    // unboxing.
    if (!map.containsKey(key))
      return defaultValue;
    return ((Integer)map.get(key)).intValue();
  }

  /**
   * Sets an int parameter for use in an on-demand instruction.
   *
   * @param key  the parameter key
   * @param i  the parameter value
   */
  public void setIntParam(String key, int i) {
    map.put(key, i);
  }

  /**
   * Returns a map that's part of this map.
   *
   * @param key  parameter key
   * @return  map
   */
  public Map getMapParam(String key) {
    return (Map)map.get(key);
  }

  /**
   * Sets a map parameter for use in an on-demand instruction.
   *
   * @param key  the parameter key
   * @param m  the parameter map
   */
  public void setMapParam(String key, Map m) {
    // The null case removes the value and the non-null case clears the marker, so map and marker
    // always agree.
    if (m==null) {
      map.remove(key);
      setNullParam(key,true);
    } else {
      // Throws ClassCastException if the map implementation is not Serializable.
      map.put(key, (Serializable)m);
      setNullParam(key,false);
    }
  }

  /**
   * Returns a byte array corresponding to the given key.
   *
   * @param key  key
   * @return  byte array
   */
  public byte[] getBinaryParam(String key) {
    return (byte[])map.get(key);
  }

  /**
   * Sets a byte array to the given key.
   *
   * @param key  key
   * @param value  value
   */
  public void setBinaryParam(String key, byte[] value) {
    map.put(key, value);
  }
  
  /**
   * Returns attributes as map.
   * 
   * @param collectionName  collection the attributes belong to
   * @return  attribute values by name
   */
  public Map<String, Object>  getAttributes(String collectionName) {
    Map<String, Object> m = new HashMap<String, Object> ();
    InstructionBean[] instructions = getInstructions();
    if (instructions != null) {  
      for (InstructionBean b : getInstructions()) {
        // Any sub-instruction without a name throws NullPointerException here; a null
        // collectionName throws too.
        if (b.getName().startsWith("$setAttribute") && collectionName.equals(b.getStringParam("collectionName"))) {
          String name = b.getStringParam("name");
          m.put(name, (Object)b.map.get("value"));
        }
      }
    }
    return m;
  }

  /**
   * Returns String attributes as map.
   * 
   * @param collectionName  collection the attributes belong to
   * @return  string attribute values by name
   */
  public Map<String, String>  getStringAttributes(String collectionName) {
    Map<String, String> m = new HashMap<String, String> ();
    InstructionBean[] instructions = getInstructions();
    if (instructions != null) {
      for (InstructionBean b : getInstructions()) {
        // The "$setAttributeString" prefix also matches in getAttributes, so string attributes
        // appear in both maps.
        if (b.getName().startsWith("$setAttributeString") && collectionName.equals(b.getStringParam("collectionName"))) {
          String name = b.getStringParam("name");
          m.put(name, b.getStringParam("value"));
        }
      }
    }
    return m;
  }

  /**
   * Returns an array of instructions stored within the given instruction.
   *
   * @return  an array containing zero or more instruction beans
   */
  public InstructionBean[] getInstructions() {
    // Sub-instructions may arrive as an array or as a List of maps; anything else yields an empty
    // array, never null.
    Object value = map.get("listOfInstructions");
    InstructionBean[] instructions;
    if (value instanceof Object[]) {
      Object[] items = (Object[])value;
      instructions = new InstructionBean[items.length];
      for (int i=0;i<items.length;i++) {
        instructions[i] = new InstructionBean();
        // Wrappers share the stored maps, so changes through a returned bean change this
        // instruction.
        instructions[i].map = (Map)items[i];
      }
    } else if (value instanceof List) {
      List items = (List)value;
      instructions = new InstructionBean[items.size()];
      for (int i=0;i<instructions.length;i++) {
        instructions[i] = new InstructionBean();
        instructions[i].map = (Map)items.get(i);
      }
    } else {
      instructions = new InstructionBean[0];
    }
    return instructions;
  }

  /**
   * Adds an instruction to the given instruction bean.
   *
   * @param instruction  instruction bean
   */
  public void addInstruction(InstructionBean instruction) {
    // Requires the stored list to be an ArrayList; a list loaded as an array or another List type
    // throws ClassCastException.
    ArrayList<Map> list = (ArrayList<Map>)map.get("listOfInstructions");
    if (list==null) {
      list = new ArrayList<Map>();
      map.put("listOfInstructions",list);
    }
    // Stores the child's map, not a copy, so later edits to the child still show up here.
    list.add(instruction.map);
  }
}

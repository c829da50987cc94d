/*
 * Data holder for one attribute: identifying strings plus four separately keyed value arrays,
 * "stringValues", "intValues", "timeValues" and "booleanValues", each read and written under a
 * fixed key.
 */
package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.Date;

public class AttributeBean extends AbstractMapTO {
  public String getUUID() {
    return $m.getString("uuid");
  }
  public String getName() {
    return $m.getString("name");
  }
  public String getTargetName() {
    return $m.getString("targetName");
  }
  public String getDataType() {
    return $m.getString("dataType");
  }
  public void setUUID(String uuid) {
    $m.set("uuid",uuid);
  }
  public void setName(String name) {
    $m.set("name",name);
  }
  public void setTargetName(String targetName) {
    $m.set("targetName",targetName);
  }
  public void setDataType(String type) {
    $m.set("dataType",type);
  }
  public String[] getStringValues() {
	  return $m.getStrings("stringValues");
  }
  public void setStringValues(String[] values) {
	  $m.set("stringValues",values);
  }
  /**
   * Returns null when no "intValues" entry exists; otherwise casts each element into a new Integer
   * array, so an element of another type throws ClassCastException.
   */
  public Integer[] getIntValues() {
	  Object[] xs = $m.getObjects("intValues");
      Integer[] ys = null;
      if (xs != null) {
    	  ys = new Integer[xs.length];
    	  for (int i=0; i<xs.length; i++) {
    		  ys[i] = (Integer)xs[i];
    	  }
      }
	  return ys;
  }
  public void setIntValues(Integer[] values) {
	  $m.set("intValues",values);
  }
  /**
   * Same conversion as getIntValues, casting each element to Date.
   */
  public Date[] getTimeValues() {
	  Object[] xs = $m.getObjects("timeValues");
      Date[] ys = null;
      if (xs != null) {
    	  ys = new Date[xs.length];
    	  for (int i=0; i<xs.length; i++) {
    		  ys[i] = (Date)xs[i];
    	  }
      }
	  return ys;
  }
  public void setTimeValues(Date[] values) {
	  $m.set("timeValues",values);
  }
  /**
   * Same conversion again for Boolean elements; null when the entry is absent.
   */
  public Boolean[] getBooleanValues() {
	  Object[] xs = $m.getObjects("booleanValues");
      Boolean[] ys = null;
      if (xs != null) {
    	  ys = new Boolean[xs.length];
    	  for (int i=0; i<xs.length; i++) {
    		  ys[i] = (Boolean)xs[i];
    	  }
      }
	  return ys;
  }
  public void setBooleanValues(Boolean[] values) {
	  $m.set("booleanValues",values);
  }
}

package com.galtenex.am.xmlrpc.idmcore;

import com.galtenex.am.xmlrpc.clientcore.AbstractMapTO;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to keep mapping set between String and multiple strings
 *
 */
public class MultiStringMapBean extends AbstractMapTO {
    /**
     * Internal function to get the Map
     * @return the stored map
     */
    private Map getMap(){
        // The map is created lazily and stored back, so a bean with no "map" entry acts as empty
        // and later puts land in the stored map.
        Map map = $m.getMap("map");
        
        if(map == null){
            map = new HashMap();
            $m.set("map",map);
        }
        return map;
    }
    
    /**  
     * Get the no of scopes set
     * @return number of scopes set
     */
    public int getScopeCount(){
        return getMap().size();
    }
    
    /**  
     * Get the list of scopes set
     * @return list of scopes
     */
    public String[] getKeys(){
        Map map = getMap();
        String[] keys = new String[map.size()];
        Iterator iter = map.keySet().iterator();
        // The bound on i keeps the copy inside the array sized from map.size() before iteration;
        // the key order follows HashMap order and is not sorted.
        for (int i=0;iter.hasNext() && i<keys.length;i++){
            keys[i] = (String)iter.next();
            
        }
        return keys;
    }
    
    /**  
     * Sets the scope and its multiple values
     * Note: This function will overwrite any existing scope with new values.
     * @param key scope to set
     * @param values values to set, null removes the scope
     */
    public void setValues(String key,String[] values){
        if(values == null){
            getMap().remove(key);
        } else {
            getMap().put(key, values);
        }
    }
    
    /**  
     * Add a single string to existing scope
     * @param key scope name
     * @param value value to be added in that scope
     */
    public void putValue(String key,String value){
        // Values are read as Object[], so arrays stored by setValues and arrays built here both
        // fit; appending to a scope holding two values gives a new array of three.
        Object [] values  = (Object[])getMap().get(key);
        Object [] newValues;
        if (null != values){
            newValues = new Object[values.length+1];
            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[values.length] = value;
        } else {
            newValues = new Object[1];
            newValues[0] = value;
        }
        // A new array is put back each time, so an array handed to setValues is never grown in
        // place.
        getMap().put(key, newValues);
    }
    
    /**  
     * Get the values for a scope
     * @param key scope name
     * @return values of the scope, or null if the scope is not set
     */
    public String [] getValues(String key){
        Object [] value = (Object[])getMap().get(key);
        if(value == null) return null;
        String[] values = new String[value.length];
        // Copying into String[] fails with ArrayStoreException if a stored element is not a
        // String.
        System.arraycopy(value, 0, values, 0, values.length);
        return values; 
    }
}

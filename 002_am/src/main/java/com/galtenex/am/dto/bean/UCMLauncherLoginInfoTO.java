/*
 * Carries one login value in one of three shapes: a string, a string map or a string list. The
 * public constructor used picks the shape and leaves the other two fields null. The has methods
 * treat null and empty alike, and toString renders whichever shapes are present.
 */
package com.galtenex.am.dto.bean;

import com.galtenex.am.dto.ITransferObject;

import java.util.List;
import java.util.Map;

public class UCMLauncherLoginInfoTO implements ITransferObject {

    private static final long serialVersionUID = 1L;

    private String valueString = null;
    private Map<String, String> valueMap = null;
    private List<String> valueList = null;
    
    /**
     * Leaves all three fields null, so every has method returns false.
     */
    protected UCMLauncherLoginInfoTO() {
        
    }
    
    public UCMLauncherLoginInfoTO(String value) {
        this.valueString = value;
    }
    
    /**
     * The map and the list are kept by reference, so later changes the caller makes show through
     * the getters.
     */
    public UCMLauncherLoginInfoTO(Map<String, String> value) {
        this.valueMap = value;
    }
    
    public UCMLauncherLoginInfoTO(List<String> value) {
        this.valueList = value;
    }
    
    public String getValueString() {
        return valueString;
    }
    
    public boolean hasValueString() {
        return  (this.valueString != null && !this.valueString.isEmpty()) ?
                true : false;
    }
    
    public Map<String, String> getValueMap() {
        return valueMap;
    }
    
    public boolean hasValueMap() {
        return (this.valueMap != null && !this.valueMap.isEmpty()) ?
                true : false;
    }
    
    public List<String> getValueList() {
        return valueList;
    }
    
    public boolean hasValueList() {
        return (this.valueList != null && !this.valueList.isEmpty()) ?
                true : false;
    }
    
    /**
     * With the map {user=a} and no list this yields "valueString:null,valueMap:[user=a,],". The
     * valueMap label always appears, while the list part, label included, is left out when the
     * list is null or empty.
     */
    @Override
    public String toString() {
        String res = "";
        res += "valueString:" + valueString + ",";
        res += "valueMap:";
        if (hasValueMap()) {
            res += "[";
            for (String key : this.valueMap.keySet()) {
                res += key + "=" + this.valueMap.get(key) + ",";
            }
            res += "]";
        }
        res += ",";
        if (hasValueList()) {
            res += "valueList:" + this.valueList.toString();
        }
        return res;
    }

}

package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * This is a <strong style="color:red">NOT thread safe</strong> implementation
 * of a time restriction. It holds an array of {@link TimeRestrictionRuleTO} objects.
 */
public class TimeRestrictionTO extends AbstractMapTO {
    /**
     * Holds the shared uuid, id, name and description; it is null until setFrom runs, so the
     * getters below fail before then.
     */
    private BaseObjectInfoBean bo;
    
    /** @return A copy of the properties in a map structure */
    @Override
    public Map toMap() {
        // The parent's map is copied first, then the base object fields are laid over it, so on a
        // clash the base object value wins.
        Map m=super.toMap();
        m.putAll(bo.toMap());
        return m;
    }
    
    /** @param map The map of properties to set */
    public void setFrom(Map map){
        // The same input map feeds both the parent and the base object bean, so both see every
        // key.
        super.setFrom(map);
        // A fresh bean each time so values from an earlier setFrom do not linger.
        bo=new BaseObjectInfoBean();
        bo.setFrom(map);
    }
    
    /** @return The uuid of this object */
    public String getUuid(){
        return bo.getUuid();
    }
    
    /** @return The id of this object */
    public String getId(){
        return bo.getId();
    }
    
    /** @return The name of this object */
    public String getName(){
        return bo.getName();
    }
    
    /** @return The description of this object */
    public String getDescription(){
        return bo.getDescription();
    }
    
    /**
     * Gets an array of {@link TimeRestrictionRuleTO} objects
     * @return An array of {@link TimeRestrictionRuleTO} objects
     */
    public TimeRestrictionRuleTO[] getRules(){
        // A fresh array of new rule objects is built on every call; changes to them are not
        // written back.
        Object[] objects=$m.getObjects("rules");
        if(objects==null){
            // No rules stored gives null, not an empty array.
            return null;
        }
        TimeRestrictionRuleTO[] rules=new TimeRestrictionRuleTO[objects.length];
        for(int i=0;i<objects.length;i++){
            rules[i]=new TimeRestrictionRuleTO();
            // Each element must be a map, or the cast fails.
            rules[i].setFrom((Map)objects[i]);
        }
        return rules;
    }
}

package com.galtenex.am.xmlrpc.clientcore;

import java.util.Map;

/**
 * UCM server entity base class.
 * <p>3 items for identifying entity instance: class, name and id.
 * 
 * <p>Attributes defined as automatically extended for this class:<br>
 * <ul>
 * <li>integer <b>version</b>
 * <li>other extended attributes, please refer to {@link #getAttributes()}</li>
 * </ul>
 */
public class UCMBaseObject extends DataTransferObject
{
    /**
     * Protected, so only subclasses create base entities.
     */
    protected UCMBaseObject() { }
    
    /**
     * Get the primary identifier for UCM entity.
     * @return
     */
    public String getUUID()
    {
        return getString("uuid");
    }

    /**
     * Get the secondary identity information for UCM entity.
     * @return
     */
    public String getId()
    {
        return getString("id");
    }
    
    /**
     * Set entity id for UCM entity 
     * @param id  
     */
    protected void setId(String id)
    {
        set("id", id);
    }
    
    /**
     * Get UCM entity class
     * @return
     */
    public String getObjectClass()
    {
        return getString("objectClass");
    }
    
    /**
     * Set UCM entity class
     */
    protected void setObjectClass(String objectClass)
    {
        set("objectClass", objectClass);
    }
    
    /**
     * Get the associated handler class name
     */
    public String getHandlerClass()
    {
        return getString("handlerClass");
    }
    
    /**
     * Set the associated handler class name
     * @param handlerClass
     */
    protected void setHandlerClass(String handlerClass)
    {
        set("handlerClass", handlerClass);
    }
    
    /**
     * Get the name of UCM entity.
     * @return
     */
    public String getName()
    {
        return getString("name");
    }
    
    /**
     * Set UCM entity name
     * @param name  
     */
    protected void setName(String name)
    {
        set("name", name);
    }
    
    /**
     * Get UCM entity description
     */
    public String getDescription()
    {
        return getString("description");
    }
    
    /**
     * Set UCM entity description
     * @param desc
     */
    protected void setDescription(String desc)
    {
        set("description", desc);
    }
    
    /**
     * Returns null when "version" is absent; a non-Integer value there throws ClassCastException.
     */
    public Integer getVersion() { return (Integer)getObject("version"); }
    
    /**
     * Get name-value attrs map.
     * 
     * @return  the map storing name-value attributes
     */
    protected Map getAttributes() { return getMap("attributes"); }
    
    /**
     * Sets an arbitrary attribute; a <tt>null</tt> value removes it. 
     *
     * @param name          attribute name
     * @param value         attribute value
     */
    protected void setAttr(String name, Object value)
    {
        // Writes directly into the stored attribute map, so changes appear in this object without
        // a set call.
        Map attributes = getAttributes();
        
        // A null value removes the attribute, so null is never stored as a value.
        if (value == null) {
            attributes.remove(name);
        } else {
            // Same as put on the returned map: an existing name is replaced.
            attributes.put(name, value);
        }
    }
}

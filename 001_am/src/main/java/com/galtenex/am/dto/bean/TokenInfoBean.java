/*
 * Wraps a clientcore TokenInfoBean held in the inherited $to field, so a token's serial number,
 * vendor, model, properties, groups, batch and assigned users can be read and written through this
 * bean. Every accessor first calls convertTokenInfoBean, which makes sure $to is a clientcore
 * TokenInfoBean, and then delegates to it. Nested groups and the batch are translated between this
 * package's BaseObjectInfoBean and the clientcore type on each call. The static array helpers map
 * whole arrays in either direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenInfoBean object
 */
public final class TokenInfoBean extends BaseObjectInfoBean {
    
    
    public TokenInfoBean() {}

                
    /**
     * Fills this bean from an existing clientcore object through the inherited setFrom.
     */
    public TokenInfoBean(com.galtenex.am.xmlrpc.clientcore.TokenInfoBean to) {        
        this.setFrom(to);
    }
    
    //deep conversion
    public com.galtenex.am.xmlrpc.clientcore.TokenInfoBean convertTokenInfoBean() {
        // Switches $to to the clientcore type only when needed. When $to holds anything else, as
        // it does after the no-argument constructor, the current state is taken as a map through
        // toMap, and a new clientcore object is created and filled from that map. Later calls find
        // the right type and reuse the same instance, so values set through it stay visible to the
        // getters.
        if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenInfoBean)) {
            Map map = this.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.TokenInfoBean();
            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.TokenInfoBean)(this.$to);
    }
    
    //deep conversion
    public static com.galtenex.am.xmlrpc.clientcore.TokenInfoBean[] convertTokenInfoBeans(TokenInfoBean[] beans) {
        // A null array yields null and an empty array yields an empty array; a null element is
        // dereferenced and throws NullPointerException.
        if( beans == null ) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.TokenInfoBean[] tos = 
            new com.galtenex.am.xmlrpc.clientcore.TokenInfoBean[beans.length];
        for (int i = 0; i < tos.length; i++) {
            tos[i] = beans[i].convertTokenInfoBean();
        }
        return tos;
    }

    //deep conversion
    public static TokenInfoBean[] readTokenInfoBeans(com.galtenex.am.xmlrpc.clientcore.TokenInfoBean[] tos) {
        if ( tos == null ) {
            return null;
        }
        TokenInfoBean[] beans = new TokenInfoBean[tos.length];
        for(int i=0; i< beans.length; i++) {
            // Each clientcore element gets its own new wrapper.
            beans[i] = new TokenInfoBean(tos[i]);
        }
        return beans;
    }

    // ----------- Begins ----------------
    // aliases of TokenInfoBean method    
    public java.lang.String getSerialNum(){
        return convertTokenInfoBean().getSerialNum();
    }
    public void setSerialNum(java.lang.String serialNum){  
        convertTokenInfoBean().setSerialNum(serialNum);
    }
    public java.lang.String getVendor(){
        return convertTokenInfoBean().getVendor();
    }
    public void setVendor(java.lang.String vendor){  
        convertTokenInfoBean().setVendor(vendor);
    }
    public java.lang.String getModel(){
        return convertTokenInfoBean().getModel();
    }
    public void setModel(java.lang.String model){  
        convertTokenInfoBean().setModel(model);
    }
    public Map[] getProperties(){
        return convertTokenInfoBean().getProperties();
    }
    public void setProperties(Map[] properties){  
        convertTokenInfoBean().setProperties(properties);
    }
    public BaseObjectInfoBean[] getGroups(){
        // The groups are rewrapped into fresh BaseObjectInfoBean objects on every call.
        return BaseObjectInfoBean.readBaseObjectInfoBeans(convertTokenInfoBean().getGroups());
    }
    public void setGroups(BaseObjectInfoBean[] groups){  
        convertTokenInfoBean().setGroups(BaseObjectInfoBean.convertBaseObjectInfoBeans(groups));
    }
    public BaseObjectInfoBean getBatch(){
        com.galtenex.am.xmlrpc.clientcore.BaseObjectInfoBean to = convertTokenInfoBean().getBatch();
        // A null batch stays null instead of being wrapped.
        return to == null ? null : new BaseObjectInfoBean(to);
    }
    public void setBatch(BaseObjectInfoBean batch){  
        convertTokenInfoBean().setBatch(batch == null ? null : batch.convertBaseObjectInfoBean());
    }
    public java.lang.String[] getAssignedUserUUIDs(){
        return convertTokenInfoBean().getAssignedUserUUIDs();
    }
    public void setAssignedUserUUIDs(java.lang.String[] assignedUserUUIDs){  
        convertTokenInfoBean().setAssignedUserUUIDs(assignedUserUUIDs);
    }
    public java.lang.String[] getAssignedUserIds(){
        return convertTokenInfoBean().getAssignedUserIds();
    }
    public void setAssignedUserIds(java.lang.String[] assignedUserIds){  
        convertTokenInfoBean().setAssignedUserIds(assignedUserIds);
    }
    // ----------- Ends ----------------
    
}

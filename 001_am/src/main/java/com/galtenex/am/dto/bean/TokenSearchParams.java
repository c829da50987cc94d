/*
 * Holds token search criteria by wrapping a clientcore TokenSearchParams in the inherited $to
 * field. Each getter and setter first calls convertTokenSearchParams, which makes $to the
 * clientcore type, and then forwards the value unchanged, so criteria set through this bean
 * accumulate on one clientcore instance. The criteria names are kept as given: serial number has
 * _eq, _ge and _le variants, while the vendor, model, group, segment, store and batch criteria
 * have only _eq. The static helpers translate whole arrays of search parameters in either
 * direction.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

/**
 * Bean class that represents TokenSearchParams object
 */
public final class TokenSearchParams extends SearchParams {
    
    
    public TokenSearchParams() {}

                
    public TokenSearchParams(com.galtenex.am.xmlrpc.clientcore.TokenSearchParams to) {        
        this.setFrom(to);
    }
    
    //deep conversion
    public com.galtenex.am.xmlrpc.clientcore.TokenSearchParams convertTokenSearchParams() {
        // A bean built without a clientcore object holds some other value in $to on first use. Its
        // state is then read out with toMap, and a new clientcore TokenSearchParams is created and
        // filled from that map; later calls reuse it.
        if(!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.TokenSearchParams)) {
            Map map = this.toMap();
            this.$to = new com.galtenex.am.xmlrpc.clientcore.TokenSearchParams();
            this.$to.setFrom(map);
        }
        return (com.galtenex.am.xmlrpc.clientcore.TokenSearchParams)(this.$to);
    }
    
    //deep conversion
    public static com.galtenex.am.xmlrpc.clientcore.TokenSearchParams[] convertTokenSearchParamss(TokenSearchParams[] beans) {
        // Returns null for a null array and an equally long array otherwise; a null element throws
        // NullPointerException.
        if( beans == null ) {
            return null;
        }
        com.galtenex.am.xmlrpc.clientcore.TokenSearchParams[] tos = 
            new com.galtenex.am.xmlrpc.clientcore.TokenSearchParams[beans.length];
        for (int i = 0; i < tos.length; i++) {
            tos[i] = beans[i].convertTokenSearchParams();
        }
        return tos;
    }

    //deep conversion
    public static TokenSearchParams[] readTokenSearchParamss(com.galtenex.am.xmlrpc.clientcore.TokenSearchParams[] tos) {
        if ( tos == null ) {
            return null;
        }
        TokenSearchParams[] beans = new TokenSearchParams[tos.length];
        for(int i=0; i< beans.length; i++) {
            // Each element gets its own new wrapper.
            beans[i] = new TokenSearchParams(tos[i]);
        }
        return beans;
    }

    // ----------- Begins ----------------
    // aliases of TokenSearchParams method    
    public java.lang.String getVendor_eq(){
        return convertTokenSearchParams().getVendor_eq();
    }
    public void setVendor_eq(java.lang.String vendor_eq){  
        convertTokenSearchParams().setVendor_eq(vendor_eq);
    }
    public java.lang.String getModel_eq(){
        return convertTokenSearchParams().getModel_eq();
    }
    public void setModel_eq(java.lang.String model_eq){  
        convertTokenSearchParams().setModel_eq(model_eq);
    }
    public java.lang.String getSerialNum_eq(){
        return convertTokenSearchParams().getSerialNum_eq();
    }
    public void setSerialNum_eq(java.lang.String serialNum_eq){  
        convertTokenSearchParams().setSerialNum_eq(serialNum_eq);
    }
    /**
     * The lower serial number bound is passed through as a string, and nothing here checks it
     * against the _le bound.
     */
    public java.lang.String getSerialNum_ge(){
        return convertTokenSearchParams().getSerialNum_ge();
    }
    public void setSerialNum_ge(java.lang.String serialNum_ge){  
        convertTokenSearchParams().setSerialNum_ge(serialNum_ge);
    }
    public java.lang.String getSerialNum_le(){
        return convertTokenSearchParams().getSerialNum_le();
    }
    public void setSerialNum_le(java.lang.String serialNum_le){  
        convertTokenSearchParams().setSerialNum_le(serialNum_le);
    }
    /**
     * UUID and id criteria for groups and batches are separate fields that are forwarded
     * independently, so setting one does not touch the other.
     */
    public java.lang.String getGroupUUID_eq(){
        return convertTokenSearchParams().getGroupUUID_eq();
    }
    public void setGroupUUID_eq(java.lang.String groupUUID_eq){  
        convertTokenSearchParams().setGroupUUID_eq(groupUUID_eq);
    }
    public java.lang.String getBatchUUID_eq(){
        return convertTokenSearchParams().getBatchUUID_eq();
    }
    public void setBatchUUID_eq(java.lang.String batchUUID_eq){  
        convertTokenSearchParams().setBatchUUID_eq(batchUUID_eq);
    }
    public java.lang.String getGroupId_eq(){
        return convertTokenSearchParams().getGroupId_eq();
    }
    public void setGroupId_eq(java.lang.String groupId_eq){  
        convertTokenSearchParams().setGroupId_eq(groupId_eq);
    }
    public java.lang.String getGroupSegmentId_eq(){
        return convertTokenSearchParams().getGroupSegmentId_eq();
    }
    public void setGroupSegmentId_eq(java.lang.String groupSegmentId_eq){  
        convertTokenSearchParams().setGroupSegmentId_eq(groupSegmentId_eq);
    }
    public java.lang.String getGroupSegmentStoreId_eq(){
        return convertTokenSearchParams().getGroupSegmentStoreId_eq();
    }
    public void setGroupSegmentStoreId_eq(java.lang.String groupSegmentStoreId_eq){  
        convertTokenSearchParams().setGroupSegmentStoreId_eq(groupSegmentStoreId_eq);
    }
    public java.lang.String getBatchId_eq(){
        return convertTokenSearchParams().getBatchId_eq();
    }
    public void setBatchId_eq(java.lang.String batchId_eq){  
        convertTokenSearchParams().setBatchId_eq(batchId_eq);
    }
    // ----------- Ends ----------------
    
}

/*
 * Data transfer object whose "fields" map is read and written through inherited getMap and set.
 */
package com.galtenex.am.xmlrpc.clientcore;

/**
 * one delivery result 
 */
public class DeliveryResult extends DataTransferObject {
	
	public java.util.Map getFields() { 
		return this.getMap("fields"); 
	}
	
	public void setFields(java.util.Map fields) { 
		set("fields", fields); 
	}

}

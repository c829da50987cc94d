/*
 * Describes a generic object as keyed entries in the inherited DataTransferObject. Each getter
 * reads, and each setter writes, one key named after its property, with dates read through getDate
 * and attributes through getMap. The properties are independent entries, so nothing keeps related
 * values consistent with each other, such as parentUUID and parentId or the creator, modifier and
 * admin modifier uuid and id pairs. Callers must set each one they need.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;
import java.util.Map;

public class BaseObjectInfoBean extends DataTransferObject {
	
	public void setUuid( String uuid ) { set("uuid", uuid );}
	public String getUuid(){ return getString( "uuid" );}
	public void setId( String id ) { set("id", id );}
	public String getId(){ return getString( "id" );}
	public void setName( String name ) { set("name", name );}
	public String getName(){ return getString( "name" );}
	public void setDescription( String description ) { set("description", description );}
	public String getDescription(){ return getString( "description" );}
	public void setDn( String dn ) { set("dn", dn );}
	public String getDn(){ return getString( "dn" );}
	public void setStatus( String status ) { set("status", status );}
	public String getStatus(){ return getString( "status" );}
	/**
	 * The attributes travel as one nested map under a single key rather than as separate entries.
	 */
	public void setAttributes( Map attributes ) { set("attributes", attributes );}
	public Map getAttributes(){ return getMap( "attributes" );}
	public void setParentUUID( String parentUUID ) { set("parentUUID", parentUUID );}
	public String getParentUUID(){ return getString( "parentUUID" );}
	/**
	 * The key is "handlerClass", whatever the parameter is called.
	 */
	public void setHandlerClass( String handleClass ) { set("handlerClass", handleClass );}
	public String getHandlerClass(){ return getString( "handlerClass" );}
	public void setParentId( String id ) { set( "parentId", id );}
	public String getParentId(){ return getString( "parentId" );}
	/**
	 * Three separate timestamps are kept, createdTime, modifiedTime and adminModifiedTime, each
	 * with its own getter and setter, and no order between them is enforced.
	 */
	public Date   getModifiedTime(){ return getDate("modifiedTime");}
	public void setModifiedTime(Date t){ set("modifiedTime", t ); }
	public Date   getCreatedTime(){ return getDate("createdTime");}
	public void setCreatedTime(Date t){ set("createdTime", t ); }
	public Date   getAdminModifiedTime(){ return getDate("adminModifiedTime");}
	public void setAdminModifiedTime(Date t){ set("adminModifiedTime", t ); }
	public String getCreatorUUID(){ return getString("creatorUUID");}
	public void setCreatorUUID(String t){ set("creatorUUID", t ); }
	public String getCreatorId(){ return getString("creatorId");}
	public void setCreatorId(String t){ set("creatorId", t ); }
	public String getModifierUUID(){ return getString("modifierUUID");}
	public void setModifierUUID(String t){ set("modifierUUID", t ); }
	public String getModifierId(){ return getString("modifierId");}
	public void setModifierId(String t){ set("modifierId", t ); }
	public String getAdminModifierUUID(){ return getString("adminModifierUUID");}
	public void setAdminModifierUUID(String t){ set("adminModifierUUID", t ); }
	public String getAdminModifierId(){ return getString("adminModifierId");}
	public void setAdminModifierId(String t){ set("adminModifierId", t ); }
	public String getDiscriminator1 (){return getString("discriminator1");}
	public void setDiscriminator1(String discriminator1){ set("discriminator1", discriminator1);}
}

package com.galtenex.am.xmlrpc.clientcore;

import java.util.Date;

/**
 * Search criteria, one map key per field and operator: _eq means equal, _like a pattern match, _gt
 * and _ge greater than and at least, _lt less than, _ne not equal.
 */
public class BaseObjectSearchParams extends SearchParams {
	/**
	 * @return Returns the id.
	 */
	public String getId_eq(){
		return getString("id_eq");
	}
	
	/**
	 * @param id The id to set.
	 */
	public void setId_eq(String id){
		set("id_eq", id);
	}
	
	/**
	 * @return Returns the id.
	 */
	public String getId_like(){
		return getString("id_like");
	}
	
	/**
	 * @param id The id to set.
	 */
	public void setId_like(String id){
		set("id_like", id);
	}
	/**
	 * @return Returns the name.
	 */
	public String getName_eq(){
		return getString("name_eq");
	}
	
	/**
	 * @param name The name to set.
	 */
	public void setName_eq(String name){
		set("name_eq", name);
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName_like(){
		return getString("name_like");
	}
	
	/**
	 * @param name The name to set.
	 */
	public void setName_like(String name){
		set("name_like", name);
	}
	
	/**
	 * @return Returns the dn.
	 */
	public String getDn_eq(){
		return getString("dn_eq");
	}
	
	/**
	 * @param dn The dn to set.
	 */
	public void setDn_eq(String dn){
		set("dn_eq", dn);
	}
	
	/**
	 * @return Returns the dn.
	 */
	public String getDn_like(){
		return getString("dn_like");
	}
	
	/**
	 * @param dn The dn to set.
	 */
	public void setDn_like(String dn){
		set("dn_like", dn);
	}
	
	/**
	 * @return Returns the parentUUID.
	 */
	public String getParentUUID_eq(){
		return getString("parentUUID_eq");
	}
	
	/**
	 * @param parentUUID The parentUUID to set.
	 */
	public void setParentUUID_eq(String parentUUID){
		set("parentUUID_eq", parentUUID);
	}
    public String getParentId_eq(){
        return getString("parentId_eq");
    }
    
    
    public void setParentId_eq(String parentId){
        set("parentId_eq", parentId);
    }
    
    public String getParentStoreId_eq(){
        return getString("parentStoreId_eq");
    }
    
    
    public void setParentStoreId_eq(String parentStoreId){
        set("parentStoreId_eq", parentStoreId);
    }    
    
	/**
	 * idUpper keys are a separate criterion from id_eq and id_like, and they are set
	 * independently.
	 */
	public String getIdUpper_eq(){
		return getString("idUpper_eq");
	}
	public void setIdUpper_eq(String idUpper){
		set("idUpper_eq",idUpper);
	}
	public String getIdUpper_like(){
		return getString("idUpper_like");
	}
	public void setIdUpper_like(String idUpper){
		set("idUpper_like",idUpper);
	}
	
	/**
	 * Together with createdTime_lt this gives a half-open range; for example, 1 Jan (ge) and 2 Jan
	 * (lt) cover exactly one day of creation times.
	 */
	public void setCreatedTime_ge(Date t){
		set("createdTime_ge",t);
	}
	public Date getCreatedTime_ge(){
		return getDate("createdTime_ge");
	}
	public void setCreatedTime_lt(Date t){
		set("createdTime_lt",t);
	}
	public Date getCreatedTime_lt(){
		return getDate("createdTime_lt");
	}
	/**
	 * As with created time, the lower bound is inclusive and the upper bound exclusive.
	 */
	public void setModifiedTime_ge(Date t){
		set("modifiedTime_ge",t);
	}
	public Date getModifiedTime_ge(){
		return getDate("modifiedTime_ge");
	}
	public void setModifiedTime_lt(Date t){
		set("modifiedTime_lt",t);
	}
	public Date getModifiedTime_lt(){
		return getDate("modifiedTime_lt");
	}
	/**
	 * Setting id_gt or id_ge puts a lower bound on ids, for example to read results past the last
	 * id already seen.
	 */
	public String getId_gt(){
		return getString("id_gt");
	}
	public void setId_gt(String id_gt){
		this.set("id_gt",id_gt);
	}
	public String getId_ge(){
		return getString("id_ge");
	}
	public void setId_ge(String id_ge){
		this.set("id_ge",id_ge);
	}
	/**
	 * The key is lowercase "uuid_eq" even though the method names use UUID.
	 */
	public String getUUID_eq(){
		return getString("uuid_eq");
	}
	public void setUUID_eq(String uuid){
		this.set("uuid_eq", uuid);
	}
	public String getUUID_ne(){
		return getString("uuid_ne");
	}

	/**
	 * Stored under "uuid_ne", which excludes the object with this UUID from the results.
	 */
	public void setUUID_ne(String uuid){
		this.set("uuid_ne", uuid);
	}
}

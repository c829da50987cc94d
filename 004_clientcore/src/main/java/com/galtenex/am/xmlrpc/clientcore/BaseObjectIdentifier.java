/*
 * Identifies an object either by uuid or by id, optionally qualified with a store and a segment,
 * held as string entries in the inherited map. Each static factory sets only the keys of its own
 * combination and leaves the others absent. The setters are protected, so code outside the package
 * and subclasses can fill values only through the factories. The getters read the same keys back,
 * and toString prints whichever of them are set.
 */
package com.galtenex.am.xmlrpc.clientcore;

public class BaseObjectIdentifier extends AbstractTransferObject{
	
	protected void setUUID(String uuid) { map.put("uuid", uuid);}
	protected void setId(String id) {map.put("id", id);}
	protected void setStoreId(String storeId) {map.put("storeId", storeId);}
	protected void setSegmentId(String segmentId) {map.put("segmentId", segmentId);}
	
	public static BaseObjectIdentifier byUUID(String uuid){
		BaseObjectIdentifier baseObjectIdentifier=new BaseObjectIdentifier();
		baseObjectIdentifier.setUUID(uuid);
		return baseObjectIdentifier;
	}
	public static BaseObjectIdentifier byId(String id){
		BaseObjectIdentifier baseObjectIdentifier=new BaseObjectIdentifier();
		baseObjectIdentifier.setId(id);
		return baseObjectIdentifier;
	}
	public static BaseObjectIdentifier bySegmentIdObjectId(String segementId,String id){
		BaseObjectIdentifier baseObjectIdentifier=new BaseObjectIdentifier();
		baseObjectIdentifier.setId(id);
		baseObjectIdentifier.setSegmentId(segementId);
		return baseObjectIdentifier;
	}
	/**
	 * Parameters arrive as store, segment, id, but no uuid is set, so this identifier relies on
	 * the id alone within its store and segment.
	 */
	public static BaseObjectIdentifier byStoreIdSegmentIdObjectId(String storeId,String segementId,String id){
		BaseObjectIdentifier baseObjectIdentifier=new BaseObjectIdentifier();
		baseObjectIdentifier.setId(id);
		baseObjectIdentifier.setStoreId(storeId);
		baseObjectIdentifier.setSegmentId(segementId);
		return baseObjectIdentifier;
	}
	public static BaseObjectIdentifier byStoreIdObjectId(String storeId,String id){
		BaseObjectIdentifier baseObjectIdentifier=new BaseObjectIdentifier();
		baseObjectIdentifier.setId(id);
		baseObjectIdentifier.setStoreId(storeId);
		return baseObjectIdentifier;
	}
	
	public String getUUID(){ return (String)map.get("uuid");}
	public String getId(){ return (String)map.get("id");}
	public String getStoreId(){ return (String)map.get("storeId");}
	public String getSegmentId(){ return (String)map.get("segmentId");}
	
	/**
	 * Appends only the non-null keys, in the fixed order UUID, storeId, segmentId, id;
	 * byStoreIdObjectId("s1","u7") prints "(iden storeId=s1 id=u7)".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("(iden");
		if (getUUID() != null) sb.append(" UUID=").append(getUUID());
		if (getStoreId() != null) sb.append(" storeId=").append(getStoreId());
		if (getSegmentId() != null) sb.append(" segmentId=").append(getSegmentId());
		if (getId() != null) sb.append(" id=").append(getId());
		sb.append(")");
		return sb.toString();
	}
}

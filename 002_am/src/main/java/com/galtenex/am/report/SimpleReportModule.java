/*
 * Wraps platform objects and audit records in getter-only adapter beans and hands arrays of them
 * to JasperReports as bean-array data sources, so each report field resolves through an adapter
 * getter. createDataSource wraps IBaseObject arrays and createAuditDataSource wraps Audit arrays.
 * The audit adapter turns raw audit fields into display strings: client type codes map through the
 * static clientTypeMap, timestamps use calendarDateFormat, and actor, target and segment ids get
 * an "@userstore" suffix. Segment lookups go through the static cached object repository cr, which
 * is taken from the server context when the class loads.
 */
package com.galtenex.am.report;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IServer;
import com.galtenex.am.core.IUserStore;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.CachedObjectRepository;
import com.galtenex.am.core.impl.ServerRepository;
import com.galtenex.am.core.impl.UserStore;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.util.ReportUtil;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.AuditUtil;
import com.galtenex.am.util.ModifiedFieldUtil;
import com.galtenex.am.util.UUIDUtil;
import com.galtenex.am.util.i18n.ServerLabelManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONException;

public class SimpleReportModule {
	public static final String reportDateFormat = "E MMM dd yyyy HH:mm:ss z";
	
	/**
	 * Pattern for each AuditObjectAdapter's calendarFormat, giving 24-hour local time with no zone
	 * name.
	 */
	public static final String calendarDateFormat = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 *  以下定义需要按照ClientType的定义进行变更
	 *  @see com.galtenex.am.core.event.ClientType 
	 *   如果管理客户端的值改变，请同时更改以下的定义值
	 */

	public static final String CLIENT_TYPE_ADMIN_CONSOLE=new Integer(1).toString();
	/**
	 * Each code is the decimal string of its integer, so "1" is the admin console. These strings
	 * are the keys of clientTypeMap, which is why getClientType looks up
	 * audit.getClientType().toString().
	 */
	public static final String CLIENT_TYPE_XML_RPC=new Integer(2).toString();
	public static final String CLIENT_TYPE_RADIUS=new Integer(3).toString();
	public static final String CLIENT_TYPE_USO=new Integer(4).toString();
	public static final String CLIENT_TYPE_SSF=new Integer(5).toString();
	public static final String CLIENT_TYPE_TIU=new Integer(6).toString();
	public static final String CLIENT_TYPE_SOAP=new Integer(7).toString();	
	/**
	 * "0" is never put into clientTypeMap, so lookups for an unknown client type return null
	 * rather than a label.
	 */
	public static final String CLIENT_TYPE_UNKNOWN=new Integer(0).toString();
	
	/**
	 * Filled once in the static block below and only read afterwards, by getClientTypeValue and by
	 * AuditObjectAdapter.getClientType.
	 */
	private final static Map<String,String> clientTypeMap=new HashMap<String,String>();	
	private static final Logger log = LogManager.getLogger(SimpleReportModule.class);
	static{
		clientTypeMap.put(CLIENT_TYPE_ADMIN_CONSOLE,"Admin Console");
		clientTypeMap.put(CLIENT_TYPE_XML_RPC, "XML RPC");
		clientTypeMap.put(CLIENT_TYPE_RADIUS, "Radius");
		clientTypeMap.put(CLIENT_TYPE_USO, "USO");
		clientTypeMap.put(CLIENT_TYPE_SSF, "SSF");
		clientTypeMap.put(CLIENT_TYPE_TIU, "TIU");
		clientTypeMap.put(CLIENT_TYPE_SOAP, "SOAP");
	}

	
	/**
	 * Returns the display label for a client type code, or null for any key not in the map,
	 * including CLIENT_TYPE_UNKNOWN and null.
	 */
	public static String getClientTypeValue(String key){
		return (clientTypeMap.get(key)!=null)?clientTypeMap.get(key):null;
	}

	/**
	 * Report bean over one IBaseObject; its getters back the report fields id, name, description,
	 * objectClass and objectClassAsString. The constructor is package-private, so createDataSource
	 * builds these.
	 */
	public static class BaseObjectAdapter {
		IBaseObject bo;
		BaseObjectAdapter(IBaseObject o) { this.bo = o; }
		public String getId() {
		 	return this.bo.getId();
		}
		public String getName() {
		 	return this.bo.getName();
		}
		public String getDescription() {
		 	return this.bo.getDescription();
		}
		/**
		 * Prints a stack trace to System.err on every call, then returns the object class.
		 */
		public EnumConstant.ObjectClass getObjectClass() {
			try {
				throw new RuntimeException("");
			}catch(Exception e) {
				e.printStackTrace(System.err);
				return this.bo.getObjectClass();
			}
		}

		/**
		 * Returns the enum constant's name as plain text and, unlike getObjectClass, writes
		 * nothing to System.err.
		 */
		public String getObjectClassAsString() {
			return this.bo.getObjectClass().name();
		}
	}
	/**
	 * Report bean over one Audit record, turning its fields into strings. Each instance owns its
	 * own SimpleDateFormat, because that class keeps mutable state while formatting.
	 */
	public static class AuditObjectAdapter {
		Audit audit;
		SimpleDateFormat calendarFormat = new SimpleDateFormat(calendarDateFormat);
		boolean retrieveAttr = false;
		
		AuditObjectAdapter(Audit au) {
			this.audit = au;
		}
		
		/**
		 * Modified fields rendered without their previous values; see the three-argument overload
		 * for how the text is built.
		 */
		public String getModifiedFields(String locale, boolean isCSV) {
			return getModifiedFields(locale, isCSV, false);
		}
		
		/**
		 * Same as getModifiedFields, but each change also shows the value it replaced.
		 */
		public String getModifiedFields_WithOldValues(String locale, boolean isCSV) {
			
			return getModifiedFields(locale, isCSV, true);
		}
		
		/**
		 * Scans the audit's attribute definitions for "modifiedFields". A non-JSON attribute
		 * yields its raw string, and a JSON attribute with no value yields null. Otherwise the
		 * JSON is rendered by ModifiedFieldUtil and returned at once. A parse or lookup failure is
		 * logged and the scan goes on, so the result is the last value assigned, or "" when no
		 * such attribute exists.
		 */
		private String getModifiedFields(String locale, boolean isCSV, boolean withOldValue) {
			
			String modifiedFields = "";
			List<AuditAttribute> attributes = audit.getAttributes();
			
			search_modifiedFields: for (AuditAttribute a : attributes) {
				if(a.getName().equals("modifiedFields")) {

					if (!a.getDataType().equals(AttributeTO.DataType.JSON)) {

						modifiedFields = (String) audit.getField("modifiedFields");
						// Continuing, rather than returning, lets a later "modifiedFields"
						// attribute overwrite this value.
						continue search_modifiedFields;
					}

					String rawValue = (String) audit.getField("modifiedFields");

					try {
						
						if (rawValue == null) {
							modifiedFields = null;
							continue search_modifiedFields;
						}
							
						// getTargetClass() is this adapter's own method, so ModifiedFieldUtil
						// receives the target class's enum name, or null.
						ModifiedFieldUtil m = new ModifiedFieldUtil(rawValue, getTargetClass(), locale, isCSV);
						
						if(withOldValue)
							return m.getModifiedFields_WithOldValue();
						else
							return m.getModifiedFields_WithoutOldValue();
						
					} catch (JSONException e) {
						log.error("Failed to retrieve [ModifiedFields] JSONObject, message=" + e.getMessage(), e);
					} catch (BaseException e) {
						log.error("Failed to retrieve [ModifiedFields] JSONObject, message=" + e.getMessage(), e);
					} catch (Exception e){
						log.error("Failed to retrieve [ModifiedFields] JSONObject, message=" + e.getMessage(), e);
					}
					
				}
			}
			return modifiedFields;
		}
		
		/**
		 * Null when the field is absent, otherwise the audit's string form of its value.
		 */
		public String getAuditAttributeByName(String name){
			if(audit.getField(name)!=null){
			return audit.getFieldAsString(name);}
			return null;
		}
		
		/**
		 * Joins a multi-valued field with ", ", so {"a","b"} becomes "a, b" and an empty array
		 * becomes "". A missing field or a null array gives null.
		 */
		public String getAuditAttributeStringArrayByName(String name){

			if(audit.getField(name)!=null){
				
			String arr[]=audit.getFieldAsStringArray(name);
			StringBuilder s=new StringBuilder();
			if (arr!=null) {
			for (String arrayValue : arr) {
					if (s.length() > 0) {
						s.append(", ");
					}
					s.append(arrayValue);
				}
			       return s.toString();
			}
			
			}
			return null;
		}

		public String getTokenBatch() {
			return (String)audit.getField("tokenBatch"); 
		}
		public String getOldTokenStatus() {
			return (String)audit.getField("oldTokenStatus");
		}
		public String getOldTokenGroupId() {
			return audit.getFieldAsString("oldTokenGroupId");
		}
		
		public String getIsOffline(){
			// The offline flag is stored in the generic custom field flag1; it renders as "true",
			// "false" or null.
			Boolean isOffline=audit.getCustomFieldAsBoolean("flag1");
			return isOffline!=null?isOffline.toString():null;
		}

		public String getAppId(){
			return audit.getField("appId")!=null?(String)audit.getField("appId"):null;
		}

		public String getId() {
			
			return String.valueOf(audit.getId());
		}
		/**
		 * Resolves the stored server id through the ServerRepository cache and reports the cached
		 * server's id. The result is null when the audit has no server id or the cache has no such
		 * server.
		 */
		public String getServerId() {
			if (audit.getServerId()!=null){
				IServer s=ServerRepository.getInstance().getCompleteServerByIdIntegerFromCache(audit.getServerId());
				if(s!=null) return String.valueOf(s.getId());
		        return null;
		
			}
			return null;
		}

		/**
		 * Unlike getType below, this does no null check on the category.
		 */
		public String getCategory() {
			return audit.getCategory().name();
		}
		public String getType() {
			return audit.getType()!=null?audit.getType().name():null;
		}
		/**
		 * Formatted with calendarDateFormat. The time1 to time3 getters below give "" instead when
		 * their time is null.
		 */
		public String getReportedTime() {
			return calendarFormat.format(audit.getReportedTime());
		}
		public String getRealActorId() {
			String realActorId = null;
			
			StringBuffer  actor=new StringBuffer();
			
			if(audit.getActorId() != null && audit.getRealActorId() != null && !audit.getActorId().equals(audit.getRealActorId())){
			actor.append(audit.getRealActorId());
			actor.append("->");
			actor.append(audit.getActorId());
			actor.append("@ ");
			actor.append(audit.getRealActorUserStore());
			
			return  actor.toString();
			}
			
			if(audit.getActorId()!=null && audit.getRealActorId()!= null && audit.getRealActorId().equals(audit.getActorId())){
				
				actor.append(audit.getActorId());
			}
			
			//User@default
			String realActorUserStore=audit.getRealActorUserStore();
			
			if (realActorUserStore!=null && realActorUserStore.length()>0){
				actor.append("@");
				actor.append(realActorUserStore);
			} else {
				actor.append("@-");
			}
			realActorId=actor.toString();
			return realActorId;
		}

		public String getActorId(){
			return audit.getActorId();
		}
		
		public String getClientId() {
			return audit.getClientId();
		}
		
		/**
		 * Maps the numeric client type to its label; codes missing from clientTypeMap, such as 0,
		 * give null.
		 */
		public String getClientType(){
			if (audit.getClientType()!=null){
				return clientTypeMap.get(audit.getClientType().toString());
				}
			return null;
			
		}

		/**
		 * Returns the label of the EventResult that the stored result maps to, or null when
		 * valueOf yields no constant.
		 */
		public String getResult(){
			if (EventResult.valueOf(audit.getResult())!=null) {
			return EventResult.valueOf(audit.getResult()).getLabel();}
			
			return null;
		}

		/**
		 * Uses the stored target id, or else looks the id up from the target UUID; it returns null
		 * if that object no longer exists. Only User targets get a store suffix. That suffix is
		 * the store parsed from the UUID, DOMAIN_STORE_ID when the UUID carries no store, or "-"
		 * when there is no UUID. For example, id "u1" with no UUID gives "u1@-".
		 */
		public String getTargetId() {			
			//User@default
			String targetUserStore="";
			String targetId=null;
			if(audit.getTargetUUID()!=null){
				targetUserStore=UUIDUtil.getUserStoreId(audit.getTargetUUID());
			}
			
			if (audit.getTargetId()!=null){
				targetId=audit.getTargetId();
			}else{
				if(audit.getTargetUUID() !=null){
					try{
					targetId=AuditUtil.getBaseObjectIdByUUId(audit.getTargetUUID());
				   }catch(QueryException.ObjectNotFound e){
					   // User might have been deleted
						return null;
					}
		        }
			}
			
			
			// Compares the enum name as text, so any target class named "User" matches.
			if(audit.getTargetClass()!=null && audit.getTargetClass().name().equals("User")){
				
					if(targetUserStore!=null && targetUserStore.length()>0){ 
						targetId=new StringBuilder().append(targetId).append("@").append(targetUserStore).toString();
						
					}else{
					if(audit.getTargetUUID()!=null){
					targetId=new StringBuilder().append(targetId).append("@").append(IUserStore.DOMAIN_STORE_ID).toString();
					}else {
						targetId=new StringBuilder().append(targetId).append("@").append("-").toString();
						}
				}
		    }
			
			return targetId;
			
		}
			
		public String getTargetClass(){
			return audit.getTargetClass()!=null?audit.getTargetClass().name():null;
		}
		public String getIpAddress() {
			return audit.getActorIpAddress();
		}
		
		public String getRealActorUserStore(){
			return audit.getRealActorUserStore();
		}
		public String getSignature(){
			return audit.getSignature();
		}
		
		public String getResultCode(){
			return audit.getResultCode();
		}
		public String getExtResultCode(){
			return audit.getExtendedResultCode();
		}
		public String getModuleName(){
			/*
			 * This is the server module where the audit log entry was generated.
			 */
			return audit.getModuleName();
		}
		public String getAttr1Char16(){
			return audit.getAttr1Char16();
		}
		public String getAttr2Char16(){
			return audit.getAttr2Char16();
		}
		public String getAttr3Char32(){
			return audit.getAttr3Char32();
		}
		public String getAttr4Char32(){
			return audit.getAttr4Char32();
		}
		public String getAttr5Char64(){
			return audit.getAttr5Char64();
		}
		public String getAttr6Char64(){
			return audit.getAttr6Char64();
		}
		public String getAttr7Char64(){
			return audit.getAttr7Char64();
		}
		public String getAttr8Char128(){
			return audit.getAttr8Char128();
		}
		public String getMessage(){
			return audit.getMessage();
		}
		public String getTime1(){
			return audit.getTime1()!=null?calendarFormat.format(audit.getTime1()):"";
		}
		public String getTime2(){
			return audit.getTime2()!=null?calendarFormat.format(audit.getTime2()):"";
		}
		public String getTime3(){
			return audit.getTime3()!=null?calendarFormat.format(audit.getTime3()):"";
		}
		
		/**
		 * Returns the localized label mapped to the result code, the raw result code
		 * when no label is mapped, or "-" when there is no result code.
		 */
		public String getResultCodeName() {
			String label = null;
			if(this.audit.getResultCode() != null){
				String key = this.audit.getResultCode();
				// ReportUtil's map turns a result code into a label key, which ServerLabelManager
				// then resolves to localized text.
				label = ReportUtil.getExceptionCodeMap().get(key);
				if(label != null)
					return ServerLabelManager.getProperty(label);
				else if (this.audit.getResultCode() != null){
					return this.audit.getResultCode();
				}				
			}
			return "-";
		}
		public String getRealActorSegmentUUID() {
			return audit.getRealActorSegmentUUID();
		}
		
		/**
		 * Renders the real actor's segment as "id@store", or "-" when there is no segment UUID.
		 * UUIDs that do not contain the dummy store id are looked up in the cache. A failed lookup
		 * is logged and shown as "N.A", and an empty store part falls back to DOMAIN_STORE_ID,
		 * giving for example "N.A@" followed by the domain store id.
		 */
		public String getRealActorSegmentId() {
			String realActorSegmentUUID = this.audit.getRealActorSegmentUUID();
			
			if(realActorSegmentUUID != null && realActorSegmentUUID.length() > 0){
				String id = null;
				
				if(realActorSegmentUUID.indexOf(UserStore.DUMMY_USERSTORE_ID) == -1) {
					try {
						// cr is the outer class's static field. It is initialised when the class
						// loads, before any adapter method can run.
						id = cr.getId(EnumConstant.ObjectClass.Segment, this.audit.getRealActorSegmentUUID());
					} catch (Exception e) {
						log.warn("Real actor segment with uuid:"+this.audit.getRealActorSegmentUUID()+" not found");
					}
				
					String userStoreId = UUIDUtil.getUserStoreId(this.audit.getRealActorSegmentUUID());
					
					StringBuilder sb =
						 new  StringBuilder(id != null ? id : "N.A")
				          .append("@").append(userStoreId.length() == 0 ? IUserStore.DOMAIN_STORE_ID : userStoreId);
					
					return sb.toString();
				}
				
				// Segment of the dummy user store: the id follows the first 15 characters of the UUID
				StringBuilder sb =
					 new  StringBuilder(realActorSegmentUUID.substring(15, realActorSegmentUUID.length()))
			          .append("@").append(UserStore.DUMMY_USERSTORE_ID);
				
				return sb.toString();
			}
			return "-";
		}
		
		public String getActorSegmentUUID() {
			return this.audit.getActorSegmentUUID();
		}
		
		/**
		 * Same rendering as getRealActorSegmentId without the dummy-store branch: "id@store" with
		 * "N.A" for an unresolved id, or "-" when there is no actor segment UUID.
		 */
		public String getActorSegmentId() {
			if(this.audit.getActorSegmentUUID() != null && this.audit.getActorSegmentUUID().length() > 0){
				String id = null;
				
				try {
					id = cr.getId(EnumConstant.ObjectClass.Segment, this.audit.getActorSegmentUUID());
				} catch (Exception e) {
					log.warn("Actor segment with uuid:"+this.audit.getActorSegmentUUID()+" not found");
				}
				
				String userStoreId = UUIDUtil.getUserStoreId(this.audit.getActorSegmentUUID());
				
				StringBuffer sb = 
				 new  StringBuffer(id != null ? id : "N.A")
		         .append("@").append(userStoreId.length() == 0 ? IUserStore.DOMAIN_STORE_ID: userStoreId);
				return sb.toString();
			}
			return "-";
		}
		
		public String getTargetSegmentUUID() {
			return this.audit.getTargetSegmentUUID();
		}
		
		/**
		 * A single target segment UUID takes precedence. Otherwise each UUID in the
		 * targetSegmentUUIDs field is rendered and joined with ", ". An empty array gives "", and
		 * a missing field gives "-".
		 */
		public String getTargetSegmentId() {
			if(this.audit.getTargetSegmentUUID() != null && this.audit.getTargetSegmentUUID().length() > 0){
				return this.getSegmentIdBySegmentUUID(this.audit.getTargetSegmentUUID());
			}
			String[] targetSegUUIDs = this.audit.getFieldAsStringArray("targetSegmentUUIDs");
			StringBuilder sb = new StringBuilder();
			if(targetSegUUIDs != null) {
			    int count = 0;
			    for (String tsUUID : targetSegUUIDs) {
			    	if(count > 0){
			    		sb.append(", ");
			    	}
			    	sb.append(this.getSegmentIdBySegmentUUID(tsUUID));
			    	++count;
				}
			    return sb.toString();
			}else{
				return "-";
			}
		}
		
		/**
		 * Shared "id@store" rendering for one segment UUID: a failed cache lookup is only logged
		 * at warn level and shows as "N.A", and an empty store part becomes DOMAIN_STORE_ID.
		 */
		private String getSegmentIdBySegmentUUID(String segmentUUID) {
			StringBuilder sb = null;
			String id = null;
			try {
				id = cr.getId(EnumConstant.ObjectClass.Segment, segmentUUID);
			} catch (Exception e) {
				log.warn("segment with uuid:"+segmentUUID+" not found");
			}
			String userStoreId = UUIDUtil.getUserStoreId(segmentUUID);
			sb = new StringBuilder(id != null ? id : "N.A")
				.append("@").append(userStoreId.length() == 0 ? IUserStore.DOMAIN_STORE_ID : userStoreId);
			return sb.toString();
		}

	}
	
	/**
	 * Fetched once from the J2seServerContext singleton during class initialisation, so that
	 * context must be ready before this class is first used.
	 */
	private static CachedObjectRepository cr = J2seServerContext.getInstance().getCachedObjectRepository();
	
	/**
	 * Wraps each object, in order, in one adapter. JRBeanArrayDataSource then treats each adapter
	 * as a row whose fields are read through its getters, so field "name" calls getName.
	 */
	public static JRDataSource createDataSource(IBaseObject[] bos) {
		BaseObjectAdapter[] beans = new BaseObjectAdapter[bos.length];
		for(int i=0; i<beans.length; ++i) {
			beans[i] = new BaseObjectAdapter(bos[i]);
	    }
		return new JRBeanArrayDataSource(beans);
	}

	/**
	 * Same wrapping for audit records: one AuditObjectAdapter row per Audit, in array order.
	 */
	public static JRDataSource createAuditDataSource(Audit[] au) {
		AuditObjectAdapter[] beans = new AuditObjectAdapter[au.length];
		for(int i=0; i<beans.length; ++i) {
			beans[i] = new AuditObjectAdapter(au[i]);
	    }
		return new JRBeanArrayDataSource(beans);
	}
}

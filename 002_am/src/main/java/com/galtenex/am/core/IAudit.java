/*
 * Read-only view of one audit log entry, giving typed getters for most of its stored values and
 * string-keyed access to all of them through getField and getFieldAsStringArray. Each FIELD_
 * constant's value is a key for that generic access. Several keys have no typed getter in this
 * interface, and some getters use a different name from their key. When adding a field, a
 * maintainer therefore decides separately whether it gets a key, a getter, or both.
 */
package com.galtenex.am.core;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.server.IServerContext;

import java.util.Date;

/**
 * This interface represents an audit event object which is persisted in the Audit database. <br> <br>
 * This class defines the data model of an auditing log entry. The <code>FIELD_</code> constants name the fields
 * which can be read through <code>getField</code> and <code>getFieldAsStringArray</code>.
 *
 */

public interface IAudit extends IReadOnly,IsSerializable {
	
	/**
	 * serverName has a key but no typed getter; only serverId is read through getServerId.
	 */
	public static final String FIELD_serverId="serverId";
	public static final String FIELD_serverName="serverName";
	public static final String FIELD_id="id";
	public static final String FIELD_reportedTime="reportedTime";
	public static final String FIELD_moduleName="moduleName";
	public static final String FIELD_category="category";
	public static final String FIELD_type="type";
	public static final String FIELD_result="result";
	public static final String FIELD_resultCode="resultCode";
	/**
	 * Read through getExtendedResultCode, whose name does not match this key.
	 */
	public static final String FIELD_extResultCode="extResultCode";
	public static final String FIELD_message="message";
	public static final String FIELD_txId="txId";
	public static final String FIELD_businesskey="businesskey";
	public static final String FIELD_signature="signature";
	public static final String FIELD_actorClass="actorClass";
	public static final String FIELD_actorUUID="actorUUID";
	public static final String FIELD_actorId="actorId";
	public static final String FIELD_actorUserStore="actorUserStore";
	public static final String FIELD_actorSegmentUUID="actorSegmentUUID";
	/**
	 * Segment id and name have keys only; the actor's segment is read by getter only as
	 * getActorSegmentUUID.
	 */
	public static final String FIELD_actorSegmentId="actorSegmentId";
	public static final String FIELD_actorSegmentName="actorSegmentName";
	public static final String FIELD_actorSessionId="actorSessionId";
	/**
	 * Of the real-actor keys, only id, user store and segment UUID have getters;
	 * realActorSegmentId, realActorSegmentName and realActorSessionId are reachable only by key.
	 */
	public static final String FIELD_realActorId="realActorId";
	public static final String FIELD_realActorUserStore="realActorUserStore";
	public static final String FIELD_realActorSegmentUUID="realActorSegmentUUID";
	public static final String FIELD_realActorSegmentId="realActorSegmentId";
	public static final String FIELD_realActorSegmentName="realActorSegmentName";
	public static final String FIELD_realActorSessionId="realActorSessionId";
	/**
	 * Read through getActorIpAddress, so the key's "IP" casing differs from the getter's.
	 */
	public static final String FIELD_actorIPAddress="actorIPAddress";
	/**
	 * These five plural keys parallel actorClass, actorUUID, actorId, actorUserStore and
	 * actorSessionId, and none has a typed getter here.
	 */
	public static final String FIELD_actorClasses="actorClasses";
	public static final String FIELD_actorUUIDs="actorUUIDs";
	public static final String FIELD_actorIds="actorIds";
	public static final String FIELD_actorUserStores="actorUserStores";
	public static final String FIELD_actorSessionIds="actorSessionIds";
	public static final String FIELD_clientType="clientType";
	public static final String FIELD_clientId="clientId";
	public static final String FIELD_targetClass="targetClass";
	public static final String FIELD_targetUUID="targetUUID";
	public static final String FIELD_targetId="targetId";
	public static final String FIELD_targetUserStore="targetUserStore";
	public static final String FIELD_targetSegmentUUID="targetSegmentUUID";
	/**
	 * As with the actor, the target's segment id and name exist only as keys; getTargetSegmentUUID
	 * is the only target segment getter.
	 */
	public static final String FIELD_targetSegmentId="targetSegmentId";
	public static final String FIELD_targetSegmentName="targetSegmentName";
	public static final String FIELD_customDescription="customDescription";
	/**
	 * Each key equals the matching getter name without its get prefix, for example attr5Char64 and
	 * getAttr5Char64.
	 */
	public static final String FIELD_attr1Char16="attr1Char16";
	public static final String FIELD_attr2Char16="attr2Char16";
	public static final String FIELD_attr3Char32="attr3Char32";
	public static final String FIELD_attr4Char32="attr4Char32";
	public static final String FIELD_attr5Char64="attr5Char64";
	public static final String FIELD_attr6Char64="attr6Char64";
	public static final String FIELD_attr7Char64="attr7Char64";
	public static final String FIELD_attr8Char128="attr8Char128";
	/**
	 * The keys are flag1 to flag4, but the getters are isFlagged1 to isFlagged4.
	 */
	public static final String FIELD_flag1="flag1";
	public static final String FIELD_flag2="flag2";
	public static final String FIELD_flag3="flag3";
	public static final String FIELD_flag4="flag4";
	public static final String FIELD_number1="number1";
	public static final String FIELD_number2="number2";
	public static final String FIELD_number3="number3";
	public static final String FIELD_number4="number4";
	public static final String FIELD_time1="time1";
	public static final String FIELD_time2="time2";
	public static final String FIELD_time3="time3";
	public static final String FIELD_time4="time4";
	
	public Integer getServerId();
	
	public Long getId();
	
	public Date getReportedTime();
	
	public String getModuleName();
	
	public EnumConstant.EventCategoryTO getCategory();
	
	public EnumConstant.EventTypeTO getType();
	
	public String getResult();
	
	public String getResultCode();
	
	public String getExtendedResultCode();
	
	public String getMessage();
	
	public String getTxId();
	
	public String getSignature();
	
	public EnumConstant.ObjectClass getActorClass();
	
	public String getActorUUID();
	
	public String getActorId();
	
	public String getActorUserStore();
	
	public String getActorSegmentUUID();
	
	public String getActorSessionId();
	
	public String getActorIpAddress();
	
	public String getRealActorId();
	
	public String getRealActorUserStore();
	
	public String getRealActorSegmentUUID();
	
	public String getClientId();
	
	public Integer getClientType();
	
	public EnumConstant.ObjectClass getTargetClass();
	
	public String getTargetUUID();
	
	public String getTargetId();
	
	public String getTargetUserStore();
	
	public String getTargetSegmentUUID();
	
	public String getCustomDescription();
	
	public String getAttr1Char16();
	
	public String getAttr2Char16();
	
	public String getAttr3Char32();
	
	public String getAttr4Char32();
	
	public String getAttr5Char64();
	
	public String getAttr6Char64();
	
	public String getAttr7Char64();
	
	public String getAttr8Char128();
	
	public Long getNumber1();
	
	public Long getNumber2();
	
	public Long getNumber3();
	
	public Long getNumber4();
	
	/**
	 * Primitive boolean, so a flag reads as true or false and never as null, unlike the Long
	 * numbers and Date times around it.
	 */
	public boolean isFlagged1();
	
	public boolean isFlagged2();
	
	public boolean isFlagged3();
	
	public boolean isFlagged4();
	
	public Date getTime1();
	
	public Date getTime2();
	
	public Date getTime3();
	
	public Date getTime4();
	
	/**
	 * Gets the value of the field with the given <code>FIELD_</code> name.
	 */
	public Object getField(String fieldName);
	
	/**
	 * Gets the value of the field with the given <code>FIELD_</code> name as a string array.
	 */
	public String[] getFieldAsStringArray(String fieldName);
	
	/**
	 * Unlike the other readers, this one needs an IServerContext, so it cannot be called with only
	 * the entry in hand.
	 */
	public String[] retrieveAttributes(IServerContext serverContext);

}

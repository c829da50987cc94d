/*
 * Defines an event as a set of keyed fields plus typed accessors for its most used parts:
 * category, type, result, message, target, actor, real actor, reporter, transaction id, server,
 * id, change entries and client data. The FIELD_ constants give the key strings. setField,
 * getFieldAsString and getFieldAsObject reach any field by key, and getFieldsAsProperties returns
 * all fields as one map. Every setter except setAuditFlag returns IEvent, so calls can be chained.
 * setTarget and setActor accept any IHasUUID instead of separate values.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.ChangeEntry;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IEvent extends IsSerializable {
	/**
	 * Key strings for the event's fields, grouped into actor, real actor, target and general keys.
	 * Interface fields are implicitly static and final, so each of these is a compile-time String
	 * constant.
	 */
	public String FIELD_actorId = "actorId";

	public String FIELD_actorName = "actorName";

	public String FIELD_actorUserStore = "actorUserStore";

	public String FIELD_actorAccountUUID = "actorAccountUUID";

	public String FIELD_actorAccountId = "actorAccountId";

	public String FIELD_actorAccountName = "actorAccountName";

	public String FIELD_actorSegmentUUID = "actorSegmentUUID";

	public String FIELD_actorSegmentId = "actorSegmentId";

	public String FIELD_actorSegmentName = "actorSegmentName";

	public String FIELD_actorClass = "actorClass";

	public String FIELD_actorSession = "actorSession";

	public String FIELD_actorSessionId = "actorSessionId";

	/**
	 * The realActor keys mirror part of the actor group: there is a session id key but no class,
	 * session, IP address, UUID or version key for the real actor.
	 */
	public String FIELD_realActorId = "realActorId";

	public String FIELD_realActorName = "realActorName";

	public String FIELD_realActorUserStore = "realActorUserStore";

	public String FIELD_realActorAccountUUID = "realActorAccountUUID";

	public String FIELD_realActorAccountId = "realActorAccountId";

	public String FIELD_realActorAccountName = "realActorAccountName";

	public String FIELD_realActorSegmentUUID = "realActorSegmentUUID";

	public String FIELD_realActorSegmentId = "realActorSegmentId";

	public String FIELD_realActorSegmentName = "realActorSegmentName";

	public String FIELD_realActorSessionId = "realActorSessionId";

	public String FIELD_actorIPAddress = "actorIPAddress";

	public String FIELD_actorUUID = "actorUUID";

	public String FIELD_actorVersion = "actorVersion";

	/**
	 * Plural forms of seven actor keys. They are distinct strings, so a value stored under
	 * "actorIds" is not returned for "actorId".
	 */
	public String FIELD_actorIds = "actorIds";

	public String FIELD_actorUserStores = "actorUserStores";

	public String FIELD_actorClasses = "actorClasses";

	public String FIELD_actorSessions = "actorSessions";

	public String FIELD_actorSessionIds = "actorSessionIds";

	public String FIELD_actorUUIDs = "actorUUIDs";

	public String FIELD_actorVersions = "actorVersions";

	public String FIELD_clientId = "clientId";

	public String FIELD_clientType = "clientType";

	public String FIELD_category = "category";

	public String FIELD_message = "message";

	public String FIELD_id = "id";

	public String FIELD_reason = "reason";

	public String FIELD_reportedTime = "reportedTime";

	public String FIELD_reporter = "reporter";

	public String FIELD_result = "result";

	public String FIELD_serverId = "serverId";

	public String FIELD_serverName = "serverName";

	public String FIELD_targetId = "targetId";

	public String FIELD_targetName = "targetName";

	public String FIELD_targetClass = "targetClass";

	public String FIELD_targetSessionId = "targetSessionId";

	public String FIELD_targetUUID = "targetUUID";

	public String FIELD_targetDNUpper = "targetDNUpper";

	public String FIELD_targetUserStore = "targetUserStore";

	public String FIELD_targetAccountUUID = "targetAccountUUID";

	public String FIELD_targetAccountId = "targetAccountId";

	public String FIELD_targetAccountName = "targetAccountName";

	public String FIELD_targetSegmentUUID = "targetSegmentUUID";

	public String FIELD_targetSegmentId = "targetSegmentId";

	public String FIELD_targetSegmentName = "targetSegmentName";

	public String FIELD_targetVersion = "targetVersion";

	public String FIELD_txId = "txId";

	public String FIELD_type = "type";

	public String FIELD_resultCode = "resultCode";

	public String FIELD_extResultCode = "extResultCode";

	public String FIELD_deliverySearchKey = "deliverySearchKey";

	public String FIELD_loginModuleId = "loginModuleId";

	public String FIELD_realmId = "realmId";

	public String FIELD_eventNotificationId = "eventNotificationId";

	public String FIELD_userStoreId = "userStoreId";

	public String FIELD_modifiedFields = "modifiedFields";

	public String FIELD_applicationId = "applicationId";

	public String FIELD_privilege = "privilege";

	public String FIELD_exceptionClass = "exceptionClass";

	public String FIELD_resource = "resource";

	public String FIELD_method = "method";

	/**
	 * The constant's name starts with a capital A, but the key string itself starts with a
	 * lowercase a.
	 */
	public String FIELD_ApplicationPrivilege = "applicationPrivilege";

	/**
	 * The constant name and its value differ: the key actually stored is "tokenSerNum", so any
	 * lookup by literal text must use that spelling.
	 */
	public String FIELD_tokenSerialNum = "tokenSerNum";

	/**
	 * The key string is only "link", which is much shorter than the constant's name.
	 */
	public String FIELD_MIDLETLink = "link";

	public String FIELD_userActivationCode = "userActivationCode";

	public String FIELD_resetPasswordOption = "resetPasswordOption";

	public String FIELD_pinMailerId = "pinMailerId";

	public String FIELD_pinMailerStatus = "pinMailerStatus";

	public String FIELD_usoAppLoginTime = "usoAppLoginTime";

	public String FIELD_digitalSignature = "digitalSignature";

	public String FIELD_clearData = "clearData";

	public String FIELD_appId = "appId";

	public String FIELD_targetSegmentUUIDs = "targetSegmentUUIDs";

	public String FIELD_terminatedTokenSerialRange = "terminatedTokenSerialRange";

	public String FIELD_overwrittenTokenSerNums = "overwrittenTokenSerNums";

	public String FIELD_overwrittenTokenSerNumsRange = "overwrittenTokenSerNumsRange";

	public String FIELD_failedTokenSerNumsWithReason = "failedTokenSerNumsWithReason";

	public String FIELD_templateId = "templateId";

	public String FIELD_isOffline = "isOffline";

	public String FIELD_newPassword = "newPassword";

	/**
	 * Generic access by key. Any String is accepted as a key, and the FIELD_ constants above are
	 * the named ones.
	 */
	public IEvent setField(String key, Object value);

	public String getFieldAsString(String key);

	public Object getFieldAsObject(String key);

	public Map<String, Object> getFieldsAsProperties();

	public Date getReportedTime();

	public IEvent setCategory(EnumConstant.EventCategoryTO category);

	public EnumConstant.EventCategoryTO getCategory();

	public IEvent setType(EnumConstant.EventTypeTO type);

	public EnumConstant.EventTypeTO getType();

	public IEvent setResult(StringEnum result);

	public StringEnum getResult();

	public IEvent setMessage(String message);

	public String getMessage();

	/**
	 * setTarget takes any IHasUUID. getTargetUUID, getTargetClass and getTargetVersion have no
	 * setter of their own in this interface, so setTarget is the typed way to supply them.
	 */
	public IEvent setTarget(IHasUUID target);

	public String getTargetUUID();

	public EnumConstant.ObjectClass getTargetClass();

	public IEvent setTargetId(String targetId);

	public String getTargetId();

	public IEvent setTargetUserStore(String userStore);

	public String getTargetUserStore();

	public IEvent setTargetSegmentUUID(String targetSegmentUUID);

	public String getTargetSegmentUUID();

	/**
	 * The version is a primitive long, so unlike getId or getServerId it cannot report an absent
	 * value as null.
	 */
	public long getTargetVersion();

	public IEvent setTargetSessionId(String targetSessionId);

	public String getTargetSessionId();

	/**
	 * As with the target, the actor's UUID, class and version have getters here but no dedicated
	 * setters; setActor is the typed source for them.
	 */
	public IEvent setActor(IHasUUID actor);

	public IEvent setActorId(String actorId);

	public String getActorUUID();

	public EnumConstant.ObjectClass getActorClass();

	public String getActorId();

	public String getActorUserStore();

	public String getActorSegmentUUID();

	public IEvent setActorSegmentUUID(String segmentUUID);

	public long getActorVersion();

	public String getActorSessionId();

	public String getRealActorId();

	public IEvent setRealActorId(String realActorId);

	public IEvent setRealActorUserStore(String realActorUserStore);

	public String getRealActorUserStore();

	public IEvent setRealActorSegmentUUID(String realActorSegmentUUID);

	public String getRealActorSegmentUUID();

	public IEvent setRealActorSessionId(String realActorSessionId);

	public String getRealActorSessionId();

	public IEvent setReporter(String reporter);

	public String getReporter();

	public IEvent setTxId(String txId);

	public String getTxId();

	public IEvent setServerId(Integer serverId);

	public Integer getServerId();

	/**
	 * The id is a boxed Long, so null is a possible value for an event that has not been given
	 * one.
	 */
	public IEvent setId(Long id);

	public Long getId();

	public IEvent setChangeEntries(ChangeEntry[] changeEntries);

	public ChangeEntry[] getChangeEntries();

	public String dumpAsString();

	public String getResultCode();

	public String getExtendedResultCode();

	/**
	 * Both a String form and an int form are declared for setting the result code, and likewise
	 * for the extended code, but the getters return only Strings.
	 */
	public IEvent setResultCode(String resultCode);

	public IEvent setCode(int code);

	public IEvent setExtendedResultCode(String resultCode);

	public IEvent setExtendedCode(int code);

	/**
	 * There are two setters, one for a single session and one for a List of sessions, but the only
	 * getter returns a single ISession.
	 */
	public IEvent setActorSession(ISession actorSession);

	public IEvent setActorSessions(List<ISession> actorSessions);

	public ISession getActorSession();

	public String getActorIpAddress();

	public IEvent setActorIpAddress(String actorIpAddress);

	/**
	 * Overloaded bulk setters: one takes its fields from an IResponse, the other from a plain
	 * key-to-value map.
	 */
	public IEvent setFields(IResponse resp);

	public IEvent setFields(Map<String, Object> fields);

	public String getEventNotificationId();

	public IEvent setEventNotificationId(String eventNotificationId);

	/**
	 * Reads a field as a Password object instead of a String.
	 */
	public Password getFieldAsPassword(String key);

	public Set<String> getCustomAuditAttrNames();

	/**
	 * The client type is a boxed Integer and can therefore be null, while the client id is a
	 * String.
	 */
	public IEvent setClientType(Integer clientType);

	public IEvent setClientId(String clientId);

	public Integer getClientType();

	public String getClientId();

	public String getEventDeliveryStatusSearchKey();

	public IEvent setEventDeliveryStatusSearchKey(String eventDeliveryStatusSearchKey);

	public EnumConstant.AuditFlag getAuditFlag();

	/**
	 * setAuditFlag returns void, unlike every other setter here, so it cannot be used inside a
	 * chained call.
	 */
	public void setAuditFlag(EnumConstant.AuditFlag auditFlag);
}

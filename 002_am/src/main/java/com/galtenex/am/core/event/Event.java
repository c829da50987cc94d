/*
 * Represents one event as a flat map of named fields. Most typed getters and setters read and
 * write that one map through setField, where a null value removes the key. Actor and target
 * objects are split by the nested ActorTarget helper into id, class, UUID, user store, version and
 * segment UUID. The first object fills the singular fields, and for several actors parallel array
 * fields hold them all. evaluateActorAndSessions works out the acting and the real (impersonating)
 * actor from the sessions and fills session, client and IP fields. equals and hashCode key on
 * serverId and id, and toString builds a masked one-line summary.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IEditable;
import com.galtenex.am.core.IHasUUID;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.EnumConstant.AuditFlag;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.bean.EnumConstant.ObjectClass;
import com.galtenex.am.dto.bean.UserStoreTO;
import com.galtenex.am.infra.ChangeEntry;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Change entries, version, audit flag and the deleting flag live in plain members outside the
 * field map, so setFields, getFieldsAsProperties and the field count in dumpAsString never see
 * them.
 */
public class Event implements IEvent, IEditable {
	private static final long serialVersionUID = 1L;
	private List<ChangeEntry> changeEntries = new ArrayList<ChangeEntry>();
	/**
	 * Never holds a null value, because setField removes the key instead; a cleared field and a
	 * never-set field therefore read the same.
	 */
	private Map<String, Object> fields = new HashMap<String, Object>();
	/**
	 * Never reassigned in this class, so getVersion reports -1.
	 */
	private long version = -1;
	/**
	 * Every new event starts with the Always flag until setAuditFlag changes it.
	 */
	private AuditFlag auditFlag = AuditFlag.Always;
	private boolean isDeleting = false;

	public Event() {
	}

	/**
	 * Reporter, category, type, message and target are stored first, and then the actor, real
	 * actor and session fields are derived. Reported time, id, serverId and result stay unset
	 * until their own setters run.
	 */
	public Event(String reporter, EventCategoryTO category,
			EventTypeTO type, String message, IHasUUID target, IHasUUID actor, List<ISession> sessions) {
		setReporter(reporter);
		setCategory(category);
		setType(type);
		setMessage(message);
		setTarget(target);
		evaluateActorAndSessions(actor, sessions);
	}

	/**
	 * Passing null deletes the key rather than storing null, which is what removeFields relies on
	 * to clear fields.
	 */
	public IEvent setField(String fieldName, Object fieldValue) {
		if (fieldValue == null)
			fields.remove(fieldName);
		else
			this.fields.put(fieldName, fieldValue);
		return this;
	}
	
	public String getFieldAsString(String fieldName) {
		Object value = fields.get(fieldName);
		// Converts any stored type with String.valueOf, so a Long id of 42 reads as "42" and an
		// absent key reads as null.
		return value != null ? String.valueOf(value) : null;
	}

	public Object getFieldAsObject(String fieldName) {
		return fields.get(fieldName);
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller change this event.
	 */
	public Map<String, Object> getFieldsAsProperties() {
		return fields;
	}

	public Set<String> getCustomAuditAttrNames() {
		Set<String> customFieldNames = new HashSet<String>();
		for (String name : this.fields.keySet()) {
			// A match needs the name to start with the prefix: "custom.dept" is collected, but
			// "x.custom.dept" is not.
			if (name.indexOf("custom.") == 0) {
				customFieldNames.add(name);
			}
		}
		return customFieldNames;
	}
	/**
	 * Package-private entry point that stamps the current time, subject to the offline rule in the
	 * overload below.
	 */
	IEvent setReportedTime() {
		setReportedTime(new Date());
		return this;
	}

	private void setReportedTime(Date reportedTime) {
		// If an offline event already carries a time, that earlier time is written back and the
		// new one is dropped. isOffline must hold a Boolean, or the cast throws
		// ClassCastException.
		if (getReportedTime() != null && getFieldAsObject("isOffline") != null
				&& (Boolean) getFieldAsObject("isOffline")) {
			setField("reportedTime", getReportedTime());
		} else {
			setField("reportedTime", reportedTime);
		}
	}

	public Date getReportedTime() {
		return (Date) getFieldAsObject("reportedTime");
	}

	public String getReporter() {
		return getFieldAsString("reporter");
	}

	public IEvent setReporter(String reporter) {
		return setField("reporter", reporter);
	}

	public String getTxId() {
		return getFieldAsString("txId");
	}

	public IEvent setTxId(String txId) {
		return setField("txId", txId);
	}

	public Long getId() {
		return (Long) getFieldAsObject("id");
	}

	public IEvent setId(Long id) {
		return setField("id", id);
	}

	public Integer getServerId() {
		return (Integer) getFieldAsObject("serverId");
	}

	public IEvent setServerId(Integer serverId) {
		return setField("serverId", serverId);
	}

	public IEvent setCategory(EventCategoryTO fieldValue) {
		return setField("category", fieldValue);
	}

	public EventCategoryTO getCategory() {
		return (EventCategoryTO) getFieldAsObject("category");
	}

	public IEvent setType(EventTypeTO fieldValue) {
		return setField("type", fieldValue);
	}

	public EventTypeTO getType() {
		return (EventTypeTO) getFieldAsObject("type");
	}

	public IEvent setResult(StringEnum eventResult) {
		return setField("result", eventResult);
	}

	public StringEnum getResult() {
		return (StringEnum) getFieldAsObject("result");
	}

	public IEvent setMessage(String fieldValue) {
		return setField("message", fieldValue);
	}

	public String getMessage() {
		return getFieldAsString("message");
	}

	public IEvent setTarget(IHasUUID eventTarget) {
		// Only the first slot of the extracted arrays is used. A null target clears all six target
		// fields together, so none of them is left over from an earlier target.
		ActorTarget target = ActorTarget.extract(eventTarget != null ? TypeUtil.listSingleValue(eventTarget) : null);
		if (target == null) {
			removeFields("targetId", "targetClass", "targetUUID",
					"targetUserStore", "targetVersion", "targetSegmentUUID");
		} else {
			setField("targetId", target.ids[0]);
			setField("targetClass", target.objectClasses[0]);
			setField("targetUUID", target.uuids[0]);
			setField("targetUserStore", target.userStores[0]);
			setField("targetVersion", target.versions[0]);
			setField("targetSegmentUUID", target.segmentUUIDs[0]);
		}
		return this;
	}

	public String getTargetUUID() {
		return getFieldAsString("targetUUID");
	}

	private IEvent setTargetUUID(String targetUUID) {
		return setField("targetUUID", targetUUID);
	}

	public ObjectClass getTargetClass() {
		return (ObjectClass) getFieldAsObject("targetClass");
	}

	private IEvent setTargetClass(ObjectClass targetClass) {
		return setField("targetClass", targetClass);
	}

	public long getTargetVersion() {
		// setTarget stores a long, but reading through Number also accepts an Integer. A missing
		// version reads as -1.
		Number versionObject = (Number) getFieldAsObject("targetVersion");
		if (versionObject != null)
			return versionObject.longValue();
		else
			return -1;
	}

	private IEvent setTargetVersion(long targetVersion) {
		return setField("targetVersion", targetVersion);
	}

	public IEvent setTargetId(String targetId) {
		return setField("targetId", targetId);
	}

	public String getTargetId() {
		return getFieldAsString("targetId");
	}

	public IEvent setTargetSessionId(String sessionId) {
		return setField("targetSessionId", sessionId);
	}

	public String getTargetSessionId() {
		return getFieldAsString("targetSessionId");
	}

	public String getTargetAsString() {
		String uuid = getTargetUUID();
		ObjectClass objectClass = getTargetClass();
		String id = getTargetId();
		String sessionId = getTargetSessionId();
		// With uuid "u1", class User and id "bob", this gives "target=User:u1, targetId=bob";
		// without a UUID the result is empty even if an id is set.
		if (uuid != null) {
			return "target=" + objectClass + ":" + uuid
					+ (id != null ? ", targetId=" + id : "")
					+ (sessionId != null ? ", targetSessionId=" + sessionId : "");
		} else {
			return "";
		}
	}

	// this sets actor uuid, class and userStore based on the value passed in,
	// also sets the actor id if that is part of the actor.
	public IEvent setActor(IHasUUID eventActor) {
		return setActors(eventActor != null ? TypeUtil.listSingleValue(eventActor) : null);
	}

	/**
	 * Fills the singular actor fields from the first actor. The array fields are written only when
	 * more than one actor is given and are removed otherwise, so a later single-actor call cannot
	 * leave stale arrays.
	 */
	private IEvent setActors(List<IHasUUID> eventActors) {
		ActorTarget actors = ActorTarget.extract(eventActors);
		if (actors != null) {
			String userStore = null;
			// For the system user this overrides the store that ActorTarget derived from the UUID,
			// so the id decides the store and not the UUID.
			if (actors.ids[0] != null
					&& actors.ids[0].equals("$SYSTEM-USER")) {
				// the system user is attributed to the DOMAIN userstore
				userStore = UserStoreTO.DOMAIN_STORE_ID;
			} else {
				userStore = actors.userStores[0];
			}
			setActorId(actors.ids[0]);
			setField("actorClass", actors.objectClasses[0]);
			setField("actorUUID", actors.uuids[0]);
			setField("actorUserStore", userStore);
			setField("actorVersion", actors.versions[0]);
			setField("actorSegmentUUID", actors.segmentUUIDs[0]);
			
			// Example: three sessions give actorIds, actorClasses, actorUUIDs, actorUserStores and
			// actorVersions arrays of length 3, while actorId still holds entry 0. The array
			// entries keep the UUID-derived stores, without the system-user override.
			if (actors.size > 1) {
				setField("actorIds", actors.ids);
				setField("actorClasses", actors.objectClasses);
				setField("actorUUIDs", actors.uuids);
				setField("actorUserStores", actors.userStores);
				setField("actorVersions", actors.versions);
			}
		} else {
			setActorId(null);
			removeFields("actorClass", "actorUUID", "actorUserStore",
					"actorVersion", "actorSegmentUUID");
		}

		// Covers both the cleared case and the single-actor case, which is why the arrays are not
		// removed inside the branches above.
		if (actors == null || actors.size == 1) {
			removeFields("actorIds", "actorClasses", "actorUUIDs",
					"actorUserStores", "actorVersions");
		}
		return this;
	}

	/**
	 * Records only the id, user store and segment UUID of the first real actor. When the list is
	 * null or empty, only realActorId is cleared; the user store and segment fields keep earlier
	 * values.
	 */
	private IEvent setRealActors(List<IHasUUID> realActors) {
		ActorTarget rActors = ActorTarget.extract(realActors);
		if (rActors != null) {
			setRealActorId(rActors.ids[0]);
			String userStore = null;
			if (rActors.ids[0] != null
					&& rActors.ids[0].equals("$SYSTEM-USER")) {
				// the system user is attributed to the DOMAIN userstore
				userStore = UserStoreTO.DOMAIN_STORE_ID;
			} else {
				userStore = rActors.userStores[0];
			}
			setField("realActorUserStore", userStore);
			setField("realActorSegmentUUID", rActors.segmentUUIDs[0]);
		} else {
			setRealActorId(null);
		}
		return this;
	}

	private IEvent setRealActor(IHasUUID realActor) {
		// Wraps the actor with TypeUtil.listSingleValue without a null check, unlike setActor.
		return setRealActors(TypeUtil.listSingleValue(realActor));
	}

	public IEvent setActorId(String id) {
		return setField("actorId", id);
	}

	public String getActorUUID() {
		return getFieldAsString("actorUUID");
	}
	public ObjectClass getActorClass() {
		return (ObjectClass) getFieldAsObject("actorClass");
	}

	public String getActorId() {
		return getFieldAsString("actorId");
	}

	public String getActorUserStore() {
		return getFieldAsString("actorUserStore");
	}

	public long getActorVersion() {
		// Returns -1 when no version was stored, which matches what ActorTarget uses for actors
		// that are not IEditable.
		Number version = (Number) getFieldAsObject("actorVersion");
		if (version != null)
			return version.longValue();
		return -1;
	}

	public IEvent setActorSession(ISession session) {
		return setActorSessions(session != null ? TypeUtil.listSingleValue(session) : null);
	}

	/**
	 * The first session drives the singular session, realm, client and IP fields. Every session
	 * contributes a session id and an actor slot, and through setActorSessionIds and setActors
	 * this produces the singular and array forms together.
	 */
	public IEvent setActorSessions(List<ISession> sessions) {
		// A null or empty list clears every session-derived field and also the actor fields
		// through setActors(null).
		if (sessions == null || sessions.size() == 0) {
			removeFields("actorSession", "actorSessions", "realmId", "clientType", "clientId");
			setActorIpAddress(null);
			setActorSessionIds(null);
			setActors(null);
		} else {
			ISession session = sessions.get(0);
			setField("actorSession", session);
			setField("realmId", session.getRealmId());
			// Client id, client type and IP address come from ThreadLocalClientInfo, not from the
			// session, so they reflect the thread this call runs on.
			ThreadLocalClientInfo info = ThreadLocalClientInfo.getInstance();
			setField("clientId", info.getClientId());
			// A negative client type is treated as unknown and removes the field instead of
			// storing it.
			setField("clientType", info.getClientType() > -1 ? new Integer(info.getClientType())
					: null);
			String remoteAddr = info.getUserIPAddr();
			setActorIpAddress(remoteAddr);
			// The array of all sessions is kept only for two or more sessions; otherwise it is
			// removed so that nothing from an earlier call remains.
			if (sessions.size() > 1) {
				setField("actorSessions", sessions.toArray(new ISession[sessions.size()]));
			} else {
				removeFields("actorSessions");
			}
			List<String> sessionIds = new ArrayList<String>(sessions.size());
			List<IHasUUID> actors =  new ArrayList<IHasUUID>(sessions.size());
			// A session whose user is not identified still adds a null actor, so the session id
			// and actor arrays stay aligned by index; ActorTarget turns that null into empty
			// values and version -1.
			for(ISession i: sessions) {
				sessionIds.add(checkRemoveServerSessionId(i));
				actors.add(i.isUserIdentified() ? i.getUser() : null);
			}
			setActorSessionIds(sessionIds);			
			setActors(actors);
		}
		return this;
	}

	/**
	 * Chooses one of three paths from the first session: an impersonated session, an already-known
	 * real actor id, or the normal case. When there are several sessions, setActorSessions then
	 * rewrites the actor and session fields from all of them.
	 */
	public IEvent evaluateActorAndSessions(IHasUUID actor, List<ISession> sessions) {
		if (sessions == null || sessions.size() == 0) {
			removeFields("actorSession", "actorSessions", "realmId", "clientType", "clientId");
			setActorIpAddress(null);
			setActorSessionIds(null);
			setActors(null);
		} else {
			ISession session = sessions.get(0);
			// The impersonator becomes the real actor. The account UUID and name session
			// attributes, when present, are copied into target account fields.
			if (session != null && session.getImpersonatorUUID() != null) {
				// If this lookup returns null, the account fields are still set, but no real actor
				// or session-related field is written on this path.
				IBaseObject user = QueryUtil.getObject(
						session.getImpersonatorUUID(), false);
				String AaaSAccountUUID = session.getAttribute("accountUUID");
				String AaaSAccountName = session.getAttribute("accountName");
				if(AaaSAccountUUID != null){
					setField("targetAccountUUID", AaaSAccountUUID);
				}
				if(AaaSAccountName != null){
					setField("targetAccountName", AaaSAccountName);
				}
				if (user != null) {
					setRealActor(user);
					// if there are multiple sessions, we just pick the first
					// one
					setRealActorSessionId(checkRemoveServerSessionId(session));
					setSessionRelatedFields(session);
				}
			} else if (getRealActorId() != null
					&& getRealActorId().length() > 0) {
				// A real actor id that was set earlier is kept, and its user store is forced to
				// the dummy store. Its session id is cleared, while the session fills the actor
				// fields.
				setField("realActorUserStore", UserStoreTO.DUMMY_USERSTORE_ID);
				setRealActorSessionId(null);
				setActorSession(session);
			} else {
				// In the normal case the given actor becomes the real actor, and the session's
				// user becomes the actor through setActorSession.
				setActorSession(session);
				setRealActor(actor);
				// if there are multiple sessions, we just pick the first one
				setRealActorSessionId(checkRemoveServerSessionId(session));
			}
			// Runs after any of the three paths and rewrites the actor and session fields from the
			// whole list; the real-actor fields set above are not touched.
			if (sessions.size() > 1) {
				setActorSessions(sessions);
			}
		}
		return this;
	}
	
	// sessions of the system user are reported under a constant id
	// instead of their own session id
	private String checkRemoveServerSessionId(ISession session) {
		if (session != null) {
			if (session.getUserUUID() != null
				&& session.getUserUUID().equals("$SYSTEM-USER")) {
				return "$SYSTEM-USER";  // to make it anon
			} else {
				return session.getIId();
			}
		} else {
			return null;
		}
	}

	/**
	 * Writes realm, client id, client type and IP the same way setActorSessions does, but leaves
	 * actorSession, session ids and actors as they were.
	 */
	private void setSessionRelatedFields(ISession session) {
		setField("realmId", session.getRealmId());
		ThreadLocalClientInfo info = ThreadLocalClientInfo.getInstance();
		setField("clientId", info.getClientId());
		setField("clientType", info.getClientType() > -1 ? new Integer(info.getClientType())
				: null);
		String remoteAddr = info.getUserIPAddr();
		setActorIpAddress(remoteAddr);
	}

	public ISession getActorSession() {
		return (ISession) getFieldAsObject("actorSession");
	}

	public String getActorAsString() {
		String uuid = getActorUUID();
		ObjectClass objectClass = getActorClass();
		String id = getActorId();
		String sessionId = getActorSessionId();
		// Same format as getTargetAsString; the result is empty whenever no actor UUID is stored.
		if (uuid != null) {
			return "actor=" + objectClass + ":" + uuid
					+ (id != null ? ", actorId=" + id : "")
					+ (sessionId != null ? ", actorSessionId=" + sessionId : "");
		} else {
			return "";
		}
	}

	public ChangeEntry[] getChangeEntries() {
		// Returns a new array on each call, so callers cannot change the stored list through it.
		return changeEntries.toArray(new ChangeEntry[changeEntries.size()]);
	}

	public IEvent setChangeEntries(ChangeEntry[] changeEntries) {
		// Replaces the list, not merges into it. A null array throws NullPointerException in
		// Arrays.asList.
		this.changeEntries = new ArrayList<ChangeEntry>();
		this.changeEntries.addAll(Arrays.asList(changeEntries));
		return this;
	}

	public long getVersion() {
		return version;
	}

	public boolean isDeleting() {
		return isDeleting;
	}

	public void setDeleting(boolean isDeleting) {
		this.isDeleting = isDeleting;
	}

	/**
	 * isNew and isEditable always report false for events.
	 */
	public boolean isNew() {
		return false;
	}

	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Event))
			return false;
		Event other = (Event) obj;
		// Equal events have equal hashes, so a hash mismatch rejects early. When serverId or id is
		// missing the hash is identity-based, so two separate instances normally fail here.
		if (hashCode() != obj.hashCode())
			return false;
		Integer serverId = getServerId();
		Long id = getId();
		Integer serverId2 = other.getServerId();
		Long id2 = other.getId();
		// Null-safe comparison: both null counts as equal, and one null against one value does
		// not.
		if (serverId == null) {
			if (serverId2 != null)
				return false;
		} else if (!serverId.equals(serverId2))
			return false;
		if (id == null) {
			if (id2 != null)
				return false;
		} else if (!id.equals(id2))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		Integer serverId = getServerId();
		Long id = getId();
		// Only an event with both serverId and id gets a value-based hash, for example
		// 31*(31*1+serverId.hashCode())+id.hashCode(). Otherwise identity is used.
		if (serverId != null && id != null) {
			result = PRIME * result + serverId.hashCode();
			result = PRIME * result + id.hashCode();
		} else {
			result = super.hashCode();
		}
		return result;
	}

	/**
	 * Gives subclasses access to Object.toString, which the override below hides.
	 */
	protected String superToString() {
		return super.toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (getActorClass() != null) {
			builder.append(getActorClass() + " ");
		}
		if (getActorId() != null) {
			// The system user is printed by name without a UUID. Any other actor prints as
			// id/UUID.
			if (!getActorId().equals("$SYSTEM-USER")) {
				builder.append(getActorId() == null ? "" : getActorId());
				String actorUUID = getActorUUID();
				builder.append("/");
				// A 36-character UUID is cut to its first 10 characters plus "***"; UUIDs of 12
				// characters or fewer are printed in full.
				if (actorUUID != null && actorUUID.length() > 12) {
					builder.append(actorUUID.substring(0, 10) + "***");

				} else {
					builder.append(getActorUUID() == null ? "" : getActorUUID());
				}
			} else {
				builder.append("$SYSTEM-USER");
			}
		}
		String sesId = getActorSessionId();
		// The system-user session id is left out completely.
		if (sesId != null && !sesId.equals("$SYSTEM-USER")) {
			// An id longer than 15 characters prints as " sesId " with its first 7 characters and
			// "***". A shorter id is appended as is, with no label.
			if (sesId.length() > 15) {
				builder.append(" sesId " + sesId.substring(0, 7) + "***");
			} else {
				builder.append(sesId);
			}
			// Shown only when the real actor's session differs from the actor's, which is how
			// impersonation appears in the summary.
			if (getRealActorSessionId() != null
					&& !getRealActorSessionId().equals(sesId)) {
				builder.append(" impersonated by " + getRealActorSessionId());
			}
		}
		builder.append(" triggered event ");
		builder.append(getCategory() + "-");
		builder.append(getType());
		// The target is left out when it is the actor itself.
		if (getTargetUUID() != null && !getTargetUUID().equals(getActorUUID())) {
			String targetUUID = getTargetUUID();
			if (targetUUID != null) {
				// For a 36-character UUID this keeps characters 0–9, adds "*", then keeps
				// characters 27–35, and drops the target class. UUIDs of 28 characters or fewer
				// print with their class.
				if (targetUUID.length() > 28) {
					builder.append(" on " + targetUUID.substring(0, 10) + "*"
							+ targetUUID.substring(27));
				} else {
					builder.append(" on " + getTargetClass() + ':'
							+ getTargetUUID());
				}
				builder.append(getTargetId() == null ? ""
						: "(" + getTargetId() + ")");
			}
		}
		if (getReporter() != null) {
			builder.append(" reported by " + getReporter());
		}
		// Always appended, so an event without a result shows "result:null".
		builder.append(", result:" + getResult());
		if (getMessage() != null && getMessage().length() > 0) {
			builder.append(", msg=" + getMessage());
		}
		if (getResultCode() != null && getResultCode().length() > 0) {
			builder.append(", code=" + getResultCode());
		}
		if(getExtendedResultCode() != null && getExtendedResultCode().length() > 0) {			
			builder.append(", extCode=" + getExtendedResultCode());	
		}
		return builder.toString();
	}

	public String dumpAsString() {
		StringBuffer sb = new StringBuffer();
		// Prints only the identity string and the number of fields, never their values.
		sb.append("Event ").append(super.toString());
		sb.append(" - ").append(fields.size()).append(" fields ");
		return sb.toString();
	}

	public String getExtendedResultCode() {
		return getFieldAsString("extResultCode");
	}
	
	public String getResultCode() {
		return getFieldAsString("resultCode");
	}
	
	public IEvent setExtendedResultCode(String extendedResultCode) {
		setField("extResultCode", extendedResultCode);
		return this;
	}
	
	public IEvent setResultCode(String resultCode) {
		setField("resultCode", resultCode);
		return this;
	}
	
	public String getActorSessionId() {
		return getFieldAsString("actorSessionId");
	}

	private IEvent setActorSessionIds(List<String> sessionIds) {
		if (sessionIds == null || sessionIds.size() == 0) {
			removeFields("actorSessionId", "actorSessionIds");
		} else {
			setField("actorSessionId", sessionIds.get(0));
			if (sessionIds.size() > 1) {
				setField("actorSessionIds", sessionIds.toArray(new String[sessionIds.size()]));
			} else {
				removeFields("actorSessionIds");
			}
		}
		return this;
	}

	public String getRealActorId() {
		return getFieldAsString("realActorId");
	}

	public IEvent setRealActorId(String realActorId) {
		setField("realActorId", realActorId);
		return this;
	}

	public IEvent setRealActorUserStore(String realActorUserStore) {
		return setField("realActorUserStore", realActorUserStore);
	}

	public String getRealActorUserStore() {
		return getFieldAsString("realActorUserStore");
	}

	public String getRealActorSessionId() {
		return getFieldAsString("realActorSessionId");
	}

	public String getRealActorSegmentUUID() {
		return getFieldAsString("realActorSegmentUUID");
	}

	@Override
	public IEvent setRealActorSegmentUUID(String realActorSegmentUUID) {
		return setField("realActorSegmentUUID", realActorSegmentUUID);
	}

	public IEvent setRealActorSessionId(String realActorSessionId) {
		setField("realActorSessionId", realActorSessionId);
		return this;
	}

	public String getActorIpAddress() {
		return getFieldAsString("actorIPAddress");
	}

	public IEvent setActorIpAddress(String ipAddress) {
		setField("actorIPAddress", ipAddress);
		return this;
	}

	public IEvent setFields(IResponse response) {
		// Copies every key of the response. A key whose raw value is null removes that field from
		// this event.
		for (String key : response.getKeySet()) {
			setField(key, response.getAttributeRaw(key));
		}
		return this;
	}
	
	/**
	 * Stores the int as text, so 404 becomes "404" and is read back through getResultCode.
	 */
	public IEvent setCode(int resultCode) {
		return setResultCode(String.valueOf(resultCode));
	}
	
	public IEvent setExtendedCode(int extCode) {
		return setExtendedResultCode(String.valueOf(extCode));
	}
	
	public String getEventNotificationId() {
		return getFieldAsString("eventNotificationId");
	}

	/**
	 * Throws ClassCastException if the field holds anything other than a Password.
	 */
	public Password getFieldAsPassword(String fieldName) {
		return (Password) fields.get(fieldName);
	}

	public IEvent setEventNotificationId(String id) {
		return setField("eventNotificationId", id);
	}

	/**
	 * Clears each name through setField(null), so clearing a key that is not present does nothing.
	 */
	private IEvent removeFields(String... names) {
		if (names != null)
			for (String i : names) {
				setField(i, null);
			}
		return this;
	}
	
	/**
	 * Falls back to the domain store when UUIDUtil gives no store id that TypeUtil.stringEmpty
	 * accepts as non-empty.
	 */
	private static String getUserStoreIdFromUUID(String uuid) {
		String id = UUIDUtil.getUserStoreId(uuid);
		if (TypeUtil.stringEmpty(id, true)) {
			id = UserStoreTO.DOMAIN_STORE_ID;
		}
		return id;
	}

	/**
	 * Parallel arrays with one slot per input object, all indexed by the object's position in the
	 * list. size is the list length, and it is what decides whether callers write the array
	 * fields.
	 */
	private static class ActorTarget {
		String ids[];
		String uuids[];
		ObjectClass objectClasses[];
		String userStores[];
		String segmentUUIDs[];
		long versions[];
		int size = 0;
		private ActorTarget(int size) {
			this.size = size;
			ids = new String[size];
			uuids = new String[size];
			objectClasses = new ObjectClass[size];
			userStores = new String[size];
			versions = new long[size];
			segmentUUIDs = new String[size];
		}
		private static ActorTarget extract(List<IHasUUID> eventActors) {
			// A null or empty list yields null, which the callers take as a signal to clear their
			// fields.
			if (eventActors == null || eventActors.size() <= 0) {
				return null;
			} else {
				ActorTarget actors = new ActorTarget(eventActors.size());
				int index = 0;
				for (IHasUUID actor : eventActors) {
					if (actor != null) {
						// Only IBaseObject actors have an id; any other IHasUUID leaves the slot
						// null.
						actors.ids[index] = actor instanceof IBaseObject ? ((IBaseObject) actor).getId() : null;
						actors.objectClasses[index] = actor.getObjectClass();
						actors.uuids[index] = actor.getUUID();
						// The system-user UUID maps to the domain store. Other UUIDs get their
						// store from getUserStoreIdFromUUID, which also handles a null UUID.
						actors.userStores[index] = actor.getUUID() != null && actor.getUUID().equals("$SYSTEM-USER")
								? UserStoreTO.DOMAIN_STORE_ID : getUserStoreIdFromUUID(actor.getUUID());
						// Objects that are not IEditable get -1, the same value the version
						// getters return when nothing is stored.
						actors.versions[index] = actor instanceof IEditable ?  ((IEditable) actor).getVersion() : -1;
						// only set when the actor's parent is a segment
						actors.segmentUUIDs[index] = actor instanceof IBaseObject && actor != null && ((IBaseObject) actor).getParentObjectClass() != null && ((IBaseObject) actor).getParentObjectClass().equals(ObjectClass.Segment) && ((IBaseObject) actor).getParentUUID() != null ? ((IBaseObject) actor).getParentUUID() : null;
					} else {
						// A null input still takes a slot, so the arrays stay aligned with the
						// list that was passed in.
						actors.ids[index] = null;
						actors.objectClasses[index] = null;
						actors.uuids[index] = null;
						actors.userStores[index] = null;
						actors.versions[index] = -1;
						actors.segmentUUIDs[index] = null;
					}
					index++;
				}
				return actors;
			}
		}
		
	}

	public String getClientId()
	{
		return getFieldAsString("clientId");
	}

	@Override
	public Integer getClientType()
	{
		return (Integer) getFieldAsObject("clientType");
	}
	
	public IEvent setClientId(String clientId)
	{
		return setField("clientId", clientId);
	}

	@Override
	public IEvent setClientType(Integer clientType)
	{
		return setField("clientType", clientType);
	}
	
	@Override
	public String getEventDeliveryStatusSearchKey() {
		return getFieldAsString("deliverySearchKey");		
	}
	
	@Override
	public IEvent setEventDeliveryStatusSearchKey(String eventDeliveryStatusSearchKey) {
		return setField("deliverySearchKey", eventDeliveryStatusSearchKey);	
	}
	
	@Override
	public String getActorSegmentUUID() {
		return getFieldAsString("actorSegmentUUID");
	}

	@Override
	public IEvent setActorSegmentUUID(String actorSegmentUUID) {
		return setField("actorSegmentUUID", actorSegmentUUID);
	}
	
	@Override
	public IEvent setTargetSegmentUUID(String targetSegmentUUID) {
		return setField("targetSegmentUUID", targetSegmentUUID);
	}

	@Override
	public String getTargetSegmentUUID() {
		return getFieldAsString("targetSegmentUUID");
	}
	
	@Override
	public String getTargetUserStore() {
		return getFieldAsString("targetUserStore");
	}
	@Override
	public IEvent setTargetUserStore(String targetUserStore) {
		return setField("targetUserStore", targetUserStore);
	}
	
	@Override	
	public AuditFlag getAuditFlag() {
		return auditFlag;
	}
	
	@Override
	public void setAuditFlag(AuditFlag auditFlag) {
		this.auditFlag = auditFlag;
	}	

	@Override
	public IEvent setFields(Map<String, Object> map) {
		// Only keys that start with "custom." are copied; all other keys are ignored, and a null
		// value removes the field.
		if(map != null) {
			for(String key : map.keySet()) {
				if(key.startsWith("custom."))
					setField(key, map.get(key)); 
			}
		}
		return this; 
	}
}

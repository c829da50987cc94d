/*
 * Serves XML-RPC calls for the caller's own audit records. Each public method restores the session
 * from its token, builds an HQL query with positional '?' parameters that always includes the
 * session user's UUID, runs it through find, and turns each Audit into a map with toRecord. Any
 * failure, including bad enum names, bad numbers and wrong casts, is handed to
 * MapSerializer.handleException.
 */
package com.galtenex.am.server.xmlrpc;

import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.Audit;
import com.galtenex.am.core.event.AuditAttribute;
import com.galtenex.am.core.util.MapSerializer;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.report.ReportService;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * XML-RPC audit service (AuditService) of the clients' AuditSvc: the caller's own audit records
 * (actorUUID of the session's user) read from the audit repository's tables, as maps of the
 * AuditSimpleRecordTO and AuditRecordTO keys.
 */
public class XmlRpcAuditService {

  /**
   * Rows with equal reportedTime are ordered by serverId and then id, both descending, so ties
   * still come back in a fixed order.
   */
  private static final String ORDER_BY = " order by aud.reportedTime desc, aud.serverId desc, aud.id desc";

  /** The caller's audit records that match the AuditSearchParams criteria, newest first. */
  public Object[] queryAudits(String sessionToken, Map<String, Object> q, Map<String, String> queryOptions)
      throws XmlRpcException {
    try {
      // The session is restored first because its user UUID is the argument for the first '?' in
      // both queries.
      ISession session = Session.restore(sessionToken);
      // The actor condition is always there, so every optional clause that where appends can start
      // with " and ".
      StringBuilder hql = new StringBuilder("from Audit aud where aud.actorUUID = ?");
      List<Object> args = new ArrayList<Object>();
      args.add(session.getUserUUID());
      where(hql, args, "aud.serverId = ?", q.get("serverId_eq") == null ? null : ((Number) q.get("serverId_eq")).intValue());
      where(hql, args, "aud.id = ?", q.get("id_eq") == null ? null : ((Number) q.get("id_eq")).longValue());
      where(hql, args, "aud.category = ?", q.get("eventCategory_eq") == null ? null
          : EnumConstant.EventCategoryTO.valueOf((String) q.get("eventCategory_eq")));
      // Each type name must be an EventTypeTO constant, or valueOf throws; the names ["A", "B"]
      // append " and aud.type in (?, ?)" plus two arguments.
      if (q.get("eventType_contains") != null) {
        StringBuilder in = new StringBuilder();
        for (Object type : (Object[]) q.get("eventType_contains")) {
          // Only the first placeholder goes without a comma, so the list reads "?, ?, ?" and never
          // starts with a comma.
          in.append(in.length() == 0 ? "?" : ", ?");
          args.add(EnumConstant.EventTypeTO.valueOf((String) type));
        }
        hql.append(" and aud.type in (").append(in).append(")");
      }
      where(hql, args, "aud.reportedTime > ?", q.get("reportedTime_after"));
      where(hql, args, "aud.reportedTime < ?", q.get("reportedTime_before"));
      where(hql, args, "aud.result = ?", q.get("eventResult_eq"));
      where(hql, args, "aud.actorUUID = ?", q.get("actorUUID_eq"));
      where(hql, args, "aud.realActorId = ?", q.get("realActorId_eq"));
      where(hql, args, "aud.targetUUID = ?", q.get("targetUUID_eq"));
      // The class must name an ObjectClass constant; a null actorId adds only the class condition.
      Map<?, ?> pair = (Map<?, ?>) q.get("actorClassAndId_eq");
      if (pair != null) {
        where(hql, args, "aud.actorClass = ?", EnumConstant.ObjectClass.valueOf((String) pair.get("actorClass")));
        where(hql, args, "aud.actorId = ?", pair.get("actorId"));
      }
      // clientType arrives as a string and is parsed into an Integer, so "3" is matched as 3.
      pair = (Map<?, ?>) q.get("clientTypeAndId_eq");
      if (pair != null) {
        where(hql, args, "aud.clientType = ?", Integer.valueOf((String) pair.get("clientType")));
        where(hql, args, "aud.clientId = ?", pair.get("clientId"));
      }
      pair = (Map<?, ?>) q.get("targetClassAndId_eq");
      if (pair != null) {
        where(hql, args, "aud.targetClass = ?", EnumConstant.ObjectClass.valueOf((String) pair.get("targetClass")));
        where(hql, args, "aud.targetId = ?", pair.get("targetId"));
      }
      // The copy keeps the caller's options map unchanged when queryLimit is put in.
      Map<String, String> options = new HashMap<String, String>(queryOptions);
      // queryLimit replaces any persistence.query.limit in the options; a number such as 50 is
      // stored as the string "50".
      if (q.get("queryLimit") != null) {
        options.put("persistence.query.limit", q.get("queryLimit").toString());
      }
      // ORDER_BY goes on last, after every condition has been appended.
      List<?> audits = find(hql.append(ORDER_BY).toString(), args, options);
      Object[] records = new Object[audits.size()];
      for (int i = 0; i < records.length; i++) {
        records[i] = toRecord((Audit) audits.get(i));
      }
      return records;
    } catch (Throwable t) {
      MapSerializer.handleException(t);
      return null; // never reached
    }
  }

  /** One of the caller's audit records in full: its fields and its attributes. */
  public Map<String, Object> getAuditRecord(String sessionToken, String serverId, String id, Map<String, String> queryOptions)
      throws XmlRpcException {
    try {
      ISession session = Session.restore(sessionToken);
      List<Object> args = new ArrayList<Object>();
      // The three arguments are added in the order of the three '?' marks in the query below; a
      // non-numeric serverId or id throws NumberFormatException, which goes to the catch.
      args.add(Integer.valueOf(serverId));
      args.add(Long.valueOf(id));
      args.add(session.getUserUUID());
      // Because of the actor condition, another user's record is reported as not found, just like
      // a record that does not exist.
      List<?> audits = find("from Audit aud where aud.serverId = ? and aud.id = ? and aud.actorUUID = ?", args,
          new HashMap<String, String>(queryOptions));
      if (audits.isEmpty()) {
        throw new QueryException.ObjectNotFound("Audit record not found, serverId=" + serverId + ", id=" + id);
      }
      Audit audit = (Audit) audits.get(0);
      // The attributes are loaded here, before getAttributes is read below.
      audit.retrieveAttributes(J2seServerContext.getInstance());
      Map<String, Object> record = toRecord(audit);
      Map<String, String> attributes = new HashMap<String, String>();
      for (AuditAttribute a : audit.getAttributes()) {
        // long values are stored in parts, in partIndex order
        String value = attributes.get(a.getName());
        // Parts are joined with no separator: parts "abc" and "def" under one name give "abcdef".
        attributes.put(a.getName(), value == null ? a.getValue() : value + a.getValue());
      }
      record.put("attributes", attributes);
      return record;
    } catch (Throwable t) {
      MapSerializer.handleException(t);
      return null; // never reached
    }
  }

  /**
   * A null value means the filter was not asked for. The clause and its argument are added
   * together, so the number of '?' marks always matches args.
   */
  private static void where(StringBuilder hql, List<Object> args, String clause, Object value) {
    if (value != null) {
      hql.append(" and ").append(clause);
      args.add(value);
    }
  }

  /**
   * A null result from the report service counts as a failure; an empty list is a normal empty
   * result.
   */
  private static List<?> find(String hql, List<Object> args, Map<String, String> options) {
    List<?> result = ReportService.queryAuditAndAuditAttribute(hql, args, options);
    if (result == null) {
      throw new QueryException("Failed to query audit records");
    }
    return result;
  }

  /** The audit's fields under the AuditSimpleRecordTO keys; XML-RPC carries no nulls and no longs. */
  private static Map<String, Object> toRecord(Audit audit) {
    Map<String, Object> record = new HashMap<String, Object>();
    String[] fields = { "serverId", "id", "reportedTime", "category", "type", "result", "moduleName", "resultCode",
        "extResultCode", "message", "txId", "signature", "actorClass", "actorUUID", "actorId", "actorUserStore",
        "actorSessionId", "actorSegmentUUID", "actorIPAddress", "realActorId", "realActorUserStore",
        "realActorSessionId", "realActorSegmentUUID", "clientId", "clientType", "targetClass", "targetUUID", "targetId",
        "targetUserStore", "targetSegmentUUID" };
    // Keys match the field names except at positions 3 to 5, which become eventCategory, eventType
    // and eventResult, so the order of fields must not change.
    String[] keys = fields.clone();
    keys[3] = "eventCategory";
    keys[4] = "eventType";
    keys[5] = "eventResult";
    for (int i = 0; i < fields.length; i++) {
      Object value = xmlRpcValue(audit.getField(fields[i]));
      if (value != null) {
        // Null fields are left out. serverId and id, at positions 0 and 1, go back from their
        // string form to Integer: 42 becomes "42" and then 42, and a value above Integer.MAX_VALUE
        // makes valueOf throw.
        record.put(keys[i], i < 2 ? Integer.valueOf(value.toString()) : value);
      }
    }
    Map<String, Object> custom = new HashMap<String, Object>();
    for (String name : Audit.CUSTOM_FIELD_NAMES) {
      Object value = xmlRpcValue(audit.getCustomField(name));
      if (value != null) {
        custom.put(name, value);
      }
    }
    // customAttributes is always present, even when it is empty.
    record.put("customAttributes", custom);
    return record;
  }

  /**
   * Enums become their constant names, while Date, Boolean and null pass through. Any other value
   * becomes its string, so a Long 7 is sent as "7".
   */
  private static Object xmlRpcValue(Object value) {
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    return value == null || value instanceof Date || value instanceof Boolean ? value : value.toString();
  }
}

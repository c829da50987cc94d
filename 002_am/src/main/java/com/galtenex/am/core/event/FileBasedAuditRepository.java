/*
 * Writes each audit event as one CSV line to the "AuditLog" logger. Each line holds the built-in
 * fields in FIELDS_IN_ORDER, then the custom fields in CUSTOM_FIELDS_IN_ORDER, then a JSON array
 * of event attributes or null. Values pass through convertToString. Access is through the single
 * eager instance.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.Base64;
import com.galtenex.am.util.CSVStringWriter;
import com.galtenex.am.util.EncodingUtil;
import com.galtenex.am.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileBasedAuditRepository implements IAuditRepository {

	private static Logger log = Logger.getLogger(FileBasedAuditRepository.class);
	/**
	 * Where these lines end up depends on the log4j configuration for the "AuditLog" logger.
	 */
	private static Logger auditLog = Logger.getLogger("AuditLog");

	private static final FileBasedAuditRepository instance = new FileBasedAuditRepository();

	private final CSVStringWriter csv = new CSVStringWriter();

	/**
	 * The array order defines the CSV column layout. Reordering or inserting names shifts every
	 * later column for anyone reading the file.
	 */
	static final String[] FIELDS_IN_ORDER = new String[] { "serverId", "id", "reportedTime", "moduleName", "category",
			"type", "result", "resultCode", "extResultCode", "message", "txId", "signature", "actorClass", "actorUUID",
			"actorId", "actorUserStore", "actorSessionId", "actorSegmentUUID", "actorIPAddress", "realActorId",
			"realActorUserStore", "realActorSessionId", "realActorSegmentUUID", "clientId", "clientType", "targetClass",
			"targetUUID", "targetId", "targetUserStore", "targetSegmentUUID", "customDescription" };

	static final String[] CUSTOM_FIELDS_IN_ORDER = new String[] { "attr1Char16", "attr2Char16", "attr3Char32",
			"attr4Char32", "attr5Char64", "attr6Char64", "attr7Char64", "attr8Char128", "flag1", "flag2", "flag3",
			"flag4", "number1", "number2", "number3", "number4", "time1", "time2", "time3", "time4" };

	private FileBasedAuditRepository() {
	}

	@Override
	public void save(ISession session, IAudit audit) {
		try {
			// Capacity is 31 built-in columns, 20 custom columns and 1 attribute column, so 52 in
			// total.
			List<String> data = new ArrayList<String>(FIELDS_IN_ORDER.length + CUSTOM_FIELDS_IN_ORDER.length + 1);

			// Add all built-in fields
			for (String name : FIELDS_IN_ORDER) {
				Object value = audit.getField(name);
				data.add(convertToString(value));
			}
			// Add all custom fields
			for (String name : CUSTOM_FIELDS_IN_ORDER) {
				// Assumes the audit is an Audit. Any other IAudit fails the cast, and the catch
				// below logs that failure.
				Object value = ((Audit) audit).getCustomField(name);
				data.add(convertToString(value));
			}

			// Add event attributes
			((Audit) audit).getAttributes();
			JSONArray array = new JSONArray();
			for (AuditAttribute i : ((Audit) audit).getAttributes()) {
				array.put(i.toJSONObject(false));
			}
			// An empty attribute list still writes a null column, so every line has the same
			// column count.
			if (array.length() > 0) {
				data.add(array.toString());
			}
			else {
				data.add(null);
			}

			auditLog.info(csv.write(data.toArray(new String[data.size()])));
		}
		catch (Exception e) {
			// Any failure is logged and the event is dropped. The caller is not told.
			log.error("Failed to save audit event to file", e);
		}
	}

	public static FileBasedAuditRepository getInstance() {
		return instance;
	}

	/**
	 * Maps each value to one CSV cell. Null stays null. Strings, numbers and booleans use
	 * toString. Byte arrays become Base64 text. Dates become GMT strings. String arrays become a
	 * nested CSV string. Base objects become a class-plus-UUID reference.
	 */
	private String convertToString(Object object) {
		String output = null;
		if (object == null) {
			output = null;
		}
		else if ((object instanceof String) || (object instanceof Number) || (object instanceof Boolean)) {
			output = object.toString();
		}
		else if (object instanceof byte[]) {
			try {
				output = EncodingUtil.toString(Base64.encode((byte[]) object));
			}
			catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to encode blob, msg=" + e.getMessage(), e);
			}
		}
		else if (object instanceof JSONObject) {
			try {
				output = ((JSONObject) object).toString();
			}
			catch (Exception e) {
				throw new SystemException.JavaRuntimeException("Failed to encode blob, msg=" + e.getMessage(), e);
			}
		}
		else if (object instanceof Date) {
			output = TypeUtil.dateToGMTString((Date) object);
		}
		else if (object instanceof String[]) {
			output = csv.write((String[]) object);
		}
		else if (object instanceof IBaseObject) {
			IBaseObject bo = (IBaseObject) object;
			EnumConstant.ObjectClass oc = bo.getObjectClass();
			String uuid = bo.getUUID();
			output = UUIDUtil.getObjectClassUUIDForAttribute(oc, uuid);
		}
		else if (object != null) {
			output = object.toString();
		}
		return output;
	}
}

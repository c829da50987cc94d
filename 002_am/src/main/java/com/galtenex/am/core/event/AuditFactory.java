/*
 * Turns an event into a signed Audit. It copies actor, target and result fields, caps long text
 * fields with a shortened copy while keeping the full text as attributes, and converts selected
 * event fields into AuditAttribute parts. Construction loads a base audit spec and merges extra
 * spec files named in system properties; the spec decides which fields map to custom audit fields
 * and which become attributes. newInstance must run before build, because it sets the static id
 * counter, and each call replaces that counter for every factory.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IAudit;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AttributeTO.DataType;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.MapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Factory class to create Audit instance from an Event instance.
 * 
 */
public class AuditFactory {

	private static final Logger log = LogManager.getLogger(AuditFactory.class);
	private static Logger systemLog = Logger.getLogger("SystemLog");

	/** Prefix for audit spec file parameter name */
	public static final String PARAM_FILE_PREFIX = "file.";

	/**
	 * Static and set by newInstance, so every factory draws ids from the most recently created
	 * counter.
	 */
	private static IEventIdCounter eventIdCounter;

	/** Audit spec */
	private final AuditFieldsSpec spec;

	/**
	 * Create AuditFactory instance with specified parameters
	 * 
	 * @param auditSpecFileName
	 *            Specifies the default audit spec file that is to be loaded
	 * @param params
	 *            Additional parameters in key and value pairs (not used).
	 *            Additional audit spec files are read from the system
	 *            properties "am.audit_spec.file.N" and merged into the
	 *            default audit spec.
	 */
	private AuditFactory(String auditSpecFileName, Map<String, Object> params) {
		try {
			AuditFieldsSpec spec = AuditFieldsSpec.newInstance(auditSpecFileName);
			Map<String,String> auditSpecParams =
					MapUtil.filterByPrefix(MapUtil.toMap(System.getProperties(),
							new HashMap<String,String>()),
							"am.audit_spec.", true, false);

			// Load additional audit spec files
			int i;
			List<String> files = new ArrayList<String>();
			// Indexes 0 to 99 are tried; an absent index 0 or 1 is skipped, but the first absent
			// index from 2 on ends the scan. With file.1 and file.3 set, file.1 is merged, the
			// scan stops at 2 and file.3 is never read.
			for (i=0; i<100; ++i) {
				String param = PARAM_FILE_PREFIX+i;
				String filename = auditSpecParams.get(param);
				if (!TypeUtil.stringEmpty(filename, true)) {
					try {
						spec.mergeAll(AuditFieldsSpec.newInstance(filename));
						files.add(filename);
					} catch (Exception e) {
						// A bad extra file is logged and skipped and does not appear in the loaded
						// list.
						log.error("Failed to load audit spec file, " + filename + ". Skip it", e);
					}
				} else if (i > 1) {
					break;	// Assuming the params are in sequence
				}
			}

			this.spec = spec;
			
			log.info(files.isEmpty()? "No additional audit spec loaded":
				"Successfully loaded additional audit spec files: " + files);
		} catch (Exception e) {
			// Failures outside the per-file handling, such as loading the base spec, abort
			// construction with an unchecked exception.
			throw new SystemException.JavaRuntimeException("Failed to initialize AuditFactory, msg="
					+ e.getMessage(), e);
		}
	}

	public static AuditFactory newInstance(IServerContext serverContext,
			String auditSpecFileName, Map<String, Object> params) {
		eventIdCounter = new HibernateAuditIdCounter(
				serverContext, null);
		return new AuditFactory(auditSpecFileName, params);
	}

	/**
	 * Build an audit object base on the given event
	 * 
	 * @param event
	 *            The event instance to be processed
	 * @return Audit object
	 */
	public IAudit build(IEvent event) {
		Audit audit = new Audit();

		// Each build takes one id from the counter, even if a later step throws.
		audit.setId(eventIdCounter.getAndIncrement());
		audit.setServerId(event.getServerId());
		audit.setActorClass(event.getActorClass());
		audit.setActorUUID(event.getActorUUID());
		audit.setActorId(event.getActorId());
		audit.setActorUserStore(event.getActorUserStore());
		audit.setActorSegmentUUID(event.getActorSegmentUUID());
		audit.setActorIpAddress(event.getActorIpAddress());
		audit.setActorSessionId(event.getActorSessionId());
		audit.setCategory(event.getCategory());
		// Without a real actor id, the real-actor fields copy the actor's.
		if (event.getRealActorId() != null){
			audit.setRealActorId(event.getRealActorId());
			audit.setRealActorUserStore(event.getRealActorUserStore());
			audit.setRealActorSessionId(event.getRealActorSessionId());
			audit.setRealActorSegmentUUID(event.getRealActorSegmentUUID());
		}
		else{
			audit.setRealActorId(event.getActorId());
			audit.setRealActorUserStore(event.getActorUserStore());
			audit.setRealActorSessionId(event.getActorSessionId());
			audit.setRealActorSegmentUUID(event.getActorSegmentUUID());
		}
		
		// The reverse case: when only the real actor is known, the actor fields are taken from it,
		// so both sets end up the same.
		if(event.getActorId() == null && event.getRealActorId() != null){
			audit.setActorId(event.getRealActorId());
			audit.setActorUserStore(event.getRealActorUserStore());
			audit.setActorSessionId(event.getRealActorSessionId());
			audit.setActorSegmentUUID(event.getRealActorSegmentUUID());
		}
		
		audit.setClientId(event.getClientId());
		audit.setClientType(event.getClientType());
		List<AuditAttribute> attrs = new ArrayList<AuditAttribute>();

		// A null result leaves the audit's result unset.
		if(event.getResult() != null){
			audit.setResult(event.getResult().getEnumValue());
		}
		audit.setReportedTime(event.getReportedTime());
		audit.setTargetClass(event.getTargetClass());
		audit.setTargetUUID(event.getTargetUUID());
		audit.setTargetId(event.getTargetId());
		audit.setTargetUserStore(event.getTargetUserStore());
		audit.setTargetSegmentUUID(event.getTargetSegmentUUID());
		audit.setTxId(event.getTxId());
		audit.setType(event.getType());
		audit.setResultCode(event.getResultCode());
		audit.setExtendedResultCode(event.getExtendedResultCode());
		
		// The message and, further down, the custom description share a 256-character cap.
		handlingForTruncatedValues(attrs, 256, event.getMessage(), "message", audit, event);

		// A copy, so adding the spec entry's names below leaves Audit.ATTRIBUTE_NAMES unchanged.
		Set<String> attrNames = new HashSet<String>(Audit.ATTRIBUTE_NAMES);

		Set<String> customAttrNames = new HashSet<String>(); // for Custom Field in Audit Database

		AuditFieldsSpec.SpecEntry entry = spec.getAuditSpecEntry(event);
		if (entry != null) {
			List<AuditFieldsSpec.AuditEventFieldPair> auditToEvent = entry.getAuditToEvent();
			for (AuditFieldsSpec.AuditEventFieldPair i : auditToEvent) {
				int auditFieldLimit = getAuditFieldCharLength(i.auditField);
				Object fieldValue = event.getFieldAsObject(i.eventField);
					if(fieldValue instanceof String){
						String str = (String) fieldValue; 
						// -1 means the audit field name carries no length limit
						if(auditFieldLimit != -1 && auditFieldLimit < str.length())
						{ 
							// Four characters are cut and three dots added, so the stored value is
							// one under the limit. A limit of 10 and a 15-character string give
							// the first 6 characters plus the dots, 9 in all, while the full
							// string goes into attributes.
							String auditValue = str.substring(0, auditFieldLimit - 4).concat("..."); 
							audit.setCustomField(i.auditField, auditValue);
							attrs.addAll(createAuditAttributes(audit, i.auditField, str)); 
							systemLog.warn("Field value over length limit for audit Id:" +
							audit.getId() + ", event:" + audit.getType() + ", field:"+ i.auditField + ", value:" + fieldValue + "; truncated values will be stored in Audit Attribute" , null);
							 
						} else { 
							audit.setCustomField(i.auditField, event.getFieldAsObject(i.eventField));
						}						
					}
					else{
						audit.setCustomField(i.auditField, event.getFieldAsObject(i.eventField));	
					}			
			}
			handlingForTruncatedValues(attrs, 256, entry.getCustomDescription(), "customDescription", audit, event);
			attrNames.addAll(entry.getAttributeNames());
		}
		// The event's own list of attribute names; a null or empty set adds nothing.
		customAttrNames = event.getCustomAuditAttrNames();
		if(customAttrNames != null && customAttrNames.size() > 0){
			for (String i :customAttrNames) {
				attrs.addAll(createAuditAttributes(
						audit, i, event.getFieldAsObject(i)));
			}
		}
		
		// Names come from Audit.ATTRIBUTE_NAMES plus the spec entry's names; a field whose value
		// is null or of an unsupported type yields no attribute.
		for (String i : attrNames) {
			attrs.addAll(createAuditAttributes(
					audit, i, event.getFieldAsObject(i)));
		}
		audit.setAttributes(attrs);
		// Signing comes after setAttributes, the same order the verification task follows when it
		// attaches stored attributes before calling verify.
		audit.sign();

		return audit;
	}

	/**
	 * Create audit attribute based on the given parameters. If the field
	 * specified is not an attribute, the function will return an empty list.
	 * 
	 * @param audit
	 *            The audit instance that the attributes will be associated with
	 * @param name
	 *            Name of the attribute
	 * @param value
	 *            Value of the attribute
	 * @return List of audit attributes
	 */
	public List<AuditAttribute> createAuditAttributes(
			IAudit audit, String name, Object value) {
		// The value's runtime type picks the data type. Strings, enum names and JSON objects are
		// cut into parts of AuditAttribute.MAX_STRING_LENGTH characters as CLOB or JSON, while
		// string and enum arrays give one MULTISTRING attribute per element. Null and other types
		// give an empty list, as does a string that breakToParts treats as empty.
		List<AuditAttribute> result;
		if (value instanceof String) {
			DataType dataType = DataType.CLOB;
			List<String> parts = breakToParts((String)value);
			result = createAuditAttributes(audit, name, dataType, parts);
		} else if (value instanceof String[]) {
			DataType dataType = DataType.MULTISTRING;
			result = createAuditAttributes(audit,
					name, dataType, Arrays.asList((String[]) value));
		} else if (value instanceof Enum) {
			DataType dataType = DataType.CLOB;
			List<String> parts = breakToParts(((Enum<?>)value).name());
			result = createAuditAttributes(audit, name, dataType, parts);
		} else if (value instanceof Enum[]) {
			DataType dataType = DataType.MULTISTRING;
			result = createAuditAttributes(audit, name, dataType, 
					TypeUtil.toStringList(Arrays.asList((Enum<?>[]) value)));
		} else if(value instanceof JSONObject){
			DataType dataType = DataType.JSON;
			List<String> parts = breakToParts(value.toString());
			result = createAuditAttributes(audit, name, dataType, parts);			
		}
		else {
			// An immutable empty list; callers here only read it through addAll.
			result = Collections.emptyList();
		}

		if (log.isTraceEnabled()) {
			log.trace(result.size() + " audit attributes created for name="
					+ name);
		}

		return result;
	}
	
	/**
	 * A null or zero-length value leaves the field unset. Above the limit, the audit field gets a
	 * shortened copy and the full text is added to attrs: with the limit 256, a 300-character
	 * message is stored as its first 252 characters plus three dots, 255 in all.
	 */
	private void handlingForTruncatedValues(List<AuditAttribute> attrs, int auditFieldLimit, String fieldValue, String auditfieldName, Audit audit, IEvent event){
		if(fieldValue != null && fieldValue.length()>0){
			if(auditFieldLimit < fieldValue.length()) { 
				String auditValue = fieldValue.substring(0, auditFieldLimit - 4).concat("...");
				audit.setField(auditfieldName, auditValue);
				attrs.addAll(createAuditAttributes(audit, auditfieldName, fieldValue)); 
				systemLog.warn("Field value over length limit for audit Id:" +
						audit.getId() + ", event:" + audit.getType() + ", field:"+ auditfieldName + ", value:" + fieldValue + "; truncated values will be stored in Audit Attribute" , null);			
			} else { 
				audit.setField(auditfieldName, fieldValue); 
			}
		}
	}
	
	/**
	 * Reads the limit from the digits after the first "Char" in the name: a name ending in Char256
	 * gives 256, and a name without Char gives -1. Any non-digit text after Char makes the Integer
	 * constructor throw NumberFormatException.
	 */
	private int getAuditFieldCharLength(String fieldName){
		if(fieldName != null){
			int length = fieldName.indexOf("Char");
			if(length != -1){
				String digits = fieldName.substring(length + 4, fieldName.length()); 
				return new Integer(digits);
			}
		}
		return -1;
	}

	/**
	 * Wraps each part in an attribute tied to the audit's server id and id; the position in the
	 * list becomes the part index, counting up from 0, and null parts give an empty list.
	 */
	private List<AuditAttribute> createAuditAttributes(IAudit audit,
			String name, DataType dataType, List<String> parts) {
		if (parts == null)
			return Collections.emptyList();

		List<AuditAttribute> result = new ArrayList<AuditAttribute>(parts
				.size());
		int index = 0;
		for (String i : parts) {
			// auditId is passed as a long, so ids above Integer.MAX_VALUE keep their value.
			AuditAttribute attr = new AuditAttribute(audit.getServerId().intValue(), audit
					.getId().longValue(), name, index, dataType, i);
			result.add(attr);
			++index;
		}

		return result;
	}

	private static List<String> breakToParts(String string) {
		return breakToParts(string, AuditAttribute.MAX_STRING_LENGTH);
	}

	private static List<String> breakToParts(String string, int length) {
		List<String> result = new ArrayList<String>();
		// An empty input gives null rather than an empty list, which the caller treats as no
		// attributes.
		if (TypeUtil.stringEmpty(string, false)) {
			return null;
		}
		
		// Each pass takes up to length characters and the last part keeps the remainder: 31
		// characters with length 10 give parts of 10, 10, 10 and 1.
		for (int index = 0; index < string.length();) {
			int lastIndex = index + length;
			if (lastIndex > string.length()) {
				lastIndex = string.length();
			}
			result.add(string.substring(index, lastIndex));
			index = lastIndex;
		}
		return result;
	}

	/**
	 * Prints the 31-character example split into four parts of 10, 10, 10 and 1 characters.
	 */
	public static void main(String[] args) {
		System.out.println(breakToParts("1234567890123456789012345678901",10));
	}

}

package com.galtenex.am.core.event;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant.EventCategoryTO;
import com.galtenex.am.dto.bean.EnumConstant.EventType;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.FileUtil.LoadedFile;
import com.galtenex.am.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class stores audit specification configuration from XML file. Moreover,
 * this class can be used in memory WITHOUT any database dependency.
 */
public final class AuditFieldsSpec {

	private static final Logger log = LogManager.getLogger(AuditFieldsSpec.class);

	/**
	 * All specs. Make it as synchronized map because this is the common
	 * read/write for particularly merging
	 */
	private final Map<EventCategoryTypePair, SpecEntry> allSpecs = Collections
			.synchronizedMap(new HashMap<EventCategoryTypePair, SpecEntry>());

	/**
	 * Max limit for custom description
	 */
	private static final int MAX_CUSTOM_DESC_LENGTH = 256;

	/** Root node name of the audit spec XML */
	public static final String ROOT_ELEMENT_NAME = "audit-spec";

	/** "field" attribute of audit spec XML */
	public static final String ATTRIBUTE_FIELD = "field";
	/** "inherit" attribute of audit spec XML */
	public static final String ATTRIBUTE_INHERIT = "inherit";
	/** Node node name for event's custom attribute */
	public static final String NODE_ATTRIBUTE = "attribute";

	// indicates AaaS audit specification file
	public static final String AAAS_AUDIT_SPEC_FILE_NAME = "aaas-audit-spec.xml";
	/**
	 * Static, so it is shared by every instance and is set by whichever newInstance call ran last.
	 * mergeAll reads it when deciding whether a non-custom entry that is new keeps its field
	 * mappings.
	 */
	private static boolean isAaaS = false;

	/**
	 * Root XML element node
	 */
	private Element root;

	private AuditFieldsSpec(InputStream specStream) {
		initialize(specStream);
	}

	// //////////////////
	// PUBLIC STATIC
	// //////////////////
	/**
	 * Load spec from given auditSpecFileName. This method will lookup the file
	 * with given auditSpecFileName as is. In other words, this method will not
	 * lookup conf folder for the file, thereby auditSpecFileName should provide
	 * the full path or loadable resource
	 * 
	 * @param auditSpecFileName
	 *            A file name to lookup, which can be a file path, or a loadable
	 *            resource (specified by FileUtil)
	 * @return Loaded AuditFieldsSpec
	 */
	public static AuditFieldsSpec newInstance(String auditSpecFileName) throws IOException {
		LoadedFile file = FileUtil.getFileInputStream(auditSpecFileName, null);
		if (file == null) {
			throw new SystemException.JavaRuntimeException(
					"Audit specification file cannot be found, auditSpecFileName=" + auditSpecFileName);
		} else
			try {
				log.info("Audit specification file " + auditSpecFileName + " is loaded from: " + file.fullPath);
				// The match is made on the trimmed name as given, so a path such as
				// "conf/aaas-audit-spec.xml" does not count as the AaaS spec.
				if (auditSpecFileName.trim().equals(AAAS_AUDIT_SPEC_FILE_NAME)) {
					isAaaS = true;
				} else {
					isAaaS = false;
				}
				return new AuditFieldsSpec(file.stream);
			} finally {
				// The stream is closed here even when parsing throws. The spec is fully built
				// inside the constructor, so nothing reads the stream after this.
				file.stream.close();
			}
	}

	// ////////////////
	// PRIVATE/PROTECTED
	// ////////////////
	/**
	 * Parses the audit spec XML from given stream and builds the spec entries.
	 */
	public void initialize(InputStream specStream) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// the spec file needs no external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(specStream);

			root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			// Only direct children of the root are scanned. Each one whose name is accepted by
			// EventCategoryTO.valueOf becomes a category.
			constructSpecEntry(list);
			try {
				// Note that if dump method fails, the exception can be
				// suppressed
				// as it does not
				// really matter. hence, push to trace level
				if (log.isTraceEnabled()) {
					log.trace("Done initialization, dump audit specification: " + dump());
				}
			} catch (Exception e) {
				// A failure in the trace dump is logged and dropped, so it never fails
				// initialization.
				log.info("Failed to dump audit specification, msg=" + e.getMessage(), e);
			}
		} catch (Exception e) {
			// Every parse or build error, including an element name that valueOf rejects, is
			// rethrown as an unchecked exception.
			throw new SystemException.JavaRuntimeException(
					"Failed to load attribute UI definitions, msg=" + e.getMessage(), e);
		}
	}

	private void constructSpecEntry(NodeList list) {
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element) {
				Element el = (Element) n;
				EventCategoryTO category = EventCategoryTO.valueOf(el.getNodeName());
				if (category != null) {
					// first, get "All" event
					constructSpecEntry(category, el);
				}
			}
		}
	}

	private void constructSpecEntry(EventCategoryTO category, Element element) {
		// Must add the "All" first because the order of nodes are not reliable
		// now. Also merge the "All" event definitions
		// if those are defined in audit UiSpec definition file
		NodeList allList = element.getElementsByTagName(EventTypeTO.All.name());
		if (allList != null && allList.getLength() > 0) {
			Node n = allList.item(0);
			if (n instanceof Element) {
				Element el = (Element) n;
				constructSpecEntry(category, EventTypeTO.All, el);
			}
		}

		// then get the rest of the type nodes
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element) {
				Element el = (Element) n;
				EventTypeTO type = EventTypeTO.valueOf(el.getNodeName());
				// "All" is skipped here because it was already added above, and adding it again
				// would replace that entry.
				if (type != null && !EventTypeTO.All.equals(type)) {
					constructSpecEntry(category, type, el);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void constructSpecEntry(EventCategoryTO category, EventTypeTO type, Element el) {
		String inherit = el.getAttribute(ATTRIBUTE_INHERIT);
		// A missing or blank "inherit" attribute means inherit. Any value other than "true"
		// (ignoring case) turns inheritance off.
		boolean isInherit = TypeUtil.stringEmpty(inherit, true) ? true : Boolean.parseBoolean(inherit.trim());

		Map<String, String> auditToEvent = new HashMap<String, String>();
		Set<String> attrNames = new HashSet<String>();

		// if inheritable, start from the 'All' entry of the category
		if (isInherit && !EventTypeTO.All.equals(type)) {
			SpecEntry all = allSpecs.get(SpecEntry.getCategoryTypeKey(category, EventTypeTO.All));
			if (all != null) {
				auditToEvent.putAll(all.getAuditToEventAsMap());
				attrNames.addAll(all.getAttributeNames());
			}
		}

		NodeList list = el.getChildNodes();
		for (int j = 0; j < list.getLength(); j++) {
			Node childNode = list.item(j);
			if (childNode instanceof Element) {
				Element childEl = (Element) childNode;
				String name = childEl.getNodeName();
				String field = childEl.getAttribute(ATTRIBUTE_FIELD);
				// A child element with no "field" attribute is ignored completely, even an
				// "attribute" node.
				if (TypeUtil.stringEmpty(field, true)) {
					continue;
				}
				// if name is 'attribute', it is not a field, but a custom
				// "audit attribute name". thus, it is just recorded on attrName
				// set
				if (NODE_ATTRIBUTE.equalsIgnoreCase(name)) {
					attrNames.add(field.trim());
				} else {
					// If the same audit name appears twice under one node, the later one wins.
					auditToEvent.put(name, field.trim());
				}
			}
		}

		addEntry(new SpecEntry(category, type, Collections.unmodifiableMap(auditToEvent),
				Collections.unmodifiableSet(attrNames), isInherit));

	}

	/**
	 * Enforce synchronization here.
	 * 
	 * @param entry
	 */
	private synchronized void addEntry(SpecEntry entry) {
		EventCategoryTypePair categoryTypeKey = entry.getCategoryTypeKey();
		allSpecs.put(categoryTypeKey, entry);
	}

	/**
	 * As Event follows the "All" inheritance logic, 'All' spec entry is
	 * returned if no proper match is available; null if neither exists.
	 * 
	 * @param event
	 *            A given event for audit spec look up
	 * @return {@link SpecEntry} instance for given event
	 */
	public SpecEntry getAuditSpecEntry(IEvent event) {
		Preconditions.ensureParametersNotNull(event);
		EventCategoryTO category = event.getCategory();
		EventTypeTO type = event.getType();
		Preconditions.checkNull(category, "Event category should not be NULL");
		Preconditions.checkNull(type, "Event type should not be NULL");

		// An exact category and type match is tried first. Otherwise the category's "All" entry is
		// used, and null is returned when neither exists.
		SpecEntry entry = allSpecs.get(SpecEntry.getCategoryTypeKey(category, type));
		if (entry == null) {
			entry = allSpecs.get(SpecEntry.getCategoryTypeKey(category, EventTypeTO.All));
		}

		return entry;
	}

	/**
	 * Merges the entries of given spec into this one.
	 * 
	 * @param auditSpec
	 */
	public void mergeAll(AuditFieldsSpec auditSpec) {
		if (auditSpec == null) {
			return;
		}

		for (SpecEntry entry : auditSpec.allSpecs.values()) {
			SpecEntry oldEntry = allSpecs.get(entry.getCategoryTypeKey());
			// event type 'All' may only be merged for custom categories
			if (!entry.category.isCustom() && entry.type == EventTypeTO.All) {
				throw new IllegalArgumentException(
						"Custom audit spec is now allowed to merge event type 'All' for any product's event category");
			}

			SpecEntry mergedEntry;
			if (oldEntry == null) {
				if (entry.category.isCustom()) {
					// A custom entry with no existing counterpart is taken as it is, including its
					// field mappings.
					mergedEntry = entry;
				} else {
					// if AaaS, keep the field mappings of the given entry
					if (isAaaS) {
						mergedEntry = new SpecEntry(entry.category, entry.type, entry.auditToEventMap, entry.attrNames,
								true);
					} else {
						// A new non-custom entry keeps only its attribute names. Its field
						// mappings are dropped unless the AaaS spec was loaded last. The entry is
						// always marked as inheriting.
						mergedEntry = new SpecEntry(entry.category, entry.type, new HashMap<String, String>(0),
								entry.attrNames, true);
					}
				}
			} else {
				// For custom categories, the incoming mappings are merged in, but the existing
				// ones win on conflicting keys. For product categories, only the existing mappings
				// are kept. Attribute names are always unioned.
				mergedEntry = oldEntry.mergeCopy(entry, entry.category.isCustom());
			}

			if (oldEntry == null) {
				log.info("Added spec: " + mergedEntry);
			} else {
				log.info("Merged spec: " + mergedEntry);
			}

			// This write goes through the synchronized map but is not done through addEntry, so it
			// does not take the instance lock.
			allSpecs.put(mergedEntry.getCategoryTypeKey(), mergedEntry);
		}
	}

	public String dump() {
		StringBuffer sb = new StringBuffer();
		List<EventCategoryTypePair> keys = new ArrayList<EventCategoryTypePair>(allSpecs.keySet());
		// Keys are sorted only so the dump output is stable and readable.
		Collections.sort(keys, EventCategoryTypePair.ALL_COMES_FIRST);
		for (EventCategoryTypePair key : keys) {
			SpecEntry entry = allSpecs.get(key);
			if (entry != null) {
				sb.append("\n    ").append(entry);
			}
		}
		return sb.toString();
	}

	// ///////////////
	// INNER CLASSES
	// ///////////////

	/**
	 * Pair of an audit field name and the event field name it is taken from.
	 */
	public static final class AuditEventFieldPair {
		/**
		 * This throws NullPointerException if either audit field is null. SpecEntry always
		 * supplies map keys, and those come from XML element names.
		 */
		static final Comparator<AuditEventFieldPair> BY_AUDIT_FIELD = new Comparator<AuditEventFieldPair>() {
			@Override
			public int compare(AuditEventFieldPair o1, AuditEventFieldPair o2) {
				// Note that auditField name must be filled in for comparison
				return o1.auditField.compareTo(o2.auditField);
			}
		};

		public final String auditField;
		public final String eventField;

		public AuditEventFieldPair(String auditField, String eventField) {
			this.auditField = auditField;
			this.eventField = eventField;
		}

		@Override
		public String toString() {
			return auditField + "=" + eventField;
		}
	}

	/**
	 * A class to store audit field specifications within a
	 * {@link EventCategoryTO} and {@link EventTypeTO}.
	 * 
	 */
	public static final class SpecEntry {

		final EventCategoryTO category;
		final EventTypeTO type;

		final Map<String, String> auditToEventMap;

		/**
		 * This holds the same pairs as auditToEventMap, sorted by audit field name and
		 * unmodifiable.
		 */
		final List<AuditEventFieldPair> auditToEvent;

		final Set<String> attrNames;
		final boolean isInherit;

		final String description;

		/**
		 * @param category
		 * @param type
		 */
		SpecEntry(EventCategoryTO category, EventTypeTO type, Map<String, String> auditToEventMap,
				Set<String> attrNames, boolean isInherit) {
			if (category == null || type == null) {
				throw new IllegalArgumentException("category and type should not be NULL nor empty");
			}
			this.category = category;
			this.type = type;
			this.auditToEventMap = auditToEventMap;
			this.attrNames = attrNames;
			this.isInherit = isInherit;
			final StringBuffer sb = new StringBuffer();
			{
				// The description follows the map's iteration order, not the sorted order of the
				// pairs.
				List<AuditEventFieldPair> auditToEventTemp = new ArrayList<AuditEventFieldPair>(auditToEventMap.size());
				boolean isFirst = true;
				for (Map.Entry<String, String> entry : auditToEventMap.entrySet()) {
					auditToEventTemp.add(new AuditEventFieldPair(entry.getKey(), entry.getValue()));

					if (isFirst) {
						isFirst = false;
					} else {
						sb.append(", ");
					}
					// build description while collecting the pairs
					sb.append(entry.getKey()).append("=").append(entry.getValue());
				}
				Collections.sort(auditToEventTemp, AuditEventFieldPair.BY_AUDIT_FIELD);
				auditToEvent = Collections.unmodifiableList(auditToEventTemp);
			}

			if (sb.length() <= MAX_CUSTOM_DESC_LENGTH) {
				description = sb.toString();
			} else {
				log.warn("Audit's custom description for " + category + "-" + type + " is more than max limit of "
						+ MAX_CUSTOM_DESC_LENGTH + "; thus, it will be cropped. customDescription=" + sb.toString());
				// The description is cut to 256 characters, which can split a "name=value" pair in
				// the middle. For example, 300 characters of pairs become their first 256.
				description = sb.substring(0, MAX_CUSTOM_DESC_LENGTH);
			}
		}

		/**
		 * This method assumes given spec entry is child specification, which
		 * has SAME category + event types.
		 * 
		 * @param entry
		 */
		SpecEntry mergeCopy(SpecEntry entry, boolean mergeAll) {
			if (entry.category != category || entry.type != type) {
				throw new IllegalArgumentException(
						"Event category and type do not match. Only allow merging of the same category and type");
			}

			Map<String, String> auditToEventMap = new HashMap<String, String>();
			// Entries are put from the argument first and from this entry second, so this entry's
			// values override on duplicate keys.
			if (mergeAll) {
				auditToEventMap.putAll(entry.auditToEventMap);
			}
			auditToEventMap.putAll(this.auditToEventMap);

			Set<String> attrNames = new HashSet<String>(entry.attrNames);
			attrNames.addAll(this.attrNames);
			// The result keeps this entry's inherit flag and ignores the argument's.
			return new SpecEntry(category, type, Collections.unmodifiableMap(auditToEventMap),
					Collections.unmodifiableSet(attrNames), isInherit);
		}

		EventCategoryTypePair getCategoryTypeKey() {
			return getCategoryTypeKey(category, type);
		}

		public List<AuditEventFieldPair> getAuditToEvent() {
			return auditToEvent;
		}

		Map<String, String> getAuditToEventAsMap() {
			return auditToEventMap;
		}

		Set<String> getAttributeNames() {
			return attrNames;
		}

		public String getCustomDescription() {
			return description;
		}

		@Override
		public String toString() {
			return category + "-" + type + (category.isCustom() ? ", a custom category" : "") + ", auditToEvent="
					+ auditToEvent + ", audit attributes=" + attrNames + ", description=" + description;
		}

		static EventCategoryTypePair getCategoryTypeKey(EventCategoryTO category, EventTypeTO type) {
			return EventCategoryTypePair.valueOf(category, type);
		}
	}

	public static void main(String[] args) throws Exception {
		AuditFieldsSpec spec = AuditFieldsSpec.newInstance("audit-spec.xml");
		System.out.println(spec.dump());
		// Each event built here is only filled in. It is never looked up against the spec.
		IEvent event = new Event(null, EventCategoryTO.Persistence, EventType.Persistence.Add, null, null, null, null);
		event.setField("targetClass", "testClass");
		event.setField("targetUuid", "testUUID");
		event.setField("badLoginNum", "test_badLoginNum");
		event.setField("totalRecords", "test_totalRecords");
		event.setField("modifiedRecords", "test_modifiedRecords");

		event = new Event(null, EventCategoryTO.Persistence, EventType.Persistence.Modify, null, null, null, null);
		event.setField("targetClass", "testClass");
		event.setField("targetUuid", "testUUID");
		event.setField("badLoginNum", "test_badLoginNum");
		event.setField("totalRecords", "test_totalRecords");
		event.setField("modifiedRecords", "test_modifiedRecords");
	}

}

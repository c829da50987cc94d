/*
 * Parses an XML UI definition file into PanelDefinition objects keyed by each panel's getName(),
 * and tracks the file's modification time so that changes can be detected. A constructor obtains a
 * stream and initialize parses it with DOM. constructPanelDef then walks the class elements and
 * hands their tabs, handlers, templates and infos children to the nested construct methods, each
 * of which first copies an element's attributes into a String map. The class-path constructor also
 * saves the resource's file path and modification time, which isStale later compares against the
 * file on disk; getUIDefinitionsReader uses isStale to swap a cached reader for a freshly built
 * one. dump renders the loaded map as indented text for trace logging.
 */
package com.galtenex.am.util;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.ui.AttributesTabDefinition;
import com.galtenex.am.dto.ui.EntryDefinition;
import com.galtenex.am.dto.ui.FieldDefinition;
import com.galtenex.am.dto.ui.HandlerPanelDefinition;
import com.galtenex.am.dto.ui.InfoDefinition;
import com.galtenex.am.dto.ui.PanelDefinition;
import com.galtenex.am.dto.ui.TemplatePanelDefinition;
import com.galtenex.am.dto.ui.TextDefinition;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UIDefinitionsReader {
    private static final Logger log = LogManager.getLogger(UIDefinitionsReader.class);
	public final static String ROOT_ELEMENT_NAME = "field-definitions";
	public final static String NODE_CLASS = "class";
	public final static String NODE_HANDLER = "handler";
	public final static String NODE_TEMPALTE = "template";
	public final static String NODE_FIELD = "field";
	public final static String NODE_TEXT = "text";
	public final static String NODE_TABS = "tabs";
	public final static String NODE_INFOS = "infos";
	public final static String NODE_INFO = "info";
	public final static String NODE_ATTRIBUTES_TAB = "attributes-tab";
	public final static String NODE_HANDLERS = "handlers";
	public final static String NODE_TEMPLATES = "templates";
	/**
	 * <root>
	 */
	private Element root;
	/**
	 * Replaced by a new map on every initialize call; when two class elements yield the same name,
	 * the later one overwrites the earlier.
	 */
	private Map<String,PanelDefinition> defsMap;

    private String source;
    /**
     * File path of the resource URL, used only to read the modification time; it stays null when
     * the stream constructor is used.
     */
    private String actualSource;
    /**
     * Stays 0 until a time is read; Long.MAX_VALUE, set after any error, turns off reloading
     * because no file time can be greater.
     */
    private AtomicLong sourceLastModified = new AtomicLong(0L);
    /**
     * Time of the last check that found the file unchanged; isStale uses it to space out disk
     * checks.
     */
    private AtomicLong lastCheck = new AtomicLong(0L);

    /**
     * Cached reader guarded by two locks: this for first creation, uidefsLock for replacement.
     */
    private UIDefinitionsReader uidefs;
    private Object uidefsLock = new Object();

    /**
     * Creates the cached reader on first use, with a second null check inside the lock so only one
     * thread builds it. If that reader reports stale, the reader == uidefs test lets only the
     * first thread that saw the old instance rebuild it; threads arriving after the swap skip the
     * rebuild. If the rebuild throws, the old reader is kept, and because isStale does not advance
     * lastCheck on a stale result, the next call tries again.
     */
    private UIDefinitionsReader getUIDefinitionsReader() {
        if (uidefs == null) {
            synchronized(this) {
                if (uidefs == null) {
                    log.debug("Initializing field definitions");
                    uidefs = new UIDefinitionsReader("field-definitions.xml");
                    log.info("Field definitions initialized, instance=" + uidefs);
                }
            }
        }
        UIDefinitionsReader reader = uidefs;
        if (reader.isStale()) {
            synchronized (uidefsLock) {
                if (reader == uidefs) {
                    log.info("Stale field definitions, reloading");
                    log.debug("Initializing field definitions");
                    try {
                        reader = new UIDefinitionsReader("field-definitions.xml");
                        uidefs = reader;
                    } catch (Throwable t) {
                        log.warn("Failed to reload field definitions, msg=" + t.getMessage(), t);
                    }
                    log.info("Field definitions initialized, instance=" + uidefs);
                }
            }
        }
        return uidefs;
    }

	/**
	 * A missing resource yields a null stream, which DocumentBuilder.parse rejects, so
	 * construction fails with the wrapped runtime exception from initialize.
	 */
	public UIDefinitionsReader(String definitionFile)  {
        source = definitionFile;

		InputStream input = getClass().getClassLoader().getResourceAsStream(definitionFile);

        try {
            initialize(input);

            // Save file modification time
            try {
                // If this lookup fails, sourceLastModified stays 0 and actualSource may stay null;
                // the first later check then fails inside getLastModifiedTime, which sets
                // Long.MAX_VALUE and ends reloading.
                URL url = getClass().getClassLoader().getResource(definitionFile);
                actualSource = url.getFile();
                // For a resource packed inside an archive, File.lastModified gives 0, so the saved
                // time is 0, later reads also give 0, and 0 < 0 never reports stale.
                sourceLastModified.set(getLastModifiedTime());
            } catch (Throwable t) {
                log.warn("Exception when getting last modified time of the UI definition file; thus, the auto reload is disabled. msg=" + t.getMessage(), t);
            }
        } finally {
            // Runs even when initialize throws; a failed close is only logged.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                    log.info("Exception when closing UI definition file, msg=" + t.getMessage(),t);
                }
            }
        }

        // The dump is built only when trace logging is on, and a failure while dumping does not
        // fail construction.
        try {
            if (log.isTraceEnabled()) {
                log.trace("Done initialization, dump definitions: " + dump());
            }
        } catch (Exception e) {
            log.info("Failed to dump definitions, msg=" + e.getMessage(), e);
        }
	}

	/**
	 * The caller keeps ownership of the stream, which is not closed here. With actualSource null,
	 * the first isStale check after the interval fails to read a time and turns reloading off.
	 */
	public UIDefinitionsReader(InputStream input)  {
        source = input != null ? input.toString() : null;
        initialize(input);
        try {
            if (log.isTraceEnabled()) {
                log.trace("Done initialization, dump definitions: " + dump());
            }
        } catch (Exception e) {
            log.info("Failed to dump definitions, msg=" + e.getMessage(), e);
        }
	}

	/**
	 * Replaces root and defsMap. Any parse or build error is rethrown as
	 * SystemException.JavaRuntimeException carrying the original message and cause.
	 */
	public void initialize(InputStream input) {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

		try {
			// Do not resolve external entities or external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(input);
			// The root's own name is not compared with ROOT_ELEMENT_NAME; only its class children
			// produce panels.
			root = doc.getDocumentElement();
			defsMap = new HashMap<String,PanelDefinition>();
			// The child list also holds whitespace text nodes, which every construct method skips
			// through its instanceof Element test.
			NodeList list = root.getChildNodes();
			List<PanelDefinition> panels = constructPanelDef(list);
			for (PanelDefinition i:panels){
				defsMap.put(i.getName(), i);
			}
		} catch (Exception e) {
			throw new SystemException.JavaRuntimeException("Failed to load attribute UI definitions, msg=" + e.getMessage(), e);
		}
	}

	/**
	 * Construct a flat list of entry definition under tab
	 */
	private List<EntryDefinition> constructEntryDef(NodeList nodes){
		// Turns each field or text child into a FieldDefinition or TextDefinition built from its
		// attributes, in document order; other elements are ignored and nested children are not
		// read. For example, <field name="a"/><text value="b"/> gives [FieldDefinition{name=a},
		// TextDefinition{value=b}].
		List<EntryDefinition> result = new ArrayList<EntryDefinition>();
		// No child nodes
		if (nodes == null) return result;
		for (int j = 0; j < nodes.getLength(); j++) {
			Node n = nodes.item(j);
			if (n instanceof Element) {
				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				// Attribute names within one element are unique, so no entry is overwritten while
				// copying.
				Map<String,String> params = new HashMap<String,String>(attrs.getLength());

				for (int i = 0; i < attrs.getLength(); i++) {
					params.put(attrs.item(i).getNodeName(),	attrs.item(i).getNodeValue());
				}

				if (NODE_FIELD.equals( el.getNodeName() )) {
					result.add( new FieldDefinition(params) );
				} else if (NODE_TEXT.equals( el.getNodeName() )) {
					result.add( new TextDefinition(params) );
				}

			}	// Element
		}	// for
		return result;
	}
	
	/**
	 * Each info element becomes an InfoDefinition holding its attributes and the field/text
	 * entries that constructEntryDef reads from its children.
	 */
	private List<InfoDefinition> constructInfosDef(NodeList nodes){
		List<InfoDefinition> result = new ArrayList<InfoDefinition>();
		// No child nodes
		if (nodes == null) return result;
		for (int j = 0; j < nodes.getLength(); j++) {
			Node n = nodes.item(j);
			if (n instanceof Element) {
				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				Map<String,String> params = new HashMap<String,String>(attrs.getLength());
				for (int i = 0; i < attrs.getLength(); i++) {
					params.put(attrs.item(i).getNodeName(),	attrs.item(i).getNodeValue());
				}
				if (NODE_INFO.equals( el.getNodeName() )) {
					result.add( new InfoDefinition(params, constructEntryDef(el.getChildNodes())) );
				}

			}	// Element
		}	// for
		return result;

	}

	/**
	 * @param nodes	<code>attributes-tab</code> nodes
	 * @return	Definition of <code>attribute-tab</code>
	 */
	private List<AttributesTabDefinition> constructAttributesTabDef(NodeList nodes){
		// Each attributes-tab element becomes an AttributesTabDefinition holding its attributes
		// and its field/text entries. An attribute map is built for every element child, but only
		// attributes-tab elements use it.
		List<AttributesTabDefinition> result = new ArrayList<AttributesTabDefinition>();
		// No <attributes-tab>s
		if (nodes == null) return result;

		for (int j = 0; j < nodes.getLength(); j++) {
			// Foreach <attribute-tab>
			Node n = nodes.item(j);
			if (n instanceof Element) {	 // <attribute-tab>?
				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				Map<String,String> params = new HashMap<String,String>(attrs.getLength());
				for (int i = 0; i < attrs.getLength(); i++) {
					params.put(attrs.item(i).getNodeName(),	attrs.item(i).getNodeValue());
				}
				if (NODE_ATTRIBUTES_TAB.equals( el.getNodeName() )) {
					result.add( new AttributesTabDefinition(params,constructEntryDef(el.getChildNodes())) );
				}

			}	// Element
		}	// for
		return result;
	}

	/**
	 * Each handler element becomes a HandlerPanelDefinition; absent tabs or infos children leave
	 * empty lists.
	 */
	private List<HandlerPanelDefinition> constructHandlerPanelDef(NodeList nodes){
		List<HandlerPanelDefinition> result = new ArrayList<HandlerPanelDefinition>();
		// No <handler>s
		if (nodes == null) return result;

		for (int j = 0; j < nodes.getLength(); j++) {
			// Foreach <handler>
			Node n = nodes.item(j);
			if (n instanceof Element) {	 // <handler>?
				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				Map<String,String> params = new HashMap<String,String>(attrs.getLength());
				for (int i = 0; i < attrs.getLength(); i++) {
					params.put(attrs.item(i).getNodeName(),	attrs.item(i).getNodeValue());
				}
				if (NODE_HANDLER.equals( el.getNodeName() )) {
					List<AttributesTabDefinition> attributesTabs = new ArrayList<AttributesTabDefinition>(0);
					List<InfoDefinition> infos = new ArrayList<InfoDefinition>(0);
					NodeList childNodes = el.getChildNodes();
					for( int i = 0; i<childNodes.getLength();i++ ){
						Node childNode = childNodes.item( i );
						if (childNode instanceof Element){
							Element childElement = (Element) childNode;
							if (NODE_TABS.equals( childElement.getNodeName() )) {
								// The list is reassigned, not appended to, so when a handler has
								// two tabs elements only the last one counts.
								attributesTabs = constructAttributesTabDef(childElement.getChildNodes());
							}else if(NODE_INFOS.equals( childElement.getNodeName() )){
								infos = constructInfosDef(childElement.getChildNodes());
							}
						}
					}
					result.add( new HandlerPanelDefinition( params,infos,attributesTabs ) );
				}

			}	// Element
		}	// for
		return result;
	}

	/**
	 * Built in the same way as handlers, but from template elements; again a repeated tabs or
	 * infos child replaces the earlier list.
	 */
	private List<TemplatePanelDefinition> constructTemplatePanelDef(NodeList nodes){
		List<TemplatePanelDefinition> result = new ArrayList<TemplatePanelDefinition>();
		// No <template>s
		if (nodes == null) return result;

		for (int j = 0; j < nodes.getLength(); j++) {
			// Foreach <template>
			Node n = nodes.item(j);
			if (n instanceof Element) {	 // <template>?
				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				Map<String,String> params = new HashMap<String,String>(attrs.getLength());
				for (int i = 0; i < attrs.getLength(); i++) {
					params.put(attrs.item(i).getNodeName(),	attrs.item(i).getNodeValue());
				}
				if (NODE_TEMPALTE.equals( el.getNodeName() )) {
					List<AttributesTabDefinition> attributesTabs = new ArrayList<AttributesTabDefinition>(0);
					List<InfoDefinition> infos = new ArrayList<InfoDefinition>(0);
					NodeList childNodes = el.getChildNodes();
					for( int i = 0; i<childNodes.getLength();i++ ){
						Node childNode = childNodes.item( i );
						if (childNode instanceof Element){
							Element childElement = (Element) childNode;
							if (NODE_TABS.equals( childElement.getNodeName() )) {
								attributesTabs = constructAttributesTabDef(childElement.getChildNodes());
							}else if(NODE_INFOS.equals( childElement.getNodeName() )){
								infos = constructInfosDef(childElement.getChildNodes());
							}
						}
					}
					result.add( new TemplatePanelDefinition( params,infos,attributesTabs ) );
				}

			}	// Element
		}	// for
		return result;
	}

	/**
	 * Each class element becomes a PanelDefinition with its infos, tabs, handlers and templates.
	 * Each kind of child defaults to an empty list, and a repeated child of the same kind replaces
	 * the earlier list.
	 */
	private List<PanelDefinition> constructPanelDef(NodeList nodes){
		List<PanelDefinition> result = new ArrayList<PanelDefinition>();
		// No <class>
		if (nodes == null) return result;

		for (int j = 0; j < nodes.getLength(); j++) {
			// Foreach <class>
			Node n = nodes.item(j);
			if (n instanceof Element) {	 // <class>?
				Element el = (Element) n;
				NamedNodeMap attrs = el.getAttributes();
				Map<String,String> params = new HashMap<String,String>(attrs.getLength());
				for (int i = 0; i < attrs.getLength(); i++) {
					params.put(attrs.item(i).getNodeName(),	attrs.item(i).getNodeValue());
				}
				if (NODE_CLASS.equals( el.getNodeName() )) {
					List<AttributesTabDefinition> attributesTabs = new ArrayList<AttributesTabDefinition>(0);
					List<HandlerPanelDefinition> handlers = new ArrayList<HandlerPanelDefinition>(0);
					List<TemplatePanelDefinition> templates = new ArrayList<TemplatePanelDefinition>(0);
					List<InfoDefinition> infos = new ArrayList<InfoDefinition>(0);
					NodeList childNodes = el.getChildNodes();
					for( int i = 0; i<childNodes.getLength();i++ ){
						Node childNode = childNodes.item( i );
						if (childNode instanceof Element){
							Element childElement = (Element) childNode;
							if (NODE_TABS.equals( childElement.getNodeName() )) {
								attributesTabs = constructAttributesTabDef(childElement.getChildNodes());
							}else if(NODE_HANDLERS.equals( childElement.getNodeName() )){
								handlers = constructHandlerPanelDef( childElement.getChildNodes());
							}else if(NODE_TEMPLATES.equals( childElement.getNodeName() )){
								templates = constructTemplatePanelDef( childElement.getChildNodes());
							}else if(NODE_INFOS.equals( childElement.getNodeName() )){
								infos = constructInfosDef(childElement.getChildNodes());
							}
						}
					}
					result.add( new PanelDefinition( params,infos,attributesTabs,handlers,templates ) );
				}

			}	// Element
		}	// for
		return result;
	}

	/**
	 * Looks up by the enum constant's name, so the map key must match it exactly (HashMap keys are
	 * case-sensitive); returns null when no such class was loaded.
	 */
	public PanelDefinition getPanelDefinition(EnumConstant.ObjectClass objectClass) {
		return defsMap.get(objectClass.name());
	}

	public Map<String, PanelDefinition> getPanelDefinitions() {
		// Returns a copy of the map, so callers can add or remove entries without touching
		// defsMap; the PanelDefinition values are shared.
		return new HashMap<String, PanelDefinition>(defsMap);
	}


	public String dump() {
		StringBuffer sb = new StringBuffer();
        long lastModified = sourceLastModified.get();
		// The modification date is printed only for a real time: 0 (never read) and Long.MAX_VALUE
		// (reload turned off) are omitted.
		sb.append(this.getClass() + ":" + System.identityHashCode(this)
                + ", source=" + source
                + ", actualSource=" + actualSource
                + ((lastModified > 0 && lastModified < Long.MAX_VALUE) ? ", lastModified=" + new Date(lastModified) : "")
        );
		List<String> keys = new ArrayList<String>(defsMap.keySet());
		// Classes, handler names and parameter names are sorted case-insensitively so the output
		// is stable; templates and infos are not printed.
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		for (String className: keys) {
			sb.append("\n    class: " + className);
			PanelDefinition panel = defsMap.get(className);
			List<AttributesTabDefinition> tabs = panel.getAttributesTabs();
			for (AttributesTabDefinition tab : tabs) {
				sb.append("\n        attribute-tab: " + tab.getName());
				for (EntryDefinition entry : tab.getDefinitions()) {
					sb.append("\n            " + entry.getClass().getSimpleName());
					List<String> names = new ArrayList<String>(entry.getParamNames());
					Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
					for (String paramName:names) {
						// %1$10s right-aligns the name in 10 characters, so "id" with value 5
						// prints as "        id : 5".
						sb.append("\n                " + String.format("%1$10s : %2$s", paramName,
								entry.getParam(paramName)));
					}
				}
			}
			List<String> handlerNames = new ArrayList<String>(panel.getHandlerNames());
			Collections.sort(handlerNames, String.CASE_INSENSITIVE_ORDER);
			for (String handlerName: handlerNames) {
				sb.append("\n        handler: " + handlerName);
				HandlerPanelDefinition handler = panel.getHandlerPanelDefinition(handlerName);
				// Handler tabs come from map values, so their order follows that map rather than
				// the document.
				List<AttributesTabDefinition> handlerTabs = new ArrayList<AttributesTabDefinition>(handler.getAttributesTabDefinitions().values());
				for (AttributesTabDefinition tab : handlerTabs) {
					sb.append("\n            " + tab.getName());
					for (EntryDefinition entry : tab.getDefinitions()) {
						sb.append("\n                " + entry.getClass().getSimpleName());
						List<String> names = new ArrayList<String>(entry.getParamNames());
						Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
						for (String paramName:names) {
							sb.append("\n                    " + String.format("%1$10s : %2$s", paramName,
									entry.getParam(paramName)));
						}
					}
				}
			}
		}
		return sb.toString();
	}

    /**
     * Reports true only when the file's time is newer than the saved one. The disk is read at most
     * once per 180000 ms, measured from lastCheck. Because lastCheck starts at 0, the first call
     * always reads the disk. A stale result leaves lastCheck unchanged, so each call rereads the
     * file until the reader is replaced.
     */
    public boolean isStale() {
        try {
            // A negative saved time returns false at once.
            if (sourceLastModified.get() < 0L) return false;
            long current = System.currentTimeMillis();
            long last = lastCheck.get();
            // Check the file at most once every 3 minutes
            if ((current - last) <= (3*60*1000)) return false;
            long lastModified = getLastModifiedTime();
            if (sourceLastModified.get() < lastModified) {
                return true;
            } else {
                // compareAndSet advances the check time only if no other thread has already moved
                // it since last was read.
                lastCheck.compareAndSet(last, current);
                return false;
            }
        } catch (Throwable t) {
            // Any error turns off reloading for this reader.
            sourceLastModified.set(Long.MAX_VALUE);
            log.warn("Exception when getting last modified time of the UI definition file; thus, the auto reload is disabled. msg=" + t.getMessage(), t);
            return false;
        }
    }

    /**
     * @return last modified time of the source file. If file access exception occurs, Long.MAX_VALUE is returned and sourceLastModified is set to Long.MAX_VALUE.
     */
    private long getLastModifiedTime() {
        // File.lastModified returns 0 for a missing file, and 0 never exceeds a saved time.
        try {
            File file = new File(actualSource);
            return file.lastModified();
        } catch (Throwable t) {
            sourceLastModified.set(Long.MAX_VALUE);
            log.warn("Exception when getting last modified time of the UI definition file; thus, the auto reload is disabled. msg=" + t.getMessage(), t);
            return Long.MAX_VALUE;
        }
    }


	/**
	 * Loads the default file from the class path and prints its dump.
	 */
	public static void main(String[] args) {
		UIDefinitionsReader reader = new UIDefinitionsReader("field-definitions.xml");
		System.out.println(reader.dump());

	}

}

/*
 * SAX handler that builds a tree of AbstractDefinition objects from XML. The outermost element is
 * bound to the bean given at construction. Each nested element gets a new instance from the
 * factory by its qualified name and has its attributes set through setAttr; when the element ends,
 * it is added to its parent's bean. A chain of ElementInfo frames, one per open element, tracks
 * the current path, so start and end events must arrive in matched pairs as a SAX parser delivers
 * them. ReaderErrorHandler separately logs parse problems and rethrows errors.
 */
package com.galtenex.am.util;

import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.ui.AbstractDefinition;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DefinitionSAXHandler extends DefaultHandler {
	
	private static final Logger log = LogManager.getLogger(DefinitionSAXHandler.class);
	
	/**
	 * Root bean, filled from the document's outermost element.
	 */
	private final AbstractDefinition bean;
	private final AbstractDefinition.Factory factory;
	
	/**
	 * Innermost open element; null before the first start tag and again after the root closes.
	 */
	private ElementInfo element;
	/**
	 * Supplied by the parser; getLocation reads its current system id and line.
	 */
	private Locator locator;

	public DefinitionSAXHandler(AbstractDefinition bean, AbstractDefinition.Factory factory) {
		this.bean = bean;
		this.factory = factory;
	}

	@Override
	public final void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only the first element is the root, and it uses the given bean instead of asking the
		// factory.
		if (element==null) {
			element = new ElementInfo(qName, bean);
		} else {
			AbstractDefinition child = createChild(element, qName);
			// When the factory returns null, an ElementInfo without a bean is pushed so that
			// endElement stays balanced; its attributes are skipped and it is not attached.
			if (child == null) {
				element = new ElementInfo(element, qName, null);
				return;
			}
			element = new ElementInfo(element, qName, child);
		}

		Set<String> fieldNamesSet = new HashSet<String>();
		for (int i=0; i<attributes.getLength(); i++) {
			String attrName = attributes.getLocalName(i);
			String attrValue = attributes.getValue(i);
			// test namespace
			String attrUri = attributes.getURI(i); // nonamespace will return empty string
			// Attributes whose namespace ends with com:isprint:am:processing get an xmlp: prefix,
			// so the bean can tell them apart from plain attributes with the same local name.
			if(attrUri != null && attrUri.endsWith("com:isprint:am:processing")) {
				attrName = "xmlp:" + attrName;
			}
			// set attribute
			String fieldName = setAttribute(element, attrName, attrValue);
			if(!TypeUtil.stringEmpty(fieldName, true)) {
				fieldNamesSet.add(fieldName);
			}
		}

	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// An element is attached only when both it and its parent have beans. So the root is never
		// attached, nor is any element whose factory call returned null, nor any child of such an
		// element.
		if (element.parent != null && element.bean != null && element.parent.bean != null) {
			addChild(element.parent, element, qName);
		}
		// Stepping back to the parent keeps the chain in step with the document's nesting.
		element = element.parent;
	}

	/**
	 * A factory failure becomes a SAXException with the location, which stops the parse.
	 */
	private AbstractDefinition createChild(ElementInfo parent, String name) throws SAXException {
		try {
			return factory.createDefinitionInstance(name);
		} catch (Exception e) {
			throw new SAXException(getLocation() + ": Could not create nested element <"+name+">.");
		}
	}

	/**
	 * Wraps a setAttr failure in a SAXException that names the attribute and location.
	 */
	private String setAttribute(ElementInfo element, String attrName, String attrValue) throws SAXException {
		try {
			element.bean.setAttr(attrName, attrValue);
			return null;
		} catch (Exception e) {
			throw new SAXException(getLocation() + ": Could not set attribute \""+attrName+"\".");
		}
	}

	private void addChild(ElementInfo parent, ElementInfo child, String name) throws SAXException {
		try {
			parent.bean.addElement(child.bean);
		} catch (Exception e) {
			throw new SAXException(getLocation() + ": Could not finish element <"+name+">.");
		}
	}

	private String getLocation() {
		return locator.getSystemId()+':'+locator.getLineNumber();
	}

	/**
	 * One frame of the open-element chain: the parent frame, the tag name and the element's bean,
	 * which is null when the factory returned none.
	 */
	static final class ElementInfo {
		private final ElementInfo parent;
		private final String elementName;
		private final AbstractDefinition bean;

		public ElementInfo(String elementName, AbstractDefinition bean) {
			this(null, elementName, bean);
		}

		public ElementInfo(ElementInfo parent, String elementName, AbstractDefinition bean) {
			this.parent=parent;
			this.elementName=elementName;
			this.bean=bean;
		}

		public String getElementName() {
			return elementName;
		}
	}
	
	/**
	 * Error handler for XML parser that logs problems and rethrows errors.
	 */
	public static class ReaderErrorHandler implements ErrorHandler {
		/**
		 * Warnings are only logged, so parsing continues.
		 */
		@Override
		public void warning(SAXParseException e) throws SAXException {
			log.warn("Warning when parsing XML: "
					+ e.getSystemId() + ":" + e.getLineNumber() + "," + e.getColumnNumber()
					+ " ==> " + e.getMessage());
		}
		
		/**
		 * Recoverable errors are handled like fatal ones: logged and rethrown, which ends the
		 * parse.
		 */
		@Override
		public void error(SAXParseException e) throws SAXException {
			log.error("Error when parsing XML: "
					+ e.getSystemId() + ":" + e.getLineNumber() + "," + e.getColumnNumber()
					+ " ==> " + e.getMessage());
			throw e;
		}
		
		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			log.error("Fatal error when parsing XML: "
					+ e.getSystemId() + ":" + e.getLineNumber() + "," + e.getColumnNumber()
					+ " ==> " + e.getMessage());
			throw e;
		}

	}

}

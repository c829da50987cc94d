/*
 * Builds a small in-memory XML element tree (name, optional text, attributes and ordered children)
 * that can be turned into nested Maps, rebuilt from them, and streamed as SAX events to a
 * TransformerHandler. toMap writes the name under "$name", the text under "$chars", the children
 * as an Object[] of child maps under "$elements", and each attribute as a plain key. setFrom reads
 * that same layout back.
 */
package com.galtenex.am.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class MinXmlElement {

	private String name;
	private String chars;

	/**
	 * serialize casts every attribute value to String, so values set through setAttr must be
	 * Strings by the time serialize is called.
	 */
	private HashMap attrs = new HashMap();
	private ArrayList elements = new ArrayList();

	public MinXmlElement(String name) {
		this.name = name;
	}

	public MinXmlElement setCharacters(String chrs) {
		chars = chrs;
		return this;
	}
	public String getCharacters() {
		return chars;
	}

	// a null value removes the attribute
	public MinXmlElement setAttr(String name, Object value) {
		if(value != null) {
			attrs.put(name, value);
		} else {
			attrs.remove(name);
		}
		return this;
	}

	public MinXmlElement add(MinXmlElement elm) {
		elements.add(elm);
		return this;
	}

	public Map getAttrs() {
		return attrs;
	}

	public List getElements() {
		return elements;
	}

	public Map toMap() {
		HashMap m = new HashMap();
		m.put("$name", name);
		if(chars != null) {
			m.put("$chars", chars);
		}
		m.putAll(attrs);
		if(elements.size() > 0) {
			Object[] oo = new Object[elements.size()];
			for(int i=0;i<oo.length;i++) {
				MinXmlElement elm = (MinXmlElement)elements.get(i);
				oo[i] = elm.toMap();
			}
			m.put("$elements", oo);
		}
		return m;
	}

	/**
	 * Name and chars are replaced, and become null when their keys are absent. Children and
	 * attributes are added to whatever this element already holds, so a fresh element gives an
	 * exact copy of the map.
	 */
	public MinXmlElement setFrom(Map m) {
		name = (String)m.get("$name");
		chars = (String)m.get("$chars");
		// get elements
		Object[] oo = (Object[])m.get("$elements");
		for(int i=0;oo != null && i < oo.length; i++) {
			MinXmlElement elm = new MinXmlElement("");
			elm.setFrom((Map)oo[i]);
			add(elm);
		}
		// get attributes
		Iterator keys = m.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String)keys.next();
			// Keys starting with "$" hold the name, text and children, so they are not copied into
			// the attributes.
			if(key.startsWith("$")) {
				continue;
			}
			attrs.put(key, m.get(key));
		}
		return this;
	}

	public void serialize(TransformerHandler h) throws SAXException {

		AttributesImpl atts = new AttributesImpl();
		Iterator keys = attrs.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String)keys.next();
			atts.addAttribute("", "", key, "CDATA", (String)attrs.get(key));
		}
		// Attributes are added in HashMap iteration order, so their order in the output is not
		// fixed.
		h.startElement("", "", name, atts);
		if(chars != null) {
			h.characters(chars.toCharArray(), 0, chars.length());
		}
		for(int i=0;i<elements.size();i++) {
			MinXmlElement elm = (MinXmlElement)elements.get(i);
			elm.serialize(h);
		}
		h.endElement("", "", name);
	}
}

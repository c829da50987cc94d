package com.galtenex.am.dto.ui;

import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.exception.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class serves as base for UI definition DTO objects.
 * 
 * 
 */
public abstract class AbstractDefinition implements ITransferObject {

    /**
     * UID for object serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Factory for custom definition objects instances.
     */
    public static interface Factory {

        /**
         * Returns definition instance for it's element name.
         * 
         * @param elementName the name of element
         *            <code>AbstractDefinition</code> subclass instance should
         *            be produced for
         * @return <code>AbstractDefinition</code> instance for specified
         *         element name, or <code>null</code> if element name was not
         *         recognized
         */
        AbstractDefinition createDefinitionInstance(String elementName);
    }

    /**
     * Attributes map.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    /**
     * List of attributes names.
     */
    private List<String> attributeNames = new LinkedList<String>();

    /**
     * List of child element names.
     */
    private List<String> elementNames = new LinkedList<String>();

    /**
     * Elements map.
     */
    private Map<String, AbstractDefinition> elementsByName = new HashMap<String, AbstractDefinition>();

    /**
     * Map of children names.
     */
    private Map<String, List<String>> elementNamesByElName = new HashMap<String, List<String>>();

    /**
     * Element identifier.
     */
    private String elementIdentifier = null;

    /**
     * Adds new attribute to element attributes collection.
     * 
     * @param attrName the name of the attribute
     * @param attrValue the value of the attribute
     */
    public void setAttr(String attrName, String attrValue) {
        // A repeated name overwrites the value in the map, but it is also appended again to
        // attributeNames, so dump and join will visit that name twice.
        attributes.put(attrName, attrValue);
        attributeNames.add(attrName);
        // The "name" attribute is matched without regard to case and becomes the identifier, so it
        // takes part in the child's xmlp key.
        if ("name".equalsIgnoreCase(attrName)) {
            elementIdentifier = attrValue;
        }
    }

    /**
     * Adds element to element's children collection.
     * 
     * @param element the child element to add
     */
    public void addElement(AbstractDefinition element) {
        // The xmlp keys are grouped by element name, in the order they were added, so the typed
        // getters keep document order.
        List<String> elNames = elementNamesByElName.get(element.getElementName());
        if (elNames == null) {
            elNames = new LinkedList<String>();
            elementNamesByElName.put(element.getElementName(), elNames);
        }

        // Check if element has xmlp name based on element name attribute
        String xmlpName = element.getXmlpName();

        // If not generate own key
        if (xmlpName == null) {
            // An unnamed child gets a positional key; for example, the third unnamed field becomes
            // "field:2". A named child with the same key replaces the earlier one in
            // elementsByName, but it is still listed twice.
            xmlpName = element.getElementName() + ":" + elNames.size();
        }

        elementsByName.put(xmlpName, element);
        elementNames.add(xmlpName);

        elNames.add(xmlpName);
    }

    /**
     * Returns the list of elements of type designated by the element name.
     * 
     * @param <E> type of returned elements
     * @param elName the element name
     * @return the list of elements
     */
    protected <E extends AbstractDefinition> List<E> getElementsByElName(String elName) {
        // An unknown element name gives an empty list, never null.
        List<String> elNames = elementNamesByElName.get(elName);
        if (elNames == null) {
            elNames = new ArrayList<String>();
        }

        List<E> result = new ArrayList<E>();
        for (String xmlpName : elNames) {
            result.add((E) elementsByName.get(xmlpName));
        }

        return result;
    }

    /**
     * Returns the list of elements of types designated by the element names.
     * 
     * @param <E> type of returned elements
     * @param elNames the list of element names to search for elements of
     * @return the list of elements
     */
    protected <E extends AbstractDefinition> List<E> getElementsByElNames(String[] elNames) {
        List<E> result = new ArrayList<E>();
        for (String xmlpName : elementNames) {
            // The labelled block lets a single child be added at most once, even when it matches
            // several prefixes.
            loop: {
                for (String prefix : elNames) {
                    // The ":" suffix keeps "field" from matching "field-column:x"; the order of
                    // the result follows insertion order, not the order of the prefixes.
                    if (xmlpName.startsWith(prefix + ":")) {
                        result.add((E) elementsByName.get(xmlpName));
                        break loop;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the element of type designated by the element name.
     * 
     * @param <E> type of returned element
     * @param elName the element name
     * @return the element
     */
    protected <E extends AbstractDefinition> E getElementByElName(String elName) {
        List<String> elNames = elementNamesByElName.get(elName);
        if (elNames == null) {
            elNames = new ArrayList<String>();
        }

        // Only the first child of that element name is returned; if there is none, the result is
        // null.
        for (String xmlpName : elNames) {
            return (E) elementsByName.get(xmlpName);
        }

        return null;
    }

    /**
     * Returns the element of type designated by the element name.
     * 
     * @param <E> type of returned element
     * @param elName the element name
     * @param name the name of the element
     * @return the element
     */
    protected <E extends AbstractDefinition> E getElementByName(String elName, String name) {
        // The lookup only finds children whose key was built from the identifier, for example
        // "handler:h1"; positional keys such as "handler:0" are also reachable by passing "0".
        return (E) elementsByName.get(elName + ":" + name);
    }

    /**
     * Returns the set of element's children identifiers.
     * 
     * @param elName the element name
     * @return the set of element's children identifiers
     */
    protected Set<String> getNamesByElName(String elName) {
        Set<String> result = new HashSet<String>();
        for (AbstractDefinition element : getElementsByElName(elName)) {
            // Unnamed children add null to the set, and duplicate identifiers collapse into one
            // entry.
            result.add(element.getElementIdentifier());
        }
        return result;
    }

    /**
     * Returns the XMLP name of the element. The XMLP name of the element is
     * composed as <code>element name:element identifier</code> (for example
     * <i>field:embed:passport</i>). It is used as a key in the
     * <code>Map</code> where elements are stored.
     * 
     * @return the XMLP name of the element or <code>null</code> if the element
     *         identifier is empty
     */
    public String getXmlpName() {
        // Subclasses such as ButtonsBarDef override this method to return a fixed key, which makes
        // them singletons within their parent.
        return (elementIdentifier != null) ? getElementName() + ":" + elementIdentifier : null;
    }

    /**
     * Returns name for this UI definition element.
     * 
     * @return name of the element.
     */
    public abstract String getElementName();

    /**
     * Return parameter value.
     * 
     * @param name parameter name
     * @return parameter value
     */
    public String getParam(String name) {
        return attributes.get(name);
    }

    /**
     * Return parameter as boolean value.
     * 
     * @param name parameter name
     * @param defaultValue the default value of the parameter
     * @return parameter value as boolean
     */
    public boolean getParamAsBoolean(String name, boolean defaultValue) {
        String value = getParam(name);
        // A blank or missing value gives the default; any text other than "true" (case ignored)
        // gives false.
        return (value == null || value.trim().length() == 0) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Return parameter as integer value.
     * 
     * @param name parameter name
     * @param defaultValue the default value of the parameter
     * @return parameter value as integer
     */
    public int getParamAsInt(String name, int defaultValue) {
        String value = getParam(name);
        // A non-numeric value throws NumberFormatException; it is not replaced by the default.
        return (value == null || value.trim().length() == 0) ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Return parameter as integer value.
     * 
     * @param name parameter name
     * @return parameter value as integer or <code>null</code> if parameter does
     *         not exist
     */
    public Integer getParamAsInteger(String name) {
        String value = getParam(name);
        // A non-numeric value throws NumberFormatException; a blank value gives null.
        return (value == null || value.trim().length() == 0) ? null : Integer.valueOf(value.trim());
    }

    /**
     * Return parameter value expected as list of elements delimited by the
     * 'split' regular expression.
     * 
     * @param name parameter name
     * @return parameter as set
     */
    public Set<String> getParamAsSet(String name) {
        // By default the value is split on either "|" or ",", so "a|b,c" gives {a, b, c}.
        return getParamAsSet(name, "[\\|,]");
    }

    /**
     * Return parameter value expected as list of elements delimited by the
     * 'split' regular expression.
     * 
     * @param name parameter name
     * @param delimiterRegex delimiter regular expression
     * @return parameter as set
     */
    public Set<String> getParamAsSet(String name, String delimiterRegex) {
        return new HashSet<String>(getParamAsList(name, delimiterRegex));
    }

    /**
     * Return parameter value expected as list of elements delimited by the
     * 'split' regular expression. Default character delimiter is a pipe '|' and
     * comma ','.
     * 
     * @param name parameter name
     * @return parameter as list with supported delimiters as default
     */
    public List<String> getParamAsList(String name) {
        return getParamAsList(name, "[\\|,]");
    }

    /**
     * Return parameter value expected as list of elements delimited by the
     * 'split' regular expression.
     * 
     * @param name parameter name
     * @param delimiterRegex delimiter regular expression
     * @return parameter as list
     */
    public List<String> getParamAsList(String name, String delimiterRegex) {
        String value = getParam(name);
        List<String> result = new ArrayList<String>();
        if (value != null && value.trim().length() != 0) {
            // Parts are trimmed and empty parts are dropped; for example, " a,,b |" gives [a, b].
            String[] values = value.split(delimiterRegex);
            for (String part : values) {
                if (part.trim().length() > 0) {
                    result.add(part.trim());
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Returns the set of parameter names.
     * 
     * @return the set of parameter names
     */
    public Set<String> getParamNames() {
        return new HashSet<String>(attributes.keySet());
    }

    /**
     * Returns the list of attributes of the element.
     * 
     * @return the list of attributes
     */
    public Map<String, String> getAttributes() {
        // The live map is returned, so changes made by the caller go around setAttr and the
        // attributeNames list.
        return attributes;
    }

    /**
     * Returns the list of attribute names of the element.
     * 
     * @return the list of attribute names
     */
    public List<String> getAttributeNames() {
        return attributeNames;
    }

    /**
     * Returns the list of elements.
     * 
     * @return the list of elements.
     */
    public List<AbstractDefinition> getElements() {
        List<AbstractDefinition> result = new ArrayList<AbstractDefinition>();
        for (String elName : elementNames) {
            result.add(elementsByName.get(elName));
        }
        return result;
    }

    /**
     * Returns the elements indexed by xmlp names.
     * 
     * @return the indexed elements
     */
    public Map<String, AbstractDefinition> getXmlpElements() {
        return elementsByName;
    }

    /**
     * Returns the element identifier.
     * 
     * @return the element identifier
     */
    public String getElementIdentifier() {
        return elementIdentifier;
    }

    /**
     * Method uses to output element properties and attribute values. Method has
     * to use for debugging purposes.
     * 
     * @param level indentation level
     * @return StringBuider instance
     */
    public StringBuilder dump(int level) {
        StringBuilder sb = new StringBuilder();
        try {
            // Four spaces are used per level, so level 2 gives 8 spaces; a negative level throws,
            // and the catch turns that into a marker in the output.
            char[] tab = new char[level * 4];
            Arrays.fill(tab, ' ');
            String tabs = String.valueOf(tab);

            // Print out element name and attributes
            sb.append(tabs);
            sb.append('<').append(getElementName());
            for (String attrName : attributeNames) {
                sb.append(' ').append(attrName).append("=\"").append(attributes.get(attrName)).append("\"");
            }

            List<AbstractDefinition> elements = getElements();
            if (elements.isEmpty()) {
                sb.append('/');
            }
            sb.append('>');

            // Print our child element tags
            for (AbstractDefinition element : elements) {
                sb.append('\n').append(element.dump(level + 1));
            }

            // If was not close tag, print it
            if (!elements.isEmpty()) {
                sb.append('\n').append(tabs).append("</").append(getElementName()).append('>');
            }
        } catch (Exception e) {
            // The error is written into the text instead of being thrown, so a debug dump never
            // fails the caller.
            sb.append("\n***** EXCEPTION *****\n").append("msg=").append(e.getClass().getName()).append(": ").append(e.getMessage());
        }

        return sb;
    }

    /**
     * Cleans up all elements and attributes.
     */
    protected void cleanUp() {
        // Attributes are cleared before children are cleared recursively; the order between the
        // two does not matter.
        cleanUpAttributes();
        cleanUpElements();
    }

    /**
     * Cleans up all element attributes.
     */
    protected void cleanUpAttributes() {
        attributeNames.clear();
        attributes.clear();
    }

    /**
     * Cleans up all element sub elements.
     */
    protected void cleanUpElements() {
        // The clean-up recurses into each child before the maps are cleared, so the whole subtree
        // is emptied.
        for (AbstractDefinition element : elementsByName.values()) {
            element.cleanUp();
        }
        elementsByName.clear();
        elementNames.clear();
        elementNamesByElName.clear();
    }

    /**
     * Joins definition objects (joins current object with provided one). The
     * joining process (merge, replace or remove) is defined by the provided
     * element's 'xmlp:joinAction' attribute; if it is not set, the given
     * 'joinAction' parameter is used, and 'merge' if both are missing.
     * 
     * @param <E> defined type of resource
     * @param factory factory instance for custom definitions generating
     * @param element the element to join with
     * @param joinAction join action specified from parent element
     * @return joined definition object
     */
    public <E extends AbstractDefinition> E join(Factory factory, E element, JoinAction joinAction) {
        // The result is always a new instance of this element's type, so neither input is changed.
        E result = (E) factory.createDefinitionInstance(getElementName());
        if (result == null) {
            throw new SystemException.JavaRuntimeException("Failed to create new instance when joining"
                    + " UI definition, element name," + getElementName() + ", was not recognized");
        }

        // Check for join action in provided 'element' and process
        String joinActionString = (element != null) ? element.getAttributes().get("xmlp:joinAction") : null;
        // If join action defined in parent 'element' tag, use it by default,
        // but
        // keep possibility to override it locally
        joinAction = (joinActionString != null) ? JoinAction.valueOf(joinActionString) : joinAction;
        // The order of precedence is the element's own xmlp:joinAction, then the parent's action,
        // then merge. An unknown value makes valueOf throw IllegalArgumentException.
        if (joinAction == null) {
            joinAction = JoinAction.merge;
        }
        // Remove drops this node and its whole subtree, and the caller skips the null result.
        if (JoinAction.remove == joinAction) {
            // Entire 'this' and 'element' will be removed (if exists)
            return null;
        }

        // Copy attributes
        if (element != null) {
            if (JoinAction.merge == joinAction) {
                // Copy attributes with existing definitions
                for (String attrName : getAttributeNames()) {
                    // In a merge, the values from the element win for keys held by both sides, and
                    // this node's order of attributes comes first.
                    String value = element.getAttributes().get(attrName);
                    if (value == null) {
                        value = getAttributes().get(attrName);
                    }
                    result.setAttr(attrName, value);
                }
                // Merge with remain element definitions
                for (String attrName : element.getAttributeNames()) {
                    if (!result.getAttributes().containsKey(attrName)) {
                        result.setAttr(attrName, element.getAttributes().get(attrName));
                    }
                }
            } else if (JoinAction.replace == joinAction) {
                // Copy definitions from replacer
                for (String attrName : element.getAttributeNames()) {
                    result.setAttr(attrName, element.getAttributes().get(attrName));
                }
            }
        } else {
            // Copy attributes from this
            for (String attrName : getAttributeNames()) {
                result.setAttr(attrName, getAttributes().get(attrName));
            }
        }

        // Join definitions
        if (element != null) {
            if (JoinAction.merge == joinAction) {
                // Join children that can be found in both sets
                Set<String> el2ProcessedNames = new HashSet<String>();
                for (AbstractDefinition el1 : getElements()) {
                    // Children are paired by xmlp key; positional keys such as "field:0" pair up
                    // by position among the unnamed children.
                    AbstractDefinition el2 = element.getXmlpElements().get(el1.getXmlpName());
                    // The parent's action is passed down, so each child inherits it unless it
                    // declares its own.
                    AbstractDefinition merged = el1.join(factory, el2, joinAction);
                    if (merged != null) {
                        result.addElement(merged);
                    }
                    el2ProcessedNames.add(el1.getXmlpName());
                }
                // Process items that were not joined
                for (AbstractDefinition el2 : element.getElements()) {
                    // Unmatched or unnamed children of the element are added after this node's
                    // children, each copied through a join with null.
                    if (el2.getXmlpName() == null || !el2ProcessedNames.contains(el2.getXmlpName())) {
                        result.addElement(el2.join(factory, null, null));
                    }
                }
            } else if (JoinAction.replace == joinAction) {
                // All items taken from joining side - means source and overriding definition
                // are reset
                for (AbstractDefinition el2 : element.getElements()) {
                    // In a replace, this node's children are discarded and only copies of the
                    // element's children are kept.
                    result.addElement(el2.join(factory, null, null));
                }
            }
        } else {
            // Process this side definitions children
            for (AbstractDefinition el1 : getElements()) {
                // A join with null is used as a deep copy, so the result shares no child objects
                // with this node.
                result.addElement(el1.join(factory, null, null));
            }
        }

        return result;
    }
}

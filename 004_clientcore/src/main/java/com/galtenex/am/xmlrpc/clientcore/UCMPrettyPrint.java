/*
 * Dumps data transfer objects to standard output for inspection. Every public print overload
 * funnels into the array form at indent level 0, which prints each element's label, index and
 * toMap result, then, for UCMBaseObject instances only, one line per non-null base attribute and
 * the attribute map one level deeper. A dashed line separates top-level elements, and array values
 * inside attributes are flattened to comma-separated text.
 */
package com.galtenex.am.xmlrpc.clientcore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UCMPrettyPrint {
	public static void print(DataTransferObject o) { print(o, null); }
	public static void print(DataTransferObject[] oo) { print(oo, null); }
	/**
	 * Wraps a single object in a one-element array, so it still prints with index [0] and gets no
	 * separator line.
	 */
	public static void print(DataTransferObject o, String label) {
		print(new DataTransferObject[] { o }, label);
	}
    public static void print(DataTransferObject[] oo, String label) {
		int indentLevel = 0;
        print(indentLevel, label, oo);
    }

    private static void print(int indentLevel, String label, DataTransferObject[] oo) {
		for (int i=0; i<oo.length; i++) {
			print(indentLevel, label, i, oo[i]);
			if (indentLevel == 0)
				if (i != (oo.length-1)) {
					System.out.println("-------------------------------------------------------------------------------");
				}
		}
		
    }

    private static void print(int indentLevel, String label, Integer arrayIndex, DataTransferObject o) {
    	// With no label the class simple name plus "s" is used, so two UCMCredential objects print
    	// as "UCMCredentials[0]: ..." and "UCMCredentials[1]: ..." with the dashed line between
    	// them.
    	System.out.println(indent(indentLevel) + ((label == null)? (o.getClass().getSimpleName() + "s") : label) + 
    			((arrayIndex == null)? ": " :  ("[" + arrayIndex + "]: ")) +
				o.toMap());
		if (o instanceof UCMBaseObject)
			printAttributes(indentLevel+1, (UCMBaseObject) o);
		
    }

    private static void printAttributes(int indentLevel, UCMBaseObject baseobject) {
		if (baseobject.getUUID() != null)
			System.out.println(indent(indentLevel) + "uuid: " + baseobject.getUUID());
		if (baseobject.getId() != null)
			System.out.println(indent(indentLevel) + "id: " + baseobject.getId());
		if (baseobject.getObjectClass() != null)
			System.out.println(indent(indentLevel) + "objectClass: " + baseobject.getObjectClass());
		if (baseobject.getHandlerClass() != null)
			System.out.println(indent(indentLevel) + "handlerClass: " + baseobject.getHandlerClass());
		if (baseobject.getName() != null)
			System.out.println(indent(indentLevel) + "name: " + baseobject.getName());
		if (baseobject.getDescription() != null)
			System.out.println(indent(indentLevel) + "description: " + baseobject.getDescription());
		if (baseobject.getVersion() != null)
			System.out.println(indent(indentLevel) + "version: " + baseobject.getVersion());
		if (baseobject.getAttributes() != null) {
			System.out.println(indent(indentLevel) + "attributes: {");
			Set entries = baseobject.getAttributes().entrySet();
			for (Iterator i=entries.iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry) i.next();
				System.out.println(indent(indentLevel+1) + e.getKey() + ": " + toString(e.getValue()));
			}
			System.out.println(indent(indentLevel) + "}");
		}
    }

	/**
	 * Four spaces per level: level 2 yields eight spaces, level 0 an empty string.
	 */
	private static String indent(int level) {
		StringBuilder s = new StringBuilder();
		for (int i=0; i<level; i++)
			s.append("    ");
		return s.toString();
	}

	/**
	 * Recurses into object arrays and joins elements with commas; a null element leaves an empty
	 * slot, so {"a", null, "b"} becomes "a,,b", and a null value returns null, which the string
	 * concatenation prints as "null".
	 */
	private static String toString(Object o) {
		if (o == null)
			return null;
		if (o instanceof Object[]) {
			Object[] oo = (Object[]) o;
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<oo.length; i++) {
				if (i != 0)
					sb.append(",");
				String s = toString(oo[i]);
				if (s != null)
					sb.append(s);
			}
			return sb.toString();
		} else
			return o.toString();
	}
}

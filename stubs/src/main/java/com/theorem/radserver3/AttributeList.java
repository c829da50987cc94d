// Stand-in for the Theorem RADIUS server library (com.theorem.radserver3): the attributes of a
// RADIUS packet, in packet order, as type and value. The User-Password value is held in clear:
// the server hides it again with the secret of whichever peer the packet goes to.
package com.theorem.radserver3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AttributeList {

	private final List<Integer> types = new ArrayList<Integer>();

	private final List<byte[]> values = new ArrayList<byte[]>();

	public AttributeList() {
	}

	public AttributeList(AttributeList list) {
		for (int i = 0; i < list.size(); i++) {
			addAttribute(list.getType(i), list.getValue(i).clone());
		}
	}

	/** Adds an attribute with a text value (sent as UTF-8). */
	public void addAttribute(int type, String value) {
		addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
	}

	/** Removes every attribute of the given type. */
	public void delete(int type) {
		for (int i = types.size() - 1; i >= 0; i--) {
			if (types.get(i) == type) {
				types.remove(i);
				values.remove(i);
			}
		}
	}

	void addAttribute(int type, byte[] value) {
		types.add(type);
		values.add(value);
	}

	int size() {
		return types.size();
	}

	int getType(int index) {
		return types.get(index);
	}

	byte[] getValue(int index) {
		return values.get(index);
	}

	boolean hasEmptyValue() {
		for (byte[] value : values) {
			if (value.length == 0) {
				return true;
			}
		}
		return false;
	}
}

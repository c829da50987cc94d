/*
 * String-backed enumeration of event outcomes with three registered values, each a one-letter code
 * plus a label. Lookups go through StringEnum using className as the registry key. equals also
 * accepts the matching EnumConstant.EventResultTO.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.util.StringEnum;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.List;

public final class EventResult extends StringEnum {

	public EventResult() {
	}

	private EventResult(String c, String s) {
		super(c, s);
	}

	// Add instances here
	public final static EventResult SUCCESSFUL = new EventResult("S", "Successful");

	public final static EventResult FAILED = new EventResult("F", "Failed");

	public final static EventResult INCONCLUSIVE = new EventResult("I", "Inconclusive");

	/**
	 * Registry key passed to StringEnum by getClassName, getAllValues and valueOf. It has to match
	 * the key the instances are registered under.
	 */
	public final static String className = "com.galtenex.am.core.event.EventResult";

	@Override
	public String getClassName() {
		return className;
	}

	public static List<StringEnum> getAllValues() {
		return StringEnum.getAllValues(className);
	}

	public static EventResult valueOf(String s) {
		return (EventResult) StringEnum.valueOf(className, s);
	}

	@Override
	public boolean equals(Object o) {
		// A transfer enum matches when its name equals this value's label. For example, FAILED has
		// label "Failed" and equals an EventResultTO named "Failed".
		if (o instanceof EnumConstant.EventResultTO) {
			EnumConstant.EventResultTO to = (EnumConstant.EventResultTO) o;
			return this.getLabel().equals(to.name());
		}
		else {
			return super.equals(o);
		}
	}
}

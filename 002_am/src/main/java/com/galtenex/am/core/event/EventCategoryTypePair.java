/*
 * Represents an event category and type pair, optionally with result status, code and
 * extended-code checking, and hands out instances through a shared synchronized map keyed by the
 * joined text from getJoinedValue. The valueOf(String) overload parses text of the form
 * category-type,status,code,extCode and passes the parsed values to the two- or three-argument
 * valueOf, which look up or create and cache the instance. A category or type of All acts as a
 * wildcard in match and matchWithAdditionalChecking_CurrentObjectPrecedeTarget. toString produces
 * the same joined form used for the cache keys.
 */
package com.galtenex.am.core.event;

import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.EnumConstant;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EventCategoryTypePair implements IsSerializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Never null after construction: a null category becomes All.
	 */
	private final EnumConstant.EventCategoryTO category;
	private final EnumConstant.EventTypeTO type;
	/**
	 * Flags computed once in the constructor so the match methods can test for wildcards without
	 * comparing enums again.
	 */
	private final boolean isAllCategory;
	private final boolean isAllType;

	/**
	 * True exactly when additionalChecking is null; both constructors keep these two fields in
	 * step.
	 */
	private final boolean ignoreAdditionalChecking;
	private final EventCategoryResultStatusCodeExtCode additionalChecking;

	/**
	 * Cache shared by every valueOf overload, keyed by the getJoinedValue text built from the raw
	 * arguments; entries are never removed.
	 */
	private static final Map<String, EventCategoryTypePair> map = Collections.synchronizedMap(
                                                                              new HashMap<String, EventCategoryTypePair>());

	/**
	 * Must stay declared after map: static fields initialise in source order, so calling valueOf
	 * before map is assigned would dereference a null map.
	 */
	public static final EventCategoryTypePair _All = valueOf(EnumConstant.EventCategoryTO.All,
	                                                        EnumConstant.EventTypeTO.All);

	/**
	 * Orders by category first and then by type, using the enums' own ALL_COMES_FIRST comparators;
	 * additionalChecking is not compared.
	 */
	public static final Comparator<EventCategoryTypePair> ALL_COMES_FIRST = new Comparator<EventCategoryTypePair>() {
		@Override
		public int compare(EventCategoryTypePair o1, EventCategoryTypePair o2) {
			int cat = EnumConstant.EventCategoryTO.ALL_COMES_FIRST.compare(o1.category, o2.category);
			if(cat == 0) {
				return EnumConstant.EventTypeTO.ALL_COMES_FIRST.compare(o1.type, o2.type);
			} else {
				return cat;
			}
		}
	};

	/**
	 * An All category forces the type to All whatever was passed, so (All, someType) is stored as
	 * (All, All) and isAllType is then true.
	 */
	private EventCategoryTypePair(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type) {
		this.category = category != null ? category : EnumConstant.EventCategoryTO.All;
		this.isAllCategory = EnumConstant.EventCategoryTO.All.equals(this.category);
		this.type = isAllCategory ? EnumConstant.EventTypeTO.All : (type != null ? type : EnumConstant.EventTypeTO.All);
		this.isAllType = isAllCategory ? true : EnumConstant.EventTypeTO.All.equals(this.type);
		this.ignoreAdditionalChecking = true;
		this.additionalChecking = null;
	}

	private EventCategoryTypePair(EnumConstant.EventCategoryTO category,
						    	EnumConstant.EventTypeTO type,
						    	EventCategoryResultStatusCodeExtCode additionalChecking) {
		this.category = category != null ? category : EnumConstant.EventCategoryTO.All;
		this.isAllCategory = EnumConstant.EventCategoryTO.All.equals(this.category);
		this.type = isAllCategory ? EnumConstant.EventTypeTO.All : (type != null ? type : EnumConstant.EventTypeTO.All);
		this.isAllType = isAllCategory ? true : EnumConstant.EventTypeTO.All.equals(this.type);
		if(additionalChecking == null) {
			this.ignoreAdditionalChecking = true;
			this.additionalChecking = null;
		} else {
			this.ignoreAdditionalChecking = false;
			this.additionalChecking = additionalChecking;
		}
	}

	/**
	 * The key comes from the raw arguments, so (All, someType) is cached under "All-someType"
	 * while the instance itself holds type All.
	 */
	public static EventCategoryTypePair valueOf(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type) {
		String key = getJoinedValue(category, type);

		EventCategoryTypePair pair = map.get(key);
		if(pair == null) {
			// On a miss a new pair is built and put under the key, and put replaces any entry
			// already there.
			synchronized(EventCategoryTypePair.class) {
				if(pair == null) {
					pair = new EventCategoryTypePair(category,
											     type);
					map.put(key, pair);
				}
			}
		}

		return pair;
	}

	public static EventCategoryTypePair valueOf(EnumConstant.EventCategoryTO category,
								  	    EnumConstant.EventTypeTO type,
								  	    EventCategoryResultStatusCodeExtCode additionalChecking) {
		// Same as the two-argument form, except the key also has additionalChecking.toString()
		// appended.
		String key = getJoinedValue(category, type, additionalChecking);

		EventCategoryTypePair pair = map.get(key);
		if(pair == null) {
			synchronized(EventCategoryTypePair.class) {
				if(pair == null) {
					pair = new EventCategoryTypePair(category,
											     type,
											     additionalChecking);
					map.put(key, pair);
				}
			}
		}

		return pair;
	}

	/**
	 * For example "*" yields category All and type All, and "Cat-Typ, S" yields Cat, Typ and
	 * status "S" after trimming.
	 */
	public static EventCategoryTypePair valueOf(String joinedCategoryAndType) {
		// split with no limit drops trailing empty strings, so "Cat-Typ,,," gives one element and
		// no additional checking.
		String[] wholeParts = joinedCategoryAndType.split(",");

		EnumConstant.EventCategoryTO category = null;
		EnumConstant.EventTypeTO type= null;
		{
			if(wholeParts[0] != null) {
				// Limit 2 keeps any further hyphens inside the type text, which then reach
				// EventTypeTO.valueOf unchanged.
				String[] parts = wholeParts[0].split("-", 2);

				if(parts[0] != null) {
					parts[0] = parts[0].trim();
				}
				if(parts.length > 1 && parts[1] != null) {
					parts[1] = parts[1].trim();
				}

				// Enum valueOf throws IllegalArgumentException for a name that is not a constant;
				// an empty or "*" type, or no type at all, becomes All.
				category = "*".equals(parts[0]) ? EnumConstant.EventCategoryTO.All : EnumConstant.EventCategoryTO.valueOf(parts[0]);
				type = parts.length >= 2 ?
						(!TypeUtil.stringEmpty(parts[1], true) && !"*".equals(parts[1]) ? EnumConstant.EventTypeTO.valueOf(parts[1])
								                                                            									: EnumConstant.EventTypeTO.All)
							                                                              									: EnumConstant.EventTypeTO.All;

			}
		}

		String resultStatus = null;
		String resultCode = null;
		String extResultCode = null;
		{
			if(wholeParts.length > 1) {
				if(wholeParts[1] != null) {
					wholeParts[1] = wholeParts[1].trim();

					resultStatus = wholeParts[1];
				}
			}

			if(wholeParts.length > 2) {
				if(wholeParts[2] != null) {
					wholeParts[2] = wholeParts[2].trim();

					resultCode = wholeParts[2];
				}
			}

			if(wholeParts.length > 3) {
				if(wholeParts[3] != null) {
					wholeParts[3] = wholeParts[3].trim();

					extResultCode = wholeParts[3];
				}
			}
		}

		// A status, code or extCode object is built only if at least one of the three texts is
		// non-empty; otherwise the plain two-argument entry is used.
		if((resultStatus != null && resultStatus.length() > 0) ||
		   (resultCode != null && resultCode.length() > 0) ||
		   (extResultCode != null && extResultCode.length() > 0)) {
			return valueOf(category, type, EventCategoryResultStatusCodeExtCode.valueOf(resultStatus, resultCode, extResultCode));
		} else {
			return valueOf(category, type);
		}
	}

	public EnumConstant.EventCategoryTO getCategory() {
		return this.category;
	}

	public EnumConstant.EventTypeTO getType() {
		return this.type;
	}

	public EventCategoryResultStatusCodeExtCode getCategoryResultStatusCodeExtCode() {
		return this.additionalChecking;
	}

	/**
	 * Null parts are written as All, giving "Category-Type"; this is the cache key for pairs
	 * without additional checking.
	 */
	public static String getJoinedValue(EnumConstant.EventCategoryTO category, EnumConstant.EventTypeTO type) {
		return (category!= null ? category.name() : EnumConstant.EventCategoryTO.All.name())
			 + "-"
			 + (type != null ? type.name() : EnumConstant.EventTypeTO.All.name());
	}

	public static String getJoinedValue(EnumConstant.EventCategoryTO category,
	                                  	EnumConstant.EventTypeTO type,
	                                  	EventCategoryResultStatusCodeExtCode additionalChecking) {
		return (category!= null ? category.name() : EnumConstant.EventCategoryTO.All.name())
			 + "-"
			 + (type != null ? type.name() : EnumConstant.EventTypeTO.All.name())
			 + (additionalChecking != null ? additionalChecking.toString() : "");
	}

	/**
	 * Symmetric test that ignores additionalChecking: All on either side matches anything,
	 * otherwise categories must be equal and then All on either side or equal types match.
	 */
	public boolean match(EventCategoryTypePair categoryTypePair) {
		if(categoryTypePair == null) {
			return false;
		}

		if(isAllCategory || categoryTypePair.isAllCategory) {
			return true;
		} else {
			if(this.category.equals(categoryTypePair.category)) {
				if(isAllType || categoryTypePair.isAllType) {
					return true;
				} else if(this.type.equals(categoryTypePair.type)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * <strong> Currently this method is used for event notification subscribing
	 *          eventNotifier. this.category == EventCategoryTO.ConfigurationChange and
	 *          this.type == EventTypeTO.All should <i>NOT</i> match receivedEventCategoryType.category ==
			  EventCategoryTO.SystemManagementService and receivedEventCategoryType.type == ConfigurationChange. </strong>
	 *
	 */
	public boolean matchWithAdditionalChecking_CurrentObjectPrecedeTarget(EventCategoryTypePair categoryTypePair) {
		if(categoryTypePair == null) {
			return false;
		}

		// The additional check passes when either side has none; only when both carry one does
		// additionalChecking.match decide, after which the category and type rule from match
		// applies.
		boolean matchAdditional = false;
		if(ignoreAdditionalChecking || categoryTypePair.ignoreAdditionalChecking) {
			matchAdditional = true;
		} else if(additionalChecking != null && categoryTypePair.additionalChecking != null) {
			if(additionalChecking.match(categoryTypePair.additionalChecking)) {
				matchAdditional = true;
			}
		} else {
			matchAdditional = true;
		}

		if(matchAdditional) {
			if(isAllCategory || categoryTypePair.isAllCategory) {
				return true;
			} else {
				if(this.category.equals(categoryTypePair.category)) {
					if(isAllType || categoryTypePair.isAllType) {
						return true;
					} else if(this.type.equals(categoryTypePair.type)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Unequal hash codes reject early; this relies on hashCode covering the same fields
		// compared below.
		if (this.hashCode() != obj.hashCode()) {
			return false;
		}
		if (!(obj instanceof EventCategoryTypePair)) {
			return false;
		}

		EventCategoryTypePair other = (EventCategoryTypePair) obj;

		if (this.category == null) {
			if (other.category != null) {
				return false;
			}
		} else if (!this.category.equals(other.category)) {
			return false;
		}

		if (this.type == null) {
			if (other.type != null) {
				return false;
			}
		} else if (!this.type.equals(other.type)) {
			return false;
		}

		if(additionalChecking != null) {
			if(!this.additionalChecking.equals(other.additionalChecking)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * additionalChecking is mixed in only when present, so a pair without it hashes from category
	 * and type alone.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((category == null) ? 0 : category.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		if(additionalChecking != null) {
			result = prime * result + additionalChecking.hashCode();
		}

		return result;
	}

	@Override
	public String toString() {
	    // Same text as the three-argument cache key, e.g. "Cat-Typ" followed by the
	    // additionalChecking text.
	    return getJoinedValue(this.category, this.type, this.additionalChecking);
	}

}

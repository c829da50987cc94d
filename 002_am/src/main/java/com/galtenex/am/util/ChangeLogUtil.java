package com.galtenex.am.util;

import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.infra.ChangeEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Contains some useful helper methods for lists of {@link ChangeEntry}
 * 
 */
public final class ChangeLogUtil {
	
	private ChangeLogUtil() {
	}
	
	/**
	 * Returns an array of {@link ChangeEntry}, containing only those entries whose corresponding {@link ChangeEntry.ChangeAction}
	 * match the specified <code>changeAction</code>. If <code>changeAction</code> is <code>null</code>, returns all
	 * entries.
	 * 
	 * @param changeEntries
	 *            the change entries to analyse
	 * @param changeAction
	 *            the action to match, or <code>null</code> if all entries are to be returned, regardless of their
	 *            action
	 * @return the change entries whose action match the specified <code>changeAction</code>
	 */
	public static ChangeEntry[] findChangesByAction(List<ChangeEntry> changeEntries, ChangeEntry.ChangeAction changeAction) {
		List<ChangeEntry> result = new ArrayList<ChangeEntry>();
		if (changeAction == null) {
			// A null action returns every entry and skips all filtering, so the property name is
			// ignored too in the method below.
			return changeEntries.toArray(new ChangeEntry[0]);
		}
		for (ChangeEntry changeEntry : changeEntries) {
			if (changeAction.equals(changeEntry.getAction())) {
				result.add(changeEntry);
			}
		}
		return result.toArray(new ChangeEntry[0]);
	}
	
	/**
	 * Returns an array of {@link ChangeEntry}, containing only those entries whose corresponding {@link ChangeEntry.ChangeAction}
	 * match the specified <code>changeAction</code> and property name match the specified <code>propertyName</code>.
	 * If <code>changeAction</code> is <code>null</code>, returns all entries.
	 * 
	 * @param changeEntries
	 *            the change entries to analyse
	 * @param changeAction
	 *            the action to match, or <code>null</code> if all entries are to be returned, regardless of their
	 *            action
	 * @param propertyName
	 *            the property name to match
	 * @return the change entries whose action match the specified <code>changeAction</code>
	 */
	public static ChangeEntry[] findChangesByActionAndPropertyName(List<ChangeEntry> changeEntries,
			ChangeEntry.ChangeAction changeAction, String propertyName) {
		List<ChangeEntry> result = new ArrayList<ChangeEntry>();
		if (changeAction == null) {
			// As above, a null action returns every entry regardless of propertyName.
			return changeEntries.toArray(new ChangeEntry[0]);
		}
		for (ChangeEntry changeEntry : changeEntries) {
			if (changeAction.equals(changeEntry.getAction())) {
				// A null propertyName matches only entries whose property name is also null.
				if ((propertyName != null && propertyName.equals(changeEntry.getPropertyName())) || (propertyName == null && changeEntry.getPropertyName() == null) ) {
					result.add(changeEntry);
				}
			}
		}
		return result.toArray(new ChangeEntry[0]);
	}
	
	/**
	 * Returns a map associating an action with the list of change entries that match that action.
	 * 
	 * @param changeEntries
	 *            the change entries to analyse
	 * @return a map associating an action with the list of change entries that match that action
	 */
	public static Map<ChangeEntry.ChangeAction, List<ChangeEntry>> categorizedByAction(List<ChangeEntry> changeEntries) {
		Map<ChangeEntry.ChangeAction, List<ChangeEntry>> categorizedEntries = new HashMap<ChangeEntry.ChangeAction, List<ChangeEntry>>();
		for (ChangeEntry changeEntry: changeEntries) {
			// Actions are grouped by their own equals/hashCode; a null action is kept as its own
			// group under the null key.
			List<ChangeEntry> entries = categorizedEntries.get(changeEntry.getAction());
			if (entries == null) {
				entries = new ArrayList<ChangeEntry>();
				categorizedEntries.put(changeEntry.getAction(), entries);
			}
			entries.add(changeEntry);
		}
		return categorizedEntries;
	}
	
	/**
	 * Gets the set of change log property names that correspond to the specified change entries and actions.
	 * 
	 * @param changeEntries the change entries.
	 * @param changeActions the change actions, or null if all actions should be considered.
	 * @return a hash set.
	 */
	public static Set<String> getPropertyNames(List<ChangeEntry> changeEntries, ChangeEntry.ChangeAction[] changeActions) {
		Set<String> names = new HashSet<String>();
		if (changeEntries == null) {
			return names;
		}
		
		for (ChangeEntry entry : changeEntries) {
			// A null or empty action array counts as "all actions", so every entry's property name
			// is collected.
			if (changeActions == null || changeActions.length <= 0) {
				names.add(entry.getPropertyName());
			} else {
				for (int j = 0; j < changeActions.length; j ++) {
					// The break stops after the first match so the name is added once per entry,
					// although the set would ignore duplicates anyway.
					if (changeActions[j].equals(entry.getAction())) {
						names.add(entry.getPropertyName());
						break;
					} 
				}
			}
		}
		
		return names;
	}
	
	/**
	 * Gets the set of property names that correspond the specified change entries and data types.
	 * 
	 * @param changeEntries the change entries.
	 * @param dataTypes the data types for attributes.
	 * @return a hash set.
	 */
	public static Set<String> getPropertyNamesForAttributeChanges(List<ChangeEntry> changeEntries, AttributeTO.DataType[] dataTypes) {
		Set<String> names = new HashSet<String>();
		if (changeEntries == null) {
			return names;
		}
		
		for (ChangeEntry entry : changeEntries) {
			// Data types are read from a different property-value index for each action: index 3
			// for setAttribute and index 0 for removeAttribute.
			if (ChangeEntry.ChangeAction.BaseObject.setAttribute.equals(entry.getAction())) {
				// dataTypes must not be null once a matching entry is reached, or this loop
				// throws.
				for (int j = 0; j < dataTypes.length; j ++) {
					if (dataTypes[j].equals(entry.getPropertyValue(3))) {
						names.add(entry.getPropertyName());
						break;
					}
				}
			} else if (ChangeEntry.ChangeAction.BaseObject.removeAttribute.equals(entry.getAction())) {
				for (int j = 0; j < dataTypes.length; j ++) {
					if (dataTypes[j].equals(entry.getPropertyValue(0))) {
						names.add(entry.getPropertyName());
						break;
					}
				}
			}
		}
		
		return names;
	}
	
	/**
     * @param changeEntries the change entries.
     * @return a JSON array containing the JSON representation of all the change entries.
     */
    public static JSONArray toJSONArray(Collection<ChangeEntry> changeEntries) {
        // A null collection gives null rather than an empty array, so callers must check for it.
        if (changeEntries == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (ChangeEntry changeEntry : changeEntries) {
            array.put(changeEntry.toJsonObject());
        }
        return array;
    }

}

/*
 * Pairs an id with a name, plus an open attribute map and a uuid. Four comparators order by id or
 * by name, case-sensitive or not, breaking ties on the other field.
 */
package com.galtenex.am.dto.bean;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

public class IdName implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final Comparator<IdName> BY_ID_CASE_INSENSITIVE = new IdNameComparator(true, false);
	public static final Comparator<IdName> BY_ID_CASE_SENSITIVE = new IdNameComparator(true, true);
	public static final Comparator<IdName> BY_NAME_CASE_INSENSITIVE = new IdNameComparator(false, false);
	public static final Comparator<IdName> BY_NAME_CASE_SENSITIVE = new IdNameComparator(false, true);
	
    @Property
	public String id;
    
    @Property
	public String name;
    
    @Property
    public HashMap<String, Serializable> attributes = new HashMap<String, Serializable>();
    
    public String uuid;

	public IdName() {
		this(null, null);
	}
	
	public IdName(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public IdName(String id, String name, String uuid) {
		this(id, name);
		this.uuid = uuid;
	}
	
	private static class IdNameComparator implements Comparator<IdName> {
		
		private boolean byId;
		private boolean isCaseSensitive;
		
		IdNameComparator(boolean byId, boolean isCaseSensitive) {
			this.byId = byId;
			this.isCaseSensitive = isCaseSensitive;
		}

		/**
		 * Compares the chosen field first and the other only on a tie. For example,
		 * BY_NAME_CASE_INSENSITIVE puts ("2","bob") before ("1","Carl"), and orders two items
		 * named "Bob" by id.
		 */
		@Override
		public int compare(IdName o1, IdName o2) {
			String primary1, primary2, secondary1, secondary2;
			if(byId) {
				primary1 = o1.id;
				primary2 = o2.id;
				secondary1 = o1.name;
				secondary2 = o2.name;
			}
			else {
				primary1 = o1.name;
				primary2 = o2.name;
				secondary1 = o1.id;
				secondary2 = o2.id;
			}
			
			int result = compare(primary1, primary2);
			if(result == 0) {
				result = compare(secondary1, secondary2);
			}
			
			return result;
		}
		
		/**
		 * A null sorts after any non-null value and two nulls are equal, so entries with no value
		 * end up last in an ascending sort.
		 */
		private int compare(String left, String right) {
			if(left == null) {
				if(right == null)
					return 0;
				else
					return 1;
			}
			else if(right == null) {
				return -1;
			}
			
			if(isCaseSensitive) {
				return left.compareTo(right);
			}
			else {
				return left.compareToIgnoreCase(right);
			}
		}
	}
}

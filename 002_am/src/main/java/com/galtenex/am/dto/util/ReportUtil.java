/*
 * Provides static helpers for the report screens. A static initializer builds a sorted map from
 * login-failure codes to label keys and a list of user-store values that are shown with a label.
 * Other methods filter event types by object class and split or join delimited strings. Others
 * parse fixed-position date strings, turn '*' wildcards into '%' patterns or a match mode, and
 * translate user-store values to label keys. The methods share no mutable state; only the two
 * static collections are shared.
 */
package com.galtenex.am.dto.util;

import com.galtenex.am.dto.ReportNameConstant;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.EnumConstant.EventTypeTO;
import com.galtenex.am.dto.criteria.LikeExpression;
import com.galtenex.am.dto.criteria.LikeExpression.MatchMode;
import com.galtenex.am.dto.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * utility class for the report display module.
 * 
 */

public class ReportUtil {
	private static final SortedMap<String, String> exceptionCodeMap;
	private static final List<String> userStoresWitLabel; // a user store to be displayed with label, instead of
														  // the value itself

	static {
		// TreeMap keeps codes in string order, so "" (the "All" entry) sorts first and "10" sorts
		// before "9".
		exceptionCodeMap = new TreeMap<String, String>();
		exceptionCodeMap.put("", "All");
		if (AuthenticationException.getAuthExcClasses().size() > 0) {
			new Integer(0);
			String strCode = "";
			StringBuffer eventType_Code = new StringBuffer();
			// Each code becomes a key whose label key is "Lbl_LoginViolationRpt_" plus the code; a
			// repeated code overwrites the earlier entry.
			for (AuthenticationException authException : AuthenticationException.getAuthExcClasses()) {
				eventType_Code.delete(0, eventType_Code.length());
                strCode = Integer.toString(authException.getCode());
                eventType_Code.append(strCode);
				exceptionCodeMap.put(eventType_Code.toString(), "Lbl_LoginViolationRpt_" + eventType_Code.toString());
			}
		}

		/*
		 * special user stores displayed with a label
		 */
		userStoresWitLabel = new ArrayList<String>();
		userStoresWitLabel.add("All");
		userStoresWitLabel.add("No User Store");
		userStoresWitLabel.add(ReportNameConstant.UserStoreListBox.DUMMY_USER_STORE);
	}

	/**
	 * to list type from a array and return
	 * 
	 * @param list
	 *            the original list
	 * @param obj
	 *            the array of objects to be added to the list
	 * @return list
	 */
	public static List listAdd(List list, Object obj[]) {
		// Adds to and returns the same list passed in; a null array leaves the list unchanged.
		for (int i = 0; obj != null && i < obj.length; i++)
			list.add(obj[i]);

		return (list);
	}

	/*
	 * Method Name : getEventsByObjectClass Input : Object Type Output :
	 * List of Events
	 */
	public static final List<EventTypeTO> getEventsByObjectClass(String objecClass) {
		List<EventTypeTO> filteredList = new ArrayList<EventTypeTO>();
		if (objecClass != null) {
			objecClass.replaceAll("ObjectClass", "");
			// Only the exact string "ObjectClass" followed by the User constant's name() matches,
			// as does the Group form below. Any other value, or null, yields an empty list.
			if (objecClass.equals("ObjectClass" + EnumConstant.ObjectClass.User.name())) {
				List<EventTypeTO> types = new ArrayList<EventTypeTO>(EnumConstant.EventType.Principal.EVENT_TYPES);
				types.addAll(EnumConstant.EventType.Password.EVENT_TYPES);
				for (EventTypeTO i : types) {
					// Users get the Principal and Password events except those naming a user store
					// or a group, then three Token events.
					if (i.name().indexOf("UserStore") == -1 && i.name().indexOf("Group") == -1)
						filteredList.add(i);
				}
				filteredList.add(EnumConstant.EventType.Token.Assign);
				filteredList.add(EnumConstant.EventType.Token.Unassign);
				filteredList.add(EnumConstant.EventType.Token.GenerateActivationData);
			}else if (objecClass.equals("ObjectClass" + EnumConstant.ObjectClass.Group.name())) {
				List<EventTypeTO> types = new ArrayList<EventTypeTO>(EnumConstant.EventType.Principal.EVENT_TYPES);
				// Remove the User events
				for (EventTypeTO i : types) {
					// Groups keep only the Principal events whose names contain "Group".
					if (i.name().indexOf("Group") != -1) {
						filteredList.add(i);
					}
				}
			}

			// add the privilege and entitlement events for user and group
			if (objecClass.equals("ObjectClass" + EnumConstant.ObjectClass.User.name())
					|| objecClass.equals("ObjectClass" + EnumConstant.ObjectClass.Group.name())) {
				List<EventTypeTO> types = new ArrayList<EventTypeTO>(EnumConstant.EventType.Privilege.EVENT_TYPES);
				for (EventTypeTO i : types)
					filteredList.add(i);
				types = new ArrayList<EventTypeTO>(EnumConstant.EventType.ESSO.EVENT_TYPES);
				for (EventTypeTO i : types) {
					if (i.name().indexOf("Entitlement") != -1)
						filteredList.add(i);
				}
			}
		}
		return filteredList;
	}

	/**
	 * @return the exceptionCodeMap
	 */
	public static SortedMap<String, String> getExceptionCodeMap() {
		// Returns the shared static map itself, so a change made by a caller is seen by every
		// later caller.
		return exceptionCodeMap;
	}
	
	public static List<String> convertCommaStringToList(String str){
		int beginIndex = 0;
		int endIndex= 0;
		List<String> returnList = new ArrayList<String>();
		
		// Splits on commas and trims each item. For example, "a, b,,c" gives [a, b, "", c], ",a"
		// gives ["", a], and a trailing comma adds no empty item. Null or "" gives an empty list.
		while(str != null && (str.contains(",")|| str.length()>0)){
			beginIndex = 0;
			endIndex = str.indexOf(",");
			if(endIndex == -1){
				endIndex = str.length();
			}
			String value = str.substring(beginIndex,endIndex).trim();
			returnList.add(value);
			if(endIndex == str.length()){
				str = "";
			} else {
				str = str.substring(endIndex + 1,str.length());
			}
		}
		return returnList;
	}
	
	
	public static Map<String,String> convertUUIDIdListToUUIDIdMap(List<String> list,String delimiter){
		Map<String,String> UUID_IdMap = new HashMap<String,String>();
		for(String s : list){
			// Splits at the first occurrence of the delimiter. The uuid part is trimmed, but the
			// id starts one character after the delimiter's start and is not trimmed. Items
			// without the delimiter are skipped, and a repeated uuid keeps the last id.
			int delimiterIdx = s.indexOf(delimiter); 
			if(delimiterIdx != -1){				
				String uuid = s.substring(0,delimiterIdx).trim();
				String id = s.substring(delimiterIdx+1,s.length());
				UUID_IdMap.put(uuid, id);
			}
		}
		return UUID_IdMap;
	}
	
	public static String convertListToCommaStr(List<String> list,char delimiter){
		StringBuffer returnBuffer = new StringBuffer();
		if(list != null && list.size()>0){
			Iterator<String> iter = list.iterator();
			while(iter.hasNext()){
				String str = iter.next();
				// The delimiter is added only once the buffer holds text, so leading empty strings
				// add no delimiter: ["", "a"] gives "a". A null or empty list gives "".
				if(returnBuffer.length()>0){
					returnBuffer.append(delimiter);
				}
				returnBuffer.append(str);
			}
		}
		return returnBuffer.toString(); 
	}
	public static String convertListToCommaStr(List<String> list,String delimiter){
		StringBuffer returnBuffer = new StringBuffer();
		if(list != null && list.size()>0){
			Iterator<String> iter = list.iterator();
			while(iter.hasNext()){
				String str = iter.next();
				if(returnBuffer.length()>0){
					returnBuffer.append(delimiter);
				}
				returnBuffer.append(str);
			}
		}
		return returnBuffer.toString(); 
	}
	public static String removeAstericSign(String label){
		// Cuts at the first '*' and trims, so "Name *" becomes "Name".
		int endIndex = label.indexOf('*');
		if(endIndex != -1){
			label = label.substring(0,endIndex);
		}
		return label.trim();
	}
	
	public static boolean isNumeric(String str) {
		boolean isNumeric = false;
		// Returns true only if every character is a digit; an empty string returns false.
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isDigit(c)) {
				isNumeric = false;
				break;
			} else {
				isNumeric = true;
			}
		}
		return isNumeric;
	}	
	
	 public static long getDiff(String startDate, String endDate){
		 Date date=new Date();
		 // Fields are read from fixed positions 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19, so input
		 // shorter than 19 characters throws. A non-numeric field takes the current date's value
		 // instead.
		 Date dateArg0 = new Date(getInt(startDate.substring(0, 4),date.getYear()), getIntOfMonth(startDate.substring(5, 7), date.getMonth()),
				 getInt(startDate.substring(8, 10),date.getDate()), getInt(startDate.substring(11, 13),date.getHours()),
				 getInt(startDate.substring(14, 16),date.getMinutes()),getInt(startDate.substring(17, 19),date.getSeconds()));
		 Date dateArg1 = new Date(getInt(endDate.substring(0, 4),date.getYear()), getIntOfMonth(endDate.substring(5, 7), date.getMonth()),
				 getInt(endDate.substring(8, 10),date.getDate()), getInt(endDate.substring(11, 13),date.getHours()),
				 getInt(endDate.substring(14, 16),date.getMinutes()),getInt(endDate.substring(17, 19),date.getSeconds()));
		 
		 // Milliseconds from start to end; negative when the end is earlier.
		 return dateArg1.getTime()-dateArg0.getTime();
	 }
	 
	 public static Date getFormattedDateObj(String stringDate){
		 Date date=new Date();
		 return new Date(getInt(stringDate.substring(0, 4),date.getYear()) - 1900,
				 getIntOfMonth(stringDate.substring(5, 7), date.getMonth()), getInt(stringDate.substring(8, 10),date.getDate()),
                 getInt(stringDate.substring(11, 13),date.getHours()),
                 getInt(stringDate.substring(14, 16),date.getMinutes()),
                 getInt(stringDate.substring(17, 19),date.getSeconds()));
	 }
	 	 
	 /**
	  * Subtracts 1 because Date months count from 0, so "03" gives 2; the fallback is used as is.
	  */
	 private static int getIntOfMonth(String value,int defaultValue){
		 try{
			return Integer.valueOf(value)-1;
		 } catch(NumberFormatException e){
				return defaultValue;
		 }
	 }
	 
	 private static int getInt(String value,int defaultValue){
		 try{
			 return Integer.valueOf(value);
		 } catch(NumberFormatException e){
				return defaultValue;
		 }
	 }

	public static boolean IsValidIPAddress(String IPAddress) {
		boolean isIPAddress = false;
		int firstDot = -1;
		int secondDot = -1;
		int thirdDot = -1;
		// Only checks that three dots appear in order. "a.b.c.d" passes and "1.2.3" fails; a null
		// argument throws.
		firstDot = IPAddress.indexOf(".", 0);
		if (firstDot != -1)
			secondDot = IPAddress.indexOf(".", (firstDot + 1));
		if (secondDot != -1)
			thirdDot = IPAddress.indexOf(".", (secondDot + 1));
		if (firstDot != -1 && secondDot != -1 && thirdDot != -1)
			isIPAddress = true;
		return isIPAddress;
	}

	/**
	 * Converts a comma separated string of event names to a list of event types.
	 */
	public static List<EventTypeTO> convertEventsToQryList(String eventsStr) {
		List<EventTypeTO> events = new ArrayList<EventTypeTO>();
		if (eventsStr != null && eventsStr.length() > 0) {
			while (eventsStr.length() > 0) {
				int firstOccurence = eventsStr.indexOf(",");
				String event = "";
				if (firstOccurence != -1) {
					event = eventsStr.substring(0, firstOccurence).trim();
					eventsStr = eventsStr.substring(firstOccurence + 1, eventsStr.length());
				} else {
					event = eventsStr.trim();
					eventsStr = "";
				}
				// Blank items such as those in "A,,B" are skipped; each remaining name is passed
				// to EventTypeTO.valueOf.
				if (event.length() > 0)
					events.add(EventTypeTO.valueOf(event));
			}
		}
		return events;
	}
	
	public static class StringCleanser {
		/**
		 * Returns true if parameter <code>ch</code> contains in <code>allowChars</code>.
		 */
		public static boolean isAlphabetic(String allowChars, char ch) {
			return allowChars.indexOf(ch) != -1;
		}
		/**
		 * Remove all characters from <code>s</code> are not a space or not an allowed character. <code>allowChars</code> 
		 * contains all alowed character to keep. 
		 */
		public static String cleanse(String allowChars, String s) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				// Spaces are always kept; any other character is kept only if it appears in
				// allowChars.
				if (s.charAt(i) == ' ')
					buf.append(" ");
				else if (isAlphabetic(allowChars, s.charAt(i)))
					buf.append(s.charAt(i));
			}
			return buf.toString();
		}
	}
	
	/**
	 * Method for replacing the string with asteric sign to Percentage (%) sign
	 * @param value the value with leading or trailing asterisks
	 * @return the value with those asterisks replaced by %, or null for an empty value or a single asterisk
	 */
	public static String replaceAsterikWithPercentage(String value){
		String returnValue = "";
		// A trailing '*' becomes '%' and a leading one too, so "*abc*" gives "%abc%" and "ab*"
		// gives "ab%". Null, "" and "*" return null.
		if(value != null && value.length()>0 && !value.equals("*")){
			returnValue = value;
			if(value.trim().endsWith("*")){
				returnValue = returnValue.substring(0,returnValue.length()-1).concat("%");
			}
			if(value.trim().startsWith("*")){
				returnValue = "%" + returnValue.substring(1,returnValue.length());
			}
		} else if(value == null || value.equals("") || value.equals("*")){
			returnValue = null;
		}
		return returnValue; 
	}
	
	/**
	 * to translate user store that it has to be displayed with label, instead of its actual value.
	 * 
	 * @param userStoreValue  	the user store value
	 * @param locale	 		locale, if any
	 * @return the label key, or the value itself
	 * 
	 * @see ReportNameConstant#userStoresWithLabel
	 */
	public static String checkAndTranslateUserStoreConstant(String userStoreValue, String locale) {
		// "No User Store" maps to "Lbl_NoUserStore". Other listed values get "Lbl_" prefixed, and
		// unlisted or null values return unchanged.
		if (userStoreValue != null && ReportNameConstant.userStoresWithLabel.contains(userStoreValue))
			if (userStoreValue.equals("No User Store"))	// handle the special value No User Store here
				return "Lbl_" + "NoUserStore";
			else
				return "Lbl_" + userStoreValue;
		else
			return userStoreValue;
	}

	/** A class to hold information about wildcard search of a field.
	 * 
	 */
	public static class WildCardSearchField {
		/**
		 * Stays null when parse finds no supported pattern, for example "a*b".
		 */
		private LikeExpression.MatchMode mat;
		private String keyword;

		/**
		 * Tokens alternate between String runs of literal text and Integer lengths of '*' runs.
		 */
		private ArrayList<Object> toks = new ArrayList<Object>();

		public MatchMode getMatchMode() {
			return mat;
		}

		public String getKeyword() {
			return keyword;
		}

		public static WildCardSearchField parse(String word) {
			WildCardSearchField w = new WildCardSearchField();
			StringBuffer b = new StringBuffer();
			char last = 0;
			// Trace "*abc*": the leading '*' run is closed as 1 when 'a' arrives, "abc" is closed
			// at the next '*', and the final run adds 1. This gives [1, "abc", 1].
			for (int i = 0; i < word.length(); i++) {
				char c = word.charAt(i);
				if (c == '*') {
					if (i > 0 && last != '*') {
						// end the accumulating string token
						w.toks.add(b.toString());
						b.delete(0, b.length());
					}
				} else if (i > 0 && last == '*') {
					// end the accumulating integer token
					w.toks.add(b.length());
					b.delete(0, b.length());
				}
				b.append(c);
				last = c;
			}
			if (b.length() > 0) {
				if (last == '*')
					w.toks.add(b.length());
				else
					w.toks.add(b.toString());
			}

			// The keyword is the literal text with all '*' runs removed.
			b.delete(0, b.length());
			for (Object o : w.toks) {
				if (o instanceof String)
					b.append(o.toString());
			}
			w.keyword = b.toString();

			// No '*' gives exact; an empty word also gives exact.
			if (w.keyword.equals(word)) {
				w.mat = MatchMode.exact;
			} else if (w.toks.size() > 3) {
				w.mat = null;
			} else {
				Object head = w.toks.get(0);
				Object tail = w.toks.get(w.toks.size() - 1);
				// Integer at both ends means anywhere ("*abc*"), a leading Integer means end
				// ("*abc"), and a trailing one means start ("abc*"). String at both ends, as in
				// "a*b", leaves the mode null.
				if (head.getClass() == Integer.class && tail.getClass() == Integer.class) {
					w.mat = MatchMode.anywhere;
				} else if (head.getClass() == Integer.class) { 
					w.mat = MatchMode.end;
				} else if (tail.getClass() == Integer.class) {
					w.mat = MatchMode.start;
				}
			}
			return w;
		}
	}
}

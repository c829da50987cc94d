/*
 * Finds, for each wanted property name, its position in a property-name array, with -1 meaning not
 * found.
 */
package com.galtenex.am.hibernate.util;

import java.util.Arrays;

public class InterceptorUtil {

	public static int[] getIndexes(String[] propertyNames, String[] propertyNamesToBeFound) {
		
		if (propertyNamesToBeFound == null) {
			return new int[0];
		}
		
		int[] indexes = new int[propertyNamesToBeFound.length];
		Arrays.fill(indexes, -1);

		for (int i = 0; i < propertyNames.length; i++ ) {
			for (int j = 0; j < propertyNamesToBeFound.length; j++) {
				if (propertyNames[i].equals(propertyNamesToBeFound[j])) {
					// The outer loop runs to the end, so when a name repeats in propertyNames the
					// last index wins.
					indexes[j] = i;
				}
			}
		}

		return indexes;

	}
}

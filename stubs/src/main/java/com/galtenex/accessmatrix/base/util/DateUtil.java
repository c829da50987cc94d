// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.util): date
// arithmetic.
package com.galtenex.accessmatrix.base.util;

public class DateUtil {

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * The whole days elapsed from the second time to the first (both in milliseconds), e.g. 0 for
	 * 23 hours; negative when the second is later.
	 */
	public static int calcDayDiff(long time1, long time2) {
		return (int) ((time1 - time2) / MILLIS_PER_DAY);
	}
}

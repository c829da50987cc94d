/*
 * Does index arithmetic on a circular range of integers min..max, and provides counters that wrap
 * around it. getInRange splits the window from keep−1 values before current to next values after
 * it into at most two inclusive spans, wrapping past max back to min. getOutOfRange returns the
 * spans outside that window. Each result is {lolo, lohi, hilo, hihi}, with -1 for an unused span.
 * IntegerSequence and LongSequence step through such a range and record when they come back around
 * to their starting value.
 */
package com.galtenex.am.util;

public class SequenceUtil {

	/**
	 *
	 * @param current (inclusive); the boundaries will exclude this value
	 * @param keep the number of values before and including current that the boundaries exclude
	 * @return {lo_lo, lo_hi, hi_lo, hi_hi}
	 */
	public static int[] getOutOfRange(int current, int keep, int next, int min, int max) {
		int lolo = -1,
				lohi = -1,
				hilo = -1,
				hihi = -1;

		// With min 0, max 9, current 5, keep 2 and next 1, the window is 4..6, giving {0, 3, 7,
		// 9}. If the window wraps past max (current 8, keep 3, next 4 keeps 6..9 and 0..2), the
		// result is {3, 5, -1, -1}. If it reaches below min (current 1, keep 3, next 2 keeps 9 and
		// 0..3), the result is {-1, -1, 4, 8}.
		int keeplo = current - keep + 1;
		int keephi = current + next;

		if (keeplo > min) {
			lohi = keeplo - 1;
			lolo = min;
			if (keephi < max) {
				hilo = keephi + 1;
				hihi = max;
			} else {
				lolo = keephi - max + min;
			}
		} else {
			hilo = keephi + 1;
			hihi = max + keeplo - min;
		}

		return new int[]{lolo, lohi, hilo, hihi};
	}

	/**
	 *
	 * @param current value to be kept which will be included in return
	 * @param keep the number of values before and including current to be kept
	 * @param next the number of values after current to be returned
	 * @return {lo_lo, lo_hi, hi_lo, hi_hi}
	 */
	public static int[] getInRange(int current, int keep, int next, int min, int max) {
		int lolo = -1,
				lohi = -1,
				hilo = -1,
				hihi = -1;

		// The kept window is keeplo..keephi, which is keep + next values. Without wrapping, only
		// hilo and hihi are set. With min 0, max 9, current 8, keep 3 and next 4, keephi 12
		// overruns max by 3, so the result is {0, 2, 6, 9}. With current 1, keep 3 and next 2,
		// keeplo -1 is one below min, so the result is {0, 3, 9, 9}.
		int keeplo = current - keep + 1;
		int keephi = current + next;

		if (keeplo >= min) {
			hilo = keeplo;
			if (keephi <= max) {
				hihi = keephi;
			} else {
				hihi = max;
				lolo = min;
				lohi = min + (keephi - max - 1);
			}
		} else {
			lolo = min;
			lohi = keephi;
			hihi = max;
			hilo = max - (min - keeplo) + 1;
		}

		return new int[]{lolo, lohi, hilo, hihi};
	}

	/**
	 * A Number view of a cyclic counter: stepping past max goes to min, and stepping below min
	 * goes to max. The one-argument constructor uses the range 0..Integer.MAX_VALUE.
	 */
	public static class IntegerSequence extends Number {

		private static final long serialVersionUID = 1L;
		private int value;
		private boolean hasRecurred = false;
		private final int initialValue;
		private final int min;
		private final int max;

		public IntegerSequence(int value) {
			this.value = value;
			this.initialValue = value;
			this.min = 0;
			this.max = Integer.MAX_VALUE;
		}

		public IntegerSequence(int value, int min, int max) {
			this.value = value;
			this.initialValue = value;
			this.min = min;
			this.max = max;
		}

		public int incrementAndGet() {
			int oldValue = value;
			if (value >= max) {
				value = min;
			} else {
				value += 1;
			}

			// hasRecurred is set, and then stays set, when a step up moves the value from below
			// initialValue to it or above, or when a wrap from max lands at or above it. With min
			// 0, max 3 and start 2, the steps give 3, 0, 1, then 2, which sets it. With start 0,
			// the wrap from 3 to 0 sets it.
			if (!hasRecurred) {
				if (oldValue < initialValue && value >= initialValue) {
					hasRecurred = true;
				} else if (oldValue == max && value >= initialValue) {
					hasRecurred = true;
				}
			}
			return value;
		}

		public int decrementAndGet() {
			int oldValue = value;
			if (value <= min) {
				value = max;
			} else {
				value -= 1;
			}

			// Mirror of the increment rule: it is set when a step down moves the value from above
			// initialValue to it or below, or when a wrap from min lands at or below it.
			if (!hasRecurred) {
				if (oldValue > initialValue && value <= initialValue) {
					hasRecurred = true;
				} else if (oldValue == min && value <= initialValue) {
					hasRecurred = true;
				}
			}

			return value;
		}

		public int get() {
			return value;
		}

		public int getInitialValue() {
			return initialValue;
		}

		public int getMinValue() {
			return this.min;
		}

		public int getMaxValue() {
			return this.max;
		}

		public boolean hasRecurred() {
			return this.hasRecurred;
		}

		@Override
		public double doubleValue() {
			return Integer.valueOf(value).doubleValue();
		}

		@Override
		public float floatValue() {
			return Integer.valueOf(value).floatValue();
		}

		@Override
		public int intValue() {
			return value;
		}

		@Override
		public long longValue() {
			return Integer.valueOf(value).longValue();
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * The same counter on long. It adds getAndIncrement and getAndDecrement, which step and check
	 * recurrence identically but return the value from before the step.
	 */
	public static class LongSequence extends Number {

		private static final long serialVersionUID = 1L;
		private long value;
		private boolean hasRecurred = false;
		private final long initialValue;
		private final long min;
		private final long max;

		public LongSequence(long value) {
			this.value = value;
			this.initialValue = value;
			this.min = 0L;
			this.max = Long.MAX_VALUE;
		}

		public LongSequence(long value, long min, long max) {
			this.value = value;
			this.initialValue = value;
			this.min = min;
			this.max = max;
		}

		public long incrementAndGet() {
			long oldValue = value;
			if (value >= max) {
				value = min;
			} else {
				value += 1L;
			}

			if (!hasRecurred) {
				if (oldValue < initialValue && value >= initialValue) {
					hasRecurred = true;
				} else if (oldValue == max && value >= initialValue) {
					hasRecurred = true;
				}
			}
			return value;
		}

		public long getAndIncrement() {
			long oldValue = value;
			if (value >= max) {
				value = min;
			} else {
				value += 1L;
			}

			if (!hasRecurred) {
				if (oldValue < initialValue && value >= initialValue) {
					hasRecurred = true;
				} else if (oldValue == max && value >= initialValue) {
					hasRecurred = true;
				}
			}
			return oldValue;
		}

		public long decrementAndGet() {
			long oldValue = value;
			if (value <= min) {
				value = max;
			} else {
				value -= 1L;
			}

			if (!hasRecurred) {
				if (oldValue > initialValue && value <= initialValue) {
					hasRecurred = true;
				} else if (oldValue == min && value <= initialValue) {
					hasRecurred = true;
				}
			}

			return value;
		}

		public long getAndDecrement() {
			long oldValue = value;
			if (value <= min) {
				value = max;
			} else {
				value -= 1L;
			}

			if (!hasRecurred) {
				if (oldValue > initialValue && value <= initialValue) {
					hasRecurred = true;
				} else if (oldValue == min && value <= initialValue) {
					hasRecurred = true;
				}
			}

			return oldValue;
		}

		public long get() {
			return value;
		}

		public long getInitialValue() {
			return initialValue;
		}

		public long getMinValue() {
			return this.min;
		}

		public long getMaxValue() {
			return this.max;
		}

		public boolean hasRecurred() {
			return this.hasRecurred;
		}

		@Override
		public double doubleValue() {
			return Long.valueOf(value).doubleValue();
		}

		@Override
		public float floatValue() {
			return Long.valueOf(value).floatValue();
		}

		@Override
		public int intValue() {
			// Narrows the long to int, so values outside the int range come back as their low 32
			// bits.
			return Long.valueOf(value).intValue();
		}

		@Override
		public long longValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}
}

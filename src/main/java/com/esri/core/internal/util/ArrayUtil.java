package com.esri.core.internal.util;

/**
 * 
 * Utility for array-related operations. 
 *
 */
public final class ArrayUtil {

	private static final <T> boolean isEmpty(T[] a) {
		return a == null || a.length == 0;
	}

	private static final boolean isEmpty(int[] a) {
		return a == null || a.length == 0;
	}

	/**
	 * Joins multiple elements of an array with a given separator. e.g.
	 * join(["foo", "bar"], ",") will return "foo,bar".
	 * 
	 */
	public static final <T> String join(T[] ary, String sep) {
		if (isEmpty(ary)) {
			return "";
		} else {
			final StringBuilder sb = new StringBuilder();
			int i = 0;
			for (T t : ary) {
				// The separator precedes every element but the first, and null elements print as
				// "null".
				sb.append(i++ == 0 ? "" : sep);
				sb.append(String.valueOf(t));
			}
			return sb.toString();
		}
	}

	/**
	 * For example, [1, 2, 3] with "," gives "1,2,3". A null or empty array gives "".
	 */
	public static final String join(int[] ary, String sep) {
		if (isEmpty(ary)) {
			return "";
		} else {
			final int end = ary.length - 1;
			final StringBuilder sb = new StringBuilder();
			for (int i = 0;; i++) {
				sb.append(ary[i]);
				// The loop stops after the last element, before any separator is appended.
				if (i == end) {
					break;
				}
				sb.append(sep);
			}
			return sb.toString();
		}
	}

}

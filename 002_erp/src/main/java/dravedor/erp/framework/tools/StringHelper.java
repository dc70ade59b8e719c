/*
 * Static string helpers that return null, or the empty input, unchanged, for blank checks,
 * first-letter case changes, one-sided trims, whitespace collapsing and zero padding.
 */
package dravedor.erp.framework.tools;

/**
 * 字符串辅助方法
 */
public final class StringHelper {

	private StringHelper() {
	}

	public static boolean isNotBlank(String str) {
		// Whitespace-only text such as "   " counts as blank, because trim() reduces it to "".
		return str != null && !str.trim().isEmpty();
	}

	/**
	 * 首字母小写，如RecId转为recId
	 */
	public static String lowerFirst(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * 首字母大写，如recId转为RecId
	 */
	public static String upperFirst(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/**
	 * 去掉左侧空白
	 */
	public static String trimLeft(String str) {
		if (str == null) {
			return null;
		}
		int start = 0;
		// Uses Character.isWhitespace, so an all-whitespace string gives "".
		while (start < str.length() && Character.isWhitespace(str.charAt(start))) {
			start++;
		}
		return str.substring(start);
	}

	/**
	 * 去掉右侧空白
	 */
	public static String trimRight(String str) {
		if (str == null) {
			return null;
		}
		int end = str.length();
		// Scans back from the end. For "ab  ", end stops at 2 and the result is "ab".
		while (end > 0 && Character.isWhitespace(str.charAt(end - 1))) {
			end--;
		}
		return str.substring(0, end);
	}

	/**
	 * 去掉两端空白，并将中间连续的空白合并为一个空格，如" from  Table\n t "转为"from Table t"
	 */
	public static String trimThrough(String str) {
		if (str == null) {
			return null;
		}
		// \s+ matches runs of spaces, tabs and line breaks, so each run becomes one space.
		return str.trim().replaceAll("\\s+", " ");
	}

	/**
	 * 数值转为指定长度的字符串，不足位数时左侧补0，如long2str(5, 3)为"005"
	 */
	public static String long2str(long value, int length) {
		StringBuilder builder = new StringBuilder(String.valueOf(value));
		// This only pads and never cuts. long2str(1234, 3) returns "1234" whole.
		while (builder.length() < length) {
			builder.insert(0, '0');
		}
		return builder.toString();
	}
}

/*
 * Static helper that reports whether a string is null, empty or only whitespace.
 */
package core.util;

/**
 * 字符串工具
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * 为 null、空串或只有空白字符时为真
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
}

/*
 * Supplies a single shared midnight null time and parses text into times.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Time;

import org.apache.commons.lang.StringUtils;

/**
 * 时间字段的空值（00:00:00）及文本转换，空值为同一对象，可用==比较
 */
public class SysTimeHelper {

	private static final Time TIME_NULL = Time.valueOf("00:00:00");

	public static Time timeNull() {
		return TIME_NULL;
	}

	/**
	 * 按HH:mm:ss解析时间，空文本为空值时间
	 */
	public static Time valueOf(String text) {
		if (StringUtils.isBlank(text))
			return TIME_NULL;
		Time time = Time.valueOf(text.trim());
		// Midnight text returns the shared constant, so == works; Time.valueOf rejects text that
		// is not in hh:mm:ss form.
		return TIME_NULL.equals(time) ? TIME_NULL : time;
	}
}

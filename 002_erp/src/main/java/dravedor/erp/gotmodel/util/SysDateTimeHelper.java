/*
 * Supplies a single shared null date-time and parses text into timestamps.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;

/**
 * 日期时间字段的空值（1900-01-01 00:00:00）及文本转换，空值为同一对象，可用==比较
 */
public class SysDateTimeHelper {

	private static final Timestamp DATETIME_NULL = Timestamp.valueOf("1900-01-01 00:00:00");

	public static Timestamp dateTimeNull() {
		return DATETIME_NULL;
	}

	/**
	 * 按yyyy-MM-dd HH:mm:ss[.f]解析日期时间，空文本为空值
	 */
	public static Timestamp valueOf(String text) {
		if (StringUtils.isBlank(text))
			return DATETIME_NULL;
		Timestamp dateTime = Timestamp.valueOf(text.trim());
		// Text equal to the null date-time returns the shared constant, so == comparisons hold;
		// Timestamp.valueOf throws IllegalArgumentException for text that is not in yyyy-mm-dd
		// hh:mm:ss[.f] form.
		return DATETIME_NULL.equals(dateTime) ? DATETIME_NULL : dateTime;
	}
}

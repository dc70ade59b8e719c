/*
 * Supplies a single shared null date and parses text into dates.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 日期字段的空值（1900-01-01）及文本转换，空值为同一对象，可用==比较
 */
public class SysDateHelper {

	private static final Date DATE_NULL = Date.valueOf("1900-01-01");

	public static Date dateNull() {
		return DATE_NULL;
	}

	/**
	 * 按yyyy-MM-dd解析日期，空文本为空值日期
	 */
	public static Date valueOf(String text) {
		if (StringUtils.isBlank(text))
			return DATE_NULL;
		Date date = Date.valueOf(text.trim());
		// Text that parses to the null date returns the shared constant, so == against dateNull
		// holds; malformed text makes Date.valueOf throw IllegalArgumentException.
		return DATE_NULL.equals(date) ? DATE_NULL : date;
	}
}

/*
 * Formats a Date down to milliseconds, creating a new SimpleDateFormat on each call because that
 * class is not thread-safe and no instance is shared.
 */
package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志时间格式
 */
public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/**
	 * 格式化到毫秒：yyyy-MM-dd HH:mm:ss.SSS
	 */
	public static String formatToMillisecond(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}
}

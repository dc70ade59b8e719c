/*
 * Singleton time parser that gives QueryValueParser its two patterns and turns the matched groups
 * into HH:mm:ss text.
 */
package dravedor.erp.gotmodel.query;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 查询值中的时间解析：时分秒以":"分隔（秒可省略，各部分可为一位）或4、6位数字（HHmm、HHmmss），
 * 转换为HH:mm:ss；无法解析时返回空串
 */
public class QueryTimeParser extends QueryValueParser {

	private static final QueryTimeParser timeParser = new QueryTimeParser();

	private QueryTimeParser() {
		// The first pattern accepts forms such as 9:5 or 09:05:30; the second accepts exactly four
		// or six digits, such as 0930 or 093015.
		super(Pattern.compile("^(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?$"), Pattern.compile("^(\\d{2})(\\d{2})(\\d{2})?$"));
	}

	public static QueryTimeParser getTimeParser() {
		return timeParser;
	}

	@Override
	String format(Matcher matcher) {
		// Missing seconds become 0, so 0930 yields 09:30:00; LocalTime.of rejects out-of-range
		// parts such as 25:00, and the base class then returns an empty string.
		LocalTime time = LocalTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
				matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
		return time.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}
}

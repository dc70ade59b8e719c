/*
 * Singleton date parser that passes QueryValueParser two patterns, a separated year-month-day with
 * an optional trailing time and an eight-digit form, and formats any match as an ISO date.
 */
package dravedor.erp.gotmodel.query;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 查询值中的日期解析：年月日以"-"、"/"、"."分隔（月日可为一位）、8位数字（yyyyMMdd），
 * 或带时间的日期时间（取日期部分），转换为yyyy-MM-dd；无法解析时返回空串
 */
public class QueryDateParser extends QueryValueParser {

	private static final QueryDateParser dateParser = new QueryDateParser();

	private QueryDateParser() {
		super(Pattern.compile("^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(\\s.*)?$"), Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})$"));
	}

	public static QueryDateParser getDateParser() {
		return dateParser;
	}

	@Override
	String format(Matcher matcher) {
		// Both patterns put year, month and day in groups 1 to 3, so one formatter serves either;
		// a single-digit month or day is zero-padded, and an out-of-range value makes LocalDate.of
		// throw DateTimeException.
		LocalDate date = LocalDate.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
		return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
	}
}

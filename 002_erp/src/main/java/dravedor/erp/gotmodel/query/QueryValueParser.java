/*
 * Base for value parsers: parser trims the text, strips one pair of matching quotes, tries the
 * separated pattern and then the compact one, and passes the match to the subclass's format.
 */
package dravedor.erp.gotmodel.query;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 查询值的解析：去掉两端的引号后，按分隔的写法或紧凑的数字写法匹配并转换；无法解析时返回空串
 */
abstract class QueryValueParser {

	private final Pattern separated;
	private final Pattern compact;

	QueryValueParser(Pattern separated, Pattern compact) {
		this.separated = separated;
		this.compact = compact;
	}

	public String parser(String value) {
		if (value == null) {
			return "";
		}
		value = value.trim();
		// Only the same quote at both ends is removed, so 'abc' becomes abc while text that opens
		// with one quote and closes with the other keeps both.
		if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			value = value.substring(1, value.length() - 1).trim();
		}
		Matcher matcher = separated.matcher(value);
		if (!matcher.matches()) {
			matcher = compact.matcher(value);
			if (!matcher.matches()) {
				return "";
			}
		}
		// A format failure, such as an invalid time part, gives an empty string instead of
		// propagating the exception.
		try {
			return format(matcher);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * 匹配的各组转换为查询值
	 */
	abstract String format(Matcher matcher);
}

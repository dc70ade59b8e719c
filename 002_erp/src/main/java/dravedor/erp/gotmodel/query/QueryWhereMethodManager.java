/*
 * A shared instance evaluates the named methods a query value can call and returns their result as
 * text; any unknown name throws a warning.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;

import java.time.LocalDate;

/**
 * 查询值中的方法"#(方法名, 参数...)"：
 * currentDate-当天，day(n)-相对当天n天的日期，currentUserId-当前用户
 */
public class QueryWhereMethodManager {

	private static final QueryWhereMethodManager instance = new QueryWhereMethodManager();

	public static QueryWhereMethodManager getInstance() {
		return instance;
	}

	/**
	 * 执行查询方法，返回查询值
	 */
	public String executeMethod(String methodName, String[] args) {
		if ("currentDate".equals(methodName)) {
			// LocalDate text is in ISO yyyy-MM-dd form.
			return LocalDate.now().toString();
		} else if ("day".equals(methodName)) {
			long days = 0;
			// With no argument, day returns today; day(-1) gives yesterday and day(7) gives a week
			// ahead, while a non-numeric argument raises a warning.
			if (args.length > 0) {
				try {
					days = Long.parseLong(args[0].trim());
				} catch (NumberFormatException e) {
					throw new ERPException(ERPExceptionType.WARN, String.format("查询方法day的参数错误：%s", args[0]));
				}
			}
			return LocalDate.now().plusDays(days).toString();
		} else if ("currentUserId".equals(methodName)) {
			UserSession userSession = UserSession.current();
			// Outside a user session the result is an empty string.
			return userSession == null ? "" : userSession.getUserId();
		}
		throw new ERPException(ERPExceptionType.WARN, String.format("查询方法不存在：%s", methodName));
	}
}

package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * 按JDBC连接地址创建对应数据库的Database
 */
public class DatabaseFactory {

	/**
	 * @param url JDBC连接地址
	 * @param username 用户
	 * @param password 密码
	 * @param ignoreRegexs 读取全部表时忽略的表名（正则表达式）
	 */
	public static Database createDatabase(String url, String username, String password, List<String> ignoreRegexs) {
		Connection connection;
		try {
			connection = DriverManager.getConnection(url, username, password);
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("连接数据库失败：%s", url), e);
		}
		String lowerUrl = url.toLowerCase();
		if (lowerUrl.startsWith("jdbc:mysql://")) {
			return new MySQLDatabase(connection, ignoreRegexs);
		} else if (lowerUrl.startsWith("jdbc:sqlserver://")) {
			return new SQLServerDatabase(connection, ignoreRegexs);
		} else if (lowerUrl.startsWith("jdbc:dm://")) {
			return new DMDatabase(connection, ignoreRegexs);
		} else if (lowerUrl.startsWith("jdbc:kingbase8://")) {
			return new Kingbase8Database(connection, ignoreRegexs);
		} else if (lowerUrl.startsWith("jdbc:postgresql://")) {
			return new PostgreSQLDatabase(connection, ignoreRegexs);
		}
		try {
			connection.close();
		} catch (SQLException e) {
			// 忽略关闭异常
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据库：%s", url));
	}
}

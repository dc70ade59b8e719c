/*
 * Opens a JDBC connection and wraps it in the Database subclass whose dialect matches the URL's
 * scheme prefix. Two entry points take the URL, user and password from a data area's Hibernate
 * settings. One uses a named data area held by DataAreaManager, the other the development data
 * area named in the container's DataArea.xml. Both go through the private overload, which finds
 * the session-factory section and then calls the public createDatabase. The open connection is
 * handed to the returned Database and is closed here only when no prefix matches.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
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
			// A failed connect is rethrown as ERPException carrying the URL, so callers of this
			// method never see SQLException.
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
		// The connection is opened before the dialect check, so an unsupported URL has already
		// connected; it is closed here before the error is raised.
		try {
			connection.close();
		} catch (SQLException e) {
			// 忽略关闭异常
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("不支持的数据库：%s", url));
	}

	/**
	 * 按账套的Hibernate连接配置（hibernate-configuration/session-factory）创建
	 */
	public static Database createDatabaseFromDataArea(String dataArea, List<String> ignoreRegexs) {
		// Delegates with the data area's own Configuration; the name is passed along only for the
		// error message.
		return createDatabase(dataArea, ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea).getConfiguration(), ignoreRegexs);
	}

	/**
	 * 按开发账套（WEB-INF/config/DataArea.xml中general-configuration的dravedor.framework.data.dev_data_area）的配置文件创建
	 */
	public static Database createDatabaseByDevDataArea(List<String> ignoreRegexs) {
		File containerDir = ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir();
		// The development data area name is read from disk on every call and picks the file loaded
		// next, e.g. "demo" gives WEB-INF/config/dataArea/dataArea.demo.xml.
		String devDataArea = new Configuration(new File(containerDir, "WEB-INF/config/DataArea.xml")).getSection("general-configuration")
				.getProperty("dravedor.framework.data.dev_data_area");
		Configuration dataAreaConfig = new Configuration(new File(containerDir, String.format("WEB-INF/config/dataArea/dataArea.%s.xml", devDataArea)));
		return createDatabase(devDataArea, dataAreaConfig, ignoreRegexs);
	}

	private static Database createDatabase(String dataArea, Configuration dataAreaConfig, List<String> ignoreRegexs) {
		ConfigurationSection sessionFactorySection = null;
		// The loop does not break, so if several children are named session-factory, the last one
		// is used.
		for (ConfigurationSection section : dataAreaConfig.getSection("hibernate-configuration").getSections()) {
			if ("session-factory".equals(section.getName()))
				sessionFactorySection = section;
		}
		// Without a session-factory section there is no URL to connect with, so the error names
		// the data area.
		if (sessionFactorySection == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套%s未配置hibernate-configuration/session-factory", dataArea));
		}
		return createDatabase(sessionFactorySection.getProperty("hibernate.connection.url"), sessionFactorySection.getProperty("hibernate.connection.username"),
				sessionFactorySection.getProperty("hibernate.connection.password"), ignoreRegexs);
	}
}

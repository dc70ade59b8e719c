/*
 * Builds one MyBatis session factory for the platform log database and hands out sessions from it.
 * The private constructor reads the logging-configuration section of WEB-INF/config/Config.xml
 * under the container directory, builds a Druid pool from it, registers a null-defaulting type
 * handler and parses one mapper XML per log bean listed in the static block. getInstance creates
 * the object lazily, and openSession and selectOne draw sessions from its shared factory.
 */
package dravedor.erp.framework.logging.utils;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_PerformanceMemory;
import dravedor.erp.framework.logging.bean.Log_PerformanceTiming;
import dravedor.erp.framework.logging.bean.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.bean.Log_UserLogin;
import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * MyBatis操作数据库会话类
 */
public final class MyBatisUtils {

	/** 单例 */
	private static volatile MyBatisUtils instance;

	/** 从SqlSessionFactory中获取SqlSession */
	private SqlSessionFactory sqlSessionFactory;

	/** 映射文件列表 */
	private static List<String> mapperResources = new ArrayList<String>();

	static {
		// The mapper directory comes from this class's package minus its last segment:
		// dravedor.erp.framework.logging.utils becomes dravedor/erp/framework/logging/bean/, so
		// Log_Web maps to dravedor/erp/framework/logging/bean/Log_Web-mapping.xml.
		String prefix = MyBatisUtils.class.getPackage().getName();
		prefix = prefix.substring(0, prefix.lastIndexOf(".")).replace('.', '/') + "/bean/";
		String suffix = "-mapping.xml";
		mapperResources.add(prefix + Log_ServerStart.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_ClientBehavior.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_ClientException.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_ClientNetworkError.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_ClientNetworkRequest.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_ClientOverTimeFrame.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_DravedorForm.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_ServiceDispatcher.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_UserLogin.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_Web.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_PerformanceTiming.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_PerformanceMemory.class.getSimpleName() + suffix);
		mapperResources.add(prefix + Log_PerformanceXmlHttpRequest.class.getSimpleName() + suffix);
	}

	private MyBatisUtils() {
		try {
			// 获取数据库连接参数
			File file = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/Config.xml");
			String configFileContent = FileUtils.readFileToString(file, "utf-8");
			Document doc = DocumentHelper.parseText(configFileContent);
			Element rootNode = doc.getRootElement();
			Element configSet = rootNode.element("logging-configuration");
			// Without a logging-configuration element there are no connection settings, so
			// construction stops here and the catch at the end rewraps the error.
			if (configSet == null) {
				throw new Exception("未配置logging信息！");
			}
			// Each XPath picks the property child whose name attribute equals the key; the
			// element's trimmed text is the value.
			Element jdbc_url = (Element) configSet.selectSingleNode("property[@name='dravedor.framework.logging.database.jdbc_url']");
			Element driver_class = (Element) configSet.selectSingleNode("property[@name='dravedor.framework.logging.database.driver_class']");
			Element user = (Element) configSet.selectSingleNode("property[@name='dravedor.framework.logging.database.user']");
			Element password = (Element) configSet.selectSingleNode("property[@name='dravedor.framework.logging.database.password']");

			// 创建数据库连接池
			DruidDataSource dds = new DruidDataSource();
			dds.setName("DataSource-PlatformLog");
			dds.setUrl(jdbc_url.getTextTrim());
			dds.setUsername(user.getTextTrim());
			dds.setPassword(password.getTextTrim());
			if (StringUtils.isNotBlank(driver_class.getTextTrim())) {
				dds.setDriverClassName(driver_class.getTextTrim());
			} else {// 自动识别驱动类
				String driverClassName;
				String jdbcUrl = jdbc_url.getTextTrim();
				if (jdbcUrl.startsWith("jdbc:mysql")) {
					driverClassName = "com.mysql.cj.jdbc.Driver";
				} else if (jdbcUrl.startsWith("jdbc:sqlserver")) {
					driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				} else if (jdbcUrl.startsWith("jdbc:oracle")) {
					driverClassName = "oracle.jdbc.driver.OracleDriver";
				} else if (jdbcUrl.startsWith("jdbc:dm://")) {
					driverClassName = "dm.jdbc.driver.DmDriver";
				} else if (jdbcUrl.toLowerCase().startsWith("jdbc:kingbase8:")) {
					driverClassName = "com.kingbase8.Driver";
				} else if (jdbcUrl.toLowerCase().startsWith("jdbc:postgresql:")) {
					driverClassName = "org.postgresql.Driver";
				} else {
					// An unrecognised prefix such as jdbc:h2: aborts construction.
					throw new RuntimeException(String.format("无法识别的平台日志数据库驱动：%s", jdbcUrl));
				}

				dds.setDriverClassName(driverClassName);
			}

			// The evictor runs every 10 seconds against idle limits of 60 seconds and 10 minutes,
			// and "select 1" validates connections on each borrow and while idle.
			dds.setTimeBetweenEvictionRunsMillis(10000);// 10秒
			dds.setMinEvictableIdleTimeMillis(60000);// 60秒
			dds.setMaxEvictableIdleTimeMillis(600000);// 10分钟
			dds.setValidationQuery("select 1");
			dds.setValidationQueryTimeout(5000);
			dds.setTestOnBorrow(true);
			dds.setTestWhileIdle(true);
			// Abandoned-connection removal is off, so connections held by callers are not
			// reclaimed by the pool.
			dds.setRemoveAbandoned(false);
			dds.setRemoveAbandonedTimeoutMillis(1800000);// 30分钟
			dds.setLogAbandoned(true);

			// The pool opens 3 connections up front, holds at most 10 active, and a borrower waits
			// up to 60 seconds.
			dds.setInitialSize(3);
			dds.setMaxActive(10);
			dds.setMaxWait(60000);// 60秒

			// 创建会话工厂
			TransactionFactory transactionFactory = new JdbcTransactionFactory();
			Environment environment = new Environment("environment", transactionFactory, dds);
			// This one Configuration gets the type handler first and then every mapper statement,
			// so the mappers are parsed with the handler already registered.
			Configuration configuration = new Configuration(environment);

			// 注册类型处理器
			this.registerTypeHandler(configuration);

			// 载入Mapper文件
			this.loadMappers(configuration);
			SqlSessionFactoryBuilder sqlSessionFactoryBuilder = new SqlSessionFactoryBuilder();
			this.sqlSessionFactory = sqlSessionFactoryBuilder.build(configuration);
		} catch (Exception e) {
			// A failed build leaves instance null, so the next getInstance call runs the whole
			// setup again.
			throw new RuntimeException("数据库连接池初始化失败", e);
		}
	}

	/** 注册数据库与java属性类型对应 */
	private void registerTypeHandler(Configuration configuration) {
		TypeHandlerRegistry registry = configuration.getTypeHandlerRegistry();
		registry.register(new UnknownTypeHandler(registry) {
			@Override
			public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {// 为空值参数赋默认值
				// Null VARCHAR or NVARCHAR becomes "", null DATE becomes SysDateHelper.dateNull(),
				// null TIME becomes SysTimeHelper.timeNull(); non-null values and other types
				// reach UnknownTypeHandler unchanged.
				if (jdbcType == JdbcType.VARCHAR || jdbcType == JdbcType.NVARCHAR) {
					if (parameter == null) {
						parameter = "";
					}
				} else if (jdbcType == JdbcType.DATE) {
					if (parameter == null) {
						parameter = SysDateHelper.dateNull();
					}
				} else if (jdbcType == JdbcType.TIME) {
					if (parameter == null) {
						parameter = SysTimeHelper.timeNull();
					}
				}
				super.setParameter(ps, i, parameter, jdbcType);
			}
		});
	}

	/**
	 * SQL语句的映射文件
	 */
	private void loadMappers(Configuration configuration) throws IOException {
		String resource = null;
		InputStream inputStream = null;
		// Mappers are parsed in list order into the one Configuration, sharing its SQL fragment
		// map; a missing resource makes Resources throw IOException, and a parse failure
		// propagates to the constructor after finally closes the stream.
		for (String mapperResouce : mapperResources) {
			resource = mapperResouce;

			// 加载资源文件
			inputStream = Resources.getResourceAsStream(resource);

			try {
				XMLMapperBuilder mapperParser = new XMLMapperBuilder(inputStream, configuration, resource, configuration.getSqlFragments());
				mapperParser.parse();
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = null;
			}
		}
	}

	/**
	 * The unlocked check skips synchronisation once built, the locked recheck stops two threads
	 * from both constructing, and the volatile field publishes the finished object to other
	 * threads.
	 */
	public static MyBatisUtils getInstance() {
		if (instance == null) {
			synchronized (MyBatisUtils.class) {
				if (instance == null) {
					instance = new MyBatisUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * 打开一个 SQL 会话
	 *
	 * @param autoCommit 是否自动提交
	 * @return SqlSession
	 */
	public SqlSession openSession(boolean autoCommit) {
		// The caller owns the returned session and is responsible for closing it, and for
		// committing when autoCommit is false.
		return sqlSessionFactory.openSession(autoCommit);
	}

	/**
	 * Opens a fresh auto-commit session per call and closes it even when the query throws; null
	 * params selects the parameterless overload, and more than one row makes MyBatis throw.
	 */
	public static Object selectOne(String statement, Object params) {
		SqlSession session = null;

		try {
			session = MyBatisUtils.getInstance().openSession(true);

			if (params != null) {
				return session.selectOne(statement, params);
			} else {
				return session.selectOne(statement);
			}
		} finally {
			if (session != null) {
				session.close();
				session = null;
			}
		}
	}
}

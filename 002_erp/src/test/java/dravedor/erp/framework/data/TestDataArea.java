/*
 * Helper for other tests that need the "dynamic" data area on a database of their choosing. open
 * recreates the database and writes the data area and server configuration files under the given
 * Dravedor directory. It then registers the platform components and the given GOT entity XMLs, and
 * finally registers a Hibernate session factory and a DAO for "dynamic". close must receive the
 * same database name: it closes and unregisters those two objects and then drops the database.
 * execute runs raw SQL on a connection to the server that has no default database.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * 测试用：在Dravedor目录下以服务器随附的配置文件打开账套dynamic（连接到给定名称的MariaDB数据库，got2ddl update建表），
 * GOT模型为给定的实体XML
 */
public class TestDataArea {

	/**
	 * 表DataAreaCustomer（记录类dravedor.erp.layers.sys.tables.DataAreaCustomer）：AccountNum、Name、Balance
	 */
	public static final String CUSTOMER = "<Table id=\"30000901\" name=\"DataAreaCustomer\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>" + p("Label", "客户")
			+ "</Properties><TableFields>"
			+ "<TableField id=\"f1\" name=\"AccountNum\" type=\"String\"><Properties>" + p("Label", "客户编号") + p("StringSize", "20") + "</Properties></TableField>"
			+ "<TableField id=\"f2\" name=\"Name\" type=\"String\"><Properties>" + p("Label", "名称") + p("StringSize", "60") + "</Properties></TableField>"
			+ "<TableField id=\"f3\" name=\"Balance\" type=\"Decimal\"><Properties>" + p("NumOfDecimals", "2") + "</Properties></TableField>"
			+ "</TableFields></Table>";

	/**
	 * Builds one GOT property element. For example, p("StringSize", "20") yields
	 * <Property><Name>StringSize</Name><Value>20</Value></Property>; CUSTOMER and
	 * DataAreaRecordsTest both assemble model XML from it.
	 */
	public static String p(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/**
	 * Every given entity XML is registered as the GOT model before the data area is opened, so the
	 * tables it describes are created in the new database.
	 */
	public static void open(Path dravedorDir, String database, String... entityXmls) throws Exception {
		// The database is dropped and recreated, so each open starts without tables or rows.
		execute("DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database + " CHARACTER SET utf8mb4");
		File config = dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config").toFile();
		new File(config, "dataArea").mkdirs();
		String dataAreaXml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config/dataArea/dataArea.dynamic.xml")), StandardCharsets.UTF_8);
		// Only the database name in the JDBC URL is replaced, so the got2ddl strategy stays as in
		// the template.
		Files.write(new File(config, "dataArea/dataArea.dynamic.xml").toPath(), dataAreaXml.replace("3306/dravedor?", "3306/" + database + "?").getBytes(StandardCharsets.UTF_8));
		// The server Config.xml gets an empty general-configuration section.
		Files.write(new File(config, "Config.xml").toPath(), "<configuration><general-configuration/></configuration>".getBytes(StandardCharsets.UTF_8));

		FileUtils.setTempDirectory(dravedorDir.toFile());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriter());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		TestGOTModel.register(entityXmls);
		// 记录在无用户会话时读写（其他测试可能注册了账套的用户会话管理器）
		ObjectContainer.removeInstance(UserSessionManager.class, "dynamic");
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		// The data area list is read before the Hibernate session factory for "dynamic" is built
		// on it.
		ObjectContainer.getInstance(DataAreaManager.class).getDataAreas();
		// The session factory and the DAO are both registered under the data area key "dynamic",
		// and close removes them under the same key.
		ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, "dynamic", new DravedorHibernateSessionFactoryImpl("dynamic"));
		ObjectContainer.registerInstance(DAO.class, "dynamic", new DAOStatelessSessionImpl("dynamic"));
	}

	public static void close(String database) throws Exception {
		// The factory is closed before it is unregistered and before the database is dropped.
		ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "dynamic").close();
		ObjectContainer.removeInstance(DravedorHibernateSessionFactory.class, "dynamic");
		ObjectContainer.removeInstance(DAO.class, "dynamic");
		// DROP DATABASE has no IF EXISTS, so close fails if open never created this database.
		execute("DROP DATABASE " + database);
	}

	public static void execute(String... sqls) throws Exception {
		// The connection names no database, so each statement must name its database itself, as in
		// DB_update.DataAreaCustomer. The statements run in the given order, and the first
		// SQLException stops the rest and propagates to the caller.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "dravedor", "dravedor"); Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}
}

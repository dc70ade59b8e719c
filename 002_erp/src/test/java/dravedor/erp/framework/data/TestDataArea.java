package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * 测试用：在MariaDB上打开账套dynamic（服务器随附的dataArea.dynamic.xml，连接到测试自建的数据库）
 */
public final class TestDataArea {

	private static String database;

	private TestDataArea() {
	}

	/**
	 * 在dravedorDir下建立服务器目录，以GOT实体gotEntityXmls为GOT模型打开账套dynamic：注册运行环境、会话工厂与账套管理器，
	 * 扫描账套配置文件，并如DataAreaManagerImpl.initDataAreas()注册账套dynamic的Hibernate会话工厂（got2ddl update建表）与DAO
	 */
	public static void open(File dravedorDir, String database, String... gotEntityXmls) throws Exception {
		TestDataArea.database = database;
		writeDataArea(dravedorDir, "dynamic", database, "update");
		FileUtils.setTempDirectory(dravedorDir);
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriter());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		TestGOTModel.register(gotEntityXmls);
		DataAreaManager dataAreaManager = new DataAreaManagerImpl();
		ObjectContainer.registerInstance(DataAreaManager.class, dataAreaManager);
		dataAreaManager.getDataAreas();
		ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, "dynamic", new DravedorHibernateSessionFactoryImpl("dynamic"));
		ObjectContainer.registerInstance(DAO.class, "dynamic", new DAOStatelessSessionImpl("dynamic"));
	}

	/**
	 * 关闭账套dynamic，删除其数据库
	 */
	public static void close() throws Exception {
		ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, "dynamic").close();
		ObjectContainer.removeInstance(DravedorHibernateSessionFactory.class, "dynamic");
		ObjectContainer.removeInstance(DAO.class, "dynamic");
		execute("DROP DATABASE IF EXISTS " + database);
	}

	/**
	 * 写账套配置文件dataArea.&lt;dataArea&gt;.xml：服务器随附的配置，连接到新建（已存在则重建）的数据库database，got2ddl为给定的策略
	 */
	public static void writeDataArea(File dravedorDir, String dataArea, String database, String got2ddl) throws Exception {
		execute("DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database + " CHARACTER SET utf8mb4");
		File dataAreaDir = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config/dataArea");
		dataAreaDir.mkdirs();
		String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config/dataArea/dataArea.dynamic.xml")), StandardCharsets.UTF_8);
		xml = xml.replace("3306/dravedor?", "3306/" + database + "?").replace(">update<", ">" + got2ddl + "<");
		Files.write(new File(dataAreaDir, String.format("dataArea.%s.xml", dataArea)).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 在MariaDB上执行SQL
	 */
	public static void execute(String... sqls) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "dravedor", "dravedor"); Statement s = c.createStatement()) {
			for (String sql : sqls)
				s.execute(sql);
		}
	}
}

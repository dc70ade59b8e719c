/*
 * Checks the platform's database logging end to end. A Config.xml with a logging-configuration
 * section is written into a temporary Dravedor directory and points the log at a freshly created
 * LogTest_log database. The environment built on that directory is registered in ObjectContainer.
 * A server start and a service call are then logged through Log and read back through MyBatisUtils
 * mapped statements, keyed by the start id and the request id.
 */
package dravedor.erp.framework.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.utils.MyBatisUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 平台日志经MyBatisUtils写入MariaDB并读回
 */
class LogTest {

	private static final String DB = "LogTest_log";

	/**
	 * A non-static TempDir field gets a new directory for each test.
	 */
	@TempDir
	Path dravedorDir;

	@Test
	void storesServerStartAndServiceCallsInLogDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "dravedor", "dravedor");
				Statement s = c.createStatement()) {
			// The log database is dropped and recreated, so the selects below can only find rows
			// written by this test.
			s.execute("DROP DATABASE IF EXISTS " + DB);
			s.execute("CREATE DATABASE " + DB);
		}
		File config = dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config/Config.xml").toFile();
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<configuration><logging-configuration>"
				+ "<property name=\"dravedor.framework.logging.database.jdbc_url\">jdbc:mysql://127.0.0.1:3306/" + DB + "</property>"
				+ "<property name=\"dravedor.framework.logging.database.driver_class\"></property>"
				+ "<property name=\"dravedor.framework.logging.database.user\">dravedor</property>"
				+ "<property name=\"dravedor.framework.logging.database.password\">dravedor</property>"
				+ "</logging-configuration></configuration>").getBytes(StandardCharsets.UTF_8));
		// The environment has to be registered before the first Log call, since the log database
		// settings come from the Config.xml in this directory.
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));

		// The fixed time carries 123 milliseconds on purpose, to exercise the seconds-only
		// comparison below: 1700000000123 / 1000 gives 1700000000 on both sides.
		Date started = new Date(1700000000123L);
		Log.logServerStart("start-1", "3.0", true, false, started, "127.0.0.1", "host", "Linux/6", "");
		Log_ServerStart start = (Log_ServerStart) MyBatisUtils.selectOne(Log_ServerStart.class.getName() + ".selectByStartId", "start-1");
		// Connector/J sends no fractional seconds to MariaDB (it reports itself as 5.5.5)
		assertEquals(started.getTime() / 1000, start.getStartTime().getTime() / 1000);
		assertTrue(start.isDebug());
		assertEquals("host", start.getHostName());

		// Passes a real Method, String.substring(int, int), as the called method, so the stored
		// class name and signature can be checked.
		Log.logServiceDispatcher("start-1", "dynamic", "admin", null, null, "request-1", started, 42,
				String.class.getMethod("substring", int.class, int.class), null, null);
		Log_ServiceDispatcher call = (Log_ServiceDispatcher) MyBatisUtils.selectOne(Log_ServiceDispatcher.class.getName() + ".selectByRequestId", "request-1");
		assertEquals("java.lang.String", call.getClassName());
		// The signature is stored as the method name with its parameter type names in parentheses,
		// with no spaces and no return type.
		assertEquals("substring(int,int)", call.getMethodSign());
		assertEquals(42, call.getDuration());
		assertEquals("dynamic", call.getDataAreaId());
	}
}

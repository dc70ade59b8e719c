/*
 * Tests ServiceDispatcher on top of the shared web test environment. runService and supplyService
 * run code inside a short-lived service session for a named user. A failure inside the service
 * reaches the caller wrapped in ERPException. A client service command is refused at the licence
 * check and leaves the target session untouched. A client logging command is still stored in the
 * log database before that check. After each call the tests ask the session manager of data area
 * "dynamic" for service sessions, which proves that none outlives its service.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.UserSessionService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceDispatcherTest {

	@BeforeAll
	static void init() throws SQLException {
		// The environment is set up first; the log database is then dropped and recreated so every
		// run of this class starts from an empty log database.
		WebTestEnvironment.init();
		// the log database of WebTestEnvironment's Config.xml
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "dravedor", "dravedor");
				Statement s = c.createStatement()) {
			// IF EXISTS lets the first run pass, and dropping before CREATE lets a rerun start
			// over instead of failing on an existing database.
			s.execute("DROP DATABASE IF EXISTS ServiceDispatcherTest_log");
			s.execute("CREATE DATABASE ServiceDispatcherTest_log");
		}
	}

	/**
	 * Service sessions are registered with the user session manager kept under the data area key
	 * "dynamic", so all checks on them go through this lookup.
	 */
	private static UserSessionManager manager() {
		return ObjectContainer.getInstance(UserSessionManager.class, "dynamic");
	}

	@Test
	void serviceRunsInAServiceSessionOfTheUser() {
		// The lambda runs inside the service, so the reference captures whichever session was
		// current there for the assertions after the call.
		AtomicReference<UserSession> seen = new AtomicReference<>();
		ServiceDispatcher.runService("erin", () -> seen.set(UserSession.current()));

		assertEquals(SessionType.Service, seen.get().getSessionType());
		assertEquals("erin", seen.get().getUserId());
		// The session id is built from a "service_" prefix followed by the user id, e.g.
		// service_erin for user erin.
		assertTrue(seen.get().getUserSessionId().startsWith("service_erin"));
		// the service session lives only while the service runs
		assertTrue(manager().getSessions(SessionType.Service).isEmpty());

		// supplyService is the value-returning form: its result is whatever the supplier returned
		// while the service session was current.
		assertEquals("erin", ServiceDispatcher.supplyService("erin", () -> UserSession.current().getUserId()));
	}

	@Test
	void failureOfTheServiceReachesTheCaller() {
		// The IllegalStateException is not rethrown as is; the caller gets an ERPException whose
		// cause keeps the original message.
		ERPException e = assertThrows(ERPException.class,
				() -> ServiceDispatcher.runService("erin", () -> { throw new IllegalStateException("boom"); }));
		assertEquals("boom", e.getCause().getMessage());
		// Even a failing service leaves no service session behind.
		assertTrue(manager().getSessions(SessionType.Service).isEmpty());
	}

	@Test
	void clientCommandsStopAtTheLicenceCheck() {
		String token = WebTestEnvironment.login("frank");
		Command command = new Command();
		command.classType = "service";
		command.className = UserSessionService.class.getName();
		command.methodName = "kickOffSession";
		command.argType = Arrays.asList("java.lang.String");
		// The command would kick off frank's own session with his token, so any effect of a call
		// that got past the check would show in the last assertion.
		command.argValue = Arrays.asList(token);
		ERPException e = assertThrows(ERPException.class, () -> ServiceDispatcher.callWithCommand(command));
		assertTrue(e.getMessage().contains("许可"), e.getMessage());
		// The token still maps to frank's session, which proves kickOffSession never ran.
		assertEquals("frank", manager().getSession(token).getUserId());

	}

	@Test
	void clientLogsStoredBeforeTheLicenceCheck() throws Exception {
		ObjectContainer.registerInstance(ClientLoggingService.class, new ClientLoggingService());
		// A random marker tags both entries, so the queries below match only rows written by this
		// run.
		String marker = UUID.randomUUID().toString();
		Map<String, JSONArray> logs = new HashMap<>();
		logs.put("operate", JSONArray.parseArray("[{\"action\":\"open\",\"marker\":\"" + marker + "\"}]"));
		logs.put("PerformanceTiming", JSONArray.parseArray("[{\"load\":12,\"marker\":\"" + marker + "\"}]"));
		Command command = new Command();
		command.commandType = CommandType.ClientLogging;
		command.methodName = "saveLog";
		command.argValue = Arrays.asList(logs);
		try {
			// The token is placed where a request header would put it, and the stored rows must
			// record gina as the user it belongs to.
			ThreadLocalManager.setProperty("X-Access-Token", WebTestEnvironment.login("gina"));
			ServiceDispatcher.callWithCommand(command);
		} finally {
			// Clearing in finally keeps the token from leaking into later tests on the same
			// thread.
			ThreadLocalManager.clear();
		}

		// MyBatisUtils reads the log database of the first Config.xml that used it
		try (SqlSession session = MyBatisUtils.getInstance().openSession(true);
				Statement s = session.getConnection().createStatement()) {
			// Each log kind must reach its own table: the "operate" entries and the
			// "PerformanceTiming" entries must each have a row holding the marker with userId
			// gina.
			for (String table : new String[] { "log_clientbehavior", "log_performancetiming" }) {
				try (ResultSet rs = s.executeQuery("select userId from " + table + " where content like '%" + marker + "%'")) {
					assertTrue(rs.next(), table);
					assertEquals("gina", rs.getString(1));
				}
			}
		}
	}
}

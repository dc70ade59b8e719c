/*
 * Shows that, with the JDBC session store, two UserSessionManagerImpl instances built on the same
 * environment act as two servers sharing one database: a session registered by one is found,
 * updated and removed through the other. The data area is opened first, and then its Config.xml is
 * overwritten to select JDBC. The previous environment is restored and the database closed in
 * finally, even when an assertion fails.
 */
package dravedor.erp.framework.security.sessionstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.TestDataArea;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * session-configuration为JDBC时，用户会话保存在默认账套的数据库中，两个服务器共享
 */
class UserSessionStoreJDBCImplTest {

	private static final String DB = "UserSessionStoreJDBCImplTest";

	@Test
	void sessionsSharedThroughTheDefaultDataAreaDatabase(@TempDir Path dravedorDir) throws Exception {
		TestDataArea.open(dravedorDir, DB);
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		try {
			// Files.write does not create directories, so this relies on TestDataArea.open having
			// created the config folder; it replaces whatever Config.xml was there.
			Files.write(dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config/Config.xml"), ("<configuration><session-configuration>"
					+ "<property name=\"dravedor.framework.security.session.store\">JDBC</property></session-configuration></configuration>")
					.getBytes(StandardCharsets.UTF_8));
			ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));
			// Both managers are created only after the JDBC environment is registered, since a
			// manager picks its store when it is constructed.
			UserSessionManager server1 = new UserSessionManagerImpl();
			UserSessionManager server2 = new UserSessionManagerImpl();

			UserSession session = new UserSession(SessionType.User, "token-1", "hank");
			session.addUserGroup("admin");
			server1.registerNewSession(session);

			UserSession found = server2.getSession("token-1");
			assertEquals("hank", found.getUserId());
			assertTrue(found.getUserGroups().contains("admin"));
			found.setLastCallSuffix(123L);
			server2.updateSession(found);
			// The value written through server2 is read back through server1, so updates reach the
			// shared store instead of staying only in the manager that made them.
			assertEquals(123L, server1.getSession("token-1").getLastCallSuffix());
			assertEquals(1, server1.getSessions(SessionType.User).size());

			server2.removeSession(found);
			// Removing the session through one manager empties the User sessions seen by the
			// other.
			assertTrue(server1.getSessions(SessionType.User).isEmpty());
		} finally {
			ObjectContainer.registerInstance(DravedorEnvironment.class, environment);
			TestDataArea.close(DB);
		}
	}
}

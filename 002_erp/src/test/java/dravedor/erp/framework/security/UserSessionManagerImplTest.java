/*
 * Starts one embedded Jetty with a /whoami servlet that answers with the user id of the session
 * the request resolved to, or "-" when there is none, so each test can see over HTTP which session
 * a token selects. Tests log users in through WebTestEnvironment, then read and change sessions
 * directly in the UserSessionManager registered under "dynamic", which all tests share; each test
 * therefore uses its own user names. The tests cover token lookup, idle expiry, duplicate and
 * service sessions, the configured session store and an extension provider.
 */
package dravedor.erp.framework.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserSessionManagerImplTest {

	private static Server server;

	private static String url;

	@BeforeAll
	static void start() throws Exception {
		WebTestEnvironment.init();
		server = WebTestEnvironment.startJetty(context -> context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				UserSession session = UserSession.current();
				resp.getWriter().write(session == null ? "-" : session.getUserId());
			}
		}), "/whoami"));
		url = WebTestEnvironment.baseUrl(server) + "/whoami";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static UserSessionManager manager() {
		// Looked up on every call rather than kept in a field, so a test always gets whatever
		// instance is registered under "dynamic" at that moment.
		return ObjectContainer.getInstance(UserSessionManager.class, "dynamic");
	}

	@Test
	void sessionFoundByAccessTokenInHeaderParameterAndCookie() throws Exception {
		String token = WebTestEnvironment.login("alice");
		assertEquals("alice", WebTestEnvironment.get(url, "X-Access-Token", token).body());
		assertEquals("alice", WebTestEnvironment.get(url + "?X-Access-Token=" + token).body());
		assertEquals("alice", WebTestEnvironment.get(url, "Cookie", "X-Access-Token=" + token).body());
		// A request with no token, or with a token that matches no session, reaches the servlet
		// without a session and gets "-".
		assertEquals("-", WebTestEnvironment.get(url).body());
		assertEquals("-", WebTestEnvironment.get(url, "X-Access-Token", "unknown").body());
		// The login token is also the key under which the manager keeps the session.
		assertEquals("alice", manager().getSession(token).getUserId());
	}

	@Test
	void idleSessionDroppedAfterItsAutoLogout() throws Exception {
		String idle = WebTestEnvironment.login("idle");
		String recent = WebTestEnvironment.login("recent");
		String never = WebTestEnvironment.login("never");
		// Session idle gets auto logout 1 and a last call two minutes ago, so it is past its
		// limit. Session recent has the same limit but a fresh last call. Session never is just as
		// old but keeps its default auto logout, and the test expects it to survive.
		manager().getSession(idle).setAutoLogout(1);
		manager().getSession(idle).setLastCallSuffix(System.currentTimeMillis() - 2 * 60 * 1000);
		manager().getSession(recent).setAutoLogout(1);
		manager().getSession(never).setLastCallSuffix(System.currentTimeMillis() - 2 * 60 * 1000);

		// the check the manager's timer runs every minute once the server is started
		Method check = UserSessionManagerImpl.class.getDeclaredMethod("checkExpireSessions");
		// setAccessible lets reflection call the method whatever its visibility.
		check.setAccessible(true);
		check.invoke(manager());

		assertNull(manager().getSession(idle));
		// Once the session is dropped, the same token no longer authenticates an HTTP request.
		assertEquals("-", WebTestEnvironment.get(url, "X-Access-Token", idle).body());
		assertNotNull(manager().getSession(recent));
		assertNotNull(manager().getSession(never));
	}

	@Test
	void sessionTypesAndDuplicates() {
		String token = WebTestEnvironment.login("bob");
		// Registering a new session under a token that is already in use is refused with
		// ERPException; the existing session is not replaced.
		UserSession duplicate = new UserSession(SessionType.User, token, "bob");
		assertThrows(ERPException.class, () -> manager().registerNewSession(duplicate));

		// A service session is registered under its own id and is listed only under its type,
		// while bob's login session stays under SessionType.User.
		UserSession service = new UserSession(SessionType.Service, "service_bob_1", "bob");
		manager().registerNewSession(service);
		assertSame(service, manager().getSession("service_bob_1"));
		assertTrue(manager().getSessions(SessionType.Service).containsKey("service_bob_1"));
		assertTrue(manager().getSessions(SessionType.User).containsKey(token));
		// removeSession reports true when the session was present; after that, lookup by its id
		// returns null.
		assertTrue(manager().removeSession(service));
		assertNull(manager().getSession("service_bob_1"));
	}

	@Test
	void sessionStoreFromConfiguration(@TempDir File dir) throws IOException {
		// Saved here and restored in finally, because registerInstance replaces the environment
		// for every later test in the JVM.
		DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
		try {
			for (String store : new String[] { "Redis", "Disk" }) {
				// Each store gets its own tree under the temporary directory, with Config.xml at
				// the path where the server environment reads its configuration.
				File config = new File(dir, store + "/Project/Server/DravedorERP/WEB-INF/config/Config.xml");
				config.getParentFile().mkdirs();
				Files.write(config.toPath(), ("<configuration><session-configuration><property name=\"dravedor.framework.security.session.store\">"
						+ store + "</property></session-configuration></configuration>").getBytes(StandardCharsets.UTF_8));
				ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(new File(dir, store)));
				// The constructor reads the session store from the current environment, so it must
				// run after the new environment is registered. Both names are refused, and the
				// message lists the accepted stores.
				ERPException e = assertThrows(ERPException.class, UserSessionManagerImpl::new);
				assertTrue(e.getMessage().contains("Memory,Redis,JDBC"), e.getMessage());
			}
		} finally {
			ObjectContainer.registerInstance(DravedorEnvironment.class, environment);
		}
	}

	@Test
	void extensionProviderFindsTheUserOfItsOwnToken() throws Exception {
		// The DAO knows only ivy and returns null for any other id, so a token that validates to
		// an unknown user yields no session.
		ObjectContainer.registerInstance(UserDetailDAO.class, userId -> "ivy".equals(userId) ? new UserDetail() {
			public String getUserId() {
				return "ivy";
			}

			public String getUserName() {
				return "Ivy";
			}

			public long getAutoLogout() {
				return 30;
			}

			public java.util.Collection<String> getUserGroups() {
				return java.util.Collections.singleton("sales");
			}
		} : null);
		// The provider reads the header and the query parameter alike.
		assertEquals("ivy", WebTestEnvironment.get(url, "Authorization", "Bearer-ivy").body());
		assertEquals("ivy", WebTestEnvironment.get(url + "?Authorization=Bearer-ivy").body());
		assertEquals("-", WebTestEnvironment.get(url, "Authorization", "Bearer-nobody").body());
		// The session is kept under the full value Bearer-ivy, and its auto logout and groups come
		// from the UserDetail the DAO returned.
		UserSession session = manager().getSession("Bearer-ivy");
		assertEquals(30, session.getAutoLogout());
		assertTrue(session.getUserGroups().contains("sales"));
	}
}

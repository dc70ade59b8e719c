package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.UserSessionService;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceDispatcherTest {

	@BeforeAll
	static void init() {
		WebTestEnvironment.init();
	}

	private static UserSessionManager manager() {
		return ObjectContainer.getInstance(UserSessionManager.class, "dynamic");
	}

	@Test
	void serviceRunsInAServiceSessionOfTheUser() {
		AtomicReference<UserSession> seen = new AtomicReference<>();
		ServiceDispatcher.runService("erin", () -> seen.set(UserSession.current()));

		assertEquals(SessionType.Service, seen.get().getSessionType());
		assertEquals("erin", seen.get().getUserId());
		assertTrue(seen.get().getUserSessionId().startsWith("service_erin"));
		// the service session lives only while the service runs
		assertTrue(manager().getSessions(SessionType.Service).isEmpty());

		assertEquals("erin", ServiceDispatcher.supplyService("erin", () -> UserSession.current().getUserId()));
	}

	@Test
	void failureOfTheServiceReachesTheCaller() {
		ERPException e = assertThrows(ERPException.class,
				() -> ServiceDispatcher.runService("erin", () -> { throw new IllegalStateException("boom"); }));
		assertEquals("boom", e.getCause().getMessage());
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
		command.argValue = Arrays.asList(token);
		ERPException e = assertThrows(ERPException.class, () -> ServiceDispatcher.callWithCommand(command));
		assertTrue(e.getMessage().contains("许可"), e.getMessage());
		assertEquals("frank", manager().getSession(token).getUserId());

	}
}

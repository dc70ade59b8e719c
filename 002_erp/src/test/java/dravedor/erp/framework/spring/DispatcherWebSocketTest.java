/*
 * Starts Jetty with the JSR-356 container holding DispatcherWebSocket, plus a context listener
 * that does the server's web start-up. Tests connect a WebSocket client to /ws, where the wspath
 * query parameter chooses the target endpoint. They check that an echo endpoint receives whole
 * messages and runs as admin, and that a path needing login or a path with no endpoint gets its
 * connection closed.
 */
package dravedor.erp.framework.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DispatcherWebSocketTest {

	private static Server server;

	private static String wsUrl;

	@BeforeAll
	static void start() throws Exception {
		WebTestEnvironment.init();
		server = WebTestEnvironment.startJetty(context -> {
			// The endpoint is added through the container configurator when the context starts.
			WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(DispatcherWebSocket.class));
			// what the server's start does for the web part
			context.addEventListener(new ServletContextListener() {
				@Override
				public void contextInitialized(ServletContextEvent sce) {
					// Runs during context start-up, before any connection is accepted, so the web
					// manager is initialized before the first client arrives.
					ObjectContainer.registerInstance(ServletContextManager.class, new ServletContextManager(sce.getServletContext()));
					ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());
					ObjectContainer.getInstance(WebManager.class).initialize();
				}
			});
		});
		wsUrl = WebTestEnvironment.baseUrl(server).replace("http:", "ws:") + "/ws?wspath=";
		// Confirms that initialize added the dispatcher servlet to the context under
		// DISPATCHER_SERVLET_NAME.
		assertNotNull(server.getChildHandlerByClass(org.eclipse.jetty.servlet.ServletContextHandler.class).getServletHandler().getServlet(WebManagerImpl.DISPATCHER_SERVLET_NAME));
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void layerEndpointReachedThroughWspath() throws Exception {
		WebTestEnvironment.WebSocketClient client = new WebTestEnvironment.WebSocketClient();
		Session session = client.connect(wsUrl + "/echo");
		session.getBasicRemote().sendText("hi");
		// anonymous endpoints run as the admin service session
		assertEquals("hi@admin", client.messages.poll(10, TimeUnit.SECONDS));
		session.close();
	}

	@Test
	void messageSentInPartsReachesTheEndpointWhole() throws Exception {
		WebTestEnvironment.WebSocketClient client = new WebTestEnvironment.WebSocketClient();
		Session session = client.connect(wsUrl + "/echo");
		// Sends two text frames, the first not final; the endpoint answers once, with the joined
		// text hello.
		session.getBasicRemote().sendText("he", false);
		session.getBasicRemote().sendText("llo", true);
		assertEquals("hello@admin", client.messages.poll(10, TimeUnit.SECONDS));
		session.close();
	}

	@Test
	void unknownPathAndEndpointNeedingLoginAreClosed() throws Exception {
		for (String wspath : new String[] { "/private", "/missing" }) {
			WebTestEnvironment.WebSocketClient client = new WebTestEnvironment.WebSocketClient();
			client.connect(wsUrl + wspath);
			// The client sends no token, so /private is closed just like the unknown /missing;
			// closed is counted down when the server ends the session.
			assertTrue(client.closed.await(10, TimeUnit.SECONDS), wspath);
		}
	}
}

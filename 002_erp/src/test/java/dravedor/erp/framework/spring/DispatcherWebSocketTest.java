package dravedor.erp.framework.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;

import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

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
			WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(DispatcherWebSocket.class));
			// what the server's start does for the web part
			context.addEventListener(new ServletContextListener() {
				@Override
				public void contextInitialized(ServletContextEvent sce) {
					ObjectContainer.registerInstance(ServletContextManager.class, new ServletContextManager(sce.getServletContext()));
					ObjectContainer.registerInstance(WebManager.class, new WebManagerImpl());
					ObjectContainer.getInstance(WebManager.class).initialize();
				}
			});
		});
		wsUrl = WebTestEnvironment.baseUrl(server).replace("http:", "ws:") + "/ws?wspath=";
		assertNotNull(server.getChildHandlerByClass(org.eclipse.jetty.servlet.ServletContextHandler.class).getServletHandler().getServlet(WebManagerImpl.DISPATCHER_SERVLET_NAME));
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static class Client extends Endpoint {
		final BlockingQueue<String> messages = new ArrayBlockingQueue<>(10);
		final CountDownLatch closed = new CountDownLatch(1);

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					messages.add(message);
				}
			});
		}

		@Override
		public void onClose(Session session, CloseReason closeReason) {
			closed.countDown();
		}
	}

	private static Session connect(Client client, String wspath) throws Exception {
		WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		return container.connectToServer(client, ClientEndpointConfig.Builder.create().build(), URI.create(wsUrl + wspath));
	}

	@Test
	void layerEndpointReachedThroughWspath() throws Exception {
		Client client = new Client();
		Session session = connect(client, "/echo");
		session.getBasicRemote().sendText("hi");
		// anonymous endpoints run as the admin service session
		assertEquals("hi@admin", client.messages.poll(10, TimeUnit.SECONDS));
		session.close();
	}

	@Test
	void unknownPathAndEndpointNeedingLoginAreClosed() throws Exception {
		for (String wspath : new String[] { "/private", "/missing" }) {
			Client client = new Client();
			connect(client, wspath);
			assertTrue(client.closed.await(10, TimeUnit.SECONDS), wspath);
		}
	}
}

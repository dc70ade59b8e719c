/*
 * Starts the shipped web application in Jetty with the real ERPServerListener and checks that,
 * without a licence, startup stops after object registration. A root log4j appender collects ERROR
 * and higher events during the start. The assertions check the state STARTFAIL, a container
 * directory equal to the web application, registered managers, and exactly one error carrying an
 * ERPException whose message mentions the licence. The appender is removed and the server stopped
 * in finally, after which the state must be STOPPED.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextListener;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.jupiter.api.Test;

/**
 * 服务器在Jetty中以随附的Web应用（src/main/webapp）启动
 */
class ERPServerTest {

	private static final File WEBAPP = new File("src/main/webapp");

	@Test
	void listenerRegistersObjectsThenStopsAtLicence() throws Exception {
		// A thread-safe list, because Jetty threads may log while the test thread reads it.
		List<LoggingEvent> errors = new CopyOnWriteArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					errors.add(event);
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}

			@Override
			public void close() {
			}
		};
		Logger.getRootLogger().addAppender(appender);
		Server server = start(new ERPServerListener());
		try {
			assertEquals(ERPServer.State.STARTFAIL, ERPServer.getServerState());
			assertEquals(WEBAPP.getAbsoluteFile(), ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getAbsoluteFile());
			assertNotNull(ObjectContainer.getInstance(DataAreaManager.class));
			assertNotNull(ObjectContainer.getInstance(LayerDefinationManager.class));
			// Exactly one error: any other error logged during startup fails the test.
			assertEquals(1, errors.size());
			Throwable refusal = errors.get(0).getThrowableInformation().getThrowable();
			assertInstanceOf(ERPException.class, refusal);
			assertTrue(refusal.getMessage().contains("许可"));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
			server.stop();
		}
		assertEquals(ERPServer.State.STOPPED, ERPServer.getServerState());
	}

	private static Server start(ServletContextListener listener) throws Exception {
		// Port 0 lets the system pick a free port.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/DravedorERP");
		context.setResourceBase(WEBAPP.getAbsolutePath());
		// The websocket container is set up without a configurator, so no endpoint is added here.
		WebSocketServerContainerInitializer.configure(context, null);
		context.addEventListener(listener);
		server.setHandler(context);
		server.start();
		return server;
	}
}

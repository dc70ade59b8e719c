/*
 * Shared setup for web tests. init creates a temporary Dravedor directory once per JVM, with a
 * Config.xml and a root layer sys, and on every call re-registers the server-side objects in
 * ObjectContainer. login adds an in-memory User session to the UserSessionManager registered under
 * "dynamic" and returns its token, so it needs that manager in ObjectContainer, which init
 * provides. startJetty, baseUrl and get start and call an embedded Jetty, and WebSocketClient
 * collects text messages and signals when a socket closes.
 */
package dravedor.erp.framework;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.DravedorSessionFactoryImpl;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;


/**
 * 测试用的服务器环境：临时Dravedor目录（Config.xml）、数据区dynamic的用户会话管理器，以及Jetty 9.4
 */
public final class WebTestEnvironment {

	/**
	 * Created lazily by the first init and then reused by every later caller in the JVM. Nothing
	 * here deletes it.
	 */
	private static File dravedorDir;

	private WebTestEnvironment() {
	}

	/**
	 * 创建（一次）临时Dravedor目录，并注册服务器对象（每个测试类重新注册，其他测试可能替换了它们）
	 */
	public static synchronized File init() {
		// The synchronized method plus the null check make the directory creation happen at most
		// once, even with concurrent callers.
		if (dravedorDir == null) {
			createDravedorDir();
		}
		// Reset on each call because other tests may have pointed the temp directory elsewhere. It
		// is the tmp directory that createDravedorDir makes.
		FileUtils.setTempDirectory(new File(dravedorDir, "tmp"));
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
		FrameworkManager.registerObjects();
		// These registrations follow FrameworkManager.registerObjects. The session manager is
		// keyed by the qualifier "dynamic", the same key login uses to fetch it.
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());
		ObjectContainer.registerInstance(UserSessionManager.class, "dynamic", new UserSessionManagerImpl());
		ObjectContainer.registerInstance(UserSessionService.class, new UserSessionService());
		ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManager());
		return dravedorDir;
	}

	private static void createDravedorDir() {
		try {
			dravedorDir = Files.createTempDirectory("WebTestEnvironment").toFile();
			// WEB-INF/config/Config.xml under Project/Server/DravedorERP. It turns on the
			// websocket proxy property, selects the Memory session store and fills the logging
			// database properties.
			File config = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF/config/Config.xml");
			config.getParentFile().mkdirs();
			Files.write(config.toPath(), ("<configuration>"
					+ "<general-configuration><property name=\"dravedor.framework.web.websocket.proxy\">true</property></general-configuration>"
					+ "<session-configuration><property name=\"dravedor.framework.security.session.store\">Memory</property></session-configuration>"
					+ "<logging-configuration><property name=\"dravedor.framework.logging.database.jdbc_url\">jdbc:mysql://127.0.0.1:3306/ServiceDispatcherTest_log</property>"
					+ "<property name=\"dravedor.framework.logging.database.driver_class\"></property>"
					+ "<property name=\"dravedor.framework.logging.database.user\">dravedor</property>"
					+ "<property name=\"dravedor.framework.logging.database.password\">dravedor</property></logging-configuration>"
					+ "</configuration>").getBytes(StandardCharsets.UTF_8));
			// 根层sys
			File sysLayer = new File(config.getParentFile().getParentFile(), "layers/sys");
			new File(sysLayer, "binary").mkdirs();
			new File(sysLayer, "model/got").mkdirs();
			Files.write(new File(sysLayer, "Layer.xml").toPath(), "<layer><name>sys</name><lowerLayer></lowerLayer></layer>".getBytes(StandardCharsets.UTF_8));
			new File(dravedorDir, "tmp").mkdirs();
		} catch (IOException e) {
			// IOException is wrapped unchecked so init need not declare it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 登录一个用户，返回其X-Access-Token
	 */
	public static String login(String userId) {
		// A random UUID is used as the token. The session is of type User for the given user id.
		String token = UUID.randomUUID().toString();
		ObjectContainer.getInstance(UserSessionManager.class, "dynamic").registerNewSession(new UserSession(SessionType.User, token, userId));
		return token;
	}

	/**
	 * 在127.0.0.1的空闲端口启动Jetty，上下文/DravedorERP绑定HttpContext.RequestListener
	 */
	public static Server startJetty(Consumer<ServletContextHandler> setup) throws Exception {
		Server server = new Server();
		// No port is set on the connector, so Jetty binds a free port chosen at start. baseUrl
		// reads that port back.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// SESSIONS enables HTTP session support in the context.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/DravedorERP");
		// The request listener is added before setup runs, so listeners added by setup come after
		// it.
		context.addEventListener(new HttpContext.RequestListener());
		// setup runs before start, so whatever it adds takes part in startup. start returns once
		// the server is running, and the caller must stop it.
		setup.accept(context);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String baseUrl(Server server) {
		// Reads the actual bound port of the first connector, so it is only meaningful after
		// start.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/DravedorERP";
	}

	public static HttpResponse<String> get(String url, String... headers) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		// headers are alternating name and value strings, and none are set when the array is
		// empty. A new HttpClient is made per call and the body is decoded to a String.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * WebSocket客户端：保存收到的文本消息，记录连接关闭
	 */
	public static class WebSocketClient extends Endpoint {
		/**
		 * Holds at most ten unread messages. add throws IllegalStateException inside the message
		 * handler once it is full.
		 */
		public final BlockingQueue<String> messages = new ArrayBlockingQueue<>(10);
		/**
		 * Reaches zero on the first onClose.
		 */
		public final CountDownLatch closed = new CountDownLatch(1);

		public Session connect(String url) throws Exception {
			// This object is the endpoint, so its onOpen and onClose receive the session events.
			// The default client configuration is used.
			return ContainerProvider.getWebSocketContainer().connectToServer(this, ClientEndpointConfig.Builder.create().build(), URI.create(url));
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			// Only whole text messages are collected.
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
}

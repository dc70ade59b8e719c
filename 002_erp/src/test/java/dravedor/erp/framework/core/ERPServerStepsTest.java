/*
 * Runs the startup steps that follow the licence check, in ERPServer.start order, against a copy
 * of the shipped web application in a JUnit temporary directory. @BeforeAll copies
 * src/main/webapp, points the dynamic data area at a database named for this process, and adds a
 * layer cus above sys holding a VcTmp table entity whose record class exists only as compiled
 * output in cus/binary/classes. It then starts Jetty with a listener performing the register,
 * init, data area, solution and web steps, and adds the servlets declared in web.xml. The three
 * tests share that one server: a record round trip through the layer class, a websocket echo
 * through /ws, and file upload. @AfterAll stops the server and then drops the database.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaRunningStatus;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.data.TestDataArea;
import dravedor.erp.framework.spring.DispatcherWebSocket;
import dravedor.erp.framework.spring.WebManagerImpl;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.File;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;
import javax.tools.ToolProvider;
import javax.websocket.Session;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 许可检查之后的启动步骤（ERPServer.start的顺序），在随附Web应用的副本上：web.xml的Servlet与监听器，
 * 账套dynamic连接本测试的数据库，层cus在sys之上，带只在其binary/classes中的表记录类
 */
class ERPServerStepsTest {

	/**
	 * The process id keeps concurrent runs against the same database server on separate databases.
	 */
	private static final String DB = "ERPServerStepsTest_" + ProcessHandle.current().pid();

	@TempDir
	static Path dravedorDir;

	static File webapp;

	static Server server;

	/**
	 * Set inside contextInitialized once the web layer is up, and read by the first test.
	 */
	static ServletRegistration mvc;

	@BeforeAll
	static void start() throws Exception {
		webapp = dravedorDir.resolve("Project/Server/DravedorERP").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		File dataArea = new File(webapp, "WEB-INF/config/dataArea/dataArea.dynamic.xml");
		// If the file does not contain "3306/dravedor?", replace changes nothing and the shipped
		// URL stays in place.
		FileUtils.write(dataArea, FileUtils.readFileToString(dataArea, StandardCharsets.UTF_8).replace("3306/dravedor?", "3306/" + DB + "?"), StandardCharsets.UTF_8);
		File cus = new File(webapp, "WEB-INF/layers/cus");
		FileUtils.write(new File(cus, "Layer.xml"), "<layer><name>cus</name><lowerLayer>sys</lowerLayer></layer>", StandardCharsets.UTF_8);
		// One String field, Code, with StringSize 10, written as a property produced by
		// TestDataArea.p.
		FileUtils.write(new File(cus, "model/got/datadictionary/tables/VcTmp.xml"), "<Table id=\"40000001\" name=\"VcTmp\" createdLayer=\"cus\" modifiedLayer=\"cus\"><Properties/><TableFields>"
				+ "<TableField id=\"f1\" name=\"Code\" type=\"String\"><Properties>" + TestDataArea.p("StringSize", "10") + "</Properties></TableField></TableFields></Table>", StandardCharsets.UTF_8);
		// The source is written outside the web application, so the layer only contains the
		// compiled class.
		File source = new File(dravedorDir.toFile(), "dravedor/erp/layers/cus/tables/VcTmp.java");
		FileUtils.write(source, "package dravedor.erp.layers.cus.tables;\npublic class VcTmp extends dravedor.erp.gotmodel.table.DravedorRecord {\n"
				+ "private String code;\npublic String getCode() { return code; }\npublic void setCode(String code) { this.code = doFormat_String(\"Code\", code); }\n}\n", StandardCharsets.UTF_8);
		File classes = new File(cus, "binary/classes");
		classes.mkdirs();
		// javac must return 0. The class then exists only in the layer's classes directory, not on
		// the test classpath, so tests must load it through the layer class loader.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), source.getPath()));

		dravedor.erp.framework.util.FileUtils.setTempDirectory(dravedorDir.toFile());
		server = WebTestEnvironment.startJetty(context -> {
			// The server reads the copied web application, including its changed data area file
			// and the cus layer.
			context.setResourceBase(webapp.getAbsolutePath());
			// Registers DispatcherWebSocket with the JSR-356 container of this context.
			WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(DispatcherWebSocket.class));
			context.addEventListener(new ServletContextListener() {
				@Override
				public void contextInitialized(ServletContextEvent event) {
					// All three registerObjects calls come before any init, and the init calls
					// follow the same order.
					FrameworkManager.registerObjects();
					ERPServerManager.registerObjects(event.getServletContext());
					GOTModelManager.registerObjects();

					FrameworkManager.init();
					ERPServerManager.init();
					GOTModelManager.init();
					ERPServerManager.initializeDataAreas();
					// The startup thread's context class loader is switched to the current layer's
					// loader before solutions are loaded and the web layer is initialized.
					Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
					ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();
					ERPServerManager.initializeWeb();
					// Looked up after initializeWeb. It stays null if no servlet of that name was
					// registered.
					mvc = event.getServletContext().getServletRegistration(WebManagerImpl.DISPATCHER_SERVLET_NAME);
				}

				@Override
				public void contextDestroyed(ServletContextEvent event) {
					// Runs when server.stop() in @AfterAll shuts the context down.
					ERPServer.stop();
				}
			});
			// web.xml的Servlet（ERPServerListener之外的监听器已由startJetty注册）
			try {
				// Each servlet is paired with every servlet-mapping of the same name, so a servlet
				// with two mappings is added twice. Exceptions are wrapped because the Consumer
				// passed to startJetty cannot throw checked ones.
				Element webXml = new SAXReader().read(new File(webapp, "WEB-INF/web.xml")).getRootElement();
				for (Element servlet : (List<Element>) webXml.elements("servlet")) {
					for (Element mapping : (List<Element>) webXml.elements("servlet-mapping")) {
						if (mapping.elementText("servlet-name").equals(servlet.elementText("servlet-name")))
							context.addServlet(servlet.elementText("servlet-class"), mapping.elementText("url-pattern"));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// The server is stopped first, so contextDestroyed runs ERPServer.stop before the database
		// is dropped.
		server.stop();
		TestDataArea.execute("DROP DATABASE IF EXISTS " + DB);
	}

	@Test
	void dataAreaOpensWithALayersOwnTableClassesAndStoresARecord() throws Exception {
		assertEquals(DataAreaRunningStatus.Initialized, ObjectContainer.getInstance(DataAreaManager.class).getDataArea("dynamic").getRunningStatus());
		assertTrue(mvc.getMappings().contains("/web/*"));
		// Loaded by the current layer's class loader and instantiated reflectively, since the
		// class is not on the test classpath.
		Class<?> vcTmp = ClassUtils.getCurrentLayerClassLoader().loadClass("dravedor.erp.layers.cus.tables.VcTmp");
		DravedorRecord record = (DravedorRecord) vcTmp.getDeclaredConstructor().newInstance();
		// The insert is framed by ttsbegin and ttscommit inside a session template run. The count
		// query after the commit must find exactly one row with Code A1.
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			record.init();
			record.setFieldValue("Code", "A1");
			record.insert();
			DravedorSession.ttscommit();
			assertEquals(1L, DAOHelper.getListCounts("select count(*) from VcTmp t where t.Code = 'A1'"));
		});
	}

	@Test
	void shippedConfigDispatchesLayerEndpointsThroughWs() throws Exception {
		WebTestEnvironment.WebSocketClient client = new WebTestEnvironment.WebSocketClient();
		// The base URL's scheme becomes ws, and wspath selects the /echo endpoint behind the
		// dispatcher.
		Session session = client.connect(WebTestEnvironment.baseUrl(server).replace("http:", "ws:") + "/ws?wspath=/echo");
		session.getBasicRemote().sendText("hi");
		// The reply must arrive within ten seconds. poll returns null on timeout, which fails the
		// comparison.
		assertEquals("hi@admin", client.messages.poll(10, TimeUnit.SECONDS));
		session.close();
	}

	@Test
	void uploadStoresFilesUnderTheResourceFolderAndNeedsAPath() throws Exception {
		// The token is a session in the UserSessionManager registered under "dynamic" in
		// ObjectContainer, and the requests send it as X-Access-Token.
		String token = WebTestEnvironment.login("u1");
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(WebTestEnvironment.baseUrl(server) + "/upload?path=docs");
			post.setHeader("X-Access-Token", token);
			// Two multipart parts, a.txt and b.txt. With path=docs they are expected under
			// WEB-INF/resource/docs of the copied application.
			post.setEntity(MultipartEntityBuilder.create().addBinaryBody("a", "A".getBytes(), org.apache.http.entity.ContentType.TEXT_PLAIN, "a.txt")
					.addBinaryBody("b", "B".getBytes(), org.apache.http.entity.ContentType.TEXT_PLAIN, "b.txt").build());
			assertEquals(200, (int) client.execute(post, response -> response.getStatusLine().getStatusCode()));
			assertTrue(new File(webapp, "WEB-INF/resource/docs/b.txt").isFile());
			HttpResponse<String> list = WebTestEnvironment.get(WebTestEnvironment.baseUrl(server) + "/resource/list?path=docs", "X-Access-Token", token);
			assertTrue(list.body().contains("a.txt") && list.body().contains("b.txt"), list.body());

			// The same request without the path parameter. Only the response body text is checked,
			// not the status code.
			post.setURI(URI.create(WebTestEnvironment.baseUrl(server) + "/upload"));
			String refused = client.execute(post, response -> EntityUtils.toString(response.getEntity()));
			assertTrue(refused.contains("上传失败：缺少路劲信息"), refused);
		}
	}
}

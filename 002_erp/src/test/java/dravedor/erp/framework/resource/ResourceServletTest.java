/*
 * Tests the resource servlets over HTTP on an embedded Jetty started through WebTestEnvironment.
 * ResourceServlet answers under /resource, TemporaryResourceServlet under /tmpresource, and an
 * inline servlet at /upload hands each POST to FileUpLoadManager. The resource root is the
 * Resource folder inside the directory returned by WebTestEnvironment.init. Tests log in to get an
 * X-Access-Token and send it as a header. A request without it must be refused, and an uploaded
 * file must be readable both on disk and back over HTTP.
 */
package dravedor.erp.framework.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.WebTestEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileUpLoadManager;
import dravedor.erp.framework.tools.io.FileUpLoadManagerImpl;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceServletTest {

	/**
	 * One server is started for the whole class and stopped in stop.
	 */
	private static Server server;

	private static String baseUrl;

	private static File resourceDir;

	@BeforeAll
	static void start() throws Exception {
		// The resource manager and the upload manager are registered before Jetty starts, so the
		// servlets find them in ObjectContainer.
		resourceDir = new File(WebTestEnvironment.init(), "Resource");
		ObjectContainer.registerInstance(ResourceManager.class, new ResourceManagerImpl(resourceDir));
		ObjectContainer.registerInstance(FileUpLoadManager.class, new FileUpLoadManagerImpl());
		server = WebTestEnvironment.startJetty(context -> {
			context.addServlet(ResourceServlet.class, "/resource/*");
			context.addServlet(TemporaryResourceServlet.class, "/tmpresource/*");
			// The upload endpoint is an anonymous servlet that hands each POST to the registered
			// FileUpLoadManager.
			context.addServlet(new ServletHolder(new HttpServlet() {
				@Override
				protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					ObjectContainer.getInstance(FileUpLoadManager.class).proccess(req, resp);
				}
			}), "/upload");
		});
		baseUrl = WebTestEnvironment.baseUrl(server);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void resourceListedAndStreamedWithETag() throws Exception {
		File file = new File(resourceDir, "attachments/order1/a.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		String token = WebTestEnvironment.login("carol");

		// The list endpoint answers with JSON: errcode 0 on success, and data holding the file
		// names in the folder.
		JSONObject list = JSONObject.parseObject(WebTestEnvironment.get(baseUrl + "/resource/list?path=attachments/order1", "X-Access-Token", token).body());
		assertEquals(0, list.getIntValue("errcode"));
		assertEquals("[\"a.txt\"]", list.getJSONArray("data").toJSONString());

		HttpResponse<String> response = WebTestEnvironment.get(baseUrl + "/resource/attachments/order1/a.txt", "X-Access-Token", token);
		assertEquals(200, response.statusCode());
		assertEquals("hello", response.body());
		// For the 5-byte file "hello" the expected ETag is "T-5-" followed by the file's
		// last-modified time in milliseconds.
		assertEquals("T-5-" + file.lastModified(), response.headers().firstValue("ETag").get());

		assertEquals(404, WebTestEnvironment.get(baseUrl + "/resource/attachments/order1/b.txt", "X-Access-Token", token).statusCode());
	}

	@Test
	void requestWithoutLoginRefused() throws Exception {
		// Without a token each endpoint refuses. The streaming paths answer with HTTP status 403,
		// while the list endpoint puts 403 into the errcode field of its JSON body.
		assertEquals(403, WebTestEnvironment.get(baseUrl + "/resource/attachments/order1/a.txt").statusCode());
		JSONObject list = JSONObject.parseObject(WebTestEnvironment.get(baseUrl + "/resource/list?path=attachments/order1").body());
		assertEquals(403, list.getIntValue("errcode"));
		assertEquals(403, WebTestEnvironment.get(baseUrl + "/tmpresource/up/report.txt").statusCode());
	}

	@Test
	void uploadStoredUnderTmpAndReadBack() throws Exception {
		String token = WebTestEnvironment.login("dave");
		// The "@tmp/" prefix routes the upload into the FileUtils temp directory, so
		// "@tmp/up/report.txt" lands at <temp>/up/report.txt.
		assertEquals(200, upload("@tmp/up/report.txt", token, "report body"));
		assertEquals("report body", new String(Files.readAllBytes(new File(FileUtils.getTempDirectory(), "up/report.txt").toPath()), StandardCharsets.UTF_8));

		HttpResponse<String> response = WebTestEnvironment.get(baseUrl + "/tmpresource/up/report.txt", "X-Access-Token", token);
		assertEquals(200, response.statusCode());
		assertEquals("report body", response.body());

		// a path without @tmp/ goes to the resource manager
		assertEquals(200, upload("attachments/order2", token, "attached"));
		// Without the prefix the path names a folder, and the part's file name is added to it:
		// "attachments/order2" plus "upload.txt".
		assertEquals("attached", new String(ObjectContainer.getInstance(ResourceManager.class).getItemBytes("attachments/order2/upload.txt"), StandardCharsets.UTF_8));

		// An anonymous upload must fail with a server error status, 500 or higher.
		assertTrue(upload("@tmp/up/anonymous.txt", null, "x") >= 500);
	}

	/**
	 * Posts one multipart part named "file" with the file name upload.txt and returns the HTTP
	 * status code. The path is URL-encoded so that "@" and "/" survive as one query value, and the
	 * token header is sent only when token is non-null.
	 */
	private static int upload(String path, String token, String content) throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(baseUrl + "/upload?path=" + java.net.URLEncoder.encode(path, "UTF-8"));
			if (token != null) {
				post.setHeader("X-Access-Token", token);
			}
			post.setEntity(MultipartEntityBuilder.create()
					.addBinaryBody("file", content.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_PLAIN, "upload.txt").build());
			try (CloseableHttpResponse response = client.execute(post)) {
				return response.getStatusLine().getStatusCode();
			}
		}
	}
}

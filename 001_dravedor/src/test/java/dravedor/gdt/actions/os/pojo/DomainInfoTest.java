/*
 * Drives DomainInfo and the domain-management HTTP and WebSocket calls against one OsServer,
 * started once for the class and shared by both tests. The server is built with the password
 * secret and the domain spec d1:1.0.0. A token is fetched once at start and sent with every call,
 * as the token header or the X-Access-Token query parameter. Each test changes the state of d1 on
 * the server, then reads the outcome through a freshly loaded DomainInfo. One test uploads an
 * object layer pack to the stopped domain and upgrades it; the other installs an app and its
 * plugin over the install WebSocket.
 */
package dravedor.gdt.actions.os.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.actions.os.WebSocketCallback;
import dravedor.gdt.actions.os.WebSocketToOSClient;
import dravedor.gdt.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OsServer;

/**
 * DomainInfo and the OS calls of EnvironmentDeploy (which needs the workbench) against the OS stand-in (stubs/os);
 * the token is taken as OSLoginPage does.
 */
class DomainInfoTest {

	private static OsServer os;
	private static String osURL;
	private static String token;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The server is given port 0, so osURL is built from the port that getPort reports. The
		// password here is the one the login below sends.
		os = new OsServer(0, "secret", "d1:1.0.0");
		osURL = "127.0.0.1:" + os.getPort();
		// The token is read from result.token of the login reply and kept in a static field for
		// headers and the WebSocket URI, so start has to run before any test.
		token = JSONObject.parseObject(HttpHelper.sendPost("http://" + osURL + "/token/login", null,
				"{\"userId\":\"admin\",\"password\":\"secret\"}")).getJSONObject("result").getString("token");
	}

	@AfterAll
	static void stop() throws Exception {
		os.stop();
	}

	@Test
	void layerPackUploadedToStoppedDomainIsThereWhenStartedAgain() throws Exception {
		// Starting d1 first means the stop below begins from an open domain, whatever state
		// earlier calls left it in.
		domainCall("startDoMain");
		assertEquals("open", load().getState());

		// EnvironmentDeploy.synPedestal: stop, upload the layer pack, upgrade, follow the progress, start
		domainCall("stopDoMain");
		assertEquals("close", load().getState());
		// The random id ties this upload to the upgrade call below, which sends the same id.
		String id = UUID.randomUUID().toString();
		File layer = pack("layer_obj.lyr", "Layer.xml", "<layer><namespace>demo.obj</namespace><name>obj</name><label>演示对象层</label>"
				+ "<version>1.0.2</version></layer>");
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("type", "obj");
		builder.addTextBody("resourceType", "domain");
		builder.addTextBody("id", id);
		builder.addBinaryBody("file", layer, ContentType.APPLICATION_OCTET_STREAM, layer.getName());
		// A code of 0 in the reply is the only sign of an accepted upload that the test checks.
		assertEquals(0, JSONObject.parseObject(HttpHelper.sendPost(url("DomainManage/uploadDomainLyr"), builder.build(), headers()))
				.getIntValue("code"));
		HttpHelper.sendPost(url("DomainManage/upgradeDomainAndFramework"), headers(),
				new JSONObject().fluentPut("domainId", "d1").fluentPut("id", id).fluentPut("isOnline", false).toJSONString());
		// updateInfo is read once, right after the upgrade, so the server must have finished the
		// upgrade by then. The current step is used as the failure message when the status
		// differs.
		JSONObject step = JSONObject.parseObject(HttpHelper.sendPost(url("DomainManage/updateInfo"), headers(), "{\"domains\":[\"d1\"]}"))
				.getJSONObject("result").getJSONArray("domains").getJSONObject(0);
		assertEquals("已完成", step.getString("status"), step.getString("currentStep"));
		domainCall("startDoMain");

		// The namespace, label and version written into Layer.xml above come back as the obj
		// fields of the reloaded domain.
		DomainInfo domain = load();
		assertEquals("open", domain.getState());
		assertEquals("1.0.2", domain.getObjVersion());
		assertEquals("demo.obj", domain.getObjNameSpace());
		assertEquals("演示对象层", domain.getObjName());
	}

	@Test
	void uploadedAppAndPluginAreInstalledOverTheInstallWebSocket() throws Exception {
		File app = pack("sales.app", "Application.xml", "<application><id>S1</id><name>sales</name><label>销售</label><version>1.0.0</version></application>");
		File plugin = pack("salesReport.plugin", "ApplicationPlugin.xml", "<applicationPlugin><name>salesReport</name><label>销售报表</label>"
				+ "<version>1.0.3</version><solutionName>sales</solutionName></applicationPlugin>");
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Both packs go under the same part name, files, with the plugin first. The result object
		// of the reply, once its fail list is empty and the domain is added, is the payload of the
		// install request.
		builder.addBinaryBody("files", plugin, ContentType.APPLICATION_OCTET_STREAM, plugin.getName());
		builder.addBinaryBody("files", app, ContentType.APPLICATION_OCTET_STREAM, app.getName());
		JSONObject uuid = JSONObject.parseObject(HttpHelper.sendPost(url("AppStore/uploadInstallFile"), builder.build(), headers()))
				.getJSONObject("result");
		assertTrue(uuid.getJSONArray("fail").isEmpty());
		uuid.put("domain", "d1");

		List<String> messages = new ArrayList<>();
		// The latch is released only by onClose, so the wait below lasts until the server ends the
		// session. Messages are kept in arrival order.
		CountDownLatch closed = new CountDownLatch(1);
		// The install request is built as installUploadApp, an @, and the upload result JSON, and
		// is handed to the client together with the callback.
		WebSocketToOSClient client = new WebSocketToOSClient(new URI("ws://" + osURL + "/DravedorOS/AppStore/ws/Install?X-Access-Token=" + token),
				"installUploadApp@" + uuid.toJSONString(), new WebSocketCallback() {
					@Override
					public void onMessage(String message) {
						messages.add(message);
					}

					@Override
					public void onClose() {
						closed.countDown();
					}
				});
		client.connect();
		// The 10 second limit keeps a session that never closes from hanging the test. Only the
		// last message is checked for the end marker.
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		assertTrue(messages.get(messages.size() - 1).contains("@安装结束"), messages.toString());

		// The app is known by the name from Application.xml, sales, not by its id S1. Its first
		// plugin is the one from ApplicationPlugin.xml.
		SolutionInfo sales = load().getSolutions().get(0);
		assertEquals("sales", sales.getAppId());
		assertEquals("1.0.0", sales.getVersion());
		assertEquals("salesReport", sales.getPlugins().get(0).getPluginId());
		assertEquals("1.0.3", sales.getPlugins().get(0).getVersion());
	}

	/**
	 * Builds a new DomainInfo for d1 on each call, so every read reflects the server's current
	 * state.
	 */
	private static DomainInfo load() {
		DomainInfo domain = new DomainInfo();
		domain.setDomainId("d1");
		domain.setOsURL(osURL);
		domain.setToken(token);
		domain.loadDomainInfo();
		return domain;
	}

	/**
	 * Sends one DomainManage call as a multipart form whose doMain field names d1. The reply is
	 * ignored; the tests see the effect through load.
	 */
	private static void domainCall(String call) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("doMain", "d1");
		HttpHelper.sendPost(url("DomainManage/" + call), builder.build(), headers());
	}

	private static String url(String call) {
		return "http://" + osURL + "/DravedorOS/" + call;
	}

	private static Map<String, String> headers() {
		return Map.of("token", token);
	}

	/**
	 * Writes a zip in the test's temporary folder holding one UTF-8 descriptor entry. The given
	 * file name is also the name that the upload parts carry.
	 */
	private File pack(String fileName, String descriptorName, String descriptor) throws Exception {
		File pack = dir.resolve(fileName).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			zip.putNextEntry(new ZipEntry(descriptorName));
			zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
		}
		return pack;
	}
}

/*
 * Runs GDT's market client against a local MarketServer that all tests share: the server is
 * started once and a login cookie is put into MarketUtil's static fields. The tests then check a
 * plugin upload, beta version numbering and a refused upload, both through MarketUtil and
 * AppMarketServiceImpl and through direct HTTP calls. Each pack is a small zip built in a per-test
 * temporary folder. Any test that swaps the shared cookie must restore it, because the other tests
 * read the same static field.
 */
package dravedor.gdt.market;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import dravedor.gdt.actions.plugin.DeploySolutionPluginAction;
import dravedor.gdt.core.AppMarketServiceImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MarketServer;

/**
 * The market calls of GDT against the market stand-in (stubs/market). The account normally comes from the workbench's
 * g3.market preference; here the test logs in as MarketUtil.getCookie does and hands MarketUtil the cookie.
 */
class MarketUtilTest {

	/**
	 * Shared by every test in the class, started in start() and stopped in stop(). It accepts only
	 * the account developer/secret.
	 */
	private static MarketServer market;

	@TempDir
	Path dir;

	/**
	 * Sets baseUrl first because the login URL is built from it. It posts the same form fields
	 * that the workbench login sends, and keeps the raw Set-Cookie value for MarketUtil's later
	 * requests. If the response has no Set-Cookie header, getFirstHeader returns null and the
	 * whole class fails here.
	 */
	@BeforeAll
	static void start() throws Exception {
		market = new MarketServer(0, "developer", "secret");
		// Port 0 lets the server choose a free port, and getPort() reports the port it chose.
		MarketUtil.baseUrl = "http://127.0.0.1:" + market.getPort() + "/web";
		HttpPost login = new HttpPost(MarketUtil.baseUrl + "/account/login");
		login.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("userAccount", "developer"),
				new BasicNameValuePair("password", "secret")), "utf-8"));
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(login)) {
			MarketUtil.cookie = response.getFirstHeader("Set-Cookie").getValue();
		}
	}

	/**
	 * Clears the static cookie as well, so code run later in the same JVM does not reuse this
	 * session.
	 */
	@AfterAll
	static void stop() {
		market.stop();
		MarketUtil.cookie = null;
	}

	/**
	 * Uploads a plugin pack, finds its id from the solution and plugin names in the descriptor,
	 * then checks the history and the download. The two-line description comes back as
	 * versionLines, so index 1 is its second line.
	 */
	@Test
	void pluginVersionUploadedIsListedInHistoryAndDownloaded() throws Exception {
		File pack = pack("salesReport.plugin", "ApplicationPlugin.xml", "<applicationPlugin><name>salesReport</name><label>销售报表</label>"
				+ "<version>1.0.1</version><solutionName>sales</solutionName></applicationPlugin>");
		new AppMarketServiceImpl().uploadSolutionPlugin(pack, "新增：销售报表\n调整：菜单", true, false);
		String pluginId = MarketUtil.getAppPluginId("sales", "salesReport");

		// the history PluginVersion shows
		JSONObject version = call(new HttpGet(String.format("%s/developer/version/pluginHistory?pluginId=%s&isTrial=false&trialCode=%s",
				MarketUtil.baseUrl, pluginId, ""))).getJSONArray("content").getJSONObject(0);
		// The first entry of the history content is the version just uploaded, taken from the
		// descriptor's version element.
		assertEquals("1.0.1", version.getString("versionId"));
		assertEquals("已上架", version.getString("versionStateName"));
		assertEquals("调整：菜单", version.getJSONArray("versionLines").getJSONObject(1).getString("content"));

		// The downloaded file is named after the plugin name plus ".plugin" and must match the
		// uploaded pack byte for byte. Afterwards the file and its folder are deleted.
		File downloaded = DeploySolutionPluginAction.downloadPluginFile("salesReport", pluginId, "1.0.1");
		assertEquals("salesReport.plugin", downloaded.getName());
		assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(downloaded.toPath()));
		downloaded.delete();
		downloaded.getParentFile().delete();
	}

	/**
	 * With nothing uploaded, 1.1.0 gives 1.1.0.Beta1. After a pack carrying that version is
	 * uploaded, the next fetch gives 1.1.0.Beta2. Uploading the same pack again is refused with a
	 * message containing "已存在".
	 */
	@Test
	void betaVersionsCountUpAndAVersionIsUploadedOnce() throws Exception {
		JSONObject body = new JSONObject();
		body.put("nameSpace", "purchase");
		body.put("type", 0);
		body.put("versionId", "1.1.0");
		String beta = MarketUtil.fetchBetaVersion(body);
		assertEquals("1.1.0.Beta1", beta);

		File gpk = pack("purchase.gpk", "Application.xml", "<application><id>purchase</id><version>" + beta + "</version></application>");
		new AppMarketServiceImpl().uploadSolution(gpk, "试用版", false, true);
		assertEquals("1.1.0.Beta2", MarketUtil.fetchBetaVersion(body));

		RuntimeException again = assertThrows(RuntimeException.class, () -> new AppMarketServiceImpl().uploadSolution(gpk, "试用版", false, true));
		assertTrue(again.getMessage().contains("已存在"), again.getMessage());
	}

	/**
	 * An unknown session value must make the upload fail with "未登录". The finally block restores
	 * the valid cookie for the tests that run after this one.
	 */
	@Test
	void uploadWithoutValidLoginIsRefused() throws Exception {
		File gpk = pack("stock.gpk", "Application.xml", "<application><id>stock</id><version>1.0.0</version></application>");
		String cookie = MarketUtil.cookie;
		MarketUtil.cookie = "MARKETSESSION=expired; Path=/";
		try {
			RuntimeException refused = assertThrows(RuntimeException.class, () -> new AppMarketServiceImpl().uploadSolution(gpk, "首版", true, false));
			assertTrue(refused.getMessage().contains("未登录"), refused.getMessage());
		} finally {
			MarketUtil.cookie = cookie;
		}
	}

	/**
	 * Builds a zip holding the descriptor under the given entry name plus a binary/classes.txt
	 * entry whose content is the pack's file name.
	 */
	private File pack(String fileName, String descriptorName, String descriptor) throws Exception {
		File pack = dir.resolve(fileName).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			zip.putNextEntry(new ZipEntry(descriptorName));
			zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("binary/classes.txt"));
			zip.write(fileName.getBytes(StandardCharsets.UTF_8));
		}
		return pack;
	}

	/**
	 * Sends the shared cookie and parses the body as JSON. Any errcode other than 0 fails the
	 * test, with errmsg as the failure text.
	 */
	private static JSONObject call(HttpRequestBase request) throws Exception {
		request.addHeader("Cookie", MarketUtil.cookie);
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
			JSONObject answer = JSONObject.parseObject(EntityUtils.toString(response.getEntity(), "utf-8"));
			assertEquals(0, answer.getIntValue("errcode"), answer.getString("errmsg"));
			return answer;
		}
	}
}

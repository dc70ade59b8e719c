/*
 * Stand-in for the Dravedor app market server (应用市场, MarketUtil.baseUrl, e.g. http://127.0.0.1:55008/web), which
 * no registry serves. It answers only the calls that GDT makes (MarketUtil, AppMarketServiceImpl, LayerVersion,
 * PluginVersion, SolutionVersion, PluginMarket, SolutionMarket, DeploySolutionAction, DeploySolutionPluginAction), with
 * the fields they read, from what those calls stored: the developer logs in with the account of the g3.market
 * preference and gets a session cookie; uploaded packs (apps .gpk/.app, plug-ins .plugin, bases .lyr) become versions
 * of the resource their descriptor (Application.xml, ApplicationPlugin.xml, Layer.xml) names; beta versions count up;
 * downloads answer the URL of the stored pack. Uploaded app and plug-in versions stay unpublished (GDT uploads with
 * autoPublish=false) until the developer publishes them, as on the market, with one call (see README): GET
 * /web/developer/version/publish?userAccount=&password=&nameSpace=&versionId=. Versions uploaded with isTrial=true
 * (beta) are listed only to requests that carry an experience code (trailCode/trialCode). The bases (底座) a developer
 * applied for on the market are given at start as layer:namespace:label.
 *
 * Start on 127.0.0.1 (see README): java -cp fastjson.jar stubs/market/standin/MarketServer.java <port> <account>
 * <password> [<layer>:<namespace>:<label> ...]
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MarketServer {

	private static final String COOKIE = "MARKETSESSION";

	/** 应用、插件、底座 */
	static class Resource {
		final String id;
		final String owner;
		final String nameSpace;
		final String name;
		String appId;
		String layer;
		final List<Version> versions = new ArrayList<>();

		Resource(String id, String owner, String nameSpace, String name) {
			this.id = id;
			this.owner = owner;
			this.nameSpace = nameSpace;
			this.name = name;
		}
	}

	static class Version {
		String version;
		boolean trial;
		boolean published;
		long date;
		List<String> lines;
		String fileId;
	}

	private final HttpServer server;
	private final String account;
	private final String password;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Resource> resources = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private int sequence = 0;

	public MarketServer(int port, String account, String password, String... bases) throws IOException {
		this.account = account;
		this.password = password;
		for (String base : bases) {
			String[] parts = base.split(":", 3);
			Resource resource = new Resource("D" + (++sequence), account, parts[1], parts[2]);
			resource.layer = parts[0];
			resources.put(resource.id, resource);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MarketServer market = new MarketServer(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("应用市场替身: http://127.0.0.1:" + market.getPort() + "/web");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		JSONObject answer;
		try {
			if (path.equals("/web/account/login")) {
				login(exchange);
				return;
			}
			if (path.equals("/web/developer/version/publish")) {
				synchronized (this) {
					send(exchange, publish(query));
				}
				return;
			}
			String user = sessions.get(cookie(exchange));
			if (user == null) {
				answer = error("未登录或登录已失效");
			} else if (path.startsWith("/web/file/")) {
				byte[] data = files.get(path.substring("/web/file/".length()));
				exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
				if (data != null) {
					exchange.getResponseBody().write(data);
				}
				exchange.close();
				return;
			} else {
				synchronized (this) {
					answer = call(exchange, path, query, user);
				}
			}
		} catch (Exception e) {
			answer = error(String.valueOf(e.getMessage()));
		}
		send(exchange, answer);
	}

	private JSONObject call(HttpExchange exchange, String path, Map<String, String> query, String user) throws Exception {
		switch (path) {
		case "/web/appuser/fetchBetaVersion":
			return ok(betaVersion(json(exchange)));
		case "/web/developer/devResourceList":
			return resourceList(json(exchange), user, exchange);
		case "/web/appuser/PluginlistNew":
			return ok(list("plugin", query.get("info"), "true".equals(query.get("isActive")), "true".equals(query.get("aboutMe")), user));
		case "/web/developer/add/version":
			return addVersion(multipart(exchange), user);
		case "/web/doMain/add/DoMainBase":
			return addBaseVersion(multipart(exchange), user);
		case "/web/developer/version/pluginHistory":
			return pluginHistory(query);
		case "/web/developer/appInfo":
			return appInfo(query);
		case "/web/appuser/download/source":
			return download(exchange, resources.get(query.get("appUserId")), query.get("versionId"), true);
		case "/web/plugin/download/version":
			return download(exchange, resources.get(query.get("pluginId")), query.get("versionId"), false);
		default:
			return error("不支持的请求：" + path);
		}
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (!account.equals(form.get("userAccount")) || !password.equals(form.get("password"))) {
			send(exchange, error("账号或密码错误"));
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, account);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
		send(exchange, ok(null));
	}

	/**
	 * 上架（应用市场上开发者的发布操作，GDT 上传的版本未上架）：开发者 userAccount、password 将其应用或插件 nameSpace 的版本
	 * versionId 上架，安装应用、插件的列表只列出有已上架版本的资源
	 */
	private JSONObject publish(Map<String, String> query) {
		if (!account.equals(query.get("userAccount")) || !password.equals(query.get("password"))) {
			return error("账号或密码错误");
		}
		for (Resource resource : resources.values()) {
			if (resource.layer == null && resource.nameSpace.equals(query.get("nameSpace"))) {
				for (Version version : resource.versions) {
					if (version.version.equals(query.get("versionId"))) {
						version.published = true;
						return ok(version.version);
					}
				}
			}
		}
		return error(String.format("%s的版本%s不存在", query.get("nameSpace"), query.get("versionId")));
	}

	/** 下一个 beta 版本号：版本号.Beta序号，序号接着该资源此版本已有的 beta 版本 */
	private String betaVersion(JSONObject body) {
		String prefix = body.getString("versionId") + ".Beta";
		int count = 0;
		for (Resource resource : resources.values()) {
			if (resource.nameSpace.equals(body.getString("nameSpace"))) {
				for (Version version : resource.versions) {
					if (version.trial && version.version.startsWith(prefix)) {
						count++;
					}
				}
			}
		}
		return prefix + (count + 1);
	}

	private JSONObject resourceList(JSONObject body, String user, HttpExchange exchange) {
		String type = body.getString("type");
		if (!"layer".equals(type)) {
			return ok(list(type, body.getString("info"), "true".equals(body.getString("isActive")), "true".equals(body.getString("aboutMe")), user));
		}
		boolean beta = body.getString("trailCode") != null && !body.getString("trailCode").isEmpty();
		JSONObject answer = ok(null);
		for (Resource base : resources.values()) {
			if (base.layer == null || !base.owner.equals(user)) {
				continue;
			}
			JSONArray content = new JSONArray();
			for (Version version : base.versions) {
				if (!version.trial || beta) {
					JSONObject info = new JSONObject(true);
					info.put("version", version.version);
					info.put("upshelfDate", date(version.date));
					info.put("descriptions", String.join("\n", version.lines));
					info.put("layerurl", fileUrl(exchange, version.fileId));
					content.add(info.toJSONString());
				}
			}
			JSONObject item = new JSONObject(true);
			item.put("domainId", base.id);
			item.put("namespace", base.nameSpace);
			item.put("doMain", base.name);
			item.put("content", content);
			if (!answer.containsKey(base.layer)) {
				answer.put(base.layer, new JSONArray());
			}
			answer.getJSONArray(base.layer).add(item);
		}
		return answer;
	}

	/** 应用（app）或插件（plugin）列表，info 为名称、编号中含有的文字 */
	private JSONArray list(String type, String info, boolean active, boolean aboutMe, String user) {
		JSONArray content = new JSONArray();
		for (Resource resource : resources.values()) {
			boolean plugin = resource.appId != null;
			if (resource.layer != null || plugin != "plugin".equals(type) || (aboutMe && !resource.owner.equals(user))
					|| (active && resource.versions.stream().noneMatch(v -> v.published))) {
				continue;
			}
			if (info != null && !(resource.nameSpace + " " + resource.name + " " + resource.appId).contains(info)) {
				continue;
			}
			JSONObject item = new JSONObject(true);
			String brief = resource.versions.isEmpty() ? "" : String.join("\n", resource.versions.get(resource.versions.size() - 1).lines);
			if (plugin) {
				item.put("AppId", resource.appId);
				item.put("AppPluginId", resource.id);
				item.put("AppPluginName", resource.name);
				item.put("PluginNameSpace", resource.nameSpace);
			} else {
				item.put("AppId", resource.nameSpace);
				item.put("AppName", resource.name);
			}
			item.put("BriefIntroduction", brief);
			content.add(item);
		}
		return content;
	}

	/** 上传应用（appType 0）或插件（appType 1）的新版本 */
	private JSONObject addVersion(Map<String, Part> form, String user) {
		byte[] pack = form.get("file").data;
		boolean plugin = "1".equals(form.get("appType").text());
		Map<String, String> descriptor = descriptor(pack, plugin ? "ApplicationPlugin.xml" : "Application.xml");
		if (descriptor == null || descriptor.get("version") == null) {
			return error("文件不是有效的" + (plugin ? "插件" : "应用") + "包");
		}
		String nameSpace = plugin ? descriptor.get("name") : descriptor.getOrDefault("name", descriptor.get("id"));
		String appId = plugin ? descriptor.get("solutionName") : null;
		Resource resource = null;
		for (Resource r : resources.values()) {
			if (r.layer == null && r.nameSpace.equals(nameSpace) && (r.appId == null ? appId == null : r.appId.equals(appId))) {
				resource = r;
			}
		}
		if (resource == null) {
			String label = descriptor.get("label");
			resource = new Resource((plugin ? "P" : "A") + (++sequence), user, nameSpace, label == null || label.isEmpty() ? nameSpace : label);
			resource.appId = appId;
			resources.put(resource.id, resource);
		} else if (!resource.owner.equals(user)) {
			return error(nameSpace + "属于其他开发者");
		}
		return addVersion(resource, descriptor.get("version"), form, "0".equals(form.get("type").text()), form.get("versionlines"));
	}

	private JSONObject addVersion(Resource resource, String versionId, Map<String, Part> form, boolean published, Part lines) {
		for (Version version : resource.versions) {
			if (version.version.equals(versionId)) {
				return error(String.format("%s的版本%s已存在", resource.nameSpace, versionId));
			}
		}
		Version version = new Version();
		version.version = versionId;
		version.trial = Boolean.parseBoolean(form.get("isTrial").text());
		version.published = published;
		version.date = System.currentTimeMillis();
		version.lines = Arrays.asList(lines.text().split("\r?\n"));
		version.fileId = UUID.randomUUID().toString();
		files.put(version.fileId, form.get("file").data);
		resource.versions.add(version);
		return ok(version.version);
	}

	/** 上传底座的新版本：底座须已申请，层的命名空间须与底座相同 */
	private JSONObject addBaseVersion(Map<String, Part> form, String user) {
		Resource base = resources.get(form.get("doMainId").text());
		if (base == null || base.layer == null || !base.owner.equals(user)) {
			return error("未申请底座" + form.get("doMain").text());
		}
		Map<String, String> layer = descriptor(form.get("file").data, "Layer.xml");
		if (layer == null || !base.nameSpace.equals(layer.get("namespace"))) {
			return error("文件不是底座" + base.nameSpace + "的层包");
		}
		return addVersion(base, layer.get("version"), form, true, form.get("content"));
	}

	private JSONObject pluginHistory(Map<String, String> query) {
		Resource plugin = resources.get(query.get("pluginId"));
		if (plugin == null || plugin.appId == null) {
			return error("插件不存在");
		}
		JSONArray content = new JSONArray();
		for (Version version : visible(plugin, query.get("trialCode"))) {
			JSONObject item = new JSONObject(true);
			item.put("versionId", version.version);
			item.put("showVersion", version.version);
			item.put("versionStateName", version.published ? "已上架" : "未上架");
			item.put("date", date(version.date));
			JSONArray lines = new JSONArray();
			for (String line : version.lines) {
				lines.add(new JSONObject().fluentPut("content", line));
			}
			item.put("versionLines", lines);
			content.add(0, item);
		}
		return ok(content);
	}

	private JSONObject appInfo(Map<String, String> query) {
		Resource app = null;
		for (Resource r : resources.values()) {
			if (r.layer == null && r.appId == null && r.nameSpace.equals(query.get("appId"))) {
				app = r;
			}
		}
		if (app == null) {
			return error("应用不存在：" + query.get("appId"));
		}
		JSONArray versions = new JSONArray();
		for (Version version : visible(app, query.get("trailCode"))) {
			JSONObject item = new JSONObject(true);
			item.put("version", version.version);
			item.put("showVersion", version.version);
			item.put("uploadDate", version.date);
			item.put("lines", version.lines);
			versions.add(0, item);
		}
		JSONObject content = new JSONObject(true);
		content.put("appUserId", app.id);
		content.put("versionArray", versions);
		return ok(content);
	}

	/** 下载：回答存放的包的地址；应用的源包为 gpk 中的 .app */
	private JSONObject download(HttpExchange exchange, Resource resource, String versionId, boolean source) throws IOException {
		if (resource != null) {
			for (Version version : resource.versions) {
				if (version.version.equals(versionId)) {
					String fileId = version.fileId;
					byte[] app = source ? entry(files.get(fileId), ".app") : null;
					if (app != null) {
						fileId += "/source";
						files.put(fileId, app);
					}
					return ok(fileUrl(exchange, fileId));
				}
			}
		}
		return error("版本不存在：" + versionId);
	}

	private List<Version> visible(Resource resource, String experienceCode) {
		List<Version> versions = new ArrayList<>();
		for (Version version : resource.versions) {
			if (!version.trial || (experienceCode != null && !experienceCode.isEmpty())) {
				versions.add(version);
			}
		}
		return versions;
	}

	private static String fileUrl(HttpExchange exchange, String fileId) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/web/file/" + fileId;
	}

	private static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = Pattern.compile(COOKIE + "=([^;\\s]+)").matcher(header == null ? "" : header);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static JSONObject ok(Object content) {
		return new JSONObject(true).fluentPut("errcode", 0).fluentPut("errmsg", "").fluentPut("content", content);
	}

	private static JSONObject error(String message) {
		return new JSONObject(true).fluentPut("errcode", 1).fluentPut("errmsg", message);
	}

	private static void send(HttpExchange exchange, JSONObject answer) throws IOException {
		byte[] data = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static JSONObject json(HttpExchange exchange) throws IOException {
		return JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				values.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/** multipart/form-data 的一个字段 */
	static class Part {
		final byte[] data;

		Part(byte[] data) {
			this.data = data;
		}

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = ("\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<>();
		for (int start = indexOf(body, boundary, 0); start >= 0 && body[start + boundary.length] != '-';) {
			int head = start + boundary.length + 2;
			int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
			int end = indexOf(body, boundary, data);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(new String(body, head, data - head, StandardCharsets.UTF_8));
			if (name.find()) {
				parts.put(name.group(1), new Part(Arrays.copyOfRange(body, data, end)));
			}
			start = end;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** 包中名为 fileName（或以其结尾，取层级最浅的）的条目 */
	static byte[] entry(byte[] pack, String fileName) throws IOException {
		byte[] found = null;
		int depth = Integer.MAX_VALUE;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName();
				int level = name.split("/").length;
				if (!entry.isDirectory() && (name.equals(fileName) || name.endsWith(fileName.startsWith(".") ? fileName : "/" + fileName)) && level < depth) {
					found = zip.readAllBytes();
					depth = level;
				}
			}
		}
		return found;
	}

	/** 包中描述文件（Application.xml 等）根元素下各元素的文本 */
	static Map<String, String> descriptor(byte[] pack, String fileName) {
		try {
			byte[] xml = entry(pack, fileName);
			if (xml == null) {
				return null;
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
			Map<String, String> values = new HashMap<>();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					values.put(node.getNodeName(), node.getTextContent().trim());
				}
			}
			return values;
		} catch (Exception e) {
			return null;
		}
	}
}

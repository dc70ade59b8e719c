/*
 * Stand-in for DravedorOS (the OS server that runs the digital domains, 数字域, e.g. 127.0.0.1:10000 as OSLoginPage
 * proposes), which no registry serves. It answers only the calls that GDT makes (OSLoginPage, DomainInfo,
 * EnvironmentDeploy) with the fields they read: /token/login and the token header, DravedorOS/DomainManage/* (domain
 * list and detail, layer upload, upgrade and its progress, start and stop a domain) and DravedorOS/AppStore/* uploads
 * with the ws/Install WebSocket that installs or updates the uploaded apps, plug-ins and extensions and reports it.
 * The real OS commands other machines; this one only keeps the uploaded files and each domain's state (layers from
 * the uploaded packs' Layer.xml, apps from Application.xml, ApplicationPlugin.xml, Extension.xml, open/close) and
 * answers from them. The domains are given at start as id:frameworkVersion; a new domain is closed and empty.
 * HTTP (JDK HttpServer) and the WebSocket (Java-WebSocket) answer on the one port, as the client derives the ws: address
 * from the OS address.
 *
 * Start on 127.0.0.1 (see README): java -cp fastjson.jar:Java-WebSocket.jar:slf4j-api.jar stubs/os/standin/OsServer.java
 * <port> <admin password> <domainId>:<frameworkVersion> ...
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OsServer {

	static class Domain {
		final String id;
		String state = "close";
		String frameworkVersion;
		final Map<String, Map<String, String>> layers = new HashMap<>();
		final Map<String, JSONObject> apps = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		JSONObject task;

		Domain(String id, String frameworkVersion) {
			this.id = id;
			this.frameworkVersion = frameworkVersion;
		}
	}

	/** multipart/form-data 的一个字段；文件字段有文件名，并附带包中的描述文件（kind 为其文件名） */
	static class Upload {
		final String name;
		final String fileName;
		final byte[] data;
		String kind;
		Map<String, String> descriptor;

		Upload(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}
	}

	private final String password;
	private final Map<String, Domain> domains = new LinkedHashMap<>();
	private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Upload>> layerUploads = new HashMap<>();
	private final Map<String, List<Upload>> appUploads = new HashMap<>();
	private final Map<String, String> uploadDomains = new HashMap<>();
	private final ServerSocket front;
	private final HttpServer http;
	private final WebSocketServer ws;

	public OsServer(int port, String password, String... domainIds) throws IOException, InterruptedException {
		this.password = password;
		for (String domain : domainIds) {
			String[] parts = domain.split(":", 2);
			domains.put(parts[0], new Domain(parts[0], parts.length > 1 ? parts[1] : ""));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		CountDownLatch started = new CountDownLatch(1);
		ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				Matcher token = Pattern.compile("X-Access-Token=([^&]*)").matcher(handshake.getResourceDescriptor());
				if (!token.find() || !tokens.containsKey(token.group(1))) {
					conn.send("auth@Fail:token无效");
					conn.close();
				}
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				synchronized (OsServer.this) {
					install(conn, message);
				}
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		ws.setReuseAddr(true);
		ws.start();
		started.await();
		front = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "OS stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() throws IOException, InterruptedException {
		front.close();
		http.stop(0);
		ws.stop();
	}

	public static void main(String[] args) throws Exception {
		OsServer os = new OsServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("DravedorOS 替身: 127.0.0.1:" + os.getPort());
	}

	/** 一个端口：ws/ 下的请求交给 WebSocket，其余交给 HTTP */
	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				Thread thread = new Thread(() -> forward(client));
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// 已停止
			}
		}
	}

	private void forward(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.write(b);
			}
			boolean socket = head.toString(StandardCharsets.ISO_8859_1).matches("(?s)GET /DravedorOS/AppStore/ws/.*");
			try (Socket backend = new Socket("127.0.0.1", socket ? ws.getPort() : http.getAddress().getPort())) {
				backend.getOutputStream().write(head.toByteArray());
				Thread up = new Thread(() -> {
					try {
						in.transferTo(backend.getOutputStream());
						backend.shutdownOutput();
					} catch (IOException e) {
						// 连接已关闭
					}
				});
				up.setDaemon(true);
				up.start();
				backend.getInputStream().transferTo(c.getOutputStream());
			}
		} catch (IOException e) {
			// 连接已关闭
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject answer;
		try {
			synchronized (this) {
				if (path.equals("/token/login")) {
					answer = login(json(exchange));
				} else if (!tokens.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("token")))) {
					answer = error("token无效，请重新登录");
				} else {
					answer = call(exchange, path);
				}
			}
		} catch (Exception e) {
			answer = error(String.valueOf(e.getMessage()));
		}
		byte[] data = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private JSONObject call(HttpExchange exchange, String path) throws Exception {
		switch (path) {
		case "/DravedorOS/DomainManage/doMainInfo":
			JSONArray list = new JSONArray();
			for (Domain domain : domains.values()) {
				JSONObject item = new JSONObject(true);
				item.put("pathName", domain.id);
				item.put("ownName", "admin");
				item.put("doMainName", domain.id);
				for (String layer : new String[] { "sys", "obj", "iny", "ent" }) {
					item.put(layer + "Version", domain.layers.getOrDefault(layer, Map.of()).get("version"));
				}
				item.put("state", domain.state);
				item.put("frameworkVersion", domain.frameworkVersion);
				list.add(item);
			}
			return ok(list);
		case "/DravedorOS/DomainManage/doMainDetail":
			return detail(domain(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("doMain")));
		case "/DravedorOS/DomainManage/uploadDomainLyr":
			Map<String, Upload> form = multipart(exchange);
			Upload file = form.get("file");
			if (!"Layer.xml".equals(file.kind)) {
				return error(file.fileName + "不是层文件");
			}
			layerUploads.computeIfAbsent(text(form, "id"), k -> new HashMap<>()).put(text(form, "type"), file);
			return ok(null);
		case "/DravedorOS/DomainManage/upgradeDomainAndFramework":
			return upgrade(json(exchange));
		case "/DravedorOS/DomainManage/updateInfo":
			JSONArray tasks = new JSONArray();
			for (Object id : json(exchange).getJSONArray("domains")) {
				Domain domain = domain((String) id);
				tasks.add(domain.task != null ? domain.task : task(domain, "未升级", ""));
			}
			return ok(new JSONObject().fluentPut("domains", tasks));
		case "/DravedorOS/DomainManage/startDoMain":
		case "/DravedorOS/DomainManage/stopDoMain":
			domain(text(multipart(exchange), "doMain")).state = path.endsWith("startDoMain") ? "open" : "close";
			return ok(null);
		case "/DravedorOS/AppStore/uploadInstallFile":
		case "/DravedorOS/AppStore/uploadUpdateFile":
			String uuid = UUID.randomUUID().toString();
			JSONArray fail = new JSONArray();
			List<Upload> uploads = new ArrayList<>();
			for (Upload upload : multipartFiles(exchange)) {
				if (upload.fileName == null) {
					if (upload.name.equals("domain")) {
						uploadDomains.put(uuid, new String(upload.data, StandardCharsets.UTF_8));
					}
				} else if (upload.kind == null || upload.kind.equals("Layer.xml")) {
					fail.add(new JSONObject(true).fluentPut("fileName", upload.fileName).fluentPut("info", "不是应用、插件或扩展的文件"));
				} else {
					uploads.add(upload);
				}
			}
			appUploads.put(uuid, uploads);
			return ok(new JSONObject(true).fluentPut("uuid", uuid).fluentPut("fail", fail));
		default:
			return error("不支持的请求：" + path);
		}
	}

	private JSONObject login(JSONObject body) {
		if (!"admin".equals(body.getString("userId")) || !password.equals(body.getString("password"))) {
			return error("用户名或密码错误");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, true);
		return ok(new JSONObject().fluentPut("token", token));
	}

	private JSONObject detail(Domain domain) {
		JSONObject detail = new JSONObject(true);
		for (String layer : new String[] { "Sys", "", "Iny", "Ent" }) {
			Map<String, String> info = domain.layers.getOrDefault(layer.isEmpty() ? "obj" : layer.toLowerCase(), Map.of());
			detail.put("domainName" + layer, info.get("namespace"));
			detail.put("domainNamespace" + layer, info.get("label"));
		}
		detail.put("apps", new JSONArray(new ArrayList<>(domain.apps.values())));
		return ok(detail);
	}

	/** 升级：把以 id 上传的层装入域，域须已停用 */
	private JSONObject upgrade(JSONObject body) {
		Domain domain = domain(body.getString("domainId"));
		Map<String, Upload> layers = layerUploads.remove(body.getString("id"));
		if (!"close".equals(domain.state)) {
			domain.task = task(domain, "失败", "数字域运行中，请先停用");
		} else if (layers == null) {
			domain.task = task(domain, "失败", "未找到上传的层文件");
		} else {
			for (Map.Entry<String, Upload> layer : layers.entrySet()) {
				domain.layers.put(layer.getKey(), layer.getValue().descriptor);
				domain.files.put(layer.getValue().fileName, layer.getValue().data);
				String frameworkVersion = layer.getValue().descriptor.get("frameworkVersion");
				if ("sys".equals(layer.getKey()) && frameworkVersion != null && !frameworkVersion.isEmpty()) {
					domain.frameworkVersion = frameworkVersion;
				}
			}
			domain.task = task(domain, "已完成", "升级完成：" + String.join("、", layers.keySet()));
		}
		return ok(null);
	}

	private static JSONObject task(Domain domain, String status, String step) {
		return new JSONObject(true).fluentPut("domain", domain.id).fluentPut("status", status).fluentPut("currentStep", step);
	}

	/** ws/Install：installUploadApp@{uuid, domain} 安装，uploadUpgradeApp@{uuid, domain, appId} 更新 */
	private void install(WebSocket conn, String message) {
		boolean update = message.startsWith("uploadUpgradeApp@");
		String prefix = update ? "upgrade@" : "install@";
		try {
			JSONObject body = JSONObject.parseObject(message.substring(message.indexOf('@') + 1));
			List<Upload> uploads = appUploads.remove(body.getString("uuid"));
			if (uploads == null) {
				throw new IllegalStateException("未找到上传的文件");
			}
			Domain domain = domain(update ? uploadDomains.remove(body.getString("uuid")) : body.getString("domain"));
			uploads.sort((a, b) -> Boolean.compare(!"Application.xml".equals(a.kind), !"Application.xml".equals(b.kind)));
			for (Upload upload : uploads) {
				conn.send(prefix + (update ? "正在更新" : "正在安装") + upload.fileName);
				Map<String, String> info = upload.descriptor;
				String appId = "Application.xml".equals(upload.kind) ? info.getOrDefault("name", info.get("id")) : info.get("solutionName");
				JSONObject app = domain.apps.get(appId);
				if ("Application.xml".equals(upload.kind)) {
					if ((app != null) != update) {
						throw new IllegalStateException(update ? "域中未安装应用" + appId : "域中已安装应用" + appId);
					}
					if (app == null) {
						app = new JSONObject(true).fluentPut("appId", appId).fluentPut("plugins", new JSONArray());
						domain.apps.put(appId, app);
					}
					app.put("appName", info.get("label"));
					app.put("version", info.get("version"));
				} else if (app == null) {
					throw new IllegalStateException("域中未安装应用" + appId);
				} else if ("Extension.xml".equals(upload.kind)) {
					app.put("extensionVersion", info.get("version"));
				} else {
					JSONArray plugins = app.getJSONArray("plugins");
					plugins.removeIf(p -> ((JSONObject) p).getString("pluginId").equals(info.get("name")));
					plugins.add(new JSONObject(true).fluentPut("pluginId", info.get("name")).fluentPut("name", info.get("label")).fluentPut("version", info.get("version")));
				}
				domain.files.put(upload.fileName, upload.data);
			}
			conn.send(update ? "upgrade@更新成功:更新成功" : "install@安装结束");
		} catch (Exception e) {
			conn.send(prefix + "Fail:" + e.getMessage());
		}
		conn.close();
	}

	private Domain domain(String id) {
		Domain domain = domains.get(id);
		if (domain == null) {
			throw new IllegalArgumentException("数字域不存在：" + id);
		}
		return domain;
	}

	private static JSONObject ok(Object result) {
		return new JSONObject(true).fluentPut("code", 0).fluentPut("success", true).fluentPut("message", "").fluentPut("result", result);
	}

	private static JSONObject error(String message) {
		return new JSONObject(true).fluentPut("code", 1).fluentPut("success", false).fluentPut("message", message).fluentPut("errmsg", message);
	}

	private static JSONObject json(HttpExchange exchange) throws IOException {
		return JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				values.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String text(Map<String, Upload> form, String name) {
		return new String(form.get(name).data, StandardCharsets.UTF_8);
	}

	private static Map<String, Upload> multipart(HttpExchange exchange) throws IOException {
		Map<String, Upload> parts = new HashMap<>();
		for (Upload part : multipartFiles(exchange)) {
			parts.put(part.name, part);
		}
		return parts;
	}

	private static List<Upload> multipartFiles(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = ("\r\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
		List<Upload> parts = new ArrayList<>();
		for (int start = indexOf(body, boundary, 0); start >= 0 && body[start + boundary.length] != '-';) {
			int head = start + boundary.length + 2;
			int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
			int end = indexOf(body, boundary, data);
			String headers = new String(body, head, data - head, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("\\bfilename=\"([^\"]*)\"").matcher(headers);
			name.find();
			Upload part = new Upload(name.group(1), fileName.find() ? fileName.group(1) : null, Arrays.copyOfRange(body, data, end));
			for (String kind : new String[] { "ApplicationPlugin.xml", "Extension.xml", "Layer.xml", "Application.xml" }) {
				part.descriptor = part.fileName == null ? null : descriptor(part.data, kind);
				if (part.descriptor != null) {
					part.kind = kind;
					break;
				}
			}
			parts.add(part);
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

	/** 包中（根目录或下级目录，取层级最浅的）描述文件根元素下各元素的文本 */
	private static Map<String, String> descriptor(byte[] pack, String fileName) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack))) {
			byte[] xml = null;
			int depth = Integer.MAX_VALUE;
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName();
				if ((name.equals(fileName) || name.endsWith("/" + fileName)) && name.split("/").length < depth) {
					xml = zip.readAllBytes();
					depth = name.split("/").length;
				}
			}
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

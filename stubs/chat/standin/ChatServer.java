/*
 * Stand-in for the AI chat service of GDT's chat view (the address in Property ai.chat.url of
 * <Dravedor folder>/conf/environment.cfg, e.g. http://127.0.0.1:8090/ai/chat), which no registry serves. It answers the
 * one call that MarkdownConverter makes: a POST of JSON {question, model, agent, filePath, fileName}, answered with a
 * Markdown reply built from that question (no model behind it), streamed as UTF-8 text in small pieces as they are
 * "generated", which MarkdownConverter reads and renders as they arrive.
 *
 * Start on 127.0.0.1 (see README): java -cp fastjson.jar stubs/chat/standin/ChatServer.java <port>
 */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ChatServer {

	private final HttpServer server;

	public ChatServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ChatServer chat = new ChatServer(Integer.parseInt(args[0]));
		System.out.println("AI 对话服务替身: http://127.0.0.1:" + chat.getPort() + "/ai/chat");
	}

	private void answer(HttpExchange exchange) throws IOException {
		JSONObject body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String reply = reply(body);
		exchange.getResponseHeaders().set("Content-Type", "text/markdown;charset=utf-8");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0, end; i < reply.length(); i = end) {
				end = reply.offsetByCodePoints(i, Math.min(8, reply.codePointCount(i, reply.length())));
				out.write(reply.substring(i, end).getBytes(StandardCharsets.UTF_8));
				out.flush();
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** 由问题组成的 Markdown 回答：引用问题，列出其要点（每行一条）、所用模型与文件 */
	static String reply(JSONObject body) {
		String question = body.getString("question") == null ? "" : body.getString("question").trim();
		StringBuilder reply = new StringBuilder();
		reply.append("### ").append(body.getBooleanValue("agent") ? "智能体" : "对话").append("（")
				.append(body.getString("model") == null || body.getString("model").isEmpty() ? "默认模型" : body.getString("model")).append("）回答\n\n");
		for (String line : question.split("\r?\n")) {
			reply.append("> ").append(line).append('\n');
		}
		reply.append("\n你的问题共 ").append(question.codePointCount(0, question.length())).append(" 个字，要点：\n\n");
		int point = 1;
		for (String line : question.split("\r?\n|[。？！?!；;]")) {
			if (!line.trim().isEmpty()) {
				reply.append(point++).append(". ").append(line.trim()).append('\n');
			}
		}
		String fileName = body.getString("fileName");
		if (fileName != null && !fileName.isEmpty()) {
			reply.append("\n所涉文件：`").append(fileName).append("`（").append(body.getString("filePath")).append("）\n");
		}
		return reply.toString();
	}
}

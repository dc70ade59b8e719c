/*
 * Writes an environment.cfg that points MarkdownConverter.CHAT_URL at a local ChatServer and loads
 * it through Configuration. It posts a question as JSON to that address, reads the whole streamed
 * reply and checks the HTML that MarkdownConverter.convert makes of it. The chat server is stopped
 * in finally, even when an assertion fails.
 */
package dravedor.gdt.ai.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ChatServer;

/**
 * A chat question to the chat stand-in (stubs/chat) at the ai.chat.url of the Dravedor configuration, read as a stream
 * the way MarkdownConverter.talk reads it (talk itself writes into the chat view's browser), and rendered to HTML.
 */
class MarkdownConverterTest {

	@TempDir
	Path dir;

	@Test
	void questionIsAnsweredInStreamedMarkdownRenderedToHtml() throws Exception {
		ChatServer chat = new ChatServer(0);
		try {
			// The parent conf folder is created first, because Files.writeString does not create
			// folders.
			File cfg = dir.resolve("conf/environment.cfg").toFile();
			cfg.getParentFile().mkdirs();
			Files.writeString(cfg.toPath(), "<Environment><Property name=\"" + MarkdownConverter.CHAT_URL + "\">http://127.0.0.1:"
					+ chat.getPort() + "/ai/chat</Property></Environment>");
			// The configuration is loaded before the URL is read back from it, so the post goes to
			// the port the chat server reported.
			Configuration.initConfiguration(cfg);

			JSONObject body = new JSONObject();
			body.put("question", "怎样新建**层**？需要重启服务吗");
			body.put("model", "deepseek");
			body.put("agent", false);
			body.put("filePath", "");
			body.put("fileName", "");
			HttpPost post = new HttpPost(Configuration.getProperty(MarkdownConverter.CHAT_URL));
			post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
			StringBuilder answer = new StringBuilder();
			try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post);
					Reader reader = new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8)) {
				char[] buffer = new char[1024];
				// The reply is read in chunks of up to 1024 characters until end of stream, so the
				// streamed answer is joined whole before it is converted.
				for (int length; (length = reader.read(buffer)) != -1;) {
					answer.append(buffer, 0, length);
				}
			}
			String html = new MarkdownConverter().convert(answer.toString());

			// The expected HTML has the question in a blockquote with its bold text rendered, a
			// list item, and the model name somewhere in the answer.
			assertTrue(html.contains("<blockquote>\n<p>怎样新建<strong>层</strong>？需要重启服务吗</p>"), html);
			assertTrue(html.contains("<li>需要重启服务吗</li>"), html);
			assertTrue(html.contains("deepseek"), html);
		} finally {
			chat.stop();
		}
	}
}

/*
 * Runs one chat turn with the AI service and mirrors it in the view's browser. talk first adds the
 * question and an empty answer bubble, then a worker thread posts the question and streams the
 * reply, re-rendering all Markdown received so far into the answer bubble after every read.
 * Browser scripts are queued through Display.asyncExec. The static isTalking flag is true from the
 * start of a turn until the stream ends or fails. A finished turn is prepended to the history
 * file, which init replays into the page.
 */
package dravedor.gdt.ai.handlers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import dravedor.gdt.ai.OSChatView;

import info.dravedor.cfg.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

/**
 * AI 对话：把问题发给 AI 对话服务，以流的方式读取 Markdown 回答，转成 HTML 显示到对话视图的浏览器中。
 * <p>
 * 服务地址为 Dravedor 配置（conf/environment.cfg）的 ai.chat.url。请求为 POST JSON：
 * {"question", "model", "agent", "filePath", "fileName"}，回答为 UTF-8 的 Markdown 文本，边生成边返回。
 * <p>
 * 对话页面（resource/ai/index.html）提供 addMessage(id, role, html) 追加一条消息，updateMessage(id, html) 更新其内容；
 * role 为 user 或 assistant。对话记录存于 htmlTemp/chatHistory.xml，最新的在前。
 */
public class MarkdownConverter {

	private static Logger log = Logger.getLogger(MarkdownConverter.class);

	/**
	 * Dravedor 配置中 AI 对话服务地址的配置项
	 */
	public static final String CHAT_URL = "ai.chat.url";

	/**
	 * 正在回答时为真，此时不再发问
	 */
	public static volatile boolean isTalking = false;

	/**
	 * Built once and shared by convert, which runs on the caller's thread for the question and on
	 * the worker thread for the answer.
	 */
	private final Parser parser;
	private final HtmlRenderer renderer;

	public MarkdownConverter() {
		MutableDataSet options = new MutableDataSet();
		// Raw HTML inside the Markdown is escaped instead of passed through, so question and
		// answer text shows up literally in the page.
		options.set(HtmlRenderer.ESCAPE_HTML, true);
		this.parser = Parser.builder(options).build();
		this.renderer = HtmlRenderer.builder(options).nodeRendererFactory(new CustomCodeBlockRenderer.Factory()).build();
	}

	/**
	 * 显示历史对话
	 *
	 * @param history 由旧到新的消息，每条有 id、role、content（HTML）
	 */
	public void init(Browser browser, Display display, JSONArray history) {
		// All history messages go into one script, so the page gets them in a single call in the
		// order given.
		StringBuilder script = new StringBuilder();
		for (int i = 0; i < history.size(); i++) {
			JSONObject message = history.getJSONObject(i);
			script.append(addMessageScript(message.getString("id"), message.getString("role"), message.getString("content")));
		}
		if (script.length() == 0) {
			return;
		}
		display.asyncExec(() -> {
			// Browser.execute returns false when the script does not run, and that is taken to
			// mean the page is not loaded yet.
			if (browser.isDisposed() || browser.execute(script.toString())) {
				return;
			}
			// 页面尚未加载完成时，待加载完成再显示
			browser.addProgressListener(new ProgressAdapter() {
				@Override
				public void completed(ProgressEvent event) {
					// The listener removes itself before running, so the history is replayed once,
					// on the first completed load.
					browser.removeProgressListener(this);
					browser.execute(script.toString());
				}
			});
		});
	}

	/**
	 * 向对话模型发问
	 */
	public void getInfo(String message, String model, Browser browser, Display display, String filePath, String fileName) {
		talk(message, model, false, browser, display, filePath, fileName);
	}

	/**
	 * 向智能体发问
	 */
	public void getInfoAgent(String message, String model, Browser browser, Display display, String filePath, String fileName) {
		talk(message, model, true, browser, display, filePath, fileName);
	}

	/**
	 * Markdown 转 HTML，代码块带复制、插入、替换按钮
	 */
	public String convert(String markdown) {
		return renderer.render(parser.parse(markdown));
	}

	private void talk(String message, String model, boolean agent, Browser browser, Display display, String filePath,
			String fileName) {
		// A blank question returns before isTalking is set, so nothing is shown and the flag keeps
		// its value.
		if (StringUtils.isBlank(message)) {
			return;
		}
		isTalking = true;
		String questionId = UUID.randomUUID().toString();
		String answerId = UUID.randomUUID().toString();
		String questionHtml = convert(message);
		// Both messages go in one script, so the empty assistant bubble exists before the first
		// updateMessage for answerId arrives.
		execute(browser, display, addMessageScript(questionId, "user", questionHtml) + addMessageScript(answerId, "assistant", ""));

		new Thread(() -> {
			StringBuilder answer = new StringBuilder();
			String answerHtml;
			try {
				String url = Configuration.getProperty(CHAT_URL);
				if (StringUtils.isBlank(url)) {
					throw new IllegalStateException("Dravedor 配置 conf/environment.cfg 未设置 AI 对话服务地址 " + CHAT_URL);
				}
				JSONObject body = new JSONObject();
				body.put("question", message);
				body.put("model", model);
				body.put("agent", agent);
				body.put("filePath", filePath);
				body.put("fileName", fileName);

				try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
					HttpPost post = new HttpPost(url);
					post.setConfig(RequestConfig.custom().setConnectTimeout(5000).build());
					post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
					try (CloseableHttpResponse response = httpClient.execute(post)) {
						// Any status other than 200 fails before the body is read and ends in the
						// catch below.
						if (response.getStatusLine().getStatusCode() != 200) {
							throw new IllegalStateException("网络请求错误, http code=" + response.getStatusLine().getStatusCode());
						}
						HttpEntity entity = response.getEntity();
						try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
							char[] buffer = new char[1024];
							int length;
							while ((length = reader.read(buffer)) != -1) {
								answer.append(buffer, 0, length);
								// The whole accumulated text is converted on each read, not only
								// the new chunk, because Markdown runs across reads: after chunks
								// "```ja" and "va\nx\n```" the second update renders one complete
								// code block.
								execute(browser, display, updateMessageScript(answerId, convert(answer.toString())));
							}
						}
					}
				}
				answerHtml = convert(answer.toString());
				// History is saved only when the stream ends without an exception.
				saveHistory(questionId, questionHtml, answerId, answerHtml);
			} catch (Exception e) {
				log.error("AI对话错误", e);
				// On failure the partial answer is kept and the error text is appended as an
				// escaped paragraph; a null OSChatView.errmsg contributes an empty string.
				answerHtml = convert(answer.toString()) + "<p>" + escapeHtml(StringUtils.defaultString(OSChatView.errmsg) + " " + e.getMessage()) + "</p>";
			} finally {
				// Cleared in finally, so a failed turn does not block the next question; this
				// happens before the final update below is queued.
				isTalking = false;
			}
			execute(browser, display, updateMessageScript(answerId, answerHtml));
		}).start();
	}

	private void execute(Browser browser, Display display, String script) {
		// Scripts may come from the worker thread, so they are queued to the UI thread and dropped
		// once the browser is disposed.
		display.asyncExec(() -> {
			if (!browser.isDisposed()) {
				browser.execute(script);
			}
		});
	}

	private static String addMessageScript(String id, String role, String html) {
		// JSON.toJSONString turns each argument into a quoted string literal with its quotes and
		// newlines escaped, so HTML content stays inside the call's arguments.
		return String.format("addMessage(%s,%s,%s);", JSON.toJSONString(id), JSON.toJSONString(role), JSON.toJSONString(html));
	}

	private static String updateMessageScript(String id, String html) {
		return String.format("updateMessage(%s,%s);", JSON.toJSONString(id), JSON.toJSONString(html));
	}

	private static String escapeHtml(String text) {
		// & is replaced first so the & of the later &lt; and &gt; is not escaped again; "a<b"
		// becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 对话记录写入 htmlTemp/chatHistory.xml（与 OSChatView 读取的位置相同），新的在前
	 */
	@SuppressWarnings("unchecked")
	private static synchronized void saveHistory(String questionId, String questionHtml, String answerId, String answerHtml)
			throws Exception {
		// Synchronized on the class, so two turns finishing together cannot interleave their read
		// and rewrite of the file.
		File historyFile = new File(System.getProperty("user.dir") + "/htmlTemp", "chatHistory.xml");
		Document document;
		if (historyFile.exists()) {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(historyFile);
		} else {
			historyFile.getParentFile().mkdirs();
			document = DocumentHelper.createDocument();
			document.addElement("history");
		}
		Element root = document.getRootElement();
		// Inserting the answer and then the question at index 0 gives [question, answer, older
		// items...], which keeps each pair in order at the front.
		root.elements().add(0, historyItem(answerId, "assistant", answerHtml));
		root.elements().add(0, historyItem(questionId, "user", questionHtml));
		XMLWriter writer = new XMLWriter(new FileOutputStream(historyFile), new OutputFormat("", false, "UTF-8"));
		try {
			writer.write(document);
		} finally {
			writer.close();
		}
	}

	private static Element historyItem(String id, String role, String display) {
		Element item = DocumentHelper.createElement("item");
		item.addElement("id").setText(id);
		item.addElement("role").setText(role);
		// setText stores the HTML as text, so it is escaped in the XML and comes back as the
		// original string when read.
		item.addElement("display").setText(display);
		return item;
	}
}

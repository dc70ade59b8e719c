/*
 * Sends a POST and returns the response body as text. The two shorter overloads supply a JSON
 * entity and a timeout of -1, and both end in the four-argument form. Each call builds and closes
 * its own HttpClient, so no connection is reused between calls.
 */
package dravedor.gdt.util;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求
 */
public abstract class HttpHelper {

	/**
	 * 连接超时（毫秒）
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	/**
	 * 以 JSON 请求体发送 POST 请求
	 *
	 * @return 响应内容
	 */
	public static String sendPost(String url, Map<String, String> headers, String json) throws IOException {
		// Headers come before the body in this overload, unlike the others;
		// ContentType.APPLICATION_JSON labels the body as application/json with UTF-8.
		return sendPost(url, new StringEntity(json, ContentType.APPLICATION_JSON), headers);
	}

	/**
	 * 发送 POST 请求
	 *
	 * @return 响应内容
	 */
	public static String sendPost(String url, HttpEntity entity, Map<String, String> headers) throws IOException {
		return sendPost(url, entity, headers, -1);
	}

	/**
	 * 发送 POST 请求
	 *
	 * @param timeout 读取响应的超时（毫秒），-1 为不限
	 * @return 响应内容
	 */
	public static String sendPost(String url, HttpEntity entity, Map<String, String> headers, int timeout) throws IOException {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost post = new HttpPost(url);
			// The connect timeout is fixed at 5000 ms; timeout applies only to waiting for
			// response data.
			post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(timeout).build());
			if (headers != null) {
				// Headers are added in map iteration order; a null map sends none.
				headers.forEach(post::addHeader);
			}
			post.setEntity(entity);
			try (CloseableHttpResponse response = httpClient.execute(post)) {
				int statusCode = response.getStatusLine().getStatusCode();
				// The body is read as UTF-8 before the status check; a response without an entity
				// yields an empty string.
				String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
				// Only 200 counts as success; any other code, 201 and 204 included, raises
				// IOException with the code and URL, and the body read above is discarded.
				if (statusCode != 200) {
					throw new IOException(String.format("网络请求错误, http code=%s：%s", statusCode, url));
				}
				return content;
			}
		}
	}
}

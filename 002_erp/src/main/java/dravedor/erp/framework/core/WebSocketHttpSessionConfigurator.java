/*
 * During the handshake, copies the first value of each request header and then of each query
 * parameter into the endpoint's user properties. It then fills X-Access-Token from the Cookie
 * header when neither a header nor a parameter supplied it, and stores the HttpSession under the
 * HttpSession class name.
 */
package dravedor.erp.framework.core;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * WebSocket握手时把Http请求的头、参数、X-Access-Token Cookie及HttpSession放入端点的用户属性，
 * 供用户会话Provider按名称读取访问令牌
 */
public class WebSocketHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

	@Override
	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
		Map<String, Object> userProperties = sec.getUserProperties();
		// Headers are copied before parameters and putFirstValues never overwrites, so a header
		// wins over a parameter of the same name.
		putFirstValues(userProperties, request.getHeaders());
		putFirstValues(userProperties, request.getParameterMap());
		List<String> cookies = request.getHeaders().get("Cookie");
		// Cookies are parsed only while the key is still absent. If several cookies carry the
		// name, the last one parsed overwrites the earlier ones; for example "a=1; X-Access-Token=
		// abc " yields abc.
		if (cookies != null && !userProperties.containsKey("X-Access-Token")) {
			for (String cookieHeader : cookies) {
				for (String cookie : cookieHeader.split(";")) {
					int index = cookie.indexOf('=');
					// The check index > 0 skips pieces with no '=' and pieces whose name is empty.
					if (index > 0 && "X-Access-Token".equals(cookie.substring(0, index).trim())) {
						userProperties.put("X-Access-Token", cookie.substring(index + 1).trim());
					}
				}
			}
		}
		HttpSession httpSession = (HttpSession) request.getHttpSession();
		if (httpSession != null) {
			userProperties.put(HttpSession.class.getName(), httpSession);
		}
	}

	private static void putFirstValues(Map<String, Object> userProperties, Map<String, List<String>> values) {
		if (values == null) {
			return;
		}
		values.forEach((name, list) -> {
			if (list != null && !list.isEmpty() && !userProperties.containsKey(name)) {
				userProperties.put(name, list.get(0));
			}
		});
	}
}

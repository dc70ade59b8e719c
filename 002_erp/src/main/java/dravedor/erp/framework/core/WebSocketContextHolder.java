/*
 * Two independent thread-local slots hold the WebSocket session and endpoint config for the
 * current thread. They keep their values until clear removes both, so a reused thread would
 * otherwise still see the previous connection's values.
 */
package dravedor.erp.framework.core;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

/**
 * 当前线程正在处理的WebSocket会话及端点配置
 */
public final class WebSocketContextHolder {

	private static final ThreadLocal<Session> wsSession = new ThreadLocal<>();

	private static final ThreadLocal<EndpointConfig> endpointConfig = new ThreadLocal<>();

	private WebSocketContextHolder() {
	}

	public static Session getWSSession() {
		return wsSession.get();
	}

	public static void setWSSession(Session session) {
		wsSession.set(session);
	}

	public static EndpointConfig getEndpointConfig() {
		return endpointConfig.get();
	}

	public static void setEndpointConfig(EndpointConfig config) {
		endpointConfig.set(config);
	}

	public static void clear() {
		wsSession.remove();
		endpointConfig.remove();
	}
}

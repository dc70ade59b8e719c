/*
 * Returns each text message unchanged, and the WebSocket runtime sends the returned string back to
 * the sender.
 */
package dravedor.erp.layers.sys.web;

import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

/**
 * 层sys需要登录的WebSocket端点
 */
@ServerEndpoint("/private")
public class PrivateEndpoint {

	@OnMessage
	public String onMessage(String message) {
		return message;
	}
}

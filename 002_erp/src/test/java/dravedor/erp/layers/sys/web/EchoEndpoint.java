/*
 * Replies on the same session with the message, an @ and the current user session's id, so for
 * example hi sent by a session whose user id is admin comes back as hi@admin.
 */
package dravedor.erp.layers.sys.web;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;

import java.io.IOException;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

/**
 * 层sys的匿名WebSocket端点：回显消息及执行消息的会话用户
 */
@ServerEndpoint("/echo")
@Authorize(policy = AuthorizePolicy.Anonymous)
public class EchoEndpoint {

	@OnMessage
	public void onMessage(Session session, String message) throws IOException {
		session.getBasicRemote().sendText(message + "@" + UserSession.current().getUserId());
	}
}

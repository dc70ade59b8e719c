/*
 * WebSocket client that sends one fixed message as soon as the connection opens and forwards
 * incoming messages and the close event to an optional callback; errors are only printed and
 * logged.
 */
package dravedor.gdt.actions.os;

import java.net.URI;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketToOSClient extends WebSocketClient {

	private final WebSocketCallback callback;
	private final String message;
	
	public WebSocketToOSClient(URI serverUri, String message, WebSocketCallback callback) {
		super(serverUri);
		this.callback = callback;
		this.message = message;
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		// The constructor's message is sent only here, once the handshake completes.
		this.send(message);
	}

	@Override
	public void onMessage(String message) {
		if (callback != null) {
			callback.onMessage(message);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if (callback != null) {
			callback.onClose();
		}
	}

	@Override
	public void onError(Exception ex) {
		ex.printStackTrace();
		log.error("WebSocket异常", ex);
	}
	
	private Logger log = Logger.getLogger(WebSocketToOSClient.class);

	/**
	 * Sends only while the socket is open; otherwise the text is dropped with a console notice.
	 */
	public void sendMessage(String message) {
        if (isOpen()) {
            this.send(message);
        } else {
            System.out.println("Not connected to the server.");
        }
    }
}

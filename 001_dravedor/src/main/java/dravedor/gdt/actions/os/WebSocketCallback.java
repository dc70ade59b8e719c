/*
 * Receives text messages and the close event relayed by a WebSocket client.
 */
package dravedor.gdt.actions.os;

public interface WebSocketCallback {
	void onMessage(String message);
	void onClose();
}

/*
 * A callback that implementers receive a notification message through.
 */
package dravedor.gdt.osgi.interfaces;

/**
 * 通知监听器，有通知时回调
 */
public interface INotificationListener {

	void onNotification(String message);

}

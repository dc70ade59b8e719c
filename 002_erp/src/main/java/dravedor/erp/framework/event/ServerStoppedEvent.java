package dravedor.erp.framework.event;

/**
 * 服务器停止事件
 */
public class ServerStoppedEvent extends ApplicationEvent {
}

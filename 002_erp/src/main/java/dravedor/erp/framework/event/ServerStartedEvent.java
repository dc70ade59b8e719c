package dravedor.erp.framework.event;

/**
 * 服务器启动完成事件
 */
public class ServerStartedEvent extends ApplicationEvent {
}

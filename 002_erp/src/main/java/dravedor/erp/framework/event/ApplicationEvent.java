package dravedor.erp.framework.event;

/**
 * 应用事件基类，由ApplicationEventHelper推送给监听该事件类型的ApplicationListener
 */
public abstract class ApplicationEvent {
}

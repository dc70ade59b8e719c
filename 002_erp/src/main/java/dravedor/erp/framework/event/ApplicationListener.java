/*
 * Callback interface whose generic parameter sets which events ApplicationEventHelper delivers to
 * it.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件监听器，监听泛型参数指定的事件类型（含子类）
 */
public interface ApplicationListener<E extends ApplicationEvent> {

	void onApplicationEvent(E event);
}

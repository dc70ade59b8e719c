/*
 * Two-call lifecycle for the web part: initialize and destroy.
 */
package dravedor.erp.framework.spring;

/**
 * Web部分的管理：注册Spring MVC的DispatcherServlet（/web/*）以及各图层中的Servlet、Filter、监听器和WebSocket端点
 */
public interface WebManager {

	void initialize();

	void destroy();
}

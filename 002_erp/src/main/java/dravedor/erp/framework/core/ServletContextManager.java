/*
 * Wraps the web application's ServletContext and registers WebSocket endpoint classes, either with
 * the framework's DispatcherWebSocket or directly with the container's ServerContainer.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.spring.DispatcherWebSocket;

import javax.servlet.ServletContext;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

/**
 * 持有Web应用的ServletContext，向其注册WebSocket端点
 */
public class ServletContextManager {

	private final ServletContext servletContext;

	public ServletContextManager(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * 注册WebSocket端点
	 *
	 * @param endpointClass  使用@ServerEndpoint修饰的端点类
	 * @param websocketProxy true时由/ws?wspath=路径分发（DispatcherWebSocket），否则直接部署到WebSocket容器
	 */
	public void addServerEndpoint(Class<?> endpointClass, boolean websocketProxy) {
		if (websocketProxy) {
			DispatcherWebSocket.addServerEndpoint(endpointClass);
			// The proxy path returns before the ServerContainer lookup, so at this point it needs
			// no WebSocket support from the container.
			return;
		}
		// Containers that support the WebSocket API publish their ServerContainer under this
		// class-name attribute; a missing container or a failed deployment is reported as a
		// WARN-type ERPException.
		ServerContainer serverContainer = (ServerContainer) servletContext.getAttribute(ServerContainer.class.getName());
		if (serverContainer == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("Web容器不支持WebSocket，无法部署端点：%s", endpointClass.getName()));
		}
		try {
			serverContainer.addEndpoint(endpointClass);
		} catch (DeploymentException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("部署WebSocket端点错误：%s", endpointClass.getName()), e);
		}
	}
}

/*
 * Servlet container hook that hands the servlet context to ERPServer.start at startup and calls
 * ERPServer.stop at shutdown.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Web应用启动入口：随Servlet容器启动、关闭数字域
 */
public class ERPServerListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ERPServer.start(event.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ERPServer.stop();
	}
}

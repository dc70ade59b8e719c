/*
 * Runs when the OSGi bundle starts and prepares the designer's process. It redirects the JVM temp
 * directory under the project base path, creates a fresh JDT working folder, configures log4j and
 * loads conf/environment.cfg. It then registers all container objects and starts the layer, code
 * and file monitors. The steps are ordered so each finds what the previous one set up, and any
 * Throwable is caught and only logged, so a failed start never fails bundle activation.
 */
package dravedor.gdt.core;

import core.util.file.FileUtil;

import dravedor.designer.rmi.CodeOperation;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.code.CodeHQLManager;

import info.dravedor.cfg.Configuration;
import info.dravedor.file.monitor.MonitorController;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * 插件启动时初始化临时目录、日志、配置及对象注册
 */
public class JavaPluginContextListener implements BundleActivator {

	private static Logger log = Logger.getLogger(JavaPluginContextListener.class);
	private static CodeOperation operation;

	public void start(final BundleContext context) throws Exception {
		try {
			System.setProperty("swt.autoScale", "exact");

			// 设置进行加载的JDK临时目录
			File basePath = new File(ProjectConstants.getBasePath(), "Eclipse/temp");
			// java.io.tmpdir is overridden for the whole JVM, so any later temp file lands under
			// <base>/Eclipse/temp.
			System.setProperty("java.io.tmpdir", basePath.getAbsolutePath());

			File tempDir = new File(basePath, "JDT");
			// Leftovers from an earlier run are deleted. If the folder survives the delete, or the
			// delete throws, a folder with a random UUID name is used instead, and the finally
			// block creates whichever folder was chosen.
			try {
				if (tempDir.exists())
					FileUtil.deleteDirectory(tempDir);
				// 无法删除时改用新的随机目录
				if (tempDir.exists())
					tempDir = new File(basePath, UUID.randomUUID().toString());
			} catch (Exception e) {
				log.warn(String.format("清理临时目录异常：%s", tempDir), e);
				tempDir = new File(basePath, UUID.randomUUID().toString());
			} finally {
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}
			}

			FileUtils.setTempDirectory(tempDir);

			// 配置log4j日志输出
			Properties props = new Properties();

			// Debug runs log to the console with logger name and message only. Otherwise
			// everything goes to a daily rolling UTF-8 file at logs/JDTUI/error.log, appended to
			// across restarts. The root level is debug in both cases; only the listed loggers are
			// raised or lowered.
			if (ProjectConstants.isDebug()) {
				props.put("log4j.rootLogger", "debug, console");

				props.put("log4j.logger.dravedor.erp.framework.core", "info");

				props.put("log4j.logger.org.springframework.jdbc.datasource.DataSourceUtils", "warn");
				props.put("log4j.logger.org.springframework.jdbc.core.StatementCreatorUtils", "warn");

				props.put("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
				props.put("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
				props.put("log4j.appender.console.layout.ConversionPattern", "%c %m%n");
			} else {
				props.put("log4j.rootLogger", "debug, file");

				props.put("log4j.logger.dravedor.erp.framework.core", "warn");

				props.put("log4j.logger.com.mchange", "debug");
				props.put("log4j.logger.org.springframework.jdbc.datasource.DataSourceUtils", "debug");
				props.put("log4j.logger.org.springframework.jdbc.core.StatementCreatorUtils", "debug");

				props.put("log4j.appender.file", "org.apache.log4j.DailyRollingFileAppender");
				props.put("log4j.appender.file.File", new File(ProjectConstants.getBasePath(), "logs/JDTUI/error.log").getAbsolutePath());
				props.put("log4j.appender.file.Append", "true");
				props.put("log4j.appender.file.Encoding", "UTF-8");
				props.put("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
				props.put("log4j.appender.file.layout.ConversionPattern", "%p %c %-d{yyyy-MM-dd HH:mm:ss} %m%n");
			}

			PropertyConfigurator.configure(props);

			Configuration.initConfiguration(new File(ProjectConstants.getBasePath(), "conf/environment.cfg"));
			log.debug("DravedorDir：" + Configuration.getBasePath());

			// Registration has to come before the watchers below, because LayeredMonitor's first
			// scan looks up GOTLocator in the container.
			JDTUIManager.registerObjects();
			LayerDefinationManager service = ObjectContainer.getInstance(LayerDefinationManager.class);
			service.getCurrentLayer();
			LayerWatcher.startWatch();
			CodeHQLManager.startWatch();
			LayeredMonitor.start();
			// monitor.path comes from the configuration loaded above and is assigned before
			// startMf, so the monitor starts on that path.
			MonitorController.monitorPath = Configuration.getProperty("monitor.path");
			MonitorController.startMf();

			log.info("启动成功");

		} catch (Throwable ex) {
			log.error("JavaPlugin启动失败", ex);
		}
	}

	public void stop(final BundleContext context) throws Exception {
	}
}

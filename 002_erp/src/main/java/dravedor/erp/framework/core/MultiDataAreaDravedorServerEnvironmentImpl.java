/*
 * Fixed-path DravedorEnvironment for the multi-data-area server. It keeps the Dravedor and
 * web-container directories given at construction, and loads the container's Config.xml into a
 * Configuration on first request.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

/**
 * 多账套服务器的运行环境：服务器位于Dravedor目录的Project/Server/DravedorERP，
 * 账套配置在其WEB-INF/config/dataArea目录下
 */
public class MultiDataAreaDravedorServerEnvironmentImpl implements DravedorEnvironment {

	private final File dravedorDir;

	private final File containerDir;

	private Configuration configuration;

	public MultiDataAreaDravedorServerEnvironmentImpl(File dravedorDir) {
		// Defaults the container directory to Project/Server/DravedorERP under the Dravedor
		// directory.
		this(dravedorDir, new File(dravedorDir, "Project/Server/DravedorERP"));
	}

	/**
	 * 服务器Web应用目录不在Dravedor目录的Project/Server/DravedorERP时（如由Servlet容器直接启动）
	 */
	public MultiDataAreaDravedorServerEnvironmentImpl(File dravedorDir, File containerDir) {
		this.dravedorDir = dravedorDir;
		this.containerDir = containerDir;
	}

	@Override
	public File getDravedorDir() {
		return dravedorDir;
	}

	@Override
	public File getContainerDir() {
		return containerDir;
	}

	@Override
	public File getTmpDir() {
		return FileUtils.getTempDirectory();
	}

	@Override
	public synchronized Configuration getConfiguration() {
		// The method is synchronized, so concurrent first calls still build just one
		// Configuration, which later calls reuse.
		if (configuration == null) {
			configuration = new Configuration(new File(containerDir, "WEB-INF/config/Config.xml"));
		}
		return configuration;
	}
}

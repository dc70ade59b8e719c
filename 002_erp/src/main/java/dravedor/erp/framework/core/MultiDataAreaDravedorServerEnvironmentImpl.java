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
		this.dravedorDir = dravedorDir;
		this.containerDir = new File(dravedorDir, "Project/Server/DravedorERP");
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
		if (configuration == null) {
			configuration = new Configuration(new File(containerDir, "WEB-INF/config/Config.xml"));
		}
		return configuration;
	}
}

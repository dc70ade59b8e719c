package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

/**
 * 运行环境：Dravedor目录、服务器Web应用目录、临时目录及服务器配置（WEB-INF/config/Config.xml）
 */
public interface DravedorEnvironment {

	/**
	 * Dravedor目录（其下为Project/Server、Project/Client、BakProject等）
	 */
	File getDravedorDir();

	/**
	 * 服务器Web应用目录（WEB-INF所在目录）
	 */
	File getContainerDir();

	/**
	 * 临时文件目录
	 */
	File getTmpDir();

	/**
	 * 服务器配置，即WEB-INF/config/Config.xml的各配置节
	 */
	Configuration getConfiguration();
}

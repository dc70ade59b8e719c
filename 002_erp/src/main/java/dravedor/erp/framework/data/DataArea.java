/*
 * Holds one data area built from its configuration file, together with management status, running
 * status and URLs set later by other code. The management status is read once from the
 * dao-configuration section when the object is built. It can then be changed through the setter
 * without writing back to the file.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;

import java.io.File;

/**
 * 账套：由配置文件WEB-INF/config/dataArea/dataArea.&lt;name&gt;.xml定义，
 * 其配置节hibernate-configuration为Hibernate的配置，dao-configuration为数据访问的配置
 */
public class DataArea {

	private final String name;

	private final Configuration configuration;

	/**
	 * Starts from the configuration, but setMgtStatus may change it later.
	 */
	private DataAreaMgtStatus mgtStatus;

	/**
	 * Every data area starts Uninitialized.
	 */
	private DataAreaRunningStatus runningStatus = DataAreaRunningStatus.Uninitialized;

	/**
	 * Both URLs are null until a setter is called.
	 */
	private String serviceURL;

	private String resourceURL;

	public DataArea(String name, File configFile) {
		this.name = name;
		this.configuration = new Configuration(configFile);
		// 管理状态取自配置dao-configuration的dravedor.framework.data.mgt_status，未配置时为启用
		ConfigurationSection daoSection = configuration.getSection("dao-configuration");
		String mgtStatusValue = daoSection == null ? null : daoSection.getProperty("dravedor.framework.data.mgt_status");
		// Enum.valueOf is case-sensitive. "Disabled" works, but "disabled" or any other text
		// throws IllegalArgumentException and the data area is not built.
		this.mgtStatus = mgtStatusValue == null ? DataAreaMgtStatus.Active : DataAreaMgtStatus.valueOf(mgtStatusValue);
	}

	public String getName() {
		return name;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public DataAreaMgtStatus getMgtStatus() {
		return mgtStatus;
	}

	public void setMgtStatus(DataAreaMgtStatus mgtStatus) {
		this.mgtStatus = mgtStatus;
	}

	public DataAreaRunningStatus getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(DataAreaRunningStatus runningStatus) {
		this.runningStatus = runningStatus;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public String getResourceURL() {
		return resourceURL;
	}

	public void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}
}

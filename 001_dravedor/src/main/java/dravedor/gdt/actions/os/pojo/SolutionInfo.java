/*
 * Data holder for an application in a domain. It holds the application's id, name and version, the
 * version of its extension, the deployment modes of both, and a list of plugins that grows through
 * addPlugin.
 */
package dravedor.gdt.actions.os.pojo;

import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 域中的应用及其插件、扩展
 */
public class SolutionInfo {

	private String appId;
	private String appName;
	private String version;
	private String extVersion;
	private SolutionDeploymentMode solutionDeploymentMode;
	private SolutionExtensionDeploymentMode solutionExtensionDeploymentMode;
	/**
	 * The plugin list starts empty, never null. getPlugins returns this same list, so callers can
	 * change it directly.
	 */
	private List<PluginInfo> plugins = new ArrayList<>();

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getExtVersion() {
		return extVersion;
	}

	public void setExtVersion(String extVersion) {
		this.extVersion = extVersion;
	}

	public SolutionDeploymentMode getSolutionDeploymentMode() {
		return solutionDeploymentMode;
	}

	public void setSolutionDeploymentMode(SolutionDeploymentMode solutionDeploymentMode) {
		this.solutionDeploymentMode = solutionDeploymentMode;
	}

	public void setSolutionExtensionDeploymentMode(SolutionExtensionDeploymentMode solutionExtensionDeploymentMode) {
		this.solutionExtensionDeploymentMode = solutionExtensionDeploymentMode;
	}

	public List<PluginInfo> getPlugins() {
		return plugins;
	}

	public void addPlugin(PluginInfo plugin) {
		plugins.add(plugin);
	}
}

/*
 * Plain data holder for one plugin of an application in a domain. It holds the id, name, version
 * and deployment mode, each with a getter and setter. Every field is null until its setter runs.
 */
package dravedor.gdt.actions.os.pojo;

import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;

/**
 * 域中应用的插件
 */
public class PluginInfo {

	private String pluginId;
	private String pluginName;
	private String version;
	private SolutionPluginDeploymentMode solutionPluginDeploymentMode;

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public SolutionPluginDeploymentMode getSolutionPluginDeploymentMode() {
		return solutionPluginDeploymentMode;
	}

	public void setSolutionPluginDeploymentMode(SolutionPluginDeploymentMode solutionPluginDeploymentMode) {
		this.solutionPluginDeploymentMode = solutionPluginDeploymentMode;
	}
}

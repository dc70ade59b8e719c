package dravedor.erp.framework.core.plugin;

/**
 * 应用插件的部署模式
 */
public enum SolutionPluginDeploymentMode {
	/**
	 * 源代码（plg/&lt;应用名称&gt;/&lt;插件名称&gt;目录）
	 */
	Source,
	/**
	 * 二进制包（plg/&lt;应用名称&gt;/&lt;插件名称&gt;.plugin）
	 */
	Package
}

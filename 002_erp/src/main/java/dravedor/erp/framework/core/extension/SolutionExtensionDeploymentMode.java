package dravedor.erp.framework.core.extension;

/**
 * 应用扩展的部署模式
 */
public enum SolutionExtensionDeploymentMode {
	/**
	 * 源代码（ext/&lt;应用名称&gt;目录）
	 */
	Source,
	/**
	 * 二进制包（ext/&lt;应用名称&gt;.ext）
	 */
	Package
}

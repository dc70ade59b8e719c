package dravedor.erp.framework.core.solution;

/**
 * 应用（方案）的部署模式
 */
public enum SolutionDeploymentMode {
	/**
	 * 源代码（app/&lt;应用名称&gt;目录）
	 */
	Source,
	/**
	 * 二进制包（app/&lt;应用名称&gt;.app）
	 */
	Package
}

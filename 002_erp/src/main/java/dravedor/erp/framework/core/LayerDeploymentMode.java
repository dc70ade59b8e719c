package dravedor.erp.framework.core;

/**
 * 层的部署模式
 */
public enum LayerDeploymentMode {
	/**
	 * 源代码（层目录）
	 */
	Source,
	/**
	 * 二进制包（layer_xxx.lyr）
	 */
	Package
}

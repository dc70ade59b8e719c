package dravedor.designer.core.extension;

/**
 * 应用扩展源代码的打包
 */
public interface SolutionExtensionSourcePacker {
}

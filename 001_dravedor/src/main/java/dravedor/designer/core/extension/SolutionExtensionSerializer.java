package dravedor.designer.core.extension;

/**
 * 应用扩展的序列化
 */
public interface SolutionExtensionSerializer {
}

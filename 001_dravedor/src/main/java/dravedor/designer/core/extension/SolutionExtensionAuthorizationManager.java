package dravedor.designer.core.extension;

/**
 * 应用扩展的授权管理
 */
public interface SolutionExtensionAuthorizationManager {
}

package dravedor.designer.core.extension;

/**
 * 基于源代码的应用扩展授权管理
 */
public class SourceBasedSolutionExtensionAuthorizationManagerImpl implements SolutionExtensionAuthorizationManager {
}

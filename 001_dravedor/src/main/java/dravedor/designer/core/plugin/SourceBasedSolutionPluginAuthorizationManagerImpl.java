package dravedor.designer.core.plugin;

/**
 * 基于源代码的应用插件授权管理
 */
public class SourceBasedSolutionPluginAuthorizationManagerImpl implements SolutionPluginAuthorizationManager {
}

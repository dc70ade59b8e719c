package dravedor.designer.core.plugin;

/**
 * 应用插件的授权管理
 */
public interface SolutionPluginAuthorizationManager {
}

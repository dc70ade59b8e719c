package dravedor.designer.core.plugin;

/**
 * 应用插件的签名
 */
public interface SolutionPluginSignature {
}

package dravedor.designer.core.plugin;

/**
 * 应用插件的签名
 */
public class SolutionPluginSignatureImpl implements SolutionPluginSignature {
}

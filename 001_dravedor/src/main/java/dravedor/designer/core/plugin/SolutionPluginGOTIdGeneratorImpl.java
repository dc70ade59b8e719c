package dravedor.designer.core.plugin;

/**
 * 应用插件GOT实体ID的生成
 */
public class SolutionPluginGOTIdGeneratorImpl implements SolutionPluginGOTIdGenerator {
}

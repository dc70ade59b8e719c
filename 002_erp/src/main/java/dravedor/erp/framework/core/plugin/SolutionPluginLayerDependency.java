package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.solution.SolutionLayerDependency;

/**
 * 应用插件对层的依赖，内容与应用对层的依赖相同
 */
public class SolutionPluginLayerDependency extends SolutionLayerDependency {
}

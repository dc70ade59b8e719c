package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

/**
 * 应用插件的定义
 */
public interface SolutionPluginDefiner {

	/**
	 * 定义应用插件：写入插件目录下的model/ApplicationPlugin.xml（格式见SolutionPluginResolver），依赖写入dependencies元素，未指定的内容保持不变
	 */
	void defineSolutionPlugin(String solutionName, String solutionPluginId, String solutionPluginName, String solutionPluginVersion,
			String solutionPluginLabel, List<Dependency> dependencies, File solutionPluginDir);
}

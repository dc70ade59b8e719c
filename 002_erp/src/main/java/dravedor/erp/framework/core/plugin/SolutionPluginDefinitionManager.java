/*
 * Caches every resolved plugin in an unmodifiable list behind a volatile field. The list is
 * resolved on first access using double-checked locking, or again on demand through
 * resolveSolutionPlugins. The lookups filter or scan this list by solution name or by plugin name.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 应用插件定义管理：应用插件的根目录（{@link SolutionPluginLocator#getSolutionPluginsRoot()}）下解析出的插件，首次使用时解析
 */
public class SolutionPluginDefinitionManager {

	private volatile List<SolutionPluginDefinition> solutionPlugins;

	/**
	 * 重新解析应用插件
	 */
	public synchronized void resolveSolutionPlugins() {
		solutionPlugins = Collections.unmodifiableList(ObjectContainer.getInstance(SolutionPluginResolver.class)
				.resolveSolutionPlugins(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot()));
	}

	/**
	 * 全部应用的插件
	 */
	public List<SolutionPluginDefinition> getSolutionPlugins() {
		if (solutionPlugins == null) {
			synchronized (this) {
				if (solutionPlugins == null) {
					// The enclosing block and the synchronized method use the same monitor, which
					// is reentrant, so this call does not deadlock.
					resolveSolutionPlugins();
				}
			}
		}
		return solutionPlugins;
	}

	/**
	 * 应用的插件
	 */
	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		// Builds a new list on each call; an unknown solution yields an empty list, not null.
		return getSolutionPlugins().stream().filter(solutionPlugin -> solutionPlugin.getSolutionName().equals(solutionName))
				.collect(Collectors.toList());
	}

	/**
	 * 获取插件定义，插件不存在时返回null
	 */
	public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		for (SolutionPluginDefinition solutionPlugin : getSolutionPlugins()) {
			// Plugin names are matched across all solutions, so when two solutions have plugins
			// with the same name, the first in list order wins.
			if (solutionPlugin.getName().equals(solutionPluginName)) {
				return solutionPlugin;
			}
		}
		return null;
	}

	public boolean solutionPluginExists(String solutionPluginName) {
		return getSolutionPlugin(solutionPluginName) != null;
	}
}

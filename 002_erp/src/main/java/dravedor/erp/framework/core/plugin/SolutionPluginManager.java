/*
 * Caches plugin instances by plugin name. When a SolutionUnLoadedEvent arrives, the listener set
 * up in the constructor asks the definition manager for that solution's plugins and removes each
 * one's instance, so the next getSolutionPlugin call builds it anew through ClassLoaderManager.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用插件实例管理：由插件的类加载器加载{@link SolutionPluginDefinition#getSolutionPluginClass()}并创建实例，所属应用卸载后重新创建
 */
public class SolutionPluginManager {

	private final Map<String, SolutionPlugin> solutionPlugins = new ConcurrentHashMap<>();

	public SolutionPluginManager() {
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				// Instances are removed under the plugin names that the definition manager lists
				// for the solution at the moment the event arrives.
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(event.getSolutinName())
						.forEach(definition -> solutionPlugins.remove(definition.getName()));
			}
		});
	}

	/**
	 * 获取插件实例，插件不存在时返回null
	 */
	public SolutionPlugin getSolutionPlugin(String solutionPluginName) {
		SolutionPluginDefinition definition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
		if (definition == null) {
			return null;
		}
		// computeIfAbsent creates at most one instance per name, even under concurrent calls. A
		// failed creation stores nothing, so the next call tries again.
		return solutionPlugins.computeIfAbsent(solutionPluginName, name -> (SolutionPlugin) ObjectContainer.getInstance(ClassLoaderManager.class)
				.newAppInstance("plg", name, definition.getSolutionPluginClass(), "应用插件"));
	}
}

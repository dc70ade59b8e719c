/*
 * Caches one extension instance per solution name. A listener registered in the constructor drops
 * a solution's instance when a SolutionUnLoadedEvent arrives, so the next getSolutionExtension
 * call creates it again through ClassLoaderManager.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用扩展实例管理：由扩展的类加载器加载{@link SolutionExtensionDefinition#getSolutionExtensionClass()}并创建实例，所扩展的应用卸载后重新创建
 */
public class SolutionExtensionManager {

	private final Map<String, SolutionExtension> solutionExtensions = new ConcurrentHashMap<>();

	public SolutionExtensionManager() {
		// Each manager that is constructed registers its own listener.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				solutionExtensions.remove(event.getSolutinName());
			}
		});
	}

	/**
	 * 获取应用的扩展实例，应用不存在扩展时返回null
	 */
	public SolutionExtension getSolutionExtension(String solutionName) {
		SolutionExtensionDefinition definition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		// When there is no definition, nothing is cached, so an extension added later is picked up
		// once the definitions are re-resolved.
		if (definition == null) {
			return null;
		}
		// computeIfAbsent on a ConcurrentHashMap creates at most one instance per name, even under
		// concurrent calls. If newAppInstance throws, nothing is stored and the next call tries
		// again.
		return solutionExtensions.computeIfAbsent(solutionName, name -> (SolutionExtension) ObjectContainer.getInstance(ClassLoaderManager.class)
				.newAppInstance("ext", name, definition.getSolutionExtensionClass(), "应用扩展"));
	}
}

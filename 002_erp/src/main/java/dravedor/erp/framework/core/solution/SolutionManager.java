/*
 * Caches one Solution instance per solution name, created through ClassLoaderManager from the
 * class named in the solution's definition. A listener registered in the constructor drops the
 * cached instance when a SolutionUnLoadedEvent arrives, so the next getSolution call creates a
 * fresh one.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用（方案）实例管理：由应用的类加载器加载{@link SolutionDefinition#getSolutionClass()}并创建实例，应用卸载后重新创建
 */
public class SolutionManager {

	/**
	 * Keyed by solution name. Entries live until the solution is unloaded.
	 */
	private final Map<String, Solution> solutions = new ConcurrentHashMap<>();

	public SolutionManager() {
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				solutions.remove(event.getSolutinName());
			}
		});
	}

	/**
	 * 获取应用实例，应用不存在时返回null
	 */
	public Solution getSolution(String solutionName) {
		// The definition is checked on every call, so an unknown name returns null without
		// touching the cache.
		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		if (solutionDefinition == null) {
			return null;
		}
		// ConcurrentHashMap.computeIfAbsent runs the factory at most once per absent key, so
		// concurrent callers share a single instance.
		return solutions.computeIfAbsent(solutionName, name -> (Solution) ObjectContainer.getInstance(ClassLoaderManager.class)
				.newAppInstance("app", name, solutionDefinition.getSolutionClass(), "应用"));
	}
}

/*
 * Static lifecycle steps for the framework's core objects, shared by server and designer.
 * registerObjects constructs the configuration writer, the task manager, the layer locator,
 * resolver, definer and definition manager, the class loader manager, and the solution, plugin and
 * extension locators, resolvers, definition managers and managers, and puts them all in
 * ObjectContainer. init then asks the registered LayerDefinationManager to resolve the layer
 * chain, so it must come after registerObjects. ClassLoaderManager builds its loaders only on
 * first use, from the layer and solution definitions in the container, so loaders requested before
 * init would be built without the resolved layers. destroy removes each type in FRAMEWORK_OBJECTS,
 * which lists the same 22 types that registerObjects registers.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.task.TaskManager;

/**
 * 框架底层对象的注册、初始化与注销（服务器与设计器共用）
 */
public final class FrameworkManager {

	/**
	 * This list must match registerObjects, or destroy leaves an object behind in the container.
	 */
	private static final Class<?>[] FRAMEWORK_OBJECTS = { ConfigurationWriter.class, TaskManager.class,
			LayerLocator.class, LayerResolver.class, LayerDefiner.class, LayerDefinationManager.class,
			ClassLoaderManager.class, LayerClassLocator.class, SolutionLocator.class, SolutionResolver.class,
			SolutionDefinitionManager.class, SolutionEntityCombiner.class, SolutionPluginLocator.class,
			SolutionPluginResolver.class, SolutionPluginDefinitionManager.class, SolutionExtensionLocator.class,
			SolutionExtensionResolver.class, SolutionExtensionDefinitionManager.class, LayeredObjectFactory.class,
			SolutionManager.class, SolutionPluginManager.class, SolutionExtensionManager.class };

	private FrameworkManager() {
	}

	/**
	 * 注册层、解决方案、解决方案插件及扩展的各管理对象
	 */
	public static void registerObjects() {
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriter());
		ObjectContainer.registerInstance(TaskManager.class, new TaskManager());

		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator());
		// LayerResolver and LayeredObjectFactory are registered under their interface types,
		// backed by Impl classes.
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefiner());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManager());
		// The class loader manager is only constructed here; it builds nothing until a loader is
		// first requested.
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManager());
		ObjectContainer.registerInstance(LayerClassLocator.class, new LayerClassLocator());
		ObjectContainer.registerInstance(LayeredObjectFactory.class, new LayeredObjectFactoryImpl());

		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocator());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolver());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManager());
		ObjectContainer.registerInstance(SolutionEntityCombiner.class, new SolutionEntityCombiner());
		ObjectContainer.registerInstance(SolutionManager.class, new SolutionManager());

		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocator());
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolver());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());
		ObjectContainer.registerInstance(SolutionPluginManager.class, new SolutionPluginManager());

		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocator());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolver());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager());
		ObjectContainer.registerInstance(SolutionExtensionManager.class, new SolutionExtensionManager());
	}

	/**
	 * 解析层链及其中的解决方案、插件和扩展
	 */
	public static void init() {
		// This only works once registerObjects has run, because the manager is looked up in the
		// container.
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}

	/**
	 * 注销框架底层对象
	 */
	public static void destroy() {
		for (Class<?> type : FRAMEWORK_OBJECTS) {
			// Each type is removed under the empty name, matching how registerObjects put it in
			// the container.
			ObjectContainer.removeInstance(type, "");
		}
	}
}

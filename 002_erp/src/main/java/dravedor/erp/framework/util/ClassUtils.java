/*
 * Fetches layer class loaders from ClassLoaderManager: one for the current layer named by
 * LayerDefinationManager, or a solution or plugin loader inside the fixed "app" and "plg" layers.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 层中类的加载
 */
public final class ClassUtils {

	private ClassUtils() {
	}

	/**
	 * 当前层（层链最上层）的类加载器，可加载各层及各应用、插件、扩展的类
	 */
	public static LayerClassLoader getCurrentLayerClassLoader() {
		// Nothing is cached here. The current layer name is read from LayerDefinationManager on
		// every call.
		String currentLayerName = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(currentLayerName);
	}

	/**
	 * 应用（app层）的类加载器
	 */
	public static LayerAppClassLoader getSolutionClassLoader(String solutionName) {
		// The solution name selects a child loader within the app layer's loader.
		return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
	}

	/**
	 * 应用插件（plg层）的类加载器
	 */
	public static LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
		return ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg").getAppClassLoader(solutionPluginName);
	}

	/**
	 * 由当前层的类加载器加载类
	 */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		// Class resolution goes to that loader, so which classes are visible depends on the
		// current layer. ClassNotFoundException passes through to the caller.
		return getCurrentLayerClassLoader().loadClass(className);
	}
}

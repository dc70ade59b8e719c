/*
 * Loads classes for one application, plugin or extension of a layer by handing every lookup to the
 * owning LayerClassLoader. That loader sets the search order across the solution and can call the
 * package-level helpers here to load from this loader's own URLs alone.
 */
package dravedor.erp.framework.core;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 层内应用的类加载器：app层每个应用、plg层每个插件、ext层每个应用扩展各有一个，
 * 挂在所在层的{@link LayerClassLoader}下。
 * 类按应用的层次查找：先下层（ent层、应用、插件），后当前应用，见{@link LayerClassLoader#loadClassOnSolution}
 */
public class LayerAppClassLoader extends URLClassLoader {

	static {
		// Makes getClassLoadingLock return a lock per class name instead of the loader itself, so
		// different classes can load at the same time.
		ClassLoader.registerAsParallelCapable();
	}

	private final LayerClassLoader layerClassLoader;
	private final String solutionName;
	private final String appName;

	/**
	 * @param layerClassLoader 所在层的类加载器
	 * @param solutionName 应用名称
	 * @param appName 类加载器的名称：app、ext层为应用名称，plg层为插件名称
	 * @param urls 应用的类、jar包
	 */
	public LayerAppClassLoader(LayerClassLoader layerClassLoader, String solutionName, String appName, URL[] urls) {
		super(urls, layerClassLoader);
		this.layerClassLoader = layerClassLoader;
		this.solutionName = solutionName;
		this.appName = appName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getAppName() {
		return appName;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Only on the plg layer is appName a plugin name, so only there is it passed as the
		// plugin; on the app and ext layers null is passed.
		String solutionPluginName = "plg".equals(layerClassLoader.getLayerName()) ? appName : null;
		return layerClassLoader.loadClassOnSolution(solutionName, solutionPluginName, name, resolve);
	}

	/**
	 * 只在当前应用的类、jar包中加载，不委托上级类加载器
	 */
	Class<?> loadClassNonDelegateParent(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				// findClass searches only this loader's URLs and throws ClassNotFoundException
				// when the class is not there.
				clazz = findClass(name);
			}
			if (resolve) {
				resolveClass(clazz);
			}
			return clazz;
		}
	}

	/**
	 * findLoadedClass is protected and final in ClassLoader, so this wrapper exposes it to the
	 * other classes of the package.
	 */
	Class<?> findLoadedClass2(String name) {
		return findLoadedClass(name);
	}

	/**
	 * Redeclaring findClass in this package lets other classes of the package call it, through the
	 * package access that protected grants.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return super.findClass(name);
	}

}

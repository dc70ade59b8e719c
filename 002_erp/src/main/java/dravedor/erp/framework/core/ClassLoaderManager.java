/*
 * Builds one class loader for each layer. It walks the layer chain upward from the root layer, and
 * each loader's parent is the loader of the layer below. The lowest layer's parent is the
 * framework's own loader. The app, plg and ext layers get one child loader per solution, plugin or
 * extension, and every other layer adds its binaries to its own loader. The whole map is built
 * once, on the first getLayerClassLoader call, from whatever LayerDefinationManager and the
 * solution, plugin and extension managers in ObjectContainer hold at that moment. Later calls
 * reuse it. newAppInstance goes through the same map to create objects from an application's
 * classes.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类加载器管理：按层链自底向上为每层建立{@link LayerClassLoader}（下层为上层的父加载器），
 * app、plg、ext层下再为每个应用、插件、应用扩展建立{@link LayerAppClassLoader}；首次使用时建立。
 * 层、应用的类位于binary/classes目录，jar包位于binary、binary/lib目录
 */
public class ClassLoaderManager {

	private static Logger log = Logger.getLogger(ClassLoaderManager.class);

	/**
	 * The loader that loaded this class; it is the parent of the lowest layer's loader.
	 */
	private final ClassLoader frameworkClassLoader = ClassLoaderManager.class.getClassLoader();

	/**
	 * Null until the first request; it is filled once under the instance lock.
	 */
	private Map<String, LayerClassLoader> layerClassLoaders;

	/**
	 * 框架自身的类加载器，即最底层的父加载器
	 */
	public ClassLoader getFrameworkClassLoader() {
		return frameworkClassLoader;
	}

	/**
	 * 获取层的类加载器，层不存在时返回null
	 */
	public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
		// The method is synchronized, so concurrent first calls build the map only once.
		if (layerClassLoaders == null) {
			layerClassLoaders = createLayerClassLoaders();
		}
		return layerClassLoaders.get(layerName);
	}

	/**
	 * 由app、plg或ext层中应用、插件或应用扩展appName的类加载器加载className并创建实例；kind为出错信息中的类别（应用、应用插件、应用扩展）
	 */
	public Object newAppInstance(String layerName, String appName, String className, String kind) {
		try {
			// A missing layer returns null, and the resulting NullPointerException is caught
			// below. Load and instantiation failures are caught the same way, so all of them
			// surface as ERPException.
			return getLayerClassLoader(layerName).getAppClassLoader(appName).loadClass(className).newInstance();
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建%s%s实例错误：%s", kind, appName, className), e);
		}
	}

	private Map<String, LayerClassLoader> createLayerClassLoaders() {
		Map<String, LayerClassLoader> classLoaders = new HashMap<>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getRootLayer();
		// The parent starts as the framework loader and is moved up one layer per pass of the
		// loop.
		ClassLoader parent = frameworkClassLoader;
		while (layer != null) {
			String layerName = layer.getLayerName();
			LayerClassLoader layerClassLoader = new LayerClassLoader(layerName, parent);
			// Each solution gets a loader whose two name arguments are both the solution name.
			if ("app".equals(layerName)) {
				for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions()) {
					layerClassLoader.addAppClassLoader(new LayerAppClassLoader(layerClassLoader, solution.getSolutionName(),
							solution.getSolutionName(), getBinaryURLs(solution.getSolutionBinaryDir())));
				}
			} else if ("plg".equals(layerName)) {
				// Plugin loaders take the owning solution's name plus the plugin's own name.
				for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins()) {
					layerClassLoader.addAppClassLoader(new LayerAppClassLoader(layerClassLoader, plugin.getSolutionName(),
							plugin.getName(), getBinaryURLs(plugin.getPluginBinaryDir())));
				}
			} else if ("ext".equals(layerName)) {
				for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions()) {
					layerClassLoader.addAppClassLoader(new LayerAppClassLoader(layerClassLoader, extension.getSolutionName(),
							extension.getSolutionName(), getBinaryURLs(extension.getExtensionBinaryDir())));
				}
			} else {
				// For the layers with no per-application loaders, the binaries go directly into
				// the layer loader.
				for (URL url : getBinaryURLs(layer.getLayerBinaryDir())) {
					layerClassLoader.addRepository(url.toString());
				}
			}
			log.debug(String.format("建立%s层类加载器", layerName));
			classLoaders.put(layerName, layerClassLoader);
			// The next, upper layer then delegates to this one, which gives bottom-up parent
			// delegation.
			parent = layerClassLoader;

			// A layer whose upper layer carries this sentinel name is the last one. Otherwise the
			// loop also ends when getLayer returns null.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}
		return classLoaders;
	}

	private URL[] getBinaryURLs(String binaryDir) {
		List<File> files = new ArrayList<>();
		// The classes directory comes first, then jars from binaryDir, then jars from
		// binaryDir/lib, each group sorted by name. For binaryDir /x the order is [/x/classes,
		// /x/a.jar, /x/b.jar, /x/lib/c.jar].
		File classesDir = new File(binaryDir, "classes");
		if (classesDir.isDirectory()) {
			files.add(classesDir);
		}
		for (File jarDir : new File[] { new File(binaryDir), new File(binaryDir, "lib") }) {
			File[] jars = jarDir.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
			// listFiles returns null for a directory that is missing, and that directory is then
			// skipped.
			if (jars != null) {
				Arrays.sort(jars);
				files.addAll(Arrays.asList(jars));
			}
		}

		URL[] urls = new URL[files.size()];
		for (int i = 0; i < urls.length; i++) {
			try {
				urls[i] = files.get(i).toURI().toURL();
			} catch (MalformedURLException e) {
				// URL conversion failures are wrapped with the offending path.
				throw new ERPException(ERPExceptionType.ERROR, String.format("无效的类路径：%s", files.get(i)), e);
			}
		}
		return urls;
	}
}

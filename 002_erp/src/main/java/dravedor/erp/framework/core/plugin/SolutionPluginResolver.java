/*
 * Scans each solution directory under the plugin root for plugin entries and resolves each one
 * into a SolutionPluginDefinition. Packages are extracted, the model directory is found,
 * ApplicationPlugin.xml is read, names and versions get defaults, and the layerDependencies
 * entries are copied one by one. Any IOException is rethrown as an ERPException carrying the
 * entry's path.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 应用插件解析器：应用插件的根目录（层的根目录下的plg目录）下，插件目录plg/&lt;应用名称&gt;/&lt;插件名称&gt;
 * 或二进制包plg/&lt;应用名称&gt;/&lt;插件名称&gt;.plugin，其中的ApplicationPlugin.xml形如：
 * 
 * <pre>
 * &lt;applicationPlugin&gt;
 *   &lt;id/&gt;&lt;name/&gt;&lt;label/&gt;&lt;version/&gt;&lt;solutionName/&gt;&lt;solutionVersion/&gt;&lt;solutionPluginClass/&gt;
 *   &lt;layerDependencies&gt;&lt;layerDependency&gt;&lt;namespace/&gt;&lt;layer/&gt;&lt;version/&gt;&lt;/layerDependency&gt;&lt;/layerDependencies&gt;
 *   &lt;dependencies&gt;...&lt;/dependencies&gt;
 * &lt;/applicationPlugin&gt;
 * </pre>
 */
public class SolutionPluginResolver {

	/**
	 * 应用插件的根目录下是否存在插件
	 */
	public boolean haveSolutionPlugins(File solutionPluginsRootDir) {
		// Uses the same directory walk as resolution but parses nothing.
		return !listSolutionPluginFiles(solutionPluginsRootDir).isEmpty();
	}

	/**
	 * 解析应用插件的根目录下全部应用的插件，同一插件存在目录、二进制包两种形态时以二进制包为准
	 */
	public List<SolutionPluginDefinition> resolveSolutionPlugins(File solutionPluginsRootDir) {
		List<SolutionPluginDefinition> solutionPlugins = new ArrayList<>();
		for (File solutionPluginFile : listSolutionPluginFiles(solutionPluginsRootDir)) {
			// One failing entry aborts the whole list rather than skipping that entry.
			solutionPlugins.add(resolveSolutionPlugin(solutionPluginFile));
		}
		return solutionPlugins;
	}

	/**
	 * 解析应用插件目录或应用插件二进制包
	 */
	@SuppressWarnings("deprecation")
	public SolutionPluginDefinition resolveSolutionPlugin(File solutionPluginFile) {
		try {
			// A regular file is treated as a packaged plugin; otherwise the entry is used as a
			// source directory.
			boolean packaged = solutionPluginFile.isFile();
			File pluginDir = packaged ? LayerFiles.extractPackage(solutionPluginFile, "plugins") : solutionPluginFile;
			File modelDir = LayerFiles.resolveModelDir(pluginDir, packaged);
			Element root = LayerFiles.readDefinitionFile(pluginDir, modelDir, "ApplicationPlugin.xml");

			SolutionPluginDefinition solutionPlugin = new SolutionPluginDefinition();
			solutionPlugin.setId(root.elementTextTrim("id"));
			String name = root.elementTextTrim("name");
			// A blank name falls back to the entry's base name, so plg/sales/pay.plugin gives pay.
			solutionPlugin.setName(StringUtils.isBlank(name) ? FilenameUtils.getBaseName(solutionPluginFile.getName()) : name);
			solutionPlugin.setLabel(StringUtils.defaultString(root.elementTextTrim("label")));
			solutionPlugin.setVersion(StringUtils.defaultIfEmpty(root.elementTextTrim("version"), "1.0"));
			String solutionName = root.elementTextTrim("solutionName");
			// A blank solutionName falls back to the parent directory's name, which
			// listSolutionPluginFiles makes the solution directory, so plg/sales/pay.plugin gives
			// sales.
			solutionPlugin.setSolutionName(StringUtils.isBlank(solutionName) ? solutionPluginFile.getParentFile().getName() : solutionName);
			solutionPlugin.setSolutionVersion(root.elementTextTrim("solutionVersion"));
			Element layerDependencies = root.element("layerDependencies");
			if (layerDependencies != null) {
				// Each child is copied with null text turned into empty text, so a missing
				// namespace, layer or version becomes an empty string rather than null.
				for (Element element : (List<Element>) layerDependencies.elements("layerDependency")) {
					SolutionPluginLayerDependency layerDependency = new SolutionPluginLayerDependency();
					layerDependency.setNamespace(StringUtils.defaultString(element.elementTextTrim("namespace")));
					layerDependency.setLayerName(StringUtils.defaultString(element.elementTextTrim("layer")));
					layerDependency.setLayerVersion(StringUtils.defaultString(element.elementTextTrim("version")));
					solutionPlugin.addLayerDependency(layerDependency);
				}
			}
			solutionPlugin.setDeploymentMode(packaged ? SolutionPluginDeploymentMode.Package : SolutionPluginDeploymentMode.Source);
			solutionPlugin.setSolutionPluginDir(pluginDir.getAbsolutePath());
			solutionPlugin.setPluginModelDir(modelDir.getAbsolutePath());
			// The binary directory is always the binary folder under the plugin directory, whether
			// or not that folder exists.
			solutionPlugin.setPluginBinaryDir(new File(pluginDir, "binary").getAbsolutePath());
			return solutionPlugin;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用插件错误：%s", solutionPluginFile.getAbsolutePath()), e);
		}
	}

	private List<File> listSolutionPluginFiles(File solutionPluginsRootDir) {
		List<File> list = new ArrayList<>();
		// Only subdirectories of the root count as solution directories, so loose files directly
		// under plg are ignored. listFiles returns null when the root is missing or is not a
		// directory, and that case yields an empty list.
		File[] solutionDirs = solutionPluginsRootDir.listFiles(File::isDirectory);
		if (solutionDirs == null) {
			return list;
		}
		// Sorting by path gives a repeatable solution order, and therefore a repeatable order in
		// the resolved list.
		Arrays.sort(solutionDirs);
		for (File solutionDir : solutionDirs) {
			list.addAll(LayerFiles.listDefinitionFiles(solutionDir, ".plugin", "应用插件"));
		}
		return list;
	}
}

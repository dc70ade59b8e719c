/*
 * Packs a solution's extension layer (`ext`) through the Ant build model that `AbstractPackLayer`
 * sets up for `PackType.Ext`. The constructor fixes the layer name, solution and version, then
 * initialises the build model. `pack` passes the project directory, layer, solution and version as
 * properties, runs the build, and returns the expected archive path. The protected overrides fill
 * in the base class's steps. `addLowerLayerLib` gathers libraries of every layer from `sys` up to
 * the one below `app`, plus the solution's app and its plugins. `completionClassesDir` copies
 * non-source resources. `updateLayerInfoFile` re-registers the extension under the new version.
 */
package dravedor.gdt.ant;

import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.ProjectConstants;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 解决方案扩展的打包器
 */
public class PackExtLayer extends AbstractPackLayer {

	/**
	 * Solution whose extension is packed; it forms the archive name and selects the source
	 * project, app file and plugins.
	 */
	private String solutionName;

	private final PackType packType = PackType.Ext;

	/**
	 * 打包解决方案扩展层
	 * 
	 * @param solutionName
	 *            解决方案名称
	 * @param layerVersion
	 *            层版本
	 * @throws Exception
	 */
	public PackExtLayer(String solutionName, String layerVersion) throws Exception {
		// The layer name is always `ext` for this packer, whatever solution is given.
		this.layerName = "ext";
		this.solutionName = solutionName;
		this.layerVersion = layerVersion;
		initBuildModel(packType);
	}

	@Override
	public File pack() throws Exception {
		// Every property must be set before `exeBuild` so the build sees them.
		setPropertyValue("project.dir", ProjectConstants.getBasePath().getAbsolutePath());
		setPropertyValue("layer.name", layerName);
		setPropertyValue("solutionName", solutionName);
		setPropertyValue("package.version", layerVersion);
		exeBuild();
		// The path is computed, not reported by the build, so it is only valid if the build script
		// writes there. For example, solution `crm` gives `BakProject/crm.app.ext`.
		File packFile = new File(ProjectConstants.getBasePath(),
				String.format("BakProject/%s%s", solutionName, ".app.ext"));
		return packFile;
	}

	@Override
	protected void updateLayerInfoFile() {
		// The result is dereferenced directly, so the solution must already have an extension
		// definition.
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class);
		SolutionExtensionDefinition solutionExtension = solutionExtensionDefinitionManager
				.getSolutionExtension(solutionName);
		SolutionExtensionDefiner definer = ObjectContainer.getInstance(SolutionExtensionDefiner.class);
		// Keeps the existing framework version and extension directory and replaces only the
		// version with `layerVersion`.
		definer.defineSolutionExtension(solutionName, layerVersion, solutionExtension.getFrameworkVersion(),
				solutionExtension.getSolutionExtensionDir());

	}

	@Override
	protected void addLowerLayerLib(File libDir) throws Exception {
		// 复制包依赖层库目录
		File layerRoot = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers");
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getLayer("sys");
		// Walks upward from `sys`. Each pass handles the current layer and stops once that layer's
		// upper layer is `app`. For `sys` → `base` → `app`, it handles `sys` and then `base`.
		while (layerDefination != null) {
			String currentLayer = layerDefination.getLayerName();
			layerDefination = layerDefinationManager.getLayer(currentLayer);
			// 处理包引用的层
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				File layerLibDir = new File(libDir, layerDefination.getLayerName());
				layerLibDir.mkdirs();
				File layerFile = new File(layerRoot, String.format("layer_%s.lyr", currentLayer));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			}
			// 处理源码引用的层
			else {
				compileJarAndAddToLib(currentLayer, libDir);
			}

			if (layerDefination.getUpperLayer().equals("app")) {
				break;
			}
			layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
		}
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
		// A source-mode solution is compiled; otherwise its packaged `layers/app/<solution>.app`
		// is unzipped into `libDir/app`.
		if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
			compileAppJarAndAndToLib(solutionName, libDir);
		} else {
			File appFile = new File(layerRoot, "app/".concat(solutionName).concat(".app"));
			File layerLibDir = new File(libDir, "app");
			layerLibDir.mkdirs();
			unzipLayerAndCopyToLibDir(appFile, layerLibDir);
		}

		// 解决方案依赖的插件也要处理
		File layerLibDir = new File(libDir, "plg");
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class);
		List<SolutionPluginDefinition> solutionPlugins = solutionPluginDefinitionManager
				.getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition solutionPlugin : solutionPlugins) {
			// Source plugins are compiled by solution and plugin name. Packaged ones are read from
			// `layers/plg/<solution>/<plugin>.plugin`.
			if (solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
				compilePlgJarAndAndToLib(solutionName, solutionPlugin.getName(), libDir);
			} else {
				File layerFile = new File(layerRoot,
						"plg/".concat(solutionName).concat("/").concat(solutionPlugin.getName())
								.concat(".plugin"));
				unzipLayerAndCopyToLibDir(layerFile, layerLibDir);
			}
		}
	}

	@Override
	protected void completionClassesDir(File buildClasses) {
		File sourceDir = new File(ProjectConstants.getBasePath(),
				String.format("Project/Server/LayerProject/ext_%s", solutionName));

		try {
			// Copies the `ext_<solution>` source project into the build classes. Directories are
			// always accepted, so the tree structure is kept, while `.java` and `.class` files are
			// left out; every other file comes along.
			FileUtils.copyDirectory(sourceDir, buildClasses, new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.isFile() && (pathname.getName().endsWith(".java") || pathname.getName().endsWith(".class"))){
						return false;
					}
					return true;
				}
			});
		} catch (Exception e) {
			// The override declares no checked exceptions, so copy failures are rethrown
			// unchecked.
			throw new RuntimeException("拷贝源码目录时出现异常", e);
		}

	}

}

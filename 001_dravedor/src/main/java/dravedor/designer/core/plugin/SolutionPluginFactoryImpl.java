/*
 * Creates a plugin for an existing application, in a folder named after that application under the
 * plugins root. It first checks the application and the plugin name, then lays out directories and
 * an empty GOT.xml. Next it has the SolutionPluginDefiner write ApplicationPlugin.xml, reopens
 * that file to add the application's version and the layer dependencies, and finally resolves
 * layers again. The definer must run before the file is reopened, because the second pass reads
 * what the definer wrote.
 */
package dravedor.designer.core.plugin;

import dravedor.designer.core.DesignerFiles;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class SolutionPluginFactoryImpl implements SolutionPluginFactory {

	private static Logger log = Logger.getLogger(SolutionPluginFactoryImpl.class);

	@Override
	public void createSolutionPlugin(String solutionName, String solutionPluginName, String solutionPluginLabel, boolean bindObject,
			boolean bindIndustry) {
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		// If the application is missing, the call stops with a WARN-type ERPException before any
		// file is touched.
		if (solution == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("应用%s不存在", solutionName));
		}
		SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		File solutionDir = new File(ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginsRoot(), solutionName);
		File solutionPluginDir = new File(solutionDir, solutionPluginName);
		// A clash is any of three things: a plugin name the manager already knows, a directory of
		// that name inside the application's folder, or a sibling file with the .plugin suffix.
		if (solutionPluginDefinitionManager.solutionPluginExists(solutionPluginName) || solutionPluginDir.exists()
				|| new File(solutionDir, solutionPluginName + ".plugin").exists()) {
			throw new ERPException(ERPExceptionType.WARN, "插件名称与现有插件名称冲突");
		}

		DesignerFiles.makeDirs(solutionPluginDir);
		DesignerFiles.writeGOT(solutionPluginDir);
		// The plugin name is passed as both the id and the name, and the dependency list starts
		// empty.
		ObjectContainer.getInstance(SolutionPluginDefiner.class).defineSolutionPlugin(solutionName, solutionPluginName, solutionPluginName, "1.0.0",
				solutionPluginLabel, new ArrayList<>(), solutionPluginDir);
		File definitionDir = new File(solutionPluginDir, "model");
		// This is a second pass on the same file: solutionVersion and layerDependencies are added
		// here, not by the definer.
		Element root = LayerFiles.readDefinition(definitionDir, "ApplicationPlugin.xml", "applicationPlugin");
		LayerFiles.setElementText(root, "solutionVersion", solution.getSolutionVersion());
		DesignerFiles.defineLayerDependencies(root, bindObject, bindIndustry);
		LayerFiles.writeDefinition(definitionDir, "ApplicationPlugin.xml", root);
		log.info(String.format("创建%s应用的%s插件：%s", solutionName, solutionPluginName, solutionPluginDir.getAbsolutePath()));

		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}
}

package dravedor.designer.core.plugin;

import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {

	@Override
	public void defineSolutionPlugin(String solutionName, String solutionPluginId, String solutionPluginName, String solutionPluginVersion,
			String solutionPluginLabel, List<Dependency> dependencies, File solutionPluginDir) {
		Element root = LayerFiles.readDefinition(solutionPluginDir, "ApplicationPlugin.xml", "applicationPlugin");
		LayerFiles.setElementText(root, "id", solutionPluginId);
		LayerFiles.setElementText(root, "name", solutionPluginName);
		LayerFiles.setElementText(root, "label", solutionPluginLabel);
		LayerFiles.setElementText(root, "version", solutionPluginVersion);
		LayerFiles.setElementText(root, "solutionName", solutionName);
		Element dependenciesElement = LayerFiles.resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		LayerFiles.writeDefinition(solutionPluginDir, "ApplicationPlugin.xml", root);
	}
}

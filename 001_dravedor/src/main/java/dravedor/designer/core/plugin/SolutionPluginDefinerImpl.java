package dravedor.designer.core.plugin;

import dravedor.designer.core.DesignerFiles;
import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public class SolutionPluginDefinerImpl implements SolutionPluginDefiner {

	@Override
	public void defineSolutionPlugin(String solutionName, String solutionPluginId, String solutionPluginName, String solutionPluginVersion,
			String solutionPluginLabel, List<Dependency> dependencies, File solutionPluginDir) {
		Element root = DesignerFiles.readDefinition(solutionPluginDir, "ApplicationPlugin.xml", "applicationPlugin");
		DesignerFiles.setElementText(root, "id", solutionPluginId);
		DesignerFiles.setElementText(root, "name", solutionPluginName);
		DesignerFiles.setElementText(root, "label", solutionPluginLabel);
		DesignerFiles.setElementText(root, "version", solutionPluginVersion);
		DesignerFiles.setElementText(root, "solutionName", solutionName);
		Element dependenciesElement = DesignerFiles.resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		DesignerFiles.writeDefinition(solutionPluginDir, "ApplicationPlugin.xml", root);
	}
}

/*
 * Writes a plugin definition, ApplicationPlugin.xml under the plugin's model directory. It reads
 * the current root element, sets the id, name, label, version and owning application texts,
 * rebuilds the dependencies from the given list, and saves the root back.
 */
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
		// 插件的定义文件在model目录下：调整插件名称只改写该文件，解析器在插件目录根下没有定义文件时读取它
		File definitionDir = new File(solutionPluginDir, "model");
		Element root = LayerFiles.readDefinition(definitionDir, "ApplicationPlugin.xml", "applicationPlugin");
		LayerFiles.setElementText(root, "id", solutionPluginId);
		LayerFiles.setElementText(root, "name", solutionPluginName);
		LayerFiles.setElementText(root, "label", solutionPluginLabel);
		LayerFiles.setElementText(root, "version", solutionPluginVersion);
		LayerFiles.setElementText(root, "solutionName", solutionName);
		// Each dependency appends itself, in list order, to the element returned by resetElement.
		// With the empty list that the factory passes, nothing is appended.
		Element dependenciesElement = LayerFiles.resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		LayerFiles.writeDefinition(definitionDir, "ApplicationPlugin.xml", root);
	}
}

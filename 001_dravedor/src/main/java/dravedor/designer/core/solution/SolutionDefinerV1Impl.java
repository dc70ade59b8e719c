/*
 * Writes an application's definition, Application.xml directly in the application directory. It
 * sets the id, name, label and version texts and rebuilds the dependencies element from the given
 * list.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public class SolutionDefinerV1Impl implements SolutionDefiner {

	@Override
	public void defineSolution(String solutionId, String solutionName, String solutionLabel, String solutionVersion, List<Dependency> dependencies,
			File solutionDir) {
		Element root = LayerFiles.readDefinition(solutionDir, "Application.xml", "application");
		LayerFiles.setElementText(root, "id", solutionId);
		LayerFiles.setElementText(root, "name", solutionName);
		LayerFiles.setElementText(root, "label", solutionLabel);
		LayerFiles.setElementText(root, "version", solutionVersion);
		// Each Dependency appends its own content, in list order, to the element returned by
		// resetElement.
		Element dependenciesElement = LayerFiles.resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		LayerFiles.writeDefinition(solutionDir, "Application.xml", root);
	}
}

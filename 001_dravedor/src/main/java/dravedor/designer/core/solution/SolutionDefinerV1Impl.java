package dravedor.designer.core.solution;

import dravedor.designer.core.DesignerFiles;
import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public class SolutionDefinerV1Impl implements SolutionDefiner {

	@Override
	public void defineSolution(String solutionId, String solutionName, String solutionLabel, String solutionVersion, List<Dependency> dependencies,
			File solutionDir) {
		Element root = DesignerFiles.readDefinition(solutionDir, "Application.xml", "application");
		DesignerFiles.setElementText(root, "id", solutionId);
		DesignerFiles.setElementText(root, "name", solutionName);
		DesignerFiles.setElementText(root, "label", solutionLabel);
		DesignerFiles.setElementText(root, "version", solutionVersion);
		Element dependenciesElement = DesignerFiles.resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		DesignerFiles.writeDefinition(solutionDir, "Application.xml", root);
	}
}

package dravedor.designer.core.extension;

import dravedor.designer.core.DesignerFiles;

import java.io.File;

import org.dom4j.Element;

public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {

	@Override
	public void defineSolutionExtension(String solutionName, String extensionVersion, String frameworkVersion, String solutionExtensionDir) {
		File extensionDir = new File(solutionExtensionDir);
		Element root = DesignerFiles.readDefinition(extensionDir, "Extension.xml", "extension");
		DesignerFiles.setElementText(root, "solutionName", solutionName);
		DesignerFiles.setElementText(root, "version", extensionVersion);
		DesignerFiles.setElementText(root, "frameworkVersion", frameworkVersion);
		DesignerFiles.writeDefinition(extensionDir, "Extension.xml", root);
	}
}

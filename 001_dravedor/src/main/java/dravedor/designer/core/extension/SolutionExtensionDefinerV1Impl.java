/*
 * Fills in Extension.xml in the given directory. It reads the root element named extension, sets
 * the solution name, extension version and framework version texts, and writes the file back to
 * the same directory.
 */
package dravedor.designer.core.extension;

import dravedor.erp.framework.core.LayerFiles;

import java.io.File;

import org.dom4j.Element;

public class SolutionExtensionDefinerV1Impl implements SolutionExtensionDefiner {

	@Override
	public void defineSolutionExtension(String solutionName, String extensionVersion, String frameworkVersion, String solutionExtensionDir) {
		File extensionDir = new File(solutionExtensionDir);
		Element root = LayerFiles.readDefinition(extensionDir, "Extension.xml", "extension");
		LayerFiles.setElementText(root, "solutionName", solutionName);
		LayerFiles.setElementText(root, "version", extensionVersion);
		LayerFiles.setElementText(root, "frameworkVersion", frameworkVersion);
		LayerFiles.writeDefinition(extensionDir, "Extension.xml", root);
	}
}

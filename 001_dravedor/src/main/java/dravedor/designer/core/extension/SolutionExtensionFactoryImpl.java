/*
 * Creates the extension of an application under the extensions root held by the object container.
 * After rejecting an existing name, it builds the directory tree. It then has the
 * SolutionExtensionDefiner write Extension.xml with version 1.0.0 and the running framework
 * version. It logs the path and finally has the layer manager resolve layers again.
 */
package dravedor.designer.core.extension;

import dravedor.designer.core.DesignerFiles;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.apache.log4j.Logger;

public class SolutionExtensionFactoryImpl implements SolutionExtensionFactory {

	private static Logger log = Logger.getLogger(SolutionExtensionFactoryImpl.class);

	@Override
	public void createSolutionExtension(String solutionName) {
		SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
		File extensionsRoot = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot();
		File extensionDir = new File(extensionsRoot, solutionName);
		// There are four clash checks: an extension the manager already knows, a directory named
		// after the application, or a file with the .ext or .app.ext suffix. For an application
		// named app1, an existing app1.ext or app1.app.ext file blocks creation.
		if (solutionExtensionDefinitionManager.solutionExtensionExists(solutionName) || extensionDir.exists()
				|| new File(extensionsRoot, solutionName + ".ext").exists() || new File(extensionsRoot, solutionName + ".app.ext").exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("应用%s的扩展已存在", solutionName));
		}

		DesignerFiles.makeDirs(extensionDir);
		ObjectContainer.getInstance(SolutionExtensionDefiner.class).defineSolutionExtension(solutionName, "1.0.0",
				FrameworkVersion.getInstance().getVersion(), extensionDir.getAbsolutePath());
		log.info(String.format("创建%s应用的扩展：%s", solutionName, extensionDir.getAbsolutePath()));

		// Layers are resolved only after Extension.xml has been written to disk.
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}
}

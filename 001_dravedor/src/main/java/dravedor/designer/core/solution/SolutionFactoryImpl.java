/*
 * Creates a new application at the location that the SolutionLocator gives. After the clash check,
 * it lays out directories and an empty GOT.xml. It then has the SolutionDefiner write
 * Application.xml with version 1.0.0 and no dependencies, and adds layer dependencies in a second
 * pass. The same root element is saved both at the application root and under model, and then
 * layers are resolved again.
 */
package dravedor.designer.core.solution;

import dravedor.designer.core.DesignerFiles;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class SolutionFactoryImpl implements SolutionFactory {

	private static Logger log = Logger.getLogger(SolutionFactoryImpl.class);

	@Override
	public void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry) {
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionLocator solutionLocator = ObjectContainer.getInstance(SolutionLocator.class);
		File solutionDir = solutionLocator.getSolutionRootDir(solutionName);
		// Any of three conditions blocks creation: an application the manager already knows, its
		// root directory, or the file the locator names for it.
		if (solutionDefinitionManager.solutionExists(solutionName) || solutionDir.exists() || solutionLocator.getSolutionFile(solutionName).exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("应用%s已存在", solutionName));
		}

		DesignerFiles.makeDirs(solutionDir);
		DesignerFiles.writeGOT(solutionDir);
		// 应用的ID即应用名称（应用实体ID的前缀）
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solutionName, solutionName, solutionLabel, "1.0.0", new ArrayList<>(),
				solutionDir);
		// This reads back the file the definer has just written, so the definer call must come
		// first.
		Element root = LayerFiles.readDefinition(solutionDir, "Application.xml", "application");
		DesignerFiles.defineLayerDependencies(root, bindObject, bindIndustry);
		LayerFiles.writeDefinition(solutionDir, "Application.xml", root);
		// 调整应用名称一并改写model目录下的定义文件，其后的定义随根下的定义文件改写
		LayerFiles.writeDefinition(new File(solutionDir, "model"), "Application.xml", root);
		log.info(String.format("创建%s应用：%s", solutionName, solutionDir.getAbsolutePath()));

		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
	}
}

/*
 * Builds file locations for solutions from the layer roots that LayerLocator supplies. For a
 * solution "crm" these are <layersRoot>/app/crm, <layersRoot>/app/crm.app, and
 * <layersSourceRoot>/app_crm for Java sources.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 应用（方案）的位置
 */
public class SolutionLocator {

	/**
	 * 应用的根目录：层的根目录下的app目录
	 */
	public File getSolutionsRoot() {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "app");
	}

	/**
	 * 应用目录（源代码部署）
	 */
	public File getSolutionRootDir(String solutionName) {
		return new File(getSolutionsRoot(), solutionName);
	}

	/**
	 * 应用二进制包（二进制部署）
	 */
	public File getSolutionFile(String solutionName) {
		return new File(getSolutionsRoot(), solutionName + ".app");
	}

	/**
	 * 应用的Java源代码目录：层源代码的根目录下的app_&lt;应用名称&gt;
	 */
	public File getSolutionSourceRootDir(String solutionName) {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot(), "app_" + solutionName);
	}
}

/*
 * Derives extension paths from the layers root held by LayerLocator. For example, a root of /L
 * gives /L/ext, and for solution sales gives /L/ext/sales/model/got.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 应用扩展的位置
 */
public class SolutionExtensionLocator {

	/**
	 * 应用扩展的根目录：层的根目录下的ext目录
	 */
	public File getSolutionExtensionsRoot() {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "ext");
	}

	/**
	 * 应用扩展（源代码部署）的GOT模型目录：ext/&lt;应用名称&gt;/model/got
	 */
	public File getSolutionExtensionGOTDir(String solutionName) {
		return new File(getSolutionExtensionsRoot(), String.format("%s/model/got", solutionName));
	}
}

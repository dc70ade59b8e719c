/*
 * Derives plugin paths. The plugin root is plg under the layers root, model directories nest by
 * solution name and then plugin name, and source roots sit under the layers source root. For
 * solution sales and plugin pay, the model directory is <layers>/plg/sales/pay/model and the
 * source root is <source>/plg_pay.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 应用插件的位置
 */
public class SolutionPluginLocator {

	/**
	 * 应用插件的根目录：层的根目录下的plg目录，其下按应用名称分目录
	 */
	public File getSolutionPluginsRoot() {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "plg");
	}

	/**
	 * 应用插件（源代码部署）的模型目录：plg/&lt;应用名称&gt;/&lt;插件名称&gt;/model
	 */
	public File getSolutionPluginModelDir(String solutionName, String solutionPluginName) {
		return new File(getSolutionPluginsRoot(), String.format("%s/%s/model", solutionName, solutionPluginName));
	}

	/**
	 * 应用插件的Java源代码目录：层源代码的根目录下的plg_&lt;插件名称&gt;
	 */
	public File getSolutionPluginSourceRootDir(String solutionName, String solutionPluginName) {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot(), "plg_" + solutionPluginName);
	}
}

/*
 * Derives the runtime layers directory from the container directory, and the layer source project
 * directory from the Dravedor directory, both taken from the registered DravedorEnvironment on
 * each call.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 层的位置
 */
public class LayerLocator {

	/**
	 * 层的根目录：WEB-INF/layers
	 */
	public File getLayersRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/layers");
	}

	/**
	 * 层源代码的根目录（LayerProject工程），其下为layer_xxx、app_xxx、plg_xxx源代码目录
	 */
	public File getLayersSourceRoot() {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "Project/Server/LayerProject");
	}
}

/*
 * Creates a new layer directory under the layers root and defines it on top of the current layer.
 * The steps run in order: check for a name clash, build the directory tree, write the layer
 * definition at version 1.0.0, log the result, and finally ask the layer manager to resolve layers
 * again.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;

import org.apache.log4j.Logger;

public class LayerFactoryImpl implements LayerFactory {

	private static Logger log = Logger.getLogger(LayerFactoryImpl.class);

	@Override
	public void createLayer(String namespace, String layerName, String layerLabel, boolean enableSpec) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		File layerDir = new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), layerName);
		// A name the manager already knows, or a directory already on disk, is rejected with a
		// WARN-type ERPException before anything is written.
		if (layerDefinationManager.layerExists(layerName) || layerDir.exists()) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s层已存在", layerName));
		}

		// The layer that is current at this moment becomes the new layer's lower layer. It is read
		// before the new layer is defined and before layers are resolved again.
		LayerDefination lowerLayer = layerDefinationManager.getCurrentLayer();
		DesignerFiles.makeDirs(layerDir);
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(layerDir.getAbsolutePath(), namespace, layerName, layerLabel, "1.0.0",
				lowerLayer.getLayerName(), lowerLayer.getLayerVersion(), enableSpec);
		log.info(String.format("创建%s层，下层为%s：%s", layerName, lowerLayer.getLayerName(), layerDir.getAbsolutePath()));

		layerDefinationManager.resolveLayers();
	}
}

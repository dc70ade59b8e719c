/*
 * Builds the layer chain by following upperLayer links from the root layer. It merges each layer's
 * entity files or documents bottom to top, so an upper layer's entry replaces a lower layer's
 * entry with the same name.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按层链（自最底层至最上层）定位GOT实体XML文件
 */
public class LayeredGOTLocatorImpl implements GOTLocator {

	/*层链最上层的upperLayer标记*/
	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	@Override
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// LinkedHashMap keeps the order in which names first appear, while putAll replaces the
		// value for a name seen again.
		Map<String, File> entityFiles = new LinkedHashMap<>();
		for (LayerDefination layerDefination : getLayerChain())
			entityFiles.putAll(layerDefination.getEntityFiles(entityType));
		return Collections.unmodifiableMap(entityFiles);
	}

	@Override
	public File getEntityFile(EntityType entityType, String entityName) {
		// The whole merged map is rebuilt for each single-name lookup.
		return getEntityFiles(entityType).get(entityName);
	}

	@Override
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		Map<String, String> documents = new LinkedHashMap<>();
		for (LayerDefination layerDefination : getLayerChain())
			documents.putAll(layerDefination.getEntityDocumentMap(entityType));
		return Collections.unmodifiableMap(documents);
	}

	/**
	 * 自最底层至最上层的层链
	 */
	static List<LayerDefination> getLayerChain() {
		List<LayerDefination> layerChain = new ArrayList<>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		while (layerDefination != null) {
			layerChain.add(layerDefination);
			String upperLayer = layerDefination.getUpperLayer();
			// A null or the marker value ends the chain. If getLayer returns null, the while
			// condition ends it too.
			if (upperLayer == null || NO_MORE_LAYER.equals(upperLayer))
				break;
			layerDefination = layerDefinationManager.getLayer(upperLayer);
		}
		return layerChain;
	}
}

/*
 * Keeps the layer chain parsed from the layers root, ordered top to bottom. It resolves the chain
 * lazily on first use and then resolves the solutions, plugins and extensions that depend on it;
 * lookups by name, top and bottom all read this list.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.IOException;
import java.util.List;

/**
 * 层定义管理：层的根目录（{@link LayerLocator#getLayersRoot()}）下解析出的层链，首次使用时解析
 */
public class LayerDefinationManager {

	// 自最上层至最底层
	private volatile List<LayerDefination> layers;

	/**
	 * 重新解析层链，及层链中app、plg、ext层的应用、插件、扩展的定义
	 */
	public synchronized void resolveLayers() {
		String layersPath = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().getAbsolutePath();
		try {
			// The chain is assigned before the solution, plugin and extension managers run, so any
			// of them that reads layers through this manager sees the new chain.
			layers = ObjectContainer.getInstance(LayerResolver.class).resolveLayers(layersPath);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析层链错误：%s", layersPath), e);
		}
		ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolutions();
		ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugins();
		ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtensions();
	}

	private List<LayerDefination> getLayers() {
		// Double-checked locking: the volatile field lets later calls skip the lock, and
		// resolveLayers, also synchronized on this, re-enters the lock already held.
		if (layers == null) {
			synchronized (this) {
				if (layers == null) {
					resolveLayers();
				}
			}
		}
		return layers;
	}

	/**
	 * 获取层定义，层不存在时返回null
	 */
	public LayerDefination getLayer(String layerName) {
		for (LayerDefination layer : getLayers()) {
			if (layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}
		return null;
	}

	public boolean layerExists(String layerName) {
		return getLayer(layerName) != null;
	}

	/**
	 * 最底层
	 */
	public LayerDefination getRootLayer() {
		List<LayerDefination> list = getLayers();
		// Throws IndexOutOfBoundsException on an empty chain, as getCurrentLayer does.
		return list.get(list.size() - 1);
	}

	/**
	 * 当前层，即层链的最上层
	 */
	public LayerDefination getCurrentLayer() {
		return getLayers().get(0);
	}
}

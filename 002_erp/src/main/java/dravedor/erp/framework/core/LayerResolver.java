package dravedor.erp.framework.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * 层解析器：解析层的根目录下的层目录、层二进制包（layer_xxx.lyr），得到层链
 */
public interface LayerResolver {

	/**
	 * 解析层链
	 * 
	 * @param layersPath 层的根目录
	 * @return 自最上层至最底层排列的层定义
	 */
	List<LayerDefination> resolveLayers(String layersPath) throws IOException;

	/**
	 * 解析单个层目录或层二进制包
	 */
	LayerDefination resolveLayer(String layerPath) throws IOException;

	/**
	 * 构建临时的方案层（app）目录
	 */
	Path makeSolutionLayerDir();

	/**
	 * 构建临时的方案插件层（plg）目录
	 */
	Path makeSolutionPluginLayerDir();

	/**
	 * 构建临时的方案扩展层（ext）目录
	 */
	Path makeExntensionLayerDir();
}

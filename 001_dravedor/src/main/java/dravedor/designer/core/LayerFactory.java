package dravedor.designer.core;

/**
 * 层的创建
 */
public interface LayerFactory {

	/**
	 * 在当前层（层链的最上层）之上创建源代码部署的层：层的根目录下的&lt;层名称&gt;目录及其Layer.xml，并重新解析层链
	 * 
	 * @param enableSpec 是否启用代码规范检查
	 */
	void createLayer(String namespace, String layerName, String layerLabel, boolean enableSpec);
}

/*
 * Writes a layer's Layer.xml by loading the existing document, or a new one with a layer root, and
 * overwriting the shared identity elements plus one kind of extra data. It then saves the document
 * to the layer directory, and also to model/Layer.xml when that copy already exists. The three
 * public overloads differ only in what they write after the shared part: the lower-layer version
 * and code-spec flag, a layerDependencies list, or a dependencies list that each Dependency
 * appends itself to.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.dependencies.Dependency;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 层定义器：写入层目录下的Layer.xml（格式见{@link LayerResolverImpl}），已存在的Layer.xml中未指定的内容保持不变
 */
public class LayerDefiner {

	/**
	 * 定义层
	 * 
	 * @param layerDir 层目录
	 * @param lowerLayer 下层名称，最底层为空或Dravedor_ERP_No_More_Layer
	 */
	public void defineLayer(String layerDir, String namespace, String layerName, String layerLabel, String layerVersion,
			String lowerLayer, String lowerLayerVersion, boolean enableSpec) {
		Element root = LayerFiles.readDefinition(new File(layerDir), "Layer.xml", "layer");
		defineLayer(root, namespace, layerName, layerLabel, layerVersion, lowerLayer);
		LayerFiles.setElementText(root, "lowerLayerVersion", lowerLayerVersion);
		LayerFiles.setElementText(root, "enableSpec", String.valueOf(enableSpec));
		LayerFiles.writeDefinition(new File(layerDir), "Layer.xml", root);
	}

	/**
	 * 定义层，层依赖写入layerDependencies元素
	 */
	public void defineLayer(String layerDir, String namespace, String layerName, String layerLabel, String layerVersion,
			String lowerLayer, List<LayerDependency> layerDependencies) {
		Element root = LayerFiles.readDefinition(new File(layerDir), "Layer.xml", "layer");
		defineLayer(root, namespace, layerName, layerLabel, layerVersion, lowerLayer);
		// resetElement drops the old element with all its children, so the given list replaces
		// earlier dependencies wholesale, and an empty list leaves an empty element.
		Element dependenciesElement = LayerFiles.resetElement(root, "layerDependencies");
		for (LayerDependency layerDependency : layerDependencies) {
			Element element = dependenciesElement.addElement("layerDependency");
			element.addElement("namespace").setText(StringUtils.defaultString(layerDependency.getNamespace()));
			element.addElement("layer").setText(layerDependency.getLayerName());
			element.addElement("version").setText(StringUtils.defaultString(layerDependency.getVersion()));
		}
		LayerFiles.writeDefinition(new File(layerDir), "Layer.xml", root);
	}

	/**
	 * 定义层，依赖（框架、底座层）写入dependencies元素
	 */
	public void defineLayer(String layerName, String namespace, String layerLabel, String layerVersion, String lowerLayer,
			List<Dependency> dependencies, File layerDir) {
		// In this overload layerName comes first and the directory is a File passed last, unlike
		// the two overloads above.
		Element root = LayerFiles.readDefinition(layerDir, "Layer.xml", "layer");
		defineLayer(root, namespace, layerName, layerLabel, layerVersion, lowerLayer);
		Element dependenciesElement = LayerFiles.resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		LayerFiles.writeDefinition(layerDir, "Layer.xml", root);
	}

	private void defineLayer(Element root, String namespace, String layerName, String layerLabel, String layerVersion,
			String lowerLayer) {
		LayerFiles.setElementText(root, "namespace", namespace);
		LayerFiles.setElementText(root, "name", layerName);
		LayerFiles.setElementText(root, "label", layerLabel);
		LayerFiles.setElementText(root, "version", layerVersion);
		// The no-more-layer sentinel is stored as an empty lowerLayer, and setElementText also
		// writes a null name as empty.
		LayerFiles.setElementText(root, "lowerLayer", "Dravedor_ERP_No_More_Layer".equals(lowerLayer) ? "" : lowerLayer);
	}
}

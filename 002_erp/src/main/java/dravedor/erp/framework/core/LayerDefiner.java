package dravedor.erp.framework.core;

import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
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
		Element root = readLayerConfig(new File(layerDir));
		defineLayer(root, namespace, layerName, layerLabel, layerVersion, lowerLayer);
		setElementText(root, "lowerLayerVersion", lowerLayerVersion);
		setElementText(root, "enableSpec", String.valueOf(enableSpec));
		writeLayerConfig(new File(layerDir), root);
	}

	/**
	 * 定义层，层依赖写入layerDependencies元素
	 */
	public void defineLayer(String layerDir, String namespace, String layerName, String layerLabel, String layerVersion,
			String lowerLayer, List<LayerDependency> layerDependencies) {
		Element root = readLayerConfig(new File(layerDir));
		defineLayer(root, namespace, layerName, layerLabel, layerVersion, lowerLayer);
		Element dependenciesElement = resetElement(root, "layerDependencies");
		for (LayerDependency layerDependency : layerDependencies) {
			Element element = dependenciesElement.addElement("layerDependency");
			element.addElement("namespace").setText(StringUtils.defaultString(layerDependency.getNamespace()));
			element.addElement("layer").setText(layerDependency.getLayerName());
			element.addElement("version").setText(StringUtils.defaultString(layerDependency.getVersion()));
		}
		writeLayerConfig(new File(layerDir), root);
	}

	/**
	 * 定义层，依赖（框架、底座层）写入dependencies元素
	 */
	public void defineLayer(String layerName, String namespace, String layerLabel, String layerVersion, String lowerLayer,
			List<Dependency> dependencies, File layerDir) {
		Element root = readLayerConfig(layerDir);
		defineLayer(root, namespace, layerName, layerLabel, layerVersion, lowerLayer);
		Element dependenciesElement = resetElement(root, "dependencies");
		for (Dependency dependency : dependencies) {
			dependency.appendTo(dependenciesElement);
		}
		writeLayerConfig(layerDir, root);
	}

	private void defineLayer(Element root, String namespace, String layerName, String layerLabel, String layerVersion,
			String lowerLayer) {
		setElementText(root, "namespace", namespace);
		setElementText(root, "name", layerName);
		setElementText(root, "label", layerLabel);
		setElementText(root, "version", layerVersion);
		setElementText(root, "lowerLayer", "Dravedor_ERP_No_More_Layer".equals(lowerLayer) ? "" : lowerLayer);
	}

	private Element readLayerConfig(File layerDir) {
		File layerConfigFile = new File(layerDir, "Layer.xml");
		if (!layerConfigFile.isFile()) {
			layerConfigFile = new File(layerDir, "model/Layer.xml");
		}
		if (layerConfigFile.isFile()) {
			return FileUtils.readFileToDocument(layerConfigFile).getRootElement();
		}
		return DocumentHelper.createDocument().addElement("layer");
	}

	private void writeLayerConfig(File layerDir, Element root) {
		layerDir.mkdirs();
		FileUtils.writeDocumentToFile(new File(layerDir, "Layer.xml"), root.getDocument());
	}

	private void setElementText(Element root, String name, String text) {
		Element element = root.element(name);
		if (element == null) {
			element = root.addElement(name);
		}
		element.setText(StringUtils.defaultString(text));
	}

	private Element resetElement(Element root, String name) {
		Element element = root.element(name);
		if (element != null) {
			root.remove(element);
		}
		return root.addElement(name);
	}
}

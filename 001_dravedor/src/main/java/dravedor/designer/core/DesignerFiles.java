package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计器创建的层、应用、应用插件、应用扩展的目录与定义文件（Layer.xml、Application.xml、ApplicationPlugin.xml、Extension.xml）
 */
public final class DesignerFiles {

	private DesignerFiles() {
	}

	/**
	 * 源代码部署的目录结构：binary、model/got下各类实体的目录、model/resource
	 */
	public static void makeDirs(File dir) {
		new File(dir, "binary").mkdirs();
		File gotDir = new File(dir, "model/got");
		for (EntityType entityType : EntityType.values()) {
			new File(gotDir, GOTDom4jUtils.getEntityTypeRelativePath(entityType)).mkdirs();
		}
		new File(dir, "model/resource").mkdirs();
	}

	/**
	 * 读取目录根下（或model目录下）的定义文件，不存在时返回新文档的根元素
	 */
	public static Element readDefinition(File dir, String fileName, String rootName) {
		for (File file : new File[] { new File(dir, fileName), new File(dir, "model/" + fileName) }) {
			if (file.isFile()) {
				return FileUtils.readFileToDocument(file).getRootElement();
			}
		}
		return DocumentHelper.createDocument().addElement(rootName);
	}

	/**
	 * 定义文件写入目录根下
	 */
	public static void writeDefinition(File dir, String fileName, Element root) {
		FileUtils.writeDocumentToFile(new File(dir, fileName), root.getDocument());
	}

	public static void setElementText(Element root, String name, String text) {
		Element element = root.element(name);
		if (element == null) {
			element = root.addElement(name);
		}
		element.setText(StringUtils.defaultString(text));
	}

	/**
	 * 清空（重建）元素
	 */
	public static Element resetElement(Element root, String name) {
		Element element = root.element(name);
		if (element != null) {
			root.remove(element);
		}
		return root.addElement(name);
	}

	/**
	 * 写入layerDependencies元素：自最底层向上至应用层（app、plg、ext）之下的各层，
	 * 绑定对象层（obj）、行业层（iny）时写入其命名空间
	 */
	public static void defineLayerDependencies(Element root, boolean bindObject, boolean bindIndustry) {
		Element layerDependencies = resetElement(root, "layerDependencies");
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getRootLayer();
		while (layer != null && !layer.getLayerName().matches("app|plg|ext")) {
			boolean bind = ("obj".equals(layer.getLayerName()) && bindObject) || ("iny".equals(layer.getLayerName()) && bindIndustry);
			Element layerDependency = layerDependencies.addElement("layerDependency");
			layerDependency.addElement("namespace").setText(bind ? layer.getLayerNamespace() : "");
			layerDependency.addElement("layer").setText(layer.getLayerName());
			layerDependency.addElement("version").setText(layer.getLayerVersion());
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}
	}
}

/*
 * Builds the on-disk layout and definition content that the designer shares when it creates
 * layers, applications, plugins and extensions. makeDirs builds the empty directory tree, and
 * writeGOT writes an empty GOT.xml skeleton into that tree. defineLayerDependencies rewrites the
 * layerDependencies element of a definition root, which the caller saves later. It walks the layer
 * chain upward from the root layer, using the LayerDefinationManager taken from the object
 * container.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计器创建的层、应用、应用插件、应用扩展的目录与定义文件（Layer.xml、Application.xml、ApplicationPlugin.xml、Extension.xml）
 */
public final class DesignerFiles {

	private DesignerFiles() {
	}

	/**
	 * 源代码部署的目录结构：binary（及其下的库目录lib）、model/got下各类实体的目录、model/resource
	 */
	public static void makeDirs(File dir) {
		// mkdirs creates binary and its lib subdirectory in one call.
		new File(dir, "binary/lib").mkdirs();
		File gotDir = new File(dir, "model/got");
		// Each EntityType value gets its own directory under model/got, at the relative path that
		// GOTDom4jUtils gives for that type, so adding an enum value adds a directory here.
		for (EntityType entityType : EntityType.values()) {
			new File(gotDir, GOTDom4jUtils.getEntityTypeRelativePath(entityType)).mkdirs();
		}
		new File(dir, "model/resource").mkdirs();
	}

	/**
	 * 应用、插件的model/got/GOT.xml：空的GOT结构，调整名称（AdjustNameService、ChangeLayerService）时将各目录下的实体合并其中
	 */
	public static void writeGOT(File dir) {
		Element got = DocumentHelper.createDocument().addElement("GOT");
		Element dataDictionary = got.addElement("DataDictionary");
		for (String name : new String[] { "Tables", "Enums", "DataTypes" }) {
			dataDictionary.addElement(name);
		}
		for (String name : new String[] { "Menus", "MenuItems", "Forms", "Reports", "Classes" }) {
			got.addElement(name);
		}
		// The factories in this code call makeDirs before this method, and makeDirs lays out the
		// model/got tree that this file goes into.
		FileUtils.writeDocumentToFile(new File(dir, "model/got/GOT.xml"), got.getDocument());
	}

	/**
	 * 写入layerDependencies元素：自最底层向上至应用层（app、plg、ext）之下的各层，
	 * 绑定对象层（obj）、行业层（iny）时写入其命名空间
	 */
	public static void defineLayerDependencies(Element root, boolean bindObject, boolean bindIndustry) {
		Element layerDependencies = LayerFiles.resetElement(root, "layerDependencies");
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getRootLayer();
		// The walk stops before the first layer named exactly app, plg or ext, or when the chain
		// runs out to null. String.matches needs the whole name to match, so a layer named apps
		// would not stop the walk.
		while (layer != null && !layer.getLayerName().matches("app|plg|ext")) {
			boolean bind = ("obj".equals(layer.getLayerName()) && bindObject) || ("iny".equals(layer.getLayerName()) && bindIndustry);
			Element layerDependency = layerDependencies.addElement("layerDependency");
			// An unbound layer still gets a namespace element, but its text is empty. For example,
			// with bindObject true and bindIndustry false, obj gets its real namespace and iny
			// gets an empty one.
			layerDependency.addElement("namespace").setText(bind ? layer.getLayerNamespace() : "");
			layerDependency.addElement("layer").setText(layer.getLayerName());
			layerDependency.addElement("version").setText(layer.getLayerVersion());
			// This upper-layer value marks the top of the chain, so the loop ends here instead of
			// looking it up as a layer.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}
	}
}
